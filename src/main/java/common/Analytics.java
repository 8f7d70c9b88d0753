package common;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/** App events. There is no analytics service here, so each event goes to the log. */
public class Analytics {

    public void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }

    /** Tracks the button's touches; the button still handles each touch itself. */
    public void bindButton(ImageButton button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the first finger down counts, so one touch logs one event, not one per
                // move.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    trackEvent("button", "touch", view.getResources().getResourceEntryName(view.getId()));
                }
                // Returning false leaves the touch unconsumed, so the button still gets it.
                return false;
            }
        });
    }
}
