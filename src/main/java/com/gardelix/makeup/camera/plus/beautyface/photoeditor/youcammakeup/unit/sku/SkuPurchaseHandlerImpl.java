/*
 * Default SkuPurchaseHandler. It turns a SKU item's purchase, free-sample and more-info URIs into
 * intents and starts them, and sends beautyCircle to Intents.openBeautyCircle. Each of the three
 * URI actions does nothing when its URI is null or empty. Links not sent to a web shop go through
 * buildIntent, which wraps web URLs in an action URL, appends SourceType, SkuId and SkuItemGuid,
 * and limits the intent to this app's package; a promotion-button event bundle is then added as an
 * extra.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SponsorConsultActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.FileUriUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.UrlBuilder;

import java.net.URI;

public class SkuPurchaseHandlerImpl implements SkuPurchaseHandler {
    @Override
    public void purchase(Activity activity, SkuItem<?> skuItem) {
        // Three routes in priority order: web-shop items open PfWebShopActivity; when the
        // launching intent carries ShopCameraMode, the redirect URL inside the purchase URI opens
        // DiscoverWebShopActivity; otherwise the generic action-URL intent is used.
        if (hasUri(skuItem.getPurchaseUri())) {
            Intent launchIntent = activity.getIntent();
            if (skuItem.isShoppingAvailable() && skuItem.isWebShop()) {
                Intent webShopIntent = new Intent(activity, PfWebShopActivity.class);
                webShopIntent.putExtra("RedirectUrl", new UrlBuilder(skuItem.getPurchaseUri().toString()).build());
                activity.startActivity(webShopIntent);
            } else if (launchIntent != null && launchIntent.getBooleanExtra("ShopCameraMode", false)) {
                URI uri = skuItem.getPurchaseUri();
                // In shop camera mode, a purchase URI without a query opens nothing, and so does
                // one where both redirect lookups below return empty.
                if (!TextUtils.isEmpty(uri.getQuery())) {
                    // An explicit RedirectUrl query parameter is preferred;
                    // FileUriUtils.getRedirectUrl is only the fallback.
                    String redirectUrl = new UrlBuilder(uri.toString()).getParameter("RedirectUrl");
                    if (TextUtils.isEmpty(redirectUrl)) {
                        redirectUrl = FileUriUtils.getRedirectUrl(UrlUtils.parse(uri.toString()));
                    }
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        Intent intent = new Intent(activity, DiscoverWebShopActivity.class);
                        intent.putExtra("RedirectUrl", redirectUrl);
                        // Carries the launching intent's SourceType forward and keeps
                        // ShopCameraMode switched on for the next screen.
                        intent.putExtra("SourceType", launchIntent.getStringExtra("SourceType"));
                        intent.putExtra("ShopCameraMode", true);
                        activity.startActivity(intent);
                    }
                }
            } else {
                // With false, buildIntent always builds the view intent, so purchase links never
                // go to the consult page.
                Intent intent = buildIntent(activity, skuItem, skuItem.getPurchaseUri(), false);
                intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(skuItem.getSkuGuid(), skuItem.getItemGuid(), "purchase").setEventFeature(SkuTemplateUtils.findSkuTemplate(skuItem.getSkuTemplate().getTemplateId()).getEventFeature()).build().toBundle());
                Log.debug("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + intent.resolveActivity(Globals.getAppContext().getPackageManager()));
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void freeSample(Activity activity, SkuItem<?> skuItem) {
        if (hasUri(skuItem.getFreeSampleUri())) {
            Intent buildIntent = buildIntent(activity, skuItem, skuItem.getFreeSampleUri(), false);
            buildIntent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(skuItem.getSkuGuid(), skuItem.getItemGuid(), "free_sample").setEventFeature(SkuTemplateUtils.findSkuTemplate(skuItem.getSkuTemplate().getTemplateId()).getEventFeature()).build().toBundle());
            activity.startActivity(buildIntent);
        }
    }

    @Override
    public void moreInfo(Activity activity, SkuItem<?> skuItem) {
        if (hasUri(skuItem.getMoreInfoUri())) {
            // With true, a more-info link whose scheme is not an action scheme opens the sponsor
            // consult page instead of a view intent.
            Intent buildIntent = buildIntent(activity, skuItem, skuItem.getMoreInfoUri(), true);
            buildIntent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(skuItem.getSkuGuid(), skuItem.getItemGuid(), "more_info").setEventFeature(SkuTemplateUtils.findSkuTemplate(skuItem.getSkuTemplate().getTemplateId()).getEventFeature()).build().toBundle());
            activity.startActivity(buildIntent);
        }
    }

    @Override
    public void beautyCircle(Activity activity, SkuItem<?> skuItem) {
        // Unlike the other three actions, no URI presence check happens here; the URI and item
        // GUID go straight to Intents.openBeautyCircle.
        Intents.openBeautyCircle(activity, skuItem.getBeautyCircleUri(), skuItem.getItemGuid(), true);
    }

    // With consultForWebUrl set, links that are not app action URLs open the sponsor consult page instead.
    private static Intent buildIntent(Activity activity, SkuItem<?> skuItem, URI uri, boolean consultForWebUrl) {
        // Example: consultForWebUrl true with an https link gives the consult intent, and with an
        // action-scheme link gives the view intent. setPackage applies to both, so the intent only
        // resolves inside this app.
        return (consultForWebUrl && (uri == null || !ActionUrlHelper.isActionScheme(uri.getScheme())) ? buildConsultIntent(activity, skuItem) : buildViewIntent(skuItem, uri))
                .setPackage(activity.getPackageName());
    }

    private static Intent buildViewIntent(SkuItem<?> skuItem, URI uri) {
        // Source parameters are appended to the wrapped action URL before toActionUri converts it.
        Uri actionUri = appendSourceInfo(skuItem, toActionUrl(uri));
        return new Intent("android.intent.action.VIEW", ActionUrlHelper.toActionUri(actionUri));
    }

    // Wraps URLs that are not app action URLs into an action URL.
    private static String toActionUrl(URI uri) {
        String url = uri.toString();
        // A URL with any other scheme is encoded with UrlUtils.encode and appended to
        // ACTION_URL_PREFIX, so the whole web URL becomes one part of the action URL;
        // action-scheme URLs are kept as they are.
        return !ActionUrlHelper.isActionScheme(uri.getScheme()) ? ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(url) : url;
    }

    private static Uri appendSourceInfo(SkuItem<?> skuItem, String url) {
        return appendSourceInfo(skuItem, url, "feature_room");
    }

    private static Uri appendSourceInfo(SkuItem<?> skuItem, String url, String sourceType) {
        String itemGuid = skuItem.getItemGuid();
        // In shop-app builds, URLs containing both substrings get openby=shop, joined with "&" so
        // that it continues an existing query string.
        String target = PackageUtils.isShopApp() && url.contains("store.example") && url.contains("product") ? url + "&openby=shop" : url;
        UrlBuilder builder = new UrlBuilder(target);
        // UrlBuilder adds the three tracking parameters in addition to any query already present.
        builder.addParameter("SourceType", sourceType);
        builder.addParameter("SkuId", skuItem.getSkuGuid());
        builder.addParameter("SkuItemGuid", itemGuid);
        return Uri.parse(builder.build());
    }

    private static Intent buildConsultIntent(Activity activity, SkuItem<?> skuItem) {
        return new Intent(activity, SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(skuItem.getSkuType(), skuItem.getSkuGuid(), skuItem.getItemGuid(), skuItem.getItemGuid()));
    }

    private boolean hasUri(URI uri) {
        // Same rule as SkuItemBinder.isUriPresent: null or an empty string form counts as no URI.
        return uri != null && !uri.toString().isEmpty();
    }
}
