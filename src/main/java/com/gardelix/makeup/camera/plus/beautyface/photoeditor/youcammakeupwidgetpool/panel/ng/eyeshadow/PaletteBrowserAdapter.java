/*
 * Shows eye shadow palettes in a grid, one category at a time, and keeps the selection pointing at
 * a palette when rows are removed. selectCategory starts a background PaletteLoadTask that reads
 * palettes from the SkuUnit: custom ones when the category's colorCount is 0, otherwise those with
 * that many colors. The task replaces the rows on the UI thread and completes a future with true.
 * Each row's view type comes from its item (one color, two to five colors, or title), and the span
 * lookup sizes rows from the items too. removeItem recomputes the selected position by palette id
 * after a row, and possibly the my-palette title row, disappear.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PaletteBrowserAdapter extends BaseItemAdapter<PaletteBrowserAdapter.PaletteItem, PaletteBrowserAdapter.PaletteViewHolder>
{
    /**
     * Resolves resource strings through the Globals instance rather than the adapter's activity.
     */
    private static String getResourceString(final int id)
    {
        return Globals.getInstance().getString(id);
    }

    private static String getMyPaletteTitle()
    {
        // Builds the my-palette title from two string resources and a fixed limit, e.g. "<my
        // palette> (<maximum>: 100)"; removeTitleIfEmpty compares a title row against this text,
        // ignoring case.
        return getResourceString(R.string.beautifier_my_palette) + " (" + getResourceString(R.string.common_maximum) + ": 100)";
    }

    /**
     * Wraps each custom palette from the SkuUnit in a ColoredPaletteItem, keeping the store's
     * order. It runs on the load task's background thread and also from removeTitleIfEmpty via
     * isMyPaletteEmpty.
     */
    private List<PaletteItem> getUserPalettes()
    {
        final List<SkuUnit.Palette> myPalettes = skuManager.getCustomPalettes();
        final List<PaletteItem> items = new ArrayList<>();

        for (SkuUnit.Palette palette : myPalettes)
        {
            items.add(new PaletteItem.ColoredPaletteItem(palette));
        }

        return items;
    }

    /**
     * Wraps the palettes skuManager returns for this color count; only the background load calls
     * it.
     */
    private List<PaletteItem> getPalettesByColorCount(final int colorCount)
    {
        final List<PaletteItem> resultItems = new ArrayList<>();

        final List<SkuUnit.Palette> palettes = skuManager.getPalettes(SkuManager2.PERFECT_METADATA, colorCount);

        for (SkuUnit.Palette palette : palettes)
        {
            resultItems.add(new PaletteItem.ColoredPaletteItem(palette));
        }

        return resultItems;
    }

    /**
     * Reselecting the current category returns the existing future, in flight or done, without
     * reloading. A different category starts a new load and replaces pendingPalettes; any earlier
     * task is not cancelled here. Because pendingPalettes starts null, selecting UNDEFINED before
     * any other category returns null.
     */
    ListenableFuture<Boolean> selectCategory(final EyeShadowPanel.PaletteCategory category)
    {
        if (category == selectedCategory)
        {
            return pendingPalettes;
        }

        selectedCategory = category;
        pendingPalettes = loadPalettes(category);

        return pendingPalettes;
    }

    EyeShadowPanel.PaletteCategory getSelectedCategory()
    {
        return selectedCategory;
    }

    /**
     * Given to every holder on bind as its off and on drawables.
     */
    private final Drawable backgroundDrawable;
    private final Drawable overlayDrawable;

    /**
     * Source for both the custom and the color-count palette queries.
     */
    private final SkuUnit skuManager;

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new BrowserSpanSizeLookup();
    /**
     * Starts as UNDEFINED, so the first selectCategory call with a real category always loads.
     */
    private EyeShadowPanel.PaletteCategory selectedCategory = EyeShadowPanel.PaletteCategory.UNDEFINED;
    /**
     * Future of the latest load; null until the first load starts.
     */
    private ListenableFuture<Boolean> pendingPalettes;

    PaletteBrowserAdapter(
            final Activity activity,
            final Drawable backgroundDrawable,
            final Drawable overlayDrawable,
            final SkuUnit skuUnit
    )
    {
        super(activity, Arrays.asList(ViewType.values()));

        this.backgroundDrawable = backgroundDrawable;
        this.overlayDrawable = overlayDrawable;
        this.skuManager = skuUnit;
    }

    @Override
    public void onBindViewHolder(final PaletteViewHolder viewHolder, final int position)
    {
        super.onBindViewHolder(viewHolder, position);

        final PaletteItem paletteItem = getItem3(position);

        // Every setter is called on every holder. The base holder's setters do nothing, so each
        // subclass reacts only to what it overrides. setBackgrounds must run before setColors,
        // because the color preview holders build paletteView there and setColors uses it.
        viewHolder.setBackgrounds(backgroundDrawable, overlayDrawable);
        viewHolder.setTitle(paletteItem.getPaletteName());
        viewHolder.setTitleColor(paletteItem.getTitleColor());
        // Hands the holder a fresh ArrayList copy of the palette's colors.
        viewHolder.setColors(new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>(paletteItem.getPalette().getColors()));
        viewHolder.setPaletteName(paletteItem.getDownloadName());
    }

    @Override
    public final void removeItem(final int position)
    {
        String newTarget = "";
        // Read before the removal, while positions still refer to the old list.
        final boolean removingSelected = getSelectedPosition() == position;

        // When the selected palette is removed, the selection moves to the next palette (skipping a title row)
        if (removingSelected)
        {
            // e.g. rows [title, A, B] with A selected at 1: the target is B at 2. If the next row
            // is a title or past the end, getPaletteNameAt gives "" and the row after it is tried.
            newTarget = getPaletteNameAt(position + 1);

            if (TextUtils.isEmpty(newTarget))
            {
                newTarget = getPaletteNameAt(position + 2);
            }
        }
        else
        {
            // Otherwise the selected palette keeps the selection at its shifted position
            newTarget = getPaletteNameAt(getSelectedPosition());
        }

        // Targets are ids, not positions, so the id captured before the removal is found again
        // afterwards; e.g. C selected at 3 with row 1 removed is found at 2. With no selection the
        // position is -1, getPaletteNameAt maps it to "", and the selection is left untouched.
        items.remove(position);
        // This may also drop the title at 0 and shift every row again, which is why the new
        // position is looked up only after it.
        removeTitleIfEmpty();

        if (!TextUtils.isEmpty(newTarget))
        {
            final int newPositionToFocus = findPosition(newTarget);
            setSelectedPosition(newPositionToFocus);
        }
        else if (removingSelected)
        {
            // Removing the selected row when no palette follows it clears the selection.
            setSelectedPosition(-1);
        }

        // A full refresh is sent rather than a single removal notice, since the title row may also
        // be gone and the selection may have moved.
        notifyDataSetChanged();
    }

    /** The position of the palette row with this id, or -1. */
    private int findPosition(final String paletteId)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            // Title rows yield "" and never match, because callers pass only non-empty ids.
            if (paletteId.equals(getPaletteNameAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the row's palette id, or "" for an out-of-range position or a title row, so callers
     * test for emptiness instead of checking bounds and types.
     */
    private String getPaletteNameAt(final int position)
    {
        if (position >= 0 && position < getItemCount() && getItem3(position).getItemType() != ViewType.TITLE.ordinal())
        {
            return getItem3(position).getPalette().getId();
        }

        return "";
    }

    /**
     * Asks the SkuUnit, not the adapter's rows, so the answer reflects the store's custom
     * palettes.
     */
    private boolean isMyPaletteEmpty()
    {
        final List<PaletteItem> myPalettes = getUserPalettes();
        return myPalettes.isEmpty();
    }

    private void removeTitleIfEmpty()
    {
        // Row 0 is removed only when the store has no custom palettes, the list is not empty, and
        // row 0 is a title whose text equals the my-palette title, ignoring case.
        if (isMyPaletteEmpty() && !items.isEmpty() && getItem3(0).getItemType() == ViewType.TITLE.ordinal() && getItem3(0).getPaletteName().equalsIgnoreCase(getMyPaletteTitle()))
        {
            items.remove(0);
        }
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Each item decides its own type; ColoredPaletteItem maps its color count to a ViewType
        // ordinal.
        return getItem3(position).getItemType();
    }

    private ListenableFuture<Boolean> loadPalettes(final EyeShadowPanel.PaletteCategory category)
    {
        final PaletteLoadTask task = new PaletteLoadTask(this, category);
        // Runs on AsyncTask's executor; the returned future completes on the UI thread once the
        // rows are replaced.
        task.execute();
        return task.result;
    }

    /**
     * Give this to the GridLayoutManager so that span sizes follow the items.
     */
    GridLayoutManager.SpanSizeLookup getSpanSizeLookup()
    {
        return spanSizeLookup;
    }

    /**
     * Base holder whose setters do nothing; subclasses override only the setters that apply to
     * their layout.
     */
    static class PaletteViewHolder extends ColorAdapter.ColorViewHolder
    {
        public PaletteViewHolder(final View itemView)
        {
            super(itemView);
        }

        public void setBackgrounds(final Drawable off, final Drawable on)
        {
        }

        public void setTitle(final String title)
        {
        }

        public void setTitleColor(final int color)
        {
        }

        public void setColors(final List<YMKPrimitiveData.ColorPrimitive> ColorPrimitiveList)
        {
        }

        public void setPaletteName(final String name)
        {
        }

        static class TitleViewHolder extends PaletteViewHolder
        {
            private final TextView titleView = (TextView) findView(R.id.titleTextView);

            public TitleViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            public void setTitle(final String title)
            {
                // An empty title hides the text with INVISIBLE, which keeps the row's height.
                if (TextUtils.isEmpty(title))
                {
                    titleView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }

            @Override
            public void setTitleColor(final int color)
            {
                titleView.setTextColor(color);
            }
        }

        static class ColorPreviewHolder extends PaletteViewHolder
        {
            /**
             * Assigned by setBackgrounds in the subclasses and null until then, so setColors
             * depends on onBindViewHolder calling setBackgrounds first.
             */
            ColorChooserPanel paletteView;
            private final TextView nameView = (TextView) findView(R.id.colorPreviewerPaletteName);

            public ColorPreviewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            public void setPaletteName(final String name)
            {
                nameView.setText(name);
            }

            @Override
            public void setColors(final List<YMKPrimitiveData.ColorPrimitive> ColorPrimitiveList)
            {
                paletteView.setColors(ColorPrimitiveList);
            }
        }

        static class SingleColorPreviewHolder extends ColorPreviewHolder
        {
            SingleColorPreviewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            public void setBackgrounds(final Drawable off, final Drawable on)
            {
                // Builds a new chooser on each bind, tied to the single colorChooser1 view and
                // with no arrow ids.
                paletteView = new ColorChooserPanel.ColorChooserBuilder(this.itemView)
                        .setOffDrawable(off)
                        .setOnDrawable(on)
                        .setColors(ImmutableList.of(R.id.colorChooser1))
                        .setArrowIds(Collections.<Integer>emptyList())
                        .build();
            }
        }

        static class MultiColorPreviewHolder extends ColorPreviewHolder
        {
            MultiColorPreviewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            public void setBackgrounds(final Drawable off, final Drawable on)
            {
                // Differs from the single-color holder only in not passing color view ids to the
                // builder.
                paletteView = new ColorChooserPanel.ColorChooserBuilder(this.itemView)
                        .setOffDrawable(off)
                        .setOnDrawable(on)
                        .setArrowIds(Collections.<Integer>emptyList())
                        .build();
            }
        }
    }

    /**
     * The ordinals are the view type ints that items report, so the constant order matters: TITLE
     * is 0, PALETTE_SINGLE_COLOR 1, PALETTE_MULTI_COLOR 2.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PaletteViewHolder>
    {
        TITLE
                {
                    @Override
                    public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return newViewHolder(inflater, parent);
                    }

                    public PaletteViewHolder newViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                        return new PaletteViewHolder.TitleViewHolder(view);
                    }
                },
        PALETTE_SINGLE_COLOR
                {
                    @Override
                    public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return newViewHolder(inflater, parent);
                    }

                    public PaletteViewHolder newViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                        return new PaletteViewHolder.SingleColorPreviewHolder(view);
                    }
                },
        PALETTE_MULTI_COLOR
                {
                    @Override
                    public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return newViewHolder(inflater, parent);
                    }

                    public PaletteViewHolder newViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                        return new PaletteViewHolder.MultiColorPreviewHolder(view);
                    }
                }
    }

    /**
     * Defaults for a row with no palette-specific content: type -1, span 0, empty name and
     * download name, and title color 0. Subclasses override what they show.
     */
    static class PaletteItem extends ColorAdapter.ColorItem
    {
        public PaletteItem(final SkuUnit.Palette palette)
        {
            super(palette);
        }

        public int getItemType()
        {
            return -1;
        }

        public int getSpanSize()
        {
            return 0;
        }

        public String getPaletteName()
        {
            return "";
        }

        String getDownloadName()
        {
            return "";
        }

        public int getTitleColor()
        {
            return 0;
        }

        static class ColoredPaletteItem extends PaletteItem
        {
            ColoredPaletteItem(final SkuUnit.Palette palette)
            {
                super(palette);
            }

            @Override
            public int getItemType()
            {
                // e.g. 1 color gives PALETTE_SINGLE_COLOR, 3 gives PALETTE_MULTI_COLOR, and 0 or 6
                // fall through to TITLE.
                switch (getPalette().getColors().size())
                {
                    case 1:
                        return ViewType.PALETTE_SINGLE_COLOR.ordinal();
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return ViewType.PALETTE_MULTI_COLOR.ordinal();
                    default:
                        return ViewType.TITLE.ordinal();
                }
            }

            @Override
            public int getSpanSize()
            {
                // Each palette takes one grid span.
                return 1;
            }

            @Override
            String getDownloadName()
            {
                // Only palettes whose primitive's source is DOWNLOAD show a name. The cast
                // requires the palette's primitive to be a PalettePrimitive.
                final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) getPalette().getPrimitive();
                return paletteData.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD ? paletteData.getName() : "";
            }
        }
    }

    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        BrowserSpanSizeLookup()
        {
            // Lets GridLayoutManager cache span indexes instead of recomputing them on each
            // layout.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(final int position)
        {
            // An out-of-range position is logged with a Throwable, which carries the stack trace,
            // and gets span 1 instead of throwing.
            if (!isValidPosition(position))
            {
                Log.error("PaletteBrowserAdapter", "BrowserSpanSizeLookup#getSpanSize", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                return 1;
            }

            return getItem3(position).getSpanSize();
        }
    }

    /**
     * Loads one category's rows off the UI thread and holds the adapter weakly, so a pending task
     * does not keep the adapter reachable.
     */
    private static final class PaletteLoadTask extends AsyncTask<Void, Void, List<PaletteItem>>
    {
        /**
         * Completed with true only when the rows are installed; if the adapter has been collected,
         * the future is never completed.
         */
        final SettableFuture<Boolean> result = SettableFuture.create();

        private final EyeShadowPanel.PaletteCategory categoryToLoad;
        private final Reference<PaletteBrowserAdapter> adapterRef;

        private PaletteLoadTask(
                final PaletteBrowserAdapter adapter,
                final EyeShadowPanel.PaletteCategory paletteCategory
        )
        {
            adapterRef = new WeakReference<>(adapter);
            categoryToLoad = paletteCategory;
        }

        @Override
        protected List<PaletteItem> doInBackground(final Void... unused)
        {
            final PaletteBrowserAdapter adapter = adapterRef.get();

            if (adapter != null)
            {
                // A colorCount of 0 selects the user's custom palettes; any other count queries
                // palettes with that many colors.
                return categoryToLoad.colorCount == 0 ? adapter.getUserPalettes() : adapter.getPalettesByColorCount(categoryToLoad.colorCount);
            }

            // A null result when the adapter is gone; setColors then finds no adapter and does
            // nothing.
            return null;
        }

        @Override
        protected void onPostExecute(final List<PaletteItem> paletteItems)
        {
            // onPostExecute runs on the UI thread, which is where the adapter's rows are replaced.
            setColors(paletteItems);
        }

        protected void setColors(final List<PaletteItem> paletteItems)
        {
            final PaletteBrowserAdapter adapter = adapterRef.get();

            if (adapter != null)
            {
                // The adapter is looked up again, since it may have been collected while the load
                // ran.
                adapter.replaceItems(paletteItems);
                result.set(true);
            }
        }
    }
}
