/*
 * Provides two vendor-list adapters over one item model. Live lays vendors out as fixed-size grid
 * pages padded with hidden placeholders. Edit builds a flat list with an optional leading perfect
 * entry and luxury entries styled separately. Both pass their SkuStyle list through
 * arrangeVendors, which puts vendors named in VendorConfig first in that configured order and the
 * rest after them by name, then hand the wrapped items to replaceItems. Each adapter passes its
 * ViewType enum to the base constructor and answers getItemViewType with an ordinal of it, and
 * Live reads every position through toGridIndex while Edit uses list indices directly.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CustomerLogoFetcher;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VendorConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class SkuVendorAdapter extends ItemListAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.VendorHolder> {

    /**
     * Page geometry is fixed when the class is initialized: spanCount and pageSize are static and
     * read the consultation settings once, so a later change of mode or brand layout does not
     * reach them. paddedCount is per instance and sizes each page to the vendors given.
     */
    static class Live extends SkuVendorAdapter {
        private static final int spanCount = spanCountForMode();
        private static final int pageSize = pageSizeForMode();
        /**
         * A single shared placeholder that getItemViewType recognises by identity, so padding must
         * add this exact instance.
         */
        private static final VendorItem dummyItem = new VendorItem(new SkuStyle("", -1L, "", ""));
        private final int paddedCount;

        /**
         * Vendor layout 1 gives four columns; any other layout, or consultation mode turned off,
         * gives three.
         */
        private static int spanCountForMode() {
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                return ConsultationModeUnit.getCurrentBrand().getVendorLayout() == 1 ? 4 : 3;
            }

            return 3;
        }

        /**
         * Paired with spanCountForMode: layout 1 gives one row of 4, otherwise two rows of 3 make
         * a page of 6.
         */
        private static int pageSizeForMode() {
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                return ConsultationModeUnit.getCurrentBrand().getVendorLayout() == 1 ? 4 : 6;
            }

            return 6;
        }

        @Override
        public final void onBindViewHolder(final VendorHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.bind(getItem(position), false);
            // The checkmark test compares the adapter position with getSelectedPosition, so
            // selection is tracked in grid positions, not in raw list indices.
            holder.setCheckmarkVisible(position == getSelectedPosition());
        }

        @Override
        public int getItemViewType(final int position) {
            // The ordinal is the view type, so the enum order must stay as it is passed to the
            // base constructor through values().
            return (getItem(position) != dummyItem ? ViewType.VENDOR : ViewType.DUMMY).ordinal();
        }

        @Override
        public int indexOfVendor(final String vendorName) {
            // Searches by adapter position through getItem, so the result is a grid position that
            // can be passed back to getItem, unlike the raw index the base version returns.
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).getVendor().getDisplayName().equals(vendorName)) {
                    return i;
                }
            }
            return -1;
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<VendorHolder> {
            VENDOR {
                @Override
                public LiveVendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live, parent, false);
                    return new LiveVendorHolder(view, parent);
                }
            },
            DUMMY {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                            .inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live, parent, false);
                    // The placeholder inflates the same layout as a vendor cell and then hides its
                    // root with GONE.
                    root.setVisibility(View.GONE);
                    return new LiveVendorHolder(root, parent);
                }
            }
        }

        public Live(Activity activity, List<SkuStyle> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            // With at least a full page of vendors, each page holds pageSize cells. Otherwise the
            // only page is the vendor count rounded up to whole rows, with at least one row.
            // Example: span 3 and 4 vendors give ceil(4/3) = 2 rows, so 6 cells; no vendors give
            // max(0, 3) = 3.
            if (vendors.size() >= pageSize) {
                paddedCount = pageSize;
            } else {
                paddedCount = Math.max(spanCount * (int) Math.ceil((double) vendors.size() / spanCount), spanCount);
            }
            populateItems(vendors);
        }

        private void populateItems(List<SkuStyle> vendors) {
            // Reorders the caller's list in place, so that list must be modifiable. Its size does
            // not change, so the paddedCount computed earlier still fits.
            arrangeVendors(vendors);
            List<VendorItem> items = new ArrayList<>();
            for (SkuStyle vendor : vendors) {
                items.add(new VendorItem(vendor));
            }
            // Fill the last page with hidden placeholders
            final int paddingSize = (paddedCount - (vendors.size() % paddedCount)) % paddedCount;
            // Example: paddedCount 6 and 8 vendors give (6 - 2) % 6 = 4 placeholders, so 12 items
            // in two pages. For an exact multiple, (6 - 0) % 6 = 0, and the outer modulo is what
            // makes that no padding.
            for (int i = 0; i < paddingSize; i++) {
                items.add(dummyItem);
            }
            replaceItems(items);
        }

        // Maps a position in the grid to the index in the item list, page by page
        public int toGridIndex(int index) {
            // Within a page, positions run up each column starting from the bottom row. With span
            // 3 and 6 per page (2 rows), positions 0 to 5 map to list indices 3, 0, 4, 1, 5, 2,
            // and each later page adds 6. This relies on paddedCount being a whole number of rows.
            int page = index / paddedCount;
            int row = paddedCount / spanCount;
            int rel = index % paddedCount;
            return page * paddedCount + spanCount * (row - 1 - (rel % row)) + rel / row;
        }

        @Override
        public VendorItem getItem(final int position) {
            // Every positional read goes through the grid mapping; getRawItem is the way to read
            // by plain list index.
            return getRawItem(toGridIndex(position));
        }

        public int getSpanCount() {
            return spanCount;
        }

        public int getPageCount() {
            return pageCount();
        }

        public int pageCount() {
            // The division has no remainder when the count is the padded list, since populateItems
            // pads it to a multiple of paddedCount.
            return getItemCount() / paddedCount;
        }

        public int rowsPerPage() {
            return paddedCount / spanCount;
        }

        static class LiveVendorHolder extends VendorHolder {

            private final ImageView imageView;
            private final TextView textView;

            LiveVendorHolder(View itemView, ViewGroup recyclerView) {
                super(itemView);
                // Field initializers, layoutListener among them, have already run once super
                // returns, so applyWidth can register that listener here, before any bind.
                applyWidth(recyclerView);
                imageView = (ImageView) findView(R.id.sku_vendor_image);
                textView = (TextView) findView(R.id.sku_vendor_text);
            }

            @Override
            public void bind(VendorItem vendor, boolean showDivider) {
                if (itemView != null) {
                    // 显性寫一道Button屬性
                    itemView.setContentDescription(vendor.getVendor().getDisplayName() + Globals.getInstance().getString(R.string.accessibility_button));
                }
                // Prefers the series logo, looked up only when the vendor has a code, and falls
                // back to the customer logo looked up by vendor id. nonNullOrEmpty keeps a null
                // path from reaching the File constructor, which throws NullPointerException on
                // null.
                final File vendorImage = firstExistingFile(
                        !TextUtils.isEmpty(vendor.getVendor().getCode()) ? nonNullOrEmpty(
                                CustomerLogoFetcher.getSkuSeriesImagePath(CustomerLogoFetcher.SkuSeriesType.CONSULTATION,
                                        vendor.getVendor().getCode(), QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSeriesLogoKey())) : "",
                        nonNullOrEmpty(CustomerLogoFetcher.getImagePath
                                (CustomerLogoFetcher.Type.CONSULTATION, vendor.getVendor().getId(), QuickLaunchPreferenceHelper
                                        .QuickLaunchSettings2.getCustomerLogoKey()))
                );
                // Exactly one of text and logo is visible at a time. INVISIBLE rather than GONE
                // keeps the cell's layout the same either way.
                textView.setVisibility(vendorImage == null ? View.VISIBLE : View.INVISIBLE);
                imageView.setVisibility(vendorImage == null ? View.INVISIBLE : View.VISIBLE);
                if (vendorImage != null) {
                    ActivityImageLoader.displayImage(imageView, vendorImage.getPath());
                } else {
                    textView.setText(vendor.getVendor().name);
                }
            }

            /**
             * The primary path is checked first, so a series logo wins over a customer logo when
             * both files exist; null means neither file exists.
             */
            private static File firstExistingFile(String primary, String fallback) {
                File primaryFile = new File(primary);
                File fallbackFile = new File(fallback);
                if (primaryFile.exists()) {
                    return primaryFile;
                } else if (fallbackFile.exists()) {
                    return fallbackFile;
                } else {
                    return null;
                }
            }

            final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int olfLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom
                ) {
                    // The listener removes itself before calling applyWidth, so it runs once per
                    // registration, and applyWidth registers it again if the width is still zero.
                    v.removeOnLayoutChangeListener(this);
                    applyWidth(v);
                }
            };

            void applyWidth(View recyclerView) {
                // A zero width means the parent has not been laid out yet, so sizing waits for its
                // next layout change. Otherwise each cell takes an equal share of the inner width:
                // a parent 1080 wide with 30 padding on each side gives (1080 - 60) / 3 = 340 for
                // three columns, and integer division drops any remainder.
                if (recyclerView.getWidth() == 0) {
                    recyclerView.addOnLayoutChangeListener(layoutListener);
                } else {
                    RecyclerView.LayoutParams wlp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                    wlp.width = (recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight()) / spanCount;
                    itemView.setLayoutParams(wlp);
                }
            }

            private static String nonNullOrEmpty(String s) {
                return s == null ? "" : s;
            }
        }

        /**
         * These use the static pageSize, not the per-instance paddedCount: with pageSize 6, index
         * 6 starts page 1 and index 11 is in page 1.
         */
        public static boolean isPageStart(int index) {
            return index % pageSize == 0;
        }

        public static int pageOf(int index) {
            return index / pageSize;
        }

    }

    /**
     * luxuryCustomerIds is static and shared by all Edit instances. Each constructor clears and
     * reloads it before building items, and partitionByLuxury reads it.
     */
    static class Edit extends SkuVendorAdapter {
        static List<Long> luxuryCustomerIds = new ArrayList<>();
        private final String luxuryIdsKey = "luxuryCustomerIds";

        private void loadLuxuryIds() {
            final JSONObject cache = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
            // A missing cache leaves the id list empty, so every vendor counts as regular in
            // partitionByLuxury.
            if (cache == null) {
                return;
            }
            try {
                // org.json's getJSONArray throws JSONException when the key is absent or does not
                // hold an array; that is logged below and nothing is loaded.
                final JSONArray jsonArray = cache.getJSONArray(luxuryIdsKey);
                if (jsonArray == null || jsonArray.length() <= 0) {
                    return;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries are read through toString, so numeric and string ids both parse. A
                    // non-numeric entry throws NumberFormatException, which is not a JSONException
                    // and so leaves this method.
                    final String s = jsonArray.get(i).toString();
                    luxuryCustomerIds.add(Long.valueOf(Long.parseLong(s)));
                }
            } catch (JSONException e) {
                Log.error("getLuxuryBrands", "error: " + e);
            }
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<VendorHolder> {
            PERFECT {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_perfect, parent, false);
                    return new VendorHolder(view);
                }
            },
            LUXURY {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_luxury, parent, false);
                    return new VendorHolder(view);
                }
            },
            VENDOR {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor, parent, false);
                    return new VendorHolder(view);
                }
            }
        }

        @Override
        public final void onBindViewHolder(final VendorHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // Every row except the last shows a divider; with 5 items, that is positions 0 to 3.
            final boolean showDivider = position < getItemCount() - 1;
            holder.bind(getRawItem(position), showDivider);
        }

        @Override
        public VendorItem getItem(final int position) {
            return getRawItem(position);
        }

        @Override
        public int getItemViewType(final int position) {
            final VendorItem item = getRawItem(position);
            // The item's subclass chooses the row layout: perfect and luxury items get their own
            // layouts, and anything else gets the plain vendor layout.
            if (item instanceof PerfectVendorItem) {
                return ViewType.PERFECT.ordinal();
            } else if (item instanceof LuxuryVendorItem) {
                return ViewType.LUXURY.ordinal();
            } else {
                return ViewType.VENDOR.ordinal();
            }
        }

        private void buildItems(Collection<SkuStyle> vendors) {
            ArrayList<SkuStyle> luxuryVendors = new ArrayList<>();
            ArrayList<SkuStyle> regularVendors = new ArrayList<>();
            List<VendorItem> items = new ArrayList<>();
            final List<String> orderedVendorNames = VendorConfig.getInstance().getBrands();
            final List<String> luxuryVendorNames = VendorConfig.getInstance().getLuxuryBrands();
            // With a configured brand order, luxury is judged by display name against
            // VendorConfig's luxury list, and luxury items stay interleaved in the arranged order.
            // Without that order, the ids from loadLuxuryIds put luxury vendors before regular
            // ones, each group sorted by name. Either way, any perfect item comes first.
            if (!CollectionUtils.isEmpty(orderedVendorNames)) {
                // Reorders the caller's collection in place; the else branch leaves it untouched.
                arrangeVendors(vendors);
                items.addAll(Edit.perfectItems());
                for (SkuStyle skuStyle : vendors) {
                    if (luxuryVendorNames.contains(skuStyle.getDisplayName())) {
                        items.add(new LuxuryVendorItem(skuStyle));
                    } else {
                        items.add(new VendorItem(skuStyle));
                    }
                }
            } else {
                partitionByLuxury(vendors, luxuryVendors, regularVendors);
                items.addAll(Edit.perfectItems());
                items.addAll(luxuryItems(luxuryVendors));
                items.addAll(SkuVendorAdapter.Edit.vendorItems(regularVendors));
            }
            replaceItems(items);
        }

        /**
         * Each vendor is checked against the loaded ids until the first match. The break means a
         * vendor is added once even if its id appears twice among them.
         */
        private static void partitionByLuxury(Iterable<SkuStyle> vendors, List<SkuStyle> luxurys, List<SkuStyle> regulars) {
            for (SkuStyle vendor : vendors) {
                boolean isLuxury = false;
                for (Long lid : luxuryCustomerIds) {
                    if (vendor.getId() == lid.longValue()) {
                        luxurys.add(vendor);
                        isLuxury = true;
                        break;
                    }
                }
                if (!isLuxury) {
                    regulars.add(vendor);
                }
            }
            sortByName(luxurys);
            sortByName(regulars);
        }

        /**
         * Returns at most one item. In consultation mode the current brand decides; otherwise
         * exclusive mode or a video consultation suppresses it.
         */
        private static Collection<VendorItem> perfectItems() {
            Collection<VendorItem> items = new ArrayList<>();
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                if (ConsultationModeUnit.getCurrentBrand().isPerfectVendorVisible()) {
                    items.add(new PerfectVendorItem(SkuStyle.DEFAULT));
                }
            } else {
                if (ExclusiveModeUnit.isActive()) {
                    return items;
                }

                if (VideoConsultationUtility.isVideoConsultation()) {
                    return items;
                }

                items.add(new PerfectVendorItem(SkuStyle.DEFAULT));
            }

            return items;
        }

        private static Collection<VendorItem> luxuryItems(Iterable<SkuStyle> vendors) {
            Collection<VendorItem> items = new ArrayList<>();
            for (SkuStyle vendor : vendors) {
                items.add(new LuxuryVendorItem(vendor));
            }
            return items;
        }

        private static Collection<VendorItem> vendorItems(Iterable<SkuStyle> vendors) {
            Collection<VendorItem> items = new ArrayList<>();
            for (SkuStyle vendor : vendors) {
                items.add(new VendorItem(vendor));
            }
            return items;
        }

        public Edit(Activity activity, List<SkuStyle> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            // Order matters here: the shared id list is cleared and refilled before buildItems
            // reads it through partitionByLuxury.
            luxuryCustomerIds.clear();
            loadLuxuryIds();
            buildItems(vendors);
        }
    }

    static class VendorHolder extends HolderTypeFactory.TriggerEvent {

        /**
         * These initializers run right after super(itemView) returns. nameView may be null, as the
         * guard on defaultTypeface allows, but bind uses both views unchecked, and
         * LiveVendorHolder overrides bind without calling it.
         */
        final TextView nameView = (TextView) findView(R.id.skuItemVendorName);
        final View dividerView = findView(R.id.skuVendorItemBottomDivider);
        final Typeface defaultTypeface;
        final View checkmarkView;

        VendorHolder(View itemView) {
            super(itemView);
            // Saved so that bind can restore the layout's own typeface when a recycled holder that
            // showed a bold luxury name is reused for another vendor.
            defaultTypeface = nameView != null ? nameView.getTypeface() : null;
            checkmarkView = findView(R.id.checkmarkIcon);
        }

        public void bind(final VendorItem vendor, final boolean showDivider) {
            nameView.setText(vendor.getVendor().getDisplayName());
            nameView.setTypeface(isLuxuryItem(vendor) ? Typeface.DEFAULT_BOLD : defaultTypeface);
            dividerView.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
        }

        private boolean isLuxuryItem(final VendorItem vendor) {
            // Bold needs both a luxury item and an activated item view; a luxury row that is not
            // activated keeps the default typeface.
            return vendor instanceof LuxuryVendorItem && itemView.isActivated();
        }

        void setCheckmarkVisible(final boolean visible) {
            if (checkmarkView != null) {
                // GONE rather than INVISIBLE, so a hidden checkmark takes no space; layouts
                // without the icon skip this step.
                checkmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public abstract VendorItem getItem(final int position);

    final VendorItem getVendorItem(int position) {
        // Goes through getItem, so in Live the result is grid-mapped.
        return getItem(position);
    }

    final VendorItem getRawItem(int position) {
        // Reads by plain list index without Live's grid remapping, which is what Edit and the
        // results of toGridIndex expect.
        return getItem3(position);
    }

    public int indexOfVendor(final String vendorName) {
        // Returns a raw list index, or -1 when no display name matches; with duplicate names the
        // first match wins.
        for (int i = 0; i < getItemCount(); i++) {
            if (getRawItem(i).getVendor().getDisplayName().equals(vendorName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getStyle and getVendor return the same SkuStyle.
     */
    static class VendorItem implements ItemListAdapter.ListItem {
        private final SkuStyle vendor;

        VendorItem(SkuStyle vendor) {
            this.vendor = vendor;
        }

        public SkuStyle getStyle() {
            return vendor;
        }

        public SkuStyle getVendor() {
            return vendor;
        }

    }

    /**
     * PerfectVendorItem and LuxuryVendorItem carry no data of their own and exist so that Edit can
     * choose row layouts with instanceof.
     */
    private static class PerfectVendorItem extends VendorItem {
        PerfectVendorItem(SkuStyle vendor) {
            super(vendor);
        }
    }

    private static class LuxuryVendorItem extends VendorItem {
        LuxuryVendorItem(SkuStyle vendor) {
            super(vendor);
        }
    }

    /**
     * Vendors named in the configuration come first, in its order, and the rest follow sorted
     * case-insensitively by name. Example: configured order [B, A] with vendors C, A, B, d gives
     * B, A, C, d.
     */
    static void arrangeVendors(Collection<SkuStyle> vendors) {
        final List<SkuStyle> orderedVendors = new ArrayList<>();
        final List<SkuStyle> unorderedVendors = new ArrayList<>();
        final List<String> orderedNames = VendorConfig.getInstance().getBrands();

        for (SkuStyle vendor : vendors) {
            if (orderedNames.contains(vendor.getDisplayName())) {
                orderedVendors.add(vendor);
            } else {
                unorderedVendors.add(vendor);
            }
        }
        // The collection is cleared and refilled, so it must be mutable, and callers see the new
        // order in their own list.
        vendors.clear();
        List<SkuStyle> sorted = sortByExplicitOrder(orderedVendors, orderedNames);
        SkuVendorAdapter.sortByName(unorderedVendors);
        vendors.addAll(sorted);
        vendors.addAll(unorderedVendors);
    }


    static void sortByName(List<SkuStyle> vendors) {
        // The comparison ignores case, and Collections.sort is stable, so names that differ only
        // by case keep their incoming order.
        java.util.Collections.sort(
                vendors,
                new Comparator<SkuStyle>() {
                    @Override
                    public int compare(final SkuStyle lval, final SkuStyle rval) {
                        return lval.getDisplayName().compareToIgnoreCase(rval.getDisplayName());
                    }
                }
        );
    }

    private static List<SkuStyle> sortByExplicitOrder(List<SkuStyle> vendors, List<String> order) {
        // Only vendors whose names are in order are passed here, because the Ordering.explicit
        // comparator throws on a value it was not given. A duplicate name in order makes
        // Ordering.explicit itself throw IllegalArgumentException, while two vendors with the same
        // display name simply compare equal.
        return Ordering.explicit(order)
                .onResultOf(new Function<SkuStyle, String>() {
                                @Override
                                public String apply(SkuStyle vendor) {
                                    return vendor.getDisplayName();
                                }
                            }
                ).immutableSortedCopy(vendors);
    }

    /**
     * The constructor is private, so only the nested Live and Edit classes can extend this
     * adapter.
     */
    private SkuVendorAdapter(Activity activity, List<? extends HolderTypeFactory.PaletteViewType<VendorHolder>> types) {
        super(activity, types);
    }

}
