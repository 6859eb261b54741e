/*
 * Subclasses decide, through addDoneCallback, when their work is done. createDoneFuture turns that
 * callback into a future, and getTopToolBar finds the top tool bar through the fragment manager.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

/**
 * Fragment that looks up the top tool bar and updates it once its work is done.
 */
public abstract class TopBarAwareFragment extends BaseEditBottomFragment {
    /**
     * The future completes with null once the subclass fires onDone. The top bar buttons are
     * disabled before that, so code waiting on the future already sees them off.
     */
    protected final ListenableFuture<BeautifierTaskInfo> createDoneFuture() {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        addDoneCallback(new DoneCallback() {
            @Override
            public void onDone() {
                TopToolBar v = getTopToolBar();
                if (null != v) {
                    v.setButtonsEnabled(false);
                }
                future.set(null);
            }
        });
        return future;
    }

    protected final TopToolBar getTopToolBar()
    {
        // Null before the fragment is attached, and also when the id holds a fragment of another
        // type.
        FragmentManager fm = getFragmentManager();
        if (null != fm) {
            Fragment f = fm.findFragmentById(R.id.topToolBar);
            if (f instanceof TopToolBar) {
                return (TopToolBar) f;
            }
        }
        return null;
    }

    protected abstract void addDoneCallback(final DoneCallback cb);

    public interface DoneCallback {
        void onDone();
    }
}
