package com.jallania.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import res.ButtonAttributes;
import res.DefaultDimens;

import common.BitmapLoader;

public class ImageButton extends android.widget.ImageButton {
	
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		set(attrs);
	}
	
	private void set(AttributeSet attrs) {
		
		// Without XML attributes there is no image to load, so the platform background stays.
		if (attrs == null) return;
		
		TypedArray typedArray = null;
		try {
			typedArray = getContext().obtainStyledAttributes(attrs, ButtonAttributes.IMAGE_BUTTON);
			
			String imageName = typedArray.getString(ButtonAttributes.IMAGE_BUTTON_SRC);
			// Width and height fall back to BUTTON_SIZE when the attribute is absent.
			int width = typedArray.getDimensionPixelSize(ButtonAttributes.IMAGE_BUTTON_WIDTH, getResources().getDimensionPixelSize(DefaultDimens.BUTTON_SIZE));
			int height = typedArray.getDimensionPixelSize(ButtonAttributes.IMAGE_BUTTON_HEIGHT, getResources().getDimensionPixelSize(DefaultDimens.BUTTON_SIZE));
			
			BitmapDrawable drawable = new BitmapDrawable(BitmapLoader.loadBitmap(imageName, width, height));
			setBackgroundDrawable(drawable);
		} catch (Exception e) {
			// a failed load keeps the default background
		} finally {
			if (typedArray != null) {
				// The TypedArray is recycled in finally so it is also released when the load
				// throws.
				typedArray.recycle();
			}
		}
		
	}

}
