/*
 * Eye-shadow panel for consultation mode: it turns the selected palette and pattern into an
 * eye-shadow effect on the live camera filter. It also keeps a paired palette highlighted in the
 * menu. createMakeupFilter reads the current color and pattern items and resolves template colors
 * or intensities. It saves the effect parameters, then waits for ApplyEffectCtrl to finish before
 * it returns the shared live filter. Every path that changes the selection (apply-state change,
 * pattern scroll, filter build) ends in selectPalettePair, which marks two adjacent menu items and
 * scrolls so both are visible.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeShadowConsultationPanel extends OneBrandPanelBase {

    /** Registered at launch in accessibility mode; tracks whether a headset is plugged in. */
    public static final HeadsetMonitor HEADSET_MONITOR = new HeadsetMonitor();

    /**
     * Keeps the latest headset-plug broadcast in a flag that other code can read at any time.
     */
    public static final class HeadsetMonitor extends android.content.BroadcastReceiver {
        /**
         * Volatile because onReceive writes it on the broadcast thread while isPlugged may be read
         * from another thread.
         */
        private volatile boolean plugged;
        /**
         * Guarded by the synchronized register method, so concurrent callers cannot register the
         * receiver twice.
         */
        private boolean registered;

        /**
         * Idempotent: only the first call registers the receiver, and later calls do nothing. The
         * receiver is never unregistered here.
         */
        public synchronized void register(android.content.Context context) {
            if (!registered) {
                context.registerReceiver(this, new android.content.IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG));
                registered = true;
            }
        }

        public boolean isPlugged() {
            return plugged;
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // ACTION_HEADSET_PLUG reports state 1 for plugged and 0 for unplugged. A missing extra
            // defaults to 0, so it reads as unplugged.
            plugged = intent.getIntExtra("state", 0) == 1;
        }
    }

    /**
     * Fires the eye-shadow try-out analytics event each time the SKU panel reports an applied
     * effect.
     */
    SkuPanel.SkuEventListener skuListener = new SkuPanelCallback() {
        @Override
        public void onEffectApplied() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // Returns null, so nothing is applied, when the camera has no live filter yet or the
        // current SKU is not the selected one.
        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getCurrentItem();
        CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getCurrentItem();
        // Both items are required. A null current color or pattern item fails here instead of
        // causing a null dereference further down.
        Checks.checkNotNull(colorItem);
        Checks.checkNotNull(patternItem);
        String typeID = colorItem.getPaletteGuid();
        String brandID = patternItem.getPattern().getId();
        List<YMKPrimitiveData.ColorPrimitive> previewColor = colorItem.getPrimitives();
        List<YMKPrimitiveData.ColorPrimitive> selectedColors = previewColor;
        // Template palettes take their colors from stored template data. Other palettes keep their
        // preview colors and only get stored intensities applied.
        if (!TextUtils.isEmpty(colorItem.getPalette().getTemplateName())) {
            List<Integer> colors = (List<Integer>) PanelDataCenter.loadPaletteColors(brandID, typeID, colorItem.getPalette().getTemplateName()).getResult();
            // Writes the loaded color i into the preview slot named by colorIndexList[i], skipping
            // out-of-range indexes. Example: with indexes [2,0], colors [A,B] and 3 preview
            // colors, slot 2 becomes A and slot 0 becomes B.
            for (int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++) {
                if (i < colors.size() && colorItem.getPalette().getColorIndexList().get(i) < previewColor.size()) {
                    previewColor.get(colorItem.getPalette().getColorIndexList().get(i)).setColor(colors.get(i));
                }
            }
            // Keeps only the indexed slots, in index-list order. For the example above,
            // selectedColors is [slot2, slot0], and the full previewColor list still goes into the
            // effect settings.
            selectedColors = new ArrayList<>();
            for (int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++) {
                if (colorItem.getPalette().getColorIndexList().get(i) < previewColor.size()) {
                    selectedColors.add(previewColor.get(colorItem.getPalette().getColorIndexList().get(i)));
                }
            }
        } else {
            TemplateConsts.IntensityHelper.apply(previewColor, PanelDataCenter.getIntensities(typeID, brandID), 0);
        }
        // Posted to the UI thread because it changes adapter selection and scrolls the recycler.
        AppContext.runOnUiThread(()->selectPalettePair());

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(brandID)
                .setPaletteGuid(typeID)
                .setColors(selectedColors);
        // Parameters are saved from the builder before the settings are attached, so the stored
        // copy holds mode, pattern, palette and colors only.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.ApplyEffectInput input = builder.setSettings(CameraEyeShadowPanel.createEffectRequest(
                brandID,
                typeID,
                previewColor,
                colorItem.getPalette().getColorIndexList())).build();
        try {
            // Blocks until the effect is applied, so the returned filter already shows the new
            // makeup. Interruption or failure is logged and the method returns null.
            makeupCamera.getApplyEffectCtrl().applyEffect(input).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyeShadowPanel", "", e);
            return null;
        }

        return makeupLiveFilter;
    }

    @Override
    protected boolean shouldHandleFling() {
        // Fling gestures switch palettes only when the selected item is not the adapter's default
        // item.
        return paletteAdapter != null && ((LiveEyeShadowPaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition()) != true;
    }

    @Override
    protected void onApplyStateChanged(boolean fromCamera) {
        super.onApplyStateChanged(fromCamera);
        selectPalettePair();
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    protected boolean hasBrandLayout() {
        return false;
    }

    @Override
    void initSkuFromIntent() {
        super.initSkuFromIntent();

        HolderTypeFactory.OnTriggerListener subPaletteListener = eventInfo -> {
            onItemTriggered();
            // The overridden scrollToPattern also reselects the palette pair after the scroll.
            scrollToPattern(eventInfo.getPosition());
            return true;
        };

        // All five sub-palette view types share one listener, so tapping any swatch of a
        // sub-palette selects the item at the tapped position.
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(),
                subPaletteListener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(),
                subPaletteListener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(),
                subPaletteListener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(),
                subPaletteListener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(),
                subPaletteListener);
    }

    @Override
    void submitFilterTask() {
        super.submitFilterTask();
        // Removes item animations from the main menu, so selection changes redraw without
        // animating.
        mainRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void scrollToPattern(int index) {
        super.scrollToPattern(index);
        selectPalettePair();
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeShadowItem();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Highlights the selected item together with its partner. The partner is the item whose id
     * matches the selected palette guid; if that is the selected item itself, the next position is
     * used. Position 0 or below, meaning no selection or the first item, leaves selection
     * untouched.
     */
    private void selectPalettePair() {
        int selectedIndex = paletteAdapter.getSelectedPosition();
        if (selectedIndex > 0) {
            List<Integer> selectedIndexes = new ArrayList<>();
            selectedIndexes.add(selectedIndex);
            ColorAdapter.ColorItem colorItem1 = (ColorAdapter.ColorItem) paletteAdapter.getItem3(selectedIndex);
            int pattenIndex = ((LiveEyeShadowPaletteAdapter) paletteAdapter).indexOfId(colorItem1.getPaletteGuid());
            // Example: selected 3 with indexOfId giving 3 selects [3,4]; indexOfId giving 2
            // selects [3,2].
            selectedIndexes.add(pattenIndex == selectedIndex ? selectedIndex + 1 : pattenIndex);
            paletteAdapter.setSelections(selectedIndexes);
            // Scrolling to the larger of the two positions keeps the lower item of the pair on
            // screen as well.
            int max = Math.max(selectedIndexes.get(0), selectedIndexes.get(1));
            RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), max);
        }
    }

}
