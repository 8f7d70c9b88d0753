package res;

import com.jallania.mybabypiano.R;

/** Dimen resource ids of the widgets' default sizes. */
public final class DefaultDimens {
	public static final int BUTTON_SIZE = R.dimen.button_size;
	public static final int TOGGLE_SIZE = R.dimen.toggle_size;
}
