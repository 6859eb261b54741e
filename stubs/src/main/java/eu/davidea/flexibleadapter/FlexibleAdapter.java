// Replaces FlexibleAdapter 5 (eu.davidea): a RecyclerView adapter over IFlexible items, with sections and expandable items.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        /** @return true to mark the item activated */
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnUpdateListener {
        void onUpdateEmptyView(int size);
    }

    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;
    protected OnUpdateListener mUpdateListener;
    protected EndlessScrollListener mEndlessScrollListener;

    private final List<T> items = new ArrayList<>();
    private final Map<Integer, T> typeInstances = new HashMap<>();
    private final Set<Integer> selected = new HashSet<>();
    private int mode;
    private boolean headersShown;
    private boolean stickyHeaders;
    private boolean endlessLoading;
    private int endlessPage;
    private RecyclerView recyclerView;
    private final List<T> scrollableHeaders = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoCollapseOnExpand;
    private boolean autoScrollOnExpand;
    private int minCollapsibleLevel;
    private boolean animateForward;
    private boolean animateReverse;
    private long animationDuration = 300L;
    private boolean loadingMoreAtStartUp;
    private boolean topEndless;
    private int lastAnimatedPosition = -1;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        this(items, listeners, false);
    }

    public FlexibleAdapter(List<T> items, Object listeners, boolean stableIds) {
        if (items != null) {
            this.items.addAll(items);
        }
        setHasStableIds(stableIds);
        addListener(listeners);
    }

    /** Takes every listener interface the object implements. */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        if (listener instanceof OnUpdateListener) {
            mUpdateListener = (OnUpdateListener) listener;
            mUpdateListener.onUpdateEmptyView(getMainItemCount());
        }
        if (listener instanceof EndlessScrollListener) {
            mEndlessScrollListener = (EndlessScrollListener) listener;
        }
        return this;
    }

    /**
     * The progressItem argument is ignored in this stub, so no loading row is ever shown; in
     * FlexibleAdapter the progress item is added at the end (or top) while a page loads and
     * removed when onLoadMoreComplete is called.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessScrollListener = listener;
        if (listener != null && loadingMoreAtStartUp && !endlessLoading) {
            endlessLoading = true;
            // Posted twice: it runs after what the caller posts in its set-up too (a header added with delay 0).
            handler.post(() -> handler.post(() -> listener.onLoadMore(getItemCount() - 1, endlessPage)));
        }
        return this;
    }

    /** Asks for the first page once the endless listener is set, in a post after the caller's set-up. */
    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean enabled) {
        loadingMoreAtStartUp = enabled;
        return this;
    }

    /** Pages are added at the top instead of the bottom. */
    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        this.topEndless = topEndless;
        return this;
    }

    public boolean isTopEndless() {
        return topEndless;
    }

    /** Called when the list received the page asked for by onLoadMore. */
    public void onLoadMoreComplete(List<T> newItems) {
        endlessLoading = false;
        int size = newItems != null ? newItems.size() : 0;
        if (size > 0) {
            endlessPage++;
            addItems(topEndless ? 0 : getItemCount(), newItems);
        } else if (mEndlessScrollListener != null) {
            mEndlessScrollListener.noMoreLoad(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * This stub only stores the flag; in FlexibleAdapter it makes the adapter insert the headers
     * of sectionable items when the list is first shown, but no header is ever inserted here.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        headersShown = displayHeaders;
        return this;
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        // This stub only stores the flag and draws no sticky header; in FlexibleAdapter the
        // current section header stays pinned at the top while scrolling.
        stickyHeaders = sticky;
        return this;
    }

    public boolean areHeadersSticky() {
        return stickyHeaders;
    }

    /** Expanding one item collapses the others. */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        autoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    /** Expanding an item scrolls it to the top of the list. */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        autoScrollOnExpand = scrollOnExpand;
        return this;
    }

    /** Only items at this expansion level or deeper collapse automatically. */
    public FlexibleAdapter<T> setMinCollapsibleLevel(int level) {
        minCollapsibleLevel = level;
        return this;
    }

    private boolean onlyEntryAnimation;

    /** Animates an item only the first time it appears. */
    public FlexibleAdapter<T> setOnlyEntryAnimation(boolean enabled) {
        onlyEntryAnimation = enabled;
        return this;
    }

    public boolean isOnlyEntryAnimation() {
        return onlyEntryAnimation;
    }

    /** Plays the view holders' scrollAnimators when items appear while scrolling down. */
    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        animateForward = enabled;
        return this;
    }

    /** Plays the view holders' scrollAnimators when items appear while scrolling up. */
    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateReverse = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /** Expands the items that are marked expanded. */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                ((IExpandable) item).setExpanded(false);
                expand(i);
            }
        }
        return this;
    }

    /** Header rows at the top of the list that scroll with it. */
    public List<T> getScrollableHeaders() {
        return Collections.unmodifiableList(new ArrayList<>(scrollableHeaders));
    }

    public boolean addScrollableHeader(T header) {
        if (header == null || scrollableHeaders.contains(header)) {
            return false;
        }
        int position = scrollableHeaders.size();
        scrollableHeaders.add(header);
        return addItem(position, header);
    }

    /** Adds the header after the delay, optionally scrolling to it. */
    public void addScrollableHeaderWithDelay(T header, long delay, boolean scrollToPosition) {
        handler.postDelayed(() -> {
            if (addScrollableHeader(header) && scrollToPosition && recyclerView != null) {
                recyclerView.scrollToPosition(getGlobalPositionOf(header));
            }
        }, delay);
    }

    public void removeScrollableHeader(T header) {
        if (scrollableHeaders.remove(header)) {
            removeItem(getGlobalPositionOf(header));
        }
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int getGlobalPositionOf(IFlexible item) {
        return item != null ? items.indexOf(item) : -1;
    }

    public boolean contains(T item) {
        return item != null && items.contains(item);
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /** Items that are not headers. */
    public int getMainItemCount() {
        int count = 0;
        for (T item : items) {
            if (!(item instanceof IHeader)) {
                count++;
            }
        }
        return count;
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /**
     * The selection mode is ignored here; in FlexibleAdapter, toggling in single mode clears the
     * previous selection first, while this stub can hold several positions in any mode.
     */
    public void toggleSelection(int position) {
        if (!selected.remove(position)) {
            selected.add(position);
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected);
        java.util.Collections.sort(positions);
        return positions;
    }

    /** Selection mode, as in SelectableAdapter.Mode: 0 idle (clears the selection), 1 single, 2 multi. */
    public void setMode(int mode) {
        if (mode == 0) {
            clearSelection();
        }
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void updateDataSet(List<T> newItems) {
        updateDataSet(newItems, false);
    }

    /** Replaces the items (the scrollable headers stay on top); items marked expanded come with their sub items. */
    public void updateDataSet(List<T> newItems, boolean animate) {
        items.clear();
        items.addAll(scrollableHeaders);
        if (newItems != null) {
            for (T item : newItems) {
                addWithExpandedSubItems(item);
            }
        }
        lastAnimatedPosition = animate ? -1 : items.size() - 1;
        notifyDataSetChanged();
        onUpdate();
    }

    private void addWithExpandedSubItems(T item) {
        items.add(item);
        if (item instanceof IExpandable && ((IExpandable) item).isExpanded() && ((IExpandable) item).getSubItems() != null) {
            for (Object sub : ((IExpandable) item).getSubItems()) {
                if (!((IFlexible) sub).isHidden()) {
                    addWithExpandedSubItems((T) sub);
                }
            }
        }
    }

    public boolean addItem(T item) {
        return addItem(items.size(), item);
    }

    public boolean addItem(int position, T item) {
        if (item == null) {
            return false;
        }
        int at = Math.max(0, Math.min(position, items.size()));
        items.add(at, item);
        notifyItemInserted(at);
        onUpdate();
        return true;
    }

    public boolean addItems(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return false;
        }
        int at = Math.max(0, Math.min(position, items.size()));
        items.addAll(at, newItems);
        notifyItemRangeInserted(at, newItems.size());
        onUpdate();
        return true;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            T item = items.get(position);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                collapse(position);
            }
            items.remove(position);
            notifyItemRemoved(position);
            onUpdate();
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
        onUpdate();
    }

    /** Adds a section header at the end. */
    public void addSection(IHeader header) {
        addItem(items.size(), (T) header);
    }

    /** Puts the item into the header's section at the given index in the section. */
    public boolean addItemToSection(ISectionable sectionable, IHeader header, int index) {
        sectionable.setHeader(header);
        int headerPosition = getGlobalPositionOf(header);
        if (headerPosition < 0) {
            return addItem((T) sectionable);
        }
        int position = headerPosition + 1;
        int inSection = 0;
        while (position < items.size() && inSection < index && !(items.get(position) instanceof IHeader)) {
            position++;
            inSection++;
        }
        return addItem(position, (T) sectionable);
    }

    public List<ISectionable> getSectionItems(IHeader header) {
        List<ISectionable> section = new ArrayList<>();
        for (T item : items) {
            if (item instanceof ISectionable && ((ISectionable) item).getHeader() == header) {
                section.add((ISectionable) item);
            }
        }
        return section;
    }

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    /** Shows the sub items of the expandable item at position; returns how many were added. */
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        if (expandable.isExpanded()) {
            return 0;
        }
        if (autoCollapseOnExpand) {
            for (int i = items.size() - 1; i >= 0; i--) {
                T other = items.get(i);
                if (i != position && other instanceof IExpandable && ((IExpandable) other).isExpanded()
                        && ((IExpandable) other).getExpansionLevel() >= minCollapsibleLevel) {
                    int removed = collapse(i);
                    if (i < position) {
                        position -= removed;
                    }
                }
            }
        }
        List<T> subItems = new ArrayList<>();
        if (expandable.getSubItems() != null) {
            for (Object sub : expandable.getSubItems()) {
                if (!((IFlexible) sub).isHidden()) {
                    subItems.add((T) sub);
                }
            }
        }
        expandable.setExpanded(true);
        items.addAll(position + 1, subItems);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subItems.size());
        if (autoScrollOnExpand && recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
        return subItems.size();
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    /** Hides the sub items of the expandable item at position; returns how many were removed. */
    public int collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        int removed = 0;
        if (expandable.getSubItems() != null) {
            for (Object sub : expandable.getSubItems()) {
                int subPosition = items.indexOf(sub);
                if (subPosition > position) {
                    collapse(subPosition);
                    items.remove(subPosition);
                    removed++;
                }
            }
        }
        expandable.setExpanded(false);
        notifyItemChanged(position);
        if (removed > 0) {
            notifyItemRangeRemoved(position + 1, removed);
        }
        return removed;
    }

    public int collapseAll() {
        int total = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            total += collapse(i);
        }
        return total;
    }

    public IExpandable getExpandableOf(T child) {
        for (T item : items) {
            if (item instanceof IExpandable && ((IExpandable) item).getSubItems() != null
                    && ((IExpandable) item).getSubItems().contains(child)) {
                return (IExpandable) item;
            }
        }
        return null;
    }

    private void onUpdate() {
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateEmptyView(getMainItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null ? item.hashCode() : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item == null) {
            return 0;
        }
        int type = item.getItemViewType();
        if (!typeInstances.containsKey(type)) {
            typeInstances.put(type, item);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = typeInstances.get(viewType);
        if (item == null) {
            throw new IllegalStateException("No item for view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = getItem(position);
        if (item != null) {
            holder.itemView.setEnabled(item.isEnabled());
            holder.itemView.setActivated(isSelected(position));
            item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        }
        animateView(holder, position);
        if (mEndlessScrollListener != null && !endlessLoading && position == getItemCount() - 1) {
            endlessLoading = true;
            mEndlessScrollListener.onLoadMore(position, endlessPage);
        }
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        boolean forward = position > lastAnimatedPosition;
        if (!(holder instanceof FlexibleViewHolder) || (forward ? !animateForward : !animateReverse)) {
            lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
            return;
        }
        List<Animator> animators = new ArrayList<>();
        ((FlexibleViewHolder) holder).scrollAnimators(animators, position, forward);
        if (!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setDuration(animationDuration);
            set.start();
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        T item = getItem(position);
        if (item != null) {
            item.unbindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position);
        }
    }
}
