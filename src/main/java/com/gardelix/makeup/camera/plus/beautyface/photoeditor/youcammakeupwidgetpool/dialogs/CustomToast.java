/*
 * Shows a short message in a borderless Dialog with a transparent window over an Activity, and
 * takes it away after a set time or when the message is touched. make builds the dialog and its
 * inflated view. show posts the display to the Handler and schedules hide on the same Handler.
 * hide fades the view out over 300 ms and then dismisses the dialog. Every dialog step is posted
 * through that one Handler, so show and hide run in call order on its thread. Builder keeps at
 * most one toast of its own and hides it before showing the next.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.ResourceUtils;

public class CustomToast {
    /**
     * Created in the constructor with the calling thread's Looper, so make must be called on a
     * thread that has one; every show and hide step runs there.
     */
    private Handler handler = null;
    private Dialog dialog = null;
    private View view = null;
    /**
     * Milliseconds between the dialog appearing and the scheduled hide; it is handed straight to
     * postDelayed.
     */
    private int duration = 0;
    /**
     * Non-null from show until the first hide; hide uses it as a flag, so a second hide from the
     * timer, a touch or Builder does nothing.
     */
    private Runnable hideRunnable = null;

    /**
     * Private, so instances come only from make, which fills in duration, dialog and view.
     */
    private CustomToast() {
        this.handler = new Handler();
    }

    /**
     * Cancels the pending timed hide, then fades the view from full to zero alpha if the dialog is
     * showing, and dismisses only when the fade ends.
     */
    public void hide() {
        this.handler.post(new Runnable() {
            public void run() {
                if (CustomToast.this.hideRunnable != null) {
                    CustomToast.this.handler.removeCallbacks(CustomToast.this.hideRunnable);
                    CustomToast.this.hideRunnable = null;
                    // If the dialog is not showing, hideRunnable is still cleared, so the toast
                    // counts as hidden without dismissing anything.
                    if (CustomToast.this.dialog.isShowing()) {
                        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                        animation.setDuration(300L);
                        CustomToast.this.view.setAnimation(animation);
                        CustomToast.this.view.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                // Dismissal waits for onAnimationEnd so the view stays on screen
                                // for the whole 300 ms fade.
                                CustomToast.this.dialog.dismiss();
                                CustomToast.this.dialog = null;
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The timer is posted from inside the display runnable, so the duration always counts from
     * when the dialog is actually shown.
     */
    public void show() {
        this.handler.post(new Runnable() {
            public void run() {
                CustomToast.this.dialog.show();
                // Kept in a field so that hide can cancel it with removeCallbacks when the toast
                // is touched or replaced before the time runs out.
                CustomToast.this.hideRunnable = new Runnable() {
                    public void run() {
                        CustomToast.this.hide();
                    }
                };
                CustomToast.this.handler.postDelayed(CustomToast.this.hideRunnable, (long) CustomToast.this.duration);
            }
        });
    }

    //实例化CustomToast，设置显示的内容，显示的时长，对齐方式,和背景
    public static CustomToast make(final Activity context, CharSequence text, int duration, boolean leftAlign, int backgroundColor) {
        final CustomToast toast = new CustomToast();
        toast.duration = duration;
        toast.dialog = createDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.simple_custom_toast, (ViewGroup) null);
        // Any touch on the toast hides it early; returning true consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.hide();
                return true;
            }
        });
        // -1, which as an ARGB int is opaque white, means keep the layout's own background.
        if (backgroundColor != -1) {
            view.findViewById(R.id.dialog_background).setBackgroundColor(backgroundColor);
        }

        TextView messageView = (TextView) view.findViewById(R.id.hintTextView);
        messageView.setText(text);
        // Only left alignment is ever applied; with leftAlign false the layout's gravity is kept.
        if (leftAlign) {
            messageView.setGravity(Gravity.LEFT);
        }

        // Stored so that hide animates the same view that the dialog displays.
        toast.view = view;
        toast.dialog.setContentView(view);
        return toast;
    }

    private static Dialog createDialog(Activity activity) {
        // The toast window gets the full-screen style exactly when the activity window has the
        // full-screen flag.
        final boolean isFullScreen = CustomToast.isFullScreen(activity.getWindow());
        int style = isFullScreen ? R.style.FullScreenWindow : R.style.NonFullScreenWindow;
        Dialog dialog = new Dialog(activity, style) {
            @Override
            public void dismiss() {

                super.dismiss();
            }
        };
        final Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            // requestFeature must come before content is set; make calls setContentView only after
            // this returns, so the order holds.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    public static boolean isFullScreen(final Window window) {
        // FLAG_FULLSCREEN is a single positive bit, so the masked value is above zero exactly when
        // the flag is set.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    /**
     * Remembers the last toast it showed and hides it before making another, so repeated calls on
     * one Builder do not stack toasts.
     */
    public static class Builder {
        private String text = null;
        private final int textResId;
        private CustomToast toast = null;
        /**
         * Every toast from a Builder gets this color, read once when the Builder is constructed.
         */
        private final int backgroundColor = ResourceUtils.getColor(R.color.alert_dialog_background_color_pink);

        public Builder() {
            this.textResId = 0;
        }

        public Builder(final int textResId) {
            this.textResId = textResId;
        }

        private void dismissCurrent() {
            if (this.toast != null) {
                this.toast.hide();
                this.toast = null;
            }
        }

        public void showResource(final Activity activity, final int duration, final boolean leftAlign) {
            this.dismissCurrent();
            // The string is loaded once and cached in text; with textResId 0 from the no-argument
            // constructor, text stays null.
            if ((this.textResId > 0) && (this.text == null)) {
                this.text = activity.getResources().getString(this.textResId);
            }

            // showText runs dismissCurrent again; toast is already null by then, so that second
            // call does nothing.
            this.showText(activity, text, duration, leftAlign);
        }

        public void showText(final Activity activity, final String text, final int duration, final boolean leftAlign) {
            this.dismissCurrent();
            this.toast = CustomToast.make(activity, text, duration, leftAlign, this.backgroundColor);
            this.toast.show();
        }
    }
}
