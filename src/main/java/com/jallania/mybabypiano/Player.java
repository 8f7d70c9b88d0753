package com.jallania.mybabypiano;

/**
 * Plays the two songs. Each note played goes to the key listener, and a song's end to the
 * listener.
 */
public interface Player {

    /**
     * In AudioTrackPlayer this fires only when a song ends by itself, not after stop().
     */
    interface Listener {
        void onPlaybackStopped();
    }

    interface KeyListener {
        void onNotePlayed(int key);
    }

    void setListener(Listener listener);

    void setKeyListener(KeyListener keyListener);

    boolean isReady();

    void playFirstTrack();

    void playSecondTrack();

    void stop();

    void onPause();

    void onResume();
}
