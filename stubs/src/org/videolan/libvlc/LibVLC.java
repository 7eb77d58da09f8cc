/*
 * Stand-in for libVLC's old Java API (no registry serves it, and it is a player): it keeps the
 * media it was told to play and whether it is playing, and shows nothing.
 */
package org.videolan.libvlc;

public class LibVLC {
    private volatile String mrl;
    private volatile boolean playing;

    /**
     * Ignores noVideo and plays nothing, unlike libVLC.
     */
    public void readMedia(String mrl, boolean noVideo) {
        this.mrl = mrl;
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    /** The media last given to readMedia. */
    public String getMrl() {
        return mrl;
    }
}
