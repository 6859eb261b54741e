package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

/**
 * The download store for a category that has sub-categories (eyewear): the same page, whose
 * "new" tab stays shown.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {
}
