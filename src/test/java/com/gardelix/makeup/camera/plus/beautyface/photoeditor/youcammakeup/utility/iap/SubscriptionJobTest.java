package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IAPWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 26: the web store page asks the app for the subscription state and for a restore. Billing
 * answers unpaid and the maker's server is not there, so the user stays a free user.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

    private final List<Object[]> replies = new ArrayList<>();
    private final IAPWebStoreHelper.WebActionListener page = (message, action, model) -> {
        synchronized (replies) {
            replies.add(new Object[]{message, action, model});
        }
    };

    @After
    public void tearDown() {
        IAPWebStoreHelper.removeListener(page);
    }

    @Test
    public void storePageSeesUnpaidUserAndRestoreWithoutServerFails() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.test/shop"));
        ActivityController<IAPWebViewActivity> controller = Robolectric.buildActivity(IAPWebViewActivity.class, intent).setup();
        Activity activity = controller.get();
        IAPWebStoreHelper.addListener(page);
        IapUtils iapUtils = new IapUtils();

        assertTrue(IAPInfo.getInstance().isFreeUser());
        assertFalse(IAPInfo.getInstance().isPurchased());

        IAPWebStoreHelper.handleAction(activity, "iap_state", Uri.parse("ymk://iap_state?eid=e1"), iapUtils, null);
        Object[] state = waitFor("iap_state");
        IAPStruct.BCEventAppRequest stateReply = (IAPStruct.BCEventAppRequest) state[2];
        assertEquals("e1", stateReply.eid);
        IAPStruct.PayloadIapState payload = (IAPStruct.PayloadIapState) stateReply.payload;
        assertFalse(payload.subscribed);
        assertFalse(payload.pro);

        IAPWebStoreHelper.handleAction(activity, "iap_restore", Uri.parse("ymk://iap_restore?eid=e2"), iapUtils, null);
        Object[] restore = waitFor("iap_restore");
        IAPStruct.BCEventAppRequest restoreReply = (IAPStruct.BCEventAppRequest) restore[2];
        assertEquals("e2", restoreReply.eid);
        IAPStruct.PayloadIapRestore restored = (IAPStruct.PayloadIapRestore) restoreReply.payload;
        assertTrue("nothing restored", restored.pids.isEmpty());
        assertFalse(restored.iapState.pro);
        String expectedToast = activity.getString(R.string.network_not_available);
        String serverToast = activity.getString(R.string.network_server_not_available);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue("toast: " + toast, expectedToast.equals(toast) || serverToast.equals(toast));
        assertTrue(IAPInfo.getInstance().isFreeUser());
        controller.pause().stop().destroy();
    }

    @Test
    public void purchaseRequestsTheStoreCannotServeAreRefused() throws Exception {
        ActivityController<IAPWebViewActivity> controller = Robolectric.buildActivity(IAPWebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.test/shop"))).setup();
        Activity activity = controller.get();
        IAPWebStoreHelper.addListener(page);
        IapUtils iapUtils = new IapUtils();

        // Items without a product id: nothing to ask billing about.
        IAPWebStoreHelper.handleAction(activity, "iap_info",
                Uri.parse("ymk://iap_info?eid=e3&ids=" + Uri.encode("[{\"guid\":\"g1\"}]")), iapUtils, null);
        Object[] error = waitFor("iap_error");
        assertEquals("[getIapInfo] getPurchaseIdList is empty", error[0]);

        // A purchase request whose item has no product id fails at once, as an unpaid purchase result.
        IAPWebStoreHelper.handleAction(activity, "iap_purchase",
                Uri.parse("ymk://iap_purchase?eid=e4&SourceType=launcher&target=" + Uri.encode("{}")), iapUtils, null);
        Object[] purchase = waitFor("iap_purchase");
        IAPStruct.BCEventAppRequest reply = (IAPStruct.BCEventAppRequest) purchase[2];
        assertEquals("e4", reply.eid);
        IAPStruct.PayloadIapPurchase payload = (IAPStruct.PayloadIapPurchase) reply.payload;
        assertEquals(null, payload.purchase);
        assertFalse(payload.iapState.pro);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        boolean logged = false;
        for (String event : com.cyberlink.uma.UMA.getLoggedEvents()) {
            logged |= event.startsWith("YMK_Popup_Subscribe {") && event.contains("purchase_success=no") && event.contains("source=launcher");
        }
        assertTrue("failed purchase recorded: " + com.cyberlink.uma.UMA.getLoggedEvents(), logged);

        // A real product: the billing stand-in answers unpaid, so the user stays free.
        IAPWebStoreHelper.handleAction(activity, "iap_purchase",
                Uri.parse("ymk://iap_purchase?eid=e5&target=" + Uri.encode("{\"pid\":\"ymk_pro_version\",\"trialDay\":7}")), iapUtils, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(IAPInfo.getInstance().isPurchased());
        assertTrue(IAPInfo.getInstance().isFreeUser());
        controller.pause().stop().destroy();
    }

    private Object[] waitFor(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                for (Object[] r : replies) {
                    if (action.equals(r[1])) {
                        return r;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " reply; got " + replies.size());
    }
}
