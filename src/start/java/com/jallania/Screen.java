package com.jallania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the starts and the tests share: waiting on the app, and a screenshot of its screen. */
public final class Screen {

    /** Runs the main looper, its clock going on, until done holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline uses the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while(!done.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the looper's clock 50 ms so delayed posts run. The sleep gives background
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file. Each draw is a frame, and a highlight fades
     * out over 22 frames, so the last of them shows the screen at rest.
     */
    public static void save(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out already, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for(int frame = 0; frame < 22; frame++) {
            root.draw(new Canvas(bitmap));
        }
        try(FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
