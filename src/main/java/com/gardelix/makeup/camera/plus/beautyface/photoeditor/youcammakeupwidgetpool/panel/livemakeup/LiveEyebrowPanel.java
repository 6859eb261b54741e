/*
 * Drives the live-camera eyebrow panel, where a color seek bar and a shape seek bar, plus an
 * eyebrow value set taken from the selected pattern's first mask, are combined into an
 * EyebrowSetting that applySelectedEffect sends to the camera. Seek bar progress is kept in
 * patternStates under the THREE_D mode, and each user drag writes the new pair there before
 * re-applying the effect. Selecting a pattern resets both bars to the original eyebrow defaults
 * and reloads eyebrowValues from that pattern, while restoreValues puts back the stored progress
 * and leaves eyebrowValues alone. The seek bars are created in onActivityCreated, and the
 * selection and restore paths dereference them, so those paths rely on it having run first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.EyebrowPatternUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class LiveEyebrowPanel extends LiveMakeupPanel2 {
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    /**
     * Progress pairs keyed by pattern mode; this panel reads and writes only the THREE_D entry,
     * with the first value as the color bar and the second as the shape bar.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternStates = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Starts as the ORIGINAL eyebrow mode's mode, four colors, gloss and opacity; setEyebrowValues
     * overwrites it when a pattern is selected, and applySelectedEffect reads its colors, gloss
     * and opacity into the EyebrowSetting.
     */
    private final EyebrowPatternUtils.EyebrowValues eyebrowValues = new EyebrowPatternUtils.EyebrowValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity());
    /**
     * Only onTryout is overridden, reporting a tryout event for the Eyebrows feature.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    EyeShadowPanelAdapter createPatternAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    void onItemClicked(int position) {
    }

    /**
     * Called from both seek bar listeners on every user change and from the base class. The color
     * bar sets the primitive's intensity, the shape bar sets the setting's shape, and the rest of
     * the setting comes from eyebrowValues.
     */
    @Override
    void applySelectedEffect() {
        int colorIndex = colorListAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive theASCI = colorListAdapter.getColor(colorIndex);
        // Reuse the primitive already applied by the camera when it matches the selection.
        YMKPrimitiveData.ColorPrimitive existed = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if (existed != null && existed.equals(theASCI)) {
            theASCI = existed;
        }

        // When the adapter yields no color for the selected position, the effect is cleared
        // instead of applied.
        if (theASCI == null) {
            clearEffect();
        } else {
            // setIntensity changes the primitive in place, so when the camera's applied instance
            // was reused above, that instance is the one changed.
            theASCI.setIntensity(colorSeekBar.getProgress());
            final int fid = patternListAdapter.getSelectedPosition();
            final PatternItemView.PatternItemData pack = patternListAdapter.getItemAt(fid);
            final String paletteTag = colorListAdapter.getItemKey(colorIndex);
            EyebrowSetting applyEffectConfig = new EyebrowSetting.Builder().setColorOne(eyebrowValues.colorOne).setColorTwo(eyebrowValues.colorTwo).setColorThree(eyebrowValues.colorThree).setColorFour(eyebrowValues.colorFour).setShape(shapeSeekBar.getProgress()).setGloss(eyebrowValues.gloss).setOpacity(eyebrowValues.opacity).build();
            // The pattern guid is null when there is no item at the selected pattern position, and
            // the palette guid is the selected color item's key.
            ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(this.getBeautyMode()).setPatternGuid(pack != null ? pack.id : null).setPaletteGuid(paletteTag).setColors(Collections.singletonList(theASCI)).setSettings(applyEffectConfig);
            ApplyEffectCtrl.ApplyEffectInput input = builder.build();
            // The setting is stored before the apply so the panel data matches what is sent to the
            // camera.
            PanelDataCenter.saveEffectParams(this.getBeautyMode(), input.getSettings());
            FutureUtils.addCallback(makeupCamera.applyEffect(input), this.applyEffectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeBrowData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
        EyebrowPatternUtils.fillEyebrowValues(patternStates, eyebrowValues);
    }

    @Override
    void onPatternSelected(int position) {
        // A new pattern resets both bars to the defaults and reloads eyebrowValues from that
        // pattern's mask before the bars are shown.
        super.onPatternSelected(position);
        refreshValues(true);
        setSeekBarsVisibility(View.VISIBLE);
    }

    @Override
    void onColorSelected(int position) {
        super.onColorSelected(position);
        // Position 0 hides the bars and any other position shows them; INVISIBLE keeps their
        // layout space.
        setSeekBarsVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void initSeekBars() {
        // Each listener acts only on changes flagged fromUser and ignores the finish flag, so
        // every drag step stores the pair and re-applies. It pairs its own new progress with the
        // other bar's current progress; for example, dragging color to 40 while shape shows 2
        // stores (40, 2).
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean finish) {
                if (fromUser) {
                    EyebrowPatternUtils.putPatternValues(LiveEyebrowPanel.this.patternStates, EyebrowsPanel.PatternMode.THREE_D, progress, LiveEyebrowPanel.this.shapeSeekBar.getProgress());
                    LiveEyebrowPanel.this.applySelectedEffect();
                }

            }
        };
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean finish) {
                if (fromUser) {
                    EyebrowPatternUtils.putPatternValues(LiveEyebrowPanel.this.patternStates, EyebrowsPanel.PatternMode.THREE_D, LiveEyebrowPanel.this.colorSeekBar.getProgress(), progress);
                    LiveEyebrowPanel.this.applySelectedEffect();
                }

            }
        };
        this.shapeSeekBar.setTitle(R.string.beautifier_shape);

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    @Override
    protected void restoreValues() {
        refreshValues(false);
    }

    /**
     * With needSyncDefaultEyeBrowValues true, or no stored pair, the color bar takes ORIGINAL's
     * intensity and the shape bar takes ORIGINAL's mode. Otherwise the stored pair is reused. The
     * chosen pair is written back, so the THREE_D entry exists afterwards.
     */
    private void refreshValues(boolean needSyncDefaultEyeBrowValues) {
        EyebrowsPanel.PatternValues values = EyebrowPatternUtils.getPatternValues(this.patternStates, EyebrowsPanel.PatternMode.THREE_D);
        final SkuUnit.Selection selection = (new SkuUnit.Selection.Builder()).setMainScale((needSyncDefaultEyeBrowValues || values == null) ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : values.first).setSubScale((needSyncDefaultEyeBrowValues || values == null) ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : values.second).build();
        EyebrowPatternUtils.putPatternValues(this.patternStates, EyebrowsPanel.PatternMode.THREE_D, selection.getMainScale(), selection.getSubScale());
        this.colorSeekBar.setProgress(selection.getMainScale());
        this.shapeSeekBar.setProgress(selection.getSubScale());

        // Only a pattern selection reloads eyebrowValues; restoreValues passes false and keeps the
        // current ones.
        if (needSyncDefaultEyeBrowValues) {
            // Take the eyebrow values from the first mask of the selected pack.
            final int fid = this.patternListAdapter.getSelectedPosition();
            final PatternItemView.PatternItemData pack = this.patternListAdapter.getItemAt(fid);
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pack != null ? pack.id : null);

            // When the pattern has no masks, eyebrowValues keeps its previous contents.
            final YMKPrimitiveData.Mask mask = !CollectionUtils.isEmpty((Collection<?>) masks) ? masks.get(0) : null;
            if (mask != null) {
                // A mask without an eyebrow mode passes -1, which setEyebrowValues replaces with
                // ORIGINAL's mode.
                setEyebrowValues(mask.getEyebrowMode() != null ? mask.getEyebrowMode().getMode() : -1,

                        mask.getColorOne(),
                        mask.getColorTwo(),
                        mask.getColorThree(),
                        mask.getColorFour(),
                        mask.getGloss(),
                        mask.getOpacity());
            }
        }

    }

    private void setSeekBarsVisibility(int visibility) {
        this.colorSeekBar.setVisibilityState(visibility);
        this.shapeSeekBar.setVisibilityState(visibility);
    }

    // -1 (mode) and -1000 (other values) mark an unset value; the original eyebrow's value is used instead.
    private void setEyebrowValues(final int eyebrowMode, final int colorOne, final int colorTwo, final int colorThree, final int colorFour, final int glossLevel, final int opacityLevel) {
        // Each value is replaced on its own; for example, a mask with gloss -1000 and opacity 60
        // gives ORIGINAL's gloss and an opacity of 60.
        this.eyebrowValues.mode = eyebrowMode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : eyebrowMode;
        this.eyebrowValues.colorOne = colorOne == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne() : colorOne;
        this.eyebrowValues.colorTwo = colorTwo == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo() : colorTwo;
        this.eyebrowValues.colorThree = colorThree == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree() : colorThree;
        this.eyebrowValues.colorFour = colorFour == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour() : colorFour;
        this.eyebrowValues.gloss = glossLevel == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss() : glossLevel;
        this.eyebrowValues.opacity = opacityLevel == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity() : opacityLevel;
    }
}
