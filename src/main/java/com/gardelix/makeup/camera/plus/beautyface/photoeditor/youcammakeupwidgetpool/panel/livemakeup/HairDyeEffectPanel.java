/*
 * Drives the hair-dye camera panel. A tab strip switches between one-color and two-color palettes,
 * and each switch generates palette thumbnails and then rebuilds the color adapter and its
 * selection. Picking a color re-syncs the seek bars and decides whether the seek bars or the
 * mirror switch are shown. applySelectedEffect builds lookup tables in one of two ways: from a
 * two-color palette's pattern data (alpha maps, region indices, strengths, mirroring), or from one
 * color plus the color and shine seek-bar values. It then saves the settings and hands them to the
 * camera. Seek-bar drags and the mirror switch both re-run applySelectedEffect.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit.TabDescriptor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LookUpTables;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HairDyeEffectPanel extends LiveMakeupPanel2 {

    /**
     * Mirror toggle. It is looked up only in setupSwitchButton, so it is null until
     * onActivityCreated; setSwitchVisibility checks for that.
     */
    private View switchColorButton;

    /**
     * Container for the one/two-color tabs, captured in onCreateView and handed to FeatureTabUnit
     * in initTabs.
     */
    private View categoryTabView;
    /**
     * Created in initSeekBars; in the single-color path its progress becomes the color's
     * intensity.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Created in initSeekBars; in the single-color path its progress becomes the color's shine
     * intensity.
     */
    private SeekBarUnit shineSeekBar;
    /**
     * Built in initTabs; selecting it reloads palettes with one color each.
     */
    private TabDescriptor singleColorTab;
    /**
     * Built in initTabs; selecting it reloads palettes with two colors each.
     */
    private TabDescriptor twoColorsTab;

    public HairDyeEffectPanel() {
    }

    /**
     * Returned by getSkuEventListener; its tryout callback sends no event for this panel.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout()
        {}
    };

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    void applySelectedEffect() {
        // The adapters this class installs, in createColorAdapter and updateColorAdapter, are
        // HairDyeColorPanelAdapter instances, which is what this cast expects.
        final YMKPrimitiveData.PalettePrimitive primitive = ((HairDyeColorPanelAdapter) colorListAdapter).getSelectedPanel();
        final String skuId = primitive.getGuid();
        // Stays empty for a single color; the two-color branch sets it to the pattern guid before
        // it goes to setPatternGuid.
        String featureName = "";
        final LookUpTables.Builder builder = new LookUpTables.Builder();
        final List<ColorPrimitive> colorList = new ArrayList<>();
        // Two-color palettes are rendered from stored pattern data, so the color and shine seek
        // bars play no part in this branch.
        if(primitive.getColorCount()==2){
            colorList.addAll(((HairDyeColorPanelAdapter) colorListAdapter).loadPaletteColors(primitive)) ;

            PatternPrimitive pattern = PanelDataCenter.getPattern(skuId);
            List<String> patternTextureIds = FutureUtils.get(PanelDataCenter.queryTextureIds(skuId).toFuture());
            // Only the first texture id of the sku is used for the alpha-map query.
            List alphaMap =FutureUtils.get( PanelDataCenter.queryAlphaMaps(pattern.getGuid(), skuId, patternTextureIds.get(0)).toFuture());
            final YmkDatabaseQuery.LipstickResult.LipstickData lipstickData =
                    PanelDataCenter.getLipstickData(pattern.getGuid(), skuId);
            List<Integer> lipstickRegionList = new ArrayList<>();
            // Color indices come as a comma-separated string; each piece is trimmed and parsed,
            // e.g. "0, 1" gives regions [0, 1]. A piece that is not an integer makes parseInt
            // throw.
            final String[] pls = lipstickData.getColorIndices().split( ",");
            for(String p : pls){
                lipstickRegionList.add(Integer.parseInt(p.trim()));
            }
            float primaryStrength = pattern.getPrimaryStrength();
            float secondaryStrength = pattern.getSecondaryStrength();
            // -1 marks a strength the pattern leaves unset, so the builder keeps its own value for
            // it.
            if(-1.0f != primaryStrength)
            {
                builder.setPrimaryStrength(primaryStrength);
            }
            if(-1.0f != secondaryStrength)
            {
                builder.setSecondaryStrength(secondaryStrength);
            }
            builder.setTables(LookUpTables.create(Collections.singletonList(skuId), alphaMap,lipstickRegionList));
            // The mirror flag is stored per sku in EffectManager and flipped by onSwitchClick.
            boolean mirror=EffectManager.getInstance().isMirrored(skuId);
            builder.setMirrored(mirror);
            featureName = pattern.getGuid();
        }else{
            // Single-color path. If the color at the selection equals the one EffectManager
            // already applied, that applied instance is used instead.
            int currentColorIndex = colorListAdapter.getSelectedPosition();
            ColorPrimitive color = colorListAdapter.getColor(currentColorIndex);
            ColorPrimitive specialColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
            if ((null != specialColor) && specialColor.equals(color)) {
                color = specialColor;
            }

            // A position with no color clears the effect instead of applying one.
            if (null == color) {
                clearEffect();
                return;
            }


            // The seek-bar values are written onto the chosen ColorPrimitive object itself, not
            // onto a copy made here.
            color.setIntensity(colorSeekBar.getProgress());
            color.setShineIntensity(shineSeekBar.getProgress());

            colorList.add(color);
            builder.setTables(LookUpTables.create(Collections.singletonList(skuId), colorList));
        }

        // A single color leaves the pattern guid empty and gets tables built from the color list
        // only.
        ApplyEffectCtrl.Builder data =
                makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                        .setSkuGuid(skuId)
                        .setPatternGuid(featureName)
                        .setColors(colorList).setSettings(builder.build());

        ApplyEffectInput input = data.build();
        // The settings are saved for this beauty mode before the camera apply starts; the apply
        // result goes to applyEffectCallback on whatever thread completes it.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        FutureUtils.addCallback(makeupCamera.applyEffect(input), applyEffectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getHairDyeData();
    }

    @Override
    LivePanelAdapter createColorAdapter() {
        // The first adapter holds one-color palettes; loadColors replaces it whenever a tab is
        // selected.
        return new HairDyeColorPanelAdapter(getActivity(), getBeautyMode(), 1);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept for initTabs, which builds the tab strip on this view.
        categoryTabView = rootView.findViewById(R.id.categoryTab);

        return rootView;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hair-dye mode is switched on only when the flag is unset, matching the switch-off in
        // onDestroy.
        if (!FeatureFlags.isPerfectFlagSet()) {
            makeupCamera.getLiveMakeupCtrl().setHairDyeMode(true);
        }
        // The seek bars must exist before any color is selected, because onColorSelected,
        // syncSeekBarsWithColor and applySelectedEffect use them without null checks.
        initSeekBars();
        setupSwitchButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!FeatureFlags.isPerfectFlagSet()) {
            makeupCamera.getLiveMakeupCtrl().setHairDyeMode(false);
        }

        ((HairDyeColorPanelAdapter) colorListAdapter).dispose();
    }

    @Override
    void onColorSelected(final int select) {
        // Position 0 hides both the seek bars and the switch. Other positions show the seek bars
        // in one-color mode and the switch in two-color mode; e.g. selecting 3 among two-color
        // palettes shows the switch and hides the bars.
        super.onColorSelected(select);
        syncSeekBarsWithColor();
        setSeekBarsVisibility(select > 0 && !isTwoColorMode() ? View.VISIBLE : View.INVISIBLE);
        setSwitchVisibility(select > 0 && isTwoColorMode() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    void initCategoryView() {
        initTabs();
    }

    private boolean isTwoColorMode() {
        // Reads the adapter's expected palette size; 2 means two-color mode.
        return ((HairDyeColorPanelAdapter) colorListAdapter).getExpectedSize() == 2;
    }

    private void initSeekBars() {
        // User drags re-apply the effect at every step, and a hair-cam event is sent only for
        // non-final steps. Programmatic setProgress calls neither apply nor log.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int value, final boolean fromUser, final boolean isFinal) {
                if (fromUser) {
                    HairDyeEffectPanel.this.applySelectedEffect();
                    if (!isFinal) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        // 50 is the starting value, and also the fallback syncSeekBarsWithColor uses when a color
        // has no positive intensity.
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int value, final boolean fromUser, final boolean isFinal) {
                if (fromUser) {
                    HairDyeEffectPanel.this.applySelectedEffect();
                    if (!isFinal) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    private void setupSwitchButton() {
        switchColorButton = rootView.findViewById(R.id.switchColorButton);
        // The click runs through combined activity and fragment permission checks before reaching
        // onSwitchClick.
        switchColorButton.setOnClickListener(PermissionChecker.wrap(
                PermissionChecker.allOf(
                        PermissionChecker.forActivity(getActivity()),
                        PermissionChecker.forFragment(this)),
                HairDyeEffectPanel.this::onSwitchClick));
    }

    private void onSwitchClick(View unused) {
        // Flips the stored mirror flag for the selected sku, then re-applies so the new flag
        // reaches the builder in the two-color branch. An empty sku id does nothing.
        String skuId = colorListAdapter.getSkuGuid(colorListAdapter.getSelectedPosition());
        if(!TextUtils.isEmpty(skuId)) {
            boolean needMirror = EffectManager.getInstance().isMirrored(skuId);
            EffectManager.getInstance().setMirrored(skuId, !needMirror);
            applySelectedEffect();
        }
    }

    private void setSwitchVisibility(int visibility) {
        if(switchColorButton != null) {
            switchColorButton.setVisibility(visibility);
        }
    }

    private void initTabs() {
        // Both tabs return a null tab key; a tab only decides how many colors per palette
        // loadColors asks for.
        singleColorTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_single_color) {
            @Override
            public void onTabSelected(final View tabView, final int position, final boolean trigger) {
                loadColors(1);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        twoColorsTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_two_colors) {
            @Override
            public void onTabSelected(final View tabView, final int position, final boolean trigger) {
                loadColors(2);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };

        FeatureTabUnit tabUnit = new FeatureTabUnit(categoryTabView) {
            @Override
            protected List<TabDescriptor> getTabs() {
                return Arrays.asList(singleColorTab, twoColorsTab);
            }
        };
        tabUnit.bindClickListeners();
        // The two-color tab is selected first.
        tabUnit.selectTab(twoColorsTab);
    }

    private void loadColors(int colorNumber) {
        // Lists.transform returns a lazy view, so each guid is read when the thumbnail task
        // iterates the list. doFinally rebuilds the adapter whether thumbnail generation succeeds
        // or fails; errors go to the shared error consumer.
        List colorsList = Lists.transform(PanelDataCenter.getPalettes(getBeautyMode(), colorNumber), YMKPrimitiveData.PalettePrimitive::getGuid);
        addDisposable(VenusHelper.getInstance().initHairDyeColorThumbnails(colorsList)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {this.updateColorAdapter(colorNumber);}) //always update the adapter
                .subscribe((Boolean result) -> {this.logSucceed(result);}, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * Replaces the adapter outright with one for the requested color count, attaches it to the
     * list and then restores a selection.
     */
    private void updateColorAdapter(int colorNumber) throws Exception {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
        colorListAdapter = new HairDyeColorPanelAdapter(getActivity(), getBeautyMode(), colorNumber);
        colorListAdapter.notifyDataSetChanged();
        colorListView.setAdapter(colorListAdapter);
        refreshSelection();
    }

    private static void logSucceed(Boolean result) throws Exception {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
    }

    private void syncSeekBarsWithColor() {
        // A position with no color leaves the bars untouched. A stored value of 0 or less shows as
        // 50, e.g. intensity 0 and shine 70 set the bars to 50 and 70.
        int position = colorListAdapter.getSelectedPosition();
        ColorPrimitive color = colorListAdapter.getColor(position);
        if (color == null) {
            return;
        }
        colorSeekBar.setProgress(color.getIntensity() > 0 ? color.getIntensity() : 50);
        shineSeekBar.setProgress(color.getShineIntensity() > 0 ? color.getShineIntensity() : 50);
    }

    private void setSeekBarsVisibility(int visibility) {
        colorSeekBar.setVisibilityState(visibility);
        shineSeekBar.setVisibilityState(visibility);
    }

    private void refreshSelection() {
        // Picks the index of the applied sku when an effect is applied, otherwise the default
        // selection; a restored position overrides both. An index outside the adapter range is
        // stored as -1 by setSelectedPosition.
        int index =
                hasAppliedEffect()
                        ? (((HairDyeColorPanelAdapter) colorListAdapter).indexOfKey(EffectManager.getInstance().getSkuGuid(getBeautyMode()))
)
                        : getDefaultColorSelection();
        if(hasRestoredPosition()) {
            index = getRestoredPosition();
        }
        // onColorSelected runs before the adapter's own selection is set, then the list view
        // scrolls to the index.
        onColorSelected(index);
        colorListAdapter.setSelectedPosition(index);
        colorListView.setSelection(index);
        colorListView.scrollToItem(index,true);
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

    @Override
    void onPatternSelected(int i) {
    }

}
