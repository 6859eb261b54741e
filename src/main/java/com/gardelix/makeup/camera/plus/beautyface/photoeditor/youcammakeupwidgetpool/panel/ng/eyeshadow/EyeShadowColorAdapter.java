/*
 * Shows eye-shadow colours as a list of swatches, each drawn by a view from a mask bitmap and a
 * colour value. The constructor turns the plain and gloss drawables into oval-clipped bitmaps and
 * starts with the plain one. It then loads the eye-shadow colours on an I/O thread and passes them
 * to the base adapter on the main thread. setUseGloss switches which mask every row gets, and
 * onBindViewHolder pairs that mask with the row's colour.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ImageUtils;
import com.pf.common.utility.PaintUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.NailColorView;

final class EyeShadowColorAdapter extends BaseItemAdapter<EyeShadowColorAdapter.ColorItem, EyeShadowColorAdapter.ColorViewHolder> {
    /**
     * Both masks are built once in the constructor; setUseGloss only switches currentMask between
     * them.
     */
    private final Bitmap plainMask;
    private final Bitmap glossMask;
    /**
     * Filled by the async load and then handed to replaceItems; setItem writes into it by index.
     */
    private final List<ColorItem> items = new ArrayList<>();
    /**
     * Starts as the plain mask, so rows bound before setUseGloss is called use that mask.
     */
    private Bitmap currentMask;

    public EyeShadowColorAdapter(Activity activity, Drawable normalMask, Drawable shimmerMask) {
        super(activity, Arrays.asList(ViewType.values()));
        plainMask = toMaskBitmap(normalMask);
        glossMask = toMaskBitmap(shimmerMask);
        currentMask = plainMask;
        // Runs last, so both masks and currentMask are set before the loaded rows can bind.
        loadColors();
    }

    /**
     * Builds one ColorItem per EYE_SHADOW colour from PanelDataCenter on the io scheduler and
     * delivers the list on the main thread. Errors go to an empty consumer, so a failed load
     * leaves the list as it was.
     */
    private Disposable loadColors() {
        return Single.fromCallable(new Callable<List<ColorItem>>() {
            @Override
            public List<ColorItem> call() throws Exception {
                List<ColorItem> items = new ArrayList<>();
                for (YMKPrimitiveData.ColorPrimitive color : PanelDataCenter.getColorsForMode(BeautyMode.EYE_SHADOW)) {
                    items.add(new ColorItem(color));
                }
                return items;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ColorItem>>() {
                    @Override
                    public void accept(final List<ColorItem> items) throws Exception {
                        // addAll appends, so any items already in the list stay ahead of the
                        // loaded ones.
                        EyeShadowColorAdapter.this.items.addAll(items);
                        replaceItems(EyeShadowColorAdapter.this.items);
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Compares the exact int colour and returns the first match, or -1 when none matches,
     * including before the load finishes.
     */
    public int indexOfColor(int color) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItem3(i).getColorValue() == color) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // Base binding runs first; the mask and colour are applied after it.
        super.onBindViewHolder(holder, position);
        ColorItem item = getItem3(position);
        holder.setMask(currentMask, item.getColorValue());
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, and its ordinal is the index of COLOR in the
        // ViewType.values() list given to super.
        return ViewType.COLOR.ordinal();
    }

    /**
     * Returns the replaced item and throws IndexOutOfBoundsException for an index outside the
     * list.
     */
    public ColorItem setItem(int index, ColorItem item) {
        return items.set(index, item);
    }

    public void setUseGloss(boolean useGloss) {
        currentMask = useGloss ? glossMask : plainMask;
        // Rows that are already bound only pick up the new mask when they rebind, which this
        // notification triggers.
        notifyItemsChanged();
    }

    static class ColorItem extends BaseItemAdapter.BaseItem {
        private final YMKPrimitiveData.ColorPrimitive color;

        public ColorItem(YMKPrimitiveData.ColorPrimitive color) {
            this.color = new YMKPrimitiveData.ColorPrimitive(color);
        }

        public int getColorValue() {
            return color.getColorValue();
        }
    }

    static class ColorViewHolder extends BaseItemAdapter.BaseViewHolder {
        private final NailColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (NailColorView) itemView.findViewById(R.id.colorView);
        }

        public void setMask(Bitmap mask, int color) {
            colorView.setMaskColor(mask, color);
        }
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                // attachToRoot is false because the RecyclerView attaches the row itself; the
                // parent is passed only for layout params.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_eye_shadow, viewGroup, false);
                return new ColorViewHolder(view);
            }
        }
    }

    private static Bitmap toMaskBitmap(Drawable mask) {
        Bitmap bitmap = Bitmaps.toBitmap(mask);
        return toCircleMask(bitmap);
    }

    // Clips the source bitmap to an oval filling its bounds.
    private static Bitmap toCircleMask(Bitmap src) {
        // The mask matches the source size, so a 100x60 source gives a 100x60 result with an
        // ellipse inside it and transparent corners.
        Bitmap mask = Bitmaps.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = PaintUtils.newPaint();

        Canvas canvas = new Canvas();
        canvas.setBitmap(mask);
        // Only the oval's alpha matters here; with SRC_IN the black fill is replaced by source
        // pixels wherever the oval is opaque.
        p.setColor(Color.BLACK);

        RectF rectF = new RectF(0, 0, src.getWidth(), src.getHeight());
        canvas.drawOval(rectF, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, p);
        // Detaches the bitmap so the Canvas no longer draws into the returned mask.
        canvas.setBitmap(null);
        return mask;
    }
}
