/*
 * Connects a seek bar to a beautify effect whose strength is stored in the edit session.
 * setupButtons builds the slider, restores it from the stored value, and writes the value back.
 * Each user drag then writes the converted value and reapplies the beautifier. Positions pass
 * through IntConverter both ways: toSliderValue when the slider is set and fromSliderValue when it
 * is read. Subclasses supply prepareTaskInfo, which must finish before each apply; updateTopBar
 * moves the slider to a stored value.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.pf.common.rx.RxSchedulers;

import io.reactivex.Single;

import w.dialogs.BusyIndicatorDialog;

public abstract class SeekBarBeautifyPanel extends SliderEffectPanel
{

    @Override
    protected void setupButtons()
    {
        slider = new SeekBarUnit.FirstSeekBarUnit(getView()) {

            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean tracking)
            {
                // Changes that arrive before the panel is ready are ignored, so nothing is written
                // to the session or applied.
                if (fromUser && isPanelReady())
                {
                    updateCompareButton();
                    // the slider position is converted to the stored value before writing
                    writeValue(getEditSession(), IntConverter.fromSliderValue(progress));
                    // The beautifier runs only after the task from prepareTaskInfo completes,
                    // on the main thread; errors go to the shared error consumer.
                    addDisposable(prepareTaskInfo().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(new io.reactivex.functions.Action() {

                        @Override
                        public void run()
                            throws Exception
                        {
                            // While the drag is still going the apply is marked as intermediate;
                            // the final apply runs once tracking is false.
                            applyBeautifier(false, !tracking);
                        }
                    }).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER));
                }
            }

            @Override
            protected void updateProgressText(int progress)
            {
                // The label shows the converted value, the same number that writeValue receives,
                // not the raw slider position.
                super.updateProgressText(IntConverter.fromSliderValue(progress));
            }

        };
        slider.setRevertTask(UnitFactory.createEditViewUnit(this).setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());
        float savedValue = readValue(getEditSession());
        slider.setProgressBackgroundColor(ResourceColors.getColor(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.color.seek_bar_progress_bg_feature_room));
        // Set before setProgress so the restored position lands in the 200-step range.
        slider.setMax(200);
        // The stored float is cut to an int, for example 37.6 becomes 37, and is then converted to
        // a slider position.
        slider.setProgress(IntConverter.toSliderValue((int)savedValue));
        // Writes the truncated value back, so the session holds an integer even if the user never
        // touches the slider.
        writeValue(getEditSession(), (int)savedValue);
    }

    /**
     * Its completion, success or error, triggers applyBeautifier through doFinally; the emitted
     * task info itself goes to an empty consumer.
     */
    protected abstract Single<BeautifierTaskInfo> prepareTaskInfo();

    @Override
    protected void updateTopBar(int pos)
    {
        // pos is a stored value and is converted to a slider position, as in setupButtons.
        slider.setProgress(IntConverter.toSliderValue(pos));
    }

}
