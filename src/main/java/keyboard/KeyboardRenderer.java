package keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws the key backgrounds: a plain colour per key, with a dark edge between neighbours. */
public class KeyboardRenderer {

    private Paint fill = new Paint();
    private Paint edge = new Paint();

    public KeyboardRenderer(int keyWidth, int height) {
        edge.setColor(0xff333333);
        edge.setStyle(Paint.Style.STROKE);
        // At least 2 px, else 1/32 of a key, e.g. 4 px for a 128 px key.
        edge.setStrokeWidth(Math.max(2, keyWidth / 32));
    }

    /** Returns a new mutable width x height bitmap of key index's background. */
    public Bitmap renderKey(int width, int height, int index) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The hue steps 22.5° per key, so 16 keys get 16 hues and index 16 wraps to red again.
        fill.setColor(Color.HSVToColor(new float[] {(index * 360f / 16) % 360f, 0.25f, 1f}));
        canvas.drawRect(0, 0, width, height, fill);
        // The stroke is centred on the edge, so half of it falls outside the bitmap.
        canvas.drawRect(0, 0, width, height, edge);
        return bitmap;
    }

    /**
     * renderKey cannot be called after this, since its paints are gone.
     */
    public void finish() {
        fill = null;
        edge = null;
    }
}
