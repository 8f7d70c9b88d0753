package common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A five-step loading strip. Once attached it fills one step at a time, then tells its listener
 * on the UI thread.
 */
public class LoadingView extends android.view.View {

    public interface Listener {
        void onLoadingFinished(boolean onlyUpdate);
    }

    private static final int STEPS = 5;
    private static final long STEP_MILLIS = 200;

    private Listener listener;
    private int step = 0;
    private final Paint paint = new Paint();

    /**
     * Runs on the UI thread. Five steps of 200 ms bring the listener call after about one second.
     */
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            step++;
            invalidate();
            if(step < STEPS) {
                postDelayed(this, STEP_MILLIS);
            } else if(listener != null) {
                // Always reports false here.
                listener.onLoadingFinished(false);
            }
        }
    };

    /** Made on the piano's loader thread, so it makes no Handler here. */
    public LoadingView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The strip starts only once attached, and a detach cancels the pending step, so a removed
        // strip never calls its listener.
        postDelayed(nextStep, STEP_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division can leave up to 4 px unused on the right.
        int stepWidth = getWidth() / STEPS;
        for(int i = 0; i < STEPS; i++) {
            paint.setColor(i < step ? 0xff4caf50 : 0x55ffffff);
            // A 2 px inset on each side leaves a 4 px gap between steps.
            canvas.drawRect(i * stepWidth + 2, 2, (i + 1) * stepWidth - 2, getHeight() - 2, paint);
        }
    }
}
