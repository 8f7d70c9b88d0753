package resources;

import com.jallania.mybabypiano.R;

/** Ids of the views on My Baby Piano's screen layout. */
public final class ViewIds {
    public static final int pianoContainer = R.id.pianoContainer;
    public static final int keyboardLayout = R.id.keyboardLayout;
    public static final int piano = R.id.piano;
    public static final int hiddenLayout = R.id.hiddenLayout;
    public static final int statusText = R.id.statusText;
    public static final int controlLayout = R.id.controlLayout;
    public static final int firstToggle = R.id.firstToggle;
    public static final int secondToggle = R.id.secondToggle;
    public static final int imageToggle = R.id.imageToggle;
    public static final int backButton = R.id.backButton;
    public static final int exitLayout = R.id.exitLayout;
    public static final int exitArrow = R.id.exitArrow;
}
