/*
 * Holds one library-picker cell: its id, the image it shows, and a load state other threads may
 * change.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview.ItemViewTag;

/**
 * A cell of the library picker: an item id, the image it shows and the image's load state. An item
 * made without an id of its own (-1) goes by its image id, so the cells of an album stay apart.
 */
public class LibraryItem {
    private final long id;
    private final long imageId;
    /**
     * Volatile, so a state set on one thread is seen by readers on others; it starts at Init.
     */
    private volatile ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public LibraryItem(long id, long imageId) {
        // Only -1 triggers the fallback: (-1, 57) gives id 57, while (0, 57) keeps 0.
        this.id = id == -1 ? imageId : id;
        this.imageId = imageId;
    }

    public long getId() {
        return id;
    }

    public long getImageId() {
        return imageId;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(ItemViewTag.ItemState state) {
        this.state = state;
    }
}
