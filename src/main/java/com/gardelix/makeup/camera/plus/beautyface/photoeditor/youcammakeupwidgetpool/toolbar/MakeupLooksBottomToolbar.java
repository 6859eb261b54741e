/*
 * Drives the looks strip under the photo editor: a vertical layout with an intensity slider over a
 * horizontal list. The look lists load off the main thread, and a tap turns the chosen look into a
 * DataEditCenter setting that is sent to the Stylist for rendering. The applying flag is raised
 * before each apply and cleared by the callbacks, which also refresh the slider through
 * updatePanel. Views are created in onCreateView, wired in onViewCreated and dropped in
 * onDestroyView, so view access checks for null. Subscriptions and posted main-thread tasks are
 * tracked so they can be cancelled with the view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LookApplyHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LookEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Looks on a photo: the look list, its intensity slider, saving and favourites (long press). The
 * original photo is the first item.
 */
public class MakeupLooksBottomToolbar extends EditViewActivity.BaseFragment {
    private static final String TAG = "MakeupLooksBottomToolbar";
    /**
     * Midpoint of the 0 to 100 slider range set in onCreateView; every newly applied look starts
     * here.
     */
    private static final int DEFAULT_INTENSITY = 50;

    /** The look on the photo now, with its intensity. */
    DataEditCenter currentLookSetting = new DataEditCenter();
    /** The look as it comes, at full intensity; intensity changes start from it. */
    DataEditCenter originalLookSetting = new DataEditCenter();
    /** The edit state the last applied look produced. */
    DataEditCenter appliedEditState;
    /** The look the editor was opened with. */
    String initialLookGuid;
    /**
     * Replaced, not edited, from the adapter after each load or favourite change; onLookClicked
     * reads looks from it by position.
     */
    List<LookEntry> lookItems = new ArrayList<>();
    final FavoriteHint favoriteHint = new FavoriteHint();

    /**
     * Holds the list-load subscriptions. It is cleared in onDestroyView so a late result cannot
     * reach a destroyed view, and it can be reused afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs each task on the main thread by posting it through handler, so
     * removeCallbacksAndMessages in onDestroyView also drops tasks not yet run.
     */
    private final Executor executor = handler::post;
    private final PreviewController previewController = new PreviewController();
    private LooksImageAdapter adapter = new LooksImageAdapter();
    private RecyclerView recyclerView;
    private LookIntensitySeekBarUnit seekBarUnit;
    /**
     * True from the start of applyLook until a callback clears it; while it is true, taps are
     * ignored and the slider is disabled.
     */
    private boolean applying;
    /**
     * Reset to false whenever a new look is applied; other code sets it through setLookAdjusted.
     */
    private boolean lookAdjusted;

    /** Base callback of a stylist apply started by this toolbar. */
    class ApplyCallback extends FutureCallback2<Object> {
        @Override
        public void onSuccess(Object result) {
            onTaskApplied((BeautifierTaskInfo) result);
        }

        /**
         * Subclasses override this to use the task info. The base only ends the applying state and
         * shows the slider again, the same as a failure does.
         */
        public void onTaskApplied(BeautifierTaskInfo taskInfo) {
            setApplying(false);
            updatePanel(true);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.error(TAG, "apply look failed", t);
            setApplying(false);
            updatePanel(true);
        }
    }

    /** Persisted "the favourite hint was shown" flag. */
    static final class FavoriteHint {
        private static final String KEY = "LOOK_FAVORITE_HINT_SHOWN";

        private SharedPreferences preferences() {
            // The preferences file is named after TAG and private to the app; apply() writes it in
            // the background.
            return Globals.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }

        boolean isHintShown() {
            return preferences().getBoolean(KEY, false);
        }

        void setHintShown(boolean shown) {
            preferences().edit().putBoolean(KEY, shown).apply();
        }
    }

    /** Keeps the preview setting of the applied look (accessories drawn over the photo). */
    static final class PreviewController {
        /**
         * Only the last value passed to apply is kept; this class draws nothing.
         */
        private Object previewSetting;

        void apply(Object previewSetting) {
            this.previewSetting = previewSetting;
        }

        Object getPreviewSetting() {
            return previewSetting;
        }
    }

    public static int getDefaultIntensity() {
        return DEFAULT_INTENSITY;
    }

    static void logFavoriteUse(String lookGuid, YMKApplyBaseEvent.FavoriteUse favoriteUse) {
        // Both values go into static fields of the event class, so they describe the last call
        // only.
        YMKApplyBaseEvent.setLookGuid(lookGuid);
        YMKApplyBaseEvent.setFavoriteUse(favoriteUse);
    }

    public void setInitialLookGuid(String lookGuid) {
        initialLookGuid = lookGuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // The ids come from the shared resources; the seek bar unit is built over this root view
        // in onViewCreated.
        LinearLayout unit = new LinearLayout(context);
        unit.setId(R.id.seek_bar_unit_looks);
        unit.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setId(R.id.seekbarTitleText);
        unit.addView(title);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setId(R.id.unitSeekBar);
        seekBar.setMax(100);
        // Zero width with weight 1 lets the seek bar take all the space left between the title and
        // the progress text.
        unit.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView progress = new TextView(context);
        progress.setId(R.id.seekbarProgressText);
        // Invisible rather than gone, so it keeps its space in the row.
        progress.setVisibility(View.INVISIBLE);
        unit.addView(progress);
        root.addView(unit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(Color.WHITE);
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The unit must exist before reloadLooks and updatePanel run, since both skip slider work
        // while it is null.
        seekBarUnit = new LookIntensitySeekBarUnit(this, view);
        seekBarUnit.setProgress(DEFAULT_INTENSITY);
        adapter.setOnItemTouchListener(new LookItemTouchListener(this));
        reloadLooks(true);
        updatePanel(true);
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        // Removes pending hint dismissals and executor tasks; recyclerView and seekBarUnit are
        // nulled so late callbacks find no view.
        handler.removeCallbacksAndMessages(null);
        recyclerView = null;
        seekBarUnit = null;
        super.onDestroyView();
    }

    LooksImageAdapter getAdapter() {
        return adapter;
    }

    Executor getExecutor() {
        return executor;
    }

    PreviewController getPreviewController() {
        return previewController;
    }

    LooksImageAdapter.Mode getMode() {
        return adapter.getMode();
    }

    public void setMode(LooksImageAdapter.Mode mode) {
        if (adapter.getMode() != mode) {
            adapter.setMode(mode);
            reloadLooks(true);
        }
    }

    void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /** The slider works while a look (not the original photo) is on the photo and no apply runs. */
    boolean isIntensityAdjustable() {
        return !applying && adapter.getSelectedPosition() > 0;
    }

    public boolean isLookAdjusted() {
        return lookAdjusted;
    }

    void setLookAdjusted(boolean adjusted) {
        lookAdjusted = adjusted;
    }

    void setApplying(boolean applying) {
        this.applying = applying;
        // May run from apply callbacks after the view is gone, hence the null check; the flag is
        // stored either way.
        if (seekBarUnit != null) {
            seekBarUnit.setEnabled(!applying);
        }
    }

    /** Reads the looks again; with keepSelection the selected look stays selected. */
    void reloadLooks(boolean keepSelection) {
        // The lists are read on an io thread and delivered on the main thread; a failure is only
        // logged and leaves the old lists.
        addDisposable(adapter.loadLookLists(keepSelection)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lists -> {
                    adapter.setLookLists(lists);
                    // Read back from the adapter after setLookLists so positions in lookItems
                    // match the list shown.
                    lookItems = adapter.getLooks();
                    updatePanel(true);
                }, error -> Log.error(TAG, "reloadLooks", error)));
    }

    public void reloadLookList() {
        reloadLooks(true);
    }

    void exitEditMode() {
        adapter.setEditMode(false);
        updatePanel(true);
    }

    void updateFavoriteState() {
        lookItems = adapter.getLooks();
        adapter.refresh();
    }

    /** Shows the intensity slider when a look can be adjusted. */
    void updatePanel(boolean showSlider) {
        if (seekBarUnit != null) {
            // INVISIBLE keeps the slider's space. For example, with showSlider true, edit mode off
            // and position 3 selected it shows; with position 0, the original photo, it hides.
            seekBarUnit.setVisibilityState(showSlider && !adapter.isEditMode() && adapter.getSelectedPosition() > 0 ? View.VISIBLE : View.INVISIBLE);
            seekBarUnit.setEnabled(seekBarUnit.isAdjustable());
        }
    }

    void scrollToSelected(boolean smooth) {
        if (recyclerView == null) {
            return;
        }
        int position = adapter.getSelectedPosition();
        if (smooth) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    /** A small bubble over the look telling that a long press makes it a favourite. */
    void showFavoriteHint(int position) {
        // findViewHolderForAdapterPosition gives null when the item is not laid out, for example
        // when it is scrolled off, and then no bubble is shown.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder == null || !ActivityUtils.isAlive(getActivity())) {
            return;
        }
        TextView bubble = new TextView(getActivity());
        bubble.setText("\u2665");
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xCC000000);
        final PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(holder.itemView);
        // The bubble closes itself after 2000 ms.
        handler.postDelayed(popup::dismiss, 2000L);
    }

    void onLookClicked(View view, int position) {
        if (applying || position < 0 || adapter.isEditMode()) {
            return;
        }
        LookEntry look = LooksImageAdapter.getLook(lookItems, position);
        // Tapping the look already selected does nothing, so it is not applied twice.
        if (look == null || position == adapter.getSelectedPosition()) {
            return;
        }
        YMKPrimitiveData.LookPrimitive data = look.getData();
        if (data.isLocked()) {
            return;
        }
        // Selection moves before the apply starts, so the adapter already reports the new position
        // while the setting loads.
        adapter.setSelectedPosition(position);
        applyLook(look.getGuid(), null, true);
    }

    void onLookInfoLoaded(YMKPrimitiveData.LookPrimitive look) {
        // A negative index means the guid is not listed, and the selection is left as it is.
        int position = adapter.indexOf(look.getGuid());
        if (position >= 0 && position != adapter.getSelectedPosition()) {
            adapter.setSelectedPosition(position);
        }
        updatePanel(true);
    }

    /**
     * Puts a look on the photo at the default intensity. presetState, when given, is the look's
     * setting already built; the original photo takes an empty setting.
     */
    void applyLook(final String lookGuid, DataEditCenter presetState, final boolean fromUser) {
        ListenableFuture<DataEditCenter> future;
        // There are three sources, in order: a given preset, an empty setting for the original
        // photo, or an asynchronous load of the look's setting.
        if (presetState != null) {
            future = Futures.immediateFuture(presetState);
        } else if (LooksImageAdapter.ORIGINAL_LOOK_GUID.equals(lookGuid)) {
            future = Futures.immediateFuture(new DataEditCenter());
        } else {
            future = LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
        }
        // Raised before the callback is registered, so taps made while the setting loads are
        // ignored.
        setApplying(true);
        // The fragment and activity checks are combined and wrap the callback, tying it to both.
        ActivityUtils.PermissionResult alive = PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()));
        FutureUtils.addCallback(future, PermissionChecker.wrap(alive, new FutureCallback2<DataEditCenter>() {
            @Override
            public void onSuccess(DataEditCenter setting) {
                originalLookSetting = setting;
                // Both fields point to the same object here.
                currentLookSetting = setting;
                lookAdjusted = false;
                if (seekBarUnit != null) {
                    seekBarUnit.setProgress(DEFAULT_INTENSITY);
                }
                // Only user taps record the look guid for the apply event.
                if (fromUser) {
                    YMKApplyBaseEvent.setLookGuid(lookGuid);
                }
                // The first render of a new look asks for high quality.
                BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().enableHighQuality().enableLook().build();
                Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(setting, taskInfo).build();
                // Rendering is queued on the Stylist singleton; LookAppliedCallback gets the
                // result together with the setting and guid.
                FutureUtils.addCallback(Stylist.getInstance().apply(task), new LookAppliedCallback(MakeupLooksBottomToolbar.this, setting, lookGuid));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error(TAG, "applyLook " + lookGuid, t);
                // Loading the setting failed, so applying ends here and the slider returns; the
                // selection set by onLookClicked stays.
                setApplying(false);
                updatePanel(true);
            }
        }));
    }
}
