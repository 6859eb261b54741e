/*
 * List adapter for eye-contact patterns that puts a "none" pattern entry at position 0, ahead of
 * the items the base class loads. getView gives position 0 the null-pattern layout and every later
 * position the regular pattern layout. It reuses convertView when one is given. Each view is
 * tagged with its position and bound to its item's image path and new flag.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class LiveEyeContactPatternAdapter extends EyeShadowPanelAdapter {

    public LiveEyeContactPatternAdapter(@NonNull Activity activity, @NonNull BeautyMode mode) {
        super(activity, mode);
    }

    @Override
    protected void loadItems() {
        // The "none" entry is added before super.loadItems, so it lands at index 0;
        // getItemViewType depends on that index.
        this.items.add(NullPatternView.NULL_PATTERN);
        super.loadItems();
    }

    @Override
    public int getViewTypeCount() {
        // This reports two view types, NULL and PATTERN, so the list keeps recycled views apart by
        // type.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ViewType.NULL.ordinal() : ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        PatternItemView view;
        if (convertView != null) {
            // A recycled view comes from the same view type as this position, so its layout
            // already matches and only the bindings are refreshed.
            view = (PatternItemView) convertView;
        } else if (viewType == ViewType.NULL.ordinal()) {
            view = new NullPatternView(mContext);
        } else {
            view = new PatternView(mContext);
        }

        // Each view is tagged with its current position, and the tag is set again on reuse.
        view.setTag(position);
        view.bindImage(controller, getItemAt(position).path);
        view.setNewIconVisible(getItemAt(position).isNew);
        return view;
    }

    private static class NullPatternView extends PatternItemView {
        /**
         * A single shared entry made from PatternPrimitive.NONE stands for "no pattern".
         */
        public static final PatternItemData NULL_PATTERN = new PatternItemData(YMKPrimitiveData.PatternPrimitive.NONE);

        public NullPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }

    private static class PatternView extends PatternItemView {

        public PatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_pattern;
        }
    }

    enum ViewType {
        NULL,
        PATTERN,
    }
}
