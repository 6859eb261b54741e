/*
 * Builds one row of the share list: both constructors store the context and inflate the share-item
 * layout into this RelativeLayout, so a new instance already holds its child views and needs no
 * further setup.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.Objects;

public class ShareItemView extends RelativeLayout {
    protected final Context context;

    @SuppressWarnings("unused")
    public ShareItemView(Context context) {
        super(context);
        this.context = context;
        this.initView();
    }

    @SuppressWarnings("unused")
    public ShareItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initView();
    }

    /**
     * Called from both constructors after the context field is assigned, because inflation reads
     * that field.
     */
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views to this layout; requireNonNull
        // turns a missing inflater service into an immediate NullPointerException.
        Objects.requireNonNull(inflater).inflate(R.layout.view_item_share, this);
    }
}
