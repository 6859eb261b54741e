/*
 * List adapter of eyebrow patterns for live makeup. loadItems walks the keys collected for
 * EYE_BROW mode and looks up each pattern in PanelDataCenter. It keeps only patterns that exist
 * and whose feature status is available. getView reuses convertView when one is given, binds the
 * image path and new flag, and tags the view with its position.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

class LiveEyebrowPatternAdapter extends EyeShadowPanelAdapter {

    public LiveEyebrowPatternAdapter(@NonNull Activity activity) {
        // The mode is fixed to EYE_BROW, and loadItems uses it to collect pattern keys.
        super(activity, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount() {
        // This reports two view types, the ORIGINAL and PATTERN constants.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports PATTERN, so getView builds PatternView on the item_live_pattern
        // layout.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        PatternItemView view;
        if (convertView != null) {
            view = (PatternItemView) convertView;
        } else if (viewType == ViewType.ORIGINAL.ordinal()) {
            view = new OriginalPatternView(mContext);
        } else {
            view = new PatternView(mContext);
        }

        view.setTag(position);
        view.bindImage(controller, getItemAt(position).path);
        view.setNewIconVisible(getItemAt(position).isNew);
        return view;
    }

    @Override
    protected void loadItems() {
        // The mode keys are looked up in order, so the displayed order follows collectKeysForMode.
        List<String> ids = collectKeysForMode(this.mode);

        for (int i = 0; i < ids.size(); i++) {
            YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPatternPrimitive(ids.get(i));

            // Missing and unavailable patterns are skipped, so positions can differ from key
            // indices: if the second of three keys is unavailable, the third key shows at position
            // 1.
            if (pattern != null && pattern.getFeatureStatus().isAvailable()) {
                items.add(new PatternItemView.PatternItemData(pattern));
            }
        }
    }

    private static class OriginalPatternView extends PatternItemView {
        public OriginalPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eyebrow_original_pattern;
        }
    }

    private static class PatternView extends PatternItemView {
        public PatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_pattern;
        }
    }

    /**
     * The constants' ordinals serve as the list's view type ids.
     */
    enum ViewType {
        ORIGINAL,
        PATTERN
    }
}
