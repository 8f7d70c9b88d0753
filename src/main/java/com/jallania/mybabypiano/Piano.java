/*
 * Draws a row of piano keys across the whole view and plays a note through a SoundPool when a key
 * is touched. attachActivity starts a LoaderThread that renders the background, key faces and key
 * images and loads one sound per note name. It then marks the view ready and calls the complete
 * callback. layoutKeys places the keys once the loader posts back, and again on each later size
 * change. Touches, playKey and onNotePlayed raise a key's highlight alpha and start its bounce,
 * and onDraw fades highlights of released keys frame by frame.
 */
package com.jallania.mybabypiano;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import common.BitmapLoader;
import common.ErrorReporter;
import keyboard.KeyboardRenderer;

public class Piano extends View implements Player.KeyListener {

    interface VibeCallback {
        void onVibe();
    }

    interface LoadingCallback {
        void onLoadingMessage(String message);
    }

    interface CompleteCallback {
        void onComplete();
    }

    private VibeCallback vibeCallback = null;
    private LoadingCallback loadingCallback = null;
    private CompleteCallback completeCallback = null;

    private Bitmap background;
    /**
     * Key i plays the sound loaded for noteNames[i]. Sounds are loaded for all sixteen names
     * whatever keyCount is.
     */
    private final String[] noteNames = {
            "c5", "d5", "e5", "f5", "g5", "a5", "b5",
            "c6", "d6", "e6", "f6", "g6", "a6", "b6",
            "c7", "d7"};

    /**
     * Target key width in inches. For example, 0.4 × 400 dpi gives 160 px per key.
     */
    private final float keyRatio = 0.4f;
    /**
     * Vertical gradient for the highlight, set as the paint shader in layoutKeys: faint at the
     * top, full in the middle, partial at the bottom.
     */
    private final int[] gradientColors = new int[] {0x55ffffff, 0xffffffff, 0x88ffffff};
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Screen size with the longer side as width. Bitmaps are rendered for this size, while
     * viewWidth and viewHeight follow onSizeChanged.
     */
    private int realWidth, realHeight;
    private int loadedSoundCount = 0;

    private Bitmap[] keyImages = null;
    private Bitmap[] keyBackgrounds = null;
    private Rect[] keyRects;
    /**
     * Source rectangle of every rendered key bitmap; keyRects are the on-screen destinations.
     */
    private Rect keyRect;

    private View[] keyViews;
    private Animation[] keyAnimations;

    private RelativeLayout keyboardLayout = null;

    private Handler handler;
    private int maxKeyCount, keyCount, keyWidth, halfHeight;
    /**
     * Highlight alpha per key. It is set to 255 when a key plays and lowered by onDraw, and it is
     * a short so it can drop below zero to end the fade.
     */
    private short[] alphas;
    private Point[] keySizes;
    private float xdpi;
    private Paint paint;
    private TouchHandler touchListener;
    /**
     * Set by the loader once every asset exists. Before that, onDraw draws nothing and
     * onSizeChanged lays nothing out.
     */
    private boolean ready = false;
    private boolean laidOut = false;
    private boolean destroyed = false;

    private SoundPool soundPool = null;
    private int[] soundIds;
    /**
     * Keys currently held by a pointer. The touch handler replaces this array on up, move and
     * pointer-up instead of editing it.
     */
    private boolean[] pressedKeys;
    private LoaderThread loaderThread = null;

    /**
     * instanceof is false for null, so empty slots are skipped. Each group has its own try, so a
     * failure such as a null array still lets the other groups be recycled.
     */
    private void recycleBitmaps() {
        try {
            if(background instanceof Bitmap)
                background.recycle();
        }catch(Exception e){}

        try {
            for(Bitmap bitmap : keyBackgrounds) {
                if(bitmap instanceof Bitmap)
                    bitmap.recycle();
            }
        }catch(Exception e){}

        try {
            for(Bitmap bitmap : keyImages) {
                if(bitmap instanceof Bitmap)
                    bitmap.recycle();
            }
        }catch(Exception e){}
    }

    /**
     * Full alpha plus a redraw shows the highlight. onDraw holds it while the key is pressed and
     * fades it afterwards.
     */
    private void playKey(int id) {
        playSound(id);
        alphas[id] = 255;
        postInvalidate();

        if(vibeCallback != null) {
            vibeCallback.onVibe();
        }
    }

    /**
     * Centres img horizontally with its bottom half its own height above base's bottom edge. For
     * example, a 20 px image on a 540 px base lands at y 510.
     */
    private void drawWatermark(Bitmap base, Bitmap img, Paint paint) {
        Canvas canvas = new Canvas(base);
        canvas.drawBitmap(img,
                (base.getWidth() - img.getWidth())/2,
                base.getHeight() - img.getHeight() - 0.5f * img.getHeight(),
                paint);
    }

    private void layoutKeys() {
        laidOut = true;
        // The estimate is clamped to 8–16 and then to maxKeyCount, so it never exceeds the array
        // length the constructor chose. For example, 1000 px at 160 dpi gives round(15.6) = 16.
        float estimatedKeyCount = viewWidth / (xdpi * keyRatio);
        this.keyCount = Math.round(estimatedKeyCount);
        if(this.keyCount < 8) {
            this.keyCount = 8;
        } else if(this.keyCount > 16) {
            this.keyCount = 16;
        }
        if(this.keyCount > maxKeyCount) {
            this.keyCount = maxKeyCount;
        }

        // For example, 1000 px over 12 keys gives keyWidth 83 and remainder 4, so keys 0–3 are 84
        // px and the rest 83 px, totalling 1000.
        keyWidth = viewWidth / keyCount;
        int remainder = viewWidth - (keyWidth * keyCount);
        boolean wider = false;
        // Ratio of the current key width to the width the bitmaps were rendered for, used to size
        // the key image views.
        float scale = (float)keyWidth/keyRect.width();

        if(keyboardLayout != null) {
            // All views are removed first because each keyView is added again below, and a view
            // can have only one parent.
            keyboardLayout.removeAllViews();
        }

        for(int i = 0; i < keyCount;i ++) {
            // the first keys take one extra pixel each to fill the leftover width
            wider = i < remainder;

            // keyRects[0] keeps left 0; each later key starts where the previous one ends.
            if(i != 0) {
                keyRects[i].left = keyRects[i-1].right;
            }
            keyRects[i].right = keyRects[i].left + keyWidth + ((wider) ? 1 : 0);
            keyRects[i].bottom = viewHeight;

            int w = (int)(keySizes[i].x * scale);
            int h = (int)(keySizes[i].y * scale);
            RelativeLayout.LayoutParams bottomLayoutParams =
                    new RelativeLayout.LayoutParams(w, h);

            // Centres the image view within its key and pins it to the layout's bottom.
            bottomLayoutParams.leftMargin = (int)(keyRects[i].left + (keyRects[i].width() - keySizes[i].x * scale)/2f);
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyboardLayout.addView(keyViews[i], bottomLayoutParams);
        }

        // The shader spans the full view height, so every highlight rectangle gets the same
        // vertical gradient.
        paint.setShader(new LinearGradient(0f, 0f, 0f, viewHeight, gradientColors, null, Shader.TileMode.CLAMP));

        postInvalidate();
    }

    public void startIntroAnimations() {
        // Touch is enabled only here, after loading. Keys bounce and flash in turn 60 ms apart, so
        // key 11 starts 660 ms after key 0, and onDraw then fades each flash.
        setOnTouchListener(touchListener);

        for (int i = 0; i < keyCount; i++) {
            final int index = i;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    keyViews[index].startAnimation(keyAnimations[index]);
                    alphas[index] = 255;
                    postInvalidate();
                }
            }, i * 60);
        }
    }

    public void attachActivity(MainActivity mainActivity) {
        // The key image views are placed in this layout from the activity, not inside this view.
        // The callbacks are set before the loader starts because the loader reads them.
        keyboardLayout = (RelativeLayout)mainActivity.findViewById(R.id.keyboardLayout);

        setVibeCallback(mainActivity);
        setLoadingCallback(mainActivity);
        setCompleteCallback(mainActivity);

        loaderThread = new LoaderThread();
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.start();
    }

    public void release() {
        // Drawing and touch stop at once; only the freeing of the pool and bitmaps may be
        // deferred.
        ready = false;
        destroyed = true;
        disableTouch();

        Log.d("Piano", "onDestroy");
        // A loader still running uses the sound pool and the bitmaps, so it calls release itself
        // once it sees the destroyed flag.
        if(loaderThread != null) {
            return;
        }
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        recycleBitmaps();
    }

    class LoaderThread extends Thread {

        @Override
        public void run() {
            // This paint smooths scaled bitmaps and is separate from the highlight paint field.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // The one-second pause happens only when a loading callback exists.
            if(loadingCallback != null) {
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                loadingCallback.onLoadingMessage("create background...");
            }
            // The background is one screen width by half the screen height. The source is scaled
            // by the larger ratio so it covers the area, centred horizontally and top-aligned. For
            // example, a 1000×500 source for 2000×540 gives scales 2 and 1.08, so it is drawn at
            // 2000×1000 with its lower part cut off.
            background = Bitmap.createBitmap(realWidth, halfHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(background);
            Bitmap origin = BitmapLoader.load("bg");
            float widthScale = (float)realWidth/origin.getWidth();
            float heightScale = (float)halfHeight/origin.getHeight();
            float scale = Math.max(widthScale, heightScale);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate((realWidth - origin.getWidth() * scale)/2f,0f);
            canvas.drawBitmap(origin, matrix, paint);

            origin.recycle();

            // Key images are scaled so 120 source pixels span one key; for example, keyWidth 160
            // gives 1.33.
            scale = keyWidth/120f;
            matrix = new Matrix();
            matrix.postScale(scale, scale);

            KeyboardRenderer keyboardRenderer = new KeyboardRenderer(keyWidth, halfHeight);
            for (int i = 0; i < keyCount; i++) {
                if(loadingCallback != null) {
                    loadingCallback.onLoadingMessage("create keyboard " + (i+1) + "/" + keyCount);
                }
                // Rendered at keyWidth by halfHeight to match keyRect, which onDraw stretches to
                // full height.
                keyBackgrounds[i] =
                        keyboardRenderer.renderKey(keyWidth, halfHeight, i);

                Bitmap bmp = BitmapLoader.load("c" + i);
                keySizes[i].x = (int)(bmp.getWidth() * scale);
                keySizes[i].y = (int)(bmp.getHeight() * scale);
                // Each image is copied into its own ARGB_4444 bitmap and becomes its key view's
                // background.
                keyImages[i] = Bitmap.createBitmap(keySizes[i].x, keySizes[i].y, Bitmap.Config.ARGB_4444);
                new Canvas(keyImages[i]).drawBitmap(bmp, matrix, paint);
                bmp.recycle();

                pressedKeys[i] = false;
                keyViews[i].setBackgroundDrawable(new BitmapDrawable(keyImages[i]));
                // With one cycle over 500 ms, the bounce moves up half a key width, back, down by
                // the same amount and back.
                keyAnimations[i].setDuration(500);
                keyAnimations[i].setInterpolator(new CycleInterpolator(1));
            }
            keyboardRenderer.finish();

            // The watermark is 120 by 20 in source units and goes on the last key only.
            Bitmap bmp = BitmapLoader.loadBitmap("copyright", (int)(120f * scale), (int)(20 * scale));
            drawWatermark(keyBackgrounds[keyCount - 1], bmp, paint);
            bmp.recycle();

            // The loader frees everything itself if destroyed was set while it rendered.
            // loaderThread is cleared first because release returns early while it is set.
            if(destroyed) {
                loaderThread = null;
                release();
                return;
            }

            if(loadingCallback != null) {
                loadingCallback.onLoadingMessage("create keyboard sound...");
            }
            //load sounds
            if(loadedSoundCount != keyCount) {
                // Sounds are reloaded only when the count differs from keyCount. Any earlier pool
                // is released before the new one is made, which allows up to 10 simultaneous
                // streams on the music stream.
                if(soundPool != null) {
                    soundPool.release();
                }
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                // A failed file ends the loop, and the ids after it stay at 0.
                for (int i = 0; i < noteNames.length; i++) {
                    try {
                        AssetFileDescriptor descriptor = getContext().getAssets()
                                .openFd("pcm/p" + noteNames[i] + ".wav");
                        soundIds[i] = soundPool.load(descriptor, 1);
                        descriptor.close();
                    }catch(Exception e) {
                        ErrorReporter.report(e);
                        break;
                    }
                }
                // Records the array length, sixteen, not the number that actually loaded.
                loadedSoundCount = soundIds.length;
            }

            if(loadingCallback != null) {
                loadingCallback.onLoadingMessage("Loading...");
            }

            if(destroyed) {
                loaderThread = null;
                release();
                return;
            }

            // View changes are posted so they run on the UI thread. layoutKeys runs here only if
            // nothing has laid out the keys yet.
            Piano.this.post(new Runnable() {
                @Override
                public void run() {
                    keyboardLayout.setBackgroundDrawable(new BitmapDrawable(background));
                    if(!laidOut) {
                        layoutKeys();
                    }
                }
            });

            // Cleared before the last destroyed check, so a release arriving from here on frees
            // resources itself.
            loaderThread = null;
            if(destroyed) {
                release();
                return;
            }
            ready = true;

            // Called on this loader thread without a null check, so attachActivity must have set
            // the callback.
            completeCallback.onComplete();
        }
    }

    /**
     * A failure such as a pool already released and nulled is swallowed, and the key's bounce is
     * then skipped because it follows the play call.
     */
    public void playSound(int id) {
        try {
            this.soundPool.play(soundIds[id], 1f, 1f, 0, 0, 1f);
            keyViews[id].startAnimation(keyAnimations[id]);
        }
        catch (Exception e) {
        }
    }

    public void disableTouch() {
        setOnTouchListener(null);
    }

    @Override
    public void onNotePlayed(int key) {
        // Keys at or beyond keyCount are ignored. The rest pass through the handler so the
        // animation and alpha change run on the thread that built this view.
        if(key < keyCount) {
            Message message = new Message();
            message.arg1 = key;
            handler.sendMessage(message);
        }
    }

    class TouchHandler implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            boolean[] nowPressed;
            int key, pointer, actionIndex;
            // A key is the pointer's x divided by keyWidth. An x past the last key, such as 999
            // with keyWidth 83 and 12 keys, gives 12 and is ignored.
            actionIndex = event.getActionIndex();
            int action = event.getActionMasked();

            try {
                switch (action) {
                    case MotionEvent.ACTION_CANCEL: // 3
                    case MotionEvent.ACTION_UP: // 1
                        // The last finger up, or a cancel, releases every key; their highlights
                        // then fade in onDraw.
                        pressedKeys = new boolean[pressedKeys.length];
                        postInvalidate();
                        break;
                    case MotionEvent.ACTION_DOWN: // 0
                    case MotionEvent.ACTION_POINTER_DOWN: // 5
                        key = (int) (event.getX(actionIndex) / keyWidth);
                        if (key < keyCount && key > -1) {
                            // A pointer landing on a key that is already held does not replay it.
                            if(!pressedKeys[key]) {
                                playKey(key);
                                pressedKeys[key] = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE: // 2
                        // Rebuilds the held set from all pointers and plays any key a pointer slid
                        // onto, so dragging across keys plays each one. Keys that no pointer
                        // covers are released.
                        nowPressed = new boolean[pressedKeys.length];

                        for(pointer=0;pointer<event.getPointerCount();pointer++)
                        {
                            key = (int)(event.getX(pointer) / keyWidth);
                            if(key < keyCount && key > -1)
                            {
                                nowPressed[key] = true;

                                if(!pressedKeys[key]) {
                                    playKey(key);
                                }
                            }
                        }
                        pressedKeys = nowPressed;
                        break;
                    case MotionEvent.ACTION_POINTER_UP: // 6
                        // The lifting pointer is left out; the remaining pointers keep their keys
                        // without replaying them.
                        nowPressed = new boolean[pressedKeys.length];
                        for(pointer=0;pointer<event.getPointerCount();pointer++)
                        {
                            if(actionIndex != pointer) {
                                key = (int) (event.getX(pointer) / keyWidth);
                                if (key < keyCount && key > -1) {
                                    nowPressed[key] = true;
                                }
                            }
                        }
                        pressedKeys = nowPressed;
                        postInvalidate();
                        break;
                }
            }catch(Exception e) {
                ErrorReporter.report(e);
            }
            postInvalidate();
            // Returning true consumes every event, so the rest of the gesture keeps arriving here.
            return true;
        }
    }

    public void setCompleteCallback(CompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    public void setLoadingCallback(LoadingCallback loadingCallback) {
        this.loadingCallback = loadingCallback;
    }

    public void setVibeCallback(VibeCallback vibeCallback) {
        this.vibeCallback = vibeCallback;
    }

    public Piano(Context context, AttributeSet attr)
    {
        super(context, attr);

        Resources r = context.getResources();
        this.xdpi = r.getDisplayMetrics().xdpi;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Point size = new Point();

        wm.getDefaultDisplay().getRealSize(size);

        // The longer side is used as width, so the keyboard is sized for landscape whatever the
        // current orientation.
        realWidth = Math.max(size.x, size.y);
        realHeight = Math.min(size.x, size.y);
        this.viewWidth = realWidth;
        this.viewHeight = realHeight;

        // maxKeyCount keeps the unclamped estimate, while keyCount is held to 8–16 and sizes every
        // per-key array. For example, 1920 px at 400 dpi gives 12 keys of 160 px, and 480 px at
        // 240 dpi gives maxKeyCount 5 but 8 keys.
        this.maxKeyCount = this.keyCount = Math.round(realWidth/(xdpi * keyRatio));
        if(this.maxKeyCount < 8) {
            this.keyCount= 8;
        }else if(this.maxKeyCount > 16) {
            this.keyCount = 16;
        }

        this.keyWidth = realWidth/this.keyCount;

        this.keyRect = new Rect();
        this.keyRect.right = keyWidth;
        // keyRect is keyWidth by half the screen height, the size every key bitmap is rendered at.
        this.keyRect.bottom = halfHeight = (realHeight/2);

        this.keyBackgrounds = new Bitmap[keyCount];
        this.pressedKeys = new boolean[keyCount];
        this.keyImages = new Bitmap[keyCount];

        this.keyViews = new View[keyCount];
        this.keyAnimations = new Animation[keyCount];
        this.keyRects = new Rect[keyCount];
        this.soundIds = new int[noteNames.length];

        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        // ADD blending brightens the key under the highlight instead of covering it.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        this.alphas = new short[keyCount];
        this.keySizes = new Point[keyCount];

        int offset = keyWidth/2;

        for(int i = 0; i < keyCount; i++) {
            this.keyRects[i] = new Rect();
            this.keyViews[i] = new View(getContext());
            // Moves the key view up by half a key width; the loader sets the duration and the
            // one-cycle interpolator.
            this.keyAnimations[i] = new TranslateAnimation(0f, 0f, 0f, -offset);
            this.alphas[i] = 0;
            this.keySizes[i] = new Point();
        }

        this.touchListener = new TouchHandler();
        // Bound to the constructing thread. A bad index from a message fails inside the try and is
        // ignored.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    keyViews[message.arg1].startAnimation(keyAnimations[message.arg1]);
                    alphas[message.arg1] = 255;
                    postInvalidate();
                } catch(Exception ie) {}
            }
        };
    }

    public int getRealHeight() {
        return realHeight;
    }

    public int getRealWidth() {
        return realWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(canvas == null) {
            return;
        }

        // Nothing is drawn until the loader sets ready, since the key bitmaps do not exist before
        // that.
        if(!ready) {
            return;
        }

        boolean updated = false;
        for(int i = 0; i < keyCount; i++) {
            // Each key bitmap is stretched from keyRect to its full-height rectangle.
            canvas.drawBitmap(keyBackgrounds[i], keyRect, keyRects[i], null);

            if(pressedKeys[i]) {
                paint.setAlpha(alphas[i]);
                canvas.drawRect(keyRects[i], paint);
            } else if(alphas[i] > 0){
                // fade out the highlight of released keys
                paint.setAlpha(alphas[i]);
                canvas.drawRect(keyRects[i], paint);
                // Each frame lowers alpha by 12. From 255 the highlight is drawn 22 times, the
                // last at 3, then alpha becomes -9 and the fade stops.
                alphas[i]-=12;
                updated = true;
            }
        }

        // Keeps redrawing while any fade is in progress.
        if(updated) {
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("Piano", "onSizeChanged " + w + ", " + h + ", " + oldw + ", " + oldh);
        // Zero sizes are skipped. Before ready only the size is stored, and the loader's posted
        // layoutKeys uses it.
        if(w == 0 || h == 0) {
            return;
        }
        if(w != viewWidth || h != viewHeight ) {
            viewWidth = w;
            viewHeight = h;
        }

        if(!ready) {
            return;
        }

        layoutKeys();
    }
}
