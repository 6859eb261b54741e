/*
 * Wraps one slider row of a layout and turns its movements into committed values that subclasses
 * receive through hooks. User drags are held as a pending value and committed on the UI thread by
 * a poster that keeps at most one run queued, and only while BeautifierManager has no running
 * tasks. When the beautifier is busy, the unit waits for StatusManager to report a curView buffer
 * change and then tries again. A three-state machine (idle, tracking, released after moving)
 * decides whether the last value of a drag still has to be committed after the finger lifts. The
 * row's visibility is the requested value unless a flag forces it hidden, and static helpers
 * restyle the bar with a thin track, a level-switched fill and a centred dot.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

/**
 * 一條數字調整 Bar.
 *
 */
public class SeekBarUnit
{
    /**
     * Row view found in the parent by the id given to the constructor; subclasses look up their
     * extra views inside it.
     */
    protected final View unitView;
    private final SeekBar seekBar;
    private final TextView titleText;
    /**
     * Looked up in the parent rather than in the row, and may be null; hasProgressText records
     * whether it exists, and every write to it is guarded by that flag.
     */
    private final TextView progressText;
    /**
     * May be null: setZeroTextColor checks for this, but enableZeroText dereferences it directly.
     */
    private final TextView zeroText;

    private boolean hasProgressText;

    /**
     * Value waiting to be committed; set by user moves and by the zero label, and cleared once
     * commitValue has run for it.
     */
    private ProgressValue pendingValue;
    /**
     * Latest user value of the current drag; cleared when a drag starts, so at release it shows
     * whether the finger moved, and it then becomes the pending value.
     */
    private ProgressValue deferredValue;

    private final Set<Flag> flags = new HashSet<>();
    /**
     * Starts as the no-op unit, so apply and revert can be called without null checks.
     */
    @Deprecated
    private ApplyRevertTask revertTask = UnitFactory.NO_OP_UNIT;

    /**
     * Only the touch callbacks and tryCommitPending change this; commitValue reads it to tell
     * hooks whether a drag is in progress.
     */
    private State state = State.IDLE;
    private final ProgressPoster progressPoster = new ProgressPoster();
    /**
     * Registered when a drag starts or the zero label is clicked, and unregistered when a buffer
     * change finds nothing pending while idle.
     */
    private final WeakBufferListener bufferListener = new WeakBufferListener(this);
    /**
     * Visibility the owner asked for, starting from the row's layout value, kept so it can be
     * restored when the hiding flags are removed.
     */
    private int visibility;

    /**
     * Holds the unit weakly so StatusManager's listener set does not keep it alive; once the unit
     * has been collected, the next callback removes this listener.
     */
    private static class WeakBufferListener implements StatusManager.BufferListener
    {
        private final WeakReference<SeekBarUnit> unitRef;

        private WeakBufferListener(SeekBarUnit unit)
        {
            unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBufferChanged(ImageLoader.BufferName name)
        {
            SeekBarUnit unit = unitRef.get();
            if (unit == null) {
                unregister();
                return;
            }

            // Changes to any other buffer are ignored; only curView retries a commit.
            if (name == ImageLoader.BufferName.curView) {
                unit.onBufferChanged();
            }
        }

        void register()
        {
            StatusManager.getInstance().addBufferListener(this);
        }

        void unregister()
        {
            StatusManager.getInstance().removeBufferListener(this);
        }
    }

    public enum Flag
    {
        MODE_COLOR_PICKER,
        MODE_FORCE_HIDE,
    }

    protected SeekBarUnit(View parent, int id)
    {
        unitView = parent.findViewById(id);
        visibility = unitView.getVisibility();

        seekBar = (SeekBar) unitView.findViewById(R.id.unitSeekBar);
        titleText = (TextView) unitView.findViewById(R.id.seekbarTitleText);
        progressText = (TextView) parent.findViewById(R.id.seekbarProgressText);
        zeroText = (TextView) unitView.findViewById(R.id.bidirectionalZeroText);

        hasProgressText = progressText != null;

        // Default progress drawable; styleSeekBar() replaces its layers.
        seekBar.setProgressDrawable(Globals.getAppContext().getResources().getDrawable(R.drawable.layer_list_slider_vertical));

        // The seek bar's context must implement ClickDebouncer.ActivityWithTasks, otherwise this
        // cast throws ClassCastException.
        ClickDebouncer.ActivityWithTasks activityWithTasks = (ClickDebouncer.ActivityWithTasks) seekBar.getContext();
        activityWithTasks.getClickDebouncer().attach(seekBar, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText(progress);
                if (!fromUser) {
                    // Changes not made by the user are committed right away.
                    assert state != State.TRACKING;
                    commitValue(progress, false);
                    return;
                }

                // User moves are not committed here: each move overwrites the pending value, and
                // the poster turns a burst of moves into one commit attempt on a later UI-thread
                // turn.
                pendingValue = new ProgressValue(progress, true);
                deferredValue = pendingValue;

                progressPoster.schedule();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateProgressText(seekBar.getProgress());
                setProgressTextVisibility(View.VISIBLE);
                state = State.TRACKING;
                // Marks the drag as unmoved until onProgressChanged records a user value.
                deferredValue = null;
                bufferListener.register();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new YMKFeatureRoomOperationEvent.Builder(
                        YMKFeatureRoomOperationEvent.Operation.INTENSITY).send();
                setProgressTextVisibility(View.INVISIBLE);

                // A touch that never moved the thumb has nothing left to commit.
                if (deferredValue == null) {
                    state = State.IDLE;
                    return;
                }

                // The last dragged value is committed once more after release, now with tracking
                // false; if the beautifier is busy it stays deferred and the buffer listener
                // retries.
                state = State.PENDING_STOP_TRACKING_EVENT;
                revertTask.apply();
                tryCommitPending();
            }
        });
    }

    /**
     * Adding a flag that is already set changes nothing in the set, but visibility is still
     * reapplied.
     */
    public final void addFlag(Flag flag)
    {
        flags.add(flag);
        applyVisibility();
    }

    public final void removeFlag(Flag flag)
    {
        flags.remove(flag);
        applyVisibility();
    }

    /**
     * Either flag forces INVISIBLE; with neither flag set, the remembered visibility is restored.
     */
    private void applyVisibility()
    {
        //noinspection ResourceType
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            unitView.setVisibility(View.INVISIBLE);
        } else {
            unitView.setVisibility(visibility);
        }
    }

    @Deprecated
    public final void setRevertTask(ApplyRevertTask task)
    {
        // A null task maps back to the no-op unit.
        revertTask = (task == null) ? UnitFactory.NO_OP_UNIT : task;
    }

    /**
     * Tries steps in a fixed order: commit if the beautifier is free; if a value is still pending,
     * post another attempt; only when nothing is pending and no drag is active is the revert task
     * run and the listener dropped.
     */
    private void onBufferChanged()
    {
        if (tryCommitPending()) {
            return;
        }

        if (pendingValue != null) {
            // ステートが PENDING_STOP_TRACKING_EVENT の時にここにくることがある
            progressPoster.schedule();
            return;
        }

        if (state == State.IDLE) {
            revertTask.revert();
            bufferListener.unregister();
        }
    }

    /**
     * Returns true only when a value was committed. While the beautifier is busy nothing changes,
     * so both values survive for the next try. In the released state it first moves to IDLE and
     * promotes the deferred value: a drag ending at 70 during busy work commits 70 with tracking
     * false on the first attempt that finds the beautifier free.
     */
    private boolean tryCommitPending()
    {
        if (isBeautifierBusy()) {
            return false;
        }

        if (state == State.PENDING_STOP_TRACKING_EVENT) {
            state = State.IDLE;
            pendingValue = deferredValue;
            deferredValue = null;
        }

        ProgressValue progressValue = pendingValue;
        if (progressValue == null) {
            return false;
        }

        commitValue(progressValue.value, progressValue.fromUser);
        pendingValue = null;
        return true;
    }

    private void commitValue(int value, boolean fromUser)
    {
        // onValueCommitted always runs before onProgressChanged, and both get the same tracking
        // flag, read from state at commit time.
        onValueCommitted(value, fromUser, isTracking());
        onProgressChanged(value, fromUser, isTracking());
    }

    /**
     * Hook for the panels' seek bars, called with every committed value; tracking is true while the
     * finger is still down.
     */
    protected void onProgressChanged(int progress, boolean fromUser, boolean tracking)
    {
    }

    /**
     * Empty hook, called just before onProgressChanged with the same arguments.
     */
    protected void onValueCommitted(int value, boolean fromUser, boolean tracking)
    {

    }

    /**
     * Overridable; returning true defers every commit until a later attempt finds it false.
     */
    protected boolean isBeautifierBusy()
    {
        return BeautifierManager.getInstance().hasRunningTasks();
    }

    /**
     * With a value label the text goes through updateValueText so subclasses can convert the
     * position first; without a label nothing is shown.
     */
    protected void updateProgressText(int progress)
    {
        if (hasProgressText) { updateValueText(progress); return; }
        if (hasProgressText)
            progressText.setText(String.valueOf(progress));
    }

    /** Hooks for the shown value; subclasses convert the slider position first. */
    protected void updateValueText(int progress)
    {
        onProgressSet(progress);
    }

    /**
     * Default display: the raw slider position as a decimal number.
     */
    protected void onProgressSet(int progress)
    {
        if (hasProgressText)
            progressText.setText(String.valueOf(progress));
    }

    private void setProgressTextVisibility(int visibility)
    {
        if (hasProgressText)
            progressText.setVisibility(visibility);
    }

    /**
     * When the position actually changes, seekBar.setProgress reports it to the listener as a
     * non-user change, which commits it at once; the label is then refreshed.
     */
    public final void setProgress(int level)
    {
        seekBar.setProgress(level);
        updateProgressText(level);
    }

    public final int getProgress()
    {
        return seekBar.getProgress();
    }

    public final void setTitle(int resourceId)
    {
        if (titleText != null) {
            titleText.setText(resourceId);
        }
    }

    /**
     * Stores the request first, so it still applies once both hiding flags are removed later.
     */
    public final void setVisibilityState(int visibility)
    {
        this.visibility = visibility;

        //noinspection ResourceType
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            unitView.setVisibility(View.INVISIBLE);
        } else {
            unitView.setVisibility(this.visibility);
        }
    }

    public final boolean isTracking()
    {
        return state == State.TRACKING;
    }

    public final void setEnabled(boolean enabled)
    {
        seekBar.setEnabled(enabled);
    }

    /**
     * UIスレッドから commitValue() を呼ぶためのクラス。
     */
    private class ProgressPoster implements Runnable {
        /**
         * Keeps at most one copy queued on the seek bar's message queue; it is reset only after
         * the run has finished.
         */
        private boolean posted;

        private void schedule() {
            if (!posted) {
                seekBar.post(this);
                posted = true;
            }
        }

        @Override
        public void run() {
            // If the beautifier is busy this commits nothing, and the pending value waits for a
            // buffer change.
            tryCommitPending();
            posted = false;
        }
    }

    /**
     * Immutable pair of a slider position and whether it came from the user.
     */
    private static class ProgressValue {
        private final int value;
        private final boolean fromUser;

        private ProgressValue(int value, boolean fromUser) {
            this.value = value;
            this.fromUser = fromUser;
        }
    }

    /**
     * IDLE: no drag. TRACKING: finger down. PENDING_STOP_TRACKING_EVENT: the finger lifted after
     * moving and the last value is not yet committed.
     */
    private enum State {
        IDLE,
        TRACKING,
        PENDING_STOP_TRACKING_EVENT
    }

    public void setMax(int max)
    {
        seekBar.setMax(max);
    }

    public void setProgressBackgroundColor(int color)
    {
        seekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
    }

    public void setProgressBackground(int color)
    {
        setProgressBackgroundColor(color);
    }

    public void setTextColor(int color)
    {
        if (titleText != null)
            titleText.setTextColor(color);
        if (hasProgressText)
            progressText.setTextColor(color);
    }

    public void setTitleRes(int resourceId)
    {
        setTitle(resourceId);
    }

    public void setZeroTextColor(int color)
    {
        if (zeroText != null)
            zeroText.setTextColor(color);
    }

    /**
     * Clicking the label moves the slider to the position IntConverter gives for the value 0 and
     * queues that position as a user value, applying the revert task and listening for buffer
     * changes as a drag does.
     */
    public void enableZeroText(int progressTint)
    {
        zeroText.setVisibility(View.VISIBLE);
        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = IntConverter.toSliderValue(0);
                setProgress(progress);
                bufferListener.register();
                revertTask.apply();
                pendingValue = new ProgressValue(progress, true);
                deferredValue = pendingValue;
                progressPoster.schedule();
            }
        });

        styleSeekBar(seekBar, progressTint);
    }

    /**
     * The current progress drawable must be a LayerDrawable, or the cast throws. Its progress
     * layer becomes the level fill under a dot of size t5dp, and its background layer becomes a
     * thin bar, both in progressTint.
     */
    public static void styleSeekBar(SeekBar seekBar, int progressTint) {
        int drawableSize = ResourceUtils.getDimensionPixelSize(R.dimen.t5dp);

        LayerDrawable dot = new LayerDrawable(new Drawable[] {createProgressLevelDrawable(), createDotDrawable(drawableSize, drawableSize, progressTint)});
        LayerDrawable layerDrawable = (LayerDrawable)seekBar.getProgressDrawable();
        layerDrawable.setDrawableByLayerId(android.R.id.progress, dot);
        layerDrawable.setDrawableByLayerId(android.R.id.background, createSolidIndicator(progressTint));
        seekBar.setProgressDrawable(layerDrawable);

        // Nudge max up and back so the bar redraws with the new drawable.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    private static Drawable createSolidIndicator(int progressTint)
    {
        final int barHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
        ShapeDrawable dotDrawable = new ShapeDrawable(new RectShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                // Keeps the full width but centres a bar of barHeight vertically: for bounds from
                // 0 to 20 and a 4 px bar, top is (20 + 0 - 4) / 2 = 8 and bottom is 12.
                super.setBounds(left, (bottom + top - getIntrinsicHeight()) / 2, right, (bottom + top + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return barHeight;
            }
        };

        dotDrawable.getPaint().setColor(progressTint);
        return dotDrawable;
    }

    /**
     * ProgressBar sets the progress layer's level from 0 to 10000 in proportion to progress/max,
     * and the level list forwards that level to the child it picks: levels 0 to 5000 select the
     * reverse clip, and 5001 to 10000 select the left-gravity ClipDrawable, which at level 7500
     * shows the left three quarters of its drawable. With max 100, progress 50 gives level 5000
     * and stays on the first child.
     */
    private static LevelListDrawable createProgressLevelDrawable()
    {
        final int barHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

        LevelListDrawable levelListDrawable = new LevelListDrawable() {
            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                super.setBounds(left, (bottom + top - getIntrinsicHeight()) / 2, right, (bottom + top + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return barHeight;
            }
        };

        levelListDrawable.addLevel(0, 5000, new ReverseClipDrawable(new HalfColorDrawable(ResourceColors.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL));
        levelListDrawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(ResourceColors.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));

        return levelListDrawable;
    }

    private static Drawable createDotDrawable(int width, int height, int color)
    {
        ShapeDrawable dotDrawable = new ShapeDrawable(new OvalShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                // Centres a box of the intrinsic size inside the given bounds: for a horizontal
                // span of 0 to 100 and a width of 10, left is 45 and right is 55.
                left = left + (right - left - getIntrinsicWidth()) / 2;
                top = top + (bottom - top - getIntrinsicHeight()) / 2;
                right = left + getIntrinsicWidth();
                bottom = top + getIntrinsicHeight();
                super.setBounds(left, top, right, bottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };

        dotDrawable.getPaint().setColor(color);
        return dotDrawable;
    }

    public static class FirstSeekBarUnit extends SeekBarUnit
    {
        public FirstSeekBarUnit(View parent)
        {
            super(parent, R.id.seek_bar_unit_1);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit
    {
        public SecondSeekBarUnit(View parent)
        {
            super(parent, R.id.seek_bar_unit_2);
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit
    {
        public LooksSeekBarUnit(View parent)
        {
            super(parent, R.id.seek_bar_unit_looks);
        }
    }

    /**
     * Both title views must exist in the row; they are recoloured once here and keep that colour.
     */
    public static class DualTitleSeekBarUnit extends SeekBarUnit {
        private final TextView firstTitle;
        private final TextView secondTitle;

        public DualTitleSeekBarUnit(View parent, int seekBarUnitId, int titleColor) {
            super(parent, seekBarUnitId);

            firstTitle = (TextView) unitView.findViewById(R.id.firstTitle);
            secondTitle = (TextView) unitView.findViewById(R.id.secondTitle);
            firstTitle.setTextColor(titleColor);
            secondTitle.setTextColor(titleColor);
        }

        public void setTitles(String firstTitle, String secondTitle) {
            this.firstTitle.setText(firstTitle);
            this.secondTitle.setText(secondTitle);
        }

        public final void setContentDescriptions(String description1, String description2) {
            firstTitle.setContentDescription(description1);
            secondTitle.setContentDescription(description2);
        }
    }
    /**
     * A seek bar with a label at each end, both drawn in titleColor (-1 is white).
     */
    public static class TitledSeekBarUnit extends DualTitleSeekBarUnit {
        public TitledSeekBarUnit(View parent, int seekBarUnitId, int titleColor) {
            super(parent, seekBarUnitId, titleColor);
        }

        /**
         * setEndLabels and setLabels make the same call: low goes to the first title and high to
         * the second, and the two description setters pair their arguments the same way.
         */
        public void setEndLabels(String low, String high) {
            setTitles(low, high);
        }

        public void setLabels(String low, String high) {
            setTitles(low, high);
        }

        public void setEndDescriptions(String low, String high) {
            setContentDescriptions(low, high);
        }

        public void setLabelDescriptions(String low, String high) {
            setContentDescriptions(low, high);
        }
    }
}
