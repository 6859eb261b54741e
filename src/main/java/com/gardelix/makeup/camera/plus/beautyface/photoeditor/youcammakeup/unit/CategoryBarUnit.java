/*
 * Fills a looping text bar with the subclass's categories and reports selections. The category
 * list is fetched once in the constructor. bindCategories then turns each entry into an
 * upper-cased label, configures the loop view and installs a listener. The listener maps the
 * chosen position back to the same list and calls onCategorySelected, and for user picks only it
 * sends a tab-change event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.IdParser;

import java.util.ArrayList;
import java.util.List;

import w.TextLoopView;

public abstract class CategoryBarUnit {
    private final TextLoopView loopView;
    private final View categoryBar;
    /**
     * Same order as the labels, so a loop view position indexes this list directly.
     */
    private final List<CategoryBarUnit.CategoryItem> categories;

    public CategoryBarUnit(View editView) {
        this.categoryBar = editView.findViewById(R.id.editingCategoryBar);
        this.categoryBar.setVisibility(View.VISIBLE);
        this.loopView = (TextLoopView) editView.findViewById(R.id.categoryLoopView);
        // getCategories runs inside this constructor, before any subclass field initializers, so
        // it must not rely on subclass fields.
        this.categories = this.getCategories();
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public CategoryBarUnit bindCategories() {
        List<String> categoryNames = new ArrayList<>();
        Resources res = Globals.getAppContext().getResources();
        for (CategoryBarUnit.CategoryItem item : categories) {
            // Labels are upper-cased with the locale from IdParser, not the default locale.
            categoryNames.add(res.getString(item.stringResId).toUpperCase(IdParser.getLocale()));
        }
        this.loopView.setCategoryList(categoryNames);
        // The display count may be fractional; it is rounded to the nearest int, so 4.5 becomes 5
        // and 4.4 becomes 4.
        this.loopView.setDisplayCount(Math.round(this.getDisplayCount()));
        this.loopView.setSelectedIndex(this.getDefaultIndex());
        this.loopView.setNormalColor(Color.BLACK);
        this.loopView.setHighlightColor(Color.parseColor("#F23B77"));
        this.loopView.setTypeface(Typeface.SANS_SERIF);
        this.loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int position, boolean animFinish, boolean fromUser) {
                CategoryBarUnit.CategoryItem category = categories.get(position);
                onCategorySelected(category, fromUser);
                if (fromUser) {
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB).setTab(toTabName(category.stringResId)).send();
                }

            }
        });
        this.loopView.invalidate();
        return this;
    }

    /**
     * Maps a category label resource to an analytics tab name; any id not listed here falls back
     * to the pattern tab.
     */
    private final String toTabName(int resId) {
        String value = FeatureTabUnit.FeatureTab.PATTERN.getValue();
        if (resId == R.string.blush_category_color || resId == R.string.lipstick_category_color
                || resId == R.string.eyeliner_category_color || resId == R.string.eye_color_category_color
                || resId == R.string.general_category_color) {
            value = FeatureTabUnit.FeatureTab.COLOR.getValue();
        } else if (resId == R.string.lipstick_category_texture) {
            value = FeatureTabUnit.FeatureTab.TEXTURE.getValue();
        } else if (resId == R.string.eye_shadow_category_palette || resId == R.string.general_category_palette) {
            value = FeatureTabUnit.FeatureTab.PALETTE.getValue();
        } else if (resId == R.string.eyelashes_category_eyelashes) {
            value = FeatureTabUnit.FeatureTab.EYELASHES.getValue();
        } else if (resId == R.string.eyelashes_category_mascara) {
            value = FeatureTabUnit.FeatureTab.MASCARA.getValue();
        }
        return value;
    }

    protected abstract float getDisplayCount();

    protected abstract int getDefaultIndex();

    protected abstract List<CategoryBarUnit.CategoryItem> getCategories();

    /**
     * Hook called on every index change, whether it came from the user or not; does nothing by
     * default.
     */
    protected void onCategorySelected(CategoryBarUnit.CategoryItem categoryItem, boolean userSelected) {
    }

    public static class CategoryItem {
        public final int stringResId;

        public CategoryItem(int stringResId) {
            this.stringResId = stringResId;
        }
    }
}
