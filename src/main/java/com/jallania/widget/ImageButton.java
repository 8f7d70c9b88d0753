/*
 * Reads custom attributes during XML inflation and sets a bitmap, sized from those attributes, as
 * the button's background. The constructor passes the attribute set to a helper that resolves the
 * image name and pixel size, loads the bitmap through BitmapLoader, and installs it as the
 * background drawable.
 */
package com.jallania.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.jallania.mybabypiano.R;

import common.BitmapLoader;

public class ImageButton extends android.widget.ImageButton {
	
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		set(attrs);
	}
	
	private void set(AttributeSet attrs) {
		
		// With no attribute set there is nothing to read, so the platform's default background
		// stays.
		if (attrs == null) return;
		
		TypedArray typedArray = null;
		try {
			typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
			
			String imageName = typedArray.getString(R.styleable.ImageButton_imageSrc);
			// Width and height fall back to the button_size dimen when the attribute is absent.
			int width = typedArray.getDimensionPixelSize(R.styleable.ImageButton_imageWidth, getResources().getDimensionPixelSize(R.dimen.button_size));
			int height = typedArray.getDimensionPixelSize(R.styleable.ImageButton_imageHeight, getResources().getDimensionPixelSize(R.dimen.button_size));
			
			BitmapDrawable drawable = new BitmapDrawable(BitmapLoader.loadBitmap(imageName, width, height));
			setBackgroundDrawable(drawable);
		} catch (Exception e) {
			// a failed load keeps the default background
		} finally {
			// Recycling sits in finally so the styled attributes are released whether the load
			// succeeds or throws.
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
		
	}

}
