/*
 * Drives MybabypianoActivity under Robolectric through screen-size qualifiers, touches, toggle
 * clicks, back presses and lifecycle steps. It then checks the results through private fields read
 * by reflection and through the shadows of SoundPool, MediaPlayer, Vibrator, AlertDialog and
 * Toast. Each test first calls start() or builds a controller so that field a is set. The helpers
 * find the piano view, the ad and the toggles in the view tree under the parent of R.id.buttons.
 * Main-looper time moves only when idle or click advances it.
 */
package com.jallania.mybabyxmaspiano;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.*;
import android.widget.ToggleButton;
import com.google.ads.AdSize;
import com.jallania.AppRunner;
import com.jallania.Screen;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class XmasPianoTest {
    /**
     * A second finger going down: ACTION_POINTER_DOWN with pointer index 1 shifted into the index
     * bits.
     */
    private static final int SECOND = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT;
    /**
     * toggle(n) and click(n) take n from 1 to 4 and read index n-1, so toggle 1 is toggleButton1.
     */
    private static final int[] TOGGLES = {R.id.toggleButton1, R.id.toggleButton2, R.id.toggleButton3, R.id.toggleButton4};
    private MybabypianoActivity a;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so a song
        // started in a test ends once the looper clock passes one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A raw resource is a slice of the .ap_ file, so its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
    }

    @Test
    public void startsWithEightKeysOnPhone() {
        assertStart(8, AdSize.BANNER);
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-large-land-mdpi")
    public void startsWithTwelveKeysOnLargeScreen() {
        assertStart(12, AdSize.IAB_BANNER);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void startsWithFifteenKeysOnXlargeScreen() {
        assertStart(15, AdSize.IAB_MRECT);
    }

    /** Its assets are the framework's, so none of the app's images is there. */
    public static class MissingAssets extends MybabypianoActivity {
        @Override
        public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
    }

    @Test
    public void aMissingAssetShowsTheErrorDialog() {
        // setup() runs the whole create-start-resume sequence, during which the framework assets
        // lack the app's images.
        ActivityController<MissingAssets> c = Robolectric.buildActivity(MissingAssets.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Asset error.", shadowOf(dialog).getMessage());
        c.pause().stop().destroy();
    }

    @Test
    public void keyTouchJumpsCharacterPlaysSoundAndVibrates() {
        start();
        touch(ACTION_DOWN, 2);
        int[] charYs = field(a, "charYs");
        // Touching key 2 sets character 2's y to the jump height charSy.
        assertEquals((int)field(a, "charSy"), charYs[2]);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.s2));
        assertEquals(50, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void onlyNewlyPressedKeysPlay() {
        start();
        touch(ACTION_DOWN, 2);
        touch(ACTION_MOVE, 2.4f); // slides within key 2
        touch(SECOND, 2, 5);
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 2, 5); // key 2 stays held
        touch(SECOND, 2, 5);
        touch(ACTION_UP, 2);
        touch(ACTION_DOWN, 2);
        // Key 2 plays on the first DOWN and on the last DOWN after UP, but not on the move or the
        // pointer events while it stays held. Key 5 plays on each of the two SECOND downs.
        assertEquals(2, shadowOf(soundPool()).getResourcePlaybacks(R.raw.s2).size());
        assertEquals(2, shadowOf(soundPool()).getResourcePlaybacks(R.raw.s5).size());
    }

    @Test
    public void songToggleCyclesSongsAndStopStopsAll() {
        start();
        click(1);
        click(2);
        assertPlaying(R.raw.ruldolph);
        assertFalse(toggle(1).isChecked());
        assertTrue(toggle(2).isChecked());
        // Ruldolph lasts 1000 ms, so waiting lets it finish and the player moves on to santa.
        Screen.waitFor(() -> source(R.raw.santa).equals(player().getDataSource()));
        assertPlaying(R.raw.santa); // the song ended by itself
        click(1);
        // Toggle 1 stops playback, which leaves the player IDLE and unchecks the song toggle.
        assertEquals(State.IDLE, player().getState());
        assertFalse(toggle(2).isChecked());
    }

    @Test
    public void drumToggleWithSongSwitchesVersionAtSamePosition() {
        start();
        click(2);
        // Playing 300 ms first shows that the drum version resumes at the same position instead of
        // at 0.
        idle(300);
        click(3);
        assertPlaying(R.raw.druldolph);
        assertEquals(300, ((MediaPlayer)field(a, "player")).getCurrentPosition());
        assertTrue(toggle(3).isChecked());
        click(2); // the next song keeps the drums
        assertPlaying(R.raw.dsanta);
        click(3);
        assertPlaying(R.raw.santa);
        assertFalse(toggle(3).isChecked());
    }

    @Test
    public void drumToggleWithoutSongLoopsDrumUntilStopped() {
        start();
        click(1);
        click(3);
        // Without a song, the drum loop is set on subPlayer, and the main player is expected to
        // play drum1 too.
        assertEquals(source(R.raw.drum1), subPlayer().getDataSource());
        assertPlaying(R.raw.drum1);
        assertTrue(toggle(3).isChecked());
        assertFalse(toggle(1).isChecked());
        // The timer exists only while the drum loops, and stopping clears it.
        assertNotNull(field(a, "timer"));
        click(1);
        assertNull(field(a, "timer"));
        assertEquals(State.IDLE, subPlayer().getState());
        assertFalse(toggle(3).isChecked());
    }

    @Test
    public void vibrationToggleIsKeptAcrossRestart() {
        start();
        click(4);
        // A second start builds a fresh activity, so the unchecked vibration toggle must come from
        // stored state.
        start();
        assertFalse(toggle(4).isChecked());
        touch(ACTION_DOWN, 2);
        assertFalse(shadowOf(vibrator()).isVibrating());
        click(4);
        // Switching vibration back on gives a 100 ms buzz, unlike the 50 ms of a key press.
        assertEquals(100, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void backTwiceExits() {
        start();
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseReleasesSoundsAndResumeReloadsThemAndShowsAd() throws Exception {
        // A controller keeps one activity instance, so the same one can be paused and resumed.
        ActivityController<MybabypianoActivity> c = Robolectric.buildActivity(MybabypianoActivity.class).setup();
        a = c.get();
        click(2);
        idle(500);
        c.pause();
        // Pausing releases the sound pool, leaving the field null until resume loads a new one.
        assertNull(soundPool());
        assertEquals(State.IDLE, player().getState());
        c.resume();
        touch(ACTION_DOWN, 2);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.s2));
        idle(600); // the first resume's check comes too soon after this resume
        // At 600 ms after resume the ad is still hidden.
        assertEquals(View.GONE, ad().getVisibility());
        Thread.sleep(900); // the ad waits on real time
        Screen.waitFor(() -> ad().getVisibility() == View.VISIBLE);
    }

    /**
     * Checks that the key count matches in the character array and in the PianoView, that all four
     * toggles exist and that the ad size fits the screen.
     */
    private void assertStart(int keys, AdSize adSize) {
        start();
        assertEquals(keys, ((Object[])field(a, "characters")).length);
        assertEquals(keys, (int)field(pianoView(), "keysTotal"));
        for (int id : TOGGLES) {
            assertNotNull(a.findViewById(id));
        }
        assertSame(adSize, field(ad(), "size"));
    }

    private void start() { a = Robolectric.setupActivity(MybabypianoActivity.class); }

    private static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

    /**
     * The piano view is the first child of this parent and the ad is the last one.
     */
    private ViewGroup root() { return (ViewGroup)a.findViewById(R.id.buttons).getParent(); }

    private View ad() { return root().getChildAt(root().getChildCount() - 1); }

    private PianoView pianoView() { return (PianoView)root().getChildAt(0); }

    private SoundPool soundPool() { return field(pianoView(), "soundPool"); }

    private Vibrator vibrator() { return a.getSystemService(Vibrator.class); }

    private ToggleButton toggle(int n) { return a.findViewById(TOGGLES[n - 1]); }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within that time.
     */
    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void click(int n) {
        toggle(n).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the prepared listener starts the player
    }

    private ShadowMediaPlayer player() { return shadowOf((MediaPlayer)field(a, "player")); }

    private ShadowMediaPlayer subPlayer() { return shadowOf((MediaPlayer)field(a, "subPlayer")); }

    /**
     * Builds the DataSource the way the activity's player gets it, so with the setUp transform
     * both name the raw resource by its offset.
     */
    private DataSource source(int raw) {
        AssetFileDescriptor afd = a.getResources().openRawResourceFd(raw);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private void assertPlaying(int raw) {
        // The resource entry name serves as the failure message.
        assertEquals(a.getResources().getResourceEntryName(raw), source(raw), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
    }

    /** Touches the PianoView (key width 1280 px / 8) with one pointer on each given key. */
    private void touch(int action, float... keys) {
        PointerProperties[] props = new PointerProperties[keys.length];
        PointerCoords[] coords = new PointerCoords[keys.length];
        for (int i = 0; i < keys.length; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            // Key width is 1280 / 8 = 160 px, so key 2 gives x = 2.5 * 160 = 400, its centre. Key
            // 2.4 gives 464, still within key 2's range of 320 to 480.
            coords[i].x = (keys[i] + 0.5f) * 160;
        }
        // Uses a y of 0, zero times and metadata, and a precision of 1 for both axes.
        pianoView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, keys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
