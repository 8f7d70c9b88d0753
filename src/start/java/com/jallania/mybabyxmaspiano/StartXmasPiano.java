/*
 * Starts MybabypianoActivity under Robolectric with native drawing on a landscape phone and waits
 * until the last child of the layout holding the buttons is visible. It then prints each button's
 * id name, text and checked state, whether that last child is an AdView, and saves a PNG of the
 * window under target/.
 */
package com.jallania.mybabyxmaspiano;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.ads.AdView;
import com.jallania.AppRunner;
import com.jallania.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts My Baby Xmas Piano on a landscape phone, prints its screen and saves a screenshot. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartXmasPiano {

    @Test
    public void start() throws Exception {
        MybabypianoActivity activity = Robolectric.setupActivity(MybabypianoActivity.class);
        ViewGroup buttons = activity.findViewById(R.id.buttons);
        // The ad is taken as the last child of the layout that holds the buttons group.
        ViewGroup layoutRoot = (ViewGroup)buttons.getParent();
        View ad = layoutRoot.getChildAt(layoutRoot.getChildCount() - 1);
        // The ad shows again a second after the resume.
        Screen.waitFor(() -> ad.getVisibility() == View.VISIBLE);

        System.out.println("My Baby Xmas Piano");
        // Every child of buttons is cast to ToggleButton, so any other child there would throw a
        // ClassCastException.
        for(int i = 0; i < buttons.getChildCount(); i++) {
            ToggleButton toggle = (ToggleButton)buttons.getChildAt(i);
            System.out.println(activity.getResources().getResourceEntryName(toggle.getId()) + " \""
                    + toggle.getText() + "\": " + (toggle.isChecked() ? "on" : "off"));
        }
        // Prints none when that last child is some other kind of view.
        System.out.println("ad: " + (ad instanceof AdView ? "shown" : "none"));
        Screen.save(activity, "target/mybabyxmaspiano.png");
    }
}
