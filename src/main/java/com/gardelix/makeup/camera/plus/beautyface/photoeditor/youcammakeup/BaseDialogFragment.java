/*
 * A base dialog fragment that builds a Dialog which tells the owning Activity about each key,
 * touch, trackball and generic motion event through onUserInteraction, and recolors the status bar
 * whenever content is set. The window style is chosen at creation to match whether the Activity
 * window is full screen. Subscriptions registered through addDisposable are held in one
 * CompositeDisposable. In onDestroy the fragment is first removed from the global dialog registry,
 * then that CompositeDisposable is disposed. The dismiss listener runs only for a dismiss that
 * arrives while the fragment is resumed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.checks.Checks;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseDialogFragment extends DialogFragment implements DisposableHost {

    private DialogInterface.OnDismissListener dismissListener;

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // checkNotNull fails fast if the fragment is not attached, because the Dialog needs a
        // Context. getTheme returns the style chosen by setStyle in applyWindowStyle.
        return new Dialog(Checks.checkNotNull(getActivity()), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Each dispatch override reports the interaction before passing the event on, so
                // the Activity's onUserInteraction also fires for input made inside the dialog
                // window.
                notifyUserInteraction();
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                notifyUserInteraction();
                return super.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                notifyUserInteraction();
                return super.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                notifyUserInteraction();
                return super.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                notifyUserInteraction();
                return super.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                notifyUserInteraction();
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public void setContentView(View view, ViewGroup.LayoutParams params) {
                // All three setContentView overloads reapply the status bar color after the
                // content is attached, so the color is set whichever overload a subclass uses.
                super.setContentView(view, params);
                applyStatusBarStyle();
            }

            @Override
            public void setContentView(int layoutResID) {
                super.setContentView(layoutResID);
                applyStatusBarStyle();
            }

            @Override
            public void setContentView(View view) {
                super.setContentView(view);
                applyStatusBarStyle();
            }

            private void applyStatusBarStyle() {
                WindowUtils.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
            }

            private void notifyUserInteraction() {
                // Guarded because getActivity returns null once the fragment is detached.
                if (ActivityUtils.isAlive(getActivity())) {
                    getActivity().onUserInteraction();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because setStyle must run before onCreateDialog for the
        // theme to take effect.
        applyWindowStyle();
    }

    /**
     * Subclasses may override this. If the Activity is not alive, no style is set and the
     * fragment's default theme stays.
     */
    protected void applyWindowStyle() {
        if (ActivityUtils.isAlive(getActivity())) {
            setStyle(DialogFragment.STYLE_NO_TITLE, WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // A dismiss that arrives while the fragment is not resumed is dropped entirely: neither
        // the base handling nor the listener runs.
        if (!isResumed()) {
            return;
        }
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Only one listener is kept: a later call replaces it, and null clears it.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After dispose, the CompositeDisposable disposes anything added later at once, so late
        // subscriptions cannot outlive the fragment.
        Globals.getDialogRegistry().unregister(this);
        disposables.dispose();
    }

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        // CompositeDisposable.remove also disposes the Disposable it removes.
        disposables.remove(disposable);
    }
}
