/*
 * Animates a progress bar toward a target value by raising it one unit per 8 ms timer tick, then
 * setting the exact target when the timer ends. Each new request cancels the running timer before
 * starting its own, so only one timer moves the bar at a time.
 */
package com.soldazo.journals.view.splash;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class JUProgressBar extends ProgressBar {

    /**
     * Delay between ticks, and so the time in milliseconds spent on each unit of progress.
     */
    private static final long TIME_STEP_MS = 8;
    private int _targetProgress = 0;
    private int _intervalTime;
    private CountDownTimer _timer;


    public JUProgressBar(Context context) {
        this(context, null);
    }

    public JUProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setProgress(0);
    }

    /**
     * Sets the current progress based on the time to transition
     */
    public void setProgressWithTime(float progress, float time) {
        // A fraction becomes bar units, so 0.5 gives a target of 50.
        _targetProgress = (int) (progress * 100);

        if (time > 0)
            _intervalTime = (int) (time * 100);
        else
            _intervalTime = 1;

        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        // Duration scales with the distance: going from 20 to 50 is 30 units, or 240 ms at 8 ms
        // per tick.
        int progressAhead = _targetProgress - this.getProgress();
        long totalTimeMS = (progressAhead * TIME_STEP_MS);

        _timer = new CountDownTimer(totalTimeMS, TIME_STEP_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // One unit a tick, so the bar moves evenly to the target.
                JUProgressBar.this.addProgress(1);
            }

            @Override
            public void onFinish() {
                // Ticks can be missed, so the final value is set directly rather than counted.
                JUProgressBar.this.setProgress(_targetProgress);
            }
        };

        _timer.start();

    }

    /**
     * Stops a running animation where it is.
     */
    public void cancel() {
        if (_timer != null)
            _timer.cancel();
    }

    private void addProgress(final int amount) {
        int totalProgress = this.getProgress() + amount;

        this.setProgress(totalProgress);
        this.invalidate();
    }

}
