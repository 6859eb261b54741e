/*
 * Base of the product-free live panels. onCreateView inflates getLayoutId. onActivityCreated
 * creates the color and pattern adapters, finds the two strips and wires their clicks.
 * onViewStateRestored, which follows, selects the applied pattern and the saved or applied color
 * and then calls restoreValues. A tap or a sideways fling updates the adapter's selection, mirrors
 * it onto the strip and calls the subclass's applySelectedEffect, whose result only reaches the
 * logging callback. The color position is kept in the saved instance state and preferred over the
 * applied effect on restore.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Base of the live panels without products: a color strip (position 0 is "none" unless a panel
 * says otherwise) and a pattern strip. A tap selects the item and applies the panel's effect to
 * the camera; the selection is restored from the applied effect when the panel is shown again.
 */
public abstract class LiveMakeupPanel2 extends LiveMakeupPanel {

    private static final String TAG = "LiveMakeupPanel2";
    private static final String KEY_COLOR_POSITION = "LiveMakeupPanel2.colorPosition";

    protected View rootView;
    /**
     * Package-private so subclasses in this package can read selections directly in
     * applySelectedEffect.
     */
    LivePanelAdapter colorListAdapter;
    EyeShadowPanelAdapter patternListAdapter;
    LiveItemListView colorListView;
    LiveItemListView patternListView;
    /**
     * -1 means no saved color; it is only set from a saved instance state.
     */
    private int restoredPosition = -1;

    /** Logs a failed apply; the callback may run on any thread. */
    final FutureCallback2<ApplyEffectCtrl.ApplyEffectInput> applyEffectCallback = new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.ApplyEffectInput input) {
            Log.debug(TAG, "applied ", input.getBeautyMode());
        }

        @Override
        public void onFailure(Throwable t) {
            Log.error(TAG, "apply effect failed", t);
        }
    };

    abstract int getLayoutId();

    /** Builds the effect of the current selection and applies it to the camera. */
    abstract void applySelectedEffect();

    /** The panel's edit data, read from the applied effect. */
    abstract DataEditCenter.DataEditor getDataEditor();

    LivePanelAdapter createColorAdapter() {
        return new LivePanelAdapter(getActivity(), getBeautyMode());
    }

    EyeShadowPanelAdapter createPatternAdapter() {
        return new EyeShadowPanelAdapter(getActivity(), getBeautyMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Read before the adapters exist; onViewStateRestored uses it later.
            restoredPosition = savedInstanceState.getInt(KEY_COLOR_POSITION, -1);
        }
        colorListAdapter = createColorAdapter();
        patternListAdapter = createPatternAdapter();
        // A missing id gives a detached strip from findListView, so the calls below never see
        // null.
        colorListView = findListView(R.id.colorGridView);
        patternListView = findListView(R.id.patternGridView);
        colorListView.setAdapter(colorListAdapter);
        colorListView.setOnItemClickListener((list, itemView, position) -> onColorClicked(position));
        // Pattern strip wiring is left to initCategoryView so panels with tabs can replace it.
        initCategoryView();
    }

    /** Selection and values are restored once the subclasses have built their own views. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Guards the case where onActivityCreated has not built the adapters yet.
        if (colorListAdapter == null) {
            return;
        }
        // Pattern first, then color, and a saved color position wins over the applied effect: a
        // saved 3 selects color 3 even when the applied color sits at 5.
        int pattern = getDefaultPatternSelection();
        patternListAdapter.setSelectedPosition(pattern);
        patternListView.selectItem(pattern, true);
        int color = hasRestoredPosition() ? getRestoredPosition() : getDefaultColorSelection();
        colorListAdapter.setSelectedPosition(color);
        colorListView.selectItem(color, true);
        // Runs last so the subclass's controls see the restored selection.
        restoreValues();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (colorListAdapter != null) {
            // A saved -1 reads back as no restored position.
            outState.putInt(KEY_COLOR_POSITION, colorListAdapter.getSelectedPosition());
        }
    }

    /** A strip of the layout; a layout without it gets a detached one, so the panel still works. */
    private LiveItemListView findListView(int id) {
        View view = rootView != null ? rootView.findViewById(id) : null;
        // A detached strip still holds an adapter and a selection, so the panel's code runs
        // unchanged without the strip on screen.
        return view instanceof LiveItemListView ? (LiveItemListView) view : new LiveItemListView(getActivity());
    }

    /** Sets up the pattern strip; panels with other categories (tabs) replace it. */
    void initCategoryView() {
        patternListView.setAdapter(patternListAdapter);
        patternListView.setOnItemClickListener((list, itemView, position) -> onPatternListClicked(position, itemView));
    }

    private void onColorClicked(int position) {
        // Stamps the user pick before any selection changes.
        LiveMakeupPanel.onItemTriggered();
        // Hook first, then the selection; the strip then mirrors the adapter's position, which an
        // overridden onColorSelected may have changed, without scrolling.
        onItemClicked(position);
        onColorSelected(position);
        colorListView.selectItem(colorListAdapter.getSelectedPosition(), false);
        // The none item sends no tryout event; any other color sends one before the effect is
        // applied.
        if (position != getNoneColorPosition()) {
            new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage()).send();
        }
        applySelectedEffect();
    }

    private void onPatternListClicked(int position, View itemView) {
        LiveMakeupPanel.onItemTriggered();
        // Children that are not PatternItemViews arrive as null.
        onPatternClicked(position, itemView instanceof PatternItemView ? (PatternItemView) itemView : null);
        patternListView.selectItem(patternListAdapter.getSelectedPosition(), false);
        applySelectedEffect();
    }

    /** A color item was tapped, before it is selected. */
    void onItemClicked(int position) {
    }

    void onColorSelected(int position) {
        colorListAdapter.setSelectedPosition(position);
    }

    void onPatternClicked(int position, PatternItemView patternView) {
        patternListAdapter.setSelectedPosition(position);
        // With the default none position of -1, no tap reaches onNullPatternSelected, since strip
        // positions start at 0.
        if (position == getNonePatternPosition()) {
            onNullPatternSelected();
        } else {
            onPatternSelected(position);
        }
    }

    void onPatternSelected(int position) {
    }

    /** The "no pattern" item was picked: the color goes to "none" as well. */
    void onNullPatternSelected() {
        // Adapter first, then the strip, without scrolling; the click handler's
        // applySelectedEffect then sees the none color.
        colorListAdapter.setSelectedPosition(getNoneColorPosition());
        colorListView.selectItem(getNoneColorPosition(), false);
    }

    protected int getNoneColorPosition() {
        return 0;
    }

    /** No pattern strip has a "none" item unless a panel says so. */
    protected int getNonePatternPosition() {
        return -1;
    }

    boolean isNoneSelected() {
        return patternListAdapter.getSelectedPosition() == getNonePatternPosition();
    }

    /** The color strip's position of the applied color, or the "none" position. */
    int getDefaultColorSelection() {
        // Linear search by equals: the first matching position wins, so a color listed twice
        // resolves to the earlier slot.
        YMKPrimitiveData.ColorPrimitive applied = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if (applied != null) {
            for (int i = 0; i < colorListAdapter.getCount(); i++) {
                if (applied.equals(colorListAdapter.getColor(i))) {
                    return i;
                }
            }
        }
        return getNoneColorPosition();
    }

    /** The pattern strip's position of the applied pattern, or its first item. */
    int getDefaultPatternSelection() {
        String patternGuid = EffectManager.getInstance().getPatternGuid(getBeautyMode());
        for (int i = 0; i < patternListAdapter.getCount(); i++) {
            PatternItemView.PatternItemData item = patternListAdapter.getItemAt(i);
            // Items without an id are skipped, and a null applied GUID never matches.
            if (item != null && item.id != null && item.id.equals(patternGuid)) {
                return i;
            }
        }
        // No match falls back to the first item, or -1 for an empty strip.
        return patternListAdapter.getCount() > 0 ? 0 : -1;
    }

    boolean hasAppliedEffect() {
        return EffectManager.getInstance().isApplied(getBeautyMode());
    }

    /** Whether a color position was kept in the saved state. */
    boolean hasRestoredPosition() {
        // Any negative value counts as no saved position.
        return restoredPosition >= 0;
    }

    int getRestoredPosition() {
        return restoredPosition;
    }

    /** Whether the panel sets the effect's intensity with a slider; otherwise the default is used. */
    protected boolean hasIntensitySlider() {
        return true;
    }

    /** Restores the panel's own controls (sliders) after the selection is restored. */
    protected void restoreValues() {
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /** Removes the panel's effect from the camera. */
    void clearEffect() {
        // Two steps in this order: reset this mode, then call apply on the EffectManager.
        EffectManager.getInstance().reset(getBeautyMode());
        EffectManager.getInstance().apply();
    }

    /** Shows or hides the strips while something else (a picker) covers the panel. */
    void applyVisibility(int visibility) {
        if (colorListView != null) {
            colorListView.setVisibility(visibility);
        }
        if (patternListView != null) {
            patternListView.setVisibility(visibility);
        }
    }

    /** Applies the current selection again (after the camera restarted). */
    public void applyLastEffect() {
        // Does nothing before onActivityCreated has built the adapters.
        if (colorListAdapter != null) {
            applySelectedEffect();
        }
    }

    /** A sideways fling moves to the next or previous color and applies it. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // No adapter yet, or an empty strip: there is nothing to move to.
        if (colorListAdapter == null || colorListAdapter.getCount() == 0) {
            return;
        }
        int step;
        // Left steps forward and right steps back; any other direction is ignored.
        if (direction == FlingGestureListener.Direction.LEFT) {
            step = 1;
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            step = -1;
        } else {
            return;
        }
        int count = colorListAdapter.getCount();
        // Wraps at both ends. With 5 colors, left from 4 gives (5 % 5 + 5) % 5 = 0 and right from
        // 0 gives (-1 % 5 + 5) % 5 = 4. With nothing selected (-1), left gives 0 and right gives
        // 3.
        int position = ((colorListAdapter.getSelectedPosition() + step) % count + count) % count;
        onColorSelected(position);
        // Scrolls, unlike a tap, because a fling can land on an item off screen.
        colorListView.selectItem(colorListAdapter.getSelectedPosition(), true);
        // Unlike a tap, a fling neither stamps onItemTriggered nor sends a tryout event before
        // applying.
        applySelectedEffect();
    }
}
