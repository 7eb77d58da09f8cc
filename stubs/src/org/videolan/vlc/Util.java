/*
 * Stand-in for the VLC app's Util.getLibVlcInstance(): the one LibVLC stand-in of the process.
 */
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {
    private static LibVLC instance;

    /**
     * Never throws, unlike the app's, whose native init can fail.
     */
    public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }
}
