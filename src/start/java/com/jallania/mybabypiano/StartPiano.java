/*
 * Starts MainActivity under Robolectric with native drawing on a 640 x 360 dp landscape screen and
 * waits for the control layout to show. Then it prints the status text and whether the hidden
 * layout shows, the state of three toggles and the number of key views, and saves a PNG of the
 * window under target/.
 */
package com.jallania.mybabypiano;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jallania.AppRunner;
import com.jallania.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts My Baby Piano on a landscape phone, lets it load, prints its screen and saves a screenshot. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPiano {

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Screen.waitFor runs the main looper until the controls show, or fails after 20 s.
        Screen.waitFor(() -> activity.findViewById(R.id.controlLayout).getVisibility() == View.VISIBLE);

        System.out.println("My Baby Piano");
        System.out.println("status text: \"" + ((TextView)activity.findViewById(R.id.statusText)).getText()
                + "\" (" + (activity.findViewById(R.id.hiddenLayout).getVisibility() == View.VISIBLE ? "shown" : "hidden") + ")");
        // Entry names print each toggle by the id it has in the layout.
        for(int id : new int[] {R.id.firstToggle, R.id.secondToggle, R.id.imageToggle}) {
            ToggleButton toggle = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (toggle.isChecked() ? "on" : "off"));
        }
        // The keyboard layout holds one child view per key.
        System.out.println("keys: " + ((android.view.ViewGroup)activity.findViewById(R.id.keyboardLayout)).getChildCount());
        // Screen.save draws 22 frames first, so any highlight has faded from the picture.
        Screen.save(activity, "target/mybabypiano.png");
    }
}
