/*
 * Applies hair dye effects to a live makeup camera and connects them to a color picker, in two
 * modes chosen by isSkuSetSelected: a single palette picked in the palette adapter, or a SKU set
 * whose pattern supplies several colors plus ombre values. onActivityCreated calls
 * bindCategoryButton, which creates the ColorPickerUnit with an anonymous presenter. The
 * presenter's callbacks build a DataEditCenter or HairDyeSetting from the seek bars, the pattern
 * stores and EditDataHolder, turn it into an ApplyEffectInput through ApplyEffectCtrl, and pass
 * the future to runApplyTask. createApplyConfiguration builds the same kind of input from the
 * current selection and, once the effect completes, pushes the applied state back into the picker.
 * colorPickerUnit is shared by almost every method, so it must exist before onSkuChanged,
 * onPaletteChanged, hideColorPicker or applyColors run.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult.LipstickData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern.ColorReferenceKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HairDyeSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SkuSet2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse.SupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit.SkuSetItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.SkuSetPatternStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.adapter.SkuSetAdapter;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LookUpTables;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PrimitiveSet;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraHairCategoryPanel extends CameraHairPanel {
    /**
     * In SKU set mode it holds the DataEditCenter being edited, and in palette mode the colors
     * being shown. It is null until bindCategoryButton has run from onActivityCreated.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The picker is created and wired to shineSeekBar and colorSeekBar only after the base
        // class setup above has run.
        this.bindCategoryButton();
    }

    public final View getColorContainerView() {
        // Returns null when the fragment has no view yet or no longer has one, so callers must
        // check the result.
        return this.getView() != null ? this.getView().findViewById(R.id.liveColorContainerView) : null;
    }

    protected void onPaletteChanged(String guid) {
        // Gives the palette guid to the picker as its SKU id, the same call onSkuChanged makes
        // with a SKU guid.
        this.colorPickerUnit.setSkuId(guid);
    }

    // True when the selected SKU is a SKU set rather than a single palette.
    private boolean isSkuSetSelected() {
        // SKU set mode is recognised by the fixed guid "SKU_SET_SKU_ID" on the selected metadata.
        // A null skuUnit or null metadata counts as palette mode.
        return this.skuUnit != null && this.skuUnit.getSkuMetadata() != null
                && "SKU_SET_SKU_ID".equals(this.skuUnit.getSkuMetadata().getSkuGuid());
    }

    private void bindCategoryButton() {
        // The presenter's callbacks branch on isSkuSetSelected. After create, the unit is
        // initialised, then given the seek bars, and last the menu margin is adjusted for
        // bottom-aligned layouts.
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {
            // Holds the setting that was showing when a compare began, so onCompareEnd can restore
            // it. getAndSet(null) there means an end without a matching start does nothing.
            private AtomicReference<HairDyeSetting> savedItem = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<ColorPrimitive> colorPrimitives) {
                // In SKU set mode color edits go through the DataEditCenter path instead, so only
                // palette mode reapplies here, through onPickerColorsChanged and then applyColors.
                if (!CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    CameraHairCategoryPanel.this.onPickerColorsChanged();
                }

            }

            @Override
            public io.reactivex.Completable onApply() {
                // On confirm, SKU set mode has nothing to apply and completes at once. Palette
                // mode marks the selected palette's SKU and palette guids as applied, then writes
                // the picker colors into the palette.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    return io.reactivex.Completable.complete();
                } else {
                    // Assumes the adapter has a selected ColorItem. The cast and the getPalette
                    // call depend on it.
                    Palette palette = ((ColorItem) CameraHairCategoryPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                    ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getPaletteGuid());
                    return this.applyPaletteChange();
                }
            }

            @Override
            public void onOpen() {
                // Opening in SKU set mode does four things: it marks the set as modified,
                // reapplies any existing hair dye setting, updates the product primitive sets and
                // redraws the list, and rewrites the selected pattern from the setting. In palette
                // mode, opening only seeds ColorPickerStore.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    ColorPickerHelper.getInstance().markModified(CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet().getSkuSet().getGuid());
                    HairDyeSetting hairDyeSetting = CameraHairCategoryPanel.this.colorPickerUnit.getDataEditCenter().getHairDyeSetting();
                    if (hairDyeSetting != null) {
                        // Skipped when no setting exists yet, because buildApplyEffectFuture reads
                        // the setting's colors.
                        CameraHairCategoryPanel.this.runApplyTask(this.buildApplyEffectFuture(hairDyeSetting));
                    }

                    // The product updates run on YmkDatabase.queryScheduler. Only the adapter
                    // refresh is moved to the main thread.
                    this.buildProductObservable().subscribeOn(YmkDatabase.queryScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(RxRunnables.onComplete(() -> {
                        this.refreshSkuSetAdapter();
                    }));
                    // Runs at once, without waiting for the product updates above, so the pattern
                    // is saved from the setting as it stands now.
                    this.updateSkuSetPattern();
                } else {
                    this.openColorSettings();
                }

            }

            private void refreshSkuSetAdapter() {
                // skuSetAdapter is null-checked here and in the other refresh points before it is
                // notified.
                if (CameraHairCategoryPanel.this.skuSetAdapter != null) {
                    CameraHairCategoryPanel.this.skuSetAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onEdited() {
                // Both modes only redraw their list so the items show the edited state. No effect
                // is applied to the camera here.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    if (CameraHairCategoryPanel.this.skuSetAdapter != null) {
                        CameraHairCategoryPanel.this.skuSetAdapter.notifyDataSetChanged();
                    }
                } else {
                    CameraHairCategoryPanel.this.paletteAdapter.notifyItemsChanged();
                }

            }

            @Override
            public void onReset() {
                // Reset in SKU set mode sets skuSetChanged and opens a busy session. It rebuilds
                // the DataEditCenter from the seek bars and the stored pattern, hands it to the
                // picker, and rewrites the pattern. After every product has been updated, it
                // applies the rebuilt setting to the camera. doFinally closes the busy session on
                // both success and error.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    CameraHairCategoryPanel.this.skuSetChanged = true;
                    BusySession busySession = CameraHairCategoryPanel.this.createBusySession();
                    // buildDataEditCenter must run before applyDataEditCenter and
                    // updateSkuSetPattern. In this mode it writes the rebuilt hair dye setting
                    // into the picker's DataEditCenter, which updateSkuSetPattern then reads.
                    DataEditCenter dataEditCenter = this.buildDataEditCenter();
                    CameraHairCategoryPanel.this.applyDataEditCenter(dataEditCenter);
                    this.updateSkuSetPattern();
                    ColorPickerHelper.getInstance().markModified(CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet().getSkuSet().getGuid());
                    // addDisposable ties the subscription to the panel. applySettingsAndRefresh
                    // runs on the main thread only after the merged product updates have
                    // completed.
                    CameraHairCategoryPanel.this.addDisposable(this.buildProductObservable().observeOn(AndroidSchedulers.mainThread()).doFinally(
                            busySession::close).subscribe(() -> {
                        this.applySettingsAndRefresh(dataEditCenter);
                    }, (throwable) -> {
                        logResetErrorSku((Throwable) throwable);
                    }));
                } else {
                    // Palette mode reset takes the latest colors from ColorPickerStore. If the
                    // rebuilt setting is null or has no colors, nothing happens and no busy
                    // session is opened.
                    HairDyeSetting hairDyeSetting = this.buildDataEditCenter().getHairDyeSetting();
                    List<ColorPrimitive> colorPrimitives = hairDyeSetting != null ? hairDyeSetting.getColors() : null;
                    if (!CollectionUtils.isEmpty(colorPrimitives)) {
                        // Loads the reset colors into the picker before applyPaletteChange, which
                        // copies the picker colors into the selected palette item.
                        CameraHairCategoryPanel.this.buildPaletteObservable(colorPrimitives);
                        BusySession busySession = CameraHairCategoryPanel.this.createBusySession();
                        // The guids marked as modified come from the rebuilt setting, not from the
                        // adapter selection.
                        ColorPickerHelper.getInstance().markModified(hairDyeSetting.getSkuMetadata().getSkuGuid(), hairDyeSetting.getPaletteGuid());
                        CameraHairCategoryPanel.this.addDisposable(this.applyPaletteChange().observeOn(AndroidSchedulers.mainThread()).doFinally(
                                busySession::close).subscribe(() -> {
                            // After the palette update, onColorsChanged reapplies the colors
                            // through applyColors, since this is palette mode.
                            this.applyColorList(colorPrimitives);
                        }, (throwable) -> {
                            logResetError((Throwable) throwable);
                        }));
                    }
                }

            }

            private void applySettingsAndRefresh(DataEditCenter dataEditCenter) throws Exception {
                // Applies the setting held by the passed DataEditCenter to the camera, then
                // redraws the SKU set list if the adapter exists.
                CameraHairCategoryPanel.this.runApplyTask(this.buildApplyEffectFuture(dataEditCenter.getHairDyeSetting()));
                if (CameraHairCategoryPanel.this.skuSetAdapter != null) {
                    CameraHairCategoryPanel.this.skuSetAdapter.notifyDataSetChanged();
                }

            }

            private static void logResetErrorSku(Throwable throwable) throws Exception {
                // Reset failures are only logged. The busy session is still closed by doFinally.
                Log.error("CameraHairCategoryPanel", "[onReset] failed.", throwable);
            }

            private static void logResetError(Throwable throwable) throws Exception {
                // Palette mode counterpart of the log above, with the same tag and message.
                Log.error("CameraHairCategoryPanel", "[onReset] failed.", throwable);
            }

            private void applyColorList(List colorPrimitives) throws Exception {
                // Passes the raw list to onColorsChanged, which does nothing while a SKU set is
                // selected.
                this.onColorsChanged(colorPrimitives);
            }

            @Override
            public void onCompareStart() {
                // While comparing, the rebuilt setting is applied and the setting currently held
                // by EditDataHolder is saved. In SKU set mode the rebuild also overwrites the
                // picker's hair dye setting. If the rebuilt setting is null, nothing is saved, so
                // onCompareEnd has nothing to restore.
                HairDyeSetting hairDyeSetting = this.buildDataEditCenter().getHairDyeSetting();
                if (hairDyeSetting != null) {
                    this.savedItem.set(EditDataHolder.getHairDyeSetting());
                    CameraHairCategoryPanel.this.runApplyTask(this.buildApplyEffectFuture(hairDyeSetting));
                }

            }

            @Override
            public void onCompareEnd() {
                // Reading and clearing in one step means each compare restores at most once.
                HairDyeSetting colorItem = this.savedItem.getAndSet(null);
                if (colorItem != null) {
                    CameraHairCategoryPanel.this.runApplyTask(this.buildApplyEffectFuture(colorItem));
                }

            }

            @Override
            public void onOpenCamera() {
                // Opening the camera hides the picker through hideColorPicker, which only disables
                // its controls.
                CameraHairCategoryPanel.this.onColorPickerClosed();
            }

            @Override
            public io.reactivex.Completable uploadSkuSet() {
                // Only SKU set mode uploads: the set's products are read, turned into a request
                // body and sent as a ColorRequest, and any response marks the set as modified.
                // Palette mode completes at once.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    SkuSet skuSet = CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet().getSkuSet();
                    SkuSet.SkuSetInfo skuSetInfo = skuSet.getInfo();
                    // flatMap turns the product collection into a single network request.
                    // flatMapCompletable ends the chain once the response has been handled.
                    return CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet().getProductsObservable().observeOn(AndroidSchedulers.mainThread()).flatMap(
                            (collection) -> {
                                return this.buildUploadSource(skuSet, skuSetInfo, collection);
                            }).flatMapCompletable((baseResponse) -> {
                                return onUploadResponse(skuSet, baseResponse);
                            });
                }
                return io.reactivex.Completable.complete();
            }

            private io.reactivex.SingleSource<BaseResponse> buildUploadSource(SkuSet skuSet, SkuSet.SkuSetInfo skuSetInfo,
                    Collection<SkuSetProduct> skuSetProducts) throws Exception {
                // Each product becomes one SkuItem holding its SKU guid and item guid, in the
                // collection's order.
                List<SkuItem> items = new ArrayList<>();
                for (SkuSetProduct skuSetProduct : skuSetProducts) {
                    items.add(new SkuItem(skuSetProduct.getSkuGuid(), skuSetProduct.getItemGuid()));
                }

                List<SupportedPattern> supportedPatterns = new ArrayList<>();
                // The patterns come from the selected set item. updateSkuSetPattern may already
                // have replaced them with one rebuilt pattern.
                for (SkuSetSupportedPattern supportedPattern : CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet()
                        .getPatterns()) {
                    SkuSetSupportedPattern.Metadata patternStyle = supportedPattern.getMetadata();
                    // Float.valueOf needs both ombre metadata values to be numeric strings.
                    // Otherwise it throws, and the upload chain ends with an error.
                    supportedPatterns.add(new SupportedPattern(supportedPattern.getGuid(), patternStyle.THUMBNAIL,
                            Float.valueOf(patternStyle.OMBRE_RANGE).floatValue(),
                            Float.valueOf(patternStyle.OMBRE_LINE_OFFSET).floatValue(),
                            supportedPattern.getSkuSetGuid()));
                }

                // SkuSet2 carries the set's identity, info fields, vendor, version, status and
                // metadata JSON, together with the items and patterns. The shared Gson instance
                // serialises it for both the debug log and the request body.
                SkuSet2 skuSet2 = new SkuSet2(skuSet.getGuid(), skuSet.getSkuGuid(), skuSetInfo.NAME, skuSetInfo.THUMBNAIL,
                        skuSetInfo.SHOPPING_URL, skuSet.getVendor(), skuSet.getVersion(), skuSet.getStatus(), skuSet.getMetadataJson(), items,
                        supportedPatterns);
                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + GsonBaseResponse.gson.toJson(skuSet2));
                // The console environment name from FeatureFlags2 is sent with the JSON body.
                return (new NetworkRequests.ColorRequest(GsonBaseResponse.gson.toJson(skuSet2),
                        FeatureFlags2.Feature.getConsoleEnv().name())).fetch();
            }

            private static CompletableSource onUploadResponse(SkuSet skuSet,
                    BaseResponse baseResponse) throws Exception {
                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + baseResponse.getStatus());
                ColorPickerHelper.getInstance().markModified(skuSet.getGuid());
                return io.reactivex.Completable.complete();
            }

            io.reactivex.Completable applyPaletteChange() {
                // Copies the picker colors into the selected palette item and reselects the same
                // position. It then sets colorSeekBar from the intensity of the picker's selected
                // color, hands the palette's primitive set to VenusHelper, and returns
                // PanelDataCenter's update of that set for the current beauty mode.
                if (CameraHairCategoryPanel.this.paletteAdapter.hasSelection()) {
                    ((ColorItem) CameraHairCategoryPanel.this.paletteAdapter.getSelectedItem())
                            .setColors(CameraHairCategoryPanel.this.colorPickerUnit.getColors());
                    CameraHairCategoryPanel.this.paletteAdapter
                            .setSelectedPosition(CameraHairCategoryPanel.this.paletteAdapter.getSelectedPosition());
                }

                // getSelectedIndex must be a valid index into the picker's color list.
                CameraHairCategoryPanel.this.colorSeekBar.setProgress(((ColorPrimitive) CameraHairCategoryPanel.this.colorPickerUnit
                        .getColors().get(CameraHairCategoryPanel.this.colorPickerUnit.getSelectedIndex())).getIntensity());
                VenusHelper.getInstance().setPrimitiveSet(
                        (PrimitiveSet) ((ColorItem) CameraHairCategoryPanel.this.paletteAdapter.getSelectedItem()).getPalette().getPrimitiveSet());
                return PanelDataCenter.updatePrimitiveSet((PrimitiveSet) ((ColorItem) CameraHairCategoryPanel.this.getPaletteAdapter()
                        .getSelectedItem()).getPalette().getPrimitiveSet(), EffectManager.getInstance(),
                        CameraHairCategoryPanel.this.getBeautyMode());
            }

            io.reactivex.Completable buildProductObservable() {
                // Palette mode completes immediately. SKU set mode completes once the primitive
                // set of every product in the selected set has been updated.
                return CameraHairCategoryPanel.this.isSkuSetSelected() ? CameraHairCategoryPanel.this.skuUnit.getExtraUnit().getSelectedSkuSet().getProductsObservable().flatMapCompletable(
                        (collection) -> {
                            return this.buildProductCompletable(collection);
                        }) : io.reactivex.Completable.complete();
            }

            private CompletableSource buildProductCompletable(Collection<SkuSetProduct> skuSetProducts) throws Exception {
                // Each product's primitive set is looked up by item guid and given the colors of
                // the picker's current setting, when it has any. It is then updated with the
                // picker's effect setting. merge runs all updates together; the result completes
                // after all of them finish, or fails on the first error.
                List<io.reactivex.Completable> primitiveSets = new ArrayList<>();
                for (SkuSetProduct skuSetProduct : skuSetProducts) {
                    PrimitiveSet primitiveSet = PanelDataCenter
                            .getPrimitiveSet(skuSetProduct.getItemGuid());
                    // The same setting is read on every iteration, so every product receives the
                    // same colors.
                    HairDyeSetting item = CameraHairCategoryPanel.this.colorPickerUnit.getDataEditCenter().getHairDyeSetting();
                    if (item != null && !CollectionUtils.isEmpty(item.getColors())) {
                        primitiveSet.setColors(item.getColors());
                    }

                    primitiveSets.add(PanelDataCenter.updatePrimitiveSet(primitiveSet,
                            CameraHairCategoryPanel.this.colorPickerUnit.getDataEditCenter().getEffectSetting(),
                            CameraHairCategoryPanel.this.getBeautyMode()));
                }

                return io.reactivex.Completable.merge(primitiveSets);
            }

            DataEditCenter buildDataEditCenter() {
                // In SKU set mode, writes a new HairDyeSetting into the picker's own
                // DataEditCenter and returns it, so calling this changes picker state. With no
                // stored pattern, that center is returned unchanged. Palette mode builds a center
                // from EditDataHolder and the latest ColorPickerStore entry, or returns an empty
                // DataEditCenter when no entry exists.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    DataEditCenter dataEditCenter = CameraHairCategoryPanel.this.colorPickerUnit.getDataEditCenter();
                    // Both intensities come from the seek bars, so the rebuilt setting matches
                    // their current positions.
                    int colorIntensity = CameraHairCategoryPanel.this.colorSeekBar.getProgress();
                    int shineIntensity = CameraHairCategoryPanel.this.shineSeekBar.getProgress();
                    SkuSetItem skuSetItem = CameraHairCategoryPanel.this.skuUnit.getExtraUnit()
                            .getSelectedSkuSet();
                    // The pattern is looked up in SkuSetPatternStore by the set's guid, rather
                    // than taken from the set item's selected pattern.
                    SkuSetSupportedPattern pattern = SkuSetPatternStore.getInstance()
                            .get(skuSetItem.getSkuSet().getGuid());
                    if (pattern != null) {
                        List<ColorPrimitive> colorPrimitives = SkuSetUnit
                                .getColorsForPattern(pattern);
                        SkuMetadata skuMetadata = SkuSetUnit.metadataOf(skuSetItem);
                        List<String> paletteGuids = SkuSetItem.getPaletteGuids(pattern);
                        String patternId = pattern.getGuid();
                        String ombreRangeStr = pattern.getMetadata()
                                .get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // A missing ombre key defaults to "0": a pattern with no OMBRE_RANGE gives
                        // 0.0. A present but non-numeric value still makes Float.valueOf throw.
                        float ombreRange = Float
                                .valueOf(ombreRangeStr == null ? "0" : ombreRangeStr).floatValue();
                        String ombreLineOffSetStr = pattern.getMetadata()
                                .get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineOffset = Float
                                .valueOf(ombreLineOffSetStr == null ? "0" : ombreLineOffSetStr)
                                .floatValue();
                        DataEditor dataEditor = new DataEditor(skuMetadata, patternId, "",
                                null, colorPrimitives,
                                colorIntensity);
                        // The set guid is attached to the editor after construction, so the built
                        // setting can be traced back to its set.
                        dataEditor.setSkuSetGuid(skuSetItem.getSkuSet().getGuid());
                        HairDyeSetting colorItem = new HairDyeSetting(dataEditor,
                                shineIntensity);
                        colorItem.setOmbreRange(ombreRange);
                        colorItem.setOmbreLineOffset(ombreLineOffset);
                        colorItem.setPaletteGuids(paletteGuids);
                        // Shine and color intensities are copied per color, in pattern order, so
                        // each list has one entry per color. A null color fails
                        // Checks.checkNotNull.
                        colorItem.setShineIntensities(FluentIterable.from(colorPrimitives)
                                .transform((colorPrimitive) -> {
                                    return shineIntensityOf(colorPrimitive);
                                }).toList());
                        colorItem.setColorIntensities(FluentIterable.from(colorPrimitives)
                                .transform((colorPrimitive) -> {
                                    return intensityOf(colorPrimitive);
                                }).toList());
                        dataEditCenter.setHairDyeSetting(colorItem);
                    }
                    return dataEditCenter;
                }
                else {
                    // Palette mode needs a selected ColorItem. The store entry is looked up by the
                    // guid of that item's primitive set.
                    PrimitiveSet primitiveSet = (PrimitiveSet) ((ColorItem) CameraHairCategoryPanel.this.getPaletteAdapter()
                            .getSelectedItem()).getPalette().getPrimitiveSet();
                    ColorPickerStore.Entry entry = ColorPickerStore.getInstance()
                            .getLatest(primitiveSet.getGuid());
                    if (entry == null) {
                        return new DataEditCenter();
                    }
                    DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
                    // Keeps the setting that the newly created center already holds, and falls
                    // back to EditDataHolder's current setting when it holds none.
                    dataEditCenter.setHairDyeSetting(
                            dataEditCenter.getHairDyeSetting() != null ? dataEditCenter.getHairDyeSetting() : EditDataHolder.getHairDyeSetting());
                    List<ColorPrimitive> colorPrimitives = entry.getColors();
                    if (!CollectionUtils.isEmpty(colorPrimitives)) {
                        HairDyeSetting colorItem = dataEditCenter.getHairDyeSetting();
                        // The overall color intensity is taken from the first stored color: stored
                        // intensities of 40 and 70 give 40.
                        colorItem.setColors(colorPrimitives);
                        colorItem.setColorIntensity(((ColorPrimitive) colorPrimitives.get(0)).getIntensity());
                        dataEditCenter.setHairDyeSetting(colorItem);
                    }
                    return dataEditCenter;
                }
            }

            private static Integer shineIntensityOf(ColorPrimitive colorPrimitive) {
                // Used by buildDataEditCenter to read each color's shine intensity.
                // Checks.checkNotNull rejects a null color before the read.
                return Checks.checkNotNull(colorPrimitive).getShineIntensity();
            }

            private static Integer intensityOf(ColorPrimitive colorPrimitive) {
                // Same as shineIntensityOf, but reads the color intensity.
                return Checks.checkNotNull(colorPrimitive).getIntensity();
            }

            void openColorSettings() {
                // Palette mode open: seeds ColorPickerStore once per palette, under the NONE
                // pattern key. If an entry for that pair already exists, nothing changes. A
                // missing current setting is reported through Log.report and nothing is stored.
                HairDyeSetting colorItem = EditDataHolder.getHairDyeSetting();
                if (colorItem == null) {
                    Log.report("CameraHairCategoryPanel", "hairDyeSetting is null.",
                            new Throwable("hairDyeSetting is null"));
                } else {
                    // Seed the color picker store with the current hair dye colors.
                    if (!ColorPickerStore.getInstance()
                            .contains(colorItem.getPaletteGuid(),
                                    PatternPrimitive.NONE.getGuid())) {
                        ColorPickerStore.Entry entry = ColorPickerStore.getInstance()
                                .getLatest(colorItem.getPaletteGuid());
                        ImmutableList.Builder<ColorPrimitive> modifiedPrimitives = ImmutableList.builder();
                        List<ColorPrimitive> colors;
                        // Uses the latest stored colors only when their count matches the current
                        // setting. For example, 2 stored colors against 3 current ones means the
                        // current colors are used.
                        if (entry != null && entry.getColors().size() == colorItem.getColors().size()) {
                            colors = entry.getColors();
                        } else {
                            colors = colorItem.getColors();
                        }

                        // Each color is wrapped in a new ColorPrimitive and given the setting's
                        // overall color intensity, converted with an int cast, so every seeded
                        // color carries the same intensity.
                        for (int i = 0; i < colors.size(); ++i) {
                            ColorPrimitive colorPrimitive = new ColorPrimitive(
                                    colors.get(i));
                            colorPrimitive.setIntensity((int) colorItem.getColorIntensity());
                            modifiedPrimitives.add(colorPrimitive);
                        }

                        // The entry is keyed by beauty mode, palette guid and the NONE pattern
                        // guid. This matches the contains check above, so later opens skip
                        // seeding.
                        ColorPickerStore.Entry entry2 = (new ColorPickerStore.Entry.Builder()).setBeautyMode(CameraHairCategoryPanel.this.getBeautyMode())
                                .setPaletteGuid(colorItem.getPaletteGuid()).setPatternGuid(
                                PatternPrimitive.NONE.getGuid()).setColors(modifiedPrimitives.build()).build();
                        ColorPickerStore.getInstance().save(entry2);
                    }
                }

            }

            private void updateSkuSetPattern() {
                // Rewrites the selected SKU set pattern from the picker's setting and saves it.
                // Nothing happens when there is no setting, when the set item is SkuSetItem.EMPTY,
                // when no pattern is selected, or when the pattern has no color references.
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    SkuSetItem skuSetItem = CameraHairCategoryPanel.this.skuUnit.getExtraUnit()
                            .getSelectedSkuSet();
                    HairDyeSetting hairDyeSetting = CameraHairCategoryPanel.this.colorPickerUnit.getDataEditCenter()
                            .getHairDyeSetting();
                    if (hairDyeSetting != null && skuSetItem != SkuSetItem.EMPTY) {
                        List<Map<ColorReferenceKeys, String>> colorReferenceList = new ArrayList<>();
                        SkuSetSupportedPattern supportedPattern = skuSetItem.getSelectedPattern();
                        if (supportedPattern != null) {
                            String colorStr = supportedPattern.getMetadata()
                                    .get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                            // The COLOR_REFERENCES metadata is JSON, parsed into a list of
                            // ColorReference objects with the shared Gson instance.
                            List<SkuSetSupportedPattern.ColorReference> colorReferences = (List) GsonBaseResponse.gson
                                    .fromJson(colorStr,
                                            (new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                                            }).getType());
                            if (!CollectionUtils.isEmpty(colorReferences)) {
                                // Entries are matched by position: the i-th palette guid pairs
                                // with the i-th color reference and the i-th color and shine
                                // intensities. Palette guids [a, b] therefore produce two maps,
                                // using references 0 and 1.
                                for (int i = 0; i < hairDyeSetting.getPaletteGuids().size(); ++i) {
                                    String paletteGuid = hairDyeSetting.getPaletteGuids().get(i);
                                    Map<ColorReferenceKeys, String> colorReference = new EnumMap<>(
                                            ColorReferenceKeys.class);
                                    colorReference.put(ColorReferenceKeys.palette_guid, paletteGuid);
                                    colorReference.put(ColorReferenceKeys.palette_color_index,
                                            String.valueOf(colorReferences.get(i).paletteColorIndex));
                                    colorReference.put(ColorReferenceKeys.color_intensity,
                                            String.valueOf(hairDyeSetting.getColorIntensities().get(i)));
                                    colorReference.put(ColorReferenceKeys.shine_intensity,
                                            String.valueOf(hairDyeSetting.getShineIntensities().get(i)));
                                    colorReferenceList.add(colorReference);
                                }

                                // The new pattern keeps the set guid and the pattern guid. Its
                                // metadata is built from the old pattern plus the setting's ombre
                                // values and the color reference list as JSON.
                                SkuSetSupportedPattern supportedPattern2 = (new SkuSetSupportedPattern.Builder(
                                        skuSetItem.getSkuSet().getGuid())
                                        .setPatternGuid(supportedPattern.getGuid())
                                        .setMetadata(PanelDataCenter.SkuSetPatterns.buildMetadata(
                                                supportedPattern, String.valueOf(hairDyeSetting.getOmbreRange()),
                                                String.valueOf(hairDyeSetting.getOmbreLineOffset()),
                                                GsonBaseResponse.gson.toJson(colorReferenceList,
                                                        ArrayList.class)))).build();
                                // The set item keeps only the rebuilt pattern, which
                                // buildUploadSource later reads.
                                skuSetItem.setPatterns(Collections.singletonList(supportedPattern2));
                                // The save is not waited on. Its completion only writes a debug
                                // line.
                                PanelDataCenter.SkuSetPatterns.save(supportedPattern2)
                                        .subscribe(RxRunnables.onComplete(() -> {
                                            logPatternUpdate();
                                        }));
                            }
                        }
                    }
                }

            }

            private static void logPatternUpdate() {
                Log.debug("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
            }

            private ListenableFuture<ApplyEffectInput> buildApplyEffectFuture(
                    HairDyeSetting hairDyeSetting) {
                List<ColorPrimitive> colorPrimitives = hairDyeSetting.getColors();
                if (colorPrimitives == null) {
                    CameraHairCategoryPanel.this.dismissPanel();
                    return Futures.immediateFailedFuture(
                            new IllegalArgumentException("makeupColor == null"));
                } else {
                    LookUpTables.Builder passLookUpTablesBuilder2 = new LookUpTables.Builder();
                    passLookUpTablesBuilder2.setTables(LookUpTables.create(hairDyeSetting.getPaletteGuids(), colorPrimitives))
                            .setOmbreLineOffset(hairDyeSetting.getOmbreLineOffset()).setOmbreRange(hairDyeSetting.getOmbreRange())
                            .setColorMode(hairDyeSetting.getColorMode());
                    CameraHairCategoryPanel.this.buildPaletteObservable(colorPrimitives);
                    ApplyEffectCtrl.Builder builder = CameraHairCategoryPanel.this.makeupCamera.getApplyEffectCtrl()
                            .newBuilder()
                            .setBeautyMode(CameraHairCategoryPanel.this.getBeautyMode())
                            .setPaletteGuid(hairDyeSetting.getPaletteGuid()).setPatternGuid(hairDyeSetting.getPatternGuid())
                            .setColors(colorPrimitives)
                            .setSkuSetGuid(CameraHairCategoryPanel.this.isSkuSetSelected()
                                    ? CameraHairCategoryPanel.this.skuUnit.getExtraUnit()
                                    .getSelectedSkuSet().getSkuSet().getGuid()
                                    : "");
                    ApplyEffectCtrl.Builder builder2 = builder.setSettings(passLookUpTablesBuilder2.build())
                            .setShineIntensity(CameraHairCategoryPanel.this.shineSeekBar.getProgress())
                            .setSkipReloadTemplate(CameraHairCategoryPanel.this.buttonHolder.isControlling());
                    // The effect parameter is saved before build and applyEffect, so it is stored
                    // even if applying the effect later fails.
                    PanelDataCenter.saveEffectParam(CameraHairCategoryPanel.this.getBeautyMode(),
                            builder2.getEffectParam(0));
                    ApplyEffectInput effectInput = builder2.build();
                    return CameraHairCategoryPanel.this.makeupCamera.getApplyEffectCtrl()
                            .applyEffect(effectInput);
                }
            }
        });
        // init runs right after create and before the seek bars are attached.
        this.colorPickerUnit.init();
        this.colorPickerUnit.setSeekBars(this.shineSeekBar, this.colorSeekBar);
        if (FeatureFlags2.Feature.isBottomAligned()) {
            // Drop the bottom margin of the menu container.
            View liveCamMenuContainerView = findView(R.id.liveCamMenuContainer);
            // The cast requires the container's layout params to be RelativeLayout params. The
            // other three margins are kept as they are.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveCamMenuContainerView.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
            liveCamMenuContainerView.setLayoutParams(params);
        }

    }

    @Override
    void onSkuChanged(SkuMetadata metadata) {
        // Uses the new SKU's guid as the picker's SKU id. colorPickerUnit must already exist.
        this.colorPickerUnit.setSkuId(metadata.getSkuGuid());
    }

    @Override
    protected void hideColorPicker() {
        // Hiding the picker only disables its controls. It does not apply or reset any colors.
        this.colorPickerUnit.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        Object future;
        // SKU set mode pushes EditDataHolder's setting into the picker rather than applying it to
        // the camera. In the two palette branches, the custom palette flag picks between two
        // helpers whose code both return createApplyConfiguration's future, which then goes to
        // runApplyTask.
        if (this.isSkuSetSelected()) {
            DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
            dataEditCenter.setHairDyeSetting(EditDataHolder.getHairDyeSetting());
            this.applyDataEditCenter(dataEditCenter);
        } else if (FeatureFlags2.Feature.isCustomPaletteEnabled()) {
            future = buildCustomPaletteEffect(this.skuUnit, getBeautyMode(), this.paletteAdapter);
            this.runApplyTask((ListenableFuture<ApplyEffectInput>) future);
        } else {
            future = buildPaletteEffect(this.skuUnit, getBeautyMode(), this.paletteAdapter);
            this.runApplyTask((ListenableFuture<ApplyEffectInput>) future);
        }

    }

    @Override
    protected ListenableFuture<ApplyEffectInput> createApplyConfiguration() {
        // Declared final so the completion callback can pass the same list to
        // buildPaletteObservable.
        final List<ColorPrimitive> makeupColor = new ArrayList<>();
        String paletteGuid = "";
        String patternGuid = "";
        String skuSetId = "";
        LookUpTables.Builder passLookUpTablesBuilder2 = new LookUpTables.Builder();
        boolean isSkuSetSelected = this.isSkuSetSelected();
        SkuSetItem skuSetItem = null;
        if (isSkuSetSelected) {
            skuSetItem = this.skuUnit.getExtraUnit().getSelectedSkuSet();
            skuSetId = skuSetItem.getSkuSet().getGuid();
            List<String> paletteGuids = new ArrayList<>();
            float ombreRange = 0.0F;
            float ombreLineOffset = 0.0F;
            // For SkuSetItem.EMPTY the colors and palette guids stay empty and both ombre values
            // stay 0.0, and the tables are still built from them.
            if (skuSetItem != SkuSetItem.EMPTY) {
                SkuSetSupportedPattern pattern = skuSetItem.getSelectedPattern();
                makeupColor.addAll(SkuSetUnit.getColorsForPattern(pattern));
                paletteGuids = SkuSetItem.getPaletteGuids(pattern);
                if (pattern != null) {
                    patternGuid = pattern.getGuid();
                    String ombreRangeStr = pattern.getMetadata()
                            .get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing key defaults to "0", so a pattern without OMBRE_RANGE applies 0.0.
                    ombreRange = Float.valueOf(ombreRangeStr == null ? "0" : ombreRangeStr).floatValue();
                    String ombreLineOffsetStr = pattern.getMetadata()
                            .get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf(ombreLineOffsetStr == null ? "0" : ombreLineOffsetStr).floatValue();
                }
            }

            passLookUpTablesBuilder2.setTables(LookUpTables.create(paletteGuids, makeupColor)).setOmbreLineOffset(ombreLineOffset).setOmbreRange(ombreRange);
        } else {
            // Without a selected palette item there is nothing to apply, so the call reports
            // failure at once through a failed future and dismissPanel.
            if (this.paletteAdapter == null || this.paletteAdapter.getSelectedPosition() == -1) {
                Log.error("CameraHairCategoryPanel", "[applyEffect] - " + (this.paletteAdapter == null
                        ? "palette adapter is null"
                        : "palette adapter position is invalid (-1)"));
                this.dismissPanel();
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("invalid activated position"));
            }

            paletteGuid = ((ColorItem) this.paletteAdapter.getSelectedItem())
                    .getPaletteGuid();
            Palette palette = ((ColorItem) this.paletteAdapter.getSelectedItem())
                    .getPalette();
            // A primitive set of type 2 builds its tables from the palette colors, the pattern's
            // color indexes and the lipstick color numbers. Any other type applies one color.
            if (((PrimitiveSet) palette.getPrimitiveSet()).getType() == 2) {
                makeupColor.addAll(palette.getColors());
                PatternPrimitive colorPrimitive3 = (PatternPrimitive) PanelDataCenter
                        .getPattern(paletteGuid);
                List<Integer> patternIndex = (List) PanelDataCenter
                        .getPatternColorIndexes(colorPrimitive3.getGuid(), palette.getPaletteGuid(), palette.getItemGuid()).get();
                LipstickData lipstickData = PanelDataCenter
                        .getLipstickData(colorPrimitive3.getGuid(), palette.getPaletteGuid());
                List<Integer> colorIndex = new ArrayList<>();
                // getColorNumbers is a comma-separated list. Each part is trimmed and parsed, so
                // "1, 3" gives [1, 3], and a non-numeric part throws NumberFormatException.
                for (String indexStr : lipstickData.getColorNumbers().split(",")) {
                    colorIndex.add(Integer.parseInt(indexStr.trim()));
                }

                float ombreRange = colorPrimitive3.getOmbreRange();
                float ombreLineOffset = colorPrimitive3.getOmbreLineOffset();
                // A value of -1 is treated as unset, and the builder is not given that field.
                if (-1.0F != ombreRange) {
                    passLookUpTablesBuilder2.setOmbreRange(ombreRange);
                }

                if (-1.0F != ombreLineOffset) {
                    passLookUpTablesBuilder2.setOmbreLineOffset(ombreLineOffset);
                }

                // The tables combine the single palette guid with the pattern indexes and color
                // indexes. The color mode comes from EffectManager for that palette guid.
                passLookUpTablesBuilder2.setTables(
                                LookUpTables.create(Collections.singletonList(paletteGuid), patternIndex, colorIndex))
                        .setColorMode(EffectManager.getInstance().getColorMode(paletteGuid));
                patternGuid = colorPrimitive3.getGuid();
            } else {
                // The single color takes its intensity and shine from the seek bars. If no color
                // is found, the panel is dismissed and a failed future is returned.
                ColorPrimitive colorPrimitive4 = findColorPrimitive(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
                if (colorPrimitive4 == null) {
                    this.dismissPanel();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                colorPrimitive4.setIntensity(this.colorSeekBar.getProgress());
                colorPrimitive4.setShineIntensity(this.shineSeekBar.getProgress());
                makeupColor.add(colorPrimitive4);
                passLookUpTablesBuilder2.setTables(LookUpTables.create(Collections.singletonList(paletteGuid), makeupColor));
            }
        }

        // Values that a branch did not set are passed on as empty strings: skuSetId outside SKU
        // set mode, and paletteGuid in SKU set mode.
        ApplyEffectCtrl.Builder builder = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(this.getBeautyMode())
                .setPaletteGuid(paletteGuid).setPatternGuid(patternGuid).setSkuSetGuid(skuSetId).setColors(makeupColor)
                .setSettings(passLookUpTablesBuilder2.build())
                .setSkipReloadTemplate(this.buttonHolder.isControlling());
        // A SKU set saves the effect parameter together with the set's metadata. Palette mode uses
        // saveEffectParams.
        if (skuSetItem != null) {
            PanelDataCenter.saveEffectParam(this.getBeautyMode(), builder.getEffectParam(0), SkuSetUnit.metadataOf(skuSetItem));
        } else {
            PanelDataCenter.saveEffectParams(this.getBeautyMode(), builder.getEffectParam(0));
        }

        ApplyEffectInput effectInput = builder.build();
        ListenableFuture<ApplyEffectInput> future = this.makeupCamera.getApplyEffectCtrl()
                .applyEffect(effectInput);
        // The callback runs on the main thread, and the mode is checked again when it runs, not
        // when applying started. SKU set mode resyncs the picker through applyDataEditCenter.
        // Palette mode loads the applied colors only while the picker is not showing, and
        // otherwise leaves the picker's colors as they are.
        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectInput>() {
            @Override
            public void onComplete() {
                if (CameraHairCategoryPanel.this.isSkuSetSelected()) {
                    DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
                    dataEditCenter.setHairDyeSetting(EditDataHolder.getHairDyeSetting());
                    CameraHairCategoryPanel.this.applyDataEditCenter(dataEditCenter);
                } else if (!CameraHairCategoryPanel.this.colorPickerUnit.isShowing()) {
                    CameraHairCategoryPanel.this.buildPaletteObservable(makeupColor);
                }

            }
        }, CallingThread.MAIN);
        return future;
    }

    private void buildPaletteObservable(List<ColorPrimitive> makeupPrimitives) {
        // Palette mode only: loads a non-empty list into the picker and enables its controls,
        // while a null or empty list disables them. In SKU set mode nothing changes.
        if (!this.isSkuSetSelected()) {
            if (!CollectionUtils.isEmpty(makeupPrimitives)) {
                this.colorPickerUnit.setColors(makeupPrimitives);
                this.colorPickerUnit.setControlsEnabled(true);
            } else {
                this.colorPickerUnit.setControlsEnabled(false);
            }
        }

    }

    private void applyDataEditCenter(DataEditCenter dataEditCenter) {
        // SKU set mode only: hands the center to the picker, and enables its controls only when
        // the setting exists, has palette guids, and the SKU set header row is not the selected
        // row. skuSetAdapter is read only once the first two checks pass.
        if (this.isSkuSetSelected()) {
            this.colorPickerUnit.setDataEditCenter(dataEditCenter);
            boolean validColor = dataEditCenter.getHairDyeSetting() != null
                    && !CollectionUtils.isEmpty(dataEditCenter.getHairDyeSetting().getPaletteGuids())
                    && !SkuSetAdapter.ViewType.HAIR_DYE_SKU_SET_HEADER.equals(this.skuSetAdapter.getSelectedViewType());
            this.colorPickerUnit.setControlsEnabled(validColor);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }

    private void onPickerColorsChanged() {
        // Picker color changes in palette mode reapply through applyColors.
        applyColors();
    }

    private void onColorPickerClosed() {
        hideColorPicker();
    }

    /** The effect of the selected palette with the colors edited in the picker. */
    private ListenableFuture<ApplyEffectInput> buildCustomPaletteEffect(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit skuUnit,
            com.pf.ymk.model.BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        // The parameters are not read. The effect is built from the panel's own fields.
        return createApplyConfiguration();
    }

    /** The effect of the selected palette. */
    private ListenableFuture<ApplyEffectInput> buildPaletteEffect(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit skuUnit,
            com.pf.ymk.model.BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        // Like the custom variant, returns createApplyConfiguration's future for the current
        // selection.
        return createApplyConfiguration();
    }
}
