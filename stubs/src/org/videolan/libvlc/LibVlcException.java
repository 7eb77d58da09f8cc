/*
 * Stand-in for libVLC's exception when its instance can't be had (see LibVLC).
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
