/*
 * Helpers that scroll a RecyclerView to an adapter position in one of four ways: a jump, a smooth
 * scroll, placing the item at the top, or centering it horizontally. Scrolls are posted, either to
 * the view's own queue or to a shared main-thread Handler, so they run later on the main thread
 * rather than inside the caller. Centering is skipped while touch exploration is on.
 * scrollAndCenterPosition first jumps to an item that is not laid out, then retries through
 * ScrollRetryTask until its view holder exists. RecyclerVisibilityTracker relies on
 * isPositionShown.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewScrollHelper
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null when the service is unavailable; the centering methods then treat touch exploration as
     * off.
     */
    @Nullable
    private static final AccessibilityManager accessibilityManager = (AccessibilityManager) AppContext.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

    /**
     * Jumps without animation, and does nothing when the item is already shown.
     */
    public static void scrollToPosition(RecyclerView recyclerView, int position)
    {
        scrollToPositionWhenShown(recyclerView, position, false);
    }

    /** Scrolls so that the item is the first one shown (a linear list); other layouts scroll it into view. */
    public static void scrollToPositionTop(final RecyclerView recyclerView, final int position)
    {
        if (position < 0) {
            return;
        }
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // stopScroll cancels an ongoing fling that would otherwise move the list again
                // after the jump. An offset of 0 puts the item at the list's start edge.
                recyclerView.stopScroll();
                if (recyclerView.getLayoutManager() instanceof android.support.v7.widget.LinearLayoutManager) {
                    ((android.support.v7.widget.LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
            }
        });
    }

    /** Scrolls the item into view, smoothly when animated. */
    public static void scrollToPositionAnimated(RecyclerView recyclerView, int position, boolean animated)
    {
        scrollToPositionWhenShown(recyclerView, position, animated);
    }

    /**
     * The shown check runs at call time, before the post. usePositionOffset true selects
     * smoothScrollToPosition, false an immediate scrollToPosition.
     */
    public static void scrollToPositionWhenShown(final RecyclerView recyclerView, final int position, final boolean usePositionOffset)
    {
        // Nothing to do if the item is already shown.
        if (isPositionShown(recyclerView, position)) {
            return;
        }

        // Scroll later from the view's message queue.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                recyclerView.stopScroll();
                if (usePositionOffset) {
                    recyclerView.smoothScrollToPosition(position);
                } else {
                    recyclerView.scrollToPosition(position);
                }
            }
        });
    }

    /**
     * Looks up the holder by layout position, then requires its adapter position to match, so a
     * holder whose adapter position differs counts as not shown. isShown checks only that the view
     * and its ancestors are visible and attached, not that the view lies inside the list's bounds.
     */
    public static boolean isPositionShown(@NonNull RecyclerView recyclerView, int position)
    {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);
        return (viewHolder != null)
                && (viewHolder.getAdapterPosition() == position)
                && (viewHolder.itemView != null)
                && (viewHolder.itemView.isShown());
    }

    /**
     * Scroll view in recycler so that it is centered horizontally
     */
    public static void centerViewInRecycler(@Nullable RecyclerView recyclerView, @NonNull View view)
    {
        // Ignore when recyclerView is missing or touch exploration is on
        if (recyclerView == null || (accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled())) {
            return;
        }

        int recyclerWidth = recyclerView.getWidth();
        int viewWidth = view.getWidth();
        int viewLeft = view.getLeft();

        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Half the width difference between parent and list, which adds to the distance when the
        // list is narrower than its parent.
        double parentOffset = (parent != null) ? (parent.getWidth() - recyclerWidth) * 0.5 : 0.0;

        // Example: a list 1000 wide in a 1000-wide parent, with a view 200 wide at left 600.
        // Distance = 600 - 400 + 0 = 200, moving the view to left 400, which is centered. In an
        // 1100-wide parent the offset adds 50, giving 250.
        int scrollDistance = (int) (viewLeft - (recyclerWidth - viewWidth) * 0.5 + parentOffset);

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                recyclerView.smoothScrollBy(scrollDistance, 0);
            }
        });
    }

    public static void scrollAndCenterPosition(@Nullable RecyclerView recyclerView, int position)
    {
        // Safe guard in case recyclerView does not exist or touch exploration is on
        if (recyclerView == null || (accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled())) {
            return;
        }

        // maxRetries 1 allows two attempts. The first run leaves retryCount at 1 and can post once
        // more; the second leaves it at 2, so scheduleRetry stops.
        mainHandler.post(new ScrollRetryTask(recyclerView, position, 1)
        {
            @Override
            void attemptScroll(@NonNull RecyclerView recyclerView, int position)
            {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    centerViewInRecycler(recyclerView, view);
                } else {
                    // The jump brings the item into the layout so that the retry can find its
                    // holder and center it.
                    recyclerView.stopScroll();
                    recyclerView.scrollToPosition(position);
                    // Try again from the main handler.
                    scheduleRetry();
                }
            }
        });
    }

    /**
     * Holds the list weakly, so a pending post does not keep it alive; once the list is collected
     * the task ends.
     */
    private abstract static class ScrollRetryTask implements Runnable
    {
        private final Reference<RecyclerView> viewRef;
        private final int position;
        private final int maxRetries;
        private int retryCount;

        ScrollRetryTask(@NonNull RecyclerView recyclerView, int position, int maxRetries)
        {
            this.viewRef = new WeakReference<>(recyclerView);
            this.position = position;
            this.maxRetries = maxRetries;
        }

        private static boolean isValidPosition(@Nullable RecyclerView recyclerView, int position)
        {
            if (recyclerView == null) {
                return false;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
                return false;
            }
            return true;
        }

        private boolean hasExceededRetries()
        {
            return retryCount > maxRetries;
        }

        abstract void attemptScroll(@NonNull RecyclerView recyclerView, int position);

        @Override
        public final void run()
        {
            if (hasExceededRetries()) {
                return;
            }
            // The count rises before validation, so an invalid position or a collected list also
            // uses up the attempt.
            retryCount++;
            RecyclerView recyclerView = viewRef.get();
            if (!isValidPosition(recyclerView, position)) {
                return;
            }
            attemptScroll(recyclerView, position);
        }

        final void scheduleRetry()
        {
            if (hasExceededRetries()) {
                return;
            }
            mainHandler.post(this);
        }
    }
}
