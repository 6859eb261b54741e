/*
 * Drives a colour picker panel whose view flipper holds a basic page (colour wheel, RGB number
 * pickers, brightness bar) and an advanced page (CMYK and HSV seek bars plus shimmer, gloss and
 * brow bars). The current colour lives in the red, green and blue doubles and maxComponent. Each
 * colour edit calls setRgb, which updates those fields and reports the colour and intensity to the
 * ColorChangeListener; the handler then redraws the other controls but not the one being dragged.
 * Page.applyTo rebuilds a page's controls from the stored colour when it is shown. Shimmer, gloss
 * and brow bars keep their own progress and report it to track listeners when a drag ends, while
 * the pattern spinner enables or disables shimmer controls from the selected PatternItem.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPickerListener;
import com.pf.common.AppContext;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Package code builds it from an Activity whose layout contains the adjuster root. Listeners and
 * the DataEditCenter are set after construction, and every listener field starts as a no-op NONE
 * until then.
 */
public class ColorPickerAdjuster
{
    /**
     * Read once at class load. In debug builds it shows the test buttons and makes
     * PatternItem.EMPTY report both shimmer and enabled.
     */
    private static final boolean DEBUG = AppContext.isDebugBuild();

    private final Activity activity;
    private final View rootView;
    /**
     * The flipper's child index equals the Page ordinal. setPage writes it and currentPage reads
     * it back, so the layout's child order must match the enum.
     */
    private final ViewFlipper pageFlipper;
    private final ColorWheelView colorWheel;
    private final ScrollableNumberPicker redPicker;
    private final ScrollableNumberPicker greenPicker;
    private final ScrollableNumberPicker bluePicker;
    private final Spinner patternSpinner;
    private final ScrollableNumberPicker shimmerValuePicker;
    private final ScrollableNumberPicker intensityPicker;
    private final SeekBar brightnessSeekBar;
    private final SeekBar cyanSeekBar;
    private final SeekBar magentaSeekBar;
    private final SeekBar yellowSeekBar;
    private final SeekBar blackSeekBar;
    private final SeekBar shimmerIntensitySeekBar;
    private final SeekBar shimmerGranularitySeekBar;
    private final SeekBar shimmerDensitySeekBar;
    private final SeekBar hueSeekBar;
    private final SeekBar saturationSeekBar;
    private final SeekBar valueSeekBar;
    private final SeekBar glossSeekBar;
    private final SeekBar shimmerRSeekBar;
    private final SeekBar shimmerGSeekBar;
    private final SeekBar shimmerBSeekBar;
    private final SeekBar browArchSeekBar;
    private final SeekBar browThicknessSeekBar;
    private final SeekBar browDefinitionSeekBar;
    private final SeekBar browHeadSeekBar;
    private final SeekBar browTailSeekBar;
    private final View shimmerGlossView;
    /**
     * shimmerGroup is built from row ids under the root, while shimmerEnableGroup wraps the six
     * shimmer seek bars themselves. This lets refreshPatternState enable the rows and the bars
     * from different pattern flags.
     */
    private final CameraButtonsHelper shimmerGroup;
    private final CameraButtonsHelper shimmerEnableGroup;
    private final CameraButtonsHelper browGroup;
    private final DataEditHelper colorPickerHelper;

    /**
     * Channels are kept as doubles in 0..255 so that brightness scaling keeps fractions between
     * steps. They are truncated to ints only when drawn or shown.
     */
    private double red, green, blue;
    /**
     * The largest channel, used as the brightness. setRgb recomputes it, the brightness bar
     * overwrites it with raw progress, and scaleChannel uses it to dim a full-brightness wheel
     * colour.
     */
    private double maxComponent;

    /**
     * Listener defaults are NONE objects, so callbacks can fire during construction, before any
     * setter runs, without null checks.
     */
    private ColorChangeListener colorChangeListener = ColorChangeListener.NONE;
    private PatternChangeListener patternChangeListener = PatternChangeListener.NONE;
    private ShimmerValuesTrackListener shimmerTrackListener = ShimmerValuesTrackListener.NONE;
    private BrowValuesTrackListener browTrackListener = BrowValuesTrackListener.NONE;
    private List<PatternItem> patterns = Collections.emptyList();
    /**
     * Mirrors the last spinner position that was handled, so a repeated selection callback for the
     * same position is ignored. It is -1 until setPatterns runs.
     */
    private int selectedPatternIndex = -1;

    /**
     * Shared by the three RGB pickers. On a user change it reads all three pickers, so the moved
     * value is combined with the other two unchanged ones. Non-user changes are ignored, which
     * keeps updateBasicPickers from re-entering setRgb.
     */
    private final ScrollableNumberPickerListener basicPickerListener = new ScrollableNumberPickerListener() {

        @Override
        public void onValueChanged( final int newposition, final boolean isUser) {
            if (isUser) {
                setRgbInt(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());

                // This order is needed: the bar colours come from the new channels, and
                // updateBrightness then moves the thumb to the maxComponent that setRgb has just
                // computed.
                updateBrightnessBar();
                updateBrightness();
                updateColorWheel();
            }
        }

        @Override
        public void onValueChangeFinished() {
            colorChangeListener.onEditFinished();
        }
    };

    /**
     * Scales the colour captured when the drag starts, not the current one, so rounding does not
     * add up over many moves. For example, a start colour of (200,100,50) with progress 100 gives
     * mult = 100/200 = 0.5 and the colour (100,50,25).
     */
    private final SeekBar.OnSeekBarChangeListener basicBrightnessListener = new SeekBar.OnSeekBarChangeListener() {
        // True when the drag starts on a grey, including black, where every channel is equal. The
        // bar then writes progress into all three channels instead of scaling.
        boolean sameChannels;
        private double startRed, startGreen, startBlue, startMax;

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isUser)
        {
            if (isUser) {

                if (sameChannels) {
                    // special case: allows maximum brightness from black to white.
                    setRgbInt(progress, progress, progress);
                    updateBrightnessBar();
                } else {
                    final double mult = (double)progress / startMax;
                    setRgb(startRed * mult, startGreen * mult, startBlue * mult);
                    updateBrightnessBar();
                }
                // Replaces the value setRgb computed. In the scaled branch that value is startMax
                // times mult, which is already equal to progress.
                maxComponent = progress;
                // The pickers follow the drag live, but the wheel is redrawn only in
                // onStopTrackingTouch.
                updateBasicPickers();
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            // Takes a snapshot of the colour at the start of the touch; onProgressChanged scales
            // every move from this snapshot.
            startRed = red;
            startGreen = green;
            startBlue = blue;
            sameChannels = red==green && green==blue;
            startMax = max(red, green, blue);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            updateColorWheel();
            colorChangeListener.onEditFinished();
        }
    };

    /**
     * Finds the adjuster root in the activity's layout. Every later findView lookup searches only
     * under this root.
     */
    ColorPickerAdjuster(@NonNull final Activity activity) {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    /**
     * Assignment order matters: intensityPicker must be set before the setRgb(255,255,255) call
     * below, because setRgb reads it. The constructor ends by showing the basic page drawn from
     * that initial white.
     */
    private ColorPickerAdjuster(@NonNull final Activity activity, @NonNull final View rootView) {
        this.activity = activity;
        this.rootView = rootView;

        pageFlipper = findView(R.id.cpAdjusterViewFlipper);

        if (DEBUG) {
            final View buttonSet = findView(R.id.cpTestButtons);
            buttonSet.setVisibility(View.VISIBLE);

            // for switching each page
            findView(R.id.cpTestSwitch).setOnClickListener(this::onTestSwitchClicked);
            // for test 'basic' vs. 'basic + shimmer' view
            findView(R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicClicked);
            // for test 'shimmer' vs. 'no shimmer' view
            findView(R.id.cpTestShimmers).setOnClickListener(this::onTestShimmerClicked);
            // Shows the brow seek bar group.
            findView(R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClicked);
        }

        findView(R.id.cpSwitchButton).setOnClickListener(this::onSwitchClicked);

        colorWheel = findView(R.id.cpBasicColorWheel);
        // The wheel reports the colour, whether the user caused it, and whether the update is
        // finished; see onWheelChanged.
        colorWheel.setOnColorChangeListener(this::onWheelChanged);

        redPicker = findView(R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);
        // All three pickers share one listener, because each change rebuilds the colour from all
        // three values.
        redPicker.setListener(basicPickerListener);
        greenPicker.setListener(basicPickerListener);
        bluePicker.setListener(basicPickerListener);

        patternSpinner = findView(R.id.cpBasicPatternSpinner);

        shimmerValuePicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        shimmerValuePicker.setListener(new ScrollableNumberPickerListener()
        {
            @Override
            public void onValueChanged( final int newposition, final boolean isUser) {
                // Runs on every change, user or not, unlike the RGB pickers, and resends the
                // stored colour.
                colorChangeListener.onColorChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onValueChangeFinished() {
                colorChangeListener.onEditFinished();
            }
        });

        intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
        intensityPicker.setListener(new ScrollableNumberPickerListener() {
            @Override
            public void onValueChanged(final int newValue, final boolean isFromTouch) {
                // Sends the stored colour with the new intensity, on every change and not only
                // user ones.
                colorChangeListener.onColorChanged(red, green, blue, newValue);
            }

            @Override
            public void onValueChangeFinished() {
                colorChangeListener.onEditFinished();
            }
        });

        brightnessSeekBar = findView(R.id.cpBasicBrightnessSeekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(basicBrightnessListener);

        // advanced seekbar
        cyanSeekBar = findView(R.id.cpAdvancedCyanSeekBar);
        magentaSeekBar = findView(R.id.cpAdvancedMagentaSeekBar);
        yellowSeekBar = findView(R.id.cpAdvancedYellowSeekBar);
        blackSeekBar = findView(R.id.cpAdvancedBlackSeekBar);
        shimmerIntensitySeekBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularitySeekBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensitySeekBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);
        hueSeekBar = findView(R.id.cpAdvancedHueSeekBar);
        saturationSeekBar = findView(R.id.cpAdvancedSaturationSeekBar);
        valueSeekBar = findView(R.id.cpAdvancedValueSeekBar);
        glossSeekBar = findView(R.id.cpAdvancedGlossSeekBar);
        shimmerRSeekBar = findView(R.id.cpAdvancedShimmerRSeekBar);
        shimmerGSeekBar = findView(R.id.cpAdvancedShimmerGSeekBar);
        shimmerBSeekBar = findView(R.id.cpAdvancedShimmerBSeekBar);
        browArchSeekBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessSeekBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionSeekBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadSeekBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailSeekBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);
        // Each CMYK and HSV bar gets its own listener tied to its value label. A user move on any
        // one bar rebuilds the colour from all bars in its group.
        cyanSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedCyanValueText));
        magentaSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedMagentaValueText));
        yellowSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedYellowValueText));
        blackSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedBlackValueText));
        hueSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedHueValueText));
        saturationSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedSaturationValueText));
        valueSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedValueValueText));
        shimmerGlossView = findView(R.id.cpAdvancedShimmerGloss);
        shimmerGroup = CameraButtonsHelper.of(rootView, R.id.cpAdvancedShimmerIntensity,
                                                       R.id.cpAdvancedShimmerGranularity,
                                                       R.id.cpAdvancedShimmerDensity,
                                                       R.id.cpAdvancedShimmerR,
                                                       R.id.cpAdvancedShimmerG,
                                                       R.id.cpAdvancedShimmerB);
        // The same six bars that bindShimmerSeekBars hooks up, grouped so that refreshPatternState
        // can enable or disable them together.
        shimmerEnableGroup = CameraButtonsHelper.of(new View[] {shimmerIntensitySeekBar,
                                                   shimmerGranularitySeekBar,
                                                   shimmerDensitySeekBar,
                                                   shimmerRSeekBar,
                                                   shimmerGSeekBar,
                                                   shimmerBSeekBar});
        browGroup = CameraButtonsHelper.of(rootView,
                R.id.cpAdvancedBrowArch,
                R.id.cpAdvancedBrowThickness,
                R.id.cpAdvancedBrowDefinition,
                R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation);

        // Starts as white: all channels and maxComponent are 255, and the still-NONE listener
        // receives the colour.
        setRgb(255, 255, 255);
        // Default styles. updateBrightnessBar and updateAdvancedHueBars later recolour these
        // thumbs and tracks from the current colour.
        SeekBarStyler.setThumbColor(brightnessSeekBar, Color.WHITE, false);
        SeekBarStyler.setTrackColors(brightnessSeekBar, new int[] {Color.BLACK, Color.WHITE}, false);
        SeekBarStyler.setTrackFromWhite(cyanSeekBar, Color.CYAN);
        SeekBarStyler.setTrackFromWhite(magentaSeekBar, Color.MAGENTA);
        SeekBarStyler.setTrackFromWhite(yellowSeekBar, Color.YELLOW);
        SeekBarStyler.setTrackColors(blackSeekBar, new int[] {Color.WHITE, Color.BLACK}, false);
        SeekBarStyler.setHueTrack(hueSeekBar);
        SeekBarStyler.setTrackColors(saturationSeekBar, new int[] {Color.WHITE, Color.BLACK}, false);
        SeekBarStyler.setTrackFromBlack(valueSeekBar, Color.WHITE);
        SeekBarStyler.setThumbColor(cyanSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(magentaSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(yellowSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(blackSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(hueSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(saturationSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(valueSeekBar, Color.WHITE, false);

        bindShimmerSeekBars();
        bindBrowSeekBars();

        // Wraps the same root view; setDataEditCenter configures it later.
        colorPickerHelper = new DataEditHelper(rootView);

        // Shows the basic page and paints it from the white set above.
        setPage(Page.BASIC);
    }

    private void onTestSwitchClicked(final View btn) {
        // From the basic page this goes to Page.BASIC.toggle(), which is ADVANCED; from any other
        // page it returns to BASIC.
        setPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.toggle() : Page.BASIC);
    }

    private void onTestBasicClicked(final View btn) {
        setBasicPatternVisible(true);
        setShimmerVisible(true);
    }

    private void onTestShimmerClicked(final View btn) {
        showShimmerGloss();
    }

    private void onTest3dBrowClicked(final View btn) {
        setBrowVisible(true);
    }

    private void onSwitchClicked(@NonNull final View btn) {
        // The activated state records that the panel is hidden. Each click flips it and shows or
        // hides either the flipper or, in sku set (multi-colour) mode, the blender.
        final boolean isObsShow = btn.isActivated();
        btn.setActivated(! isObsShow);

        // Which view is toggled depends on ColorPickerUnit.hasSkuSet(), read on every click.
        if(!ColorPickerUnit.hasSkuSet()) {
            pageFlipper.setVisibility(isObsShow ? View.VISIBLE : View.GONE);
        }
        else{
            findView(R.id.color_picker_multi_color_blender).setVisibility(isObsShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The wheel supplies a full-brightness colour, and setColorFromInt scales it to the current
     * maxComponent, so choosing a hue keeps the brightness. Only user changes are handled, and
     * onEditFinished fires only when the wheel reports that the update is finished. The wheel
     * itself is not redrawn here.
     */
    private void onWheelChanged(final int color, final boolean isFromUser, final boolean isUpdateFinished) {
        if (isFromUser) {
            setColorFromInt(color);

            updateBrightness();
            updateBasicPickers();

            if (isUpdateFinished) {
                colorChangeListener.onEditFinished();
            }
        }
    }

    @Nullable
    public DataEditCenter getDataEditCenter() {
        // Returns whatever DataEditCenter the helper holds; the guard covers a missing helper.
        return colorPickerHelper != null ? colorPickerHelper.getDataEditCenter() : null;
    }

    /**
     * The gloss bar also uses ShimmerSeekBarListener, so ending a drag on it reports all seven
     * shimmer values. The R, G and B bars additionally recolour their thumbs as they move.
     */
    private void bindShimmerSeekBars() {
        shimmerIntensitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerDensityValueText));
        glossSeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedGlossValueText));
        shimmerRSeekBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGSeekBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBSeekBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerBValueText));
        SeekBarStyler.setTrackFromBlack(shimmerRSeekBar, Color.RED);
        SeekBarStyler.setTrackFromBlack(shimmerGSeekBar, Color.GREEN);
        SeekBarStyler.setTrackFromBlack(shimmerBSeekBar, Color.BLUE);
        SeekBarStyler.setThumbColor(shimmerRSeekBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerGSeekBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerBSeekBar, Color.BLACK, false);
    }

    /**
     * The offsets change only the displayed label. With -100, a progress of 150 shows as 50, while
     * track listeners still receive the raw progress. Only arch and thickness get the feature
     * background colour.
     */
    private void bindBrowSeekBars() {
        browArchSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowHeadLocationValueText,-100));
        browTailSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowTailLocationValueText,-100));

        SeekBarStyler.setProgressBackground(browArchSeekBar, ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
        SeekBarStyler.setProgressBackground(browThicknessSeekBar, ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
    }

    /**
     * Shows the shimmer controls and loads a look's shimmer and gloss values. Because setProgress
     * is not a user change, the bar listeners only update their labels, and no track listener
     * fires.
     */
    void applyLook(@NonNull final LipstickResult.LipstickData lookAttributes) {
        showShimmerGloss();
        shimmerIntensitySeekBar.setProgress(lookAttributes.getShimmerIntensity());
        shimmerGranularitySeekBar.setProgress(lookAttributes.getShimmerGranularity());
        shimmerDensitySeekBar.setProgress(lookAttributes.getShimmerDensity());
        glossSeekBar.setProgress(lookAttributes.getGloss());
        final int rgb = lookAttributes.getShimmerColor();
        // Splits the packed shimmer colour into channels. setShimmerRgb recolours the thumbs
        // itself, because ShimmerRgbSeekBarListener skips non-user changes.
        setShimmerRgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /**
     * Takes raw progress values; the labels show them shifted by each bar's offset, and no track
     * listener is called.
     */
    void setBrowValues(final int archProgress,
                       final int thicknessProgress,
                       final int definitionProgress,
                       final int headProgress,
                       final int tailProgress){
        browArchSeekBar.setProgress(archProgress);
        browThicknessSeekBar.setProgress(thicknessProgress);
        browDefinitionSeekBar.setProgress(definitionProgress);
        browHeadSeekBar.setProgress(headProgress);
        browTailSeekBar.setProgress(tailProgress);
    }

    private void onBrowValuesChanged(){

    }

    private void showShimmerGloss() {
        shimmerGlossView.setVisibility(View.VISIBLE);
        shimmerGroup.show();
    }

    /**
     * Moves the three bars and then recolours their thumbs; the bar listeners alone would only
     * update the labels for these non-user changes.
     */
    private void setShimmerRgb(final int red, final int green, final int blue) {
        shimmerRSeekBar.setProgress(red);
        shimmerGSeekBar.setProgress(green);
        shimmerBSeekBar.setProgress(blue);
        updateShimmerRgbBars();
    }

    /**
     * Dims the wheel colour to the current brightness. With maxComponent 128, (255,0,0) becomes
     * (128,0,0).
     */
    private void setColorFromInt(int color) {
        setRgb(scaleChannel(Color.red(color)), scaleChannel(Color.green(color)), scaleChannel(Color.blue(color)));
        updateBrightnessBar();
    }

    /**
     * Maps a 0..255 channel onto 0..maxComponent. For example, 200 with maxComponent 102 gives
     * 200*102/255 = 80.
     */
    private double scaleChannel(int channelValue) {
        return ((double)channelValue) * maxComponent / 255.0;
    }

    /**
     * Truncates each channel toward zero, so 127.9 becomes 127.
     */
    private int toRgbInt() {
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    /**
     * Entry point for whole-number channels; they widen to doubles. No controls are redrawn, so
     * callers outside the handlers should call refreshCurrentPage afterwards.
     */
    void setRgbInt(final int newRed, final int newGreen, final int newBlue) {
        setRgb(newRed, newGreen, newBlue);
    }

    /**
     * The only place where the colour fields change. It stores the channels, recomputes
     * maxComponent and notifies the listener with the intensity picker's value. It redraws
     * nothing; each caller refreshes only the controls it did not move.
     */
    private void setRgb(final double newRed, final double newGreen, final double newBlue) {
        red = newRed;
        green = newGreen;
        blue = newBlue;
        maxComponent = max(newRed, newGreen, newBlue);

        colorChangeListener.onColorChanged(newRed, newGreen, newBlue, intensityPicker.getValue());
        Log.debug("ColorPickerAdjuster", "[setRgb] rgb=" + newRed + "\t," + newGreen + "\t," + newBlue);
    }

    void setColorChangeListener( @NonNull  final ColorChangeListener colorChangeListener) {
        // A null listener throws NullPointerException here, not at the next callback.
        this.colorChangeListener = Objects.requireNonNull(colorChangeListener);
    }

    void setPatternChangeListener(@NonNull final PatternChangeListener patternChangeListener) {
        this.patternChangeListener = patternChangeListener;
    }

    void setShimmerTrackListener(@NonNull final ShimmerValuesTrackListener listener){
        shimmerTrackListener = listener;
    }

    void setBrowTrackListener(@NonNull final BrowValuesTrackListener listener){
        browTrackListener = listener;
    }

    /**
     * Sends helper colours to the colour listener. A picked primitive carries its own channels and
     * intensity, while "use current" resends the adjuster's stored colour and intensity picker
     * value.
     */
    void setDataEditCenter( @NonNull final DataEditCenter dataEditCenter) {
        colorPickerHelper.setDataEditCenter(dataEditCenter);
        colorPickerHelper.setListener(new DataEditHelper.ColorListener()
        {
            @Override
            public void onColorPicked(@NonNull final YMKPrimitiveData.ColorPrimitive color) {
                colorChangeListener.onColorChanged(color.getRed(), color.getGreen(), color.getBlue(), color.getIntensity());
            }

            @Override
            public void onUseCurrentColor() {
                colorChangeListener.onColorChanged(red, green, blue, getIntensityValue());
            }
        });

        // Hides the flipper; the switch button can show it again when no sku set is active.
        pageFlipper.setVisibility(View.GONE);
    }

    /**
     * Gives the thumb the current colour and runs the track from black to the same hue at full
     * brightness. mult scales the largest channel to 255, so (100,50,0) gives mult 2.55 and a
     * track end of (255,127,0).
     */
    private void updateBrightnessBar() {
        final int rgbInt = toRgbInt();
        final double mult = 255.0 / max(red, green, blue);
        SeekBarStyler.setThumbColor(brightnessSeekBar, rgbInt, true);
        SeekBarStyler.setTrackColors(brightnessSeekBar, new int[] {Color.BLACK, Color.rgb((int) (red * mult), (int) (green * mult), (int) (blue * mult))}, true);
    }

    /**
     * Colours the saturation track from white to the current colour and the value track from black
     * to the full-brightness version, found with the same mult as updateBrightnessBar. Every
     * advanced thumb takes the current colour.
     */
    private void updateAdvancedHueBars()
    {
        final int rgbInt = toRgbInt();
        final double mult = 255.0 / max(red, green, blue);
        SeekBarStyler.setTrackColors(saturationSeekBar, new int[] {Color.WHITE, rgbInt}, true);
        SeekBarStyler.setTrackColors(valueSeekBar, new int[] {Color.BLACK, Color.rgb((int) (red * mult), (int) (green * mult), (int) (blue * mult))}, true);
        SeekBarStyler.setThumbColor(cyanSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(magentaSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(yellowSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(blackSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(hueSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(saturationSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(valueSeekBar, rgbInt, true);
    }

    /**
     * Mixes the thumb colour from the three bars' progress, so all three thumbs preview the
     * shimmer colour.
     */
    private void updateShimmerRgbBars() {
        final int rgbInt = Color.rgb(shimmerRSeekBar.getProgress(), shimmerGSeekBar.getProgress(), shimmerBSeekBar.getProgress());
        SeekBarStyler.setThumbColor(shimmerRSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(shimmerGSeekBar, rgbInt, true);
        SeekBarStyler.setThumbColor(shimmerBSeekBar, rgbInt, true);
    }

    /**
     * Writes the truncated channels. The false argument is the same one every programmatic
     * setValue in this class passes.
     */
    private void updateBasicPickers() {
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    /**
     * A programmatic setProgress is not a user change, so basicBrightnessListener does not rescale
     * the colour in response.
     */
    private void updateBrightness() {
        brightnessSeekBar.setProgress((int) maxComponent);
    }

    private void updateColorWheel() {
        colorWheel.setColor(toRgbInt());
    }

    /**
     * Converts RGB to CMYK using fractions of 255: K = 1 − max, then C = (1 − R' − K)/(1 − K) and
     * likewise for M and Y. For (255,128,0): K = 0, C = 0, M = 49.8, shown as 49, and Y = 100.
     */
    private void updateCmykBars() {
        final double powR = red / 255.0;
        final double powG = green / 255.0;
        final double powB = blue / 255.0;

        // Calculate K
        final double k = 1.0 - max(powR, powG, powB);

        // Calculate C, M, and Y
        final double denominator = 1.0 - k;
        final double c = ( (1.0 - powR - k) / denominator) * 100.0;
        final double m = ( (1.0 - powG - k) / denominator) * 100.0;
        final double y = ( (1.0 - powB - k) / denominator) * 100.0;

        cyanSeekBar.setProgress((int) c);
        magentaSeekBar.setProgress((int) m);
        yellowSeekBar.setProgress((int) y);
        blackSeekBar.setProgress((int) (k * 100));
    }

    /**
     * Converts RGB to HSV using the sextant formula. For (255,128,0), delta is 255 and red is the
     * largest channel, so h = 128/255 = 0.502 sextants, giving 30° after scaling; s = 100 and v =
     * 100.
     */
    private void updateHsvBars() {
        final double min = min(red, green, blue);
        final double max = max(red, green, blue);
        final double delta = max - min;

        final double s = max == 0.0 ? 0.0 : delta / max * 100.0;

        double h;
        if (min == max)
            h = 0.0;
        else if (red == max)
            h = (green - blue) / delta;
        else if (green == max)
            h = 2.0 + (blue - red) / delta;
        else if (blue == max)
            h = 4.0 + (red - green) / delta;
        else
            h = 0.0; // shouldn't get to that case

        // Make sure hue is in range 0° - 360°
        h = min(h * 60.0, 360.0);
        // A negative hue happens when red is the largest channel and blue exceeds green. For
        // (255,0,128), h = −0.502 × 60 = −30.1, which becomes 329.9 and is shown as 329.
        if (h < 0.0)
            h += 360.0;

        final double v = (max / 255.0) * 100.0;

        // All three values are truncated toward zero before being set as progress.
        hueSeekBar.setProgress((int) h);
        saturationSeekBar.setProgress((int) s);
        valueSeekBar.setProgress((int) v);
    }

    /**
     * Each call shows the pattern row, installs a new adapter and listener, and selects
     * patternIndex. selectedPatternIndex is set before setSelection, so if the spinner later
     * reports that same position the early return skips it and the pattern listener is not told
     * about the initial choice.
     */
    final void setPatterns(@NonNull final List<PatternItem> list, final int patternIndex) {
        Log.debug("ColorPickerAdjuster", "[setPatternList] list.size()" + list.size() + " selectedPosition=" + patternIndex);

        setBasicPatternVisible(true);

        patterns = list;
        selectedPatternIndex = patternIndex;

        // ArrayAdapter labels each row with PatternItem.toString, so unsupported patterns show the
        // suffix.
        final ArrayAdapter<PatternItem> adapter = new ArrayAdapter<>(activity, R.layout.color_picker_spinner_text, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(adapter);
        patternSpinner.setSelection(patternIndex);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * Callback method to be invoked when an item in this view has been selected.
             * This callback is invoked only when the newly selected position is different from the previously selected position or if there was no selected item.
             * Implementers can call getItemAtPosition(position) if they need to access the data associated with the selected item.
             */
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Ignores a report for the position already handled, including the one set by
                // setPatterns.
                if (selectedPatternIndex == position) {
                    return;
                }
                if (position>=0 && position<patterns.size()) {
                    selectedPatternIndex = position;
                    refreshPatternState();
                    // After refreshPatternState, these lines apply enabled to the gloss view again
                    // and set the shimmer rows from hasShimmer instead of enabled. So after a user
                    // selection the rows follow hasShimmer.
                    shimmerGlossView.setEnabled(getSelectedPattern().enabled);
                    shimmerGroup.setEnabled(getSelectedPattern().hasShimmer);
                    patternChangeListener.onPatternChanged(patterns.get(position));
                } else {
                    Log.error("ColorPickerAdjuster", "invalid pattern position=" + position);
                }
            }

            /**
             * Callback method to be invoked when the selection disappears from this view.
             * The selection can disappear for instance when touch is activated or when the adapter becomes empty.
             */
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Only logs; the previous pattern flags stay in effect.
                Log.error("ColorPickerAdjuster", "nothing selected");
            }
        });

        // Applies the initial pattern's flags directly, because the selection callback for this
        // position would return early.
        refreshPatternState();
    }

    /**
     * The gloss view, gloss bar and shimmer rows follow enabled, while the six shimmer bars follow
     * hasShimmer. With no valid selection it uses PatternItem.EMPTY, which turns them on only in
     * debug builds.
     */
    private void refreshPatternState() {
        shimmerGlossView.setEnabled(getSelectedPattern().enabled);
        glossSeekBar.setEnabled(getSelectedPattern().enabled);
        shimmerGroup.setEnabled(getSelectedPattern().enabled);
        shimmerEnableGroup.setEnabled(getSelectedPattern().hasShimmer);
    }

    @NonNull
    private PatternItem getSelectedPattern() {
        // Reads the spinner's own position, not selectedPatternIndex. It never returns null: an
        // out-of-range position logs an error and gives EMPTY.
        final int position = patternSpinner.getSelectedItemPosition();
        if (position>=0 && position<patterns.size()) {
            return patterns.get(position);
        } else {
            Log.error("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
            return PatternItem.EMPTY;
        }
    }

    /**
     * Shows or hides the spinner, its icon and its label together.
     */
    private void setBasicPatternVisible(final boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        patternSpinner.setVisibility(visibility);
        findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(visibility);
        findView(R.id.cpBasicTextPattern).setVisibility(visibility);
    }

    /**
     * Shows or hides the shimmer picker together with its label.
     */
    final void setShimmerVisible(final boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        shimmerValuePicker.setVisibility(visibility);
        findView(R.id.cpBasicTextShimmer).setVisibility(visibility);
    }

    final void setBrowVisible(final boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        browGroup.setVisibility(visibility);
    }

    /**
     * Bounds are inclusive. An out-of-range value is logged and dropped, leaving the picker as it
     * was.
     */
    public final void setShimmerValue(final int newValue) {
        if (shimmerValuePicker.getMinValue() <= newValue && newValue <= shimmerValuePicker.getMaxValue()) {
            shimmerValuePicker.setValue(newValue, false);
        } else {
            Log.error("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerValuePicker.getMinValue() + "," + shimmerValuePicker.getMaxValue() + ")");
        }
    }

    public final int getShimmerValue() {
        return shimmerValuePicker.getValue();
    }

    /**
     * Same inclusive range check as setShimmerValue, applied against intensityPicker's own bounds.
     */
    public final void setIntensityValue(final int newValue) {
        if (intensityPicker.getMinValue() <= newValue && newValue <= intensityPicker.getMaxValue()) {
            intensityPicker.setValue(newValue, false);
        } else {
            Log.error("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
        }
    }

    public final int getIntensityValue() {
        return intensityPicker.getValue();
    }

    final void setPage(@NonNull final Page page) {
        // The flipper child index is the enum ordinal. applyTo then rebuilds the shown page from
        // the stored colour.
        pageFlipper.setDisplayedChild(page.ordinal());
        page.applyTo(this);
    }

    final void refreshCurrentPage() {
        // Redraws the displayed page from the stored colour without switching pages.
        currentPage().applyTo(this);
    }

    @NonNull
    private Page currentPage() {
        // Assumes the flipper's displayed child index is a valid Page ordinal.
        return Page.values()[pageFlipper.getDisplayedChild()];
    }

    /**
     * The unchecked generic return is cast where it is assigned, so a view of the wrong type
     * throws ClassCastException at that line.
     */
    @NonNull
    private <T extends View> T findView (@IdRes final int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Starts from Integer.MIN_VALUE as a double, so an empty call returns that value, not negative
     * infinity. Callers in this class pass two or three values.
     */
    public static double max(final double... array) {
        double max = (double) Integer.MIN_VALUE;
        for (final double value : array) {
            max = Math.max(value, max);
        }
        return max;
    }

    /**
     * Starts from Integer.MAX_VALUE as a double, the counterpart of max. updateHsvBars also uses
     * it to cap the hue at 360.
     */
    public static double min(final double... array) {
        double min = (double) Integer.MAX_VALUE;
        for (final double value : array) {
            min = Math.min(value, min);
        }
        return min;
    }

    /** A pattern offered to the picker, given with its shimmer flag first (as the camera panels list them). */
    public static class PatternOption extends PatternItem
    {
        /**
         * Moves its hasShimmer and supported arguments into PatternItem's
         * supported-then-hasShimmer order.
         */
        public PatternOption(@NonNull final String key, @NonNull final String label, final boolean hasShimmer, final boolean supported, final boolean enabled)
        {
            super(key, label, supported, hasShimmer, enabled);
        }
    }

    /**
     * An immutable spinner entry. The adjuster reads its private flags directly, which Java allows
     * for nested classes: enabled gates the gloss and shimmer rows, and hasShimmer gates the
     * shimmer bars.
     */
    public static class PatternItem
    {
        /**
         * Fallback from getSelectedPattern when nothing valid is selected. It is unsupported, and
         * it enables shimmer and gloss only in debug builds.
         */
        public static PatternItem EMPTY = new PatternItem("", "", false, DEBUG, DEBUG);

        @NonNull public final String key;
        @NonNull public final String label;

        private final boolean supported;
        private final boolean hasShimmer;
        private final boolean enabled;

        public PatternItem(@NonNull final String key, @NonNull final String label, final boolean supported, final boolean hasShimmer, final boolean enabled)
        {
            this.key = key;
            this.label = label;
            this.supported = supported;
            this.hasShimmer = hasShimmer;
            this.enabled = enabled;
        }

        @NonNull
        @Override
        public String toString()
        {
            // Used as the spinner row text.
            return supported ? label : label + " (not supported by SDK)";
        }
    }

    /**
     * Each constant supplies its opposite page and an applyTo that calls only that page's update
     * methods.
     */
    public enum Page {
        // The order of the members affects ColorPickerAdjuster.currentPage(), so be careful!
        BASIC {
            @NonNull @Override
            Page toggle() {
                return Page.ADVANCED;
            }

            @Override
            void applyTo(@NonNull final ColorPickerAdjuster cpa) {
                // The bar colours, pickers, brightness thumb and wheel are all derived from the
                // stored colour fields.
                cpa.updateBrightnessBar();
                cpa.updateBasicPickers();
                cpa.updateBrightness();
                cpa.updateColorWheel();
            }
        },
        ADVANCED {
            @NonNull @Override
            Page toggle() {
                return Page.BASIC;
            }

            @Override
            void applyTo(@NonNull final ColorPickerAdjuster cpa) {
                // Recolours the advanced thumbs and tracks, then sets the CMYK and HSV bar
                // positions from the same stored colour.
                cpa.updateAdvancedHueBars();
                cpa.updateCmykBars();
                cpa.updateHsvBars();
            }
        };

        /// Returns the opposite page of this.
        @NonNull
        abstract Page toggle();

        /// Ensures all of the seek bars in the page shows the correct states by calculation.
        /// Call this whenever the original color was changed after the page has been created.
        abstract void applyTo(@NonNull ColorPickerAdjuster cpa);
    }

    /**
     * Colours from this class's own edits arrive as 0..255 doubles, possibly fractional.
     * onEditFinished marks the end of a touch gesture or picker scroll.
     */
    interface ColorChangeListener
    {
        ColorChangeListener NONE = new ColorChangeListener()
        {
            @Override
            public void onColorChanged(final double red, final double green, final double blue, final double intensity) { }

            @Override
            public void onEditFinished() { }
        };

        void onColorChanged(double red, double green, double blue, double intensity);
        void onEditFinished();
    }

    @FunctionalInterface
    interface PatternChangeListener
    {
        /**
         * Called only when the spinner reports a valid position different from the last one
         * handled.
         */
        PatternChangeListener NONE = selectedItem -> {};

        void onPatternChanged(@NonNull PatternItem selectedItem);
    }

    @FunctionalInterface
    interface ShimmerValuesTrackListener
    {
        /**
         * Called when a drag ends on any shimmer or gloss bar, with all seven raw progress values,
         * gloss first.
         */
        ShimmerValuesTrackListener NONE = (gloss, intensity, granularity, density, r, g, b) -> {};
        void onShimmerValuesTrackEnd(int gloss, int intensity, int granularity, int density, int r, int g, int b);
    }

    @FunctionalInterface
    interface BrowValuesTrackListener
    {
        /**
         * Receives the raw progress of all five brow bars, not the offset values the labels show.
         */
        BrowValuesTrackListener NONE = (arch, thickness, definition, headLocation, tailLocation) -> {};
        void onBrowValuesTrackEnd(int arch, int thickness, int definition, int headLocation, int tailLocation);
    }



    /**
     * Writes every progress change, user or not, into its label. Subclasses call super first and
     * then act only on user changes.
     */
    private class ValueTextSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView valueText;

        ValueTextSeekBarListener(@IdRes final int valueTextId) {
            valueText = (TextView) findView(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            valueText.setText(String.valueOf(newPosition));
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {}
    }

    /**
     * Rebuilds RGB from all four bars: channel = (100 − C) × 255 × (100 − K) / 10000. For C = 0, M
     * = 50, Y = 100 and K = 20 this gives (204, 102, 0).
     */
    private final class CmykSeekBarListener extends ValueTextSeekBarListener {
        CmykSeekBarListener(@IdRes final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            super.onProgressChanged(seekBar, newPosition, isUser);
            if (isUser) {
                final int c = cyanSeekBar.getProgress();
                final int m = magentaSeekBar.getProgress();
                final int y = yellowSeekBar.getProgress();
                final int colorPercent = 100 - blackSeekBar.getProgress();

                // The integer product is at most 100 × 255 × 100 = 2,550,000, which fits in an
                // int. Dividing by a double keeps the fractional channel.
                setRgb((100 - c) * 255 * colorPercent / (100.0 * 100.0),
                       (100 - m) * 255 * colorPercent / (100.0 * 100.0),
                       (100 - y) * 255 * colorPercent / (100.0 * 100.0));

                // Redraws the thumbs and HSV bars but not the CMYK bars, so the bar under the
                // finger is not moved.
                updateAdvancedHueBars();
                updateHsvBars();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            colorChangeListener.onEditFinished();
        }
    }

    /**
     * Converts HSV to RGB by sextant. The hue (0..360) becomes h in 0..1, hueCase picks the
     * sector, and f is the position inside it. For hue 30, saturation 100 and value 100: hueCase
     * 0, f = 0.5, p = 0, t = 127.5, giving (255, 127.5, 0).
     */
    private final class HsvSeekBarListener extends ValueTextSeekBarListener {
        HsvSeekBarListener(@IdRes final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            super.onProgressChanged(seekBar, newPosition, isUser);
            if ( isUser ) {
                final double inputH = ((double) hueSeekBar.getProgress() / 360.0);
                final double inputS = ((double) saturationSeekBar.getProgress() / 100.0);
                final double inputV = 255.0 * ((double) valueSeekBar.getProgress() / 100.0);

                final double h = inputH;
                final double s = inputS;
                final double v = inputV;

                final int    hueCase = (int) (h * 6);
                final double f       = (h * 6) - hueCase;
                final double p       = v * (1.0 - s);
                final double q       = v * (1.0 - (f * s));
                final double t       = v * (1.0 - ((1.0 - f) * s));

                // A sector outside 0..5 logs the inputs and leaves the colour unchanged, but the
                // bars below are still redrawn.
                switch (hueCase) {
                    case 0:
                        setRgb(v, t, p);
                        break;
                    case 1:
                        setRgb(q, v, p);
                        break;
                    case 2:
                        setRgb(p, v, t);
                        break;
                    case 3:
                        setRgb(p, q, v);
                        break;
                    case 4:
                        setRgb(t, p, v);
                        break;
                    case 5:
                        setRgb(v, p, q);
                        break;
                    default:
                        Log.error("ColorPickerAdjuster", "Something went wrong when converting from HSV to RGB. Input was " + inputH + ", " + inputS + ", " + inputV);
                }

                // Redraws the thumbs and CMYK bars but not the HSV bars, so the dragged bar keeps
                // its position.
                updateAdvancedHueBars();
                updateCmykBars();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            colorChangeListener.onEditFinished();
        }
    }


    /**
     * While moving it only updates the label. When a drag ends it reports every shimmer and gloss
     * bar, so any one bar's release sends the full set.
     */
    private class ShimmerSeekBarListener extends ValueTextSeekBarListener {

        ShimmerSeekBarListener(@IdRes final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            super.onProgressChanged(seekBar, newPosition, isUser);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            shimmerTrackListener.onShimmerValuesTrackEnd(glossSeekBar.getProgress(),
                    shimmerIntensitySeekBar.getProgress(),
                    shimmerGranularitySeekBar.getProgress(),
                    shimmerDensitySeekBar.getProgress(),
                    shimmerRSeekBar.getProgress(),
                    shimmerGSeekBar.getProgress(),
                    shimmerBSeekBar.getProgress());
        }
    }

    /**
     * Also recolours the three RGB thumbs live during user drags.
     */
    private final class ShimmerRgbSeekBarListener extends ShimmerSeekBarListener {

        ShimmerRgbSeekBarListener(@IdRes final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            super.onProgressChanged(seekBar, newPosition, isUser);
            if (isUser) {
                updateShimmerRgbBars();
            }
        }
    }

    /**
     * The label shows progress plus offset: with −100, progress 0 shows −100 and progress 200
     * shows 100.
     */
    private final class BrowSeekBarListener extends ValueTextSeekBarListener{

        private final int offset;
        BrowSeekBarListener(@IdRes final int valueTextId, final int offset) {
            super(valueTextId);
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int newPosition, final boolean isUser) {
            super.onProgressChanged(seekBar, newPosition + offset, isUser);
            if (isUser){
                onBrowValuesChanged();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Reports raw getProgress values for all five bars, without the label offset.
            browTrackListener.onBrowValuesTrackEnd(browArchSeekBar.getProgress(),
                    browThicknessSeekBar.getProgress(),
                    browDefinitionSeekBar.getProgress(),
                    browHeadSeekBar.getProgress(),
                    browTailSeekBar.getProgress());
        }
    }

}
