/*
 * Groups the splash image, progress bar and background so they show and hide together, starting
 * hidden. Progress requests go to the bar's timed animation, and dispose stops that animation and
 * drops the bar and image.
 */
package com.soldazo.journals.view.splash;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldazo.jouunknown.R;

public class SplashView {

    private ImageView _splashImg;
    private JUProgressBar _progressBar;
    private FrameLayout _bckg;


    public SplashView(ImageView splashImage, JUProgressBar progressbar, FrameLayout bckgd) {

        _splashImg = splashImage;
        _splashImg.setImageResource(R.drawable.bg_splash);
        _progressBar = progressbar;
        _bckg = bckgd;
        this.hide();
    }

    public void hide() {

        _splashImg.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        _bckg.setVisibility(View.GONE);
    }

    public void show() {

        _splashImg.setVisibility(View.VISIBLE);
        _progressBar.setVisibility(View.VISIBLE);
        _bckg.setVisibility(View.VISIBLE);
    }

    public void setProgressWithTime(float progress, float timeInterval) {

        // After dispose the bar is null, so later progress requests are ignored.
        if (_progressBar != null) {
            _progressBar.setProgressWithTime(progress, timeInterval);
        }
    }

    public void dispose() {
        // Stops the timer so its ticks no longer change the bar once it is released.
        _progressBar.cancel();
        _progressBar = null;
        _splashImg = null;
    }
}
