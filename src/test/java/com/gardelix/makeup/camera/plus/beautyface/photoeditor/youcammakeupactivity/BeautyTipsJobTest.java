package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 25: the beauty tips page lists the built-in tip categories (no server here), and picking one
 * opens its tip videos list.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipsJobTest {

    @Test
    public void builtInCategoriesShowAndOpenTheirVideos() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyTipCategoryActivity.class);
        ActivityController<BeautyTipCategoryActivity> controller = Robolectric.buildActivity(BeautyTipCategoryActivity.class, intent).setup();
        BeautyTipCategoryActivity activity = controller.get();

        List<BeautyCategoryItem> tiles = new ArrayList<>();
        for (int i = 0; i < 100 && tiles.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            collect(activity.getWindow().getDecorView(), tiles);
            if (tiles.isEmpty()) {
                Thread.sleep(50);
            }
        }
        assertEquals(7, tiles.size());
        List<String> names = new ArrayList<>();
        for (BeautyCategoryItem tile : tiles) {
            names.add(nameOf(tile));
        }
        assertTrue(names.toString(), names.contains("Hot Makeups"));
        assertTrue(names.toString(), names.contains("Party"));

        BeautyCategoryItem hot = tiles.get(names.indexOf("Hot Makeups"));
        assertEquals(20003L, hot.getCategoryItemId());
        hot.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView films = find(activity.getWindow().getDecorView(), ListView.class);
        ScrollView categories = find(activity.getWindow().getDecorView(), ScrollView.class);
        assertEquals(View.VISIBLE, films.getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        assertTrue(activity.getSharedPreferences("new_badge", 0).contains(BeautyTipCategoryActivity.BADGE_KEY + "_20003"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, films.getVisibility());
        assertEquals(View.VISIBLE, categories.getVisibility());
        controller.pause().stop().destroy();
    }

    private static String nameOf(BeautyCategoryItem tile) {
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof TextView) {
                return ((TextView) tile.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static void collect(View view, List<BeautyCategoryItem> out) {
        if (view instanceof BeautyCategoryItem) {
            out.add((BeautyCategoryItem) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
