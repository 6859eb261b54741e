/*
 * Shows hair-dye colours as circular swatches, each a Glide-loaded texture over a shared
 * circle-cropped background. setColors replaces the whole list, then prepares the colours'
 * textures and refreshes the items once that completes. addColors appends colours with new ids and
 * tracks them as pending, so removePendingColors can take back just those. setSelected or
 * setNoneSelected picks which of the two backgrounds every swatch draws, read from currentBitmap
 * at bind time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class HairDyeColorAdapter extends BaseItemAdapter<HairDyeColorAdapter.HairDyeColorItem, HairDyeColorAdapter.HairDyeColorViewHolder>
{

    /**
     * Circle-cropped copies of the fg and bg drawables, made once in the constructor; normalBitmap
     * is for the unselected look, selectedBitmap for the selected one.
     */
    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;
    private List<HairDyeColorItem> colors = new ArrayList<>();
    /**
     * Items appended by addColors since the last setColors or removePendingColors.
     */
    private Collection<HairDyeColorItem> pendingColors = new ArrayList<>();
    /**
     * Stays null until setSelected or setNoneSelected is first called.
     */
    private Bitmap currentBitmap;

    HairDyeColorAdapter(final Activity c,
                     final Drawable fg,
                     final Drawable bg)
    {
        super(c, Arrays.asList(ViewType.values()));
        this.normalBitmap = toCircleBitmap(fg);
        this.selectedBitmap = toCircleBitmap(bg);
    }

    int indexOfColor(final int id)
    {
        // Linear scan of the adapter's current items by colour id; returns -1 when none matches.
        for (int i = 0, size = getItemCount(); i < size; i++)
        {
            if (getItem3(i).getColorId() == id)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final HairDyeColorViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);

        holder.bindItem(this, getItem3(position));
    }

    @Override
    public int getItemViewType(final int position)
    {
        // There is a single view type, so every position gets a COLOR holder.
        return ViewType.COLOR.ordinal();
    }

    public void setColors(final Iterable<YMKPrimitiveData.ColorPrimitive> colors)
    {
        List<HairDyeColorItem> items = new ArrayList<>();
        for (YMKPrimitiveData.ColorPrimitive color : colors)
        {
            items.add(new HairDyeColorItem(color));
        }
        this.colors = items;
        // A full replacement starts a new base list, so earlier pending additions are forgotten
        // rather than left for removal.
        pendingColors.clear();
        replaceItems(this.colors);
        Log.info("HairDyeColorAdapter", "setColors, colorSize:" + this.colors.size());
        // colors is iterated a second time here, so it must be an Iterable that can be walked
        // twice. Items are refreshed on the main thread once preparation completes, and a failure
        // goes to the shared error consumer.
        prepareColorTextures(colors).subscribe(this::notifyItemsChanged, RxSchedulers.ERROR_CONSUMER);
    }

    void addColors(Collection<YMKPrimitiveData.ColorPrimitive> c)
    {
        if (CollectionUtils.isEmpty(c))
        {
            return;
        }

        for (YMKPrimitiveData.ColorPrimitive color : c)
        {
            // An id already among the adapter's items is skipped.
            if (indexOfColor(color.getId()) < 0)
            {
                HairDyeColorItem item = new HairDyeColorItem(color);
                pendingColors.add(item);
                colors.add(item);
            }
        }
        // Only items from this call are added; earlier pending items are already in the list.
        replaceItems(colors);
    }

    void removePendingColors()
    {
        if (CollectionUtils.isEmpty(pendingColors))
        {
            return;
        }

        // Takes back only the pending items; for example, after setColors with three colours and
        // addColors adding two, the list returns to the three.
        colors.removeAll(pendingColors);
        pendingColors.clear();
        replaceItems(colors);
    }

    public void setSelected(boolean selected)
    {
        // The chosen bitmap applies to every swatch, so all items are rebound.
        currentBitmap = selected ? selectedBitmap : normalBitmap;
        notifyItemsChanged();
    }

    /** With the palette's "none" entry chosen, the colors are drawn unselected. */
    void setNoneSelected(boolean noneSelected)
    {
        setSelected(!noneSelected);
    }

    private static io.reactivex.Completable prepareColorTextures(final Iterable<YMKPrimitiveData.ColorPrimitive> colors)
    {
        // Completes on the main thread when VenusHelper has prepared the colours; the emitted
        // value is discarded.
        return VenusHelper.getInstance().prepareColors(colors).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    private static Bitmap toCircleBitmap(final Drawable drawable)
    {
        return toCircleBitmap(Bitmaps.toBitmap(drawable));
    }

    private static Bitmap toCircleBitmap(final Bitmap input)
    {
        // The output has the input's size, and ARGB_8888 gives it the alpha channel the
        // transparent corners need.
        final Bitmap output = Bitmaps.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

        final Paint paint = PaintUtils.newPaint();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(output);

        paint.setColor(Color.BLACK);
        // The black oval fills the whole bounds and marks the area to keep; for a 100 x 80 input
        // it is an ellipse touching all four edges.
        canvas.drawOval(new RectF(0, 0, input.getWidth(), input.getHeight()), paint);
        // SRC_IN keeps the input's pixels only where the oval already has alpha, so everything
        // outside it stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(input, 0, 0, paint);
        canvas.setBitmap(null);

        return output;
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<HairDyeColorViewHolder>
    {
        COLOR
                {
                    @Override
                    public HairDyeColorViewHolder createViewHolder(
                            final LayoutInflater store, final ViewGroup parent)
                    {
                        return createColorViewHolder(store, parent);
                    }

                    public HairDyeColorViewHolder createColorViewHolder(final LayoutInflater store,
                                                                        final ViewGroup parent)
                    {
                        // Inflates with the parent's context and attachToRoot false, so the item
                        // view is not added to its parent here.
                        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_chooser_hair_dye, parent, false);
                        return new HairDyeColorViewHolder(itemView);
                    }
                },
    }

    static class HairDyeColorViewHolder extends BaseViewHolder
    {
        private final ImageView colorTexture;

        public HairDyeColorViewHolder(View itemView)
        {
            super(itemView);
            colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
        }

        /**
         * Clears the old image first so a recycled holder doesn't show the previous swatch while
         * the new one loads; the swatch lies on the adapter's current (selected or normal) look.
         */
        void bindItem(HairDyeColorAdapter adapter, HairDyeColorItem item)
        {
            colorTexture.setImageBitmap(null);
            colorTexture.setBackground(new BitmapDrawable(colorTexture.getResources(), adapter.currentBitmap));
            YMKPrimitiveData.ColorPrimitive color = item.getColor();
            // Glide ties the load to the adapter's activity lifecycle, and into replaces any
            // earlier request on this view. The URL is resolved from the colour value together
            // with its texture.
            Glide.with(adapter.getActivity())
                    .load(ColorUrlResolver.resolve(color.getColor(), color.getTexture()))
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                    .into(colorTexture);
        }
    }

    static class HairDyeColorItem extends BaseItem
    {
        private ColorPrimitive color;

        public HairDyeColorItem(ColorPrimitive color)
        {
            // Keeps its own ColorPrimitive, built from the argument through the copy constructor.
            this.color = new ColorPrimitive(color);
        }

        public ColorPrimitive getColor()
        {
            return color;
        }

        public int getColorId()
        {
            // The id that indexOfColor and addColors use to spot duplicates.
            return color.getId();
        }
    }
}
