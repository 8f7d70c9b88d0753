/*
 * Toggle button whose background switches between two bitmaps according to its checked state.
 * During inflation it reads the on and off image names and one shared size, which falls back to
 * the toggle_size dimen, and loads both drawables. The constructor and every later setChecked call
 * then install the drawable that matches isChecked().
 */
package com.jallania.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.jallania.mybabypiano.R;

import common.BitmapLoader;

public class ImageToggleButten extends ToggleButton {
	
	public final String className = "ImageToggleButten";
	
	
	private BitmapDrawable checkedDrawable = null;
	private BitmapDrawable uncheckedDrawable = null;

	public ImageToggleButten(Context context, AttributeSet attrs) {
		super(context, attrs);
		set(attrs);
		// Any setChecked call made inside the superclass constructor reaches updateBackground
		// before the drawables are loaded, so it returns early; the initial state is therefore
		// applied here.
		updateBackground();
	}
	
	private void set(AttributeSet attrs) {
		if (attrs == null) return;
		
		TypedArray typedArray = null;
		
		try {
			typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageToggleButten);
			
			int width = typedArray.getDimensionPixelSize(R.styleable.ImageToggleButten_imageWidth, getResources().getDimensionPixelSize(R.dimen.toggle_size));
			int height = typedArray.getDimensionPixelSize(R.styleable.ImageToggleButten_imageHeight, getResources().getDimensionPixelSize(R.dimen.toggle_size));
			
			uncheckedDrawable = new BitmapDrawable(BitmapLoader.loadBitmap(typedArray.getString(R.styleable.ImageToggleButten_offSrc), width, height));
			// If this second load throws, checkedDrawable stays null even though the off image
			// loaded, so updateBackground keeps returning early and neither image is shown.
			checkedDrawable = new BitmapDrawable(BitmapLoader.loadBitmap(typedArray.getString(R.styleable.ImageToggleButten_onSrc), width, height));
			
		} catch (Exception e) {
			// a failed load keeps the default background
		} finally {
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
		
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		updateBackground();
	}
	
	private void updateBackground() {
		// Both drawables are required; if either is missing, the button keeps whatever background
		// it already has.
		if (checkedDrawable == null || uncheckedDrawable == null) return;
		
		// 체크 상태에 맞는 이미지로 배경을 교체한다.
		setBackgroundDrawable(this.isChecked() ? checkedDrawable : uncheckedDrawable);
	}
}
