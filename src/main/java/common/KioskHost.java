package common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jallania.mybabypiano.R;
import com.jallania.widget.SlideExitButton;

/**
 * Base of a kiosk activity: it locks the task while shown, and only the slide-exit button leaves
 * it. Sets the screen layout, so subclasses can look up their views straight after onCreate.
 */
public class KioskHost extends Activity {

    /**
     * Set in onCreate before the layout is made, so subclasses and widgets can use them from then
     * on.
     */
    protected ActivityManager activityManager;
    protected Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        analytics = new Analytics();
        // The widgets load their images while the layout inflates.
        BitmapLoader.setAssets(getAssets());
        setContentView(R.layout.main);

        ((SlideExitButton)findViewById(R.id.backButton)).setViews(this,
                (RelativeLayout)findViewById(R.id.exitLayout), (ImageView)findViewById(R.id.exitArrow));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so the task is locked again each time the activity comes back to
        // the front.
        startLockTask();
    }

    /**
     * A short 30 ms buzz.
     */
    public void onVibe() {
        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
    }

    public void showLockTaskEscapeMessage() {
        Toast.makeText(this, getString(R.string.lock_task_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only this call ends the activity; back presses do not.
     */
    public void onSlideExit() {
        finish();
    }
}
