/*
 * A vertical stack of a center-cropped thumbnail, a description line and a right-aligned "NEW"
 * label that starts hidden. The cell keeps the id of its film, -1 when it shows none. The grey
 * placeholder stands in for the thumbnail after clearThumbnail or reset. reset puts every part
 * back to its starting state so the list can reuse the cell.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A film cell of the beauty tips list: thumbnail, description and a "new" mark. */
public class FilmThumbnailView extends LinearLayout {
    /**
     * Static, so the same placeholder instance is set on every cell.
     */
    private static final Drawable DEFAULT_THUMBNAIL = new ColorDrawable(0xFFCCCCCC);

    private final ImageView thumbnail;
    private final TextView description;
    private final TextView newBadge;
    /**
     * -1 until setFilmId is called; reset sets it back to -1.
     */
    private long filmId = -1;

    public FilmThumbnailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        description = new TextView(context);
        addView(description, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        newBadge = new TextView(context);
        newBadge.setText("NEW");
        newBadge.setGravity(Gravity.END);
        newBadge.setVisibility(View.GONE);
        addView(newBadge, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The image shown while a thumbnail loads or when it can't. */
    public static Drawable getDefaultThumbnail() {
        return DEFAULT_THUMBNAIL;
    }

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    /**
     * Returns the image view itself, so callers can load a picture into it directly.
     */
    public ImageView getThumbnailView() {
        return thumbnail;
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setNewBadgeVisible(boolean visible) {
        newBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears only the thumbnail; the id, text and badge stay as they are.
     */
    public void clearThumbnail() {
        thumbnail.setImageDrawable(DEFAULT_THUMBNAIL);
    }

    public void clearDescription() {
        description.setText("");
    }

    /** Empties the cell for another film. */
    public void reset() {
        filmId = -1;
        // The thumbnail goes back to the placeholder, not to an empty image.
        thumbnail.setImageDrawable(DEFAULT_THUMBNAIL);
        description.setText("");
        newBadge.setVisibility(View.GONE);
    }
}
