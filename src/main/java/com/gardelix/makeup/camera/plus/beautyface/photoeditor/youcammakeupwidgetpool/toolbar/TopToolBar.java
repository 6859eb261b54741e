/*
 * Keeps one enabled flag for the editor's top-bar buttons and pushes it onto every child of the
 * container the fragment is hosted in, then asks EditViewActivity to refresh its edit buttons.
 * Panels find the bar through of. They call finishPendingTask to lock the buttons while they
 * finish and restoreButtons to unlock them. Because getTaskSource gives null, finishPendingTask
 * always returns a cancelled future.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.BeautifierTaskSource;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The editor's top bar: a fragment the editor hosts in its bar (R.id.topToolBar), whose buttons it
 * disables while the shown panel works (isBusy).
 */
public class TopToolBar extends Fragment {
    /**
     * Kept apart from the views, so a value set before the view exists is applied in onCreateView.
     */
    private boolean buttonsEnabled = true;
    private ViewGroup bar;

    /** The top bar of the host's activity, or null when there is none. */
    public static TopToolBar of(Fragment host) {
        // getFragmentManager is null when the host is not attached, and then no bar is found.
        FragmentManager fm = host.getFragmentManager();
        if (fm != null) {
            Fragment f = fm.findFragmentById(R.id.topToolBar);
            // The instanceof check also covers an empty slot or a different fragment type there,
            // giving null.
            if (f instanceof TopToolBar) {
                return (TopToolBar) f;
            }
        }
        return null;
    }

    /** The bar is the container the editor hosts this fragment in (its buttons); it adds no view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeping the container and applying the flag at once means the buttons follow any state
        // set earlier.
        bar = container;
        applyButtonsEnabled();
        return null;
    }

    @Override
    public void onDestroyView() {
        bar = null;
        super.onDestroyView();
    }

    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        applyButtonsEnabled();
    }

    private void applyButtonsEnabled() {
        // With no bar nothing changes here, but the activity refresh below still runs.
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setEnabled(buttonsEnabled);
        }
        if (getActivity() instanceof EditViewActivity) {
            // Undo, redo and favourite also follow the editor's own states.
            ((EditViewActivity) getActivity()).updateEditButtons();
        }
    }

    /** The buttons are off while a panel works. */
    public boolean isBusy() {
        return !buttonsEnabled;
    }

    /**
     * The source whose beautifier task the bar waits for, or null. The editor's panels give it none:
     * the feature menu (first commit) enters a feature or the looks only when this wait is cancelled,
     * and a shown panel's task future completes instead, which would leave the menu stuck.
     */
    public BeautifierTaskSource getTaskSource() {
        return null;
    }

    /**
     * Disables the buttons and gives the task source's pending beautifier task; a cancelled future
     * without one. {@link #restoreButtons()} turns the buttons on again.
     */
    public ListenableFuture<BeautifierTaskInfo> finishPendingTask() {
        // Disabling comes first and is not undone here; a caller must call restoreButtons even
        // when the future is cancelled.
        setButtonsEnabled(false);
        BeautifierTaskSource source = getTaskSource();
        return source != null ? source.getTaskInfoFuture() : Futures.<BeautifierTaskInfo>immediateCancelledFuture();
    }

    public void restoreButtons() {
        setButtonsEnabled(true);
    }
}
