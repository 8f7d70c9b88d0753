/*
 * Tests MainActivity on a Robolectric landscape screen of ten 128 px keys. Before each test the
 * activity is set up and loaded, status text changes are collected in messages, and audio written
 * to any AudioTrack is counted in written through a listener that calls whatever audioListener
 * holds at that moment, so a test can swap its behaviour by reassigning the field. Helpers read
 * private fields by reflection, build multi-pointer touches, and wait for the player's samples.
 * The tests cover load order, touch tracking, both songs and their toggles, stopping and pausing a
 * song, destroy, relayout, back under lock task and the slide exit.
 */
package com.jallania.mybabypiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jallania.AppRunner;
import com.jallania.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** What My Baby Piano does, on MainActivity as Robolectric starts it: 1280 x 720 px at 320 dpi, so 10 keys of 128 px. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Piano piano;
    private final List<String> messages = new ArrayList<>();
    /**
     * Atomic because the song thread adds to it while the test thread reads it.
     */
    private final AtomicInteger written = new AtomicInteger();
    /**
     * By default counts bytes; two tests swap it to count writes instead.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> written.addAndGet(data.length);

    @Before
    public void start() {
        // The lambda reads the audioListener field on each write, so a later reassignment takes
        // effect.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioListener.onAudioDataWritten(track, data, format));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        piano = activity.findViewById(R.id.piano);
        ((TextView)activity.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        // Every test starts from a fully loaded keyboard with the controls shown.
        Screen.waitFor(() -> activity.findViewById(R.id.controlLayout).getVisibility() == View.VISIBLE);
    }

    @After
    public void stop() {
        // This test's registered listener then does nothing with audio written after the test
        // ends.
        audioListener = (track, data, format) -> {};
    }

    private <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private Player player() {
        Player player = field(activity, "player");
        // Samples load in the background; clicking a song toggle before isReady would find no
        // track.
        Screen.waitFor(player::isReady);
        return player;
    }

    private void clearHighlights() {
        // Zeroing every highlight lets lit() report only keys lit afterwards.
        short[] alphas = field(piano, "alphas");
        java.util.Arrays.fill(alphas, (short)0);
    }

    private boolean[] lit() {
        short[] alphas = field(piano, "alphas");
        boolean[] lit = new boolean[alphas.length];
        for(int i = 0; i < alphas.length; i++) {
            // Only full 255 counts as lit, so a key whose highlight has begun to fade does not.
            lit[i] = alphas[i] == 255;
        }
        return lit;
    }

    private static boolean[] keys(int... indexes) {
        // 10 matches the key count at this screen size.
        boolean[] keys = new boolean[10];
        for(int i : indexes) {
            keys[i] = true;
        }
        return keys;
    }

    /** A touch with a pointer at each x; the action's pointer index is the last. */
    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for(int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Pointer down and up carry the acting pointer's index in the action bits; with two
        // pointers that is 1 << 8.
        int index = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? (xs.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0;
        long now = SystemClock.uptimeMillis();
        // y 100 lies inside the keys; the zeros and ones are meta state, buttons, x and y
        // precision, device, edge flags, source and flags.
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, action | index, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private Vibrator vibrator() {
        return (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void startLoadsTheKeyboardThenShowsTheControls() {
        // Loading reports the background, each of the 10 keys in turn, then the sound, then the
        // loading strip.
        assertEquals("create background...", messages.get(0));
        assertEquals("create keyboard 1/10", messages.get(1));
        assertEquals("create keyboard 10/10", messages.get(10));
        assertEquals(List.of("create keyboard sound...", "Loading..."), messages.subList(11, 13));
        assertEquals(View.GONE, activity.findViewById(R.id.hiddenLayout).getVisibility());
        ViewGroup keyboard = activity.findViewById(R.id.keyboardLayout);
        assertNotNull(keyboard.getBackground());
        assertEquals(10, keyboard.getChildCount());
        assertNotNull(keyboard.getChildAt(9).getBackground());
        // The loading strip is gone once the controls show.
        assertEquals(5, ((ViewGroup)activity.findViewById(R.id.pianoContainer)).getChildCount());
        ToggleButton image = activity.findViewById(R.id.imageToggle);
        assertTrue(image.isChecked());
    }

    @Test
    public void aTouchPlaysItsKeyLightsItAndVibrates() {
        clearHighlights();
        // x 300 falls in key 2, which spans 256 to 383 px.
        touch(MotionEvent.ACTION_DOWN, 300);
        assertArrayEquals(keys(2), lit());
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void touchHandlerFollowsEachFinger() {
        clearHighlights();
        touch(MotionEvent.ACTION_DOWN, 10);
        // x 10 is key 0 and x 400 is key 3 (384 to 511 px).
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 400);
        assertArrayEquals(keys(0, 3), lit());
        assertArrayEquals(keys(0, 3), field(piano, "pressedKeys"));

        // Sliding onto a key plays it; a key still held does not play again.
        clearHighlights();
        // x 520 enters key 4 (512 to 639 px); finger 0 stays on key 0, so only key 4 lights.
        touch(MotionEvent.ACTION_MOVE, 10, 520);
        assertArrayEquals(keys(4), lit());
        assertArrayEquals(keys(0, 4), field(piano, "pressedKeys"));

        // The lifting finger leaves the pressed set, the other stays.
        touch(MotionEvent.ACTION_POINTER_UP, 10, 520);
        assertArrayEquals(keys(0), field(piano, "pressedKeys"));

        // Off the keyboard nothing plays.
        clearHighlights();
        // -5 and 1300 both lie outside the 0 to 1279 px keyboard.
        touch(MotionEvent.ACTION_MOVE, -5);
        touch(MotionEvent.ACTION_MOVE, 1300);
        assertArrayEquals(keys(), lit());

        touch(MotionEvent.ACTION_DOWN, 700);
        touch(MotionEvent.ACTION_UP, 700);
        // A down and up with one finger leaves no key pressed.
        assertArrayEquals(keys(), field(piano, "pressedKeys"));
    }

    @Test
    public void togglesPlayBothSongsOnTheKeys() {
        player();
        clearHighlights();
        ToggleButton first = activity.findViewById(R.id.firstToggle);
        ToggleButton second = activity.findViewById(R.id.secondToggle);
        ToggleButton image = activity.findViewById(R.id.imageToggle);

        first.performClick();
        assertTrue(first.isChecked());
        // While a song plays the image toggle shows unchecked.
        assertFalse(image.isChecked());
        // At its end the song puts the toggles back to stopped.
        Screen.waitFor(image::isChecked);
        assertFalse(first.isChecked());
        // 48 beats of 0.4 s, 16-bit mono at 22050 Hz.
        assertEquals(48 * 17640, written.get());
        // The key listener lights each key the song plays; the first song uses keys 0 to 5.
        assertArrayEquals(keys(0, 1, 2, 3, 4, 5), lit());

        clearHighlights();
        written.set(0);
        second.performClick();
        assertTrue(second.isChecked());
        Screen.waitFor(image::isChecked);
        // The second song has 32 beats on keys 0, 1, 2 and 4.
        assertEquals(32 * 17640, written.get());
        assertArrayEquals(keys(0, 1, 2, 4), lit());
    }

    @Test
    public void eachSongToggleUnchecksTheOther() {
        player();
        ToggleButton first = activity.findViewById(R.id.firstToggle);
        ToggleButton second = activity.findViewById(R.id.secondToggle);
        first.performClick();
        // Starting the second song unchecks the first toggle.
        second.performClick();
        assertFalse(first.isChecked());
        first.performClick();
        assertFalse(second.isChecked());
        // Stops the song so it does not play on past the test.
        activity.findViewById(R.id.imageToggle).performClick();
    }

    @Test
    public void theStopToggleShowsItsImageOnceInflated() {
        // A fresh inflation shows the toggle's image is set while the layout inflates.
        View screen = LayoutInflater.from(activity).inflate(R.layout.main, null);
        assertTrue(screen.findViewById(R.id.imageToggle).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void imageToggleStopsASongMidway() throws Exception {
        player();
        CountDownLatch firstNote = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the song thread inside its first write until released; here written counts
        // writes, not bytes.
        audioListener = (track, data, format) -> {
            written.incrementAndGet();
            firstNote.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        ToggleButton image = activity.findViewById(R.id.imageToggle);
        activity.findViewById(R.id.firstToggle).performClick();
        assertTrue(firstNote.await(5, TimeUnit.SECONDS));
        // Stops the song while its first write is still blocked.
        image.performClick();
        release.countDown();
        // Gives the released thread time to write a second note if it were going to; stopped, it
        // writes none, so the count stays 1.
        Thread.sleep(300);
        assertEquals(1, written.get());
        assertTrue(image.isChecked());
        assertFalse(((ToggleButton)activity.findViewById(R.id.firstToggle)).isChecked());
    }

    @Test
    public void pauseAndResumeThePlayerAndDestroyReleasesThePiano() throws Exception {
        Player player = player();
        CountDownLatch firstNote = new CountDownLatch(1);
        // Slowing each write by 50 ms keeps the song playing when the activity pauses.
        audioListener = (track, data, format) -> {
            firstNote.countDown();
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        activity.findViewById(R.id.firstToggle).performClick();
        assertTrue(firstNote.await(5, TimeUnit.SECONDS));
        AudioTrack track = field(player, "track");

        // Pausing the activity pauses the track; resuming restarts it because a song is still
        // live.
        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        controller.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // Destroy releases the sound pool and recycles the key bitmaps.
        controller.pause().stop().destroy();
        assertNull(field(piano, "soundPool"));
        Bitmap[] backgrounds = field(piano, "keyBackgrounds");
        assertTrue(backgrounds[0].isRecycled());
    }

    @Test
    public void destroyWhileLoadingReleasesWhatTheLoaderBuilt() throws Exception {
        // A second activity destroyed straight after setup, while its loader thread may still be
        // building keys.
        ActivityController<MainActivity> loading = Robolectric.buildActivity(MainActivity.class).setup();
        Piano loadingPiano = loading.get().findViewById(R.id.piano);
        Thread loader = field(loadingPiano, "loaderThread");
        loading.pause().stop().destroy();
        // Waits for the loader to end, so it has recycled what it built by then.
        loader.join(20000);
        Bitmap[] backgrounds = field(loadingPiano, "keyBackgrounds");
        assertTrue(backgrounds[9].isRecycled());
    }

    @Test
    public void aNewSizeLaysTheKeysOutAgain() {
        ViewGroup keyboard = activity.findViewById(R.id.keyboardLayout);
        // 1003 / 128 px rounds to 8 keys of 125 px; the 3 px left over go to the first 3 keys.
        piano.layout(0, 0, 1003, 300);
        assertEquals(8, (int)field(piano, "keyCount"));
        assertEquals(8, keyboard.getChildCount());
        Rect[] rects = field(piano, "keyRects");
        // Keys 0 to 2 get 126 px and keys 3 to 7 get 125 px, so the last key ends at 1003.
        assertEquals(126, rects[2].width());
        assertEquals(125, rects[3].width());
        assertEquals(1003, rects[7].right);
        assertEquals(300, rects[7].bottom);

        // A wider view gets no more keys than the screen had.
        piano.layout(0, 0, 2400, 300);
        assertEquals(10, (int)field(piano, "keyCount"));
    }

    @Test
    public void backShowsTheHintOnlyWhileTheTaskIsLockedOrPinned() {
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // onResume started lock task mode, so the task is locked.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, manager.getLockTaskModeState());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.lock_task_warning), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        shadowOf(manager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        activity.onBackPressed();
        assertNotNull(ShadowToast.getLatestToast());

        ShadowToast.reset();
        shadowOf(manager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        activity.onBackPressed();
        // Without lock or pinning, back shows no hint.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void slidingTheExitButtonToTheLeftEdgeLeavesTheKiosk() {
        View button = activity.findViewById(R.id.backButton);
        View hint = activity.findViewById(R.id.exitLayout);
        int left = button.getLeft();
        long now = SystemClock.uptimeMillis();
        // A touch inside the button shows the exit hint.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + 10, 10, 0));
        assertEquals(View.VISIBLE, hint.getVisibility());

        // A slide that stops short of the edge brings the button back.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left / 2, 10, 0));
        // The button follows the finger, centred under it.
        assertEquals(left / 2 - button.getWidth() / 2, button.getLeft());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left / 2, 10, 0));
        // Let go short of the edge, the button goes back to where it started.
        assertEquals(left, button.getLeft());
        assertFalse(activity.isFinishing());

        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + 10, 10, 0));
        // Reaching x 5 counts as the left edge: lock task ends and the activity finishes without
        // waiting for an up.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 10, 0));
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, manager.getLockTaskModeState());
        assertTrue(activity.isFinishing());
    }
}
