package resources;

import com.jallania.mybabypiano.R;

/** My Baby Piano's screen layout. */
public final class Layouts {
    public static final int main = R.layout.main;
}
