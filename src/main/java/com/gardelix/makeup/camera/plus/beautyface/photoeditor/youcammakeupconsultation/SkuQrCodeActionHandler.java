/*
 * A purchase handler that swaps the default purchase, free-sample and more-info actions for a
 * QR-code flow when the web page manager reports a QR code page, and otherwise defers to the
 * parent. With a purchase redirect URL configured, it opens QRCodeWebViewActivity and uses a
 * redirect URL carrying brand, store, guide, SKU and item ids as the QR content. Without one, it
 * fires a VIEW intent for the item's own action URI, with source and SKU parameters added. The QR
 * check runs on every action, so a change in page availability applies on the next call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandlerImpl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.QRCodeWebViewActivity;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

public class SkuQrCodeActionHandler extends SkuPurchaseHandlerImpl {
    @Override
    public void purchase(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            launchWithQrCode(activity, skuItem, skuItem.getShoppingUri());
            return;
        }
        super.purchase(activity, skuItem);
    }

    @Override
    public void freeSample(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            launchWithQrCode(activity, skuItem, skuItem.getFreeSampleUri());
            return;
        }
        super.freeSample(activity, skuItem);
    }

    @Override
    public void moreInfo(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            launchWithQrCode(activity, skuItem, skuItem.getMoreInfoUri());
        } else {
            super.moreInfo(activity, skuItem);
        }
    }

    private static void launchWithQrCode(Activity activity, SkuUnit.SkuItem<?> skuItem, URI url) {
        // In the redirect branch the url parameter is ignored, and all three actions get the same
        // QR content for a given item.
        if (hasRedirectUrl()) {
            // The query parameters are appended to whatever query the configured redirect URL
            // already has.
            Uri.Builder builder = Uri.parse(ConsultationModeUnit.getSettings().getPurchaseRedirectUrl()).buildUpon();
            builder.appendQueryParameter("BrandId", ConsultationModeUnit.getCurrentBrand().getBrandId());
            builder.appendQueryParameter("StoreId", ConsultationModeUnit.getStoreId());
            builder.appendQueryParameter("guideId", ConsultationModeUnit.getGuideId());
            builder.appendQueryParameter("skuGUID", skuItem.getSkuGuid());
            builder.appendQueryParameter("itemGUID", skuItem.getItemGuid());
            String qrCodeUrl = builder.build().toString();
            String lightColorPageUrl = WebPageManager.getQrCodePath();
            // The promotion event is built with the action "purchase" whatever action triggered
            // it, free sample and more info included.
            activity.startActivity(new Intent(activity, QRCodeWebViewActivity.class).putExtra("HideTopBar", true).putExtra("QR_CODE_URL", qrCodeUrl).putExtra("CONSULTANT_NAME", ConsultationModeUnit.getConsultantName()).putExtra("RedirectUrl", TextUtils.isEmpty(lightColorPageUrl) ? "" : "file://" + lightColorPageUrl).putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), skuItem.getItemGuid(), "purchase").build().toJson()));
        } else {
            activity.startActivity(buildIntent(skuItem, url));
        }
    }

    private static Intent buildIntent(SkuUnit.SkuItem<?> skuItem, URI url) {
        Uri uri = buildUri(skuItem, toUrlString(url));
        // The decorated URI is converted to an action URI before the VIEW intent is built around
        // it.
        return new Intent("android.intent.action.VIEW", ActionUrlHelper.toActionUri(uri));
    }

    private static Uri buildUri(SkuUnit.SkuItem<?> skuItem, String urlStr) {
        return buildUriWithSource(skuItem, urlStr, "feature_room");
    }

    /**
     * Adds the source type, the SKU and item GUIDs, and openby=qrcode to the given URL.
     */
    private static Uri buildUriWithSource(SkuUnit.SkuItem<?> skuItem, String urlStr, String sourceType) {
        String subSkuId = skuItem.getItemGuid();
        UrlBuilder builder = new UrlBuilder(urlStr);
        builder.addParameter("SourceType", sourceType);
        builder.addParameter("SkuId", skuItem.getSkuGuid());
        builder.addParameter("SkuItemGuid", subSkuId);
        builder.addParameter("openby", "qrcode");
        return Uri.parse(builder.build());
    }

    /**
     * URLs already in an action scheme are returned unchanged. Any other URL is encoded as a whole
     * and placed after ACTION_URL_PREFIX, so the parameters added later attach to the wrapper, not
     * to the inner URL.
     */
    private static String toUrlString(URI uri) {
        String str = uri.toString();
        if (ActionUrlHelper.isActionScheme(uri.getScheme())) {
            return str;
        }
        return ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(str);
    }

    private static boolean isQrCodeEnabled() {
        return WebPageManager.hasQrCodePage();
    }

    private static boolean hasRedirectUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getSettings().getPurchaseRedirectUrl());
    }
}
