/*
 * Drives a hair-dye panel with a horizontal strip of palette choosers and a pop-up list of colors.
 * Slot 0 of the strip is a fixed "none" item; each later slot holds one palette and two swatches.
 * Picking a swatch opens the color list, and picking a color there replaces that swatch's color in
 * the selected palette's ColorSelection. The change is then reported to listeners as a copy. The
 * holders list, the strip's child views and selectedIndex share one indexing, so holder i always
 * wraps child i. A generation counter makes only the latest setPalettes call fill in palette
 * colors once its async load finishes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.AppContext;
import com.pf.common.glide.transform.RoundCornerTransformation;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

final class HairDyePanel2 {
    private OnColorChangeListener colorChangeListener;
    private OnIndexChangeListener indexChangeListener;
    private OnSwitchListener switchListener;
    private final EditViewActivity.ActivityProvider editor;
    private final RoundCornerTransformation roundTransform;
    /**
     * Used for all four corners of the rounded swatch transformation built in the constructor.
     */
    private final float cornerRatio = 0.135f;

    private final View root;
    private View colorSwitchButton;

    private HorizontalScrollView chooserScroll;
    private View colorWidgets;
    private ViewGroup chooserContainer;

    private final Drawable shineDrawable;
    private final Drawable plainDrawable;

    private RecyclerView colorRecycler;

    private HairDyeColorAdapter adapter;

    /**
     * Index into holders; NO_POSITION until something is selected, and 0 means the none item.
     */
    private int selectedIndex = RecyclerView.NO_POSITION;
    private final List<ColorItemHolder> holders = new ArrayList<>();

    /**
     * Keeps the chooser's left margin from being applied more than once; see show.
     */
    private boolean marginApplied;

    /**
     * Raised on every setPalettes call; an async texture load applies its colors only if this
     * still equals the value it captured.
     */
    private int paletteGeneration;

    HairDyePanel2(final EditViewActivity.ActivityProvider editor, final View root) {
        roundTransform = new RoundCornerTransformation(new RectF(cornerRatio, cornerRatio, cornerRatio, cornerRatio));

        this.editor = editor;
        this.root = root.findViewById(R.id.perfectStyleWidgets);
        Resources res = root.getResources();

        shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        plainDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        // bindViews must run before bindChooserContainer, which reads chooserScroll.
        bindViews();
        bindChooserContainer();

        // The adapter must exist before setupRecyclerView attaches it to the recycler.
        setupAdapter();
        setupRecyclerView();
    }

    private View getRootView() {
        return this.root;
    }

    private void bindViews() {
        chooserScroll = (HorizontalScrollView) getRootView().findViewById(R.id.chooserWidgets);
        colorWidgets = getRootView().findViewById(R.id.colorWidgets);
        colorSwitchButton = getRootView().findViewById(R.id.colorSwitchButton);
        colorSwitchButton.setOnClickListener(this::onSwitchClick);
        getRootView().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(this::onCloseClick);
    }

    private void onSwitchClick(final View view) {
        if (switchListener != null) {
            switchListener.onSwitch(getCurrentSelection());
        }
    }

    private void onCloseClick(final View view) {
        // Re-selecting the current index runs clearSelection, which clears every palette's swatch
        // highlight, then re-marks the same item before the color list is hidden.
        selectPosition(selectedIndex);
        setColorVisibility(View.INVISIBLE);
    }

    private void bindChooserContainer() {
        // assume the direct child of scroll is the container
        chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
    }

    private void setupAdapter() {
        adapter = new HairDyeColorAdapter(
                this.editor.getEditActivity(),
                plainDrawable,
                shineDrawable);
        adapter.setOnTriggerListener(HairDyeColorAdapter.ViewType.COLOR.ordinal(), this::onColorItemSelected);
        // Loads the hair-dye colors on the database scheduler and hands them to the adapter on the
        // main thread.
        Single.fromCallable((Callable<List>) HairDyePanel2::loadColors)
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxCallbacks.onSuccess(this::applyColors));
    }

    /**
     * Handles a tap in the color list: it writes the tapped color into the active swatch of the
     * selected palette, then refreshes labels and notifies. It always returns true.
     */
    private boolean onColorItemSelected(final HolderTypeFactory.TriggerEvent event) {
        int index = event.getPosition();
        // Tapping the color that is already selected does nothing.
        if(index == adapter.getSelectedPosition()){
            return true;
        }
        adapter.setSelectedPosition(index);
        HairDyeColorAdapter.HairDyeColorItem holder = (HairDyeColorAdapter.HairDyeColorItem) adapter.getItem3(index);
        getSelectedHolder().getSelection().replaceSelected(holder.getColor());
        refreshCurrentNames();
        notifyChange();
        return true;
    }

    private void applyColors(final List colors) throws Exception {
        adapter.setColors(colors);
    }

    private static List<YMKPrimitiveData.ColorPrimitive> loadColors() {
        List<YMKPrimitiveData.ColorPrimitive> swatches = PanelDataCenter.getColorsForMode(BeautyMode.HAIR_DYE);
        return swatches;
    }

    private void setupRecyclerView() {
        colorRecycler = (RecyclerView) getRootView().findViewById(R.id.colorRecyclerView);
        colorRecycler.setAdapter(adapter);
    }

    /**
     * With no selection, this returns a new PaletteHolder around a detached, newly inflated
     * chooser. Its selection is a copy of EMPTY, so callers still get a default selection, but the
     * holder is never added to holders or the strip.
     */
    private ColorItemHolder getSelectedHolder() {
        if (selectedIndex == RecyclerView.NO_POSITION) {
            View child = LayoutInflater.from(getRootView().getContext()).inflate(R.layout.item_palette_color_chooser_hair_dye, null);
            ColorChooserPanel panel = createColorChooser(child, selectedIndex);
            return new PaletteHolder(panel);
        }
        return holders.get(selectedIndex);
    }

    /**
     * selectedIndex is stored even when the index is not highlighted, so a negative index leaves
     * everything deselected with selectedIndex at that value.
     */
    private void selectPosition(final int index) {
        clearSelection();
        selectedIndex = index;

        if (holders.isEmpty() || index <= RecyclerView.NO_POSITION) {
            return;
        }
        holders.get(index).setSelected(true);

        scrollToChild(index);
    }

    /**
     * Centers the child in the scroll view. Example: child left 300 and width 100 give a middle of
     * 350; a scroll width of 400 gives a middle of 200; the scroll goes to 150.
     */
    private void scrollToChild(final int index) {
        View child = chooserContainer.getChildAt(index);
        final double mid = 0.5;
        double childMiddle = child.getLeft() + child.getWidth() * mid;
        double parentMiddle = chooserScroll.getWidth() * mid;
        int scrollTo = (int) (childMiddle - parentMiddle);
        chooserScroll.smoothScrollTo(scrollTo, 0);
    }

    void clearSelection() {
        for (ColorItemHolder holder : holders) {
            holder.setSelected(false);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void setOnColorChangeListener(final OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnIndexChangeListener(final OnIndexChangeListener listener) {
        indexChangeListener = listener;
    }

    void setOnSwitchListener(final OnSwitchListener listener) {
        switchListener = listener;
    }

    /**
     * Returns to the none item with both the color list and the switch button hidden.
     */
    void reset() {
        selectPosition(0);
        setColorVisibility(View.INVISIBLE);
        setSwitchVisibility(View.INVISIBLE);
    }

    /**
     * Index 0 is always the none holder after setPalettes.
     */
    boolean isNoneSelected() {
        return selectedIndex == 0;
    }

    public void show(final boolean withAnimation) {
        setRootVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);
        // Only a real palette (index above 0) has a chooser view whose state is reset; the none
        // holder has no chooser.
        if(selectedIndex > -1) {
            if (selectedIndex != 0)
                holders.get(selectedIndex).getPaletteView().resetState();
        }
        setColorVisibility(View.INVISIBLE);

        // The left margin is applied only on the first show that asks for animation; later calls
        // leave the layout as it is.
        if (!marginApplied && withAnimation) {
            marginApplied = true;

            final int margin = ResourceUtils.getDimensionPixelSize(R.dimen.t117dp);
            setChooserMargin(margin);
        }
    }

    private void setChooserMargin(final int margin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chooserScroll.getLayoutParams();
        lp.setMargins(margin, lp.topMargin, lp.rightMargin, lp.bottomMargin);

        chooserScroll.setLayoutParams(lp);
    }

    public void hide() {
        setRootVisibility(View.INVISIBLE);
        setColorVisibility(View.INVISIBLE);
        setSwitchVisibility(View.INVISIBLE);
    }

    /**
     * Matches palettes by exact name from index 1, skipping the none holder. If nothing matches,
     * usePartial picks the first palette (1); otherwise -1 leaves nothing selected. Example: no
     * match with usePartial true selects holder 1.
     */
    void selectByName(final SkuUnit.Palette item, final boolean usePartial) {
        final String name = item.getName();
        int matched = usePartial ? 1 : -1;

        // ignore none holder -> i = 1
        for (int i = 1; i < holders.size(); i++) {
            HairDyePanel2.ColorItemHolder holder = holders.get(i);
            if (name.equals(holder.getSelection().getPalette().getName())) {
                matched = i;
                break;
            }
        }
        selectPosition(matched);
    }

    public void setSelectedColors(final Iterable<YMKPrimitiveData.ColorPrimitive> palette) {
        // The none holder's selection is the shared EMPTY instance, so it is never changed here.
        if (isNoneSelected()) {
            return;
        }
        getSelectedHolder().getSelection().setColors(palette);
        refreshCurrentNames();
    }

    /**
     * Rebuilds the palette strip from items and starts the async texture load. The disposable
     * Action runs through doFinally when that load ends, fails or is disposed.
     */
    void setPalettes(final List<SkuUnit.Palette> items, io.reactivex.functions.Action disposable) {
        List<SkuUnit.Palette> filtered = new ArrayList<>(items);
        // Example: call A gets generation 1, then call B gets 2. When A's load finishes it sees 1
        // != 2 and skips, so A's palettes never overwrite B's holders.
        final int generation = ++paletteGeneration;

        holders.clear();

        // remove none holder from a new list
        if (!CollectionUtils.isEmpty(filtered) && TextUtils.isEmpty(filtered.get(0).getPaletteInfo().getGuid())) {
            // A leading entry with an empty GUID is treated as the none palette and dropped,
            // because slot 0 is always the built-in none view.
            filtered.remove(0);
        }
        final int size = filtered.size();

        // add none holder
        NoneHolder noneHolder = new NoneHolder(chooserContainer.getChildAt(0));
        // Wraps the strip's existing first child, which stays in the layout; only the views after
        // it are rebuilt.
        noneHolder.view.setOnClickListener(itemClickListener);
        holders.add(0, noneHolder);

        // If no inflater is available, holders keeps only the none holder and no palette views are
        // built.
        LayoutInflater vi = (LayoutInflater) AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vi == null) {
            return;
        }

        // Drops every palette view from a previous call so that child i lines up with holder i
        // again.
        int childCount = chooserContainer.getChildCount();
        // remove all except none holder
        chooserContainer.removeViews(1, childCount - 1);

        // Holder i (from 1) stands for filtered.get(i - 1). Each holder's chooser and cover
        // listener capture i, so clicks map back to that slot.
        for (int i = 1; i < size + 1; i++) {
            View child = vi.inflate(R.layout.item_palette_color_chooser_hair_dye, chooserContainer, false);
            chooserContainer.addView(child);
            ColorChooserPanel panel = createColorChooser(child, i);

            PaletteHolder holder = new PaletteHolder(panel);
            holder.cover.setOnClickListener(new ColorClickListener(i));
            holders.add(holder);
        }

        HairDyePaletteAdapter.loadPaletteTextures(filtered)
                .doFinally(disposable)
                .subscribe(() -> {
                    if (generation == paletteGeneration) {
                        applyPaletteColors(size, filtered);
                    }
                }, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Fills each palette holder from its palette. The index is reset to -1 so no swatch is active,
     * and each item's chooser and labels are refreshed.
     */
    private void applyPaletteColors(final int size, final List filtered) throws Exception {
        for (int i = 1; i < size + 1; i++) {
            ColorSelection selection = holders.get(i).getSelection();
            // The offset of one skips the none holder at index 0.
            selection.setPalette((SkuUnit.Palette) filtered.get(i - 1));
            selection.setIndex(-1);
            selection.setColors(((SkuUnit.Palette) filtered.get(i - 1)).getPaletteColors());
            updateItem(i);
        }
    }

    private void updateItem(final int position) {
        if (position != 0) {
            holders.get(position).getPaletteView().resetState();
            refreshItemNames(position);
        }
        // Also clears the adapter selection and shows the switch button (see setColorVisibility).
        setColorVisibility(View.INVISIBLE);
    }

    private void refreshCurrentNames() {
        getSelectedHolder().getPaletteView().setTexts(
                getRootView().getContext(),
                toColorNames(getSelectedHolder().getSelection().getColors()));
    }

    private void refreshItemNames(final int position) {
        holders.get(position).getPaletteView().setTexts(
                getRootView().getContext(),
                toColorNames(holders.get(position).getSelection().getColors()));
    }

    private void setRootVisibility(final int visibility) {
        getRootView().setVisibility(visibility);
    }

    private void setChooserVisibility(final int visibility) {
        chooserScroll.setVisibility(visibility);
    }

    /**
     * setColorVisibility may have just shown the switch button, so it is hidden again when the
     * none item is active. Listeners get a copy, not the live selection.
     */
    private void notifyChange() {
        if (isNoneSelected()) {
            setSwitchVisibility(View.INVISIBLE);
        }
        if (colorChangeListener != null) {
            colorChangeListener.onChange(new ColorSelection(getSelectedHolder().getSelection()));
        }
    }

    ColorSelection getSelection() {
        return getCurrentSelection();
    }

    void setColors(final Iterable<YMKPrimitiveData.ColorPrimitive> colors) {
        setSelectedColors(colors);
    }

    void setOnColorIndexChangeListener(final OnIndexChangeListener listener) {
        setOnIndexChangeListener(listener);
    }

    /**
     * Returns a copy, so callers cannot change the holder's stored colors or index.
     */
    ColorSelection getCurrentSelection() {
        return new ColorSelection(getSelectedHolder().getSelection());
    }

    /**
     * The switch button always takes the opposite state: a visible color list hides the switch,
     * and INVISIBLE or GONE shows it. Hiding the list also drops the adapter's highlighted item.
     */
    private void setColorVisibility(final int visibility) {
        colorWidgets.setVisibility(visibility);
        if(visibility != View.VISIBLE){
            adapter.clearSelection();
        }
        setSwitchVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private void setSwitchVisibility(final int visibility) {
        colorSwitchButton.setVisibility(visibility);
    }

    /** The colors can be switched to editing only while the panel is editable. */
    void setEditable(final boolean editable) {
        setSwitchVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one label per swatch from its color and intensity, in swatch order.
     */
    private static List<String> toColorNames(final Iterable<YMKPrimitiveData.ColorPrimitive> swatches) {
        final List<String> colorNames = new ArrayList<>();

        for (YMKPrimitiveData.ColorPrimitive swatch : swatches) {
            colorNames.add(ColorUrlResolver.resolve(swatch.getColor(), swatch.getIntensity()));
        }
        return colorNames;
    }

    /**
     * Every chooser gets two swatches and no arrows. It shares the panel's on/off drawables and
     * rounded transform, and reports picks through a listener bound to index.
     */
    private ColorChooserPanel createColorChooser(final View view, final int index) {
        ColorChooserPanel.ColorChooserBuilder builder = new ColorChooserPanel.ColorChooserBuilder(view);

        return builder.setListener(new PalettePickListener(index))
                .setColors(ColorChooserPanel.colorChooserIds.subList(0, 2))
                .setArrowIds(Collections.emptyList())
                .enableLabels()
                .setOffDrawable(plainDrawable)
                .setOnDrawable(shineDrawable)
                .setTransformation(roundTransform)
                .build();
    }

    /**
     * Bound to one palette slot, so a swatch pick updates holders.get(index) whichever item is
     * currently selected.
     */
    private final class PalettePickListener implements ColorChooserPanel.OnSwatchSelectedListener {
        private final int index;

        PalettePickListener(final int index) {
            this.index = index;
        }

        @Override
        public void onSwatchSelected(int subItemPosition, boolean isDeselect) {
            boolean isSelect = !isDeselect;

            // switch to the specific color sub-item when selected
            if (isSelect) {
                holders.get(index).getPaletteView().select(subItemPosition);
            }

            // Selecting a swatch opens the color list; deselecting closes it and brings back the
            // switch button.
            setColorVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);

            ColorSelection selection = holders.get(index).getSelection();
            selection.setIndex(subItemPosition);

            // The adapter is loaded with this palette's colors and told whether the active swatch
            // is the none color. This reads colors.get(index), so subItemPosition must be a valid
            // swatch position.
            adapter.setNoneSelected(selection.isNone());
            adapter.setColors(holders.get(index).getSelection().getColors());

            // Finds the list row whose index matches the active swatch's color index. A negative
            // result means no row matches, so nothing is scrolled.
            int position = adapter.indexOfColor(holders.get(index).getSelection().getSelectedIndexValue());
            adapter.setSelectedPosition(position);
            if(position >= 0){
                // Posted so the scroll happens after the recycler has taken the new items.
                colorRecycler.post(() -> scrollToPosition(position));
            }

            // Reports the swatch position, including on deselect.
            indexChangeListener.onChange(subItemPosition);
        }

        private void scrollToPosition(final int position) {
            colorRecycler.scrollToPosition(position);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the none item when it is already selected does nothing.
            if (selectedIndex != 0) {
                selectPosition(0);
                setColorVisibility(View.INVISIBLE);
                notifyChange();
            }
        }
    };

    /**
     * Selecting a palette through its cover resets its swatch highlights through setSelected and
     * keeps the color list closed until a swatch is picked.
     */
    private final class ColorClickListener implements View.OnClickListener {
        private final int index;

        ColorClickListener(final int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            selectPosition(index);
            setColorVisibility(View.INVISIBLE);
            notifyChange();
        }
    }

    /**
     * Holds a palette, its list of colors and the position of the active swatch (-1 for none). A
     * ColorPrimitive is rebuilt for each color as it goes in and again as it comes out, so the
     * stored list is never handed out.
     */
    static final class ColorSelection {
        /**
         * Shared default used by the none holder and as the starting value of every PaletteHolder.
         */
        public static final HairDyePanel2.ColorSelection EMPTY
                = new HairDyePanel2.ColorSelection(SkuUnit.Palette.DEFAULT);

        private int index = RecyclerView.NO_POSITION;
        private final List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        private SkuUnit.Palette palette;

        /**
         * Starts from the palette's own colors with no active swatch.
         */
        private ColorSelection(final SkuUnit.Palette defaultPalette) {
            palette = defaultPalette;
            index = RecyclerView.NO_POSITION;
            setColors(defaultPalette.getPaletteColors());
        }

        /**
         * Takes the index and colors from selectedColor but the palette from the first argument.
         */
        private ColorSelection(final SkuUnit.Palette defaultPalette, final HairDyePanel2.ColorSelection selectedColor) {
            palette = defaultPalette;
            index = selectedColor.getIndex();
            setColors(selectedColor.getColors());
        }

        private ColorSelection(final HairDyePanel2.ColorSelection selectedColor) {
            this(selectedColor.getPalette(), selectedColor);
        }

        private void setPalette(final SkuUnit.Palette item) {
            palette = item;
        }

        public SkuUnit.Palette getPalette() {
            return palette;
        }

        private void setIndex(final int index) {
            this.index = index;
        }

        private int getIndex() {
            return index;
        }

        private void setColors(final Iterable<? extends YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors.clear();
            for(YMKPrimitiveData.ColorPrimitive color: colors){
                this.colors.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
        }

        /**
         * Each call returns a new list of newly built ColorPrimitive objects.
         */
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            final List<YMKPrimitiveData.ColorPrimitive> copied = new ArrayList<>();

            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                copied.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
            return copied;
        }

        private boolean isNone() {
            return getSelectedColor().isNoneColor();
        }

        /**
         * Rebuilds the list with only the entry at index replaced. Example: colors [A, B], index 1
         * and selected C give [A, C]. With index -1 the colors are unchanged.
         */
        private void replaceSelected(final YMKPrimitiveData.ColorPrimitive selected) {
            final Collection<YMKPrimitiveData.ColorPrimitive> adjusted = new ArrayList<>();

            for (int i = 0; i < colors.size(); i++) {
                YMKPrimitiveData.ColorPrimitive target = colors.get(i);
                if (index == i) {
                    target = new YMKPrimitiveData.ColorPrimitive(selected);
                }
                adjusted.add(new YMKPrimitiveData.ColorPrimitive(target));
            }
            setColors(adjusted);
        }

        private int getSelectedIndexValue() {
            return getSelectedColor().getIndex();
        }

        /**
         * Needs index within 0..colors.size()-1; -1 would fail here.
         */
        private YMKPrimitiveData.ColorPrimitive getSelectedColor() {
            return colors.get(index);
        }
    }

    static final class PaletteHolder extends ColorItemHolder {
        private final View cover;

        /**
         * Each palette item starts from its own copy of EMPTY so the items can be edited
         * independently.
         */
        private final ColorSelection selection = new ColorSelection(ColorSelection.EMPTY);
        private final ColorChooserPanel panel;

        PaletteHolder(final ColorChooserPanel panel) {
            this.panel = panel;
            cover = panel.getView().findViewById(R.id.colorChooserCover);
        }

        @Override
        ColorSelection getSelection() {
            return selection;
        }

        @Override
        ColorChooserPanel getPaletteView() {
            return panel;
        }

        /**
         * A selected cover stops taking clicks, so tapping it again does not re-run
         * ColorClickListener. Swatch highlights are cleared both when selecting and when
         * deselecting.
         */
        @Override
        void setSelected(final boolean selected) {
            cover.setActivated(selected);
            cover.setClickable(!selected);
            panel.deselectAll();
        }
    }

    /**
     * Wraps the built-in none view; it has no chooser and no stored selection of its own.
     */
    static final class NoneHolder extends ColorItemHolder {
        private final View view;

        NoneHolder(final View view) {
            this.view = view;
        }

        @Override
        ColorSelection getSelection() {
            return ColorSelection.EMPTY;
        }

        /**
         * Always null, so callers first check that the index is not 0.
         */
        @Override
        ColorChooserPanel getPaletteView() {
            return null;
        }

        @Override
        void setSelected(final boolean selected) {
            view.setActivated(selected);
        }
    }

    /**
     * One strip slot: its selection, its chooser view (if any), and how it shows being selected.
     */
    abstract static class ColorItemHolder {
        abstract HairDyePanel2.ColorSelection getSelection();

        abstract ColorChooserPanel getPaletteView();

        abstract void setSelected(boolean selected);
    }

    /**
     * Receives a copy of the selected holder's selection after a palette or color change.
     */
    interface OnColorChangeListener {
        void onChange(HairDyePanel2.ColorSelection item);
    }

    /**
     * Receives the swatch position picked in a palette's chooser.
     */
    interface OnIndexChangeListener {
        void onChange(int index);
    }

    /**
     * Receives a copy of the current selection when the switch button is tapped.
     */
    interface OnSwitchListener {
        void onSwitch(HairDyePanel2.ColorSelection item);
    }
}
