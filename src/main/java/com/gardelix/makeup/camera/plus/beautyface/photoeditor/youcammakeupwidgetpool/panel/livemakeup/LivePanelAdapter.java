/*
 * Base adapter for live makeup color panels. Position 0 is a none item, and position n (n >= 1)
 * shows palette n-1, whose id and first color sit at index n-1 of itemKeys and colors; these two
 * lists grow together only through addPanel. The constructor reads the palettes for a mode and
 * grid, lets addPanelsForMode append the applied palette, then records each one with addPanel. An
 * optional bitmap from loadImage is scaled to the item size on layout and drawn on every color
 * item.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class LivePanelAdapter extends FileObj
{
    /** Color panel item key list */
    final List<String> itemKeys;

    /** First color of each panel item */
    final List<YMKPrimitiveData.ColorPrimitive> colors;

    /**
     * One bitmap shared by all color items; replaced by loadImage and by rescaling in the layout
     * listener.
     */
    protected Bitmap image;

    /**
     * Width the image was last scaled to; 0 forces a rescale on the next layout.
     */
    private int lastWidth;

    private boolean itemsEnabled;

    /** Panel items */
    final List<YMKPrimitiveData.PalettePrimitive> panels;

    @Override
    public Object getItem(final int position)
    {
        return getColor(position);
    }

    public void loadImage(final String fileName)
    {
        if (fileName == null)
        {
            return;
        }

        InputStream is = null;

        try
        {
            if (fileName.indexOf("assets://") == 0)
            {
                is = new BufferedInputStream(mContext.getAssets().open(fileName.substring(9)));
                image = BitmapFactory.decodeStream(is);
            }
            else
            {
                image = BitmapFactory.decodeFile(fileName);
            }

            // Reset only after a load without IOException, so the new bitmap is scaled on the next
            // layout; on an IOException both image and lastWidth keep their old values.
            lastWidth = 0;
        }

        catch (final IOException e)
        {
            Log.error("BeautyToolPanelItemAdapter", e.toString());
        }

        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }

                catch (final IOException e)
                {
                    Log.error("BeautyToolPanelItemAdapter", e.toString());
                }
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return itemsEnabled;
    }

    String getItemKey(final int position)
    {
        // Shifts by one past the none item: position 0 gives null, position n gives itemKeys[n-1].
        return itemKeys != null && position > 0 ? itemKeys.get(position - 1) : null;
    }

    LivePanelAdapter(final Context context, final BeautyMode beautyMode, final int grid)
    {
        super(context);
        itemsEnabled = true;
        itemKeys = new ArrayList<>();
        colors = new ArrayList<>();
        // Obtain panels
        panels = PanelDataCenter.getPalettes(beautyMode, grid);
        // Runs a subclass override before the subclass constructor body, so that override sees the
        // subclass fields still unset.
        addPanelsForMode(panels, beautyMode);
        for (final YMKPrimitiveData.PalettePrimitive panel : panels)
        {
            addPanel(panel);
        }
    }

    LivePanelAdapter(final Context context, final BeautyMode beautyMode)
    {
        // Uses grid 1.
        this(context, beautyMode, 1);
    }

    protected void addPanelsForMode(List<YMKPrimitiveData.PalettePrimitive> panels, BeautyMode mode)
    {

        String panelId = EffectManager.getInstance().getPaletteGuid(mode);
        // Adds the palette applied through EffectManager when it is not keyed yet and exists,
        // unless a listed palette already has the same colors.
        if (!itemKeys.contains(panelId) && PanelDataCenter.hasPalette(panelId))
        {
            YMKPrimitiveData.PalettePrimitive panel = PanelDataCenter.getPalette(panelId);
            List<YMKPrimitiveData.ColorPrimitive> panelColors = PanelDataCenter.getPaletteColors(panel);
            for (YMKPrimitiveData.PalettePrimitive p : panels)
            {
                // Each listed palette's colors are compared with the selected palette's colors; any
                // match stops the add so the palette is not listed twice.
                if (SkuUnit.hasSameColors(PanelDataCenter.getPaletteColors(p), p.getColorCount(), panelColors,
                        panel.getColorCount()))
                {
                    return;
                }
            }
            panels.add(panel);
        }
    }

    void addPanel(final YMKPrimitiveData.PalettePrimitive p)
    {
        final List<YMKPrimitiveData.ColorPrimitive> panelColors = PanelDataCenter.getPaletteColors(p);
        // A palette with no colors gets a ColorPrimitive(0) placeholder so itemKeys and colors
        // keep the same length.
        final YMKPrimitiveData.ColorPrimitive color = !panelColors.isEmpty() ? panelColors.get(0) : new YMKPrimitiveData.ColorPrimitive(0);
        itemKeys.add(p.getId());
        colors.add(color);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        final ApplyImageStateTask boundItem;
        if (view != null)
        {
            boundItem = (ApplyImageStateTask) view;
        }
        else
        {
            boundItem = new ApplyImageStateTask(mContext);

            // This setup runs only when a view is created. getItemViewType keeps the none view and
            // the color views in separate recycling pools, so a recycled view passed in always
            // matches its position's kind.
            if (position == 0)
            {
                boundItem.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            }
            else
            {
                boundItem.addOnLayoutChangeListener(
                        new View.OnLayoutChangeListener()
                        {
                            @Override
                            public void onLayoutChange(final View view,
                                    final int left, final int top,
                                    final int right, final int bottom,
                                    final int oldLeft, final int oldTop,
                                    final int oldRight, final int oldBottom)
                            {
                                if (image == null)
                                {
                                    return;
                                }

                                // Rescale the image to the item's size
                                if (lastWidth != view.getWidth())
                                {
                                    // Scaling only when the width changes avoids rescaling on
                                    // every layout pass. For example, a 200 px bitmap laid out at
                                    // 96 px is scaled once, then reused while the width stays 96.
                                    image = Bitmap.createScaledBitmap(image, view.getWidth(), view.getHeight(), true);
                                    lastWidth = view.getWidth();
                                }

                                bindImage(boundItem, position);
                            }
                        });
            }
        }

        // The none item gets no color or image.
        if (position == 0)
        {
            return boundItem;
        }

        boundItem.setColor(getColor(position));
        bindImage(boundItem, position);
        return boundItem;
    }

    /**
     * Hook for subclasses; the base version ignores position and draws the shared image when one
     * is loaded.
     */
    protected void bindImage(final ApplyImageStateTask boundItem, final int position)
    {
        if (image != null)
        {
            boundItem.setImage(image);
        }
    }

    @Override
    public int getCount()
    {
        // One more than colors for the none item, e.g. 4 palettes give 5 positions.
        return (colors != null) ? (colors.size() + 1) : 0;
    }

    public YMKPrimitiveData.ColorPrimitive getColor(final int position)
    {
        return colors != null && position > 0 ? colors.get(position - 1) : null;
    }

    /** SKU of the palette at the position; null for "none" or a position outside the list. */
    public String getSkuGuid(final int position)
    {
        final String key = position >= 0 && position < getCount() ? getItemKey(position) : null;
        if (key == null)
        {
            return null;
        }
        // Linear search by id; the first palette with that id supplies the SKU.
        for (final YMKPrimitiveData.PalettePrimitive panel : panels)
        {
            if (key.equals(panel.getId()))
            {
                return panel.getSkuGuid();
            }
        }
        return null;
    }


    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Type 0 is the none item and type 1 every color item, matching the two view types below.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
}
