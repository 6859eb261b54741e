/*
 * Hat panel. It syncs the edit session's HatSetting with the panel helper and the accessory
 * preview drawing. initTemplate applies the session, refreshes the hat, and restores the to-camera
 * flag keyed by the current pattern GUID. applyPanel passes the hat drawing setting when
 * VenusHelper holds hat data, and resets the preview when no pattern is chosen.
 * updateCompareButton stores a fresh setting with the selected pattern. getDataEditCenter builds a
 * command whose hat pattern GUID is blanked when a setting exists.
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

public class HatPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    protected void initTemplate() {
        // The session is applied to the helper before the hat refresh.
        panelHelper.applyHat(getEditSession(), getSessionType());
        panelHelper.refreshHat();

        // With no hat setting, the to-camera flag is not restored, and no refresh is requested.
        if (getEditSession().getHatSetting() != null) {
            boolean toCamera = getEditSession().getHatSetting().isToCamera();
            // The flag is keyed by the pattern GUID returned from getPanelKey, which is non-null
            // whenever this branch runs.
            panelHelper.setHatToCamera(getPanelKey(), toCamera);
            panelHelper.setNeedsRefresh(true);
        }
    }

    @Override
    protected String getPanelKey() {
        // Null when the session holds no hat setting. getMask follows the same rule.
        return (getEditSession().getHatSetting() == null) ? null : getEditSession().getHatSetting().getPatternGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return (getEditSession().getHatSetting() == null) ? null : getEditSession().getHatSetting().getMask();
    }

    @Override
    protected void prepareDownloadIntent(final Intent intent) {
        // Without an activity, the intent is returned with no target or extras.
        if (getActivity() == null) {
            return;
        }
        intent.setClass(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAT));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hat));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
        // Hides the download screen's top new tab, as the earrings panel does.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applyPanel(String guid) {
        // Null when VenusHelper has no hat data. Otherwise it is the drawing setting of the
        // controller for the HAT mode.
        panelHelper.setHatDrawing(VenusHelper.getInstance().getHatData() == null ? null
                : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingSetting());
        // An empty or null GUID resets the preview. A non-empty one does not trigger an explicit
        // refresh.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.resetDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        // The helper-built setting gets the selected pattern's GUID before it is stored.
        DataEditCenter.HatSetting command = panelHelper.createHatSetting();
        // The setting holds the pattern the user chose (the helper copies the session's previous one).
        command.setPatternGuid(skuUnit.getSelectedPattern().getPatternGuid());
        getEditSession().setHatSetting(command);
    }

    @Override
    void applySkuMetadata(SkuMetadata item) {
        BeautyAdjustment beautyAdjustment2 = new BeautyAdjustment();
        // Replaces any earlier hat setting with one built from the metadata, an empty pattern
        // GUID, a new adjustment and a false flag.
        getEditSession().setHatSetting(new DataEditCenter.HatSetting(
                item, "",
                beautyAdjustment2,
                false));
    }

    @Override
    void setupNewColorPicker() {
        // Only sends a Hat click event.
        new ClickEventLogger(YMKFeatures.EventFeature.Hat).send();
    }

    @Override
    Stylist.StylistTarget getStylistTarget() {
        return Stylist.getInstance().hatTarget;
    }

    @Override
    protected DataEditCenter getDataEditCenter() {
        DataEditCenter command = new DataEditCenter(getEditSession());
        // Uses an early return in place of the earrings and eyewear panels' nested check. The
        // outcome is the same: with no session hat setting, the command is returned unchanged.
        if (getEditCommandState() == null) {
            return command;
        }

        // Reached only when a hat setting exists, so the command's hat setting is read only in
        // that case.
        command.getHatSetting().setPatternGuid("");
        return command;
    }

    @Override
    DataEditCenter.EditCommandState getEditCommandState() {
        return getEditSession().getHatSetting();
    }

    @Override
    protected void setEditorEnabled(boolean enabled) {
        panelHelper.setHatEnabled(enabled);
    }

    @Override
    void refreshTopBar() {
        // Reapplies the session only. It restores no flags and requests no refresh.
        panelHelper.applyHat(getEditSession(), getSessionType());
    }
}
