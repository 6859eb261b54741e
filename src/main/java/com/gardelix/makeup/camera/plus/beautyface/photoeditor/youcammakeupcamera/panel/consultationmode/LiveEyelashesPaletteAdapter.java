/*
 * Shows the consultation-mode eyelash palette as a list of an off row (NONE) and colour rows
 * (COLOR). getItemViewType picks between them by whether the position holds the default item. Each
 * bind looks up pattern data through findPanelData, sets the name text, hides the name when the
 * description is empty, marks the row at the adapter's selected position and gives the off row
 * screen reader text. findPanelData maps a palette to pattern data through the first template id a
 * database query returns for the palette id. Both row kinds switch to accessibility layouts when
 * ConsultationModeUnit.isAccessibilityMode() is true at holder creation.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

public class LiveEyelashesPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder> {
    LiveEyelashesPaletteAdapter(final Activity activity) {
        // Both ViewType constants go to the base adapter. getItemViewType returns their ordinals,
        // 0 for NONE and 1 for COLOR, so the declaration order defines those integers.
        super(activity, Arrays.asList(ViewType.values()));
    }

    public enum ViewType implements HolderTypeFactory.PaletteViewType<EyelashViewHolder> {
        NONE {
            @Override
            public EyelashViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Both row kinds build an EyelashViewHolder, so its constructor looks up the same
                // name, close icon and new icon views in the off row's layouts as in the colour
                // rows' layouts.
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public EyelashViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }

    @Override
    public void onBindViewHolder(final LiveEyelashesPaletteAdapter.EyelashViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final ColorAdapter.ColorItem currentItem = getItem3(position);

        // The lookup runs on every bind, the off row included, and each time it queries the
        // database.
        final YMKPrimitiveData.PatternPrimitive data = findPanelData(currentItem.getPalette());

        holder.setItemName(data.getName());
        // This second call replaces the text set by the first, so the row shows the item
        // description and the pattern name appears only in the debug log.
        holder.setItemName(currentItem.getDescription());
        // TextUtils.isEmpty is true for both null and "", so a missing description hides the name
        // view with GONE, which also frees its space.
        holder.setNameVisibility(TextUtils.isEmpty(currentItem.getDescription()) ? View.GONE : View.VISIBLE);
        // Only the row equal to getSelectedPosition() is drawn as selected; if no position
        // matches, no row is.
        holder.setItemSelected(position == getSelectedPosition());

        // The off row's spoken text is the turn-off string, the eyelashes string and the button
        // string, joined with no separators.
        if(isDefaultItemAt(position)) {
            final Resources res = AppContext.getContext().getResources();
            holder.setAccessibilityText(res.getString(R.string.accessibility_turn_off)
                    + res.getString(R.string.accessibility_eye_lashes)
                    + res.getString(R.string.accessibility_button));
        }
    }

    /**
     * Asks LipstickDao.queryStringList for the strings stored against the palette id, with no
     * source type filter, and takes the first one as the template id. When the list is null or
     * empty, an empty id is passed on, and what getPatternPrimitive returns for it is decided in
     * PanelDataCenter.
     */
    public static YMKPrimitiveData.PatternPrimitive findPanelData(final SkuUnit.Palette palette) {
        List<String> list = YmkDatabaseQuery.LipstickDao.queryStringList(YmkDatabase.readableDatabase(),
                palette.getPaletteId(), (YMKPrimitiveData.SourceType) null);
        String templateId = (CollectionUtils.isEmpty(list)) ? "" : list.get(0);
        return PanelDataCenter.getPatternPrimitive(templateId);
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(final int position) {
        // Example: if position 0 holds the default item, it gets type 0 (NONE); each other
        // position gets 1 (COLOR).
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    /**
     * Row holder shared by both view types. It keeps the name text view and hides the close and
     * new icons once, at construction; nothing in this adapter shows them again.
     */
    static class EyelashViewHolder extends ColorAdapter.ColorViewHolder {
        private final TextView nameText;
        private final View closeIcon;
        private final View newIcon;

        public EyelashViewHolder(final View itemView) {
            super(itemView);

            nameText = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // setVisibility is called on the found views without a null check, unlike the check on
            // nameText in setNameVisibility.
            closeIcon.setVisibility(View.GONE);

            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        /** What a screen reader says for the row. */
        public void setAccessibilityText(final CharSequence text) {
            itemView.setContentDescription(text);
        }

        public void setItemName(final CharSequence charSequence) {
            // Logs every name set, at debug level, under the tag "eyelash".
            Log.d("eyelash", "itemName: " + charSequence);
            nameText.setText(charSequence);
        }

        public final void setNameVisibility(final int value) {
            // Of the setters here, only this one checks nameText for null.
            if (nameText != null) {
                nameText.setVisibility(value);
            }
        }
    }

    /** Draws the row at position as the chosen one (the selection is what the rows show). */
    void setHighlightedPosition(int position) {
        setSelectedPosition(position);
    }
}
