/*
 * Base for menu items identified by their icon and text resource ids. Equal ids mean equal items,
 * even across subclasses, and binding does nothing at this level.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import java.util.List;

abstract class MenuIdItem<VH extends eu.davidea.viewholders.FlexibleViewHolder> extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH> {
    private final int textResId, iconResId;

    MenuIdItem(int iconResId, int textResId) {
        this.textResId = textResId;
        this.iconResId = iconResId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MenuIdItem) {
            MenuIdItem<?> item = (MenuIdItem<?>) obj;
            return (textResId == item.textResId) && (iconResId == item.iconResId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR keeps the hash equal for equal items. Swapped ids also collide: icon 3 with text 5
        // and icon 5 with text 3 both hash to 6, but equals still tells them apart.
        return textResId ^ iconResId;
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, VH holder, int position, List<Object> payloads) {
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTextResId() {
        return textResId;
    }
}
