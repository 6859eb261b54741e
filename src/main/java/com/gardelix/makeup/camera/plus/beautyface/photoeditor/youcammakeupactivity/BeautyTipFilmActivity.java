/*
 * Lists the films of one tip category in a ListView built in code. The category id comes from the
 * intent, or -1 when it is absent, and goes to FilmListAdapter, which loads the films. The
 * callback given to the adapter loads them again, and release ends the adapter's work in
 * onDestroy.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.ListView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.FilmListAdapter;

/**
 * The tip videos of one category (Globals.ActivityType.BeautyTipFilm), opened from the tip
 * categories with the category's id in {@link #EXTRA_CATEGORY_ID}; listed through
 * {@link FilmListAdapter}, which opens a tapped video.
 */
public class BeautyTipFilmActivity extends BaseFragmentActivity {

    public static final String EXTRA_CATEGORY_ID = "CategoryId";

    private FilmListAdapter filmAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView filmList = new ListView(this);
        setContentView(filmList);
        // The lambda reads filmAdapter only when it runs, after the field is assigned on this
        // line.
        filmAdapter = new FilmListAdapter(this, getIntent().getLongExtra(EXTRA_CATEGORY_ID, -1L), false, v -> filmAdapter.loadFilms());
        filmList.setAdapter(filmAdapter);
        filmAdapter.loadFilms();
        // Called after loading starts, so the category counts as viewed on every opening.
        filmAdapter.markCategoryViewed();
    }

    @Override
    protected void onDestroy() {
        filmAdapter.release();
        super.onDestroy();
    }
}
