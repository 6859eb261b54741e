/*
 * Wires SKU item adapters to actions. bindPanel installs four callbacks on a widget: more info,
 * purchase, free sample and beauty circle. Each one finds the tapped item, logs an event through
 * the panel's event listener, runs an optional after-action, and then, if the network or quick
 * launch is ready, hands the item to the SkuPurchaseHandler picked at construction.
 * bindPanelWithListener instead routes item taps, dismissals and deletions to a SkuItemListener,
 * which shows a barrier, and deletes downloaded SKUs after an optional confirmation. One
 * PassChecker gates both the logging and the actions. The many bind, wrap and attach methods only
 * forward to these two.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.SkuQrCodeActionHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter.BaseItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.OnTriggerListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.TriggerEvent;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures.EventFeature;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.net.URI;

import w.BarrierView;
import w.dialogs.AlertDialog;

public class SkuItemBinder {
    /**
     * Read on every callback call rather than captured at bind time, so replacing it also changes
     * the behaviour of widgets that were bound earlier.
     */
    private PassChecker passChecker = PassChecker.ALWAYS;
    private final SkuPanel panel;
    /**
     * Not null after construction: both constructors end with either a given non-null handler or
     * one created by initPurchaseHandler.
     */
    private SkuPurchaseHandler purchaseHandler;

    /**
     * Gate checked before each logging call and each action; when it returns false, the
     * after-action still runs and the offline dialog can still appear, but nothing is logged or
     * opened.
     */
    public interface PassChecker {
        public static final PassChecker ALWAYS = () -> true;

        boolean pass();
    }

    /**
     * Base for the four action listeners. Subclasses supply the logging step (onSelectedWithEvent)
     * and the action (onSelected), and the final onTrigger fixes the order: log, after-action,
     * network check, action.
     */
    public static abstract class SkuItemBinderCallback implements OnTriggerListener {
        private Runnable afterAction;
        private final Activity activity;
        private final ItemSubType subType;
        private final BaseItemAdapter<?, ?> widget;

        protected abstract void onSelected(SkuItem<?> skuItem);

        protected abstract void onSelectedWithEvent(SkuItem<?> skuItem, EventFeature eventFeature);

        public SkuItemBinderCallback(Activity activity, BaseItemAdapter<?, ?> deviceOrientation, ItemSubType itemSubType) {
            this.activity = activity;
            this.widget = deviceOrientation;
            this.subType = itemSubType;
        }

        @Override
        public final boolean onTrigger(TriggerEvent triggerEvent) {
            // Position -1 means there is no item, so the trigger is reported as unhandled; every
            // other path returns true even when nothing is done.
            if (triggerEvent.getPosition() == -1) {
                return false;
            }
            SkuItem<?> skuItem = getSkuItem(triggerEvent);
            EventFeature eventFeature = getEventFeature(triggerEvent);
            // Web-shop items bypass the getSkuInfo check and proceed even without SKU info; every
            // other item is acted on only when isSkuItemPresent passes.
            if (skuItem.isShoppingAvailable() && skuItem.isWebShop()) {
                handleSelection(skuItem, eventFeature);
                return true;
            }
            if (SkuItemBinderCallback.isSkuItemPresent(skuItem)) {
                handleSelection(skuItem, eventFeature);
            }
            return true;
        }

        /**
         * Logging and the after-action happen before the network check, so they run even if the
         * user later cancels the offline dialog.
         */
        private void handleSelection(SkuItem<?> skuItem, EventFeature eventFeature) {
            onSelectedWithEvent(skuItem, eventFeature);
            runAfterAction();
            checkNetworkThenRun(skuItem);
        }

        void setAfterAction(Runnable runnable) {
            this.afterAction = runnable;
        }

        private void runAfterAction() {
            Runnable runnable = this.afterAction;
            if (runnable != null) {
                runnable.run();
            }
        }

        /**
         * Logs with a fresh Throwable so the stack of this lookup is recorded, then returns false
         * so the tap is dropped.
         */
        private static boolean isSkuItemPresent(SkuItem<?> skuItem) {
            if (skuItem.getSkuInfo() != null) {
                return true;
            }
            Log.error("ItemActionUnit", "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + skuItem.getSkuGuid(), new Throwable("Sku item is null."));
            return false;
        }

        /**
         * Quick-launch readiness counts as being online. Otherwise Retry re-runs this same check
         * and may show the dialog again as often as the user retries, while Cancel just closes it,
         * and onSelected is not reached.
         */
        private void checkNetworkThenRun(SkuItem<?> skuItem) {
            if (YMKNetworkAPI.isNetworkAvailable() || ConsultationModeUnit.isQuickLaunchReady()) {
                onSelected(skuItem);
            } else {
                new AlertDialog.Builder(this.activity).withDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.more_retry, (dialog, which) -> onRetry(skuItem, dialog, which)).setNegativeButton(R.string.dialog_Cancel, null).setDebugInfo(ConsultationModeUnit.getCurrentBrand().getDebugInfo()).show();
            }
        }

        private void onRetry(SkuItem<?> skuItem, DialogInterface dialogInterface, int which) {
            checkNetworkThenRun(skuItem);
        }

        private SkuItem<?> getSkuItem(TriggerEvent triggerEvent) {
            // The adapter item at the position is cast to BaseItem, so the widget must hold
            // BaseItem entries or a ClassCastException follows.
            return ((BaseItem) this.widget.getItem3(triggerEvent.getPosition())).getSkuItem();
        }

        private EventFeature getEventFeature(TriggerEvent triggerEvent) {
            BeautyMode beautyMode = ((BaseItem) this.widget.getItem3(triggerEvent.getPosition())).getBeautyMode();
            // Only for FACE_CONTOUR and EYE_LASHES does a bound subtype take over: EYE_LASHES with
            // a subtype returns subType.getEventFeature(), EYE_LASHES with a null subtype or any
            // other mode returns the mode's own feature.
            if ((beautyMode == BeautyMode.FACE_CONTOUR || beautyMode == BeautyMode.EYE_LASHES) && this.subType != null) {
                return this.subType.getEventFeature();
            }
            return beautyMode.getEventFeature();
        }
    }

    /**
     * Delete handler installed by bindPanelWithListener; it is an inner class so it can call the
     * binder's shouldUseLocalSource and onDeleteCompleted hooks.
     */
    private final class ItemDeleteTrigger<T extends BaseItemAdapter<?, ?>> implements OnTriggerListener {
        final SkuItemListener listener;
        final T widget;

        private ItemDeleteTrigger(T widget, SkuItemListener skuItemListener) {
            this.widget = widget;
            this.listener = skuItemListener;
        }

        /**
         * After the row is gone, a remaining selection that is not locked is dismissed through the
         * listener and then cleared.
         */
        private void deleteSku(String skuGuid) {
            removeSkuFromPanel(skuGuid);
            if (this.widget.hasSelection() && !this.widget.isLocked()) {
                this.listener.onDismiss();
                this.widget.clearSelection();
            }
        }

        /**
         * Moves the selection so it keeps pointing at the same row after removal. For example,
         * selected 5 and deleting 2 gives 4; deleting the selected 3 itself gives 2; selected 0
         * and deleting 0 gives -1, which is clamped to 0. With no selection (-1) the selection is
         * reset instead. The database delete runs asynchronously and is only logged, while the
         * adapter row is removed at once.
         */
        private void removeSkuFromPanel(String skuGuid) {
            int selectedIndex = this.widget.getSelectedIndex();
            int indexOf = this.widget.indexOfSku(skuGuid);
            // Taken before selectedIndex is shifted below, so it compares the original positions.
            boolean wasSelected = selectedIndex == indexOf;
            if (selectedIndex == -1) {
                this.widget.resetSelection();
            } else {
                if (indexOf >= 0 && selectedIndex >= indexOf) {
                    selectedIndex--;
                }
                BaseItemAdapter deviceOrientation = this.widget;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                deviceOrientation.setSelectedPosition(selectedIndex);
            }
            PanelDataCenter.deleteSku(SkuItemBinder.this.shouldUseLocalSource(), skuGuid).subscribe(deleted -> Log.debug("ItemActionUnit", "deleteFromDb " + skuGuid + ": " + deleted), RxSchedulers.ERROR_CONSUMER);
            onItemDeleted(indexOf, wasSelected, skuGuid);
        }

        /**
         * Removes the row at its pre-deletion index and then notifies the binder's
         * onDeleteCompleted hook; being protected, it can be overridden to change both steps.
         */
        protected void onItemDeleted(int position, boolean wasSelected, String skuGuid) {
            this.widget.removeItem(position);
            Log.debug("OnItemDeleted", " deletePosition: " + position);
            SkuItemBinder.this.onDeleteCompleted(wasSelected, skuGuid);
        }

        @Override
        public boolean onTrigger(TriggerEvent triggerEvent) {
            // Looks up the SKU's downloaded flag asynchronously and passes it to confirmDelete:
            // true asks the user first, false deletes at once. The trigger returns true before
            // either happens.
            String skuGuid = ((BaseItem) this.widget.getItem3(triggerEvent.getPosition())).getSkuGuid();
            Observable observable = SkuItemBinder.this.shouldUseLocalSource() ? PanelDataCenter.observeDownloaded(skuGuid) : PanelDataCenter.observeDownloaded(skuGuid);
            // Switches to the main thread because confirmDelete builds a dialog and changes the
            // adapter.
            observable.observeOn(AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) showWarning -> confirmDelete(skuGuid, showWarning), RxSchedulers.ERROR_CONSUMER);
            return true;
        }

        /**
         * Only the Yes button leads to deleteSku; No leaves the item and the selection untouched.
         */
        private void confirmDelete(String skuGuid, Boolean showWarning) throws Exception {
            if (showWarning) {
                new AlertDialog.Builder(SkuItemBinder.this.getActivity()).withDefaultStyle().setMessage(R.string.beautifier_download_delete_warning).setPositiveButton(R.string.btn_yes, (dialog, which) -> onDeleteConfirmed(skuGuid, dialog, which)).setNegativeButton(R.string.btn_no, null).show();
            } else {
                deleteSku(skuGuid);
            }
        }

        private void onDeleteConfirmed(String skuGuid, DialogInterface dialogInterface, int which) {
            deleteSku(skuGuid);
        }
    }

    /**
     * The default methods chain so that an implementation can override only the barrier hooks:
     * onDismiss calls onHideBarrier, isKeepSelection calls canClick and then shouldShowBarrier
     * (false), and setBarrierListener calls onShowBarrier. NONE makes the three entry points
     * no-ops and never keeps the selection.
     */
    public interface SkuItemListener {
        public static final SkuItemListener NONE = new SkuItemListener() {
            @Override
            public void setBarrierListener(BarrierView.OnBarrierTouchListener barrierListener) {
            }

            @Override
            public boolean isKeepSelection() {
                return false;
            }

            @Override
            public void onDismiss() {
            }
        };

        default void onDismiss() {
            onHideBarrier();
        }

        default boolean isKeepSelection() {
            return canClick();
        }

        default void setBarrierListener(BarrierView.OnBarrierTouchListener barrierListener) {
            onShowBarrier(barrierListener);
        }

        default void onHideBarrier() {
        }

        default boolean canClick() {
            return shouldShowBarrier();
        }

        default boolean shouldShowBarrier() {
            return false;
        }

        default void onShowBarrier(BarrierView.OnBarrierTouchListener barrierListener) {
        }
    }

    /**
     * Hook called after a deleted row has been removed from the adapter; it does nothing by
     * default.
     */
    protected void onDeleteCompleted(boolean wasSelected, String skuGuid) {
    }

    /**
     * Passed to PanelDataCenter.deleteSku to choose the data source; true by default.
     */
    protected boolean shouldUseLocalSource() {
        return true;
    }

    /**
     * Closes the panel first, then opens ExtraDownloadActivity with the category id derived from
     * the type, the name and the type, and with false for both back-to-main and hide-top-new-tab.
     * showCategory, showMore and openStore all forward here.
     */
    public final void startCategoryDownload(CategoryType categoryType, String categoryName) {
        this.panel.getEventListener().onPanelClosed();
        long categoryId = CategoryType.getCategoryId(categoryType);
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", categoryName);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setupIntent(intent, true);
        this.panel.startActivity(intent);
    }

    public SkuItemBinder(SkuPanel skuPanel) {
        this.panel = skuPanel;
        initPurchaseHandler();
    }

    /**
     * A null handler falls back to the same preference-based choice as the one-argument
     * constructor.
     */
    public SkuItemBinder(SkuPanel skuPanel, SkuPurchaseHandler skuPurchaseHandler) {
        this.panel = skuPanel;
        if (skuPurchaseHandler != null) {
            this.purchaseHandler = skuPurchaseHandler;
        } else {
            initPurchaseHandler();
        }
    }

    private void initPurchaseHandler() {
        // Consultation mode picks the QR-code handler, otherwise SkuPurchaseHandlerImpl. This is
        // decided once per binder, so a later change to the setting does not affect existing
        // binders.
        this.purchaseHandler = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? new SkuQrCodeActionHandler() : new SkuPurchaseHandlerImpl();
    }

    public final void showCategory(CategoryType categoryType, String categoryName) {
        startCategoryDownload(categoryType, categoryName);
    }

    public final void showMore(CategoryType categoryType, String categoryName) {
        startCategoryDownload(categoryType, categoryName);
    }

    public final void openStore(CategoryType categoryType, String categoryName) {
        startCategoryDownload(categoryType, categoryName);
    }

    /**
     * setEnabledChecker and setEnabledCheck both forward to setPassChecker.
     */
    public void setEnabledChecker(PassChecker passChecker) {
        setPassChecker(passChecker);
    }

    public void setEnabledCheck(PassChecker passChecker) {
        setPassChecker(passChecker);
    }

    /**
     * This and the following bind, wrap, attach and setPatternAdapter overloads only forward to
     * bindPanel or bindPanelWithListener and return the same widget so calls can be chained.
     */
    public <T extends BaseItemAdapter<?, ?>> T bind(T widget) {
        return bindPanel(widget);
    }

    public <T extends BaseItemAdapter<?, ?>> T bind(T widget, ItemSubType itemSubType) {
        return bindPanel(widget, itemSubType);
    }

    public <T extends BaseItemAdapter<?, ?>> T bind(T widget, OnTriggerListener onTriggerListener) {
        return bindPanel(widget, onTriggerListener);
    }

    public <T extends BaseItemAdapter<?, ?>> T bind(T widget, Runnable runnable, OnTriggerListener onTriggerListener, ItemSubType itemSubType) {
        return bindPanel(widget, runnable, onTriggerListener, itemSubType);
    }

    public <T extends BaseItemAdapter<?, ?>> T bind(T widget, SkuItemListener skuItemListener) {
        return bindPanelWithListener(widget, skuItemListener);
    }

    public <T extends BaseItemAdapter<?, ?>> T bindForSubType(T widget, ItemSubType itemSubType) {
        return bindPanel(widget, itemSubType);
    }

    public <T extends BaseItemAdapter<?, ?>> T wrap(T widget) {
        return bindPanel(widget);
    }

    public <T extends BaseItemAdapter<?, ?>> T wrap(T widget, SkuItemListener skuItemListener) {
        return bindPanelWithListener(widget, skuItemListener);
    }

    public <T extends BaseItemAdapter<?, ?>> T wrapAdapter(T widget, SkuItemListener skuItemListener) {
        return bindPanelWithListener(widget, skuItemListener);
    }

    public <T extends BaseItemAdapter<?, ?>> T attach(T widget) {
        return bindPanel(widget);
    }

    public <T extends BaseItemAdapter<?, ?>> T attachAdapter(T widget) {
        return bindPanel(widget);
    }

    public <T extends BaseItemAdapter<?, ?>> T setPatternAdapter(T widget) {
        return bindPanel(widget);
    }

    public void setPassChecker(PassChecker passChecker) {
        this.passChecker = passChecker;
    }

    public <T extends BaseItemAdapter<?, ?>> T bindPanel(T widget) {
        return bindPanel(widget, null, null, null);
    }

    public <T extends BaseItemAdapter<?, ?>> T bindPanel(T widget, ItemSubType itemSubType) {
        return bindPanel(widget, null, null, itemSubType);
    }

    public <T extends BaseItemAdapter<?, ?>> T bindPanel(T widget, OnTriggerListener onTriggerListener) {
        return bindPanel(widget, null, onTriggerListener, null);
    }

    /**
     * The four callbacks share the widget, the subtype and the after-action, which may be null
     * because runAfterAction checks it. A non-null onTriggerListener replaces only the purchase
     * callback; the other three are still installed. Each action sets
     * EditViewActivity.openedFromLobby before delegating to the purchase handler.
     */
    public <T extends BaseItemAdapter<?, ?>> T bindPanel(T widget, Runnable runnable, OnTriggerListener onTriggerListener, ItemSubType itemSubType) {
        SkuItemBinderCallback moreInfoCallback = new SkuItemBinderCallback(getActivity(), widget, itemSubType) {
            @Override
            protected void onSelectedWithEvent(SkuItem<?> skuItem, EventFeature eventFeature) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    SkuItemBinder.this.panel.getEventListener().logMoreInfo(skuItem, eventFeature);
                }
            }

            @Override
            protected void onSelected(SkuItem<?> skuItem) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    EditViewActivity.openedFromLobby = true;
                    SkuItemBinder.this.moreInfo(skuItem);
                }
            }
        };
        SkuItemBinderCallback purchaseCallback = new SkuItemBinderCallback(getActivity(), widget, itemSubType) {
            @Override
            protected void onSelectedWithEvent(SkuItem<?> skuItem, EventFeature eventFeature) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    SkuItemBinder.this.panel.getEventListener().logPurchase(skuItem, eventFeature);
                }
            }

            @Override
            protected void onSelected(SkuItem<?> skuItem) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    EditViewActivity.openedFromLobby = true;
                    SkuItemBinder.this.purchase(skuItem);
                }
            }
        };
        SkuItemBinderCallback freeSampleCallback = new SkuItemBinderCallback(getActivity(), widget, itemSubType) {
            @Override
            protected void onSelectedWithEvent(SkuItem<?> skuItem, EventFeature eventFeature) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    SkuItemBinder.this.panel.getEventListener().logFreeSample(skuItem, eventFeature);
                }
            }

            @Override
            protected void onSelected(SkuItem<?> skuItem) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    EditViewActivity.openedFromLobby = true;
                    SkuItemBinder.this.freeSample(skuItem);
                }
            }
        };
        SkuItemBinderCallback beautyCircleCallback = new SkuItemBinderCallback(getActivity(), widget, itemSubType) {
            @Override
            protected void onSelectedWithEvent(SkuItem<?> skuItem, EventFeature eventFeature) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    SkuItemBinder.this.panel.getEventListener().logProductReview(skuItem, eventFeature);
                }
            }

            @Override
            protected void onSelected(SkuItem<?> skuItem) {
                if (SkuItemBinder.this.passChecker.pass()) {
                    EditViewActivity.openedFromLobby = true;
                    SkuItemBinder.this.beautyCircle(skuItem);
                }
            }
        };
        moreInfoCallback.setAfterAction(runnable);
        purchaseCallback.setAfterAction(runnable);
        freeSampleCallback.setAfterAction(runnable);
        beautyCircleCallback.setAfterAction(runnable);
        widget.setMoreInfoListener(moreInfoCallback);
        widget.setPurchaseListener(onTriggerListener == null ? purchaseCallback : onTriggerListener);
        widget.setFreeSampleListener(freeSampleCallback);
        widget.setBeautyCircleListener(beautyCircleCallback);
        return widget;
    }

    /**
     * Installs no action callbacks. An item tap only hands the listener a barrier touch listener,
     * and a later touch on the barrier does the dismissing. The dismiss listener and the delete
     * trigger also report to the same SkuItemListener.
     */
    public <T extends BaseItemAdapter<?, ?>> T bindPanelWithListener(T widget, SkuItemListener skuItemListener) {
        widget.setTriggerListener(new OnTriggerListener() {
            // Touches on the barrier dismiss the item and clear the selection unless it should be kept.
            private final BarrierView.OnBarrierTouchListener barrierListener = (view, event, handled) -> {
                // A touch already marked as handled is left alone and reported as not consumed.
                if (handled) {
                    return false;
                }
                skuItemListener.onDismiss();
                // With the default chain, isKeepSelection ends at shouldShowBarrier, which returns
                // false, so the selection is cleared unless the listener overrides it.
                if (!skuItemListener.isKeepSelection()) {
                    widget.clearSelection();
                }
                return true;
            };

            @Override
            public boolean onTrigger(TriggerEvent triggerEvent) {
                // Each tap passes the same barrier listener instance, created once per binding.
                skuItemListener.setBarrierListener(this.barrierListener);
                return true;
            }
        });
        widget.setDismissListener(triggerEvent -> onTriggerDismiss(skuItemListener, triggerEvent));
        widget.setDeleteTrigger(new ItemDeleteTrigger<>(widget, skuItemListener));
        return widget;
    }

    /**
     * Dismissal is always reported as handled.
     */
    private static boolean onTriggerDismiss(SkuItemListener skuItemListener, TriggerEvent triggerEvent) {
        skuItemListener.onDismiss();
        return true;
    }

    /**
     * A null URI or one whose string form is empty counts as absent.
     */
    static boolean isUriPresent(URI uri) {
        return (uri == null || uri.toString().isEmpty()) ? false : true;
    }

    /**
     * The four action methods pass the panel's current activity and the item to the chosen
     * handler.
     */
    private void purchase(SkuItem<?> skuItem) {
        this.purchaseHandler.purchase(getActivity(), skuItem);
    }

    private void freeSample(SkuItem<?> skuItem) {
        this.purchaseHandler.freeSample(getActivity(), skuItem);
    }

    private void moreInfo(SkuItem<?> skuItem) {
        this.purchaseHandler.moreInfo(getActivity(), skuItem);
    }

    private void beautyCircle(SkuItem<?> skuItem) {
        this.purchaseHandler.beautyCircle(getActivity(), skuItem);
    }

    /**
     * The activity is taken from the panel on each call instead of being stored.
     */
    private Activity getActivity() {
        return this.panel.getActivity();
    }
}
