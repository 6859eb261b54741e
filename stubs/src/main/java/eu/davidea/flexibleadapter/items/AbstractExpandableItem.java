// Replaces FlexibleAdapter 5 (eu.davidea): base item holding expandable sub items.
package eu.davidea.flexibleadapter.items;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.viewholders.ExpandableViewHolder;

public abstract class AbstractExpandableItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends AbstractFlexibleItem<VH> implements IExpandable<VH, S> {
    protected boolean mExpanded = false;
    protected List<S> mSubItems;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public List<S> getSubItems() {
        return mSubItems;
    }

    public final boolean hasSubItems() {
        return mSubItems != null && !mSubItems.isEmpty();
    }

    public AbstractExpandableItem setSubItems(List<S> subItems) {
        mSubItems = subItems;
        return this;
    }

    public AbstractExpandableItem addSubItem(S subItem) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(subItem);
        return this;
    }

    public AbstractExpandableItem addSubItem(int position, S subItem) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        if (position >= 0 && position < mSubItems.size()) {
            mSubItems.add(position, subItem);
        } else {
            mSubItems.add(subItem);
        }
        return this;
    }

    public int getSubItemsCount() {
        return mSubItems != null ? mSubItems.size() : 0;
    }

    public S getSubItem(int position) {
        return mSubItems != null && position >= 0 && position < mSubItems.size() ? mSubItems.get(position) : null;
    }

    public int getSubItemPosition(S subItem) {
        return mSubItems != null ? mSubItems.indexOf(subItem) : -1;
    }

    public boolean removeSubItem(S item) {
        return item != null && mSubItems != null && mSubItems.remove(item);
    }
}
