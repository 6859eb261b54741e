/*
 * Drives the double-eyelid editing panel: a pattern list and an intensity slider both write into
 * the session's edit state, and each real change triggers a makeup render. Setup runs after the
 * activity is created: it records whether the session already had a state, builds the slider,
 * builds the pattern adapter, then syncs both from the state. Pattern taps, slider drags, applied
 * templates and image-state events all go through getOrCreateEditState, updatePattern or
 * updateIntensity, and then applyMakeup. An empty pattern id means no pattern, which hides the
 * slider and stores zero intensity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.doubleeyelid;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import w.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {

    private SeekBarUnit seekBar = null;
    private RecyclerView recyclerView = null;
    private DoubleEyelidPatternAdapter adapter = null;
    /**
     * True when the session had no edit state when the activity was created; restoreState only
     * restores the slider value for an existing session.
     */
    private boolean isNewSession;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be read before initViews, because restoreState calls getOrCreateEditState, which
        // would create a state and make every session look existing.
        isNewSession = getEditSession().getEditState() == null;

        initViews();
    }

    @Override
    protected io.reactivex.Completable applyTemplate(final TemplateItem templateItem) {
        // The selection runs only when the Completable is subscribed, not when applyTemplate is
        // called.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> selectTemplatePattern(templateItem));
    }

    private void selectTemplatePattern(final TemplateItem templateItem) {
        // The selection is read back from the adapter because selectPattern clears it for an id
        // missing from the list; the result is then null and nothing is applied. updatePattern
        // returning false for the current pattern also skips the re-render.
        if (!TextUtils.isEmpty(templateItem.getPatternId())) {
            selectPattern(templateItem.getPatternId());
            String patternId = adapter.getSelectedPatternId();
            if (patternId != null && updatePattern(patternId)) {
                applyMakeup(true, true);
            }
        }
    }

    private void initViews() {
        initSeekBar();
        initPatternList();
        restoreState();
    }

    private void initSeekBar() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean fromTouch) {
                Log.debug("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                if (fromUser) {
                    DoubleEyelidPanel.this.updateIntensity(progress);
                    DoubleEyelidPanel.this.applyMakeup(false/*applySKU*/, !fromTouch/*skipAnimation*/);
                }
            }
        };

        seekBar.setRevertTask(UnitFactory.createEditViewUnit(this).setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());
        // Default intensity of 50, kept for new sessions because restoreState does not overwrite
        // it.
        seekBar.setProgress(50);
    }

    private void initPatternList() {
        recyclerView = (RecyclerView) findChildView(R.id.theGridView);
        adapter = new DoubleEyelidPatternAdapter(this, recyclerView);
        HolderTypeFactory.OnTriggerListener listener = event -> {
            // Read before setSelectedPosition so a move from the empty id to a pattern can still
            // be detected.
            String lastPatternId = adapter.getSelectedPatternId();
            String selectedPatternId = adapter.getItem3(event.getPosition()).getKey();
            // Reset the intensity when switching from "none" to a pattern.
            if (DoubleEyelidPanel.isSwitchingFromNone(lastPatternId, selectedPatternId)) {
                // Set before updatePattern, which copies the slider progress into the state, so
                // e.g. going from none to a pattern stores intensity 50.
                seekBar.setProgress(50);
            }
            DoubleEyelidPanel.this.adapter.setSelectedPosition(event.getPosition());

            String adapterPattern = adapter.getSelectedPatternId();
            // Tapping the already-selected pattern leaves the state unchanged and applies nothing.
            if (updatePattern(adapterPattern)) {
                selectPattern(adapter.getSelectedPatternId());
                applyMakeup(true, true);
            }

            return true;
        };
        // Both view types share the one listener, so the none item goes through the same
        // pattern-switch path with the empty id.
        adapter.setOnTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), listener);
        adapter.setOnTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), listener);
        recyclerView.setAdapter(adapter);
    }

    private void restoreState() {
        // A new session gets the default state here: empty pattern, so the slider is hidden.
        DataEditCenter.EditState state = getOrCreateEditState();
        selectPattern(state.getPatternId());
        if (!isNewSession) {
            seekBar.setProgress((int) state.getIntensity());
        }
    }

    private static boolean isSwitchingFromNone(String lastPatternId, String selectedPatternId) {
        return isNone(lastPatternId) && !isNone(selectedPatternId);
    }

    private static boolean isNone(String patternId) {
        return "".equals(patternId);
    }

    /**
     * Lazily creates a state with the empty pattern and 0 intensity and stores it in the session,
     * so later calls see the same object.
     */
    private DataEditCenter.EditState getOrCreateEditState() {
        DataEditCenter param = this.getEditSession();
        DataEditCenter.EditState paramState = param.getEditState();
        if (paramState == null) {
            paramState = new DataEditCenter.EditState("", 0.0F, new YMKPrimitiveData.ColorPrimitive(0xff000000));
            param.setEditState(paramState);
        }
        return paramState;
    }

    /**
     * Returns false when the id equals the stored one, letting callers skip selection and
     * rendering. Otherwise the new id gets intensity 0 if empty, or the current slider progress.
     */
    private boolean updatePattern(String patternId) {
        DataEditCenter.EditState state = getOrCreateEditState();
        // patternId must not be null here, or equals throws.
        if (patternId.equals(state.getPatternId())) {
            return false;
        }
        state.setPatternId(patternId);
        updateIntensity("".equals(patternId) ? 0 : seekBar.getProgress()/*restore pattern intensity*/);
        return true;
    }

    /**
     * Writes the value to both the level and the intensity of the state so both stay equal.
     */
    private void updateIntensity(int p) {
        DataEditCenter.EditState state = getOrCreateEditState();
        state.getLevel().setValue(p);
        state.setIntensity(p);
    }

    private void applyMakeup(boolean applySKU, boolean skipAnimation) {
        BeautifierTaskInfo taskInfo;
        if (skipAnimation) {
            taskInfo = BeautifierTaskInfo.builder().withoutAnimation().withRender().withCommit().build();
        } else {
            taskInfo = BeautifierTaskInfo.builder().withRender().build();
        }

        // The stylist is reset before each task, then given a DataEditCenter built from the
        // current session.
        Stylist.getInstance().reset();
        this.applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo).setApplySku(applySKU).setAnimationUnit(Stylist.getInstance().panelAnimationUnit).build());
    }

    private void selectPattern(String patternId) {
        boolean noPatternSelected = "".equals(patternId);
        seekBar.setVisibilityState(noPatternSelected ? View.INVISIBLE : View.VISIBLE);

        // A key not in the list clears the selection; otherwise the item is selected and scrolled
        // into view.
        int foundIndex = adapter.indexOfKey(patternId);
        if (foundIndex < 0) {
            adapter.clearSelection();
        } else {
            adapter.setSelectedPosition(foundIndex);
            RecyclerViewScrollHelper.scrollToPosition(recyclerView, foundIndex);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        // Events with no state change are ignored; otherwise both the list and the slider are
        // resynced from the state, including the slider value for new sessions.
        if (!event.isStateChanged()) {
            return;
        }

        DataEditCenter.EditState state = getOrCreateEditState();
        selectPattern(state.getPatternId());
        seekBar.setProgress((int) state.getIntensity());
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuEventListener;
    }

    /**
     * Logs a click event when the panel opens; this panel supplies no primary SKU unit and takes
     * no action when items change.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new EditingSessionPanel.SkuPanelBinding() {

        @Override
        public void onPanelOpened() {
            new ClickEventLogger(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        @Override
        public SkuUnit getPrimarySkuPanel() {
            return null;
        }

        @Override
        public void onItemsChanged() {

        }

    };
}
