/*
 * Abstract base for library picker cells: a frame holding an image view that subclasses must
 * assign, plus placeholder drawables shared by every cell. The one-argument constructor loads
 * those drawables, and resetImage puts the default one back into the image view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

abstract public class ItemView extends FrameLayout
{
	protected final Context context;
	/**
	 * Static, so the latest one-argument constructor call sets these for every cell; the
	 * three-argument constructor leaves them as they were.
	 */
	protected static Drawable defaultDrawable;
	protected static Drawable badDrawable;
	protected ImageView imageView;

    public ItemView(Context context)
    {
        super(context);
		this.context = context;
		defaultDrawable = this.getResources().getDrawable(R.drawable.photo_default);
		badDrawable = this.getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		this.context = context;
	}

	public void resetImage()
	{
		imageView.setImageDrawable(defaultDrawable);
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	abstract public LibraryItem getItem();
}
