/*
 * Eyewear panel. It syncs the edit session's EyeWearSetting with the panel helper and the
 * accessory preview drawing. initTemplate applies the session, refreshes the eyewear, and restores
 * a single pupil-matching flag keyed directly by the current pattern GUID. applyPanel passes the
 * eyewear drawing setting when VenusHelper holds eyewear data, and resets the preview only when no
 * pattern is chosen. updateCompareButton stores a fresh setting with the selected pattern.
 * getDataEditCenter builds a command whose eyewear pattern GUID is blanked.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadCategoryActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

public class EyeWearPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void initTemplate() {
        panelHelper.applyEyeWear(getEditSession(), getSessionType());
        panelHelper.refreshEyeWear();

        // With no eyewear setting, the flag is not restored, and no refresh is requested.
        if (getEditSession().getEyeWearSetting() != null) {
            boolean isMatchingPupil = getEditSession().getEyeWearSetting().isMatchingPupil();
            // Unlike the earrings panel, the flag is keyed by the pattern GUID itself rather than
            // by a Stylist style GUID.
            panelHelper.setMatchEyeWearPupil(getPanelKey(), isMatchingPupil);
            panelHelper.setNeedsRefresh(true);
        }
    }

    @Override
    protected String getPanelKey() {
        // Null when the session has no eyewear setting. getMask follows the same rule.
        return (getEditSession().getEyeWearSetting() == null) ? null : getEditSession().getEyeWearSetting().getPatternGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return (getEditSession().getEyeWearSetting() == null) ? null : getEditSession().getEyeWearSetting().getMask();
    }

    @Override
    protected void prepareDownloadIntent(final Intent intent) {
        // Without an activity, the intent is left untouched.
        if (getActivity() == null) {
            return;
        }
        // The target is the category download screen. The hide-top-new-tab extra used by the
        // earrings and hat panels is not set here.
        intent.setClass(getActivity(), ExtraDownloadCategoryActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EYE_WEAR));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_eyewear));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
    }

    @Override
    protected void applyPanel(String guid) {
        // The drawing setting comes from the controller for this panel's beauty mode. It is null
        // when VenusHelper holds no eyewear data.
        panelHelper.setEyeWearDrawing(VenusHelper.getInstance().getEyeWearData() == null ? null
                : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingSetting());
        // An empty or null GUID resets the preview. A non-empty GUID leaves drawing to the helper
        // call above, with no explicit refresh.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.resetDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        // The pattern GUID on the helper-built setting is replaced before the setting goes into
        // the session.
        DataEditCenter.EyeWearSetting command = panelHelper.createEyeWearSetting();
        // The setting holds the pattern the user chose (the helper copies the session's previous one).
        command.setPatternGuid(skuUnit.getSelectedPattern().getPatternGuid());
        getEditSession().setEyeWearSetting(command);
    }

    @Override
    void applySkuMetadata(SkuMetadata item) {
        BeautyAdjustment beautyAdjustment2 = new BeautyAdjustment();
        // Replaces any earlier setting with one built from the SKU metadata, an empty pattern
        // GUID, a new adjustment and a false flag.
        getEditSession().setEyeWearSetting(new DataEditCenter.EyeWearSetting(
                item, "",
                beautyAdjustment2,
                false));
    }

    @Override
    void setupNewColorPicker() {
        // Only sends an EyeWear click event.
        new ClickEventLogger(YMKFeatures.EventFeature.EyeWear).send();
    }

    @Override
    Stylist.StylistTarget getStylistTarget() {
        return Stylist.getInstance().eyeWearTarget;
    }

    @Override
    protected void setEditorEnabled(boolean enabled) {
        panelHelper.setEyeWearEnabled(enabled);
    }

    @Override
    protected DataEditCenter getDataEditCenter() {
        DataEditCenter command = new DataEditCenter(getEditSession());
        // The session setting is checked through getEditCommandState. Without one, the command is
        // returned unmodified.
        if (getEditCommandState() != null) {
            command.getEyeWearSetting().setPatternGuid("");
        }
        return command;
    }

    @Override
    DataEditCenter.EditCommandState getEditCommandState() {
        return getEditSession().getEyeWearSetting();
    }

    @Override
    void refreshTopBar() {
        // Only reapplies the session to the helper, without the refresh or flag restore that
        // initTemplate does.
        panelHelper.applyEyeWear(getEditSession(), getSessionType());
    }
}
