package res;

import com.jallania.mybabypiano.R;

/** The widgets' declare-styleables and the indexes of their attributes. */
public final class ButtonAttributes {
	public static final int[] IMAGE_BUTTON = R.styleable.ImageButton;
	public static final int IMAGE_BUTTON_SRC = R.styleable.ImageButton_imageSrc;
	public static final int IMAGE_BUTTON_WIDTH = R.styleable.ImageButton_imageWidth;
	public static final int IMAGE_BUTTON_HEIGHT = R.styleable.ImageButton_imageHeight;

	public static final int[] IMAGE_TOGGLE_BUTTON = R.styleable.ImageToggleButten;
	public static final int IMAGE_TOGGLE_BUTTON_WIDTH = R.styleable.ImageToggleButten_imageWidth;
	public static final int IMAGE_TOGGLE_BUTTON_HEIGHT = R.styleable.ImageToggleButten_imageHeight;
	public static final int IMAGE_TOGGLE_BUTTON_OFF_SRC = R.styleable.ImageToggleButten_offSrc;
	public static final int IMAGE_TOGGLE_BUTTON_ON_SRC = R.styleable.ImageToggleButten_onSrc;
}
