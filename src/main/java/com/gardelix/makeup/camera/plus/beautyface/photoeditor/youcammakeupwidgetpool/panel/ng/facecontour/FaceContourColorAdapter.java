/*
 * Shows a row of colour swatches. Each swatch is drawn by a NailColorView as its colour painted
 * through an oval mask cut from one of the two drawables given at construction. setColors turns
 * colour primitives into items and replaces the list, and binding pairs the current mask with each
 * item's colour. setHighlighted swaps the mask that later binds use, and setActiveColorValid can
 * force every row to show as unselected; both refresh all rows. getPositionOfColor maps a colour
 * value back to its row.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.NailColorView;

final class FaceContourColorAdapter extends BaseItemAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder>
{

    /**
     * Oval-clipped mask built from the normal drawable; rows get it while the adapter is not
     * highlighted.
     */
    private final Bitmap normalMask;
    /**
     * Oval-clipped mask built from the highlight drawable; rows get it after setHighlighted(true).
     */
    private final Bitmap highlightMask;

    /**
     * Starts as the normal mask, so rows bound before setHighlighted is called use that mask.
     */
    private Bitmap currentMask;

    /**
     * One swatch. The constructor and the setter both make their own ColorPrimitive with the copy
     * constructor, so the item never holds the caller's object.
     */
    static class ColorItem extends BaseItemAdapter.BaseItem {
        private ColorPrimitive colorData;

        public ColorItem(final ColorPrimitive colorPrimitive)
        {
            colorData = new ColorPrimitive(colorPrimitive);
        }

        public int getColor()
        {
            return colorData.getColor();
        }

        public void setColorData(final ColorPrimitive colorData)
        {
            this.colorData = new ColorPrimitive(colorData);
        }
    }

    public FaceContourColorAdapter(Activity activity, Drawable normalDrawable, Drawable highlightDrawable) {
        super(activity, Arrays.asList(ViewType.values()));
        normalMask = toMaskBitmap(normalDrawable);
        highlightMask = toMaskBitmap(highlightDrawable);
        currentMask = normalMask;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single COLOR type, whose ordinal 0 matches the one-entry type list
        // passed to the base constructor.
        return ViewType.COLOR.ordinal();
    }

    static class ColorViewHolder extends BaseViewHolder {

        private final NailColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (NailColorView) itemView.findViewById(R.id.colorView);
        }

        public void bindBitmap(Bitmap b, int color) {
            colorView.setMaskColor(b, color);
        }
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_face_contour, parent, false);
                return new ColorViewHolder(view);
            }
        };
    }

    /**
     * When false, each bind clears the row's selection, so no swatch shows as selected.
     */
    private boolean activeColorValid = true;

    public void setColors(Iterable<ColorPrimitive> colors) {
        List<ColorItem> list = new ArrayList<>();
        for (ColorPrimitive color : colors) {
            list.add(new ColorItem(color));
        }
        replaceItems(list);

        Log.debug("FaceContourColorAdapter", "setColors, colorSize:" + list.size());
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // Base binding runs first, so the deselect below overrides any selection it sets.
        super.onBindViewHolder(holder, position);
        ColorItem item = getItem3(position);
        holder.bindBitmap(currentMask, item.getColor());
        if (!activeColorValid) {
            holder.setItemSelected(false);
        }
    }

    /** An invalid active colour is not shown as selected. */
    public void setActiveColorValid(boolean valid) {
        // Only a real change of the flag refreshes the rows.
        if (activeColorValid != valid) {
            activeColorValid = valid;
            notifyItemsChanged();
        }
    }

    public void setHighlighted(boolean isHighlighted) {
        // There is no change check here, so each call swaps the mask and rebinds every row.
        currentMask = (isHighlighted)?highlightMask:normalMask;
        notifyItemsChanged();
    }

    private static Bitmap toMaskBitmap(Drawable drawable) {
        Bitmap src = Bitmaps.toBitmap(drawable);
        return createOvalMask(src);
    }

    private static Bitmap createOvalMask(Bitmap src) {
        // The result matches the source size. For example, a 100x60 source gives a 100x60 bitmap
        // holding a 100x60 ellipse, with its corners left transparent.
        Bitmap result = Bitmaps.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = PaintUtils.newPaint();
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, src.getWidth(), src.getHeight()), paint);

        // Keep only the part of the source that lies inside the oval.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        // Detaches the result so this canvas no longer draws into it.
        canvas.setBitmap(null);
        return result;
    }

    /**
     * Compares each item's colour int with colorId in a linear scan and returns the first matching
     * position, or -1 when nothing matches or the list is empty.
     */
    public int getPositionOfColor(int colorId) {
        int size = getItemCount();
        for (int i = 0; i < size; ++i) {
            ColorItem item = getItem3(i);
            if (item.getColor() == colorId) {
                return i;
            }
        }
        return -1;
    }
}
