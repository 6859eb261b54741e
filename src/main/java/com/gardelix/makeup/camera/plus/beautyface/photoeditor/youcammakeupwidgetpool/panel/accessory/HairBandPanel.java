/*
 * Connects the hair band accessory to the shared edit session: it reads and writes the session's
 * hair band edit command and hands it to panelHelper for setup, enabling and drawing. initTemplate
 * must set up the helper before refreshing it, and loads saved state only when the session already
 * holds a hair band command. The session state is written in two places: updateCompareButton
 * stores the helper's command with the selected pattern, and applySkuMetadata stores a fresh
 * command built from SKU metadata. getPanelKey, getMask and getEditCommandState read that same
 * state and give null when none is stored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

public class HairBandPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    protected void initTemplate() {
        panelHelper.setupHairBand(getEditSession(), getSessionType());
        panelHelper.refreshHairBand();

        // With no stored hair band command, neither updateHairBand nor setStateLoaded(true) runs,
        // so the panel stays in its not-loaded state.
        if (getEditSession().getHairBandState() != null) {
            boolean applied = getEditSession().getHairBandState().isApplied();
            // The helper gets both the stored item id (through getPanelKey) and the applied flag,
            // unlike the necklace variant, which passes only the flag.
            panelHelper.updateHairBand(getPanelKey(), applied);
            panelHelper.setStateLoaded(true);
        }
    }

    @Override
    protected String getPanelKey() {
        return getEditSession().getHairBandState() == null ? null : getEditSession().getHairBandState().getItemId();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditSession().getHairBandState() == null ? null : getEditSession().getHairBandState().getMask();
    }

    @Override
    protected void prepareDownloadIntent(Intent intent) {
        // Without an attached activity the intent is left with no target class and no extras.
        if(this.getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // The ID, display name and type all refer to the hair band category, so the download
            // screen opens filtered to it with the top new tab hidden.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAIR_BAND));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hair_band));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyPanel(String filterName) {
        // A drawing setting is passed only when VenusHelper holds hair band data; otherwise the
        // helper receives null.
        panelHelper.setHairBandDrawing(VenusHelper.getInstance().getHairBandData() == null ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingSetting());

        // an empty name means nothing is selected, so the drawing is cleared
        if (TextUtils.isEmpty(filterName)) {
            AccessoryDrawingCtrl.resetDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        DataEditCenter.HairBandEditCommand cmd = panelHelper.createHairBandCommand();
        // The command holds the pattern the user chose (the helper copies the session's previous one).
        cmd.setPatternGuid(skuUnit.getSelectedPattern().getPatternGuid());
        // Overwrites the session state that getPanelKey, getMask and getEditCommandState read
        // afterwards.
        this.getEditSession().setHairBandState(cmd);
    }

    @Override
    void applySkuMetadata(SkuMetadata metadata) {
        BeautyAdjustment beautyAdjustment = new BeautyAdjustment();
        // Replaces any earlier hair band state with a command built from the metadata, a default
        // BeautyAdjustment, an empty string and false.
        this.getEditSession().setHairBandState(new DataEditCenter.HairBandEditCommand(metadata, "", beautyAdjustment, false));
    }

    @Override
    void setupNewColorPicker() {
        // Only records a click event for the hair band feature; nothing else is set up here.
        new ClickEventLogger(YMKFeatures.EventFeature.HairBand).send();
    }

    @Override
    Stylist.StylistTarget getStylistTarget() {
     return Stylist.getInstance().hairBandTarget;
    }

    @Override
    protected DataEditCenter getDataEditCenter() {
        final DataEditCenter editCenter = new DataEditCenter(this.getEditSession());

        if (getEditCommandState() != null ) {
            // When a hair band state exists, the item id reachable through the new edit center is
            // blanked to an empty string before it is returned.
            editCenter.getHairBandState().setItemId("");
        }

        return editCenter;
    }

    @Override
    DataEditCenter.EditCommandState getEditCommandState() {
        return this.getEditSession().getHairBandState();
    }

    @Override
    protected void setEditorEnabled(boolean applied) {
        panelHelper.setHairBandEnabled(applied);
    }

    @Override
    void refreshTopBar() {
        // Repeats only the setup step of initTemplate, without the refresh or loading any
        // state.
        panelHelper.setupHairBand(getEditSession(), getSessionType());
    }
}
