// Stand-in for the outside AdMob SDK (not served by Maven Central), written from its callers.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Draws a magenta box with the word "Ad" at the size of its AdSize. */
public class AdView extends View implements Ad {
	private final AdSize size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener listener;

	/**
	 * adUnitId is ignored here, unlike the real SDK.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(size.getWidth()*density), (int)(size.getHeight()*density));
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.MAGENTA);
		paint.setTextSize(getHeight()/2f);
		canvas.drawText("Ad", getWidth()/2f, (getHeight()+paint.getTextSize()*0.7f)/2f, paint);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports success at once, where the real SDK loads over the network.
	 */
	public void loadAd(AdRequest request) {
		if(listener!=null)
			listener.onReceiveAd(this);
	}
}
