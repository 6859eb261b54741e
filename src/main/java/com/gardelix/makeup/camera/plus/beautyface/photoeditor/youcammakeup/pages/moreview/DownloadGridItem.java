/*
 * Lays out two parts vertically. The top part is a frame of the given pixel size holding the
 * center-cropped image, with the lock icon pinned to the top-end corner over it. Below it is a
 * single-line, centered name of the same width. bind fills all three at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One downloaded item of a grid: its image over its name, with a lock mark while it is locked. */
public class DownloadGridItem extends LinearLayout {
    /** What the grid shows. */
    public enum LayoutType {
        /**
         * LOOK is the only value.
         */
        LOOK
    }

    private final ImageView imageView;
    private final ImageView lockView;
    private final TextView nameView;

    public DownloadGridItem(Context context, int width, int height) {
        super(context);
        setOrientation(VERTICAL);
        FrameLayout imageFrame = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageFrame.addView(imageView, new FrameLayout.LayoutParams(width, height));
        lockView = new ImageView(context);
        lockView.setImageResource(android.R.drawable.ic_lock_lock);
        imageFrame.addView(lockView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(imageFrame, new LayoutParams(width, height));
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setSingleLine(true);
        addView(nameView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public void bind(String imagePath, String name, boolean locked) {
        // Decodes the whole file at full size on the calling thread. A path that can't be decoded
        // gives null, which clears the image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        nameView.setText(name);
        // The lock sits inside the FrameLayout over the image, so hiding it with GONE doesn't move
        // the image or the name.
        lockView.setVisibility(locked ? VISIBLE : GONE);
    }
}
