/*
 * Displays one notice entry by inflating its layout into itself and exposing setters for the date,
 * version and feature text and for a new badge. expand and collapse show or hide the feature text
 * and switch the arrows to match. After either call exactly one of the two arrows is visible, with
 * the up arrow paired with expanded text and the down arrow with collapsed text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.Objects;

public class NoticeGridItem extends RelativeLayout
{
    /**
     * Kept because initViews gets the inflater service through this context.
     */
    protected final Context context;

    private View newIconView;
    private ImageView arrowUpView;
    private ImageView arrowDownView;
    private TextView dateView;
    private TextView versionView;
    private TextView featureView;

    public NoticeGridItem(Context context) {
        super(context);
        // The context is stored before initViews, which depends on it.
        this.context = context;
        initViews();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same order as the other constructor: store the context, then inflate.
        this.context = context;
        initViews();
    }

    protected void initViews() {
        // Inflating with this view as root attaches the layout under this RelativeLayout, so the
        // lookups below search its new children.
        View view = Objects.requireNonNull((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notice_grid_item, this);

        // bind views
        newIconView = view.findViewById(R.id.NoticeItemNewIcon);
        arrowUpView = view.findViewById(R.id.NoticeItemArrowUp);
        arrowDownView = view.findViewById(R.id.NoticeItemArrowDown);
        dateView = view.findViewById(R.id.NoticeItemDate);
        versionView = view.findViewById(R.id.NoticeItemVersion);
        featureView = view.findViewById(R.id.NoticeItemFeature);
    }

    public void showArrowUp() {
        // The two arrows are exclusive: one is VISIBLE and the other is GONE, so the hidden one
        // takes no space.
        this.arrowUpView.setVisibility(VISIBLE);
        this.arrowDownView.setVisibility(GONE);
    }

    public void showArrowDown() {
        this.arrowUpView.setVisibility(GONE);
        this.arrowDownView.setVisibility(VISIBLE);
    }

    /** Shows the notice's feature text, with the arrow that folds it up. */
    public void expand() {
        featureView.setVisibility(VISIBLE);
        showArrowUp();
    }

    /** Hides the feature text, with the arrow that opens it. */
    public void collapse() {
        featureView.setVisibility(GONE);
        showArrowDown();
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility) {
        newIconView.setVisibility(visibility);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    public void setVersion(String version) {
        versionView.setText(version);
    }


    public void setFeature(String feature) {
        featureView.setText(feature);
    }
}
