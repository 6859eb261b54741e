/*
 * Builds one category's store page from intent extras. onCreate reads the category id, type and
 * name, then lays out a scrolling vertical list that holds a title and, unless the intent hides
 * it, a NEW label. Back either starts LauncherActivity and finishes, or just finishes, depending
 * on a flag in the intent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;

/**
 * The store page of one download category (accessories, face paint...), opened from a panel's
 * "more" button. The category comes in the intent; back returns to the launcher unless the
 * caller asked to come back to itself.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {

    public static final String KEY_CATEGORY_ID = "KEY_EXTRA_DOWNLOAD_CATEGORY_ID";
    public static final String KEY_CATEGORY_NAME = "KEY_EXTRA_DOWNLOAD_CATEGORY_NAME";
    public static final String KEY_CATEGORY_TYPE = "KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE";
    public static final String KEY_BACK_TO_MAIN = "KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN";
    public static final String KEY_HIDE_TOP_NEW_TAB = "KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB";

    protected long categoryId;
    protected CategoryType categoryType;
    protected LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing id falls back to -1, and a missing type extra leaves categoryType null.
        categoryId = intent.getLongExtra(KEY_CATEGORY_ID, -1L);
        categoryType = (CategoryType) intent.getSerializableExtra(KEY_CATEGORY_TYPE);
        String name = intent.getStringExtra(KEY_CATEGORY_NAME);
        setTitle(name);

        // A ScrollView takes a single child, so every row goes into content rather than straight
        // into the scroll view.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        TextView title = new TextView(this);
        title.setText(name);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The NEW label shows by default; only an explicit true for KEY_HIDE_TOP_NEW_TAB drops it.
        if (!intent.getBooleanExtra(KEY_HIDE_TOP_NEW_TAB, false)) {
            TextView newTab = new TextView(this);
            newTab.setText("NEW");
            content.addView(newTab);
        }
    }

    @Override
    public void handleBackPressed() {
        // This defaults to true, so a caller that sets no flag gets the launcher started, while
        // false only finishes, returning to whatever screen lies underneath.
        if (getIntent().getBooleanExtra(KEY_BACK_TO_MAIN, true)) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        }
        finish();
    }
}
