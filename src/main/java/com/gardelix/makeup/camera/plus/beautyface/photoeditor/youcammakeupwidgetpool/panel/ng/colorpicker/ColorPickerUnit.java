/*
 * Provides the colour picker that makeup panels embed: create returns a working ColorPickerImpl
 * when the colour picker feature flag is on, and otherwise the shared no-op EMPTY, so callers
 * never get null. ColorPickerImpl binds to the panel's color_picker_unit view and keeps its
 * colours and selected index in a ColorPickerState. Adjuster and picker events write into that
 * state, and applyColors then runs presenter.onApply followed by presenter.onColorsChanged. A
 * ColorPickerHost hides whether the picker sits in an editing panel or a live makeup panel, and
 * supplies the fragment, busy sessions, disposable tracking and bar visibility. Static helpers
 * read launch arguments from the intent, restart the app from a leave dialog and show a comparison
 * bitmap through CompareHandler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.compare.CompareFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public abstract class ColorPickerUnit {
    /**
     * Shared no-op unit that create returns while the feature is off. Every override does nothing
     * or returns an empty list, 0, false or null. isEnabled tells it apart by identity, so a
     * caller can test whether the picker is real without checking the flag again.
     */
    private static final ColorPickerUnit EMPTY = new ColorPickerUnit() {
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return Collections.emptyList();
        }

        @Override
        public void setSelectedIndex(int index) {

        }

        @Override
        public void setBrowValues(int archValue, int thicknessValue, int definitionValue, int headLocationValue, int tailLocationValue) {

        }

        @Override
        public void applyLook(LipstickResult.LipstickData lookAdjustment) {

        }

        @Override
        public void setDataEditCenter(DataEditCenter dataEditCenter) {

        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.ColorPrimitive> paleteData) {
        }

        @Override
        public void setSkuId(String sku) {
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int shimmer) {
        }

        @Override
        public void setControlsEnabled(boolean enabled) {
        }

        @Override
        public void setSeekBars(SeekBarUnit... seekBars) {
        }

        // Returning 0 together with an empty colour list makes getCurrentColor return null here,
        // because 0 < 0 fails the range check.
        @Override
        public int getSelectedIndex() {
            return 0;
        }

        @Override
        public void setCameraButtonVisible(boolean visible) {
        }

        @Override
        public void setBrowVisible(boolean browVisible) {

        }

        @Override
        public boolean consumePending() {
            return false;
        }

        @Override
        public boolean isCompareHeld() {
            return false;
        }

        @Override
        public void showPhotoButton() {
        }

        // Callers of getDataEditCenter have to handle null, since this unit and a ColorPickerImpl
        // whose adjuster was never built both return it.
        @Override
        public DataEditCenter getDataEditCenter() {
            return null;
        }
    };
    private static final String TAG = "ColorPickerImpl";

    /** False for the stand-in created while the colour picker feature is off. */
    public boolean isEnabled() {
        // Identity comparison, so every ColorPickerImpl returns true and only the EMPTY singleton
        // returns false.
        return this != EMPTY;
    }

    /** The picker is wired up when it is created; panels call this once their views exist. */
    public void init() {
    }

    /**
     * Neither EMPTY nor ColorPickerImpl overrides init, so initialize, show and init all do
     * nothing in both implementations.
     */
    public void initialize() {
        init();
    }

    /** Same as {@link #init}: the camera panels call it once the picker's views exist. */
    public void show() {
        init();
    }

    /** The SKU's colours given as colour strings (#RRGGBB); unreadable ones are skipped. */
    public void setColors(java.util.Collection<String> colorStrings) {
        // Entries are converted one at a time into a fresh list, so a single bad string drops only
        // that colour and not the whole batch.
        List<YMKPrimitiveData.ColorPrimitive> colors = new java.util.ArrayList<>();
        for (String color : colorStrings) {
            try {
                // A leading '#' is added when it is missing, so "e1e1e1" and "#e1e1e1" parse to
                // the same colour. Color.parseColor throws IllegalArgumentException for text it
                // cannot read, and that exception is caught below.
                colors.add(new YMKPrimitiveData.ColorPrimitive(android.graphics.Color.parseColor(color.startsWith("#") ? color : "#" + color)));
            } catch (IllegalArgumentException e) {
                Log.warn(TAG, "bad color " + color);
            }
        }
        // The cast selects the abstract Iterable overload. Without it the call would resolve back
        // to this Collection<String> overload.
        setColors((Iterable<YMKPrimitiveData.ColorPrimitive>) colors);
    }

    /** Whether the picker's page is open. */
    public boolean isShowing() {
        // ColorPickerImpl overrides this to check the visibility of its root view. EMPTY keeps
        // this version, so it always reports the page as closed.
        return false;
    }

    /**
     * isVisible, isPickerShown, isOpened and isEditing are aliases that all give the same answer
     * as isShowing.
     */
    public boolean isVisible() {
        return isShowing();
    }

    public boolean isPickerShown() {
        return isShowing();
    }

    public boolean isOpened() {
        return isShowing();
    }

    /** The user is adjusting colours: the picker's page is open. */
    public boolean isEditing() {
        return isShowing();
    }

    /** The colour picker works (feature mode). */
    public static boolean isActive() {
        // The feature flag is read on every call rather than cached, which is the same check
        // create uses when it picks between ColorPickerImpl and EMPTY.
        return isFeatureEnabled();
    }

    /**
     * setSkuGuid and setTargetGuid both pass straight through to setSkuId.
     */
    public void setSkuGuid(String skuGuid) {
        setSkuId(skuGuid);
    }

    public void setLipstickData(LipstickResult.LipstickData data) {
        applyLook(data);
    }

    /**
     * Returns the whole list from getColors, not only the entry at the selected index.
     */
    public List<YMKPrimitiveData.ColorPrimitive> getSelectedColors() {
        return getColors();
    }

    /** The colour at the selected index, or null when none is selected. */
    public YMKPrimitiveData.ColorPrimitive getCurrentColor() {
        // In ColorPickerImpl, getColors returns fresh copies, so the colour returned here is
        // detached from the stored state. With three colours and the initial index of -1 the
        // result is null. With index 2 the result is a copy of the third colour.
        List<YMKPrimitiveData.ColorPrimitive> colors = getColors();
        int index = getSelectedIndex();
        return index >= 0 && index < colors.size() ? colors.get(index) : null;
    }

    public YMKPrimitiveData.ColorPrimitive getCustomColor() {
        return getCurrentColor();
    }

    public boolean hasSelection() {
        return getCurrentColor() != null;
    }

    /** The picker holds colors of its own, which then override the palette colors. */
    public boolean isCustomized() {
        // True as soon as the unit holds any colour at all. EMPTY always returns false because its
        // list is always empty.
        return !getColors().isEmpty();
    }

    public boolean hasCustomColors() {
        return isCustomized();
    }

    /** The five three-D eyebrow values go to the brow sliders. */
    public void setThreeDValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        setBrowValues(arch, thickness, definition, headLocation, tailLocation);
    }

    /**
     * Only the brow controls of the adjuster are shown or hidden; the values that setThreeDValues
     * sets are left as they are.
     */
    public void setThreeDEnabled(boolean enabled) {
        setBrowVisible(enabled);
    }

    public void setEnabled(boolean enabled) {
        setControlsEnabled(enabled);
    }

    public void setTargetGuid(String guid) {
        setSkuId(guid);
    }

    private static boolean isFeatureEnabled() {
        return FeatureFlags2.Feature.isColorPickerEnabled();
    }

    /**
     * Both factory methods make the same flag check. The EditingSessionPanel variant also attaches
     * a PhotoChooser to the picker's root view.
     */
    public static ColorPickerUnit create(EditingSessionPanel panel, ColorPickerPresenter
            presenter) {
        return isFeatureEnabled() ? new ColorPickerImpl(panel, presenter) : EMPTY;
    }

    public static ColorPickerUnit create(LiveMakeupPanel panel, ColorPickerPresenter
            presenter) {
        return isFeatureEnabled() ? new ColorPickerImpl(panel, presenter) : EMPTY;
    }

    /**
     * With a private constructor only classes nested in this file can extend the type, so EMPTY
     * and ColorPickerImpl are its two implementations.
     */
    private ColorPickerUnit() {
    }

    public abstract List<YMKPrimitiveData.ColorPrimitive> getColors();

    public abstract void setSelectedIndex(int index);

    public abstract void setColors(Iterable<YMKPrimitiveData.ColorPrimitive> colors);

    /** The makeup colours of a panel, shown as the picker's colours. */
    public void setColors(List<YMKPrimitiveData.MakeupColor> colors) {
        // The copy compiles only because MakeupColor is a subtype of ColorPrimitive. The resulting
        // ArrayList<ColorPrimitive> matches neither List<MakeupColor> nor Collection<String>, so
        // the call resolves to the Iterable overload.
        setColors(new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>(colors));
    }

    public abstract void setSkuId(String skuId);

    /** The SKU's colour picker setting: the picker's controls work only for a SKU that has one. */
    public void setSkuSetting(String colorPickerSetting) {
        // A null or empty setting disables the controls. In ColorPickerImpl, disabling the new
        // adjust button also closes the picker page.
        setControlsEnabled(colorPickerSetting != null && !colorPickerSetting.isEmpty());
    }

    public abstract void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int shimmer);

    public void setPatterns(java.util.Collection<? extends ColorPickerAdjuster.PatternItem> patterns, int shimmer) {
        // Copying into an ArrayList makes the call resolve to the more specific List overload,
        // which implementations override, instead of calling this method again.
        setPatterns(new java.util.ArrayList<ColorPickerAdjuster.PatternItem>(patterns), shimmer);
    }

    public abstract void setControlsEnabled(boolean enabled);

    public abstract void setSeekBars(SeekBarUnit... seekBars);

    public abstract int getSelectedIndex();

    public abstract void setCameraButtonVisible(boolean visible);

    public abstract void setDataEditCenter(DataEditCenter dec);

    public abstract void setBrowVisible(boolean browVisible);

    public abstract void setBrowValues(int archValue, int thicknessValue, int definitionValue, int headLocationValue, int tailLocationValue);

    public abstract void applyLook(LipstickResult.LipstickData lookAdjustment);

    public abstract DataEditCenter getDataEditCenter();

    /**
     * Returns true if the colors were applied since the last call, and clears that state.
     */
    public abstract boolean consumePending();

    /**
     * ColorPickerImpl reports this from the pressed state of its compare button. CompareHandler
     * checks it to decide whether a rendered bitmap is still wanted.
     */
    public abstract boolean isCompareHeld();

    public abstract void showPhotoButton();

    /**
     * Shows a comparison image for a unit. show swaps in the colours to compare, renders a bitmap
     * from the given DataEditCenter and places a CompareFragment into R.id.compareView. hide puts
     * the saved colours back and tears everything down. Calls are expected to pair as show then
     * hide, because savedColors, compareFragment and bitmap only hold state between the two.
     */
    public static class CompareHandler {
        private final EditingSessionPanel host;
        private CompareFragment compareFragment;
        private List<YMKPrimitiveData.ColorPrimitive> savedColors;
        /**
         * Starts out already disposed, so hide can dispose it safely even if no render was ever
         * started.
         */
        private Disposable subscription = Disposables.disposed();
        /**
         * Holds the bitmap only when it arrived while compare was still held, so that hide can
         * recycle it.
         */
        private Bitmap bitmap;

        public CompareHandler(EditingSessionPanel host) {
            this.host = host;
        }

        /**
         * Compares against the colours that the fork's editor holds for the host's beauty mode.
         * Nothing happens when the fragment manager, the fork or that editor is null.
         */
        public void show(ColorPickerUnit unit, DataEditCenter fork) {
            FragmentManager fm = host.getFragmentManager();
            DataEditCenter.DataEditor editor = fork != null ? fork.getEditor(host.getBeautyMode()) : null;
            if (fm != null && fork != null && editor != null) {
                List<YMKPrimitiveData.ColorPrimitive> avgColors = editor.getColors();
                showInternal(unit, fork, fm, avgColors);
            }
        }

        /**
         * Same as the other show, except the caller supplies the colours. The editor is looked up
         * only to confirm it is non-null.
         */
        public void show(ColorPickerUnit unit, DataEditCenter fork, List<YMKPrimitiveData.ColorPrimitive> colors) {
            FragmentManager fm = host.getFragmentManager();
            if (fm != null && fork != null) {
                DataEditCenter.DataEditor editor = fork.getEditor(host.getBeautyMode());
                if (editor != null) {
                    showInternal(unit, fork, fm, colors);
                }
            }
        }

        private void showInternal(final ColorPickerUnit unit, final DataEditCenter fork, FragmentManager fm, List<YMKPrimitiveData.ColorPrimitive> colors) {
            // The unit's current colours are copied before they are replaced, so hide can restore
            // them later.
            savedColors = ImmutableList.copyOf(unit.getColors());
            unit.setColors(colors);

            FragmentTransaction trans = fm.beginTransaction();
            compareFragment = new CompareFragment();
            // The bitmap is rendered asynchronously and handed back on the main thread. The
            // fragment is committed right away, so it is on screen before its bitmap arrives.
            subscription = RxUtils.toSingle(Stylist.getInstance().createBitmap(true, fork), CallingThread.ANY)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onCompareBitmap(unit, result), CompareHandler::logCompareError);
            trans.replace(R.id.compareView, compareFragment);
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, where commit would throw.
            trans.commitAllowingStateLoss();
        }

        private void onCompareBitmap(ColorPickerUnit unit, Bitmap result) throws Exception {
            // If the user let go of compare before rendering finished, or the fragment has already
            // been cleared, the new bitmap is recycled at once because nothing will display it.
            if (unit.isCompareHeld() && compareFragment != null) {
                compareFragment.setBitmap(result);
                bitmap = result;
            } else {
                result.recycle();
            }
        }

        private static void logCompareError(Throwable compareError) throws Exception {
            Log.error("ColorPickerUnit.CompareHandler", "create compare bitmap failed", compareError);
        }

        /**
         * Does nothing unless show left a fragment in place. Otherwise it restores the colours,
         * cancels rendering, frees the bitmap, removes the fragment, clears the container and
         * refreshes the activity's views, in that order.
         */
        public void hide(ColorPickerUnit unit) {
            FragmentManager fm = host.getFragmentManager();
            if (fm != null && compareFragment != null) {
                // Colours are restored only when a non-empty list was saved. savedColors is then
                // cleared so a later hide cannot apply it a second time.
                if (!CollectionUtils.isEmpty(savedColors)) {
                    unit.setColors(savedColors);
                    savedColors = null;
                }

                // Disposing first stops a render that is still running, so onCompareBitmap cannot
                // fire after the fragment has been removed.
                subscription.dispose();
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                FragmentTransaction trans = fm.beginTransaction();
                compareFragment.clear();
                trans.remove(compareFragment);
                try {
                    // A plain commit throws if the activity's state is already saved. The error is
                    // logged, and compareFragment is then left set, so the next hide tries again.
                    trans.commit();
                    compareFragment = null;
                } catch (Throwable e) {
                    Log.error("ColorPickerUnit.CompareHandler", "hideCompareView", e);
                }

                final EditViewActivity activity = host.getEditActivity();
                if (activity != null) {
                    final FrameLayout compareView = activity.findViewById(R.id.compareView);
                    // Empties the container itself, because removing the fragment alone may not
                    // detach every child view.
                    compareView.removeAllViews();
                    activity.updateViews(false, true);
                }
            }
        }
    }

    /**
     * Immutable launch arguments for the picker. parseArgs fills them in one of two ways: with
     * only skuSetId set and every other string empty, or with the SKU, palette, pattern and
     * sub-palette values and an empty skuSetId.
     */
    public static final class ColorPickerArgs {
        private final String skuId;
        private final String subPaletteIndex;
        private final String skuSetId;
        private final String paletteId;
        private final String patternId;
        private final BeautyMode mode;

        ColorPickerArgs(String skuId, String paletteId, String patternId, BeautyMode mode,
                        String subPaletteIndex, String skuSetId) {
            this.skuId = skuId;
            this.paletteId = paletteId;
            this.patternId = patternId;
            this.mode = mode;
            this.subPaletteIndex = subPaletteIndex;
            this.skuSetId = skuSetId;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getPatternId() {
            return patternId;
        }

        public BeautyMode getMode() {
            return mode;
        }

        /**
         * Gives the same value as getMode.
         */
        public BeautyMode getBeautyMode() {
            return mode;
        }

        /** The color picked within the palette: its sub palette index. */
        public String getColorId() {
            return subPaletteIndex;
        }

        /** The shade name of the picked SKU item; empty when unknown. */
        public String getItemName() {
            // The shade name is looked up through the SkuManager2 singleton on every call and is
            // never cached in this object.
            return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2.getInstance()
                    .getShadeName(skuId, paletteId, false);
        }

        /**
         * Gives the same value as getColorId.
         */
        public String getSubPaletteIndex() {
            return subPaletteIndex;
        }

        public String getSkuSetId() {
            return skuSetId;
        }
    }

    /**
     * The working picker. It binds to the host fragment's view, wires the buttons and a
     * ColorPickerAdjuster, and keeps the colour list and selection in state. Slider edits update
     * state immediately, and applyColors pushes the result to the presenter. When a SKU set is
     * active, no PatternPicker is built, and the methods that need one check hasSkuSet first.
     */
    private static class ColorPickerImpl extends ColorPickerUnit {
        private final ViewGroup parent;
        private final View root;
        private final ColorPickerHost host;
        private final BeautyMode mode;
        private final ColorPickerState state = new ColorPickerState();
        /**
         * Records the visibility of each sibling of root while the page is open. It is keyed by
         * view identity so that views are matched exactly, whatever their equals does.
         */
        private final Map<View, Integer> childVisibility = new IdentityHashMap<>();
        final ColorPickerPresenter presenter;
        private PatternPicker pickerSelector;
        private ColorPickerAdjuster adjuster;
        private View closeButton;
        private View cameraButton;
        private View compareButton;
        private View resetButton;
        private View photoButton;
        private SeekBarUnit[] seekBars;
        /**
         * Set by applyColors and cleared by consumePending.
         */
        private boolean pendingFlag;
        /**
         * Only one button style is looked up, depending on the new-picker flag. editButton, or
         * adjustButton and uploadButton, stays null, which is why later code checks them for null.
         */
        View editButton;
        View uploadButton;
        TextView adjustButton;

        private ColorPickerImpl(ColorPickerHost host, BeautyMode mode, ColorPickerPresenter
                presenter) {
            // The fragment's view must already exist. requireNonNull throws a NullPointerException
            // if this unit is built before the view has been created.
            this.parent = (ViewGroup) host.getFragment().getView();
            this.root = Objects.requireNonNull(parent).findViewById(R.id.color_picker_unit);
            this.host = host;
            this.mode = mode;
            this.presenter = presenter;

            FragmentActivity activity = host.getFragment().getActivity();
            // When the permission check fails, the constructor stops here, and the buttons,
            // adjuster and pickerSelector are left unset.
            if (!PermissionChecker.forActivity(activity).pass()) {
                return;
            }

            // root takes every touch, so taps on the open page never reach the views underneath
            // it.
            root.setOnTouchListener((v, event) -> consumeTouch(v, event));

            setupButtons(activity);
            if (!hasSkuSet()) {
                initPicker();
                // Index -1 means no colour is selected, which is why getCurrentColor returns null
                // until the user picks one.
                resetPickerIndex();
            } else {
                hideTabs();
            }
        }

        private ColorPickerImpl(EditingSessionPanel panel, ColorPickerPresenter presenter) {
            this(new PanelHost(panel), panel.getBeautyMode(), presenter);
            // This runs after the delegated constructor has finished, so root is already set,
            // including when that constructor returned early.
            PhotoChooser.attach(host.getFragment().getActivity(), root);
        }

        private ColorPickerImpl(LiveMakeupPanel panel, ColorPickerPresenter presenter) {
            this(new LiveMakeupHost(panel), panel.getBeautyMode(), presenter);
        }

        @SuppressLint("ClickableViewAccessibility")
        private void setupButtons(Activity activity) {
            // One listener serves both the new adjust button and the old edit button, so either of
            // them opens the page through onEditClicked.
            final View.OnClickListener adjustClicked = view -> onEditClicked(view);
            if (FeatureFlags2.Feature.isNewColorPickerEnabled()) {
                adjustButton = parent.findViewById(R.id.editingNewColorPickerAdjustButton);
                uploadButton = parent.findViewById(R.id.editingNewColorPickerUploadButton);
                adjustButton.setText(hasSkuSet() ? R.string.brand_sku_color_picker_adjust_sku_set
                        : R.string.brand_sku_color_picker_adjust);
                adjustButton.setOnClickListener(adjustClicked);
                uploadButton.setOnClickListener(this::onUploadClicked);
            } else {
                editButton = parent.findViewById(R.id.editingColorPickerButton);
                // The old edit button starts disabled and stays that way until
                // setControlsEnabled(true) is called.
                editButton.setEnabled(false);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(adjustClicked);
            }

            closeButton = root.findViewById(R.id.picker_close_btn);
            cameraButton = root.findViewById(R.id.picker_camera_btn);
            compareButton = root.findViewById(R.id.picker_compare_btn);
            resetButton = root.findViewById(R.id.picker_reset_btn);
            photoButton = root.findViewById(R.id.picker_photo_btn);

            adjuster = new ColorPickerAdjuster(activity);
            // Every slider movement rewrites the selected entry through applyColor without
            // rendering anything. Only onEditFinished sends the whole list through applyColors, so
            // the presenter runs once per gesture instead of once per change.
            adjuster.setColorChangeListener(new ColorPickerAdjuster.ColorChangeListener() {
                @Override
                public void onColorChanged(double r, double g, double b, double intensity) {
                    applyColor(r, g, b, intensity);
                }

                @Override
                public void onEditFinished() {
                    applyColors(state.getColors());
                }
            });
            adjuster.setPatternChangeListener(this::onPatternChange);
            adjuster.setShimmerTrackListener(this::onShimmerValuesChanged);
            adjuster.setBrowTrackListener(this::onBrowValuesChanged);
            closeButton.setOnClickListener(this::onCloseClicked);
            cameraButton.setOnClickListener(this::onCameraClicked);
            photoButton.setOnClickListener(this::onPhotoClicked);
            compareButton.setOnTouchListener(this::onCompareTouched);
            resetButton.setOnClickListener(this::onResetClicked);

            View basic = root.findViewById(R.id.basic_tab);
            View advanced = root.findViewById(R.id.advanced_tab);
            // The basic tab starts out active. The tab click handlers then keep the active tab
            // disabled and the other tab enabled.
            basic.setActivated(true);
            basic.setOnClickListener(v -> onBasicTabClicked(basic, advanced, v));
            advanced.setOnClickListener(v -> onAdvancedTabClicked(basic, advanced, v));
            adjuster.setPage(ColorPickerAdjuster.Page.BASIC);

            // Devices that are not high end get no tab switcher, so the adjuster stays on the
            // BASIC page.
            if (!DeviceUtils.isHighEndDevice()) {
                hideTabs();
            }
        }

        private void onEditClicked(View v) {
            if (!hasSkuSet()) {
                // Opening the page with nothing selected selects the first colour, so the adjuster
                // has an entry to edit.
                if (pickerSelector.getSelectedIndex() == PatternPicker.NONE) {
                    pickerSelector.setSelectedIndex(0);
                }
            } else {
                // With a SKU set there is no PatternPicker, so its block is hidden rather than
                // left empty.
                View picker = root.findViewById(R.id.color_picker_block);
                picker.setVisibility(View.GONE);
            }
            root.setVisibility(View.VISIBLE);
            presenter.onOpen();
            host.applyVisibility(View.VISIBLE);
            // Every registered seek bar is given the MODE_COLOR_PICKER flag, and onCloseClicked
            // removes it again.
            applySeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            // hides the panel's other children while the picker is open
            if (host instanceof PanelHost) {
                // The map is cleared and refilled on every open, so a sibling that is hidden while
                // the page is closed is still restored to the visibility it had at that moment.
                // For example, a child that was GONE comes back GONE rather than VISIBLE.
                childVisibility.clear();
                int size = parent.getChildCount();
                for (int i = 0; i < size; ++i) {
                    View view = parent.getChildAt(i);
                    if (view != root) {
                        childVisibility.put(view, view.getVisibility());
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void onUploadClicked(View v) {
            showUploadDialog();
        }

        private void onPatternChange(ColorPickerAdjuster.PatternItem pattern) {
            // The busy session is opened before the asynchronous work starts, and doFinally closes
            // it whether the work succeeds or fails. The disposable is handed to the host.
            final BusySession session = host.getSession();
            resetEditState();
            host.addDisposable(
                    presenter.applyPattern(pattern)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(() -> refreshColorsAfterPattern(), ColorPickerImpl::logPatternChangeError));
        }

        private static void logPatternChangeError(Throwable error) throws Exception {
            Log.error(TAG, "[onPatternChange] failed", error);
        }

        /**
         * Once the presenter has applied the pattern, the current state colours are pushed again
         * so that the result and the presenter agree.
         */
        private void refreshColorsAfterPattern() throws Exception {
            applyColors(state.getColors());
        }

        private void onShimmerValuesChanged(int texId,
                                            int shimmerValue, int lightValue, int strengthValue, int saturationValue,
                                            int contrastValue, int lightRotatedDegree) {
            // The same flow as onPatternChange, but driven by the shimmer and light values from
            // the adjuster.
            final BusySession session = host.getSession();
            resetEditState();
            host.addDisposable(
                    presenter.applyShimmer(texId, shimmerValue, lightValue, strengthValue, saturationValue,
                            contrastValue, lightRotatedDegree)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(() -> refreshColorsAfterShimmer(), ColorPickerImpl::logShimmerError));
        }

        private static void logShimmerError(Throwable error) throws Exception {
            Log.error(TAG, "[onShimmerValuesUpdate] failed", error);
        }

        private void refreshColorsAfterShimmer() throws Exception {
            applyColors(state.getColors());
        }

        private void onBrowValuesChanged(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            Log.error("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness" + thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
            // The same flow as onPatternChange, but driven by the five brow values.
            final BusySession session = host.getSession();
            resetEditState();
            host.addDisposable(
                    presenter.applyBrow(arch, thickness, definition, headLocation, tailLocation)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(() -> refreshColorsAfter3dBrow(), ColorPickerImpl::logBrowError));
        }

        private static void logBrowError(Throwable error) throws Exception {
            Log.error(TAG, "[on3dBrowValuesUpdate] failed", error);
        }

        private void refreshColorsAfter3dBrow() throws Exception {
            applyColors(state.getColors());
        }

        /**
         * Undoes onEditClicked: it hides root, tells the presenter, restores the host's bars,
         * removes the seek-bar flag and puts back the visibility of each sibling.
         */
        private void onCloseClicked(View v) {
            root.setVisibility(View.GONE);
            presenter.onClose();
            host.applyVisibility(View.GONE);
            clearSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            if (host instanceof PanelHost) {
                int size = parent.getChildCount();
                for (int i = 0; i < size; ++i) {
                    View view = parent.getChildAt(i);
                    Integer visibility = childVisibility.get(view);
                    // Children added while the page was open have no recorded entry, so their
                    // visibility is left alone.
                    if (view != root && visibility != null) {
                        view.setVisibility(visibility);
                    }
                }
                childVisibility.clear();
            }
        }

        private void onCameraClicked(View v) {
            presenter.onOpenCamera();
        }

        private void onPhotoClicked(View v) {
            presenter.onOpenPhoto();
        }

        /**
         * The held state is the button's own pressed state. ACTION_DOWN returns true only when it
         * starts a compare, so that this listener goes on to receive the UP or CANCEL that ends
         * it. Every other event returns false.
         */
        private boolean onCompareTouched(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isCompareHeld()) {
                        v.setPressed(true);
                        presenter.onCompareStart();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isCompareHeld()) {
                        presenter.onCompareEnd();
                        v.setPressed(false);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        private void onResetClicked(View v) {
            presenter.onReset();
        }

        /**
         * The active tab is disabled so it cannot be clicked again, and the other tab is enabled.
         * onAdvancedTabClicked mirrors this.
         */
        private void onBasicTabClicked(View basic, View advanced, View v) {
            basic.setActivated(true);
            basic.setEnabled(false);
            advanced.setActivated(false);
            advanced.setEnabled(true);
            adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
        }

        private void onAdvancedTabClicked(View basic, View advanced, View v) {
            basic.setActivated(false);
            basic.setEnabled(true);
            advanced.setActivated(true);
            advanced.setEnabled(false);
            adjuster.setPage(ColorPickerAdjuster.Page.ADVANCED);
        }

        @Override
        public DataEditCenter getDataEditCenter() {
            // Returns null when the constructor returned before the adjuster was built.
            return adjuster != null ? adjuster.getDataEditCenter() : null;
        }

        private void hideTabs() {
            root.findViewById(R.id.basic_tab).setVisibility(View.GONE);
            root.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
            root.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
        }

        @Override
        public boolean isShowing() {
            // Both INVISIBLE and GONE count as not showing.
            return root.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean isCompareHeld() {
            return compareButton.isPressed();
        }

        @Override
        public void setSeekBars(SeekBarUnit... seekBars) {
            // The varargs array is kept as given. Null entries are skipped when the flags are
            // added or removed.
            this.seekBars = seekBars;
        }

        @Override
        public void showPhotoButton() {
            // The camera button is made INVISIBLE here, so it keeps its space in the layout,
            // whereas setCameraButtonVisible(false) makes it GONE.
            photoButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setCameraButtonVisible(boolean visible) {
            int vis = visible ? View.VISIBLE : View.GONE;
            cameraButton.setVisibility(vis);
        }

        @Override
        public void setBrowVisible(boolean browVisible) {
            adjuster.setBrowVisible(browVisible);
        }

        private void applySeekBarFlag(SeekBarUnit.Flag flag) {
            if (seekBars != null) {
                for (SeekBarUnit bar : seekBars) {
                    if (bar != null) {
                        bar.addFlag(flag);
                    }
                }
            }
        }

        private void clearSeekBarFlag(SeekBarUnit.Flag flag) {
            if (seekBars != null) {
                for (SeekBarUnit bar : seekBars) {
                    if (bar != null) {
                        bar.removeFlag(flag);
                    }
                }
            }
        }

        // Marks the sku as modified, then hands the colors to the presenter.
        private void applyColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            // The pending flag is set before the asynchronous work starts, so consumePending
            // reports the change even if onApply has not finished yet.
            setPending(true);
            if (uploadButton != null) {
                uploadButton.setEnabled(true);
            }

            // The modified mark is keyed by the host's SKU id, which is "NO_SKU_ID" until setSkuId
            // has been called.
            ColorPickerHelper.getInstance().markModified(host.getSkuId());

            // defer postpones presenter.onApply until subscription. storeColors then runs on the
            // main thread only after onApply completes. If onApply fails, the error goes to
            // ERROR_CONSUMER and storeColors is skipped. The colours passed in are captured when
            // this call is made.
            host.addDisposable(Completable.defer((Callable<CompletableSource>) this::createColorTask)
                    .observeOn(AndroidSchedulers.mainThread())
                    .andThen(Completable.fromRunnable((Runnable) () -> storeColors(colors)))
                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));
        }

        private CompletableSource createColorTask() throws Exception {
            return presenter.onApply();
        }

        private void storeColors(List colors) {
            presenter.onColorsChanged(colors);
        }

        @Override
        public boolean consumePending() {
            // Reads the flag and then clears it. If applyColors ran once, the first call returns
            // true and a second call returns false.
            boolean change = pendingFlag;
            setPending(false);
            return change;
        }

        private void setPending(boolean changed) {
            pendingFlag = changed;
        }

        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return state.getColors();
        }

        @Override
        public void setControlsEnabled(boolean enabled) {
            if (adjustButton != null) {
                adjustButton.setEnabled(enabled);
                if (!enabled) {
                    // callOnClick runs onCloseClicked synchronously, so disabling the controls
                    // also hides the page and restores the bars.
                    closeButton.callOnClick();
                }
            }
            if (editButton != null) {
                editButton.setEnabled(enabled);
            }
        }

        @Override
        public void setSkuId(String skuId) {
            // The host keeps the SKU id for markModified, exportTemplate and onUploadConfirmed.
            host.setSkuId(skuId);
            if (hasSkuSet()) {
                // In SKU-set mode the buttons are shown only for ids in getExtraIds; otherwise the
                // list used is getSkuIds. For any other id the buttons become INVISIBLE. Upload is
                // enabled only if this SKU was marked modified earlier.
                int visibility = FeatureFlags2.Feature.getExtraIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                CameraButtonsHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);

                boolean modified = ColorPickerHelper.getInstance().isModified(skuId);
                CameraButtonsHelper.of(new View[]{uploadButton}).setEnabled(modified);
            } else {
                int visibility = FeatureFlags2.Feature.getSkuIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                CameraButtonsHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);

                boolean modified = ColorPickerHelper.getInstance().isModified(skuId);
                CameraButtonsHelper.of(new View[]{uploadButton}).setEnabled(modified);
            }
        }

        private void applyColor(double r, double g, double b, double intensity) {
            // The double values are cut to ints, so 200.9 becomes 200. Only the entry at the
            // selected index changes; when the index is -1 the list stays the same.
            state.setRgbFromDouble(Color.rgb((int) r, (int) g, (int) b), (int) intensity);
            // Only eye shadow copies the adjuster's shimmer value into the selected entry.
            if (mode == BeautyMode.EYE_SHADOW) {
                state.applyShimmer(adjuster.getShimmerValue());
            }

            // The picker is refreshed only when it exists, which is never the case in SKU-set
            // mode.
            if (!hasSkuSet()) {
                updatePickerColors();
                updatePickerPatterns();
            }

            // No render is triggered here. That waits for onEditFinished or for an explicit
            // applyColors call.
            resetEditState();
        }

        private void resetEditState() {
            if (uploadButton != null) {
                uploadButton.setEnabled(true);
            }

            // Upload is enabled again on every edit, and the presenter is told about it. The
            // rendering paths call this before their asynchronous work starts.
            presenter.onEdited();
        }

        private void initPicker() {
            final PatternPicker.Listener listener = this::onPickerSelect;

            pickerSelector = new PatternPicker.Builder(root)
                    .setListener(listener)
                    .withDefaultStyle()
                    .build();
        }

        /**
         * i must be a valid index into the state colours, because state.current() reads it
         * directly. The dialog opened for an alternated select does not block, so state already
         * points at entry i by the time its OK button is pressed.
         */
        private void onPickerSelect(int i, boolean alternated) {
            Log.debug(TAG, "[initColorPicker] onSelect, index:" + i + " , activated:" + alternated);

            pickerSelector.setActivatedIndex(i);
            if (alternated) {
                showCustomColorDialog(host.getFragment().getActivity());
            }

            state.setIndex(i);
            applyColorToAdjuster(state.current());
        }

        @Override
        public void setSelectedIndex(int index) {
            // With a SKU set there is no pickerSelector, so the call is ignored.
            if (!hasSkuSet()) {
                pickerSelector.setSelectedIndex(index);
            }
        }

        @Override
        public int getSelectedIndex() {
            return state.getIndex();
        }

        private void resetPickerIndex() {
            state.setIndex(-1);
        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.ColorPrimitive> colors) {
            // With a SKU set, colours are ignored entirely, and getColors stays empty. The
            // adjuster is refreshed only while the old index still fits. For example, index 3 with
            // two new colours leaves the adjuster unchanged, and getCurrentColor then returns
            // null.
            if (!hasSkuSet()) {
                state.setColors(colors);
                updatePickerColors();
                updatePickerPatterns();

                if (state.getIndex() > -1 && state.getIndex() < state.getColors().size()) {
                    applyColorToAdjuster(state.current());
                }
            }
        }

        private void updatePickerColors() {
            pickerSelector.setColors(state.getColors());
        }

        private void updatePickerPatterns() {
            pickerSelector.updatePatterns(state.getColors());
        }

        private void applyColorToAdjuster(YMKPrimitiveData.ColorPrimitive colorPrimitive) {
            // Writes RGB first, then intensity, then refreshes the page. Shimmer is handled after
            // the refresh and only for eye shadow.
            adjuster.setRgbInt(colorPrimitive.getRed(), colorPrimitive.getGreen(), colorPrimitive.getBlue());
            adjuster.setIntensityValue(colorPrimitive.getIntensity());
            // The current page is refreshed after rgb and intensity are written, so it
            // shows the new values.
            adjuster.refreshCurrentPage();
            if (mode == BeautyMode.EYE_SHADOW) {
                setShimmerVisible(true);
                // A shimmer of -1 or lower is treated as unset and shown as 0. For example, -1
                // shows 0 and 40 shows 40.
                int shimmerValue = colorPrimitive.getShimmer() > -1 ? colorPrimitive.getShimmer() : 0;
                adjuster.setShimmerValue(shimmerValue);
            } else {
                setShimmerVisible(false);
            }
        }

        private void setShimmerVisible(boolean visible) {
            adjuster.setShimmerVisible(visible);
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int shimmer) {
            // This method and the forwarders below pass straight to the adjuster, so they need the
            // constructor to have got past its permission check.
            adjuster.setPatterns(patterns, shimmer);
        }

        @Override
        public void applyLook(LipstickResult.LipstickData colorPrimitive) {
            adjuster.applyLook(colorPrimitive);
        }

        @Override
        public void setBrowValues(int archValue, int thicknessValue, int definitionValue, int headLocationValue, int tailLocationValue) {
            adjuster.setBrowValues(archValue, thicknessValue, definitionValue, headLocationValue, tailLocationValue);
        }


        @Override
        public void setDataEditCenter(DataEditCenter dec) {
            adjuster.setDataEditCenter(dec);
        }

        private void showUploadDialog() {
            // This local shadows the host field and holds the fragment. The busy sessions in the
            // upload paths come from this.host instead.
            final Fragment host = this.host.getFragment();
            // The activity check and the fragment check must both pass before the dialog is built.
            if (!PermissionChecker.allOf(PermissionChecker.forActivity(host.getActivity()),
                    PermissionChecker.forFragment(host)).pass()) {
                return;
            }

            DialogInterface.OnClickListener onUploadConfirmed = (DialogInterface dialog, int
                    which) -> onUploadConfirmed(dialog, which);
            // Which upload runs is decided when the dialog is built: the SKU set is uploaded in
            // SKU-set mode, and the single SKU is exported otherwise.
            final Runnable okAction = hasSkuSet() ? () -> uploadSkuSet(host, onUploadConfirmed) :
                    () -> exportAndUpdateSku(host, onUploadConfirmed);

            new AlertDialog.Builder(Objects.requireNonNull(host.getActivity()))
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface dialog, int which) -> runAction(okAction, dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setMessage(R.string.brand_sku_color_picker_confirm_to_upload)
                    .show();
        }

        /**
         * Runs only when the user taps OK on the success dialog. It disables upload again, clears
         * the modified mark and notifies the presenter.
         */
        private void onUploadConfirmed(DialogInterface dialog, int which) {
            uploadButton.setEnabled(false);
            ColorPickerHelper.getInstance().clearModified(host.getSkuId());
            presenter.onUploadConfirmed();
        }

        private void uploadSkuSet(Fragment host, DialogInterface.OnClickListener okClicked) {
            final BusySession session = this.host.getSession();
            // The upload runs on the io scheduler, and the result is shown on the main thread. The
            // success dialog's builder is created right away, when this method runs; only its show
            // call waits until the upload completes.
            presenter.uploadSkuSet()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(new AlertDialog.Builder(Objects.requireNonNull(host.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, okClicked)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show,
                            e -> logUploadError(host, e));
        }

        private static void logUploadError(Fragment host, Throwable e) throws Exception {
            Log.error(TAG, "upload sku set onError", e);
            // requireNonNull throws if the fragment is no longer attached to an activity when the
            // error arrives.
            new AlertDialog.Builder(Objects.requireNonNull(host.getActivity()))
                    .setTitle(R.string.brand_sku_color_picker_upload_failure)
                    .setPositiveButton(R.string.dialog_Ok)
                    .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                    .show();
        }

        private void exportAndUpdateSku(Fragment host, DialogInterface.OnClickListener okClicked) {
            final BusySession session = this.host.getSession();
            // The SKU is exported on the io scheduler, and the resulting string is passed to
            // TemplateUtils.updateSku. A failure in either step reaches logExportError.
            Single.fromCallable(this::exportTemplate)
                    .flatMapCompletable(TemplateUtils::updateSku)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(new AlertDialog.Builder(Objects.requireNonNull(host.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, okClicked)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show,
                            e -> ColorPickerImpl.logExportError(host, e));
        }

        private String exportTemplate() throws Exception {
            return TemplateUtils.exportSku(host.getSkuId());
        }

        private static void logExportError(Fragment host, Throwable e) throws Exception {
            Log.error(TAG, "exportAndUpdateSku onError", e);
            new AlertDialog.Builder(Objects.requireNonNull(host.getActivity()))
                    .setTitle(R.string.brand_sku_color_picker_upload_failure)
                    .setPositiveButton(R.string.dialog_Ok)
                    .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                    .show();
        }

        /**
         * Ignores the dialog and button arguments; it only lets a Runnable serve as a dialog click
         * handler.
         */
        private static void runAction(Runnable action, DialogInterface dialog, int which) {
            action.run();
        }

        void showCustomColorDialog(Activity activity) {
            // The same listener limits keystrokes to hex digits and also acts as an input filter,
            // alongside a limit of six characters.
            final NumberKeyListener hexIntListener = new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefABCDEF".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            };

            new AlertDialog.Builder(activity)
                    .withInput()
                    .withTitle()
                    .setInputTitle((CharSequence) "Input color code")
                    .setInputHint("e.g. \"e1e1e1\"")
                    .setInputKeyListener(hexIntListener)
                    .setInputFilters(new InputFilter[]{hexIntListener, new InputFilter.LengthFilter(6)})
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input) {
                            try {
                                // parseColor accepts only #RRGGBB or #AARRGGBB. Input "e1e1e1"
                                // becomes "#e1e1e1", while "e1e" or an empty field throws, and the
                                // catch below shows a toast instead.
                                YMKPrimitiveData.ColorPrimitive newColor = new YMKPrimitiveData.ColorPrimitive(Color.parseColor("#" + input));
                                // The new colour keeps the intensity of the selected entry, so
                                // only its hue changes.
                                newColor.setIntensity(state.currentValue());
                                applyColorToAdjuster(newColor);
                                // The adjuster is updated first, then the selected entry, and then
                                // applyColors renders the result. Any failure along the way falls
                                // into the toast branch.
                                applyColor(newColor.getRed(),
                                        newColor.getGreen(),
                                        newColor.getBlue(),
                                        newColor.getIntensity());
                                applyColors(state.getColors());
                            } catch (Throwable e) {
                                Toaster.show((CharSequence) "please input valid color");
                            }
                        }
                    })
                    .show();
        }

        private static boolean consumeTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Hides the difference between the two panel types. skuId starts as "NO_SKU_ID" and is used as
     * the key for modified marks and exports.
     */
    private abstract static class ColorPickerHost {
        String skuId = "NO_SKU_ID";

        void setSkuId(String skuId) {
            this.skuId = skuId;
        }

        String getSkuId() {
            return skuId;
        }

        abstract BusySession getSession();

        abstract void applyVisibility(int visibility);

        abstract void addDisposable(Disposable disposable);

        abstract Fragment getFragment();
    }

    private static class PanelHost extends ColorPickerHost {
        EditingSessionPanel panel;

        PanelHost(EditingSessionPanel panel) {
            this.panel = panel;
        }

        @Override
        BusySession getSession() {
            // Each call opens a new session. Callers close it in doFinally once their work ends.
            return panel.newBusySession();
        }

        @Override
        Fragment getFragment() {
            return panel;
        }

        @Override
        void applyVisibility(int visibility) {
            updateBars(visibility);
        }

        @Override
        void addDisposable(Disposable disposable) {
            panel.addDisposable(disposable);
        }

        /**
         * VISIBLE switches the activity into colour picker mode and hides its bars. Any other
         * value switches the mode off and restores the bars. The panel's edit activity must not be
         * null here.
         */
        void updateBars(int visibility) {
            EditViewActivity activity = panel.getEditActivity();
            activity.setColorPickerMode(visibility == View.VISIBLE);
            if (visibility != View.VISIBLE) {
                activity.restoreBars();
            } else {
                activity.setBarsVisibility(View.GONE);
            }
        }
    }

    private static class LiveMakeupHost extends ColorPickerHost {
        LiveMakeupPanel panel;

        LiveMakeupHost(LiveMakeupPanel panel) {
            this.panel = panel;
        }

        @Override
        BusySession getSession() {
            return panel.createBusySession();
        }

        @Override
        Fragment getFragment() {
            return panel;
        }

        /**
         * Live makeup has no bars to adjust, so this does nothing.
         */
        @Override
        void applyVisibility(int visibility) {
        }

        @Override
        void addDisposable(Disposable disposable) {
            panel.addDisposable(disposable);
        }
    }


    /**
     * The colour list and selected index behind ColorPickerImpl. Every read and write goes through
     * ColorPrimitive copies, so callers never hold the stored entries.
     */
    public static final class ColorPickerState {
        /**
         * -1 until an entry is selected.
         */
        private int index = -1;
        private final List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();

        private ColorPickerState() {
        }

        /**
         * this.colors is cleared before the argument is read. That is why setRgbFromDouble and
         * applyShimmer build a separate list before calling this.
         */
        private void setColors(Iterable<YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors.clear();
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                this.colors.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private int getIndex() {
            return index;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            List<YMKPrimitiveData.ColorPrimitive> result = new ArrayList<>();
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                result.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
            return result;
        }

        /**
         * With colours [A, B, C] and index 1, B is replaced by a copy that carries the new rgb and
         * intensity, and A and C are copied unchanged. If the index is outside the list, every
         * entry is copied unchanged.
         */
        private void setRgbFromDouble(int rgb, int intensity) {
            Collection<YMKPrimitiveData.ColorPrimitive> newColors = new ArrayList<>();
            for (int i = 0; i < colors.size(); ++i) {
                YMKPrimitiveData.ColorPrimitive color = colors.get(i);
                if (index == i) {
                    color = new YMKPrimitiveData.ColorPrimitive(color);
                    color.setColor(rgb);
                    color.setIntensity(intensity);
                }
                newColors.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
            setColors(newColors);
        }

        /**
         * The shimmer value is set and shimmer is switched on for the selected entry only. The
         * list is then rebuilt from copies.
         */
        private void applyShimmer(int val) {
            Collection<YMKPrimitiveData.ColorPrimitive> newColors = new ArrayList<>();
            for (int i = 0; i < colors.size(); ++i) {
                YMKPrimitiveData.ColorPrimitive color = colors.get(i);
                if (index == i) {
                    color.setShimmerEnabled(true);
                    color.setShimmer(val);
                }
                newColors.add(new YMKPrimitiveData.ColorPrimitive(color));
            }
            setColors(newColors);
        }

        private YMKPrimitiveData.ColorPrimitive current() {
            // Throws IndexOutOfBoundsException when the index is -1 or past the end, so callers
            // check the range or set the index first.
            return colors.get(index);
        }

        private int currentValue() {
            return current().getIntensity();
        }
    }


    /**
     * SKU-set mode is on whenever the feature flags hold a non-empty list of extra ids. It is
     * checked on every call, so a change to the flags takes effect right away.
     */
    public static boolean hasSkuSet() {
        return !CollectionUtils.isEmpty((Collection) FeatureFlags2.Feature.getExtraIds());
    }


    /**
     * Nothing is shown unless the permission check passes. The positive button starts
     * leaveSession.
     */
    public static void showLeaveDialog(final BaseFragmentActivity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        new AlertDialog.Builder(Objects.requireNonNull(activity))
                .centerButtons()
                .setNegativeButton(R.string.confirm_no_thanks, null)
                .setPositiveButton(R.string.confirm_leave, (dialog, which) -> leaveSession(activity, dialog, which))
                .setMessage(R.string.confirm_leave_page_description)
                .show();
    }

    /**
     * A busy session covers the whole sequence and is closed in doFinally. There is no observeOn,
     * so restartApp runs on the io thread that produced the result.
     */
    private static void leaveSession(final BaseFragmentActivity activity, DialogInterface dialog, int which) {
        BusySession session = activity.acquireDefaultSession();
        Single.defer((Callable) () -> prepareLeave())
                .subscribeOn(Schedulers.io())
                .doFinally(session::close)
                .subscribe((Consumer<String>) endPoint -> restartApp(activity, endPoint),
                        RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Because of the defer in leaveSession, the flag reset runs at subscription time on the io
     * scheduler, before the network API is reinitialised.
     */
    private static SingleSource prepareLeave() throws Exception {
        FeatureFlags2.Feature.resetState();
        return RxUtils.toSingle(YMKNetworkAPI.reinitialize(), CallingThread.ANY);
    }

    private static void restartApp(BaseFragmentActivity activity, String endPoint) throws Exception {
        ActivityHelper.restart((Context) activity);
    }

    /**
     * Returns null when the permission check fails or there is no intent. In SKU-set mode only
     * skuSetId counts, so an empty one gives null even when a SKU id is present. Palette-only
     * modes need a SKU and a palette id. Every other mode also needs a pattern id and a defined
     * beauty mode.
     */
    public static ColorPickerArgs parseArgs(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass() || activity.getIntent() == null) {
            return null;
        }

        final Intent intent = activity.getIntent();
        String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
        String skuType = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
        String paletteId = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
        String patternId = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
        String subPalette = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
        String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");

        BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        if (hasSkuSet()) {
            if (!TextUtils.isEmpty(skuSetId)) {
                return new ColorPickerArgs("", "", "", beautyMode, "", skuSetId);
            }
        } else if (SkuTemplateUtils.isPaletteOnlyMode(beautyMode)) {
            if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId)) {
                return new ColorPickerArgs(skuId, paletteId, patternId, beautyMode, subPalette, "");
            }
        } else if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId)
                && !TextUtils.isEmpty(patternId) && beautyMode != BeautyMode.UNDEFINED) {
            return new ColorPickerArgs(skuId, paletteId, patternId, beautyMode, subPalette, "");
        }

        return null;
    }

    /**
     * Maps an environment name to a constant. The match is exact and case-sensitive.
     */
    public enum ConsoleEnv {
        PRODUCTION("production"),
        DEMO("demo"),
        NONE("");

        final String name;

        ConsoleEnv(String name) {
            this.name = name;
        }

        /**
         * Names that match nothing give NONE; for example, "Production" and null both return NONE,
         * because equals(null) is false.
         */
        public static ConsoleEnv fromName(String name) {
            for (ConsoleEnv env : values()) {
                if (env.name.equals(name)) {
                    return env;
                }
            }
            return NONE;
        }
    }
}
