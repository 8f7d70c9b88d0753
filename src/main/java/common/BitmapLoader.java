package common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Loads the PNG images in the app's assets by name. */
public final class BitmapLoader {

    /**
     * Must be set before any load; KioskHost sets it before inflating the layout.
     */
    private static AssetManager assets;

    public static void setAssets(AssetManager assetManager) {
        assets = assetManager;
    }

    /** Returns a new bitmap of the asset name + ".png", or null when it can't be read. */
    public static Bitmap load(String name) {
        try {
            InputStream in = assets.open(name + ".png");
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch(IOException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    public static Bitmap loadBitmap(String name, int width, int height) {
        Bitmap origin = load(name);
        Bitmap scaled = Bitmap.createScaledBitmap(origin, width, height, true);
        // createScaledBitmap can return the same bitmap when the size already matches. Recycling
        // it then would kill the result.
        if(scaled != origin) {
            origin.recycle();
        }
        return scaled;
    }
}
