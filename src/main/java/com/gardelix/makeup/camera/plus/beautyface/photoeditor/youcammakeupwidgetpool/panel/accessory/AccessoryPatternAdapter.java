/*
 * Lists accessory patterns for a fragment's RecyclerView. A leading default entry is drawn with
 * the NONE row, and each SKU pattern after it gets a PATTERN row showing a thumbnail and a name.
 * loadPatternItems builds the list on YmkDatabase.queryScheduler and swaps it into the adapter on
 * the main thread. Nothing runs until the returned Single is subscribed. Name text and visibility
 * apply only to pattern rows, because the NONE holder's name setters do nothing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class AccessoryPatternAdapter extends FragmentAdapter {
    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 sku) {
        // The base's item hook is routed to createPatternItem, so every item built through the
        // base is an AccessoryPatternItem.
        return createPatternItem(sku);
    }

    /**
     * Ordinals serve as view-type ints (NONE is 0, PATTERN is 1), matching the order of the list
     * passed to the base constructor. Reordering the constants would change which holder each type
     * creates.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createNoneHolder(inflater, parent);
            }

            public PatternViewHolder createNoneHolder(LayoutInflater inflater, ViewGroup parent) {
                // The default row uses a plain PatternViewHolder, so setTemplateName and
                // setTemplateNameVisibility are ignored for it.
                return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createPatternHolder(inflater, parent);
            }

            public PatternViewHolder createPatternHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_accessory, parent, false);
                // Pattern rows get the name-aware subclass, so names set during binding reach the
                // TextView.
                return new PatternViewHolder.TemplateNameViewHolder(itemView);
            }
        }
    }

    AccessoryPatternAdapter(Fragment fragment, RecyclerView view) {
        super(fragment, view, Arrays.asList(ViewType.values()));
    }

    /**
     * Each call makes a fresh list: the default item first, then one item per SKU in the given
     * order. For example, three SKUs give four items, with the default at index 0.
     */
    Single<List<AccessoryPatternItem>> loadPatternItems(List<SkuUnit.Pattern2> skuUnits) {
        final List<AccessoryPatternItem> items = new ArrayList<>();
        // Building runs on the database query scheduler, and results are observed on the main
        // thread, so replaceItems touches the adapter only on the UI thread.
        return Single.fromCallable((Callable<List<AccessoryPatternItem>>) () -> AccessoryPatternAdapter.this.buildPatternList(items, skuUnits))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(builtItems -> {
                    // Items are replaced only on success. An exception while building goes to the
                    // subscriber's error path, and the previous items stay in place.
                    AccessoryPatternAdapter.this.setPatternItems(builtItems);
                });
    }

    private List<AccessoryPatternItem> buildPatternList(List items, List<SkuUnit.Pattern2> skuUnits) throws Exception {
        // The default item is added before any SKU items, so it always comes first in the built
        // list.
        items.add(defaultItem);
        for (SkuUnit.Pattern2 sku : skuUnits) {
            AccessoryPatternItem item = new AccessoryPatternItem(sku);
            items.add(item);
        }
        return items;
    }

    private void setPatternItems(List<AccessoryPatternItem> items) throws Exception {
        replaceItems(items);
    }

    protected AccessoryPatternItem createPatternItem(SkuUnit.Pattern2 sku) {
        return new AccessoryPatternItem(sku);
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions holding the default item get the NONE layout. Every other position gets
        // PATTERN, which matches getPatternViewType.
        if (isDefaultItemAt(position))
            return ViewType.NONE.ordinal();
        else
            return ViewType.PATTERN.ordinal();
    }

    /** The list binds through the raw base type; its rows are routed to the typed bind below. */
    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder holder, int position) {
        // The cast holds because both enum constants create PatternViewHolder instances.
        onBindViewHolder((PatternViewHolder) holder, position);
    }

    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The item is read by adapter position. Thumbnail and name are set on every bind, so a
        // recycled row never keeps another item's values.
        AccessoryPatternItem item = (AccessoryPatternItem) getItem3(position);
        holder.setThumbnail(item.getThumbnail());
        holder.setTemplateName(item.getName());
        // An activated item hides its name when its SKU offers further options.
        boolean isNameVisible = !TextUtils.isEmpty(item.getName()) && (!holder.itemView.isActivated() ||
                !item.getPattern().getSku().hasColorOptions() && !item.getPattern().getSku().hasSizeOptions() && !item.getPattern().getSku().hasStyleOptions());
        // Example: a named item that is not activated shows its name. The same item, when
        // activated and its SKU has size options, hides it. An empty name is hidden in every case.
        holder.setTemplateNameVisibility(isNameVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds nothing beyond the constructor. It exists so this adapter's items have their own type
     * for the casts in binding.
     */
    public static class AccessoryPatternItem extends CommonPanelItems.PatternItem {
        AccessoryPatternItem(SkuUnit.Pattern2 sku) {
            super(sku);
        }
    }

    static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {

        PatternViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Left empty on purpose so rows without a name view, such as the NONE row, accept the call
         * and do nothing.
         */
        public void setTemplateName(String templateName) {

        }

        public void setTemplateNameVisibility(int visibility) {

        }

        private static final class TemplateNameViewHolder extends PatternViewHolder {

            private final TextView nameView;

            TemplateNameViewHolder(View itemView) {
                super(itemView);
                // The name view is found by id in the pattern layout. setTemplateNameVisibility
                // checks it for null before use.
                nameView = (TextView) itemView.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setTemplateName(String templateName) {
                nameView.setText(templateName);
            }

            @Override
            public void setTemplateNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    protected int getItemLayoutRes() {
        // Matches the layout that the PATTERN view type inflates.
        return R.layout.item_pattern_accessory;
    }
}
