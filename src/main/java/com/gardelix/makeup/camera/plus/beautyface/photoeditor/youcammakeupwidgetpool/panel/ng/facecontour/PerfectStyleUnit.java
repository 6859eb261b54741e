/*
 * Drives the face-contour palette strip and the color list beneath it. The strip holds a fixed
 * anchor slot at position 0, taken from the layout, followed by one inflated two-swatch
 * ColorChooserPanel per SkuUnit palette. Each panel slot keeps its own PaletteState copy of that
 * palette's colors and its selected swatch index. Tapping a swatch opens the color RecyclerView,
 * and tapping a color there rewrites the active swatch's color and intensity. Intensities are
 * looked up in intensityMap by adapter position; they are computed from pattern masks by
 * VenusHelper or supplied by setIntensityMap. The field selectedIndex is shared by every method:
 * -1 means none, 0 means the anchor, and a value above 0 means a panel slot. setPalettes must run
 * before any selection by index.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.cyberlink.youcammakeup.jniproxy.IntensityResult;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewAnimationUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.Mask;
import com.pf.ymk.model.YMKPrimitiveData.Mask.FaceContourLayerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unit of palette chooser and RecyclerView of face contour
 */
final class PerfectStyleUnit {
    /**
     * Decides whether a palette with only one color is treated as a highlight or a contour. It is
     * read only inside methods and callbacks, so assigning it after the init calls in the
     * constructor is enough.
     */
    private final ItemSubType itemSubType;
    /**
     * Enum declaration order makes this 0 and contourIndex 1. They are the positions of highlight
     * and contour in two-color palette lists and in the mask list.
     */
    private static final int highlightIndex = ContourColorType.HIGHLIGHT.ordinal();
    private static final int contourIndex = ContourColorType.CONTOUR.ordinal();

    private final EditViewActivity.ActivityProvider host;
    private final View rootView;

    private HorizontalScrollView chooserScroll;
    private ViewGroup chooserContainer;
    private View colorWidgets;
    private FaceContourColorAdapter colorAdapter;
    private RecyclerView colorRecyclerView;

    private final Drawable shineDrawable;
    private final Drawable colorDrawable;

    /**
     * Slot i matches child i of chooserContainer. Slot 0 is always the anchor ViewPaletteSlot, and
     * slots 1..n are PanelPaletteSlots in the order of the palettes passed to setPalettes.
     */
    private final List<PaletteSlot> palettes = new ArrayList<>();
    /**
     * Each list is indexed by position in colorAdapter. For example, get(HIGHLIGHT).get(3) is the
     * intensity used when the color at adapter position 3 goes on a highlight swatch.
     */
    private final Map<ContourColorType, List<Integer>> intensityMap = new EnumMap<>(ContourColorType.class);

    /**
     * Indexes palettes: -1 means nothing selected, 0 the anchor, and a value above 0 a panel slot.
     * getActivePalette and most public methods depend on it.
     */
    private int selectedIndex = -1;
    private PanelListener panelListener;
    private PaletteChangeListener paletteChangeListener;
    private IntensityListener intensityListener;
    private VisibilityListener visibilityListener;
    private SelectionListener selectionListener;
    private ResetListener resetListener;

    /**
     * Tapping the anchor does nothing if it is already selected. Otherwise it selects slot 0,
     * closes the color list, calls resetListener, which must be set before any tap, and reports
     * the anchor's state with refresh set to true.
     */
    private final View.OnClickListener paletteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedIndex != 0) {
                selectPalette(0);
                setColorVisibility(View.INVISIBLE);
                resetListener.reset();
                notifyPaletteChanged(true);
            }
        }
    };

    /**
     * Written by IntensityChangeListener when a swatch is tapped. getActiveSubType returns it only
     * while the color list is visible.
     */
    private ItemSubType selectedSubType;

    /**
     * The init order matters: initContainer reads chooserScroll, which initChooser sets, and
     * initRecyclerView attaches the colorAdapter that initColorAdapter builds.
     */
    public PerfectStyleUnit(@Nonnull EditViewActivity.ActivityProvider host,
                            @Nonnull View parent,
                            @Nonnull ItemSubType itemSubType) {
        this.host = host;
        this.rootView = parent.findViewById(R.id.perfectStyleWidgets);
        Resources res = parent.getResources();
        this.shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        this.colorDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        initChooser();
        initContainer();
        initColorAdapter();
        initRecyclerView();
        this.itemSubType = itemSubType;
    }

    @Nonnull
    private View getRootView() {
        return rootView;
    }

    private void initChooser() {
        // The chooser scroll view and the color widgets must both exist in the perfectStyleWidgets
        // layout, or later calls will fail on null views.
        chooserScroll = (HorizontalScrollView) getRootView().findViewById(R.id.chooserWidgets);
        colorWidgets = getRootView().findViewById(R.id.colorWidgets);
        // Closing re-selects the current slot instead of doing nothing. setActivated calls
        // panel.deselectAll, which clears the highlighted swatch before the color list is hidden.
        getRootView().findViewById(R.id.colorWidgetsCloseBtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPalette(selectedIndex);
                        setColorVisibility(View.INVISIBLE);
                    }
                });
    }

    private void initContainer() {
        // The scroll view's single child holds the slot views. Its child 0 is the anchor that
        // setPalettes keeps.
        chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
    }

    @Nonnull
    private ColorChooserPanel createPaletteHolder(@Nonnull View view, int index) {
        return new ColorChooserPanel.ColorChooserBuilder(view)
                .setListener(new IntensityChangeListener(index))
                .setColors(ColorChooserPanel.colorChooserIds.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setOffDrawable(colorDrawable)
                .setOnDrawable(shineDrawable)
                .build();
    }

    /**
     * getColors returns new ColorPrimitive instances, so intensities are set on that working list
     * and then written back with setColors. Without the write-back the changes would be lost. An
     * empty or null list leaves the state untouched.
     */
    public void applyPaletteColors() {
        List<ColorPrimitive> colors = getActivePalette().getState().getColors();
        if (CollectionUtils.isEmpty(colors)) {
            return;
        }
        // A single color takes its intensity list from itemSubType. Two or more colors are treated
        // as highlight at 0 and contour at 1, and any extra colors keep their intensity.
        if (colors.size() < 2) {
            applySingleIntensity(colors);
        } else {
            applyRecommendedIntensity(colors);
        }
        getActivePalette().getState().setColors(colors);
    }

    /**
     * Nothing changes unless both colors are found in the adapter. A missing intensity is reported
     * and falls back to 0. For example, highlight at position 3 with a 5-entry HIGHLIGHT list gets
     * entry 3, while the same position with a 3-entry list gets 0.
     */
    void applyRecommendedIntensity(List<ColorPrimitive> colors) {
        int highlightColorIndex = colorAdapter.getPositionOfColor(colors.get(highlightIndex).getColor());
        int contourColorIndex = colorAdapter.getPositionOfColor(colors.get(contourIndex).getColor());

        if (highlightColorIndex != -1 && contourColorIndex != -1) {
            if (!hasIntensity(ContourColorType.HIGHLIGHT, highlightColorIndex) || !hasIntensity(ContourColorType.CONTOUR, contourColorIndex)) {
                Log.report("FaceContourPerfectStyleUnit", "all palettes: " + this.palettes.size()
                        + "activate index:" + selectedIndex + ", activate paletteId: " + palettes.get(selectedIndex)
                        + "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter.getItemCount(),
                        new Throwable("contour recommended intensity invalid!"));
            }
            int highlightIntensity = hasIntensity(ContourColorType.HIGHLIGHT, highlightColorIndex) ?
                    Checks.checkNotNull(intensityMap.get(ContourColorType.HIGHLIGHT)).get(highlightColorIndex) : 0;
            int contourIntensity = hasIntensity(ContourColorType.CONTOUR, contourColorIndex) ?
                    Checks.checkNotNull(intensityMap.get(ContourColorType.CONTOUR)).get(contourColorIndex) : 0;
            colors.get(highlightIndex).setIntensity(highlightIntensity);
            colors.get(contourIndex).setIntensity(contourIntensity);
        }
    }

    /**
     * Unlike the two-color path, this one always writes an intensity. A color missing from the
     * adapter gives position -1, which hasIntensity rejects, so the report is logged and the
     * intensity becomes 0.
     */
    private void applySingleIntensity(List<ColorPrimitive> colors) {
        ContourColorType contourColorType = itemSubType == ItemSubType.HIGHLIGHT ?
                ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
        int colorIndex = colorAdapter.getPositionOfColor(colors.get(0).getColor());
        if (!hasIntensity(contourColorType, colorIndex)) {
            Log.report("FaceContourPerfectStyleUnit", "all palettes: " + this.palettes.size()
                    + "activate index:" + selectedIndex + ", activate paletteId: " + palettes.get(selectedIndex)
                    + "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter.getItemCount(),
                    new Throwable("contour recommended intensity invalid!"));
        }
        int intensity = hasIntensity(contourColorType, colorIndex) ?
                Checks.checkNotNull(intensityMap.get(contourColorType)).get(colorIndex) : 0;
        colors.get(0).setIntensity(intensity);
    }

    /**
     * True only if the map is non-empty, the position was found, the type has a list and the
     * position is inside it. For example, position 4 against a 4-entry list gives false.
     */
    private boolean hasIntensity(ContourColorType type, int intensityIndex) {
        return !intensityMap.isEmpty() &&
                (intensityIndex != -1) &&
                (intensityMap.get(type) != null) &&
                (Checks.checkNotNull(intensityMap.get(type)).size() > intensityIndex);
    }

    void refreshScroll() {
        if (selectedIndex > -1) {
            scrollChooserTo(selectedIndex);
        }
    }

    /**
     * Every slot is deactivated first, so at most one slot is ever active. The index is stored
     * even when palettes is empty. Any index other than -1 must be below palettes.size().
     */
    private void selectPalette(int index) {
        deselectAllPalettes();
        selectedIndex = index;
        if (!palettes.isEmpty() && index > -1) {
            palettes.get(index).setActivated(true);
            scrollChooserTo(index);
        }
    }

    /**
     * Centers the slot in the visible strip. For example, a child at left 300 and width 100 in a
     * 400-wide scroll gives 300 + 50 - 200 = 150.
     */
    private void scrollChooserTo(int index) {
        View childView = chooserContainer.getChildAt(index);
        int scrollToX = (int) (childView.getLeft() + childView.getWidth() * 0.5 - chooserScroll.getWidth() * 0.5);
        chooserScroll.smoothScrollTo(scrollToX, 0);
    }

    private void deselectAllPalettes() {
        for (PaletteSlot palette : palettes) {
            palette.setActivated(false);
        }
    }

    private void initColorAdapter() {
        // The listener is registered for the COLOR view type only, so other holder types do not
        // run it.
        colorAdapter = new FaceContourColorAdapter(host.getEditActivity(), colorDrawable, shineDrawable);
        colorAdapter.setOnTriggerListener(FaceContourColorAdapter.ViewType.COLOR.ordinal(),
                new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(@Nonnull HolderTypeFactory.TriggerEvent event) {
                        int position = event.getPosition();
                        // Tapping the color that is already selected is consumed without changing
                        // the state.
                        if (position == colorAdapter.getSelectedPosition()) {
                            return true;
                        }
                        colorAdapter.setSelectedPosition(position);
                        FaceContourColorAdapter.ColorItem colorItem = (FaceContourColorAdapter.ColorItem) colorAdapter.getItem3(position);
                        // set palette color id and intensity here..
                        getActivePalette().getState().setActiveValue(colorItem.getColor());

                        List<Integer> intensities;
                        // One-color items use itemSubType's list. Otherwise the swatch index
                        // chooses the list (0 for HIGHLIGHT, 1 for CONTOUR), through the enum
                        // order.
                        if (colorItem.getColors().size() < 2) {
                            intensities = intensityMap.get(itemSubType == ItemSubType.HIGHLIGHT ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR);
                        } else {
                            intensities = intensityMap.get(ContourColorType.values()[palettes.get(selectedIndex).getState().getIndex()]);
                        }
                        // The adapter position doubles as the index into the intensity list. If
                        // the list is missing or empty, intensity 0 is used.
                        int colorIntensity = CollectionUtils.isEmpty(intensities) ? 0 : intensities.get(position);
                        getActivePalette().getState().applyIntensityToActive(colorIntensity);
                        // Refresh is false here: only a color changed, while palette taps send
                        // true.
                        pushColorsToWidget();
                        notifyPaletteChanged(false);
                        return true;
                    }
                });
        // loadIntensityFromMask passes this same color source to computeIntensity, which is what
        // lets adapter positions serve as intensity list indexes.
        colorAdapter.setColors(loadFaceContourColors());
    }

    private void initRecyclerView() {
        colorRecyclerView = (RecyclerView) getRootView().findViewById(R.id.colorRecyclerView);
        colorRecyclerView.setAdapter(colorAdapter);
    }

    // client settings

    public void setPanelListener(PanelListener listener) {
        this.panelListener = listener;
    }

    public void setPaletteChangeListener(PaletteChangeListener listener) {
        this.paletteChangeListener = listener;
    }

    public void setIntensityListener(IntensityListener listener) {
        intensityListener = listener;
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    void setResetListener(ResetListener listener) {
        this.resetListener = listener;
    }

    /**
     * Selects the first panel slot. This needs setPalettes to have added at least one palette.
     */
    void selectPaletteOne() {
        selectPalette(1);
    }

    void selectPaletteZero() {
        selectPalette(0);
    }

    void clearSelection() {
        selectPalette(-1);
    }

    boolean isFirstSelected() {
        return selectedIndex == 0;
    }

    boolean hasSelection() {
        return selectedIndex != -1;
    }

    /**
     * True for any panel slot, not only the second one in the strip.
     */
    boolean hasSecondSelected() {
        return selectedIndex > 0;
    }

    @Nullable
    ItemSubType getActiveSubType() {
        // A sub type is reported only while the color list is on screen. When the list is hidden
        // this returns null, whatever was last tapped.
        if (colorWidgets.getVisibility() == View.VISIBLE) {
            return selectedSubType;
        }

        return null;
    }

    private void notifyPaletteChanged(boolean refreshPerfectStyle) {
        if (paletteChangeListener != null) {
            // Listeners receive a copy, so changes they make do not reach the slot's state.
            paletteChangeListener.onPaletteChanged(new PaletteState(getActivePalette().getState()), refreshPerfectStyle);
        }
    }

    /**
     * Makes the root and chooser visible, resets a selected panel slot's swatches and closes the
     * color list. The anchor and no selection skip the reset because neither has a panel.
     */
    public void hide() {
        setRootVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);
        if (selectedIndex > -1 && selectedIndex != 0) {
            palettes.get(selectedIndex).getPanel().reset();
        }
        setColorVisibility(View.INVISIBLE);
    }

    public void hideAll() {
        setRootVisibility(View.INVISIBLE);
        setColorVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    // Category Related

    public void showCategory(@Nonnull FaceContourPanel.Category category) {
        final boolean isPattern = category == FaceContourPanel.Category.PATTERN;

        final Animation inOutAnimation = isPattern ?
                ViewAnimationUtils.createOutAnimation() : ViewAnimationUtils.createInAnimation();
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);
        chooserScroll.startAnimation(inOutAnimation);

        // The color list reopens only when a panel slot has a selected swatch and the category is
        // not PATTERN.
        final boolean showColor = !isFirstSelected()
                && !isPattern
                && getActivePalette().getPanel().getSelectedIndex() >= 0;
        setColorVisibility(showColor ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Applies the same visibility rules as showCategory, without the animation.
     */
    public void updateCategory(@Nonnull FaceContourPanel.Category category) {
        final boolean isPattern = category == FaceContourPanel.Category.PATTERN;
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);

        final boolean showColor = !isFirstSelected()
                && !isPattern
                && getActivePalette().getPanel().getSelectedIndex() >= 0;
        setColorVisibility(showColor ? View.VISIBLE : View.INVISIBLE);
    }

    // Palettes

    public void setPalettes(@Nonnull List<SkuUnit.Palette> newPalettes) {
        this.palettes.clear();
        int newSize = newPalettes.size();
        // The anchor reuses the existing child 0, so its view is never inflated or removed.
        PaletteSlot.ViewPaletteSlot anchorSlot = new PaletteSlot.ViewPaletteSlot(chooserContainer.getChildAt(0));
        anchorSlot.view.setOnClickListener(paletteClickListener);
        this.palettes.add(0, anchorSlot);

        LayoutInflater inflater = (LayoutInflater) AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, only the anchor slot is left in palettes and the old panel views
        // stay on screen.
        if (inflater == null) {
            return;
        }
        chooserContainer.removeViews(1, chooserContainer.getChildCount() - 1);

        // Each slot's click listener and swatch listener capture i, which must keep matching the
        // slot's position in palettes.
        for (int i = 1; i < newSize + 1; ++i) {
            View paletteView = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, chooserContainer, false);
            chooserContainer.addView(paletteView);

            ColorChooserPanel newPanel = createPaletteHolder(paletteView, i);
            PaletteSlot.PanelPaletteSlot panelPaletteSlot = new PaletteSlot.PanelPaletteSlot(newPanel);

            panelPaletteSlot.cover.setOnClickListener(new PaletteClickListener(i));
            palettes.add(panelPaletteSlot);
        }

        // States are filled after all views are added. Each state gets a copy of its palette's
        // colors and no selected swatch (index -1). onPaletteSelected then resets the panel and
        // shows those colors. selectedIndex is left unchanged, so callers select afterwards.
        for (int i = 1; i < newSize + 1; ++i) {
            PaletteState state = palettes.get(i).getState();
            state.setPalette(newPalettes.get(i - 1));
            state.setIndex(-1);
            state.setColors(new ArrayList<ColorPrimitive>(newPalettes.get(i - 1).getColors()));
            onPaletteSelected(i);
        }
    }

    /**
     * Selects the slot VenusHelper recommends, or the anchor when recommendation is not possible,
     * and then refreshes its intensities.
     */
    public void reselectActive() {
        selectPalette(findPreferredPalette());
        applyPaletteColors();
    }

    public void selectPaletteAt(int newIndex) {
        selectPalette(newIndex);
        applyPaletteColors();
    }

    /**
     * Looks for a slot whose palette id matches, starting after the anchor. If none matches,
     * select=true falls back to slot 1 and select=false clears the selection. This local variable
     * hides the field.
     */
    public void selectPaletteFor(@Nonnull SkuUnit.Palette selectedPalette, boolean select) {
        String selectedPaletteId = selectedPalette.getPaletteId();
        int selectedIndex = select ? 1 : -1;
        for (int i = 1; i < palettes.size(); ++i) {
            SkuUnit.Palette palette = palettes.get(i).getState().getPalette();
            if (selectedPaletteId.equals(palette.getPaletteId())) {
                selectedIndex = i;
                break;
            }
        }
        selectPalette(selectedIndex);
    }

    public void applyIntensities(@Nonnull SkuUnit.Pattern2 pattern,
                                 List<Integer> newIntensity) {
        // Nothing is applied unless new intensities are given and both intensity lists have been
        // loaded.
        if (newIntensity == null
                || intensityMap.get(ContourColorType.HIGHLIGHT) == null
                || intensityMap.get(ContourColorType.CONTOUR) == null) {
            return;
        }

        getActivePalette().getState().setIntensities(newIntensity);
        applyActivePalette();
    }

    public void setColors(Iterable<ColorPrimitive> colors) {
        getActivePalette().getState().setColors(colors);
        pushColorsToWidget();
    }

    /**
     * Also updates the selected adapter item with the color at the active swatch index, so the
     * state's index must be valid for the given colors.
     */
    public void setColorsAndRefresh(Iterable<ColorPrimitive> colors) {
        setColors(colors);
        int selected = colorAdapter.getSelectedPosition();
        if (selected >= 0) {
            List<ColorPrimitive> colorList = Lists.newArrayList(colors);
            FaceContourColorAdapter.ColorItem colorItem = (FaceContourColorAdapter.ColorItem) colorAdapter.getSelectedItem();
            colorItem.setColorData(colorList.get(getActivePalette().getState().getIndex()));
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the value as the active swatch index, then selects that swatch's color in the
     * adapter. Position -1 results when the color is not listed.
     */
    public void setIntensity(int newIntensity) {
        getActivePalette().getState().setIndex(newIntensity);
        int selectIndex = colorAdapter.getPositionOfColor(getActivePalette().getState().getActiveColorId());
        colorAdapter.setSelectedPosition(selectIndex);
    }

    /**
     * Two or more masks mean highlight and contour are both computed, one mask means only
     * itemSubType's type, and no masks leave the map as it was. In every case the map is then
     * stored in the current image state.
     */
    void loadIntensityFromMask(@Nonnull SkuUnit.Pattern2 pattern) {
        List<Mask> masks = PanelDataCenter.getMasks(((YMKPrimitiveData.PatternPrimitive) pattern.getData()).getGuid());
        List<ColorPrimitive> colors = loadFaceContourColors();
        if (masks.size() > 1) {
            loadBothIntensities(masks, colors);
        } else if (!masks.isEmpty()) {
            loadSingleIntensity(masks, colors);
        }
        saveIntensityMap(intensityMap);
    }

    /**
     * Both lists are recomputed together if either one is missing or empty. When both already
     * exist, nothing is done.
     */
    private void loadBothIntensities(List<Mask> masks, List<ColorPrimitive> colors) {
        if (CollectionUtils.isEmpty(intensityMap.get(ContourColorType.HIGHLIGHT))
                || CollectionUtils.isEmpty(intensityMap.get(ContourColorType.CONTOUR))) {
            IntensityResult contourResult = new IntensityResult();
            // Both results start as the same new IntensityResult and are replaced only when masks
            // has an entry at that type's index. The caller's size check ensures that for both
            // types.
            IntensityResult highlightResult = contourResult;
            if (masks.size() > highlightIndex) {
                highlightResult = VenusHelper.getInstance().computeIntensity(masks.get(highlightIndex), colors);
            }

            if (masks.size() > contourIndex) {
                contourResult = VenusHelper.getInstance().computeIntensity(masks.get(contourIndex), colors);
            }

            List<Integer> highlightIntensity = new ArrayList<>();
            // Copies the result's intensities into a plain List<Integer>, keeping their order,
            // which follows the colors passed to computeIntensity.
            for (int start = 0; start < highlightResult.getIntensities().size(); start++) {
                highlightIntensity.add(highlightResult.getIntensities().get(start));
            }

            List<Integer> contourIntensity = new ArrayList<>();
            for (int start = 0; start < contourResult.getIntensities().size(); start++) {
                contourIntensity.add(contourResult.getIntensities().get(start));
            }

            intensityMap.put(ContourColorType.HIGHLIGHT, highlightIntensity);
            intensityMap.put(ContourColorType.CONTOUR, contourIntensity);
        }
    }

    /**
     * Computes from the first mask only, and only when this type has no intensities yet.
     */
    private void loadSingleIntensity(List<Mask> masks, List<ColorPrimitive> colors) {
        ContourColorType contourColorType = itemSubType == ItemSubType.HIGHLIGHT ?
                ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
        if (CollectionUtils.isEmpty(intensityMap.get(contourColorType))) {
            IntensityResult result = VenusHelper.getInstance().computeIntensity(masks.get(0), colors);

            List<Integer> intensities = intensityMap.get(contourColorType);
            intensities = intensities == null ? new ArrayList<Integer>() : intensities;
            for (int start = 0; start < result.getIntensities().size(); start++) {
                intensities.add(result.getIntensities().get(start));
            }
            intensityMap.put(contourColorType, intensities);
        }
    }

    /**
     * Replaces all entries with the map returned by copyIntensityMap. A null map fails
     * Checks.checkNotNull.
     */
    public void setIntensityMap(@Nonnull Map<ContourColorType, List<Integer>> intensityMap) {
        Checks.checkNotNull(intensityMap, "Intensity map can not be null!!!");
        this.intensityMap.clear();
        this.intensityMap.putAll(FaceContourPanel.IntensityState.copyIntensityMap(intensityMap));
    }

    private void saveIntensityMap(Map<ContourColorType, List<Integer>> intensityMap) {
        StatusManager.getInstance().getCurrentImageState().notifyNullImagePath().setContourIntensityMap(intensityMap);
    }

    // Actions

    private void applyActivePalette() {
        if (selectedIndex != 0) {
            getActivePalette().getPanel().reset();
            pushColorsToWidget();
        }
        setColorVisibility(View.INVISIBLE);
    }

    /**
     * Works on a slot given by index rather than on the selected slot, so setPalettes can refresh
     * every slot without changing the selection.
     */
    private void onPaletteSelected(int paletteIndex) {
        if (paletteIndex != 0) {
            palettes.get(paletteIndex).getPanel().reset();
            pushPaletteToWidget(paletteIndex);
        }
        setColorVisibility(View.INVISIBLE);
    }

    // Push widget status to panel
    private void pushColorsToWidget() {
        if (getActivePalette().getPanel() == null) {
            return;
        }
        getActivePalette().getPanel().setColors(getActivePalette().getState().getColors());
    }

    private void pushPaletteToWidget(int index) {
        if (palettes.get(index).getPanel() == null) {
            return;
        }
        palettes.get(index).getPanel().setColors(palettes.get(index).getState().getColors());
    }

    // Visibilities
    private void setRootVisibility(int visibility) {
        getRootView().setVisibility(visibility);
    }

    private void setChooserVisibility(int visibility) {
        chooserScroll.setVisibility(visibility);
    }

    /**
     * Every show or hide of the color list goes through here, so visibilityListener sees each
     * change, including repeated ones.
     */
    private void setColorVisibility(int visibility) {
        colorWidgets.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Declaration order fixes HIGHLIGHT at 0 and CONTOUR at 1, and the index constants and the
     * intensity list lookups depend on this.
     */
    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR
    }

    /**
     * Returns a copy of the active slot's state, so callers cannot change the slot through it.
     */
    public PaletteState getIntensityState() {
        return new PaletteState(getActivePalette().getState());
    }

    /**
     * Asks VenusHelper to recommend a slot for the single active layer: CONTOUR when itemSubType
     * is CONTOUR, HIGHLIGHT otherwise. For example, with [anchor, A(1 color), B(2 colors), C(1
     * color)], usedSlot is [A, C], and a recommendation of [1] selects C, which is index 3.
     */
    private int findPreferredPalette() {
        List<Integer> activePaletteIndex = new ArrayList<>();
        if (itemSubType == ItemSubType.CONTOUR) {
            activePaletteIndex.add(FaceContourLayerType.CONTOUR.ordinal());
        } else {
            activePaletteIndex.add(FaceContourLayerType.HIGHLIGHT.ordinal());
        }

        List<PaletteSlot> usedSlot = new ArrayList<>();
        List<Integer> recommendColors;
        try {
            // The cast holds because collectPaletteColors builds an ArrayList.
            List<ColorPrimitive> allMakeupColors = (List<ColorPrimitive>) collectMakeupColors(usedSlot, activePaletteIndex);
            // this would throw exception if input invalid
            recommendColors = VenusHelper.getInstance().recommendPalette(usedSlot.size(), activePaletteIndex.size(), allMakeupColors, activePaletteIndex);
        } catch (IllegalArgumentException e) {
            // An empty palette, or input recommendPalette rejects, selects the anchor.
            return 0;
        }

        // The recommendation is an index into usedSlot, not into palettes, so it is mapped back
        // through indexOf.
        PaletteSlot recommendationSlot = usedSlot.get(recommendColors.get(0));
        return palettes.indexOf(recommendationSlot);
    }


    /**
     * Fills outUsedPaletteSlot with the slots that contributed colors, in the same order as the
     * returned colors.
     */
    Collection<ColorPrimitive> collectMakeupColors(Collection<PaletteSlot> outUsedPaletteSlot,
                                                   List<Integer> activePaletteIndex) {
        return collectPaletteColors(outUsedPaletteSlot, palettes, activePaletteIndex);
    }

    @Nonnull
    private PaletteSlot getActivePalette() {
        if (selectedIndex == -1) {
            LayoutInflater inflater = LayoutInflater.from(getRootView().getContext());
            View contourPaletteView = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, null);
            ColorChooserPanel panel = createPaletteHolder(contourPaletteView, selectedIndex);
            return new PaletteSlot.PanelPaletteSlot(panel);
        } else {
            return palettes.get(selectedIndex);
        }
    }

    /**
     * Skips the anchor, and any panel slot with no colors throws. With one active layer, only
     * one-color palettes contribute their color. With several active layers, palettes with at
     * least that many colors contribute highlight then contour. All other palettes are skipped,
     * and each contributed color is a new ColorPrimitive.
     */
    private static Collection<ColorPrimitive> collectPaletteColors(Collection<PaletteSlot> outUsedPaletteSlot,
                                                                   List<PaletteSlot> palettes, List<Integer> activePaletteIndex) {
        Checks.checkNotNull(palettes, "contour palettes is null");
        Collection<ColorPrimitive> allMakeupColors = new ArrayList<>();
        for (int paletteIndex = 1; paletteIndex < palettes.size(); ++paletteIndex) {
            List<ColorPrimitive> paletteColors = palettes.get(paletteIndex).getState().getColors();
            if (paletteColors.isEmpty()) {
                throw new IllegalArgumentException("palette makeup color is empty");
            }
            if (paletteColors.size() == 1 && activePaletteIndex.size() == 1) {
                allMakeupColors.add(new ColorPrimitive(paletteColors.get(0)));
                outUsedPaletteSlot.add(palettes.get(paletteIndex));
            } else if (activePaletteIndex.size() <= paletteColors.size() && activePaletteIndex.size() > 1) {
                allMakeupColors.add(new ColorPrimitive(paletteColors.get(ContourColorType.HIGHLIGHT.ordinal())));
                allMakeupColors.add(new ColorPrimitive(paletteColors.get(ContourColorType.CONTOUR.ordinal())));
                outUsedPaletteSlot.add(palettes.get(paletteIndex));
            }
        }
        return allMakeupColors;
    }

    private static List<ColorPrimitive> loadFaceContourColors() {
        return PanelDataCenter.getColorsForMode(BeautyMode.FACE_CONTOUR);
    }

    // Listeners

    interface PanelListener {
    }

    /**
     * applyPerfectStyle is true for palette taps and false when only a color in the list changed.
     */
    interface PaletteChangeListener {
        void onPaletteChanged(@Nonnull PaletteState paletteState, boolean applyPerfectStyle);
    }

    /**
     * IntensityChangeListener passes the tapped swatch index here.
     */
    interface IntensityListener {
        void onIntensityChanged(int newIntensity);
    }

    interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    interface SelectionListener {
        boolean isSelected();

        void select();

        void deselect();
    }

    interface ResetListener {
        void reset();
    }

    // Model

    static abstract class PaletteSlot {
        abstract PaletteState getState();

        abstract void setActivated(boolean activated);

        abstract ColorChooserPanel getPanel();

        /**
         * The anchor slot has no panel and shares PaletteState.EMPTY, so callers check getPanel
         * for null before using it.
         */
        static final class ViewPaletteSlot extends PaletteSlot {
            private final View view;

            ViewPaletteSlot(@Nonnull View view) {
                this.view = view;
            }

            @Nonnull
            @Override
            PaletteState getState() {
                return PaletteState.EMPTY;
            }

            @Override
            void setActivated(boolean activated) {
                view.setActivated(activated);
            }

            @Override
            ColorChooserPanel getPanel() {
                return null;
            }
        }

        /**
         * Owns a private state that starts as a copy of EMPTY. The cover view inside the panel
         * receives the slot's palette taps.
         */
        static final class PanelPaletteSlot extends PaletteSlot {
            private final ColorChooserPanel panel;
            private final View cover;
            private final PaletteState state = new PaletteState(PaletteState.EMPTY);

            PanelPaletteSlot(@Nonnull ColorChooserPanel panel) {
                this.panel = panel;
                this.cover = panel.getView().findViewById(R.id.colorChooserCover);
            }

            @Override
            PaletteState getState() {
                return state;
            }

            @Override
            ColorChooserPanel getPanel() {
                return panel;
            }

            @Override
            void setActivated(boolean activated) {
                // An active cover stops being clickable, so only inactive slots handle palette
                // taps. Any change of activation clears the panel's swatch selection.
                cover.setActivated(activated);
                cover.setClickable(!activated);
                panel.deselectAll();
            }
        }
    }

    /**
     * Holds a slot's palette and its colors, stored as new ColorPrimitive instances, along with
     * the selected swatch index, where -1 means no swatch is selected.
     */
    static final class PaletteState {
        public static final PaletteState EMPTY = new PaletteState(SkuUnit.Palette.EMPTY);

        private final List<ColorPrimitive> colors = new ArrayList<>();
        private SkuUnit.Palette palette;
        private int index = -1;

        private PaletteState(@Nonnull SkuUnit.Palette palette) {
            this.palette = palette;
            this.index = -1;
            this.setColors(new ArrayList<ColorPrimitive>(palette.getColors()));
        }

        /**
         * The copy shares the palette reference but gets its own index and color instances.
         */
        private PaletteState(@Nonnull PaletteState other) {
            this(other.getPalette(), other);
        }

        private PaletteState(@Nonnull SkuUnit.Palette palette, @Nonnull PaletteState other) {
            this.palette = palette;
            index = other.getIndex();
            this.setColors(other.getColors());
        }

        private void setPalette(SkuUnit.Palette palette) {
            this.palette = palette;
        }

        private void setColors(@Nonnull Iterable<ColorPrimitive> colors) {
            this.colors.clear();
            for (ColorPrimitive color : colors) {
                this.colors.add(new ColorPrimitive(color));
            }
        }

        @Nonnull
        public SkuUnit.Palette getPalette() {
            return palette;
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private int getIndex() {
            return index;
        }

        /**
         * Callers receive new instances, so editing them has no effect until they are passed back
         * through setColors.
         */
        @Nonnull
        public List<ColorPrimitive> getColors() {
            List<ColorPrimitive> colors = new ArrayList<>();
            for (ColorPrimitive originColor : this.colors) {
                colors.add(new ColorPrimitive(originColor));
            }
            return colors;
        }

        private boolean isActiveColorValid() {
            return getActiveColor().isValid();
        }

        /**
         * Rebuilds the list, replacing the color id only at the current index. With index -1, the
         * colors stay as they were.
         */
        private void setActiveValue(int colorId) {
            Collection<ColorPrimitive> newColors = new ArrayList<>();
            for (int i = 0; i < this.colors.size(); ++i) {
                ColorPrimitive colorPrimitive = this.colors.get(i);
                if (this.index == i) {
                    colorPrimitive = new ColorPrimitive(colorPrimitive);
                    colorPrimitive.setColor(colorId);
                }
                newColors.add(new ColorPrimitive(colorPrimitive));
            }
            setColors(newColors);
        }

        private int getActiveColorId() {
            ColorPrimitive activeColor = getActiveColor();
            return activeColor.getColor();
        }

        /**
         * Requires a valid swatch index. With the initial -1, this throws.
         */
        private ColorPrimitive getActiveColor() {
            return colors.get(index);
        }

        /**
         * Unlike getColors, this changes the stored instance directly.
         */
        private void applyIntensityToActive(int intensity) {
            getActiveColor().setIntensity(intensity);
        }

        /**
         * Passes the live color list to FaceContourPanel.buildColorLists, which fills in the
         * intensities.
         */
        private void setIntensities(List<Integer> intensityList) {
            FaceContourPanel.buildColorLists(this.colors, intensityList);
        }

        /**
         * Returns one intensity per stored color, in swatch order.
         */
        public List<Integer> getIntensities() {
            List<Integer> result = new ArrayList<>();
            for (ColorPrimitive colorPrimitive : colors) {
                result.add(colorPrimitive.getIntensity());
            }
            return result;
        }
    }

    // Listeners

    private final class IntensityChangeListener implements ColorChooserPanel.OnSwatchSelectedListener {
        private final int slotIndex;

        IntensityChangeListener(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        @Override
        public void onSwatchSelected(int i, boolean isMaskOff) {
            boolean visible = !isMaskOff;
            // A tap on a masked-off swatch only hides the color list. The swatch index and adapter
            // selection below are still updated.
            if (visible) {
                palettes.get(slotIndex).getPanel().select(i);
            }
            setColorVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            PaletteState paletteState = palettes.get(slotIndex).getState();
            paletteState.setIndex(i);
            // The adapter is told whether the swatch's color is valid before its color is looked
            // up and selected.
            colorAdapter.setActiveColorValid(paletteState.isActiveColorValid());
            final int position = colorAdapter.getPositionOfColor(palettes.get(slotIndex).getState().getActiveColorId());
            colorAdapter.setSelectedPosition(position);
            if (position >= 0) {
                // The scroll is posted to run on a later pass of the view's message queue, after
                // the adapter selection change has been handled.
                colorRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        colorRecyclerView.scrollToPosition(position);
                    }
                });
            }

            // A multi-color palette maps swatch 0 to HIGHLIGHT and any other swatch to CONTOUR,
            // while one-color palettes use itemSubType.
            if (getActivePalette().getState().getColors().size() > 1) {
                selectedSubType = i == 0 ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
            } else {
                selectedSubType = itemSubType;
            }

            // intensityListener has no null check, so it must be set before any swatch is tapped.
            intensityListener.onIntensityChanged(i);
        }
    }

    /**
     * Handles taps on a panel slot's cover, identified by the strip position it was created with.
     */
    private final class PaletteClickListener implements View.OnClickListener {
        private final int position;

        PaletteClickListener(int sourcePosition) {
            this.position = sourcePosition;
        }

        @Override
        public void onClick(@Nonnull View view) {
            selectPalette(position);
            setColorVisibility(View.INVISIBLE);
            // Selects through selectionListener when nothing is selected yet. It deselects only
            // when something is selected and no intensities have been loaded.
            if (selectionListener != null) {
                if (!selectionListener.isSelected()) {
                    selectionListener.select();
                } else if (intensityMap.isEmpty()) {
                    selectionListener.deselect();
                }
            }
            // Reports the newly selected slot's state with refresh set to true, after the
            // selection has been updated.
            notifyPaletteChanged(true);
        }
    }
}
