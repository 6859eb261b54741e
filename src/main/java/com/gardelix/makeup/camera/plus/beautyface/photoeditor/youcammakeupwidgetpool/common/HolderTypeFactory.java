/*
 * Builds each row's holder from the factory at the index of its view type, and gives it the
 * adapter and a click listener that sends taps to dispatchTrigger. On every bind it records the
 * position, sets the selected state and lets the holder set its own clicks. Taps go to the
 * listener set for the row's view type, else the default one, else NONE. Selection is a sorted set
 * of positions, and changing it rebinds only the rows that joined or left it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base adapter: view holders come from one {@link PaletteViewType} per view type (indexed by the
 * view type value), a tap on a holder is handed to the {@link OnTriggerListener} registered for its
 * view type, and one or more positions can be selected.
 */
public abstract class HolderTypeFactory<VH extends HolderTypeFactory.TriggerEvent> extends RecyclerView.Adapter<VH> {

    public static final int NO_POSITION = RecyclerView.NO_POSITION;

    private final Activity activity;
    /**
     * Indexed by view type: every value getItemViewType returns must be a valid index into this
     * list.
     */
    private final List<? extends PaletteViewType<VH>> viewTypes;
    private final SparseArray<OnTriggerListener> triggerListeners = new SparseArray<>();
    private OnTriggerListener defaultTriggerListener = OnTriggerListener.NONE;
    /**
     * Sorted ascending so getSelectedPosition can take the lowest; NO_POSITION and null are never
     * stored.
     */
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();

    public HolderTypeFactory(Activity activity, List<? extends PaletteViewType<VH>> viewTypes) {
        this.activity = activity;
        this.viewTypes = viewTypes;
    }

    public final Activity getActivity() {
        return activity;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final VH holder = viewTypes.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        // The adapter is set here and again on each bind, so a holder can hand on taps before its
        // first bind.
        holder.adapter = this;
        // Set once per holder. The lambda captures the holder, not a position, so a recycled
        // holder dispatches for its current row.
        holder.itemView.setOnClickListener(v -> dispatchTrigger(holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindItem(holder, position);
    }

    /** Binds one row; subclasses add their own binding after calling this. */
    public void onBindItem(@NonNull VH holder, int position) {
        holder.boundPosition = position;
        holder.adapter = this;
        // A recycled holder may carry the selected state of its last row, so the state is set on
        // every bind.
        holder.setItemSelected(isItemSelected(position));
        holder.setUpClickListener(position);
    }

    @Override
    public int getItemViewType(int position) {
        // With this default every row uses the first factory in the list.
        return 0;
    }

    /** Hands a tap on the holder to the listener of its view type; returns what the listener returned. */
    public boolean dispatchTrigger(VH holder) {
        // A holder being removed, or not yet laid out, has no adapter position; its taps are
        // dropped and reported unhandled.
        if (holder.getAdapterPosition() == NO_POSITION) {
            return false;
        }
        // The per-type listener wins; the default is used for view types that have none.
        OnTriggerListener listener = triggerListeners.get(holder.getItemViewType(), defaultTriggerListener);
        return listener.onTrigger(holder);
    }

    public void setOnTriggerListener(int viewType, OnTriggerListener listener) {
        triggerListeners.put(viewType, wrap(listener));
    }

    /** Listener for the view types that have none of their own. */
    public void setOnTriggerListener(OnTriggerListener listener) {
        defaultTriggerListener = wrap(listener);
    }

    /** The selected position, the first one when several are selected; NO_POSITION for none. */
    public int getSelectedPosition() {
        return selectedPositions.isEmpty() ? NO_POSITION : selectedPositions.first();
    }

    /** Selects the position as the current one; see setSelectedPosition. */
    public void setCurrentPosition(int position) {
        setSelectedPosition(position);
    }

    /** Selects only this position (NO_POSITION for none); returns true when the selection changed. */
    public boolean setSelectedPosition(int position) {
        if (position == NO_POSITION) {
            return setSelectedPositions(Collections.<Integer>emptySet());
        }
        return setSelectedPositions(Collections.singleton(position));
    }

    /** The selected positions in ascending order (a copy). */
    public Set<Integer> getSelectedPositions() {
        return new TreeSet<>(selectedPositions);
    }

    /** Selects exactly these positions; returns true when the selection changed. */
    public boolean setSelectedPositions(Collection<Integer> positions) {
        TreeSet<Integer> next = new TreeSet<>();
        for (Integer position : positions) {
            if (position != null && position != NO_POSITION) {
                next.add(position);
            }
        }
        if (next.equals(selectedPositions)) {
            return false;
        }
        // changed is the union of the old and new sets: going from {2} to {5} rebinds rows 2 and
        // 5, and going from {2, 4} to {4} rebinds 2 and 4.
        TreeSet<Integer> changed = new TreeSet<>(selectedPositions);
        changed.addAll(next);
        selectedPositions.clear();
        selectedPositions.addAll(next);
        for (Integer position : changed) {
            // Positions at or past the end are kept or dropped as asked, but no change is sent for
            // them, since the adapter has no such row.
            if (position < getItemCount()) {
                // With a payload the row's own holder is rebound in place; without one the change animation keeps
                // the row's old view beside a new one until it ends, and a tapped list showed its rows twice.
                notifyItemChanged(position, "selection");
            }
        }
        return true;
    }

    public void clearSelection() {
        setSelectedPosition(NO_POSITION);
    }

    public boolean hasSelection() {
        return !selectedPositions.isEmpty();
    }

    public boolean isItemSelected(int position) {
        return selectedPositions.contains(position);
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    public void notifyItemsChanged(Collection<Integer> positions) {
        for (Integer position : positions) {
            // Without a payload each row is fully rebound, unlike the selection change above.
            notifyItemChanged(position);
        }
    }

    public static OnTriggerListener wrap(OnTriggerListener listener) {
        // Lets every stored listener be called without a null check.
        return listener != null ? listener : OnTriggerListener.NONE;
    }

    /** Creates the holders of one view type. */
    public interface PaletteViewType<VH> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    /** Called when a holder is tapped; returns true when the tap was handled. */
    public interface OnTriggerListener {
        OnTriggerListener NONE = event -> false;

        boolean onTrigger(TriggerEvent event);
    }

    /** View holder of this adapter; it is also the event a tap hands to the listeners. */
    public static class TriggerEvent extends RecyclerView.ViewHolder {
        HolderTypeFactory<?> adapter;
        /**
         * Set by onBindItem; it stays NO_POSITION until the first bind and is not updated when
         * rows move without a rebind.
         */
        int boundPosition = NO_POSITION;

        public TriggerEvent(View itemView) {
            this(itemView, true);
        }

        /** Without {@code enableRTL} the row keeps a left-to-right layout in right-to-left locales. */
        public TriggerEvent(View itemView, boolean enableRTL) {
            super(itemView);
            if (!enableRTL) {
                ViewCompat.setLayoutDirection(itemView, ViewCompat.LAYOUT_DIRECTION_LTR);
            }
        }

        @SuppressWarnings("unchecked")
        public final <T extends View> T findView(int id) {
            // The cast is unchecked, so a view of another type fails with ClassCastException where
            // the result is assigned.
            return (T) itemView.findViewById(id);
        }

        /**
         * Like wrapClickListener, and a second tap within half a second is ignored.
         * Runs the listener only while the holder is bound to an adapter position.
         */
        public final View.OnClickListener debounce(View.OnClickListener listener) {
            // A one-element array lets the lambda update the time; each debounced listener has its
            // own.
            final long[] lastClick = {0L};
            return wrapClickListener(v -> {
                long now = android.os.SystemClock.elapsedRealtime();
                // Only a tap that runs moves the mark: taps at 1000, 1300 and 1600 ms run at 1000
                // and 1600, since 1300 is only 300 ms after 1000.
                if (now - lastClick[0] >= 500L) {
                    lastClick[0] = now;
                    listener.onClick(v);
                }
            });
        }

        public final View.OnClickListener wrapClickListener(View.OnClickListener listener) {
            return v -> {
                // Drops clicks on a row whose holder has no adapter position, as while it is being
                // removed.
                if (getAdapterPosition() != NO_POSITION) {
                    listener.onClick(v);
                }
            };
        }

        public int getBoundPosition() {
            return boundPosition;
        }

        /** Lets a row set its own click handling when bound; by default a tap goes to the adapter's listeners. */
        public void setUpClickListener(int position) {
        }

        /** Hands a tap on this row to the adapter's listeners, as a tap on the row does. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected boolean onItemClick() {
            // Returns false before the holder is attached to an adapter.
            return adapter != null && ((HolderTypeFactory) adapter).dispatchTrigger(this);
        }

        @SuppressWarnings("unchecked")
        public <A extends HolderTypeFactory<?>> A getAdapter() {
            return (A) adapter;
        }

        public void setItemSelected(boolean selected) {
            // Both states are set so that drawables keyed on either selected or activated show the
            // choice.
            itemView.setSelected(selected);
            itemView.setActivated(selected);
        }

        public boolean isItemSelected() {
            // Reads the view's state, so it reflects the last bind or setItemSelected call.
            return itemView.isSelected();
        }
    }
}
