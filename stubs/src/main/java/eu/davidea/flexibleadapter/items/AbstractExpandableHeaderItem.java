// Replaces FlexibleAdapter 5 (eu.davidea): a section header that can expand its sub items.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

public abstract class AbstractExpandableHeaderItem<VH extends ExpandableViewHolder, S extends ISectionable>
        extends AbstractExpandableItem<VH, S> implements IHeader<VH> {
    /**
     * Unlike FlexibleAdapter, whose expandable header starts expanded, this stub leaves mExpanded
     * false.
     */
    public AbstractExpandableHeaderItem() {
        setHidden(false);
        setSelectable(false);
    }
}
