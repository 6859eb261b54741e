/*
 * Drives the live-camera face contour panel: a palette list that starts with a none item, a
 * pattern list for the chosen palette, and highlight and contour intensity sliders. Tapping a
 * palette loads its pattern ids off the main thread, fills the pattern list, selects the first
 * pattern and applies the effect. Tapping a pattern applies the effect straight away. Applying
 * fetches the pattern's colours and builds a FaceContourEffect that keeps whichever highlight or
 * contour part is not being replaced, then saves it and sends it to the camera. On start the panel
 * restores the palette, pattern and slider values from the FACE_CONTOUR effect already held by
 * EffectManager.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContourEffectPanel extends LiveMakeupPanel {
    private ContourPaletteAdapter paletteAdapter;
    private RecyclerView paletteRecyclerView;
    private ContourPatternAdapter patternAdapter;
    private RecyclerView patternRecyclerView;
    /**
     * Kept from onCreateView so that onActivityCreated can find both lists inside the inflated
     * layout.
     */
    private View rootView;
    private SeekBarUnit contourSeekBar;
    private SeekBarUnit highlightSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are looked up here, so onCreateView must already have set rootView.
        this.paletteRecyclerView = (RecyclerView) this.rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        this.patternRecyclerView = (RecyclerView) this.rootView.findViewById(R.id.cameraContourPatternRecyclerView);
        this.paletteAdapter = new ContourPaletteAdapter(getActivity());
        this.patternAdapter = new ContourPatternAdapter(this, this.patternRecyclerView);
        // Listeners are registered per view type ordinal, so palette rows and the none row get
        // separate handlers.
        this.paletteAdapter.setOnTriggerListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent holder) {
                // The selection is set first because getSelectedItem reads it on the next line.
                ContourEffectPanel.this.paletteAdapter.setSelectedPosition(holder.getAdapterPosition());
                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) ContourEffectPanel.this.paletteAdapter.getSelectedItem()).getPalette();
                // Pattern ids arrive asynchronously and are handled on the main thread, because
                // the handler touches the adapters.
                ContourEffectPanel.this.addDisposable(PanelDataCenter.getPatternIdsSingle(palette.getId(), (YMKPrimitiveData.SourceType) null).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<List<String>>) patternIds -> {
                            showPatterns(palette, patternIds);
                        }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                            logPatternError(throwable);
                        }));
                return false;
            }

            // Each pattern id is wrapped with the tapped palette. Selecting position 0 and
            // applying makes a palette tap show an effect without a second tap on a pattern.
            private void showPatterns(SkuUnit.Palette palette, List patternIds) throws Exception {
                Collection<SkuUnit.Pattern2> patterns = new ArrayList<>();
                for (String patternId : (List<String>) patternIds) {
                    patterns.add(new SkuUnit.Pattern2(palette, SkuManager2.NO_SKU_METADATA, patternId, ContourEffectPanel.this.getBeautyMode()));
                }
                ContourEffectPanel.this.patternAdapter.setPatterns(patterns);
                ContourEffectPanel.this.patternAdapter.setSelectedPosition(0);
                ContourEffectPanel.this.applyCurrentEffect();
            }

            private void logPatternError(Throwable th) throws Exception {
                Log.error("ContourEffectPanel", "getPatternIdsSingle " + th);
            }
        });
        // The none item clears the pattern list, drops the stored effect data and removes the
        // effect from the live camera.

        this.paletteAdapter.setOnTriggerListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent holder) {
                ContourEffectPanel.this.paletteAdapter.setSelectedPosition(holder.getAdapterPosition());
                ContourEffectPanel.this.patternAdapter.replaceItems(Collections.emptyList());
                EffectManager.getInstance().setEffect(ContourEffectPanel.this.getBeautyMode(), null);
                EffectManager.getInstance().reset(ContourEffectPanel.this.getBeautyMode());
                EffectManager.getInstance().apply();
                return false;
            }
        });
        this.patternAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent holder) {
                // A pattern tap keeps the palette selection and re-applies it with the new
                // pattern.
                ContourEffectPanel.this.patternAdapter.setSelectedPosition(holder.getAdapterPosition());
                ContourEffectPanel.this.applyCurrentEffect();
                return false;
            }
        });
        this.paletteRecyclerView.setAdapter(this.paletteAdapter);
        this.patternRecyclerView.setAdapter(this.patternAdapter);
        // Palette ids of kinds 1 and 2 are joined into one list, so the first list returned by
        // getPaletteIds must accept addAll.
        List<String> paletteIds = PanelDataCenter.getPaletteIds(getBeautyMode(), 1);
        paletteIds.addAll(PanelDataCenter.getPaletteIds(getBeautyMode(), 2));
        Collection<SkuUnit.Palette> palettes = new ArrayList<>();
        for (String paletteId : paletteIds) {
            // Only palettes with patterns at this panel's positions are listed. One entry is added
            // per matching pattern id, so a palette with two matching patterns appears twice.
            List<String> itemIds = PanelDataCenter.getPatternIdsForPalette(paletteId, getPatternPositions());
            if (!CollectionUtils.isEmpty((Collection) itemIds)) {
                for (String itemId : itemIds) {
                    palettes.add(new SkuUnit.Palette(SkuUnit.Pattern2.NONE, SkuManager2.NO_SKU_METADATA, paletteId, itemId));
                }
            }
        }
        this.paletteAdapter.setItems(palettes);
        // The seek bars must exist before this point, because updateSeekBars below writes to them.
        setupSeekBars();
        FaceContourEffect state = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        updatePaletteSelection(palettes, state);
        // A position above 0 means a real palette row matched the stored effect. Position 0 is the
        // none row, and -1 means no row matched.
        if (this.paletteAdapter.getSelectedPosition() > 0 && state != null) {
            FaceContourEffect.Spec part;
            // With CONTOUR as the sub type, the contour spec supplies the slider values and the
            // palette whose patterns are restored.
            if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                part = state.getHighlight();
            } else {
                part = state.getContour();
            }
            updateSeekBars(part.getColors(), state);
            final FaceContourEffect.Spec selectedPart = part;
            // The stored palette's patterns are loaded asynchronously, and the stored pattern is
            // then re-selected in updatePatternAdapter.
            addDisposable(PanelDataCenter.getPatternIdsSingle(part.getPaletteGuid(), (YMKPrimitiveData.SourceType) null).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<List<String>>) patternIds -> {
                        updatePatternAdapter(selectedPart, patternIds);
                    }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                        logError(throwable);
                    }));
        }
        setPanelReady(true);
    }

    /**
     * indexOf returns -1 when the stored pattern guid is no longer in the list. No pattern is then
     * selected, and applyCurrentEffect returns early until one is tapped.
     */
    private void updatePatternAdapter(FaceContourEffect.Spec part, List<String> list) throws Exception {
        Collection<SkuUnit.Pattern2> patterns = new ArrayList<>();
        for (String str : list) {
            patterns.add(new SkuUnit.Pattern2(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette(), SkuManager2.NO_SKU_METADATA, str, getBeautyMode()));
        }
        this.patternAdapter.setPatterns(patterns);
        this.patternAdapter.setSelectedPosition(list.indexOf(part.getPatternGuid()));
    }

    private static void logError(Throwable th) throws Exception {
        Log.error("ContourEffectPanel", "getPatternIdsSingle " + th);
    }

    @Override
    public void resetPanel() {
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public String getExtraTag() {
        return null;
    }

    /**
     * Example: if highlight and contour both use palette P, P's row is selected. If only contour
     * is set, with one colour, under the CONTOUR sub type, the contour palette is selected. Any
     * other mix selects -1, so no row is highlighted.
     */
    private void updatePaletteSelection(Iterable<SkuUnit.Palette> iterable, FaceContourEffect state) {
        if (state == null || (state.getHighlight() == null && state.getContour() == null)) {
            this.paletteAdapter.setSelectedPosition(0);
            return;
        }
        FaceContourEffect.Spec highlight = state.getHighlight();
        FaceContourEffect.Spec contour = state.getContour();
        // Both specs come from one palette, so either guid identifies the row.
        if (highlight != null && contour != null && highlight.getPaletteGuid().equals(contour.getPaletteGuid())) {
            this.paletteAdapter.setSelectedPosition(indexOfPattern(iterable, highlight.getPaletteGuid()));
        } else if (highlight != null && highlight.getColors().size() == 1 && getItemSubType() == ItemSubType.HIGHLIGHT) {
            this.paletteAdapter.setSelectedPosition(indexOfPattern(iterable, highlight.getPaletteGuid()));
        } else if (contour != null && contour.getColors().size() == 1 && getItemSubType() == ItemSubType.CONTOUR) {
            this.paletteAdapter.setSelectedPosition(indexOfPattern(iterable, contour.getPaletteGuid()));
        } else {
            this.paletteAdapter.setSelectedPosition(-1);
        }
    }

    // Palette positions in the adapter start after the leading none item.
    private static int indexOfPattern(Iterable<SkuUnit.Palette> iterable, String str) {
        // The counter is raised before the compare, so the first palette maps to 1. For [A, B] and
        // guid B the result is 2. The first match wins when a palette is listed twice.
        int index = 0;
        for (SkuUnit.Palette palette : iterable) {
            index++;
            if (palette.getPaletteGuid().equals(str)) {
                return index;
            }
        }
        return -1;
    }

    private void applyCurrentEffect() {
        // Both adapters must have a selection to proceed; the early return fires when either
        // is -1.
        if (this.patternAdapter.getSelectedPosition() == -1 || this.paletteAdapter.getSelectedPosition() == -1) {
            return;
        }
        // All three values are read before the async call, so the callback applies what was
        // selected at tap time.
        final String paletteGuid = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getPaletteGuid();
        final String patternGuid = ((CommonPanelItems.PatternItem) this.patternAdapter.getSelectedItem()).getPattern().getId();
        final List<YMKPrimitiveData.ColorPrimitive> colors = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getColors();
        // Colours for the pattern and palette pair are fetched off the main thread and applied on
        // it.
        addDisposable(PanelDataCenter.getPatternColors(patternGuid, paletteGuid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(loadedColors -> {
            applyEffectWithColors(colors, paletteGuid, patternGuid, loadedColors);
        }, throwable -> {
            Log.error("ContourEffectPanel", "getPatternColors " + throwable);
        }));
    }

    /**
     * list is the selected palette's colour list. After copyColorSettings runs, the same list
     * feeds both the effect state and the sliders.
     */
    private void applyEffectWithColors(List list, String paletteGuid, String patternGuid, List loadedColors) throws Exception {
        FaceContourPanel.copyColorSettings(list, loadedColors);
        FaceContourEffect state = buildEffectState(paletteGuid, patternGuid, list);
        updateSeekBars(list, state);
        ApplyEffectCtrl.Builder builder = this.makeupCamera.getApplyEffectCtrl().newBuilder(BeautyMode.FACE_CONTOUR).setSettings(state);

        // Params are saved before the camera applies the effect, so the stored state matches what
        // is shown.
        PanelDataCenter.saveEffectParams(BeautyMode.FACE_CONTOUR, state);
        this.makeupCamera.getApplyEffectCtrl().applyEffect(builder.build());
    }

    /**
     * Merges a new highlight or contour spec into the effect currently held by EffectManager. The
     * part not being changed is carried over unchanged.
     */
    public FaceContourEffect buildEffectState(String paletteGuid, String patternGuid, List<YMKPrimitiveData.ColorPrimitive> colors) {
        FaceContourEffect state = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        FaceContourEffect.Spec highlight = state == null ? null : state.getHighlight();
        FaceContourEffect.Spec contour = state != null ? state.getContour() : null;
        // A two-colour palette is treated as a combined highlight and contour item, whatever the
        // panel's own sub type. Example: one colour under CONTOUR replaces only the contour spec,
        // while two colours replace both specs.
        ItemSubType subType = colors.size() == 2 ? ItemSubType.HIGHLIGHT_CONTOUR : getItemSubType();
        switch (subType) {
            case HIGHLIGHT:
                // An empty palette guid sets that part to null, which removes it from the
                // resulting effect.
                highlight = !TextUtils.isEmpty(paletteGuid)
                        ? new FaceContourEffect.Spec(patternGuid, paletteGuid, colors, ItemSubType.HIGHLIGHT, 0, 0, true) : null;
                break;
            case CONTOUR:
                contour = !TextUtils.isEmpty(paletteGuid)
                        ? new FaceContourEffect.Spec(patternGuid, paletteGuid, colors, ItemSubType.CONTOUR, 0, 0, true) : null;
                break;
            case HIGHLIGHT_CONTOUR:
                highlight = TextUtils.isEmpty(paletteGuid) ? null
                        : new FaceContourEffect.Spec(patternGuid, paletteGuid, colors, ItemSubType.HIGHLIGHT, 0, 0, true);
                contour = !TextUtils.isEmpty(paletteGuid)
                        ? new FaceContourEffect.Spec(patternGuid, paletteGuid, colors, ItemSubType.CONTOUR, 1, 1, true) : null;
                break;
            default:
                break;
        }
        // The previous intensity is kept, and 50 is used when no effect is stored yet.
        return new FaceContourEffect.Builder().setHighlight(highlight).setContour(contour).setIntensity(state != null ? state.getIntensity() : 50).build();
    }

    private void setupSeekBars() {
        // The highlight bar sends its progress in the first slot and -1 in the second, and the
        // contour bar does the reverse. Only user drags reach the camera, so setProgress calls
        // during restore do not re-apply the effect.
        this.highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourProgress(progress, -1, ContourEffectPanel.this.makeupCamera);
                }
            }
        };
        this.highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        this.contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourProgress(-1, progress, ContourEffectPanel.this.makeupCamera);
                }
            }
        };
        this.contourSeekBar.setTitle(R.string.beautifier_contour_face);
        FaceContourEffect state = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        if (state != null) {
            FaceContourEffect.Spec highlight = state.getHighlight();
            FaceContourEffect.Spec contour = state.getContour();
            // The index is range-checked before get, so a stale colour index leaves the bar at its
            // current progress instead of throwing.
            if (highlight != null && isValidIndex(highlight)) {
                this.highlightSeekBar.setProgress(((YMKPrimitiveData.ColorPrimitive) highlight.getColors().get(highlight.getColorIndex())).getIntensity());
            }
            if (contour != null && isValidIndex(contour)) {
                this.contourSeekBar.setProgress(((YMKPrimitiveData.ColorPrimitive) contour.getColors().get(contour.getColorIndex())).getIntensity());
            }
        }
    }

    /**
     * Example: with two colours, indices 0 and 1 pass, while 2 and -1 fail.
     */
    private static boolean isValidIndex(FaceContourEffect.Spec part) {
        return part.getColorIndex() >= 0 && part.getColorIndex() < part.getColors().size();
    }

    private void updateSeekBars(List<YMKPrimitiveData.ColorPrimitive> colors, FaceContourEffect state) {
        // 0 and 8 are View.VISIBLE and View.GONE. With two colours both bars are shown: colour 0
        // drives highlight and colour 1 drives contour.
        if (colors.size() == 2) {
            this.highlightSeekBar.setProgress(colors.get(0).getIntensity());
            this.contourSeekBar.setProgress(colors.get(1).getIntensity());
            this.highlightSeekBar.setVisibilityState(0);
            this.contourSeekBar.setVisibilityState(0);
            return;
        }
        // An empty colour list matches no branch and leaves both bars unchanged.
        if (getItemSubType() == ItemSubType.HIGHLIGHT && !CollectionUtils.isEmpty((Collection<?>) colors)) {
            FaceContourEffect.Spec highlight = state.getHighlight();
            // This needs a non-null state whose highlight spec is set, because its colour index
            // selects which colour's intensity is shown.
            this.highlightSeekBar.setProgress(colors.get(highlight.getColorIndex()).getIntensity());
            this.highlightSeekBar.setVisibilityState(0);
            this.contourSeekBar.setVisibilityState(8);
            return;
        }
        if (getItemSubType() == ItemSubType.CONTOUR && !CollectionUtils.isEmpty((Collection<?>) colors)) {
            FaceContourEffect.Spec contour = state.getContour();
            this.contourSeekBar.setProgress(colors.get(contour.getColorIndex()).getIntensity());
            this.highlightSeekBar.setVisibilityState(8);
            this.contourSeekBar.setVisibilityState(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The try-out event is sent on every resume, not only on the first.
        new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    private List<Integer> getPatternPositions() {
        // The panel's own position is requested together with the combined contour and highlight
        // position, so combined palettes are listed as well.
        int position = (getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
        int combinedPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        return Arrays.asList(Integer.valueOf(position), Integer.valueOf(combinedPosition));
    }

    public ItemSubType getItemSubType() {
        // The contour branches throughout this class are chosen by this value.
        return ItemSubType.CONTOUR;
    }

    @Override
    public boolean isFeatureAvailable() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }
}
