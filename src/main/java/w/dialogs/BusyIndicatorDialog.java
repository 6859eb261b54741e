/*
 * Non-cancelable, transparent dialog that blocks touches on the page beneath while work runs.
 * show() queues a main-thread runnable that reveals a spinner after delay plus extraDelay, and
 * dismiss() cancels that runnable, hides the spinner and re-enables any views handed to setViews.
 * The Builder collects the activity and both delays, and the constructor builds the FrameLayout
 * and spinner in code. Back presses go to an optional OnBackPressedListener first. The anchor view
 * and mode are only stored for callers, apart from the spinner placement that setAnchorView does.
 */
package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent dialog that blocks input while work runs and shows a spinner once the delay has
 * passed. Views handed to it stay disabled while it shows.
 */
public class BusyIndicatorDialog extends Dialog {

    public static final int MODE_DEFAULT = 0;

    /** Messages shown with the indicator. NO_CHANGE keeps the current message. */
    public enum Text {
        PROCESSING(R.string.applying_makeup___),
        ACCESSORY(R.string.applying_makeup___),
        KAI_EYEBROW(R.string.applying_makeup___),
        NO_CHANGE(0);

        public final int stringResId;

        Text(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    /**
     * Bound to the main looper, so the delayed reveal always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delay;
    private final long extraDelay;
    private final ProgressBar spinner;
    /**
     * Views this dialog has disabled; the list is emptied whenever they are re-enabled, so each
     * view is re-enabled at most once.
     */
    private final List<View> disabledViews = new ArrayList<>();
    private OnBackPressedListener callback;
    private View anchorView;
    private int mode = MODE_DEFAULT;

    private final Runnable showSpinner = new Runnable() {
        @Override
        public void run() {
            spinner.setVisibility(View.VISIBLE);
        }
    };

    protected BusyIndicatorDialog(Builder builder) {
        super(builder.activity);
        this.delay = builder.delay;
        this.extraDelay = builder.extraDelay;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(builder.activity);
        spinner = new ProgressBar(builder.activity);
        // Starts hidden; the delayed runnable only flips its visibility and never adds or removes
        // it.
        spinner.setVisibility(View.INVISIBLE);
        root.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // With cancel turned off, the default back handling in onBackPressed does not close the
        // dialog.
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            // A clear background and no dimming keep the page visible while input to it is
            // blocked.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void show() {
        super.show();
        // Drops a reveal still pending from an earlier show, so only one is queued. For example,
        // delay 300 and extraDelay 200 post the reveal 500 ms out, and a sum of 0 or less shows
        // the spinner at once.
        handler.removeCallbacks(showSpinner);
        if (delay + extraDelay <= 0) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            handler.postDelayed(showSpinner, delay + extraDelay);
        }
    }

    @Override
    public void dismiss() {
        // The pending reveal is cancelled before the spinner is hidden; otherwise it could make
        // the spinner visible after the dialog is gone.
        handler.removeCallbacks(showSpinner);
        spinner.setVisibility(View.INVISIBLE);
        setViewsEnabled(true);
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true consumes the press. Otherwise the default handling runs,
        // which leaves this non-cancelable dialog open.
        if (callback != null && callback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setCallback(OnBackPressedListener callback) {
        this.callback = callback;
    }

    public void setWindowCallback(Window.Callback windowCallback) {
        Window window = getWindow();
        if (window != null) {
            // Passing null puts the dialog itself back as the window callback, undoing an earlier
            // replacement.
            window.setCallback(windowCallback != null ? windowCallback : this);
        }
    }

    /** Centres the spinner on the given view's position on screen. */
    public void setAnchorView(View view) {
        this.anchorView = view;
        if (view == null) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Switches the spinner from centred gravity to top-start plus margins. Example: a view 100
        // px wide at screen x 40 and a spinner measured at 48 px give a leftMargin of 40 + (100 -
        // 48) / 2 = 66. The view's screen coordinates are used directly as margins inside this
        // dialog's window.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinner.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = location[0] + (view.getWidth() - spinner.getMeasuredWidth()) / 2;
        params.topMargin = location[1] + (view.getHeight() - spinner.getMeasuredHeight()) / 2;
        spinner.setLayoutParams(params);
    }

    public View getAnchorView() {
        return anchorView;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Disables the given views until the dialog is dismissed. */
    public void setViews(Iterable<View> views) {
        // Re-enables and forgets the previous set first, then disables the new one; a null
        // iterable only releases the old views.
        setViewsEnabled(true);
        disabledViews.clear();
        if (views != null) {
            for (View view : views) {
                disabledViews.add(view);
            }
        }
        setViewsEnabled(false);
    }

    private void setViewsEnabled(boolean enabled) {
        for (View view : disabledViews) {
            view.setEnabled(enabled);
        }
        if (enabled) {
            disabledViews.clear();
        }
    }

    /**
     * Both delays default to 0, which makes show() reveal the spinner immediately.
     */
    public static class Builder {
        private final Activity activity;
        private long delay;
        private long extraDelay;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Milliseconds before the spinner appears; input is blocked from the start. */
        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setExtraDelay(long extraDelay) {
            this.extraDelay = extraDelay;
            return this;
        }

        public BusyIndicatorDialog build() {
            return new BusyIndicatorDialog(this);
        }
    }
}
