/*
 * Earrings panel. It keeps the edit session's EarringsSetting in step with the panel helper and
 * the accessory preview drawing. initTemplate applies the session to the helper, refreshes both
 * earrings, and restores four pupil-matching flags keyed by the style GUID of the current pattern.
 * applyPanel turns on right-ear pupil matching, passes each ear's drawing setting when VenusHelper
 * holds data for that ear, then resets or refreshes the drawing. updateCompareButton stores a
 * fresh setting carrying the selected pattern. getDataEditCenter builds a command whose earrings
 * pattern GUID is blanked.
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

public class EarringsPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void initTemplate() {
        // The session is applied before the two ear refreshes, so they draw from the just-applied
        // state.
        panelHelper.applyEarrings(getEditSession(), getSessionType());
        panelHelper.refreshLeftEarring();
        panelHelper.refreshRightEarring();

        // With no earrings setting, the stored pupil flags are skipped, and the helper keeps its
        // own values.
        if (getEditSession().getEarringsSetting() != null) {
            boolean isMatchLeftPupilX = getEditSession().getEarringsSetting().isMatchLeftPupilX();
            boolean isMatchLeftPupilY = getEditSession().getEarringsSetting().isMatchLeftPupilY();
            boolean isMatchRightPupilX = getEditSession().getEarringsSetting().isMatchRightPupilX();
            boolean isMatchRightPupilY = getEditSession().getEarringsSetting().isMatchRightPupilY();
            // The key is the setting's pattern GUID, and the style GUID derived from it is used
            // for all four flags.
            String styleUid = Stylist.getStyleGuid(getPanelKey());
            panelHelper.setMatchLeftPupilX(styleUid, isMatchLeftPupilX);
            panelHelper.setMatchLeftPupilY(styleUid, isMatchLeftPupilY);
            panelHelper.setMatchRightPupilX(styleUid, isMatchRightPupilX);
            panelHelper.setMatchRightPupilY(styleUid, isMatchRightPupilY);
            // Set after all four flags, so one refresh covers them.
            panelHelper.setNeedsRefresh(true);
        }
    }

    @Override
    protected String getPanelKey() {
        // Null when the session holds no earrings setting. getMask follows the same rule.
        return (getEditSession().getEarringsSetting() == null) ? null : getEditSession().getEarringsSetting().getPatternGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return (getEditSession().getEarringsSetting() == null) ? null : getEditSession().getEarringsSetting().getMask();
    }

    @Override
    protected void prepareDownloadIntent(final Intent intent) {
        // Without an activity, the intent is returned unchanged, with no target class or extras.
        if (getActivity() == null) {
            return;
        }
        intent.setClass(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EARRINGS));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_earrings));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
        // The hat panel also sets this flag; the eyewear panel does not.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applyPanel(String guid) {
        String styleUid = Stylist.getStyleGuid(guid);
        // Only the right-ear flags are forced to true here. The left-ear flags keep whatever
        // initTemplate restored.
        panelHelper.setMatchRightPupilX(styleUid, true);
        panelHelper.setMatchRightPupilY(styleUid, true);
        // Each ear is handled on its own. An ear with no data in VenusHelper gets a null drawing,
        // while the other ear can still get its drawing setting.
        panelHelper.setLeftEarringDrawing(VenusHelper.getInstance().getLeftEarringData() == null ? null
                : AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getDrawingSetting());
        panelHelper.setRightEarringDrawing(VenusHelper.getInstance().getRightEarringData() == null ? null
                : AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getDrawingSetting());

        // An empty or null GUID means no earrings, so the preview is reset. Any other GUID
        // refreshes it. The eyewear and hat panels only reset.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.resetDrawing();
        } else {
            AccessoryDrawingCtrl.refreshDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        // The helper builds the setting from its current state. The pattern GUID is then
        // overwritten before it is stored in the session.
        DataEditCenter.EarringsSetting command = panelHelper.createEarringsSetting();
        // The setting holds the pattern the user chose (the helper copies the session's previous one).
        command.setPatternGuid(skuUnit.getSelectedPattern().getPatternGuid());
        getEditSession().setEarringsSetting(command);
    }

    @Override
    void applySkuMetadata(SkuMetadata item) {
        // Replaces any earlier setting with one built from the SKU metadata, an empty pattern
        // GUID, two new BeautyAdjustment objects and all four booleans false.
        BeautyAdjustment beautyAdjustment = new BeautyAdjustment();
        BeautyAdjustment blusherTextureApplyAllAdjustment = new BeautyAdjustment();
        getEditSession().setEarringsSetting(new DataEditCenter.EarringsSetting(
                item, "",
                beautyAdjustment,
                blusherTextureApplyAllAdjustment,
                false,
                false,
                false,
                false));
    }

    @Override
    void setupNewColorPicker() {
        // For earrings, this hook only sends an Earrings click event. It builds no picker.
        new ClickEventLogger(YMKFeatures.EventFeature.Earrings).send();
    }

    @Override
    Stylist.StylistTarget getStylistTarget() {
        return Stylist.getInstance().earringsTarget;
    }

    @Override
    protected DataEditCenter getDataEditCenter() {
        DataEditCenter command = new DataEditCenter(getEditSession());
        // The check reads the session's earrings setting through getEditCommandState. With no
        // setting, the command is returned without changes.
        if (getEditCommandState() != null) {
            // The empty GUID is written to the setting obtained from the new command.
            command.getEarringsSetting().setPatternGuid("");
        }
        return command;
    }

    @Override
    DataEditCenter.EditCommandState getEditCommandState() {
        return getEditSession().getEarringsSetting();
    }

    @Override
    protected void setEditorEnabled(boolean enabled) {
        panelHelper.setEarringsEnabled(enabled);
    }

    @Override
    void refreshTopBar() {
        // Reapplies the session to the helper, the same first step as initTemplate, but without
        // the refreshes or the restored flags.
        panelHelper.applyEarrings(getEditSession(), getSessionType());
    }
}
