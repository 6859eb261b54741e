/*
 * Base for the editor's bottom panels. It inflates the layout a subclass names and, from
 * onActivityCreated to onDestroyView, stays registered with StatusManager so that every makeup
 * mode change reaches the subclass's applyMakeupMode. showWithAnimation and hideWithAnimation run
 * 300 ms alpha fades. While a fade runs, animating is true and StatusManager restore is off, which
 * also makes MakeupMenuAdapter swallow menu touches. When a fade ends, the caller's listener runs
 * first, then every registered AnimationDoneListener is called in a later main-thread message and
 * restore comes back on. The static helpers decide whether a template picked for use may be
 * applied in the current mode.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditBottomFragment extends EditViewActivity.BaseFragment {
    /**
     * Registered completion listeners. Add and remove lock on this, and a listener is kept at most
     * once.
     */
    private final List<AnimationDoneListener> listeners = new ArrayList<>();

    /** A busy indicator of the editor; a no-op one while no editor is attached. */
    protected com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession getBusySession() {
        EditViewActivity activity = getEditActivity();
        return activity != null ? activity.getBusySession()
                : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession.EMPTY;
    }

    /**
     * Kept so that unbinding removes the very object that was added, since a fresh method
     * reference would not match it.
     */
    private StatusManager.MakeupModeListener statusListener;
    /**
     * Bound to the main looper, so listener calls run after the animation callback that posted
     * them has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a fade until its end callback; read through isAnimating.
     */
    private boolean animating;

    public void addListener(final AnimationDoneListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final AnimationDoneListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * True only when a template is waiting to be used, the current mode can take one, and the
     * template's modes differ from the current ones. An accessory template with no beauty mode
     * first gets the beauty mode of its pattern, written into the UseTemplate object itself,
     * before the comparison. Example: current LOOKS with UNDEFINED beauty against a template of
     * LOOKS with UNDEFINED gives false, because both modes are equal.
     */
    public static boolean isTemplateApplicable(final Activity act) {
        final MakeupMode curMode = StatusManager.getInstance().getMakeupMode();
        final BeautyMode curBt = StatusManager.getInstance().getBeautyMode();
        final DownloadUseUtils.UseTemplate use = DownloadUseUtils.getUseTemplate(act);
        if (use != null) {
            if (use.makeupMode == MakeupMode.ACCESSORY && use.beautyMode == BeautyMode.UNDEFINED) {
                final YMKPrimitiveData.PatternPrimitive pp = PanelDataCenter.getPatternPrimitive(use.typeGUID);
                if (pp != null)
                {
                    use.beautyMode = pp.getBeautyMode();
                }
            }
        }
        return use != null && isModeApplicable(curMode, curBt) && (use.makeupMode != curMode || use.beautyMode != curBt);
    }

    /**
     * A pair is usable when both modes are defined, or when the makeup mode is LOOKS whatever the
     * beauty mode is; an UNDEFINED makeup mode is never usable.
     */
    public static boolean isModeApplicable(final MakeupMode md, final BeautyMode bt) {
        if (md != MakeupMode.UNDEFINED && bt != BeautyMode.UNDEFINED)
            return true;
        else return md == MakeupMode.LOOKS;
    }

    protected abstract int getLayoutId();

    protected abstract void applyMakeupMode(final MakeupMode makeupMode);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(this.getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindStatusListener();
    }

    @Override
    public void onDestroyView() {
        // Unbinding comes before super, so no mode change reaches a fragment whose view is being
        // torn down.
        unbindStatusListener();
        super.onDestroyView();
    }

    private void bindStatusListener() {
        statusListener = this::applyMakeupMode;
        StatusManager.getInstance().addMakeupModeListener(statusListener);
    }

    private void unbindStatusListener() {
        StatusManager.getInstance().removeMakeupModeListener(statusListener);
        statusListener = null;
    }

    protected void setHidden(boolean hidden) {
        View v = getView();
        if (v != null) {
            v.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * With a view that is not visible, it shows the view and fades it in. Otherwise it only forces
     * full alpha and calls the listener at once with a null animation, leaving animating, restore
     * and the done listeners untouched, so the listener must accept null.
     */
    void showWithAnimation(final Animator.AnimatorListener listener) {
        final View v = getView();
        if (null != v && v.getVisibility() != View.VISIBLE) {
            // the fade-in starts after the next layout pass of the view
            animating = true;
            StatusManager.getInstance().setRestoreEnabled(false);
            // The caller's listener runs before animating clears, the done listeners are scheduled
            // and restore is re-enabled.
            final Animator.AnimatorListener l = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    animating = false;
                    notifyListenersLater();
                    StatusManager.getInstance().setRestoreEnabled(true);
                }
            };
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v0, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed first so that the fade starts only once, on the first layout after
                    // the visibility change.
                    v.removeOnLayoutChangeListener(this);
                    v.animate().alpha(1).setDuration(300).setListener(l).start();
                }
            });
            // Set after the layout listener is added, so the layout this triggers is not missed.
            v.setVisibility(View.VISIBLE);
        } else {
            if (null != v) {
                v.setAlpha(1);
            }
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Restore is disabled only when there is a view. Without one, no animation runs and neither
     * restore nor animating is changed.
     */
    void hideWithAnimation(final Animator.AnimatorListener listener) {
        View v = getView();
        if (null != v) {
            animating = true;
            StatusManager.getInstance().setRestoreEnabled(false);
            final Animator.AnimatorListener l = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    animating = false;
                    notifyListenersLater();
                    StatusManager.getInstance().setRestoreEnabled(true);
                }
            };
            // The view stays VISIBLE at alpha 0. A later showWithAnimation therefore takes its
            // immediate branch and just sets alpha back to 1, unless setHidden has hidden the view
            // in between.
            v.animate().alpha(0).setDuration(300).setListener(l);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void onPause() {
        // cancel the animation
        if (getView() != null) {
            // Stops any fade still running on the view before the fragment pauses.
            getView().animate().cancel();
        }
        super.onPause();
    }

    private void notifyListenersLater() {
        handler.post(this::notifyListeners);
    }

    private void notifyListeners() {
        List<AnimationDoneListener> copy;
        // Iterates a copy, so a listener may add or remove listeners from inside its callback.
        copy = new ArrayList<>(listeners);
        for (AnimationDoneListener listener : copy) {
            listener.onAnimationDone();
        }
    }

    public interface AnimationDoneListener {
        void onAnimationDone();
    }

    /**
     * Display flags for the editor; only the bottom bar flag starts true.
     */
    public static class ViewOptions {
        public boolean bShowBasicEditMenu;
        public boolean bShowBasicBeautifierMenu;
        public boolean bShowEditViewBottomBar = true;
        public boolean bRemovePanel;

        @Override
        public String toString() {
            return "bShowEditViewBottomBar = " + bShowEditViewBottomBar + "bRemovePanel = " + bRemovePanel + "bShowBasicEditMenu = " + bShowBasicEditMenu + "bShowBasicBeautifierMenu = " + bShowBasicBeautifierMenu;
        }
    }
}
