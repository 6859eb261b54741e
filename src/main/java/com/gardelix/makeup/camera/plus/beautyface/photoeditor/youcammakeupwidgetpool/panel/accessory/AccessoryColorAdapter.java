/*
 * Shows the color swatches of one panel item group in a list. The item count comes from the
 * group's color count. Every row uses the single COLOR view type. Binding sets each row's
 * selection state and its color list, and the holder paints one to four colors into a
 * MultiColorView. getTemplateColor looks up, through TemplateUtils, the group's color that matches
 * a given mask.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import w.MultiColorView;

final class AccessoryColorAdapter extends HolderTypeFactory<AccessoryColorAdapter.ColorViewHolder> {

    /**
     * The only view type. getItemViewType returns COLOR.ordinal(), which is its index in the list
     * of enum values handed to the base constructor.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder> {
        COLOR {

            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createColorHolder(inflater, parent);
            }

            public ColorViewHolder createColorHolder(LayoutInflater inflater, ViewGroup parent) {
                // The view is inflated from the parent's context, not the passed inflater.
                // attachToRoot is false because the RecyclerView adds the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        };
    }

    /**
     * The group whose colors are listed. getPanelData hands the same object out to callers.
     */
    private final PanelDataCenter.ItemGroup panelData;

    AccessoryColorAdapter(Activity activity, PanelDataCenter.ItemGroup layer) {
        super(activity, Arrays.asList(ViewType.values()));
        panelData = layer;
    }

    @Override
    public int getItemCount() {
        // A group with no colors gives an empty list, with no rows bound.
        return panelData.getColorCount();
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.COLOR.ordinal();
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // The base bind runs first, before this adapter sets selection and colors.
        super.onBindViewHolder(holder, position);

        // Selection is read through holder.getBoundPosition() rather than position, so it follows the holder's
        // own index as tracked by the factory.
        holder.setItemSelected(isItemSelected(holder.getBoundPosition()));
        // Unlike selection, the colors come from the position argument, so a group with five
        // colors binds getColors(0) to getColors(4).
        holder.setColors(panelData.getColors(position));
    }

    int getTemplateColor(YMKPrimitiveData.Mask mask) {
        // The lookup is done against this adapter's group, so the result depends on the group
        // passed at construction.
        return TemplateUtils.findTemplateColor(panelData, mask);
    }

    public PanelDataCenter.ItemGroup getPanelData() {
        return panelData;
    }

    public static class ColorViewHolder extends HolderTypeFactory.TriggerEvent {

        private final MultiColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (MultiColorView) itemView.findViewById(R.id.colorItemColor);
            // The hot icon in the shared color-item layout is hidden for every color row.
            itemView.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);

        }

        /**
         * Chooses the drawing by list size. One color becomes a plain background. Two, three or
         * four colors go to MultiColorView.setColors. For example, three colors become
         * setColors(c0, c1, c2, 0.8f). Empty lists and lists of five or more fall to the last
         * branch.
         */
        public final void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            if (colors.size() == 1) {
                YMKPrimitiveData.ColorPrimitive argb = colors.get(0);
                colorView.setBackgroundColor(argb.getColor());
            } else if (colors.size() == 2) {
                YMKPrimitiveData.ColorPrimitive argbFirst = colors.get(0);
                YMKPrimitiveData.ColorPrimitive argbSecond = colors.get(1);
                colorView.setColors(
                        argbFirst.getColor(),
                        argbSecond.getColor());

            } else if (colors.size() == 3) {
                YMKPrimitiveData.ColorPrimitive argbFirst = colors.get(0);
                YMKPrimitiveData.ColorPrimitive argbSecond = colors.get(1);
                YMKPrimitiveData.ColorPrimitive argbThird = colors.get(2);

                // The three-color overload takes an extra float, passed as 0.8f. The two- and
                // four-color calls take only colors.
                colorView.setColors(
                        argbFirst.getColor(),
                        argbSecond.getColor(),
                        argbThird.getColor(),
                        0.8f);
            } else if (colors.size() == 4) {
                YMKPrimitiveData.ColorPrimitive argbFirst = colors.get(0);
                YMKPrimitiveData.ColorPrimitive argbSecond = colors.get(1);
                YMKPrimitiveData.ColorPrimitive argbThird = colors.get(2);
                YMKPrimitiveData.ColorPrimitive argbForth = colors.get(3);

                colorView.setColors(
                        argbFirst.getColor(),
                        argbSecond.getColor(),
                        argbThird.getColor(),
                        argbForth.getColor());
            } else {
                // Reached for zero colors or more than four, leaving the swatch transparent
                // instead of keeping a color from a previously bound row.
                colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
