/*
 * Watches touches on a horizontal strip and turns them into AbsListView-style scroll states. A
 * move sets touch scroll; the release after a drag sets fling and starts a 50 ms poll on the
 * scroll view. The poll reports idle once the scroll position holds still. With snapToTile set,
 * the poll first starts one smooth scroll to the nearest tile and keeps polling until that stops.
 * The snapped flag, lastScrollX and scrollState are shared between onTouch and the poll, which
 * both run on the UI thread through postDelayed.
 */
package w;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Touch listener for a horizontal strip of tiles. It reports the strip's scroll state
 * ({@link AbsListView.OnScrollListener} SCROLL_STATE_* values): touch scroll while a finger moves
 * it, fling while it keeps moving after release, idle once it stops. Optionally it snaps the
 * strip to the nearest tile when it stops, and hands every touch on to another listener.
 */
public class TileScrollTouchListener implements View.OnTouchListener {

    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(int scrollState);
    }

    /**
     * The interval between checks of whether the strip is still moving.
     */
    private static final long POLL_MS = 50L;

    private final HorizontalScrollView scrollView;
    private final ViewGroup content;
    private final boolean snapToTile;
    private final View.OnTouchListener delegate;
    private final boolean passThrough;
    private OnScrollStateChangedListener listener;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int lastScrollX;
    /**
     * Records whether this stop has already snapped once. Every move resets it, so each new
     * gesture may snap again.
     */
    private boolean snapped;

    private final Runnable checkStopped = new Runnable() {
        @Override
        public void run() {
            int x = scrollView.getScrollX();
            // While scrollX still changes between polls, the strip is moving, so the poll runs
            // again later.
            if (x != lastScrollX) {
                lastScrollX = x;
                scrollView.postDelayed(this, POLL_MS);
                return;
            }
            // A snap that starts a scroll is polled like a fling. Because snapped is now true, the
            // next stop reports idle instead of snapping again.
            if (snapToTile && !snapped && snap()) {
                scrollView.postDelayed(this, POLL_MS);
                return;
            }
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    /**
     * @param delegate    also receives every touch; may be null
     * @param passThrough when true the touch is left to the strip so it still scrolls
     */
    public TileScrollTouchListener(HorizontalScrollView scrollView, ViewGroup content, boolean snapToTile,
            View.OnTouchListener delegate, boolean passThrough) {
        this.scrollView = scrollView;
        this.content = content;
        this.snapToTile = snapToTile;
        this.delegate = delegate;
        this.passThrough = passThrough;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The delegate sees every event first; its result only feeds the return value.
        boolean handled = delegate != null && delegate.onTouch(view, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A moving finger cancels any pending stop check from an earlier release, so idle
                // is never reported in the middle of a drag.
                scrollView.removeCallbacks(checkStopped);
                snapped = false;
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release after movement leads to fling and polling; a tap without movement
                // leaves the state idle.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    // lastScrollX holds the position at release, which the first poll compares
                    // against.
                    lastScrollX = scrollView.getScrollX();
                    scrollView.postDelayed(checkStopped, POLL_MS);
                }
                break;
            default:
                break;
        }
        // Returning true consumes the touch so the strip does not handle it itself. With
        // passThrough set, the touch is consumed only when the delegate handled it.
        return handled || !passThrough;
    }

    /** Scrolls once to the tile whose left edge is nearest; false when already there. */
    private boolean snap() {
        // snapped is set first, so whether or not a scroll starts, the next stop goes straight to
        // idle.
        snapped = true;
        int x = scrollView.getScrollX();
        int target = x;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < content.getChildCount(); i++) {
            int left = content.getChildAt(i).getLeft();
            // The strict less-than keeps the first of two equally near tiles. For example, scrollX
            // 130 with tiles at 0, 100 and 200 snaps to 100.
            if (Math.abs(left - x) < best) {
                best = Math.abs(left - x);
                target = left;
            }
        }
        // With no children, or when already aligned, target stays at x and no scroll starts.
        if (target == x) {
            return false;
        }
        scrollView.smoothScrollTo(target, 0);
        return true;
    }

    private void setScrollState(int state) {
        // The listener is called only on real changes, so a stream of MOVE events reports touch
        // scroll once.
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onScrollStateChanged(state);
            }
        }
    }
}
