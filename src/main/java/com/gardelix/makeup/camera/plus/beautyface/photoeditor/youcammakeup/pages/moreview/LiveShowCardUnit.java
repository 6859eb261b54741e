// Stand-in for the live-show card of the launcher: the live-show servers are not part of this
// build, so there is never a show to present and the card stays hidden.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

/**
 * The launcher card that announces a running live show. It keeps the card hidden while no show
 * is on, and tells its callback when the user closes it.
 */
public class LiveShowCardUnit {

    public interface Callback {
        void onClose();
    }

    private final Activity activity;
    private final View cardView;
    private final int adRequestCount;
    private final ListView listView;
    private final Callback callback;
    /**
     * Set by release and never cleared.
     */
    private boolean released;
    /**
     * Once true it stays true; nothing here resets it.
     */
    private boolean cardSeen;
    private boolean playing;

    public LiveShowCardUnit(Activity activity, View cardView, int adRequestCount, ListView listView, Callback callback) {
        this.activity = activity;
        this.cardView = cardView;
        this.adRequestCount = adRequestCount;
        this.listView = listView;
        this.callback = callback;
        // The card is hidden right away, before any scroll or resume.
        showCurrentShow();
    }

    /** Shows the card for the running show; none is running, so the card is hidden. */
    private void showCurrentShow() {
        // Once released, release has already hidden the card, so the view is left untouched.
        if (!released && cardView != null) {
            cardView.setVisibility(View.GONE);
        }
    }

    /** Notes whether the card has come into view while the list scrolls. */
    public void onScroll() {
        // The list and card may be null; without either, nothing is recorded.
        if (released || listView == null || cardView == null) {
            return;
        }
        // The card counts as seen only while it is VISIBLE and the list is scrolled to its top
        // (first visible position 0).
        if (cardView.getVisibility() == View.VISIBLE && listView.getFirstVisiblePosition() == 0) {
            cardSeen = true;
        }
    }

    public boolean isCardSeen() {
        return cardSeen;
    }

    public void resume() {
        showCurrentShow();
    }

    /** Whether the card's show is playing; with no show the card stays hidden either way. */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        showCurrentShow();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Hides the card for good and reports the close. */
    public void close() {
        // Released before the callback, so the card is gone and later resume or setPlaying calls
        // do nothing by the time onClose runs.
        release();
        if (callback != null) {
            callback.onClose();
        }
    }

    public void release() {
        // Can be called alone; it hides the card without telling the callback.
        released = true;
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
        }
    }
}
