/*
 * Keeps the process-wide purchase state as three flags read from IAPPurchasePrefs when the single
 * instance is first built, and answers whether the user counts as paying. updateLicense and
 * setProUnlocked write both IAPPurchasePrefs and the in-memory flag under the purchased flag's
 * monitor, which isPurchased also holds while reading. isFreeUser combines isPurchased and
 * isSubscribed, and purchaseCheck exposes to IapUtils a store-blocking rule built on it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.IapUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPInfo {
    private final AtomicBoolean subscribed;
    private final AtomicBoolean purchased;
    private final AtomicBoolean proUnlocked;

    /**
     * Sets subscribed from isProUser, purchased from isSubscribed and proUnlocked from
     * isBcSubscribe; subscribed is never changed after this point.
     */
    private IAPInfo() {
        subscribed = new AtomicBoolean(false);
        purchased = new AtomicBoolean(false);
        proUnlocked = new AtomicBoolean(false);

        subscribed.set(IAPPurchasePrefs.isProUser());
        purchased.set(IAPPurchasePrefs.isSubscribed());
        proUnlocked.set(IAPPurchasePrefs.isBcSubscribe());
    }

    public static class PurchaseInfo extends Model {
        public ArrayList<Info> purchaseList;

        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }
    }

    private static IAPInfo instance;
    private static final Object instanceLock = new Object();

    /**
     * Creates the instance on first call; the second null check inside the lock stops two racing
     * callers from each building one.
     */
    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Stores both ids, then sets purchased only when subscribedId is non-empty, so a null or empty
     * id clears the flag and still overwrites the stored ids.
     */
    public void updateLicense(String subscribedId, String orderId) {
        synchronized (purchased) {
            IAPPurchasePrefs.setSubscribedId(subscribedId);
            IAPPurchasePrefs.setOrderId(orderId);
            purchased.set(!TextUtils.isEmpty(subscribedId));
        }
    }



    /**
     * True if any source grants access: the license flag, the pro-unlock flag, or the test config
     * forcing a pro user.
     */
    public boolean isPurchased() {
        synchronized (purchased) {
            return purchased.get()
                    || proUnlocked.get()
                    || TestConfigHelper.getInstance().isForceProUser();
        }
    }

    public void setProUnlocked(boolean iapProUser) {
        synchronized (purchased) {
            IAPPurchasePrefs.setBcSubscribe(iapProUser);
            proUnlocked.set(iapProUser);
        }
    }

    public boolean isFreeUser() {
        return !isPurchased() && !isSubscribed();
    }

    public boolean isSubscribed() {
        synchronized (subscribed) {
            return subscribed.get();
        }
    }

    /**
     * Blocks purchasing on the China store, and for anyone who already holds a purchase or
     * subscription.
     */
    private static boolean isStoreBlocked() {
        return StoreProvider.CURRENT.isChina() || !getInstance().isFreeUser();
    }

    public static IapUtils.PurchaseCheck purchaseCheck = IAPInfo::isStoreBlocked;
}
