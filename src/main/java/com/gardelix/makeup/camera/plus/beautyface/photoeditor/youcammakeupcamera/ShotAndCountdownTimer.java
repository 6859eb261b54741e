/*
 * Runs the camera's self-timer on the main thread. start reads the stored timer length and, if it
 * is a supported one, shows it and posts tick every second; tick counts down and, at zero, clears
 * the state and runs the shot. cancel, or a new start, stops a running countdown without taking
 * the shot.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;

/**
 * The camera's self-timer: counts down the timer length the user chose (one of
 * {@link CameraCtrl#SUPPORTED_TIMER_SECONDS}; none means the shot is taken at once), showing the
 * seconds left, then takes the shot.
 */
public class ShotAndCountdownTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView countdownView;
    private Runnable shot;
    private int secondsLeft;
    private boolean counting;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                show(secondsLeft);
                handler.postDelayed(this, 1000L);
            } else {
                // The shot is kept in a local because finish clears the field. It runs after
                // finish, so the view is already hidden and isCounting is false. With 3 seconds
                // the view shows 3, 2, 1, and the shot runs about 3 seconds after start.
                Runnable pending = shot;
                finish();
                pending.run();
            }
        }
    };

    /** Starts counting down; countdownView may be null. */
    public void start(TextView countdownView, Runnable shot) {
        cancel();
        int seconds = PreferenceHelper.getTimerLength();
        // An unsupported length runs the shot at once, without touching the view.
        if (!CameraCtrl.SUPPORTED_TIMER_SECONDS.contains(seconds)) {
            shot.run();
            return;
        }
        this.countdownView = countdownView;
        this.shot = shot;
        secondsLeft = seconds;
        counting = true;
        show(secondsLeft);
        handler.postDelayed(tick, 1000L);
    }

    public boolean isCounting() {
        return counting;
    }

    /** Stops the countdown; the shot is not taken. */
    public void cancel() {
        if (counting) {
            finish();
        }
    }

    private void finish() {
        handler.removeCallbacks(tick);
        counting = false;
        shot = null;
        if (countdownView != null) {
            countdownView.setVisibility(View.GONE);
        }
        countdownView = null;
    }

    private void show(int seconds) {
        if (countdownView != null) {
            countdownView.setText(String.valueOf(seconds));
            countdownView.setVisibility(View.VISIBLE);
        }
    }
}
