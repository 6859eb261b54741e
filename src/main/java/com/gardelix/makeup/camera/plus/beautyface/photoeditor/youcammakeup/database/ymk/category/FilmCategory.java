/*
 * Builds a film category from JSON and overrides all three ItemBase getters with parsed values,
 * and adds maxFilmId.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.ItemBase;

import org.json.JSONObject;

public class FilmCategory extends ItemBase
{
    private final long categoryId;
    private final long maxFilmId;
    private final boolean showNew;          // 是否显示New
    private final long lastModified;        // 最后一次更新的时间

    /**
     * getLong and getBoolean throw when a key is missing or cannot be converted. Any absent field
     * among the four therefore aborts construction, and no partially filled category is created.
     */
    public FilmCategory(JSONObject jsonObject) throws Exception
    {
        categoryId = jsonObject.getLong("categoryId");
        maxFilmId = jsonObject.getLong("maxFilmId");
        showNew = jsonObject.getBoolean("showNew");
        lastModified = jsonObject.getLong("lastModified");
    }

    @Override
    public long getCategoryId()
    {
        return categoryId;
    }

    public long getMaxFilmId()
    {
        return maxFilmId;
    }

    @Override
    public boolean isShowNew()
    {
        return showNew;
    }

    @Override
    public long getLastModified()
    {
        return lastModified;
    }
}
