/*
 * An immutable value holder: four public final fields set once by the constructor, with no checks,
 * so name may be null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

/** What the category list shows of a category: when it changed, its order, name and new mark. */
public final class CategorySnapshot {
    public final long lastModified;
    public final int sortOrder;
    public final String name;
    public final boolean isNew;

    public CategorySnapshot(long lastModified, int sortOrder, String name, boolean isNew) {
        this.lastModified = lastModified;
        this.sortOrder = sortOrder;
        this.name = name;
        this.isNew = isNew;
    }
}
