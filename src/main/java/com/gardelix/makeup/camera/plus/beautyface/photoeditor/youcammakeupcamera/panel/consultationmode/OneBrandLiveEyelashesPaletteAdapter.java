/*
 * Fills the eyelash color picker in consultation mode. setItems turns the unit's palettes into
 * ColorItems, puts the default "none" item first and replaces the adapter's items with the result.
 * getItemViewType sends the default item to the NONE layout and every other item to COLOR, and
 * both layouts are wrapped in EyelashViewHolder. On each bind, the holder gets a thumbnail found
 * through a database query and panel data for the item's palette, along with its name, which is
 * hidden when empty, and its selection state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

class OneBrandLiveEyelashesPaletteAdapter extends ColorPickerAdapter<ColorItem, OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder> {
    OneBrandLiveEyelashesPaletteAdapter(Activity act) {
        // values() gives NONE ordinal 0 and COLOR ordinal 1, which are the numbers that
        // getItemViewType returns.
        super(act, Arrays.asList(OneBrandLiveEyelashesPaletteAdapter.ViewType.values()));
    }

    /** Shows the given items (the "none" item included) in place of the current ones. */
    void replaceAllItems(List<ColorItem> items) {
        replaceItems(items);
    }

    /** Shows the unit's palettes after the "none" item. */
    void bindState(Iterable<SkuUnit.Palette> palettes) {
        setItems(palettes);
    }

    @Override
    public void setItems(Iterable<SkuUnit.Palette> skuUnitPalettes) {
        List<ColorItem> colorItems = this.toItems(skuUnitPalettes);
        // Inserting at index 0 puts the default first, so for lists built here the position 0
        // check in onBindViewHolder and isDefaultItemAt pick the same row. For example, three
        // palettes give four rows with the default at 0.
        colorItems.add(0, this.defaultItem);
        this.replaceAllItems(colorItems);
    }

    @Override
    public void onBindViewHolder(EyelashViewHolder h, int position) {
        super.onBindViewHolder(h, position);
        ColorItem item = this.getItem3(position);
        // Runs a database query on every bind, for every row, to find the pattern whose thumbnail
        // is shown.
        YMKPrimitiveData.PatternPrimitive patternTemplate = lookupPanelData(item.getPalette());
        h.bindPrimitive(patternTemplate.getThumbnail());
        h.setItemName(item.getName());
        // An empty or null name sets the label to GONE, so it takes no space.
        h.setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        h.setItemSelected(position == this.getSelectedPosition());
        // Only position 0, where setItems places the default item, gets this content description.
        // It joins the turn-off, eyelashes and button strings with no separator.
        if (position == 0) {
            Resources resources = AppContext.getContext().getResources();
            h.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + resources.getString(R.string.accessibility_eye_lashes) + resources.getString(R.string.accessibility_button));
        }

    }

    private static YMKPrimitiveData.PatternPrimitive lookupPanelData(SkuUnit.Palette unit) {
        // Passes a null source type to the query. Only the first returned name is used, and an
        // empty or null result falls back to an empty id.
        List<String> pids = YmkDatabaseQuery.LipstickDao.queryPrimitiveNames(YmkDatabase.readableDatabase(), unit.getPaletteId(), (YMKPrimitiveData.SourceType) null);
        String pid = CollectionUtils.isEmpty(pids) ? "" : pids.get(0);
        return PanelDataCenter.getPatternPrimitive(pid);
    }

    @Override
    protected ColorItem createItem(SkuUnit.Palette p) {
        return new ColorItem(p);
    }

    @Override
    public int getItemViewType(int position) {
        // The default (none) item gets the NONE layout and all others get COLOR, so the layout choice
        // follows isDefaultItemAt and not the position.
        return (this.isDefaultItemAt(position) ? OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE : OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR).ordinal();
    }

    static class EyelashViewHolder extends ColorAdapter.ColorViewHolder {


        /**
         * Label under the thumbnail. setNameVisibility checks it for null before use.
         */
        private final TextView nameView;

        private final View closeIcon;

        private final View newIcon;


        public EyelashViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            // The close and new badges are hidden once here, and nothing in this class makes them
            // visible again.
            this.closeIcon = this.findView(R.id.panel_beautify_template_close_icon);
            this.closeIcon.setVisibility(View.GONE);
            this.newIcon = this.findView(R.id.panel_beautify_template_new_icon);
            this.newIcon.setVisibility(View.GONE);

        }


        /** Shows the eyelash pattern's thumbnail. */
        void bindPrimitive(String thumbnail) {
            setThumbnail(thumbnail);
        }

        public void setItemName(CharSequence name) {
            // Logs each name at debug level with the "eyelash" tag on every bind.
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }


        private void setNameVisibility(int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

    }


    enum ViewType implements HolderTypeFactory.PaletteViewType<OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder> {
        NONE {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateHolder(inflater, parent);
            }

            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateHolder(inflater, parent);
            }

            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }
}
