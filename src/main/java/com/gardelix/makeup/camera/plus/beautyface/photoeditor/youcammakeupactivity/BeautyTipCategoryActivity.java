package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.FilmListAdapter;

/**
 * Beauty tips: the tip categories, and the tip videos of the category the user picks. The new
 * badges of the videos are kept per category under {@link #BADGE_KEY}.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {

    /** Badge store key of the beauty tip videos (newest ids, last view times). */
    public static final String BADGE_KEY = "BeautyTip";

    private BeautyCategoryManager categoryManager;
    private ScrollView categoryPage;
    private LinearLayout categoryList;
    private ListView filmList;
    private FilmListAdapter filmAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryList = new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.VERTICAL);
        categoryPage = new ScrollView(this);
        categoryPage.addView(categoryList);
        filmList = new ListView(this);
        filmList.setVisibility(View.GONE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(categoryPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        root.addView(filmList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        setContentView(root);

        categoryManager = new BeautyCategoryManager(this, v -> categoryManager.refresh());
        categoryManager.addListener(this::showCategories);
        categoryManager.refresh();
    }

    private void showCategories() {
        categoryList.removeAllViews();
        for (int i = 0; i < categoryManager.getCategoryCount(); i++) {
            final BeautyCategoryItem item = categoryManager.getCategoryItem(i);
            if (item == null) {
                continue;
            }
            item.setOnClickListener(v -> showFilms(item.getCategoryItemId()));
            categoryList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void showFilms(long categoryId) {
        releaseFilms();
        filmAdapter = new FilmListAdapter(this, categoryId, false, v -> filmAdapter.loadFilms());
        filmList.setAdapter(filmAdapter);
        filmAdapter.loadFilms();
        filmAdapter.markCategoryViewed();
        categoryPage.setVisibility(View.GONE);
        filmList.setVisibility(View.VISIBLE);
    }

    private void releaseFilms() {
        if (filmAdapter != null) {
            filmAdapter.release();
            filmAdapter = null;
        }
    }

    @Override
    public void handleBackPressed() {
        if (filmList.getVisibility() == View.VISIBLE) {
            releaseFilms();
            filmList.setVisibility(View.GONE);
            categoryPage.setVisibility(View.VISIBLE);
            return;
        }
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseFilms();
        categoryManager.reset();
        super.onDestroy();
    }
}
