/*
 * Base of the consultation screen's pages. Selecting the tab calls markSeen, and refresh calls
 * loadCredit, which by default calls refreshUserCredit, which does nothing unless a page overrides
 * it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.support.v4.app.Fragment;

/**
 * A page of the consultation screen (the call tab). Selecting its tab marks its content seen;
 * refreshing reloads the user's credit.
 */
public abstract class ConsultationBaseFragment extends Fragment {
    /** Marks what the page shows as seen by the user. */
    public abstract void markSeen();

    /** Reloads the user's call credit; pages override this or {@link #refreshUserCredit}. */
    public void loadCredit() {
        refreshUserCredit();
    }

    /** Reloads the user's call credit; pages that show none keep this. */
    public void refreshUserCredit() {
    }

    /**
     * Called when the page's tab is chosen; an override that skips super no longer marks the
     * content seen.
     */
    public void onTabSelected() {
        markSeen();
    }

    public void refresh() {
        loadCredit();
    }
}
