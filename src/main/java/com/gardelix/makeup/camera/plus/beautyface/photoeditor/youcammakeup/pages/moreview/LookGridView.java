/*
 * A horizontal LinearLayout. Each addItem builds a DownloadGridItem of the given size, binds it
 * (which decodes the image on the calling thread) and appends it after the existing items.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/** A row of downloaded items of one layout type (looks), added one by one as their images arrive. */
public class LookGridView extends LinearLayout {
    public LookGridView(Context context, DownloadGridItem.LayoutType layoutType) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** Adds an item of the size (in pixels) showing the image file and the name, locked or not. */
    public DownloadGridItem addItem(int width, int height, String imagePath, String name, boolean locked) {
        DownloadGridItem item = new DownloadGridItem(getContext(), width, height);
        item.bind(imagePath, name, locked);
        // Appended at the end; nothing limits how many items the row holds.
        addView(item);
        return item;
    }
}
