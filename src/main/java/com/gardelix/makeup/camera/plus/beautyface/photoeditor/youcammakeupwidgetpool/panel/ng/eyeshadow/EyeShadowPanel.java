/*
 * Lets the user choose an eye shadow palette by category, plus an intensity, and renders it on the
 * photo. onCreateView builds the slider, the category row and a two-row palette grid in code.
 * onViewCreated creates the SkuUnit first, because the palette adapter is built with it, then
 * wires both lists and the slider. applyTemplate selects a starting category after the SKU pick. A
 * category tap filters the grid, while a palette tap or a slider release goes to applyPalette,
 * which turns the palette's colours into shade entries, stores them in the edit session, updates
 * the shared Stylist and runs a stylist task. EyeShadowSkuBinding exposes the SkuUnit to the
 * session.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * Eye shadow on a photo: a palette category (the user's palettes or the stock palettes with one to
 * five colours), a palette and an intensity. Choosing a palette builds the eye shadow editor of the
 * session and hands it to the stylist.
 */
public class EyeShadowPanel extends EditingSessionPanel {
    private static final String TAG = "EyeShadowPanel";
    private static final int DEFAULT_INTENSITY = 50;

    /** colorCount 0 is the user's own palettes; -1 is no category yet. */
    public enum PaletteCategory {
        /**
         * UNDEFINED has no string resource (0); COLOR_1 to COLOR_5 share one label and differ only
         * in colorCount.
         */
        UNDEFINED(-1, 0),
        FAVORITE(0, R.string.beautifier_my_palette),
        COLOR_1(1, R.string.eye_shadow_category_palette),
        COLOR_2(2, R.string.eye_shadow_category_palette),
        COLOR_3(3, R.string.eye_shadow_category_palette),
        COLOR_4(4, R.string.eye_shadow_category_palette),
        COLOR_5(5, R.string.eye_shadow_category_palette);

        final int colorCount;
        final int textRes;
        /**
         * Null for every constant.
         */
        final String imagePath = null;

        PaletteCategory(int colorCount, int textRes) {
            this.colorCount = colorCount;
            this.textRes = textRes;
        }
    }

    /**
     * Package-visible so EyeShadowSkuBinding can return it; null until onViewCreated runs.
     */
    SkuUnit skuUnit;
    /**
     * Created with this panel as its enclosing instance; getSkuEventListener always hands out this
     * one object.
     */
    private final SkuPanelBinding skuBinding = new EyeShadowSkuBinding(this);
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private PaletteBrowserAdapter paletteAdapter;
    private SeekBar seekBar;
    private RecyclerView categoryView;
    private RecyclerView paletteView;
    /**
     * Null until the first palette tap, so slider releases before that change nothing.
     */
    private SkuUnit.Palette selectedPalette;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuBinding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        seekBar = new SeekBar(inflater.getContext());
        seekBar.setMax(100);
        seekBar.setProgress(DEFAULT_INTENSITY);
        root.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryView = new RecyclerView(inflater.getContext());
        root.addView(categoryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paletteView = new RecyclerView(inflater.getContext());
        // The only list here that is given an id, so the palette grid can be found by id in the
        // view tree.
        paletteView.setId(R.id.paletteRecyclerView);
        root.addView(paletteView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inflater.inflate(R.layout.unit_sku_brand, root, true);
        // The session's compare and manual (fine-tune) buttons.
        w.TintableImageView compareButton = new w.TintableImageView(inflater.getContext());
        compareButton.setId(R.id.editingCompareButton);
        root.addView(compareButton);
        android.widget.TextView manualButton = new android.widget.TextView(inflater.getContext(), null, 0, R.style.PlaceholderButton);
        manualButton.setText(R.string.panel_control_manual);
        manualButton.setId(R.id.editingManualButton);
        root.addView(manualButton);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the palette adapter below, which receives this SkuUnit in its
        // constructor.
        skuUnit = new SkuUnit.SkuUnitBuilder(this, view).build();

        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());
        categoryAdapter.setOnTriggerListener(this::onCategoryClicked);
        categoryView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        categoryView.setAdapter(categoryAdapter);

        paletteAdapter = new PaletteBrowserAdapter(getActivity(), null, null, skuUnit);
        paletteAdapter.setOnTriggerListener(this::onPaletteClicked);
        // Two rows that scroll sideways; the adapter's span lookup decides how many of the two
        // spans each item takes.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false);
        layoutManager.setSpanSizeLookup(paletteAdapter.getSpanSizeLookup());
        paletteView.setLayoutManager(layoutManager);
        paletteView.setAdapter(paletteAdapter);

        // Only releasing the slider reapplies anything, using the current palette and the new
        // progress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (selectedPalette != null) {
                    applyPalette(selectedPalette, bar.getProgress());
                }
            }
        });
    }

    /** Once the template's SKU is picked (built in without a server), the first category's palettes are listed. */
    @Override
    protected io.reactivex.Completable applyTemplate(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem template) {
        // After a successful pick, this runs on the main thread because it changes both lists. The
        // favorite category is chosen when it holds the first category slot, otherwise COLOR_5.
        // ignoreElement leaves only completion or error for the caller.
        return applySkuPanelAction(skuUnit).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(picked -> selectCategory(categoryAdapter.isFavoriteAt(0) ? PaletteCategory.FAVORITE : PaletteCategory.COLOR_5))
                .ignoreElement();
    }

    private boolean onCategoryClicked(HolderTypeFactory.TriggerEvent event) {
        int position = event.getAdapterPosition();
        if (!categoryAdapter.isValidPosition(position)) {
            return false;
        }
        // The tapped row's item carries its PaletteCategory.
        selectCategory(categoryAdapter.getItem3(position).category);
        return true;
    }

    private void selectCategory(PaletteCategory category) {
        // A negative position means the category row has no entry for this category. The row's
        // selection is then left as it was, but the grid still switches category.
        int position = categoryAdapter.positionOf(category);
        if (position >= 0) {
            categoryAdapter.setSelectedPosition(position);
        }
        paletteAdapter.selectCategory(category);
    }

    private boolean onPaletteClicked(HolderTypeFactory.TriggerEvent event) {
        int position = event.getAdapterPosition();
        // Rows with a negative item type are not selectable palettes, so such a tap is reported as
        // unhandled and nothing is applied.
        if (!paletteAdapter.isValidPosition(position) || paletteAdapter.getItem3(position).getItemType() < 0) {
            return false;
        }
        paletteAdapter.setSelectedPosition(position);
        selectedPalette = paletteAdapter.getItem3(position).getPalette();
        applyPalette(selectedPalette, seekBar.getProgress());
        return true;
    }

    /** Builds the eye shadow of the session from the palette's colours and applies it to the photo. */
    private void applyPalette(SkuUnit.Palette palette, int intensity) {
        YMKPrimitiveData.PalettePrimitive primitive = palette.getData();
        List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(primitive);
        List<String> patterns = PanelDataCenter.getPatternGuidsByPalette(primitive.getGuid(), primitive.getSourceType());
        // The first pattern linked to the palette is used for every shade; when there is none, an
        // empty guid is passed.
        String patternGuid = patterns.isEmpty() ? "" : patterns.get(0);

        List<DataEditCenter.EyeShadowItem.ShadeEntry> entries = new ArrayList<>();
        // One entry per colour, with the colour's index in both index slots. A three-colour
        // palette gives entries (0,0), (1,1) and (2,2), all with the same pattern guid, palette
        // guid and colour list.
        for (int i = 0; i < colors.size(); i++) {
            entries.add(new DataEditCenter.EyeShadowItem.ShadeEntry(patternGuid, primitive.getGuid(), i, i, colors));
        }
        DataEditCenter.EyeShadowItem editor = new DataEditCenter.EyeShadowItem(SkuManager2.NO_SKU_METADATA, entries);
        // Colours and intensity are set on the editor itself as well as inside the entries.
        editor.setColors(colors);
        editor.setIntensity(intensity);
        // Stored in the session before the task is built, since the DataEditCenter below wraps
        // this session.
        getEditSession().setEyeShadow(editor);

        // No pattern is given to the Stylist here; only the palette, colours and intensity.
        Stylist stylist = Stylist.getInstance();
        stylist.setPalette(palette);
        stylist.setColors(colors);
        stylist.setIntensity(intensity);
        // Failures are logged and not rethrown, so the tap and slider handlers always return.
        try {
            applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()),
                    BeautifierTaskInfo.builder().withBusyIndicator().withPreview().withHistory().build()).build());
        } catch (Throwable t) {
            Log.error(TAG, "applyPalette", t);
        }
    }
}
