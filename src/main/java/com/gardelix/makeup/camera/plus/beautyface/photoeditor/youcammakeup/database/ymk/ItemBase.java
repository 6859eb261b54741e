/*
 * Base for catalog items whose getters return fixed defaults (-1, false, -1) unless subclasses
 * override them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

public abstract class ItemBase
{
    public long getCategoryId()
    {
        return -1;
    }

    public boolean isShowNew()
    {
        return false;
    }

    public long getLastModified()
    {
        return -1;
    }
}
