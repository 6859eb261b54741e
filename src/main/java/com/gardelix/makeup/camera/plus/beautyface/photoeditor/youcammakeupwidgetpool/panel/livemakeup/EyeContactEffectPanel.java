/*
 * Drives the live-camera eye contact panel on top of LiveMakeupPanel2, with a colour list, a
 * pattern list and no intensity slider. Tapping a pattern sets the stored eye contact colour to
 * null and re-picks a colour for that pattern. Tapping a real colour while no pattern is chosen
 * picks a default pattern. applySelectedEffect turns the two selections into a single-colour
 * effect at the default intensity, saves it and passes it to the camera. The default-selection
 * methods match list items against what EffectManager holds: colour -1 means none, and pattern 0
 * is the none pattern.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.NoSuchElementException;

public final class EyeContactEffectPanel extends LiveMakeupPanel2 {
    /**
     * Sends the EyeColor try-out event when the SKU panel reports a try-out.
     */
    SkuPanel.SkuEventListener skuEventListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    LivePanelAdapter createColorAdapter() {
        return new PlainLivePanelAdapter(getActivity(), getBeautyMode());
    }

    @Override
    EyeShadowPanelAdapter createPatternAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    @Override
    protected boolean hasIntensitySlider() {
        return false;
    }

    @Override
    void applySelectedEffect() {
        int colorPosition = this.colorListAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive color = this.colorListAdapter.getColor(colorPosition);
        YMKPrimitiveData.ColorPrimitive appliedColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        // An equal applied colour is reused in place of the adapter's instance.
        if (appliedColor != null && appliedColor.equals(color)) {
            color = appliedColor;
        }
        // A null colour means nothing usable is selected, so the effect is cleared instead of
        // applied.
        if (color == null) {
            clearEffect();
            return;
        }
        // With no slider, the intensity is always reset to the mode's default.
        color.setIntensity((int) EffectManager.getDefaultIntensity(BeautyMode.EYE_CONTACT));
        int patternPosition = this.patternListAdapter.getSelectedPosition();
        PatternItemView.PatternItemData patternItem = this.patternListAdapter.getItemAt(patternPosition);
        String paletteId = this.colorListAdapter.getItemKey(colorPosition);
        // The pattern guid is null when no pattern item exists at the selected position.
        ApplyEffectCtrl.Builder builder = this.makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode()).setPatternGuid(patternItem != null ? patternItem.id : null).setPaletteGuid(paletteId).setColors(Collections.singletonList(color));
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        // Settings are saved before the asynchronous apply, and the callback may run on any
        // thread.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        FutureUtils.addCallback(this.makeupCamera.applyEffect(input), this.applyEffectCallback, CallingThread.ANY);
    }

    @Override
    void onItemClicked(int i) {
    }

    @Override
    protected int getNonePatternPosition() {
        return 0;
    }

    @Override
    int getDefaultPatternSelection() {
        YMKPrimitiveData.ColorPrimitive appliedColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        // No applied colour and no colour selection map to the none pattern at 0.
        if (appliedColor == null && this.colorListAdapter.getSelectedPosition() == getNoneColorPosition()) {
            return 0;
        }
        String patternId = EffectManager.getInstance().getPatternGuid(getBeautyMode());
        // With no stored pattern guid, or a stored guid that no list item matches, the result
        // falls back to position 1.
        if (patternId == null) {
            return 1;
        }
        for (int i = 0; i < this.patternListAdapter.getCount(); i++) {
            if (this.patternListAdapter.getItemAt(i) != null && this.patternListAdapter.getItemAt(i).id.equals(patternId)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    int getDefaultColorSelection() {
        String patternId;
        if (isNoneSelected()) {
            return -1;
        }
        // With no pattern selected the id is empty, and the method then returns -1.
        if (this.patternListAdapter.getSelectedPosition() > -1) {
            patternId = this.patternListAdapter.getItemAt(this.patternListAdapter.getSelectedPosition()).id;
        } else {
            patternId = "";
        }
        if (TextUtils.isEmpty(patternId)) {
            return -1;
        }
        YMKPrimitiveData.ColorPrimitive appliedColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        int colorValue = 0;
        // Without an applied colour, the first colour of the pattern's default palette is the
        // target. An empty palette guid or an empty colour list both give -1.
        if (appliedColor == null) {
            try {
                String paletteId = PanelDataCenter.getDefaultPaletteIdForPattern(patternId);
                if (TextUtils.isEmpty(paletteId)) {
                    return -1;
                }
                colorValue = ((YMKPrimitiveData.ColorPrimitive) PanelDataCenter.getPaletteColors(PanelDataCenter.getPalette(paletteId)).get(0)).getColorValue();
            } catch (NoSuchElementException e) {
                Log.error("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
                return -1;
            }
        } else {
            colorValue = appliedColor.getColorValue();
        }
        // Colours are compared with EyeColorPanel.isSameColor rather than exact equality. The
        // first match wins.
        for (int i = 0; i < this.colorListAdapter.getCount(); i++) {
            if (this.colorListAdapter.getColor(i) != null && EyeColorPanel.isSameColor(this.colorListAdapter.getColor(i).getColorValue(), colorValue)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_contact;
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeContactData();
    }

    @Override
    void onPatternClicked(final int position, final PatternItemView patternView) {
        this.patternListAdapter.setSelectedPosition(position);
        // The NULL pattern row gets extra handling before the colour is re-picked.
        if (this.patternListAdapter.getItemViewType(position) == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
            onNullPatternSelected();
        }
        // The stored colour is set to null before getDefaultColorSelection runs, which reads the
        // applied colour.
        EffectManager.getInstance().setEffect(BeautyMode.EYE_CONTACT, (YMKPrimitiveData.ColorPrimitive) null);
        int colorPosition = getDefaultColorSelection();
        this.colorListAdapter.setSelectedPosition(colorPosition);
        this.colorListView.selectItem(colorPosition, true);
        this.colorListView.scrollToItem(colorPosition);
        // Selection is set again after layout, without notifying listeners, and the picked item
        // stops taking taps.
        if (patternView == null) {
            return;
        }
        patternView.post(new Runnable() {
            @Override
            public void run() {
                patternView.setClickable(false);
                EyeContactEffectPanel.this.patternListAdapter.setSelectedPosition(position, false);
            }
        });
    }

    @Override
    protected int getNoneColorPosition() {
        // -1 is the none colour position, which is also what the default-selection methods return
        // on no match.
        return -1;
    }

    @Override
    void onColorSelected(int i) {
        this.colorListAdapter.setSelectedPosition(i);
        // Example: tapping colour 3 while pattern 0 (none) or -1 is selected picks
        // getDefaultPatternSelection, which gives 1 when no pattern guid is stored. A colour tap
        // with a real pattern selected keeps that pattern.
        if (i > getNoneColorPosition() && this.patternListAdapter.getSelectedPosition() <= 0) {
            int patternPosition = getDefaultPatternSelection();
            this.patternListAdapter.setSelectedPosition(patternPosition);
            this.patternListView.selectItem(patternPosition, true);
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuEventListener;
    }
}
