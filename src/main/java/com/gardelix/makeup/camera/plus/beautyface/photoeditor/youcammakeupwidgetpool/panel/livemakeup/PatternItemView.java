/*
 * A checkable RelativeLayout cell for pattern lists. It inflates whatever layout getLayoutId
 * returns, and subclasses change the look by overriding it. The cell finds its image view and
 * new-icon view in that layout, and its checked state is its selected state. PatternItemData
 * copies a pattern primitive's id, path, source type and new flag for adapters to bind.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.pf.ymk.model.YMKPrimitiveData;

public class PatternItemView extends RelativeLayout implements Checkable {
    protected ImageView imageView;
    private View newIconView;

    public PatternItemView(Context context) {
        super(context);
        // init runs inside the constructor and calls the overridable getLayoutId, so an override
        // cannot rely on subclass fields, which are not yet assigned at that point.
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this);

        // Either lookup gives null if the inflated layout lacks that id, and the binding methods
        // check for it.
        imageView = (ImageView) findViewById(R.id.panel_beautify_template_button_image);
        newIconView = findViewById(R.id.panel_beautify_template_new_icon);
    }

    public void bindImage(@NonNull ActivityImageLoader imageLoader, @NonNull String path) {
        if (imageView != null) {
            // The old bitmap is cleared first, so a reused view does not show the previous pattern
            // while the new one loads.
            imageView.setImageBitmap(null);
            imageLoader.displayUrl(path, imageView);
        }
    }

    public void setNewIconVisible(boolean visible) {
        if (newIconView != null) {
            // GONE, not INVISIBLE, so a hidden icon takes no layout space.
            newIconView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // The checked state is stored as the selected state, so isChecked and toggle read and flip
        // that same flag.
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    protected int getLayoutId() {
        return R.layout.item_live_pattern;
    }

    public static class PatternItemData {
        public final String id;
        public final String path;
        public final YMKPrimitiveData.SourceType sourceType;
        public boolean isNew;
        /** Whether the item is checked in its list. */
        public boolean selected;


        /**
         * Id, path and source type are fixed when the object is built, while isNew and selected
         * stay writable afterwards.
         */
        public PatternItemData(YMKPrimitiveData.PatternPrimitive patternPrimitive) {
            this.id = patternPrimitive.getId();
            this.path = patternPrimitive.getPath();
            this.sourceType = patternPrimitive.getSourceType();
            this.isNew = patternPrimitive.isNew();
        }
    }
}
