package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The "more makeup" page opened from the launcher: the makeup categories that can be downloaded.
 * Back returns to the launcher, which closed itself when it opened this page.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {

    private static final String TAG = "MoreMakeupActivity";

    /** The kind of content this page lists, for the new-item badges. */
    public static final String MAKEUP_TYPE = "makeup";
    /** Cache key of the category id map the makeup tree publishes. */
    public static final String ID_MAP_KEY = "MoreMakeupActivity.ID_MAP";
    /** Content version of the category list this build understands, sent with tree requests. */
    public static volatile int categoryContentVersion = 1;

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);

        addDisposable(Single.fromCallable(() -> new ArrayList<>(CategoryDao.queryAll(YmkDatabase.readableDatabase())))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCategories, t -> Log.error(TAG, "query categories", t)));
    }

    private void showCategories(Collection<CategoryItem> categories) {
        list.removeAllViews();
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (CategoryItem category : categories) {
            TextView entry = new TextView(this);
            entry.setText(category.getName());
            entry.setPadding(padding, padding, padding, padding);
            list.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void handleBackPressed() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
