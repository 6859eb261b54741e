/*
 * Builds its two children in code: a center-cropped image that fills the tile, and a white label
 * centered over it. The label is added second so it draws on top. The tile keeps the id of the
 * category it shows, which is -1 when it shows none. reset returns the tile to that empty state so
 * a list can reuse the view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** A category tile of the beauty tips page: the category's banner with its name over it. */
public class BeautyCategoryItem extends FrameLayout {
    private final ImageView thumbnail;
    private final TextView name;
    /**
     * -1 marks a tile bound to no category.
     */
    private long categoryItemId = -1;

    public BeautyCategoryItem(Context context) {
        super(context);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(long id) {
        categoryItemId = id;
    }

    public void setCategoryName(String text) {
        name.setText(text);
    }

    public void setThumbnail(int resId) {
        thumbnail.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail.setImageBitmap(bitmap);
    }

    /**
     * Only the label gets the shadow. setShadowLayer takes the color last, so the arguments are
     * reordered here.
     */
    public void setShadow(int color, float radius, float dx, float dy) {
        name.setShadowLayer(radius, dx, dy, color);
    }

    /** Empties the tile for another category. */
    public void reset() {
        categoryItemId = -1;
        // The image is cleared as well, so a reused tile shows no banner from the previous
        // category.
        thumbnail.setImageDrawable(null);
        name.setText("");
    }
}
