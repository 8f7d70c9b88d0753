/*
 * Draws a keyboard background and overlays the image of each pressed key. onTouchEvent rebuilds
 * isPress from every active pointer's x position, then compares it with isPressed, so a key plays
 * its SoundPool sound and calls ICharactersAnimation.play only on the event where it becomes
 * pressed. The SoundPool exists only between onResume and onPause, which the host activity
 * forwards, so keys sound only while it is resumed.
 */
package com.jallania.mybabyxmaspiano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

public class PianoView extends View {
	private static String tag = "PianoView";
	private Bitmap bg;
	private int keysTotal;
	private Bitmap[] keys;
	private boolean[] isPress;
	private boolean[] isPressed;
	private int[] keyXs;
	private float keyWidth;
	private SoundPool soundPool;
	private int[] sounds;

	private ICharactersAnimation ani;
	
	public PianoView(Context context, Bitmap _bg, Bitmap[] _keys, int[] _keyXs, ICharactersAnimation _ani) {
		super(context);

		bg = _bg;
		keys = _keys;
		keysTotal = keys.length;
		isPress = new boolean[keysTotal];
		isPressed = new boolean[keysTotal];
		keyXs = _keyXs;
		// A touch at x maps to key (int)(x/keyWidth); with an 800-pixel background and 8 keys,
		// x=250 gives key 2.
		keyWidth = (float)bg.getWidth()/keysTotal;
		
		sounds = new int[keysTotal];
		
		for(int i=0;i<keysTotal;i++)
			isPressed[i] = false;
		
		ani = _ani;

		this.setBackgroundDrawable(new BitmapDrawable(bg));
	}
	
	protected void onDraw(Canvas canvas) {
		for(int i=0;i<keysTotal;i++) {
			if(isPressed[i])
				canvas.drawBitmap(keys[i], keyXs[i], 0, null);
		}
		
		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// isPress is rebuilt from scratch on every event, so a finger that slides off a key
		// releases it.
		for(int i=0;i<keysTotal;i++) {
			isPress[i] = false;
		}

		int action = event.getAction();
		try {
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_UP: 
					// process pointer up only.
					int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; 
			        for(int j=0;j<event.getPointerCount();j++) {
			        	if(pointerIndex!=j) {
			                int key = (int)(event.getX(j)/keyWidth);
			                if(key<keysTotal&&key>-1)
			                	isPress[key] = true;
			        	}
			        }
					break;
					
				case MotionEvent.ACTION_DOWN:
				default:
			        for(int j=0;j<event.getPointerCount();j++) {
		                int key = (int)(event.getX(j)/keyWidth);
		                if(key<keysTotal&&key>-1)
		                	isPress[key] = true;
			        }
					break;
					
				// The last finger lifted or the gesture was cancelled, so isPress stays all false
				// and every key releases.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: // no pointer processor
					break;
		    }
			
			for(int i=0;i<keysTotal;i++) {
				if(isPress[i]) {
					if(!isPressed[i]) {
						isPressed[i] = true;
						// Full volume on both channels, priority 0, no loop, normal rate.
						soundPool.play(sounds[i],1,1,0,0,1f);		
						ani.play(i);
					}
				} else {
					isPressed[i] = false;
				}
			}
			
		} catch(Exception e) {
			
		}
		
		invalidate();
		return true;
	}

	public void onPause() {
		soundPool.release();
		soundPool = null;
	}

	public void onResume() {
		// Up to 10 sounds can overlap. Key i's sound is the raw resource named "s" plus i, looked
		// up by name, so each key index needs a matching file.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		
		for(int i=0;i<keysTotal;i++) {
			int resId = getResources().getIdentifier("s"+String.valueOf(i), "raw", this.getContext().getPackageName());
			sounds[i] = soundPool.load(this.getContext(), resId,  1);
		}
	}
	
}
