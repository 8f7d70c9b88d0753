/*
 * Slide-to-exit control: dragging the button left until its edge reaches 0 ends lock task mode
 * through KioskHost and reports the exit. setViews must run before any touch, because it supplies
 * the host, the layout shown while dragging and the hint icon, and it creates the fade animation.
 * On press, the layout appears and the icon slides repeatedly. On release, the button snaps back
 * and the layout fades over three seconds, after which the listener hides it and stops the slide.
 */
package com.jallania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jallania.mybabypiano.R;

import common.KioskHost;

public class SlideExitButton extends ImageButton {
	
	/*
	 * touch시 가리키는 부분이 왼쪽 가장자리이기 때문에
	 * 버튼이 중앙으로 가져다가 위치되도록 조금이동이 필요 
	 */
	private int touchOffset;
	
	
	private int startX;
	private Animation fadeAnimation;
	private Animation slideAnimation = null;
	private ExitAnimationListener exitListener;
	
	private RelativeLayout parentLayout;
	private ImageView iconView;
	
	private KioskHost kioskHost;
	
	public void setViews(KioskHost kioskHost, RelativeLayout layout, ImageView iconView) {
		this.kioskHost = kioskHost;
		this.parentLayout = layout;
		this.iconView = iconView;
		
		fadeAnimation  = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(3000);
		/*
		 * fade animation이 끝나면 parentLayout을 숨기고
		 * 아이콘 slide animation을 멈춘다.
		 */
		exitListener = new ExitAnimationListener();
		fadeAnimation.setAnimationListener(exitListener);
	}
	
	public SlideExitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// The listener is detached before cancel so that cancelling a fade still in progress
			// does not hide the layout or stop the slide while the user starts a new drag.
			fadeAnimation.setAnimationListener(null);
			fadeAnimation.cancel();
			parentLayout.setVisibility(View.VISIBLE);
			
			touchOffset = getWidth() / 2;
			startX = getLeft();

            if (slideAnimation == null) {
			    // Built only once, from the left edge at the first touch. The icon slides from
			    // there to the toggle_size dimen from the screen's left edge.
			    slideAnimation = new TranslateAnimation(0, - getLeft() + getResources().getDimensionPixelSize(R.dimen.toggle_size), 0, 0);
			    slideAnimation.setDuration(1000);
			    slideAnimation.setRepeatCount(Animation.INFINITE);
			    slideAnimation.setRepeatMode(Animation.RESTART);
            }
		    
			iconView.startAnimation(slideAnimation);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Only positions left of the resting place move the button. For example, with width
			// 100 and raw x 250, touchOffset is 50, so the left edge becomes 200.
			if (event.getRawX() < startX) {
				int left = (int) (event.getRawX()) - touchOffset;
				layout(left, getTop(), left + getWidth(), getBottom());
				if (getLeft() <= 0) {
					kioskHost.stopLockTask();
					kioskHost.onSlideExit();
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_CANCEL: {
			parentLayout.startAnimation(fadeAnimation);
			// The listener is reattached after starting the fade, so only this fade's end hides
			// the layout and cancels the icon slide.
			fadeAnimation.setAnimationListener(exitListener);
			// The button returns to the left position saved at press, keeping its width.
			layout(startX, getTop(), startX + getWidth(), getBottom());
			break;
		}
		}
		invalidate();
		return true;
	}
	
	class ExitAnimationListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			parentLayout.setVisibility(View.GONE);
			slideAnimation.cancel();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
		
	}
	
}
