package resources;

import com.jallania.mybabypiano.R;

public final class Strings {
    public static final int lockTaskWarning = R.string.lock_task_warning;
}
