/*
 * Adapts a list of pattern items to RecyclerView rows and lets a row download its pattern in
 * place, with progress shown on that row while the download runs. The constructor installs one
 * shared trigger. A tap on a row's download button reaches that trigger through
 * FragmentViewHolder; it checks the network, offers a retry dialog when offline, and otherwise
 * calls startDownload. Each download is followed by a DownloadCallback, which finds the row again
 * by item key, updates its progress bar and, on completion, asks the hosting fragment to apply the
 * pattern if it is the download the user started last. onBindViewHolder also picks up downloads
 * that are already running, and the fragment must be a DisposableHost for any download to be
 * followed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.content.DialogInterface;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.DisposableHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.pf.common.checks.Checks;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ActivityUtils.PermissionResult;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateData;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import w.dialogs.AlertDialog;

/**
 * Results this adapter subscribes to are observed on the Android main thread before they touch
 * pendingDownloadKey, followedDownloads or the rows.
 */
@UiThread
public abstract class CommonPanelItems<ITEM extends CommonPanelItems.PatternItem, VH extends CommonPanelItems.FragmentViewHolder> extends BaseItemAdapter<ITEM, VH> {
    /**
     * Held weakly so the adapter does not keep the fragment alive; once cleared, attachDisposable
     * throws and a completed download no longer applies its pattern.
     */
    private final WeakReference<Fragment> fragmentRef;
    /**
     * Held weakly; once cleared, DownloadCallback.findViewHolder returns null and progress updates
     * on rows are skipped.
     */
    private final WeakReference<RecyclerView> recyclerRef;
    // Key of the item whose download the user started; that item is applied once its download completes.
    @Nullable
    private String pendingDownloadKey;
    // Per key, the subscription through which this adapter follows that item's download; a row bound
    // again while it runs is not subscribed a second time.
    private final Map<String, Disposable> followedDownloads = new HashMap<>();

    /**
     * The trigger built in setupInplaceDownload; onBindViewHolder hands it to each row whose
     * pattern is enabled, while disabled rows get DEFAULT and so lose the button.
     */
    private InplaceDownloadTrigger trigger = InplaceDownloadTrigger.DEFAULT;

    /**
     * Row layout; to get an in-place download button it has to contain the views
     * FragmentViewHolder looks up by id.
     */
    protected abstract int getItemLayoutRes();

    /** The view type of the pattern rows; adapters that put a "none" row first override it. */
    protected int getPatternViewType() {
        return 0;
    }

    /**
     * Implemented by a hosting fragment that wants a pattern applied once its in-place download
     * completes; DownloadCallback.onComplete calls applyPattern with the callback's position only
     * when isReady returns true.
     */
    public interface InplaceDownloadable {
        boolean isReady();

        void applyPattern(int position);
    }

    public interface InplaceDownloadTrigger {
        // Does nothing; a holder with this trigger hides its in-place download button.
        static InplaceDownloadTrigger DEFAULT = viewHolder -> ignore(viewHolder);

        /**
         * Called from a row's download button with that row's holder; the adapter's own trigger
         * returns false in every case, and the holder ignores the result.
         */
        boolean onTrigger(FragmentViewHolder viewHolder);

        static boolean ignore(FragmentViewHolder viewHolder) {
            return false;
        }
    }

    public static class FragmentViewHolder extends BaseItemAdapter.BaseViewHolder {
        /**
         * The in-place download views may be absent from the layout; setProgressVisible and
         * setTrigger check for that before touching them.
         */
        private final ProgressBar progressBar;
        private final View progressContainer;
        private final View buttonView;
        final View markerView;
        private InplaceDownloadTrigger trigger = InplaceDownloadTrigger.DEFAULT;

        /**
         * Looks the views up once per holder; without a button view no click listener is set, so
         * the trigger can never fire for that layout.
         */
        public FragmentViewHolder(View viewHolder) {
            super(viewHolder);
            buttonView = findView(R.id.item_inplace_download_button);
            progressContainer = findView(R.id.inplace_download_progress_container);
            progressBar = (ProgressBar) findView(R.id.inplace_download_progress);
            if (buttonView != null) {
                buttonView.setOnClickListener(wrapClickListener(this::onButtonClick));
            } else {
                Log.info("BasePatternAdapter", "if you want in-place download, please include item_inplace_download.xml in your item layout.");
            }
            markerView = findView(R.id.colorPickerAdjustMarker);
        }

        /**
         * Takes a percentage; callers convert a download fraction first, so 0.42 arrives here as
         * 42.
         */
        public final void setProgress(int value) {
            progressBar.setProgress(value);
        }

        /** The pattern's thumbnail in the row's image view, when the layout has one. */
        public void bindPattern(@NonNull SkuUnit.Pattern2 pattern) {
            setThumbnail(pattern.getData().getThumbnail());
        }

        /** The placeholder shows until the thumbnail loads, and stays without one (no path, or a file that fails to load). */
        public void setThumbnail(String path) {
            ImageView thumbnail = findView(R.id.panel_beautify_template_button_image);
            if (thumbnail != null) {
                Glide.with(thumbnail).load(path).apply(new RequestOptions().placeholder(R.drawable.placeholder_thumbnail)
                        .error(R.drawable.placeholder_thumbnail)).into(thumbnail);
            }
        }

        /** The row's label (R.id.itemName), when the layout has one. */
        public void setDisplayText(CharSequence text) {
            TextView label = findView(R.id.itemName);
            if (label != null) {
                label.setText(text);
            }
        }

        /** The row names the SKU its pattern belongs to. */
        public void bind(@NonNull SkuMetadata sku) {
            setDisplayText(sku.getDisplayName());
        }

        public void setContentDescription(String description) {
            itemView.setContentDescription(description);
        }

        /** The colour picked for this pattern marks the row; 0 (nothing picked) hides the mark. */
        public void setColor(int color) {
            if (markerView != null) {
                setMarkerVisible(color != 0);
                if (color != 0) {
                    markerView.setBackgroundColor(color);
                }
            }
        }

        protected void setMarkerVisible(boolean visible) {
            if (markerView != null) {
                markerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the button's space, so a row's layout does not shift
         * when its button hides.
         */
        final void setButtonVisible(boolean visible) {
            buttonView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Also INVISIBLE rather than GONE, so showing and hiding progress does not move the rest
         * of the row.
         */
        void setProgressVisible(boolean visible) {
            if (progressContainer != null) {
                progressContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * A null trigger becomes DEFAULT, and the button shows only for a non-default trigger, so
         * handing DEFAULT to a holder is how a row hides its download button.
         */
        void setTrigger(@Nullable InplaceDownloadTrigger trigger) {
            this.trigger = orDefault(trigger);
            if (buttonView != null) {
                setButtonVisible(!isDefault(this.trigger));
            }
        }

        private void onButtonClick(@NonNull View button) {
            trigger.onTrigger(this);
        }
    }

    public static class PatternItem extends BaseItemAdapter.BaseItem {
        /**
         * Shared item backed by SkuUnit.Pattern2.DEFAULT.
         */
        public static final PatternItem EMPTY = new PatternItem();

        protected final SkuUnit.Pattern2 pattern;

        public PatternItem() {
            this(SkuUnit.Pattern2.DEFAULT);
        }

        /**
         * Copies the pattern's primitive data into the base item, with an empty TemplateData used
         * when the primitive has none, so this constructor never passes null template data on.
         */
        public PatternItem(@NonNull SkuUnit.Pattern2 pattern) {
            super(
                pattern.getVariantId(),
                null != pattern.getPrimitive().getTemplateData() ? pattern.getPrimitive().getTemplateData() : new TemplateData(),
                pattern.getPrimitive().getName(),
                pattern.getPrimitive().getThumbnail(),
                pattern.getPrimitive().isNew(),
                pattern.getPrimitive().getType()
            );

            this.pattern = pattern;
        }

        public SkuUnit.Pattern2 getPattern() {
            return pattern;
        }

        /** In consultation mode each pattern item stands for a brand. */
        public SkuUnit.Pattern2 getBrand() {
            return pattern;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuItem() {
            return getPattern();
        }

        /**
         * Final, so every subclass also clears this key's item flag in PanelDataCenter after the
         * base refresh.
         */
        @CallSuper
        @Override
        public final void refresh() {
            super.refresh();

            PanelDataCenter.setItemFlag(getKey(), false);
        }

        /** The pattern's id (same as the key). */
        public String getGuid() {
            return getKey();
        }

        public String getId() {
            return getKey();
        }

        /** Same as getId. */
        public String getPatternId() {
            return getKey();
        }

        /** Same as getId. */
        public String getPatternGuid() {
            return getKey();
        }

        /** The pattern id; the original eyebrow row is "Eyebrow_general". */
        public String getCategory() {
            return getKey();
        }

        public String getDisplayText() {
            return getName();
        }

        /** Patterns the user downloaded can be deleted again. */
        public boolean isDeletable() {
            return pattern.getData().getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        /** A colour was picked for this pattern with the colour picker. */
        public boolean isColoring() {
            // Uses the same lookup as the row marker in onBindViewHolder, so a colour int of 0
            // counts as nothing picked here too.
            return ColorPickerHelper.getInstance().toColorInt(pattern.getSkuGuid(), pattern.getId()) != 0;
        }

        /**
         * Rows whose pattern is disabled get no download trigger, and a download running for them
         * is not followed in onBindViewHolder.
         */
        boolean isPatternEnabled() {
            return pattern.getPrimitive().isEnabled();
        }
    }

    /**
     * The activity is taken from the fragment here, so the fragment has to be attached by then;
     * the trigger is installed before any row binds.
     */
    public CommonPanelItems(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView, @NonNull List<? extends HolderTypeFactory.PaletteViewType<VH>> items) {
        super(Checks.checkActivity(fragment.getActivity()), items);

        this.fragmentRef = new WeakReference<>(fragment);
        this.recyclerRef = new WeakReference<>(recyclerView);

        setupInplaceDownload();
    }

    /**
     * Ties a download's subscription to the fragment's lifetime; a fragment that is not a
     * DisposableHost, including one the weak reference has already dropped, makes this throw
     * IllegalArgumentException.
     */
    private void attachDisposable(Disposable disposable) {
        Fragment fragment = fragmentRef.get();

        if (!(fragment instanceof DisposableHost)) {
            throw new IllegalArgumentException("Panel should implement interface BaseActivityDisposable!");
        } else {
            ((DisposableHost)fragment).addDisposable(disposable);
        }
    }

    /**
     * The trigger reads the tapped row's position at tap time and, for a position outside the
     * list, logs an error instead of downloading.
     */
    private void setupInplaceDownload() {
        setTrigger(new InplaceDownloadTrigger() {
            private int position;
            private String key;

            @Override
            public boolean onTrigger(FragmentViewHolder viewHolder) {
                position = viewHolder.getPosition();
                if (!isValidPosition(position)) {
                    Log.error("BasePatternAdapter", "bindInplaceDownload#onTrigger", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                    return false;
                }

                key = getItem3(position).getKey();
                startDownloadOrPrompt(viewHolder);
                return false;
            }

            // Offline, the user gets a dialog whose retry runs this same check again, so retries
            // repeat until the network is available or the user cancels.
            private void startDownloadOrPrompt(@NonNull FragmentViewHolder vh) {
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    startDownload(vh);
                } else {
                    int pos = vh.getPosition();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.withDefaultStyle().setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.more_retry, (d, w) -> retryDownload(pos, vh, d, w))
                            .setNegativeButton(R.string.dialog_Cancel, null)
                            .show();
                }
            }

            // The position is captured when the dialog opens; if the holder has since been rebound
            // to another position, the retry does nothing, so it never downloads a different item.
            private void retryDownload(int pos, @NonNull FragmentViewHolder fromVH, DialogInterface dialogInterface, int i) {
                if (pos == fromVH.getPosition()) {
                    startDownloadOrPrompt(fromVH);
                }
            }
        });
    }

    /**
     * Records the item as pending before subscribing, so its callback's onComplete can tell this
     * is the download to apply; completion and failure are observed on the main thread.
     */
    private void startDownload(@NonNull FragmentViewHolder vh) {
        ITEM item = getItem3(vh.getPosition());
        vh.setProgressVisible(true);

        // The callback is built before the download starts; its constructor already shows the
        // button and an empty, visible progress bar.
        DownloadCallback callback = new DownloadCallback(vh.getPosition());
        pendingDownloadKey = item.getKey();
        Single<NetworkResult> download = DownloadHelper.download(item.getKey(), (NetworkProgress result) -> {
            handleResult(callback, result);
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        // onSubscribe stores this subscription under the item's key, so binding the row again does
        // not follow the same download a second time.
        callback.onSubscribe(download.subscribe((NetworkResult result) -> {
            handleComplete(callback, result);
        }, callback::onError));
    }

    private void handleResult(DownloadCallback callback, NetworkProgress result) throws Exception {
        // Passes the listener's progress fraction straight to the callback, which scales it to a
        // percentage.
        callback.onProgress(result.getProgress());
    }

    private void handleComplete(DownloadCallback callback, NetworkResult result) throws Exception {
        // The network result itself is not used; completion alone is reported to the callback.
        callback.onComplete();
    }

    @CallSuper
    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);

        final ITEM item = getItem3(position);
        // Only enabled patterns get the download trigger and have their running downloads followed
        // from here.
        if (item.isPatternEnabled()) {
            holder.setTrigger(getTrigger());
            // A download already running for this key that this adapter does not follow yet, for
            // example one started from another list, is followed from here.
            boolean isDownloading = DownloadHelper.isDownloading(item.getKey());
            Disposable followed = followedDownloads.get(item.getKey());
            // A disposed subscription counts as not followed, so a later download for the same key
            // can be picked up again when the row binds.
            if (isDownloading && (followed == null || followed.isDisposed())) {
                NetworkTask task = DownloadTasks.find(DownloadKey.GuidKey.of(item.getKey()));
                DownloadHelper.Callback callback = new DownloadCallback(position);
                // With no task found, the helper's callback registration takes over from 0; with a
                // task, the bar starts at its current fraction, e.g. 0.375 becomes 37 because the
                // int cast truncates.
                if (task == null) {
                    holder.setProgress(0);
                    DownloadHelper.registerCallback(item.getKey(), callback);
                } else {
                    holder.setProgress((int)(task.getProgress() * 100));
                    // The scheduler carries only the progress; the end comes on the download's thread.
                    Single<NetworkResult> download = task.toSingle((NetworkProgress result) -> {
                        CommonPanelItems.reportProgress(callback, result);
                    }, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                    callback.onSubscribe(download.subscribe((NetworkResult result) -> {
                        CommonPanelItems.reportComplete(callback, result);
                    }, callback::onError));
                }
            }

            // The progress views show exactly when the helper reports the key as downloading,
            // whether or not this adapter started that download.
            holder.setProgressVisible(isDownloading);
        } else {
            // Disabled patterns get DEFAULT, which hides the download button through
            // FragmentViewHolder.setTrigger.
            holder.setTrigger(InplaceDownloadTrigger.DEFAULT);
        }

        final SkuUnit.Pattern2 pattern = item.getPattern();

        String shadeLabel = ConsultationModeUnit.getShadeLabel(pattern);

        // Without a shade label the description numbers rows from 1: position 2 gives the pattern
        // string, a space and 3; the button string is then appended with no separator.
        StringBuilder sb = new StringBuilder(EmptyChecker.isEmpty(shadeLabel) ?
                (Globals.getAppContext().getString(R.string.accessibility_pattern) + " " + (position + 1)) : shadeLabel);
        sb.append(Globals.getAppContext().getString(R.string.accessibility_button));
        holder.setContentDescription(sb.toString());

        // A colour int of 0 from the picker means nothing picked, and setColor hides the marker
        // for it.
        holder.setColor(
                ColorPickerHelper.getInstance().toColorInt(
                        pattern.getSkuGuid(),
                        pattern.getId()));


    }

    /**
     * Static counterparts of handleResult and handleComplete, used when following a task found in
     * onBindViewHolder.
     */
    private static void reportProgress(DownloadHelper.Callback callback, NetworkProgress result) throws Exception {
        callback.onProgress(result.getProgress());
    }

    private static void reportComplete(DownloadHelper.Callback callback, NetworkResult result) throws Exception {
        callback.onComplete();
    }

    /**
     * Follows one item's download and reflects it on that item's row. The position it was created
     * with is used for notifyItemChanged and applyPattern, but the row for progress updates is
     * found by the item's key, so those reach the row wherever the item now sits.
     */
    class DownloadCallback implements DownloadHelper.Callback {
        private final int position;
        private final ITEM item;
        /**
         * Progress and progress visibility reach the row only while permission.pass() holds;
         * button visibility is set without this check.
         */
        private final PermissionResult permission;

        /**
         * The item at pos is captured at creation, so later changes to the list do not change
         * which key this callback tracks.
         */
        DownloadCallback(int pos) {
            this.permission = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment((Fragment)fragmentRef.get()));
            this.position = pos;
            this.item = getItem3(pos);
            this.setButtonVisible(true);
            this.setProgress(0);
            this.setProgressVisible(true);
        }

        @Override
        public void onProgress(double value) {
            this.setProgress((int)(value * 100));
        }

        @Override
        public void onComplete() {
            // The rebind this requests sets the row's progress visibility from the helper's
            // current download state.
            notifyItemChanged(this.position);
            Fragment fragment = (Fragment)fragmentRef.get();
            // Only the download the user started last is applied, and only for a host that
            // implements InplaceDownloadable; a newer download or onMoreClicked replaces or clears
            // pendingDownloadKey and so stops it. A host that is not ready skips applying, but the
            // key is still cleared.
            if (this.item.getKey() != null && this.item.getKey().equals(pendingDownloadKey) && fragment instanceof CommonPanelItems.InplaceDownloadable) {
                CommonPanelItems.InplaceDownloadable panel = (InplaceDownloadable)fragment;
                if (panel.isReady()) {
                    panel.applyPattern(this.position);
                }

                pendingDownloadKey = null;
            }

        }

        @Override
        public void onError(Throwable throwable) {
            // Only a failure of the pending download clears pendingDownloadKey, while every
            // failure shows the network dialog.
            this.setProgress(0);
            this.setProgressVisible(false);
            if (this.item.getKey() != null && this.item.getKey().equals(pendingDownloadKey)) {
                pendingDownloadKey = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.withDefaultStyle().setPositiveButton(R.string.dialog_Ok).setMessage(R.string.network_not_available).show();
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // Replaces any earlier subscription stored for the same key, then hands this one to
            // the fragment so it is disposed with the fragment.
            followedDownloads.put(this.item.getKey(), disposable);
            CommonPanelItems.this.attachDisposable(disposable);
        }

        private void setProgress(int value) {
            VH viewHolder = this.findViewHolder();
            if (viewHolder != null && permission.pass()) {
                viewHolder.setProgress(value);
            }

        }

        private void setProgressVisible(boolean visible) {
            VH viewHolder = this.findViewHolder();
            if (viewHolder != null && permission.pass()) {
                viewHolder.setProgressVisible(visible);
            }

        }

        private void setButtonVisible(boolean visible) {
            VH viewHolder = this.findViewHolder();
            if (viewHolder != null) {
                viewHolder.setButtonVisible(visible);
            }

        }

        @Nullable
        private VH findViewHolder() {
            RecyclerView recyclerView = (RecyclerView)recyclerRef.get();
            String key = this.item.getKey();
            return null == recyclerView ? null : (VH)recyclerView.findViewHolderForAdapterPosition(indexOfKey(key));
        }
    }

    /**
     * The user left for the store: a download started in place no longer applies its pattern when
     * it completes.
     */
    public final void onMoreClicked() {
        pendingDownloadKey = null;
    }

    /** The position of the item with this key, or -1. */
    public final int indexOfKey(String key) {
        // Linear scan over all items; a null key matches nothing, and with duplicate keys the
        // first index wins, e.g. keys [a, b, b] give 1 for b.
        for (int i = 0; i < getItemCount(); i++) {
            if (key != null && key.equals(getItem3(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private void setTrigger(@NonNull InplaceDownloadTrigger trigger) {
        this.trigger = orDefault(trigger);
    }

    private InplaceDownloadTrigger getTrigger() {
        return trigger;
    }

    /**
     * Turns a missing trigger into DEFAULT, so neither the adapter nor a holder stores null.
     */
    private static InplaceDownloadTrigger orDefault(@Nullable InplaceDownloadTrigger trigger) {
        return trigger == null ? InplaceDownloadTrigger.DEFAULT : trigger;
    }

    /**
     * Identity check against the shared DEFAULT instance; another trigger that also does nothing
     * still counts as non-default and shows the button.
     */
    private static boolean isDefault(@Nullable InplaceDownloadTrigger trigger) {
        return trigger == null || trigger == InplaceDownloadTrigger.DEFAULT;
    }
}
