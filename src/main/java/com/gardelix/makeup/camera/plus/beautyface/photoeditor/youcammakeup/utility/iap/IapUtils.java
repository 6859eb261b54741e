/*
 * Wraps a BillingManager for product queries, purchases and activity results, and adds two static
 * entry points. initialize runs one background setup that queries the app's product id plus either
 * the subscribed id or the on-hold purchase id, then registers the subscription account listener.
 * checkPromotionUnlocked decides whether the current look is unlocked. It first searches the
 * promotion listing sub-items for the look guid, and only if that finds nothing does it check the
 * pattern ids of the current effects against the pattern database. IabConfig.debugMode is set
 * once, when the class loads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PatternInfoDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateEffects;
import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.BillingManager;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PatternInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IapUtils {
    /**
     * Each IapUtils instance builds its own BillingManager with the configured billing key.
     */
    private final BillingManager billingClient;

    /**
     * collectionGuid names the promotion collection that matched; it is empty when the unlock came
     * from the pattern database or nothing was unlocked.
     */
    public static final class UnlockResult {
        public final boolean unlocked;
        public final String collectionGuid;

        public UnlockResult(boolean unlocked, String collectionGuid) {
            this.unlocked = unlocked;
            this.collectionGuid = collectionGuid;
        }
    }

    /** Answers whether the store is blocked for this user (see IAPInfo.purchaseCheck). */
    public interface PurchaseCheck {
        boolean isStoreBlocked();
    }

    public static final UnlockResult NOT_UNLOCKED = new UnlockResult(false, "");
    static {
        // Billing debug mode is on in debug builds or when the IAB test switch is enabled.
        IabConfig.debugMode = AppContext.isDebugBuild() || TestConfigHelper.getInstance().isIabTestEnabled();
    }


    public IapUtils(){
        billingClient = new BillingManager(Globals.getAppContext(), IapConfig.getBillingKey());
    }

    public static void initialize(boolean forceRefresh){
        // The flag is set before the work starts and errors are swallowed by onErrorComplete, so a
        // failed run is repeated only when forceRefresh is true.
        if (initialized.get() && !forceRefresh) {
            return;
        }
        initialized.set(true);

        io.reactivex.Completable.fromAction(()->runInitialization())
                .onErrorComplete()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe();
    }

    private static void runInitialization() throws Exception {
        Log.info("IAPUtils","iapUtilsInitialize start");
        IapUtils iap = new IapUtils();

        // Always contains the app's product id. For example, a subscribed user adds the subscribed
        // id, giving two ids; otherwise an account-hold purchase id is added if one exists.
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(IapConfig.getProductId());
        if(IAPPurchasePrefs.isSubscribed()){
            productIds.add(IAPPurchasePrefs.getSubscribedId());
        }
        else {
            AccountHoldInfo info = IAPPurchasePrefs.getAccountHoldInfo();
            if(info != null){
                productIds.add(info.getPurchaseId());
            }
        }
        // Billing setup is posted to the UI thread. The lines after this post run at once on the
        // computation thread, without waiting for the posted block.
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iap.setupBilling(false, productIds, new BillingCallbacks.QueryCallback() {
                });
                IapSubscriptionChecker.INSTANCE.registerAccountListener();
                Log.info("IAPUtils","iapUtilsInitialize end");
            }
        });
        IapSubscriptionChecker.INSTANCE.registerAccountListener();
        Log.info("IAPUtils","iapUtilsInitialize end");
    }

    /**
     * forceRefresh is not used; this is a plain product query through billingClient.
     */
    public void setupBilling(boolean forceRefresh, ArrayList<String> productIds, BillingCallbacks.QueryCallback listener){
        billingClient.queryProducts(productIds, listener);
    }

    public void purchase(Activity activity, String productId, boolean fromMyPlan, BillingCallbacks.PurchaseCallback listener){
        billingClient.purchase(activity,productId, fromMyPlan, listener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        return billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryProducts(ArrayList<String> productIds, BillingCallbacks.QueryCallback listener){
        billingClient.queryProducts(productIds, listener);
    }

    /** Asks the store which of the given products are owned and passes the answer on. */
    public void queryPurchases(boolean forceRefresh, ArrayList<String> productIds, final com.perfectcorp.billing.BillingHelper.PurchaseCallback listener){
        // Adapts the billing QueryCallback to the PurchaseCallback, passing both the owned ids and
        // error codes through unchanged.
        billingClient.queryProducts(productIds, new BillingCallbacks.QueryCallback() {
            @Override
            public void onQueryFinished(List<String> ownedProductIds) {
                listener.onQueryFinished(ownedProductIds);
            }

            @Override
            public void onError(int resultCode) {
                listener.onError(resultCode);
            }
        });
    }

    public void endConnection(){
        billingClient.endConnection();
    }

    public void queryPromotionItem(){
        // Queries only the app's product id; the anonymous callback overrides nothing, so the
        // result is not acted on here.
        billingClient.queryProducts(Lists.newArrayList(IapConfig.getProductId()), new BillingCallbacks.QueryCallback() {
        });
    }




    public static ListenableFuture<UnlockResult> checkPromotionUnlocked(final DataEditCenter editCenter) {
        // Without an edit center there is no look guid to check, so the result is not unlocked.
        if (editCenter == null) {
            return Futures.immediateFuture(NOT_UNLOCKED);
        }

        // CallingThread.ANY lets the transform, including its database reads, run on whichever
        // thread completes the future. An exception from queryUnlockState skips the transform and
        // is passed on to the caller.
        return FluentFuture.from(queryUnlockState(editCenter.getLookGuid()))
                .transform(new Function<UnlockResult, UnlockResult>() {
                    @Override
                    public UnlockResult apply(UnlockResult o) {

                        return resolveUnlock(o);

                    }
                    // A match in the promotion listing wins; otherwise the current edit state's
                    // effects decide.
                    public UnlockResult resolveUnlock(UnlockResult unlockState) {
                        if (unlockState.unlocked) {
                            return unlockState;
                        }
                        return checkEffects(editCenter.getCurrentState());
                    }
                    // Effects that are null or have an empty pattern id are skipped. For example,
                    // given [null, one with an empty id, pattern A marked unlocked], the result is
                    // unlocked with an empty collection guid.
                    private UnlockResult checkEffects(DataEditCenter editCenter) {
                        final List<YMKPrimitiveData.Effect> effects = TemplateEffects.buildEffects(editCenter);
                        final Collection<String> effectNames = new ArrayList<>();
                        for (final YMKPrimitiveData.Effect effect : effects) {
                            if (effect == null || TextUtils.isEmpty(effect.getPatternId())) {
                                continue;
                            }
                            effectNames.add(effect.getPatternId());
                        }
                        if (CollectionUtils.isEmpty(effectNames)) {
                            return NOT_UNLOCKED;
                        }
                        for (final String guid : effectNames) {
                            final PatternInfo pattern = PatternInfoDao.get(YmkDatabase.readableDatabase(), guid);
                            if (pattern != null && pattern.isUnlocked()) {
                                return new UnlockResult(true, "");
                            }
                        }
                        return NOT_UNLOCKED;
                    }
                }, CallingThread.ANY);

    }

    /**
     * Bridges the Rx listing flow to a future on the io scheduler; a flow error becomes the
     * future's exception rather than NOT_UNLOCKED.
     */
    private static ListenableFuture<UnlockResult> queryUnlockState(CharSequence makeupGuid) {
        final SettableFuture<UnlockResult> future = SettableFuture.create();

        IAPListingHelper.fetchCollectionsFlow()
                .doOnSuccess(items -> matchSubItem(makeupGuid, future, items))
                .doOnError(e -> future.setException(e))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(RxCallbacks.emptyObserver());
        return future;
    }

    /**
     * The first listing item that has a sub-item guid equal to makeupGuid sets the result, using
     * that payload's collectionGUID. Under TextUtils.equals, a null guid matches only a null
     * sub-item guid.
     */
    private static void matchSubItem(CharSequence makeupGuid, SettableFuture<UnlockResult> future, Collection<IAPListingHelper.ListingItem> items) throws Exception {

        for (IAPListingHelper.ListingItem it : items) {
            for (IAPWebStoreHelper.SubItemInfo newName : it.getPayload().subItems) {
                if (TextUtils.equals(newName.guid, makeupGuid)) {
                    future.set(new UnlockResult(true, it.getPayload().collectionGUID));
                    return;
                }
            }
        }

        future.set(NOT_UNLOCKED);
    }

    /**
     * Records whether initialize has already started a run; it is read and set without locking.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
}
