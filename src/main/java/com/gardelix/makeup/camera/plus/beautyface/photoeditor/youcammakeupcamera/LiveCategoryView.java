/*
 * Lets a controller read the available live categories and select one of them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import java.util.List;

public interface LiveCategoryView {
    List<LiveCategoryCtrl.LiveCategory> getCategories();

    void selectCategory(LiveCategoryCtrl.LiveCategory category);
}
