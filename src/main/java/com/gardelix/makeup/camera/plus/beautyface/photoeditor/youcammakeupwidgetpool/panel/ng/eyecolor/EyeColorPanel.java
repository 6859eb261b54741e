/*
 * Lets the user pick a contact lens colour and an intensity and renders them on the photo.
 * onCreateView builds the intensity slider, the palette list and the buttons in code.
 * onViewCreated then builds the SkuUnit from that view, takes its first lens pattern and wires the
 * list and the slider. applyTemplate fills the list once the SKU pick succeeds. A palette tap and
 * a slider release both go to applyColor, which writes the eye contact editor into the edit
 * session, copies the same values into the shared Stylist and runs a stylist task, so the selected
 * palette and the pattern are the state both paths share.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyecolor;

import android.graphics.Color;
import android.os.Bundle;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/**
 * Eye colour (contact lenses) on a photo: a lens pattern, a colour and an intensity. Choosing a
 * colour builds the eye contact editor of the session and hands it to the stylist.
 */
public class EyeColorPanel extends EditingSessionPanel {
    private static final String TAG = "EyeColorPanel";
    private static final int DEFAULT_INTENSITY = 50;
    /** Largest difference per RGB channel at which two lens colours count as the same. */
    private static final int COLOR_TOLERANCE = 2;

    private SkuUnit skuUnit;
    private EyeColorPaletteAdapter paletteAdapter;
    private RecyclerView paletteView;
    private SeekBar seekBar;
    /**
     * Stays NONE when the SkuUnit lists no patterns; otherwise onViewCreated replaces it with the
     * first one listed.
     */
    private SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
    /**
     * Null until the first palette tap; while it is null, releasing the slider applies nothing.
     */
    private SkuUnit.Palette selectedPalette;

    /** Two colours are the same when each RGB channel differs by at most a rounding step; alpha is ignored. */
    public static boolean isSameColor(int first, int second) {
        // Each channel is compared on its own: red 0x10 against 0x12 passes (difference 2) but
        // 0x10 against 0x13 fails (3), and one failing channel makes the colours differ.
        return Math.abs(Color.red(first) - Color.red(second)) <= COLOR_TOLERANCE
                && Math.abs(Color.green(first) - Color.green(second)) <= COLOR_TOLERANCE
                && Math.abs(Color.blue(first) - Color.blue(second)) <= COLOR_TOLERANCE;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Range 0 to 100, starting at 50; the progress is passed unchanged as the editor's
        // intensity.
        seekBar = new SeekBar(inflater.getContext());
        seekBar.setMax(100);
        seekBar.setProgress(DEFAULT_INTENSITY);
        root.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paletteView = new RecyclerView(inflater.getContext());
        root.addView(paletteView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Attached to root (true), so the inflated SKU brand views sit below the palette list
        // inside the returned view.
        inflater.inflate(R.layout.unit_sku_brand, root, true);
        // The session's compare and manual (fine-tune) buttons.
        w.TintableImageView compareButton = new w.TintableImageView(inflater.getContext());
        // The fixed ids let these buttons be found by id in the panel's view tree.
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
        // Built after super.onViewCreated and from the view that onCreateView returned.
        // applyTemplate and the palette list both use it, so this must run before a template is
        // applied.
        skuUnit = new SkuUnit.SkuUnitBuilder(this, view).build();
        List<SkuUnit.Pattern2> patterns = skuUnit.getPatterns();
        // The first pattern the SkuUnit lists is the one every lens colour is drawn with.
        if (!patterns.isEmpty()) {
            pattern = patterns.get(0);
        }

        paletteAdapter = new EyeColorPaletteAdapter(getActivity());
        paletteAdapter.setOnTriggerListener(this::onPaletteClicked);
        paletteView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        paletteView.setAdapter(paletteAdapter);

        // Only the release is handled: dragging changes nothing on the photo, and each release
        // rebuilds the whole editor from the current palette and the new intensity.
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
                    applyColor(selectedPalette, bar.getProgress());
                }
            }
        });
    }

    /** Once the template's SKU is picked (built in without a server), its lens colours are listed. */
    @Override
    protected io.reactivex.Completable applyTemplate(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem template) {
        // observeOn moves the success callback to the main thread, which setItems needs because it
        // changes the RecyclerView; ignoreElement drops the picked value, so callers see only
        // completion or error.
        return applySkuPanelAction(skuUnit).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(picked -> paletteAdapter.setItems(skuUnit.getPalettes(1))).ignoreElement();
    }

    private boolean onPaletteClicked(HolderTypeFactory.TriggerEvent event) {
        int position = event.getAdapterPosition();
        // Rejects positions outside the list and reports the event as not handled.
        if (!paletteAdapter.isValidPosition(position)) {
            return false;
        }
        paletteAdapter.setSelectedPosition(position);
        // Remembered so that a later slider release reapplies the same colour.
        selectedPalette = ((BaseItemAdapter.BaseItem) paletteAdapter.getItem3(position)).getPalette();
        // Uses the slider's current value, so a colour picked while the slider is at 70 is applied
        // at intensity 70.
        applyColor(selectedPalette, seekBar.getProgress());
        return true;
    }

    /** Builds the eye contact editor of the session from the lens pattern and colour and applies it. */
    private void applyColor(SkuUnit.Palette palette, int intensity) {
        YMKPrimitiveData.PalettePrimitive primitive = palette.getData();
        List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(primitive);
        // The editor carries no SKU metadata, the current pattern's id, the palette guid, its
        // colours and the intensity.
        DataEditCenter.EyeContactItem editor = new DataEditCenter.EyeContactItem(SkuManager2.NO_SKU_METADATA,
                pattern.getId(), primitive.getGuid(), colors, intensity, null);
        // The session is updated first because the stylist task below is built from a
        // DataEditCenter over this same session.
        getEditSession().setEyeContact(editor);

        // The shared Stylist is given the same pattern, palette, colours and intensity that the
        // session now holds.
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        stylist.setColors(colors);
        stylist.setIntensity(intensity);
        // Any error from building or running the task is logged and not rethrown, so the tap and
        // slider handlers return normally; the session keeps the editor set above.
        try {
            applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()),
                    BeautifierTaskInfo.builder().withBusyIndicator().withPreview().withHistory().build()).build());
        } catch (Throwable t) {
            Log.error(TAG, "applyColor", t);
        }
    }
}
