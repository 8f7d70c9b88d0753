package resources;

import com.jallania.mybabypiano.R;

public final class DefaultDimens {
    public static final int buttonSize = R.dimen.button_size;
}
