// Replaces FlexibleAdapter 5 (eu.davidea): view holder that reports clicks to its FlexibleAdapter.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    protected final FlexibleAdapter mAdapter;
    private final View contentView;
    private final boolean stickyHeader;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * FlexibleAdapter wraps a sticky header's view in a FrameLayout that becomes itemView; this
     * stub uses the view itself.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        this.contentView = view;
        this.stickyHeader = stickyHeader;
        if (adapter != null && adapter.mItemClickListener != null) {
            contentView.setOnClickListener(this);
        }
        if (adapter != null && adapter.mItemLongClickListener != null) {
            contentView.setOnLongClickListener(this);
        }
    }

    public final View getContentView() {
        return contentView;
    }

    public final boolean isStickyHeader() {
        return stickyHeader;
    }

    public final int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    /** Animators to run when this holder scrolls into view; none by default. */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }

    public void toggleActivation() {
        contentView.setActivated(!contentView.isActivated());
    }

    /**
     * Unlike FlexibleAdapter, which toggles activation when the click listener returns true, this
     * stub only forwards the click.
     */
    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && position != RecyclerView.NO_POSITION && mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            return true;
        }
        return false;
    }
}
