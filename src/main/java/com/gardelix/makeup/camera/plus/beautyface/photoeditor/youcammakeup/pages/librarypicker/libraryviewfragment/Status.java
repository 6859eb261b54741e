/*
 * Holds the library picker's serializable view state: which view type is showing and which album,
 * if any, is open. A new instance starts in ALBUM_VIEW with no album, and the setters let the
 * owning fragment change either value. The custom readObject and writeObject only hand off to
 * Java's default field serialization, so both fields are saved and restored as they stand.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.libraryviewfragment;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryViewFragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// LibraryViewFragment internal status
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private LibraryViewFragment.ViewType mViewType;

    /**
     * Null until setAlbumId is called; it is a boxed Long so that "no album" stays distinct from
     * every real id.
     */
    private Long mAlbumId;

    public Status() {
        mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;
    }

    public LibraryViewFragment.ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType viewType) {
        mViewType = viewType;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        mAlbumId = albumId;
    }

    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception e) {
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception e) {
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        return builder.toString();
    }
}
