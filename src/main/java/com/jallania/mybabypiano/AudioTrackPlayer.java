/*
 * Plays two fixed songs by writing each note's WAV sample, cut or padded to its beats, into one
 * streaming AudioTrack from a song thread; each blocking write holds the thread until the track
 * takes the data, and that sets the tempo. A loader thread started by the constructor fills
 * samples and sampleRate and then makes the track, so isReady turns true only once every sample is
 * in, and play and stop need it true. The song thread, stop, onPause and onResume share this
 * object's monitor: playback names the one song thread allowed to go on, and paused holds that
 * thread in wait() until notifyAll.
 */
package com.jallania.mybabypiano;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import common.ErrorReporter;

/**
 * Plays the songs by writing the piano's note samples to one streaming AudioTrack. The blocking
 * write paces the song.
 */
public class AudioTrackPlayer implements Player {

    /** The piano's notes; sample i is key i. */
    private static final String[] NOTE_NAMES = {
            "c5", "d5", "e5", "f5", "g5", "a5", "b5",
            "c6", "d6", "e6", "f6", "g6", "a6", "b6",
            "c7", "d7"};

    /** Twinkle, Twinkle, Little Star: key, beats, key, beats, ... */
    private static final int[] FIRST_TRACK = {
            0,1, 0,1, 4,1, 4,1, 5,1, 5,1, 4,2, 3,1, 3,1, 2,1, 2,1, 1,1, 1,1, 0,2,
            4,1, 4,1, 3,1, 3,1, 2,1, 2,1, 1,2, 4,1, 4,1, 3,1, 3,1, 2,1, 2,1, 1,2,
            0,1, 0,1, 4,1, 4,1, 5,1, 5,1, 4,2, 3,1, 3,1, 2,1, 2,1, 1,1, 1,1, 0,2};

    /** Mary Had a Little Lamb. */
    private static final int[] SECOND_TRACK = {
            2,1, 1,1, 0,1, 1,1, 2,1, 2,1, 2,2, 1,1, 1,1, 1,2, 2,1, 4,1, 4,2,
            2,1, 1,1, 0,1, 1,1, 2,1, 2,1, 2,1, 2,1, 1,1, 1,1, 2,1, 1,1, 0,4};

    /**
     * One beat's length; at a 22050 Hz rate a beat is 22050 * 2 * 400 / 1000 = 17640 bytes.
     */
    private static final int BEAT_MILLIS = 400;

    private Listener listener = null;
    private KeyListener keyListener = null;
    /**
     * One PCM byte array per NOTE_NAMES entry, filled by the loader thread; a song's key values
     * index this array.
     */
    private final byte[][] samples = new byte[NOTE_NAMES.length][];
    /**
     * Each fmt chunk read overwrites this, so the track is made with the rate of the last file
     * read.
     */
    private int sampleRate;
    /**
     * Volatile so the UI thread sees the track the loader thread made; non-null is the ready
     * signal.
     */
    private volatile AudioTrack track = null;
    /**
     * The current song thread, or null; a song thread that no longer finds itself here stops at
     * its next note.
     */
    private volatile Thread playback = null;
    private boolean paused = false;

    /** Loads the note samples off the UI thread; isReady() tells when they are in. */
    public AudioTrackPlayer(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    for(int i = 0; i < NOTE_NAMES.length; i++) {
                        // readPcm closes each stream itself, whether it returns or throws.
                        samples[i] = readPcm(new DataInputStream(
                                context.getAssets().open("pcm/p" + NOTE_NAMES[i] + ".wav")));
                    }
                    // Made only after all samples are read, so sampleRate is already set; the
                    // minimum buffer keeps writes blocking and the song paced.
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                } catch(IOException e) {
                    // On a read failure the track stays null, so isReady stays false.
                    ErrorReporter.report(e);
                }
            }
        }.start();
    }

    /** Returns the data chunk of a 16-bit mono PCM WAV file, and keeps its sample rate. */
    private byte[] readPcm(DataInputStream in) throws IOException {
        try {
            // Skips the 12-byte RIFF header to reach the first chunk id.
            in.skipBytes(12);
            // Walks chunk by chunk; a file with no data chunk ends with readFully's EOFException,
            // an IOException.
            while(true) {
                byte[] id = new byte[4];
                in.readFully(id);
                // WAV sizes are little-endian but readInt reads big-endian, so the bytes are
                // reversed.
                byte[] chunk = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(chunk);
                String name = new String(id, "US-ASCII");
                if(name.equals("fmt ")) {
                    // In the fmt chunk the 4-byte sample rate follows the 2-byte format tag and
                    // the 2-byte channel count.
                    sampleRate = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                } else if(name.equals("data")) {
                    return chunk;
                }
            }
        } finally {
            in.close();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public boolean isReady() {
        return track != null;
    }

    @Override
    public void playFirstTrack() {
        play(FIRST_TRACK);
    }

    @Override
    public void playSecondTrack() {
        play(SECOND_TRACK);
    }

    private synchronized void play(final int[] song) {
        // Clearing playback ends any earlier song thread at its next check, and the flush drops
        // its queued audio.
        stop();
        // Without this, a new song started after onPause would wait at its first note.
        paused = false;
        track.play();
        playback = new Thread() {
            @Override
            public void run() {
                // Bytes per beat: rate times 2 bytes per 16-bit mono sample times beat length in
                // seconds.
                int beatBytes = sampleRate * 2 * BEAT_MILLIS / 1000;
                // The song array holds pairs of key and beats, hence the step of 2.
                for(int i = 0; i < song.length; i += 2) {
                    if(!waitWhilePaused(this)) {
                        return;
                    }
                    // Called on the song thread, not the UI thread.
                    if(keyListener != null) {
                        keyListener.onNotePlayed(song[i]);
                    }
                    // The note's sample, cut or padded with silence to the note's length.
                    byte[] note = new byte[song[i + 1] * beatBytes];
                    byte[] sample = samples[song[i]];
                    // A sample longer than the note is cut; a shorter one leaves zero bytes, which
                    // play as silence.
                    System.arraycopy(sample, 0, note, 0, Math.min(note.length, sample.length));
                    track.write(note, 0, note.length);
                }
                // finish is true only for the current thread, so a stopped or replaced song never
                // reports its end.
                if(finish(this) && listener != null) {
                    listener.onPlaybackStopped();
                }
            }
        };
        playback.start();
    }

    /** Returns false once thread's song has been stopped or replaced. */
    private synchronized boolean waitWhilePaused(Thread thread) {
        // Loops because wait() can wake without a notify.
        while(paused && playback == thread) {
            try {
                wait();
            } catch(InterruptedException e) {
                return false;
            }
        }
        // False when stop's notifyAll woke a thread that has been replaced.
        return playback == thread;
    }

    private synchronized boolean finish(Thread thread) {
        if(playback != thread) {
            return false;
        }
        // Cleared so a later onResume does not restart the track for an ended song.
        playback = null;
        return true;
    }

    @Override
    public synchronized void stop() {
        playback = null;
        track.pause();
        track.flush();
        // Wakes a song thread waiting in waitWhilePaused so it sees it was stopped.
        notifyAll();
    }

    @Override
    public synchronized void onPause() {
        paused = true;
        // The track is still null while samples load.
        if(track != null) {
            track.pause();
        }
    }

    @Override
    public synchronized void onResume() {
        paused = false;
        // Only a live song restarts the track.
        if(track != null && playback != null) {
            track.play();
        }
        notifyAll();
    }
}
