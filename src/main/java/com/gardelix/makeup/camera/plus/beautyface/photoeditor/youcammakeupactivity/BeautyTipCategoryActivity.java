/*
 * Shows the beauty tip categories in a scrolling vertical list and opens the films screen for the
 * one tapped. BeautyCategoryManager supplies the categories. Its listener rebuilds the list on
 * every update, and the callback passed to its constructor calls refresh again. The manager is
 * reset when the screen is destroyed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryManager;

/**
 * Beauty tips, opened from the more makeup page: the tip categories; a pick opens the category's
 * tip videos ({@link BeautyTipFilmActivity}). The new badges of the videos are kept per category
 * under {@link #BADGE_KEY}.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {

    /** Badge store key of the beauty tip videos (newest ids, last view times). */
    public static final String BADGE_KEY = "BeautyTip";

    private BeautyCategoryManager categoryManager;
    private LinearLayout categoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole layout is built in code: this vertical list sits inside a ScrollView, and
        // showCategories fills it.
        categoryList = new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.VERTICAL);
        ScrollView categoryPage = new ScrollView(this);
        categoryPage.addView(categoryList);
        setContentView(categoryPage);

        // The lambda reads the field only when it runs, by which time the field holds this
        // manager.
        categoryManager = new BeautyCategoryManager(this, v -> categoryManager.refresh());
        // Added before the first refresh, so the first result is drawn.
        categoryManager.addListener(this::showCategories);
        categoryManager.refresh();
    }

    private void showCategories() {
        // Views are rebuilt from scratch on each update, so repeated updates never duplicate
        // categories.
        categoryList.removeAllViews();
        for (int i = 0; i < categoryManager.getCategoryCount(); i++) {
            final BeautyCategoryItem item = categoryManager.getCategoryItem(i);
            // A null item is skipped and leaves no gap.
            if (item == null) {
                continue;
            }
            // The item view itself goes into the list; tapping it passes that item's category id
            // to the films screen.
            item.setOnClickListener(v -> showFilms(item.getCategoryItemId()));
            categoryList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void showFilms(long categoryId) {
        startActivity(new Intent(this, BeautyTipFilmActivity.class).putExtra(BeautyTipFilmActivity.EXTRA_CATEGORY_ID, categoryId));
    }

    @Override
    protected void onDestroy() {
        // Resets the manager before the activity is torn down.
        categoryManager.reset();
        super.onDestroy();
    }
}
