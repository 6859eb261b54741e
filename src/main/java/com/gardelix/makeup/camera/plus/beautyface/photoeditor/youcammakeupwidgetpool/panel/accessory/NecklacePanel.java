/*
 * Connects the necklace accessory to the shared edit session: it reads and writes the session's
 * necklace edit command and hands it to panelHelper for setup, enabling and drawing. initTemplate
 * sets up the helper, refreshes it, and only then loads any saved state. The session state is
 * written by updateCompareButton, from the helper's command plus the chosen pattern, and by
 * applySkuMetadata, from SKU metadata. getPanelKey, getMask and getEditCommandState read the same
 * state and yield null when the session has no necklace command.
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

public class NecklacePanel extends AccessoryPanel {


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.NECKLACE;
    }

    @Override
    protected void initTemplate() {
        panelHelper.setupNecklace(getEditSession(), getSessionType());
        panelHelper.refreshNecklace();

        // When the session holds no necklace command, the panel is not marked as state-loaded.
        if (getEditSession().getNecklaceState() != null) {
            boolean applied = getEditSession().getNecklaceState().isApplied();
            // Only the applied flag is passed, with no item id.
            panelHelper.updateNecklace(applied);
            panelHelper.setStateLoaded(true);
        }
    }

    @Override
    protected String getPanelKey() {
        return getEditSession().getNecklaceState() == null ? null : getEditSession().getNecklaceState().getItemId();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditSession().getNecklaceState() == null ? null : getEditSession().getNecklaceState().getMask();
    }

    @Override
    protected void prepareDownloadIntent(Intent intent) {
        // A detached panel leaves the intent untouched.
        if(this.getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // Every extra names the necklace category, so downloads are limited to necklaces and
            // the top new tab is hidden.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.NECKLACE));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_necklace));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyPanel(String filterName) {
        // Null reaches the helper whenever VenusHelper has no necklace data, so no drawing setting
        // is looked up in that case.
        panelHelper.setNecklaceDrawing(VenusHelper.getInstance().getNecklaceData() == null ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingSetting());

        // an empty name means nothing is selected, so the drawing is cleared
        if (TextUtils.isEmpty(filterName)) {
            AccessoryDrawingCtrl.resetDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        DataEditCenter.NecklaceEditCommand cmd = panelHelper.createNecklaceCommand();
        // The command holds the pattern the user chose (the helper copies the session's previous one).
        cmd.setPatternGuid(skuUnit.getSelectedPattern().getPatternGuid());
        // This becomes the state that getPanelKey, getMask and getEditCommandState return.
        this.getEditSession().setNecklaceState(cmd);
    }

    @Override
    void applySkuMetadata(SkuMetadata metadata) {
        BeautyAdjustment beautyAdjustment = new BeautyAdjustment();
        // Any previous necklace state is discarded for a command made from the metadata, a default
        // BeautyAdjustment, an empty string and false.
        this.getEditSession().setNecklaceState(new DataEditCenter.NecklaceEditCommand(metadata, "", beautyAdjustment, false));
    }

    @Override
    void setupNewColorPicker() {
        // Sends just a necklace click event.
        new ClickEventLogger(YMKFeatures.EventFeature.Necklace).send();
    }

    @Override
    Stylist.StylistTarget getStylistTarget() {
        return Stylist.getInstance().necklaceTarget;
    }

    @Override
    protected DataEditCenter getDataEditCenter() {
        final DataEditCenter editCenter = new DataEditCenter(this.getEditSession());

        if (getEditCommandState() != null ) {
            // Runs only if a necklace state exists; it then sets the item id seen through the new
            // edit center to an empty string.
            editCenter.getNecklaceState().setItemId("");
        }

        return editCenter;
    }

    @Override
    DataEditCenter.EditCommandState getEditCommandState() {
        // Null here skips the item-id clearing in getDataEditCenter.
        return this.getEditSession().getNecklaceState();
    }

    @Override
    protected void setEditorEnabled(boolean applied) {
        panelHelper.setNecklaceEnabled(applied);
    }

    @Override
    void refreshTopBar() {
        // Repeats only the setup step of initTemplate, without the refresh or loading any
        // state.
        panelHelper.setupNecklace(getEditSession(), getSessionType());
    }
}
