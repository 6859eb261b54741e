/*
 * Turns a stored look into a ready-to-apply DataEditCenter and drives the beautifier to apply it.
 * The async path reads the look by GUID on the AsyncTask thread pool and waits for any missing
 * components to download. It then builds the setting from the look's effects merged with the
 * current image's edit state, and switches the watermark toolbar on or off as a side effect. The
 * default original look reuses that path, adds fixed skin smoothing, runs it through Stylist and
 * stores the result in StatusManager. Other helpers refresh accessory drawing info on a setting,
 * or re-apply a skin setting with VenusHelper's original skin as the fallback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.os.AsyncTask;

import com.cyberlink.youcammakeup.jniproxy.NativeImageHandle;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import w.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {
    /**
     * Chains three stages: the look read, the component check-and-download, and the setting build,
     * which runs on the thread pool. totalTrace spans the whole chain and is closed by the final
     * stage.
     */
    public static ListenableFuture<DataEditCenter> prepareOriginalLookSettingAsync(String lookGuid) {
        DebugLog.TraceSection totalTrace = DebugLog.trace("LookApplyHelper", "prepareOriginalLookSettingAsync");
        DebugLog.TraceSection getLookTrace = DebugLog.trace("LookApplyHelper", "TemplateUtils::getLook");
        // Runs the look lookup off the calling thread; the rest of the chain waits on this task's
        // future.
        ListenableFutureTask loadLookTask = ListenableFutureTask.create(() -> loadOriginalLookSetting(lookGuid, getLookTrace));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(loadLookTask);
        return FluentFuture2.from(loadLookTask).transformAsync((AsyncFunction<YMKPrimitiveData.LookPrimitive, Object>) templateLook -> checkAndDownloadMissingComponents(templateLook)).transform((Function<YMKPrimitiveData.LookPrimitive, DataEditCenter>) templateLook -> prepareOriginalLookSetting(totalTrace, templateLook), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closes the lookup trace as soon as the look is read, so that trace times only
     * PanelDataCenter.getLook.
     */
    private static YMKPrimitiveData.LookPrimitive loadOriginalLookSetting(String lookGuid, DebugLog.TraceSection traceSection) throws Exception {
        YMKPrimitiveData.LookPrimitive look = PanelDataCenter.getLook(lookGuid);
        traceSection.close();
        return look;
    }

    /**
     * Returns the download future itself so the chain waits for it; the callback only closes the
     * download trace when that future completes.
     */
    private static ListenableFuture checkAndDownloadMissingComponents(YMKPrimitiveData.LookPrimitive templateLook) throws Exception {
        DebugLog.TraceSection downloadTrace = DebugLog.trace("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
        ListenableFuture future = DownloadMakeupHelper.checkLookAndDownloadMissingComponent(templateLook);
        FutureUtils.addCallback(future, new FutureCallback2<YMKPrimitiveData.LookPrimitive>() {
            @Override
            public void onComplete() {
                downloadTrace.close();
            }
        });
        return future;
    }

    /**
     * Closes its own trace and then the caller's total trace, because this is the last stage of
     * prepareOriginalLookSettingAsync.
     */
    private static DataEditCenter prepareOriginalLookSetting(DebugLog.TraceSection traceSection, YMKPrimitiveData.LookPrimitive templateLook) {
        DebugLog.TraceSection prepareTrace = DebugLog.trace("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        DataEditCenter buildLookSettingFromEffects = buildLookSettingFromEffects(templateLook);
        prepareTrace.close();
        traceSection.close();
        return buildLookSettingFromEffects;
    }

    /**
     * Builds the look's setting on top of the current image's edit state, which is null when there
     * is no state info or no edit state. It then copies chosen settings in from the editor state.
     * For example, a look whose effects include SKIN_SMOOTHER but not DOUBLE_EYELID leads to
     * copySpecificSetting(state, false, true).
     */
    private static DataEditCenter buildLookSettingFromEffects(YMKPrimitiveData.LookPrimitive templateLook) {
        DebugLog.TraceSection effectsTrace = DebugLog.trace("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffects(templateLook);
        effectsTrace.close();
        long imageId = StatusManager.getInstance().getImageId();
        ImageStateInfo stateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
        DataEditCenter currentSetting = stateInfo != null && stateInfo.getEditState() != null ? stateInfo.getEditState().getDataEditCenter() : null;
        DebugLog.TraceSection getLookTrace = DebugLog.trace("LookApplyHelper", "MakeupState::getLook");
        DataEditCenter lookSetting = DataEditCenter.fromLook(templateLook, currentSetting);
        getLookTrace.close();
        boolean hasSkinSmoother = false;
        boolean hasDoubleEyelid = false;
        // Only records whether these two effect types appear; every other type is ignored.
        for (YMKPrimitiveData.Effect effect : effects) {
            switch (effect.getEffectType()) {
                case SKIN_SMOOTHER:
                    hasSkinSmoother = true;
                    break;
                case DOUBLE_EYELID:
                    hasDoubleEyelid = true;
                    break;
            }
        }
        // Falls back to a new DataEditCenter when the status manager has no editor state, so
        // copySpecificSetting never receives null.
        DataEditCenter dataEditorState = KernelAccess.statusManager.getDataEditorState() != null ? KernelAccess.statusManager.getDataEditorState() : new DataEditCenter();
        DebugLog.TraceSection copyTrace = DebugLog.trace("LookApplyHelper", "MakeupState::copySpecificSetting");
        lookSetting.copySpecificSetting(dataEditorState, !hasSkinSmoother, !hasDoubleEyelid);
        copyTrace.close();
        DebugLog.TraceSection lookTypeTrace = DebugLog.trace("LookApplyHelper", "PanelDataCenter::getLookType");
        PanelDataCenter.LookType lookType = PanelDataCenter.getLookType(templateLook.getGuid());
        lookTypeTrace.close();
        // The watermark toolbar is enabled only when consultation mode is off, the watermark
        // preference is on and the look is a COSTUME look. Every other combination disables it, so
        // each call overwrites the previous state.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && PreferenceHelper.isWatermarkEnabled() && lookType == PanelDataCenter.LookType.COSTUME) {
            WatermarkToolbar.WatermarkToolbarState.setEnabled(true);
        } else {
            WatermarkToolbar.WatermarkToolbarState.setEnabled(false);
        }
        return lookSetting;
    }

    /** A copy of the prepared look setting, with the current accessory drawing info, to apply as a change. */
    public static DataEditCenter generateNewSetting(DataEditCenter setting) {
        DataEditCenter newSetting = setting.copy();
        applyMakeupAccessories(newSetting);
        newSetting.setModified(true);
        return newSetting;
    }

    /**
     * Computes smoothing for the setting's native image at intensity 80 and records that same 80
     * on the result. It then clears the modified flag, leaving the result unmarked even though
     * smoothing was added.
     */
    public static DataEditCenter applyDefaultSkinSmoothing(DataEditCenter setting) {
        NativeImageHandle handle = VenusHelper.toNativeHandle(setting);
        DataEditCenter smoothed = VenusHelper.applySkinSmoothing(setting, VenusHelper.getInstance().computeSkinSmoothing(handle, 80));
        smoothed.setSkinSmoothIntensity(80);
        smoothed.setModified(false);
        return smoothed;
    }

    /**
     * Prepares the look with the fixed GUID default_original_looks, delivered on the main thread,
     * and hands it to applyDefaultOriginalLook. The Single emits Stylist's task info once the look
     * is applied and stored.
     */
    public static Single<BeautifierTaskInfo> loadDefaultOriginalLookTask() {
        return RxUtils.toSingle(prepareOriginalLookSettingAsync("default_original_looks"), CallingThread.MAIN).flatMap((io.reactivex.functions.Function<DataEditCenter, SingleSource<? extends BeautifierTaskInfo>>) setting -> applyDefaultOriginalLook(setting));
    }

    private static SingleSource applyDefaultOriginalLook(DataEditCenter setting) throws Exception {
        DataEditCenter applyDefaultSkinSmoothing = applyDefaultSkinSmoothing(setting);
        // The task info enables both the look and skin beautify, matching the smoothing just added
        // to the setting.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().enableLook().setLookGuid("default_original_looks").enableSkinBeautify().build();
        return RxUtils.toSingle(Stylist.getInstance().apply(new Stylist.StylistTask.StylistTaskBuilder(applyDefaultSkinSmoothing, taskInfo).build()), CallingThread.MAIN).map(resultInfo -> finishDefaultOriginalLook(applyDefaultSkinSmoothing, resultInfo));
    }

    /**
     * Runs after Stylist has finished the task. Accessory drawing info is refreshed and the
     * Stylist apply is finished; only then does the setting become the data editor, so
     * StatusManager receives the final setting.
     */
    private static BeautifierTaskInfo finishDefaultOriginalLook(DataEditCenter setting, BeautifierTaskInfo beautifierTaskInfo) throws Exception {
        applyMakeupAccessories(setting);
        Stylist.getInstance().finishApply();
        StatusManager.getInstance().setDataEditor(setting);
        return beautifierTaskInfo;
    }

    /**
     * Mutates setting in place. Each accessory setting that is present gets its drawing info from
     * VenusHelper, absent ones are skipped, and earrings take separate left and right info.
     */
    public static void applyMakeupAccessories(DataEditCenter setting) {
        if (setting.getEyewearSetting() != null) {
            setting.getEyewearSetting().setDrawingInfo(VenusHelper.getInstance().getEyewearInfo());
        }
        if (setting.getHairbandSetting() != null) {
            setting.getHairbandSetting().setDrawingInfo(VenusHelper.getInstance().getHairbandInfo());
        }
        if (setting.getNecklaceSetting() != null) {
            setting.getNecklaceSetting().setDrawingInfo(VenusHelper.getInstance().getNecklaceInfo());
        }
        if (setting.getEarringSetting() != null) {
            setting.getEarringSetting().setLeftDrawingInfo(VenusHelper.getInstance().getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING));
            setting.getEarringSetting().setRightDrawingInfo(VenusHelper.getInstance().getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING));
        }
        if (setting.getHatSetting() != null) {
            setting.getHatSetting().setDrawingInfo(VenusHelper.getInstance().getHatInfo());
        }
    }

    /**
     * Emits false at once when Stylist is not ready, without applying anything. Otherwise a usable
     * skin setting is re-applied through Stylist, and a null setting or one without a skin setting
     * goes to VenusHelper.applyOriginalSkin.
     */
    public static Single<Boolean> applyLookWithFallback(DataEditCenter setting, ActivityUtils.PermissionResult permissionResult, boolean showBusy) {
        if (Stylist.getInstance().isReady()) {
            if (hasSkinSetting(setting)) {
                return applyOriginalLookById(setting.getSkinSetting(), showBusy);
            }
            return VenusHelper.getInstance().applyOriginalSkin(permissionResult, showBusy);
        }
        return Single.just(false);
    }

    /**
     * Builds a new DataEditCenter that holds only the skin setting, runs it through Stylist, then
     * passes the result to VenusHelper.applyTask. Single.fromFuture blocks while it waits, so
     * subscribeOn(io) keeps that wait off the subscribing thread. Success always maps to true, and
     * failures reach the subscriber as errors rather than as false.
     */
    private static Single<Boolean> applyOriginalLookById(int skinSetting, boolean showBusy) {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().enableSkinSetting().build();
        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setSkinSetting(skinSetting);
        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(dataEditCenter, taskInfo).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build();
        return Single.fromFuture(Stylist.getInstance().apply(task)).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource>) info -> applyBeautifierTask(showBusy, info))).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(info -> confirmSuccess(info));
    }

    private static SingleSource applyBeautifierTask(boolean showBusy, BeautifierTaskInfo beautifierTaskInfo) throws Exception {
        return VenusHelper.getInstance().applyTask(beautifierTaskInfo, showBusy);
    }

    private static Boolean confirmSuccess(Object beautifierTaskInfo) throws Exception {
        return true;
    }

    /**
     * Skin settings of -1000 or below count as absent; for example, -1000 gives false and -999
     * gives true.
     */
    private static boolean hasSkinSetting(DataEditCenter setting) {
        return setting != null && setting.getSkinSetting() > -1000;
    }
}
