/*
 * Static getters and setters over one SharedPrefsWrapper store for purchase, subscription,
 * account-hold and request-throttling state. Subscription status comes from whether a subscription
 * id is stored, and clearing that id raises the flag asking for the makeup collection to be
 * deleted. The two should-request methods check stored request times against a 24-hour window
 * through isTimeExpired.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.SharedPrefsWrapper;

public class IAPPurchasePrefs
{
    static boolean isProUser()
    {
        return getPrefs().getBoolean("PURCHASE_PRO", false);
    }

    public static boolean isSubscribed()
    {
        return !TextUtils.isEmpty(getSubscribedId());
    }

    public static String getSubscribedId()
    {
        return getPrefs().getString("PURCHASE_SUBSCRIBED_ID", "");
    }

    /**
     * The flag is recomputed on every call, before the new id is written. Stored "abc" with new ""
     * gives true, while stored "" with new "", or any new non-empty id, gives false and so resets
     * an earlier true.
     */
    public static void setSubscribedId(final String id)
    {
        setNeedToDeleteMakeupCollection(!TextUtils.isEmpty(getSubscribedId()) && TextUtils.isEmpty(id));

        getPrefs().edit().putString("PURCHASE_SUBSCRIBED_ID", id).apply();
    }

    public static String getOrderId()
    {
        return getPrefs().getString("PURCHASE_ORDER_ID", null);
    }

    public static void setOrderId(final String id)
    {
        getPrefs().edit().putString("PURCHASE_ORDER_ID", id).apply();
    }

    /**
     * Returns null when nothing is stored or when the stored JSON fails to parse; the parse error
     * is only printed.
     */
    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.AccountHoldInfo getAccountHoldInfo()
    {
        try {
            String data = getPrefs().getString(KEY_ACCOUNT_HOLD_INFO, null);
            if (data == null)
                return null;
            else
                return AccountHoldInfo.Companion.fromJson2(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAccountHoldInfo(String info)
    {
        getPrefs().edit().putString(KEY_ACCOUNT_HOLD_INFO, info).apply();
    }

    public static int getIapIdStatus()
    {
        return getPrefs().getInt("IAP_ID_STATUS", 0);
    }

    public static void setAccountHoldLastRequestTime(final long time)
    {
        getPrefs().edit().putLong(KEY_ACCOUNT_HOLD_LAST_REQUEST_TIME, time).apply();
    }

    public static void setDisplayAccountHoldDialog(final boolean display)
    {
        getPrefs().edit().putBoolean(KEY_DISPLAY_ACCOUNT_HOLD_DIALOG, display).apply();
    }

    public static boolean isDisplayAccountHoldDialog()
    {
        return getPrefs().getBoolean(KEY_DISPLAY_ACCOUNT_HOLD_DIALOG, false);
    }

    /**
     * True only when no subscription id is stored but account-hold info is stored and parses.
     */
    public static boolean needsAccountHold( ) {
        if( !isSubscribed() && getAccountHoldInfo( ) != null )
        {
            return true;
        }
        return false;
    }

    public static void setBcSubscribe(boolean bcsubscribe)
    {
        getPrefs().edit().putBoolean("IAP_BC_SUBSCRIBE", bcsubscribe).apply();
    }

    public static boolean isBcSubscribe()
    {
        return getPrefs().getBoolean("IAP_BC_SUBSCRIBE", false);
    }

    public static void setLastUserIdSubscribeWithBcServer(long lastUserId)
    {
        getPrefs().edit().putLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", lastUserId).apply();
    }

    public static Long getLastUserIdSubscribeWithBcServer()
    {
        // Returns -1 when no user id has been stored.
        return getPrefs().getLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER",-1);
    }

    public static boolean shouldRequestBcSubscribe()
    {

        // 24 hours in milliseconds, 86,400,000.
        final long throttledTimeInterval = 24 * 60 * 60 * 1000;
        final long lastBcServerRequestTime = getPrefs().getLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", 0);

        return isTimeExpired(lastBcServerRequestTime, throttledTimeInterval);
    }

    public static void updateLastRequestSubscribeBcServer( )
    {
        getPrefs().edit().putLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", System.currentTimeMillis()).apply();
    }

    public static boolean shouldRequestSubscriptionId()
    {
        final long throttledTimeInterval = 24 * 60 * 60 * 1000; // 24 hour
        final long lastNetworkRequestTime = getPrefs().getLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", 0);

        return isTimeExpired(lastNetworkRequestTime, throttledTimeInterval);
    }

    public static void setLastRequestGetSubscriptionId(final long time)
    {
        getPrefs().putLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", time);
    }

    /**
     * A stored time of zero or less counts as never requested, and a current time at or before the
     * stored one (for example after a clock change) counts as expired. Otherwise, with last =
     * 1,000 and threshold 86,400,000, now = 86,401,000 gives true and now = 50,000 gives false.
     */
    private static boolean isTimeExpired(long lastNetworkRequestTime, long threshold)
    {
        final long currentTime = System.currentTimeMillis();
        return lastNetworkRequestTime <= 0 || currentTime <= lastNetworkRequestTime || currentTime - lastNetworkRequestTime >= threshold;
    }

    static boolean isNeedToDeleteMakeupCollection()
    {
        return getPrefs().getBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", false);
    }

    private static void setNeedToDeleteMakeupCollection(final boolean needDelete)
    {
        getPrefs().putBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", needDelete);
    }

    /**
     * Holder class, so the wrapper is created on the first getPrefs call; JVM class initialization
     * makes that creation happen once.
     */
    private static class PrefsHolder
    {
        static final SharedPrefsWrapper instance = new SharedPrefsWrapper("YOUCAMMAKEUP_IAP");
    }

    private static SharedPrefsWrapper getPrefs()
    {
        return PrefsHolder.instance;
    }


    private static final String KEY_ACCOUNT_HOLD_LAST_REQUEST_TIME = "ACCOUNT_HOLD_LAST_REQUEST_TIME";
    private static final String KEY_ACCOUNT_HOLD_INFO = "ACCOUNT_HOLD_INFO";
    private static final String KEY_DISPLAY_ACCOUNT_HOLD_DIALOG = "DISPLAY_ACCOUNT_HOLD_DIALOG";
}
