/*
 * Hosts the piano screen. onCreate finds the views, hides the control row and hands itself to the
 * Piano, which loads its assets on a background thread and reports back through the
 * loading-message, complete and vibe callbacks. When loading completes, the hidden layout is
 * dropped and a LoadingView is shown over the piano container. Once that view reports it is
 * finished, an AudioTrackPlayer is created and the three toggles are wired to play the first
 * track, play the second track or stop. Callbacks that may arrive off the UI thread touch views
 * only through runOnUiThread.
 */
package com.jallania.mybabypiano;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jallania.widget.ImageButton;
import com.jallania.widget.ImageToggleButten;

import common.ErrorReporter;
import common.KioskHost;
import common.LoadingView;

public class MainActivity extends KioskHost implements Player.Listener, Piano.VibeCallback,
        Piano.LoadingCallback, Piano.CompleteCallback, LoadingView.Listener {

    private Piano piano = null;
    /**
     * Null until onLoadingFinished creates it, so onPause and onResume check it before use.
     */
    private Player player = null;
    private RelativeLayout pianoContainer;
    private ToggleButton firstToggle;
    private ToggleButton secondToggle;
    private ImageToggleButten imageToggle;
    private Animation firstButtonAnimation;
    private Animation secondButtonAnimation;
    private Animation thirdButtonAnimation;

    protected LinearLayout hiddenLayout;
    private TextView statusText;
    private LoadingView loadingView;
    private LinearLayout controlLayout;
    private ImageButton backButton;

    /**
     * Called from onComplete, which runs on the Piano's loader thread. The intro animation starts
     * first. The LoadingView is built only when the field is null, and setupControls clears the
     * field after removing the view.
     */
    private void addLoadingView() {
        piano.startIntroAnimations();

        if(loadingView == null) {
            loadingView = new LoadingView(this);
            loadingView.setListener(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The area is five button sizes wide and one high; for example, a 96 px
                // button_size gives 480 by 96 px. A failed add, such as one for a view that
                // already has a parent, is reported instead of thrown.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(5 * getResources().getDimensionPixelSize(R.dimen.button_size), getResources().getDimensionPixelSize(R.dimen.button_size));
                try {
                    pianoContainer.addView(loadingView, layoutParams);
                }catch(Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });
    }

    /**
     * Returns the toggles to the same state onCreate starts in, with only the stop toggle checked.
     */
    @Override
    public void onPlaybackStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstToggle.setChecked(false);
                secondToggle.setChecked(false);
                imageToggle.setChecked(true);
            }
        });
    }

    /**
     * The player gets the piano as its key listener, so notes it plays bounce and light the
     * matching keys. The controls that use the player are wired only after the player exists.
     */
    @Override
    public void onLoadingFinished(boolean onlyUpdate) {
        player = new AudioTrackPlayer(this);
        player.setListener(this);
        player.setKeyListener(piano);
        setupControls();
    }

    /**
     * This runs on the Piano's loader thread once all assets are ready, so the layout change is
     * posted to the UI thread.
     */
    @Override
    public void onComplete() {
        analytics.trackEvent("state", "life", "onPianoComplete");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hiddenLayout.setVisibility(View.GONE);
            }
        });
        addLoadingView();
    }

    @Override
    public void onLoadingMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
            }
        });
    }

    /**
     * Removing the loading view and clearing the field lets a later addLoadingView build a fresh
     * one. Click listeners are attached only here, so taps on the toggles before loading finishes
     * do nothing.
     */
    public void setupControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pianoContainer.removeView(loadingView);
                } catch(Exception e) {
                    ErrorReporter.report(e);
                }
                loadingView = null;

                controlLayout.setVisibility(View.VISIBLE);

                // The three toggles act as one radio group: each click checks only its own button,
                // bounces it and calls onVibe, the same hook the piano fires on key presses. The
                // player acts only when isReady is true, so an early tap changes the buttons but
                // plays or stops nothing.
                firstToggle.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        firstToggle.setChecked(true);
                        secondToggle.setChecked(false);
                        imageToggle.setChecked(false);

                        firstToggle.startAnimation(firstButtonAnimation);
                        if(player.isReady()){
                            player.playFirstTrack();
                        }
                        onVibe();
                    }
                });
                secondToggle.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        firstToggle.setChecked(false);
                        secondToggle.setChecked(true);
                        imageToggle.setChecked(false);

                        secondToggle.startAnimation(secondButtonAnimation);
                        if(player.isReady()){
                            player.playSecondTrack();
                        }
                        onVibe();
                    }
                });

                imageToggle.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        firstToggle.setChecked(false);
                        secondToggle.setChecked(false);
                        imageToggle.setChecked(true);

                        imageToggle.startAnimation(thirdButtonAnimation);
                        if(player.isReady()){
                            player.stop();
                        }
                        onVibe();
                    }
                });
            }
        });
        analytics.trackEvent("state", "life", "audioTrackLoadComplete");
    }

    @Override
    public void onBackPressed() {
        // The back action runs first; the checks below only add a notice when the task is locked
        // or pinned. From API 23 the lock state is read directly and reported through
        // showLockTaskEscapeMessage. On API 21 and 22 the deprecated boolean check shows a short
        // toast instead, and older versions do nothing more.
        super.onBackPressed();
        int apiVersion = Build.VERSION.SDK_INT;
        if(apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if(apiVersion >= Build.VERSION_CODES.M) {
                switch(activityManager.getLockTaskModeState()) {
                    case ActivityManager.LOCK_TASK_MODE_NONE:
                        break;
                    case ActivityManager.LOCK_TASK_MODE_LOCKED:
                    case ActivityManager.LOCK_TASK_MODE_PINNED:
                        showLockTaskEscapeMessage();
                        break;
                }
            } else {
                //noinspection deprecation
                if(activityManager.isInLockTaskMode()) {
                    Toast.makeText(this, getString(R.string.lock_task_warning), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = (ImageButton)findViewById(R.id.backButton);
        analytics.bindButton(backButton);

        controlLayout = (LinearLayout)findViewById(R.id.controlLayout);
        // INVISIBLE keeps the row's space in the layout while hiding it until setupControls shows
        // it.
        controlLayout.setVisibility(View.INVISIBLE);

        pianoContainer = (RelativeLayout)findViewById(R.id.pianoContainer);

        piano = (Piano)findViewById(R.id.piano);
        // Starts the Piano's background loader and registers this activity for all three of its
        // callbacks.
        piano.attachActivity(this);

        firstToggle = (ToggleButton) findViewById(R.id.firstToggle);
        secondToggle = (ToggleButton) findViewById(R.id.secondToggle);
        imageToggle = (ImageToggleButten)findViewById(R.id.imageToggle);

        firstToggle.setChecked(false);
        secondToggle.setChecked(false);
        // Same start state that onPlaybackStopped restores: nothing is playing and the stop toggle
        // is checked.
        imageToggle.setChecked(true);

        // Half the button size is used, so each press animation scales from 80% to full size about
        // the centre of a square button; for example, 96 px gives a pivot at (48, 48). Each of the
        // three animations lasts 500 ms with an anticipate-overshoot curve.
        float pivotSize = getResources().getDimensionPixelSize(R.dimen.button_size)/2f;
        firstButtonAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, pivotSize, pivotSize);
        firstButtonAnimation.setDuration(500);
        firstButtonAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.getApplicationContext(),
                android.R.anim.anticipate_overshoot_interpolator));

        secondButtonAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, pivotSize, pivotSize);
        secondButtonAnimation.setDuration(500);
        secondButtonAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.getApplicationContext(),
                android.R.anim.anticipate_overshoot_interpolator));

        thirdButtonAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, pivotSize, pivotSize);
        thirdButtonAnimation.setDuration(500);
        thirdButtonAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.getApplicationContext(),
                android.R.anim.anticipate_overshoot_interpolator));

        hiddenLayout = (LinearLayout)findViewById(R.id.hiddenLayout);

        statusText = (TextView)findViewById(R.id.statusText);

        analytics.trackEvent("state", "life", "onCreate");
    }

    @Override
    protected void onDestroy() {
        // Frees sounds and bitmaps now, or leaves that to the loader thread if it is still
        // running.
        piano.release();

        analytics.trackEvent("state", "life", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(player != null) {
            player.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player != null) {
            player.onResume();
        }
    }
}
