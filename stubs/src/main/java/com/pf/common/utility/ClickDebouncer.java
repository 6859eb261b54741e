// Replaces the maker's common library (com.pf.common.utility.ClickDebouncer): drops clicks that come too soon after the last one.
package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

public class ClickDebouncer {

    public static final long DEFAULT_INTERVAL_MILLIS = 500;

    /** A page that shares one debouncer among its views. */
    public interface ActivityWithTasks {
        ClickDebouncer getClickDebouncer();
    }

    private long blockedUntil;

    /** True when a click within the window is still blocking; otherwise starts a new window and returns false. */
    public synchronized boolean isThrottled(long duration, TimeUnit unit, View view) {
        long now = SystemClock.uptimeMillis();
        if (now < blockedUntil) {
            return true;
        }
        blockedUntil = now + unit.toMillis(duration);
        return false;
    }

    public synchronized void blockClicks(long duration, TimeUnit unit, View view) {
        blockedUntil = Math.max(blockedUntil, SystemClock.uptimeMillis() + unit.toMillis(duration));
    }

    public synchronized boolean canClick() {
        return SystemClock.uptimeMillis() >= blockedUntil;
    }

    public synchronized void reset() {
        blockedUntil = 0;
    }

    public View.OnClickListener wrap(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isThrottled(DEFAULT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, v)) {
                    listener.onClick(v);
                }
            }
        };
    }

    /** Like {@link #wrap(View.OnClickListener)} with its own interval. */
    public View.OnClickListener wrap(final long interval, final TimeUnit unit, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isThrottled(interval, unit, v)) {
                    listener.onClick(v);
                }
            }
        };
    }

    public View.OnLongClickListener wrapLongClick(final View.OnLongClickListener listener) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return !isThrottled(DEFAULT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, v) && listener.onLongClick(v);
            }
        };
    }

    /** Sets the listener on the seek bar; other clicks are blocked while it is dragged. */
    public void attach(SeekBar seekBar, final SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                listener.onProgressChanged(bar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                blockClicks(1, TimeUnit.DAYS, bar);
                listener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                reset();
                listener.onStopTrackingTouch(bar);
            }
        });
    }
}
