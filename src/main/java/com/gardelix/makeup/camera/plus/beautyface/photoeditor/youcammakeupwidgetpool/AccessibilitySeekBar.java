/*
 * Seek bar whose accessibility output is replaced by spoken announcements built from its content
 * description and a converted progress value. Both the node info and every event have their
 * default description, text and range fields wiped. Accessibility focus, seen in
 * onInitializeAccessibilityEvent, and selection events, seen in onPopulateAccessibilityEvent, each
 * post an announcement to the UI thread. The pluggable ProgressConverter decides which number is
 * spoken and defaults to the raw progress. Change listeners are wrapped so callbacks reach
 * whichever listener was set last.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

/**
 * Suppresses the default accessibility strings of {@link android.widget.SeekBar}
 * (content description, text, item count and current item index) and announces
 * the converted progress value instead.
 */
@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {
    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared default that speaks the raw progress unchanged.
     */
    private static final ProgressConverter IDENTITY_CONVERTER = progress -> identity(progress);
    private ProgressConverter converter = IDENTITY_CONVERTER;
    public void setConverter(ProgressConverter converter) {
        // Null falls back to the identity converter, so the announce methods always have a
        // converter to call.
        this.converter = (converter == null) ? IDENTITY_CONVERTER : converter;
    }

    /**
     * Each callback reads this field at call time; setting null installs a wrapper that drops
     * every callback.
     */
    private OnSeekBarChangeListener progressListener;
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.progressListener = listener;
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener!= null) {
                    progressListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
        super.onInitializeAccessibilityNodeInfo(node);
        // Reporting the class as plain View keeps the SeekBar class name out of the node info.
        node.setClassName(View.class.getName());
        node.setContentDescription(null);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);

        event.setContentDescription(null);
        event.getText().clear();

        // -1 overwrites the item count and current index that the SeekBar super call fills in from
        // its range and progress.
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // Only gaining accessibility focus triggers the announcement here; other event types are
        // just stripped.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            AppContext.runOnUiThread(this::announceProgressOnInitialize);
        }

        Log.debug(AccessibilitySeekBar.class.getSimpleName(),
                "onInitializeAccessibilityEvent " + event.getEventType());
    }

    /**
     * Text is the content description, a space, then the converted progress; for example,
     * description "Intensity", progress 40 and converter p -> p / 2 give "Intensity 20".
     */
    private void announceProgressOnInitialize() {
        AccessibilityUtils.announce(this, getContentDescription() + " " +
                converter.toAccessibilityProgress(getProgress()));
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        event.setContentDescription(null);
        event.getText().clear();

        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // Selection events are announced here, while focus is handled in
        // onInitializeAccessibilityEvent.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            AppContext.runOnUiThread(this::announceProgressOnPopulate);
        }

        Log.debug(AccessibilitySeekBar.class.getSimpleName(),
                "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressOnPopulate() {
        AccessibilityUtils.announce(this, getContentDescription() + " " +
                converter.toAccessibilityProgress(getProgress()));
    }

    @FunctionalInterface
    public interface ProgressConverter {
        /**
         * Maps the raw SeekBar progress to the number that is spoken; it is called on each
         * announcement with the current getProgress value.
         */
        int toAccessibilityProgress(int progress);
    }

    private static int identity(int x) {
        return x;
    }
}
