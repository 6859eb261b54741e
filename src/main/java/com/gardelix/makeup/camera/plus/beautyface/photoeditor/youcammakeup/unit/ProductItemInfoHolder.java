/*
 * Drives the product info overlay. It holds the overlay's price, name and logo views and fills
 * them from one of two sources: a store query response passed to bindSkuResponse, or a ProductInfo
 * that loadProductInfo loads off the main thread. Each product bound through loadProductInfo
 * finishes the previous app-index session on the shared SessionManager and, when it has a brand
 * name, starts a new one. applyOrientation swaps the name and text-block references to their
 * landscape or portrait variants, so it must run before binding for the new layout to receive
 * text. The static methods download customer and series logos and store their local path maps in
 * preferences, which bindSeriesLogo later reads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session.SessionManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CustomerLogoFetcher;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ProductInfoLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;

import org.json.JSONObject;

import w.OutlineTextView;

/**
 * Views are looked up once under product_item_info. When that view is missing, every other view
 * field stays null and the show, hide and orientation methods return early.
 */
public class ProductItemInfoHolder
{
    /**
     * Fixed start of the app-link URI built by indexProductPage; the app-link path and query
     * string are appended to it.
     */
    private final String appLinkPrefix;

    private final BeautyMode beautyMode;
    private final View itemInfoView;
    /**
     * Text block holding the brand and names. applyOrientation replaces it with the landscape
     * variant for 90 or 270 degrees.
     */
    @Nullable
    private View textInfoView;
    @Nullable
    private TextView sellingPriceView;
    @Nullable
    private TextView originalPriceView;
    /**
     * These four name views are reassigned by applyOrientation, while the price and logo views
     * keep the references taken at construction.
     */
    @Nullable
    private TextView brandNameView;
    @Nullable
    private OutlineTextView itemNameView;
    @Nullable
    private OutlineTextView productNameView;
    @Nullable
    private TextView productNameMeasuredView;
    @Nullable
    private ImageView logoView;
    @Nullable
    private ImageView seriesLogoView;

    /**
     * Shared SessionManager singleton, cleared on construction and released in release().
     * appIndexAction is the session of the product currently bound, or null after
     * removeAppIndexAction.
     */
    private SessionManager appIndexer;
    private SessionManager.Session appIndexAction;

    public ProductItemInfoHolder(BeautyMode beautyMode, View rootView)
    {
        this.beautyMode = beautyMode;

        appLinkPrefix = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";

        itemInfoView = rootView.findViewById(R.id.product_item_info);
        if (itemInfoView != null) {
            textInfoView = itemInfoView.findViewById(R.id.product_text_info);
            sellingPriceView = itemInfoView.findViewById(R.id.product_selling_price);
            originalPriceView = itemInfoView.findViewById(R.id.product_original_price);
            if (originalPriceView != null) {
                // The strike-through flag is ORed into the existing paint flags so the other flags
                // survive; it marks the pre-discount price.
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            brandNameView = itemInfoView.findViewById(R.id.product_brand_name);
            itemNameView = itemInfoView.findViewById(R.id.product_item_name);
            productNameView = itemInfoView.findViewById(R.id.product_name);
            productNameMeasuredView = itemInfoView.findViewById(R.id.product_name_measured_view);
            logoView = itemInfoView.findViewById(R.id.product_logo);
            seriesLogoView = itemInfoView.findViewById(R.id.product_series_logo);
            // Index state is reset once per holder, before any product is bound.
            initAppIndexer();
            // Outline styling is applied only here, to the portrait name views; views picked later
            // by applyOrientation keep their layout styling.
            if (ConsultationModeUnit.isQuickLaunchConfigured()) {
                applyOutlineStyle();
            }
        }
    }

    private void applyOutlineStyle()
    {
        // The outline is 2 units wide in opaque black. The text shadow is removed (radius 0) so
        // only the outline draws, and alpha is forced to full.
        float shadowSize = 2;
        int shadowColor = 0xff000000;

        productNameView.setAlpha(1.0f);
        productNameView.setShadowLayer(0, 0, 0, 0);
        productNameView.setOutlineWidth(shadowSize);
        productNameView.setOutlineColor(shadowColor);

        itemNameView.setAlpha(1.0f);
        itemNameView.setShadowLayer(0, 0, 0, 0);
        itemNameView.setOutlineWidth(shadowSize);
        itemNameView.setOutlineColor(shadowColor);
    }

    public void release()
    {
        endAppIndexing();
    }

    /**
     * Lifecycle flags set by restart, pause and destroy and exposed through isStarted and
     * isRunning; no other method here reads them.
     */
    private boolean started;
    private boolean running;
    /**
     * Last arguments passed to show, with null stored as an empty string; nothing else in this
     * class reads them.
     */
    private String shownType = "";
    private String shownImagePath = "";

    /** Shows the item info for the feature type and image path given. */
    public void show(String type, String imagePath)
    {
        // The item info is shown whatever values are passed.
        shownType = type == null ? "" : type;
        shownImagePath = imagePath == null ? "" : imagePath;
        showItemInfo();
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void restart()
    {
        started = true;
        running = true;
    }

    public void pause()
    {
        running = false;
    }

    /**
     * Clears both flags before releasing the session manager, so isStarted and isRunning return
     * false afterwards.
     */
    public void destroy()
    {
        started = false;
        running = false;
        release();
    }

    private void initAppIndexer()
    {
        appIndexer = SessionManager.getInstance();
        appIndexer.clear();
    }

    private void endAppIndexing()
    {
        if (appIndexer == null) {
            return;
        }
        appIndexer.release();
    }

    private void indexProductPage(String title, String tmView, String skuGuid, String skuItemGuid)
    {
        StringBuilder builder = new StringBuilder(tmView);
        builder.append("?SkuGuid=")
                .append(skuGuid)
                .append("&SkuItemGuid=")
                .append(skuItemGuid)
                .append("&SourceType=appindexing")
                .append("&SourceId=")
                .append(skuGuid);

        // The new session replaces appIndexAction, so removeAppIndexAction on the next load
        // finishes this one.
        appIndexAction = appIndexer.createSession(Uri.parse(appLinkPrefix + builder.toString()),
                title,
                "");

        if (appIndexer != null) {
            appIndexer.startSession(appIndexAction);
        }
    }

    /**
     * Finishes the current product's session and nulls it, so a second call before the next bind
     * does nothing.
     */
    private void removeAppIndexAction()
    {
        if (appIndexer == null) {
            return;
        }
        if (appIndexAction == null) {
            return;
        }
        appIndexer.finishSession(appIndexAction);
        appIndexAction = null;
    }

    private void showTextInfo()
    {
        if (textInfoView == null) {
            return;
        }
        textInfoView.setVisibility(View.VISIBLE);
    }

    public boolean isTextInfoVisible()
    {
        // INVISIBLE and GONE both count as not visible, and a missing text block reports false.
        return (textInfoView != null) && (textInfoView.getVisibility() == View.VISIBLE);
    }

    public void hideTextInfo()
    {
        if (textInfoView == null) {
            return;
        }
        textInfoView.setVisibility(View.INVISIBLE);
    }

    public boolean isItemInfoVisible()
    {
        return (itemInfoView != null) && (itemInfoView.getVisibility() == View.VISIBLE);
    }

    /**
     * Also makes the text block visible, since hideTextInfo can hide it separately from the outer
     * view.
     */
    public void showItemInfo()
    {
        if (itemInfoView == null) {
            return;
        }

        showTextInfo();
        itemInfoView.setVisibility(View.VISIBLE);
    }

    public void hideItemInfo()
    {
        if (itemInfoView == null) {
            return;
        }
        itemInfoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds from a store response with no load step and no app indexing. Hidden prices use
     * INVISIBLE and keep their space, while brand and names use GONE. The item name is always
     * hidden because the response carries none.
     */
    public void bindSkuResponse(QueryProductBySkuResponse queryProductBySkuResponse)
    {
        if (sellingPriceView != null && originalPriceView != null) {
            // An empty original price hides both prices even when a selling price exists.
            // Otherwise the original price appears only when hasDiscount() is true.
            if (TextUtils.isEmpty(queryProductBySkuResponse.formattedOriginalPrice)) {
                originalPriceView.setVisibility(View.INVISIBLE);
                sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                if (queryProductBySkuResponse.hasDiscount()) {
                    originalPriceView.setText(queryProductBySkuResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.INVISIBLE);
                }
                sellingPriceView.setText(queryProductBySkuResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(queryProductBySkuResponse.brandName)) {
            brandNameView.setText(queryProductBySkuResponse.brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        itemNameView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(queryProductBySkuResponse.productName)) {
            // The measured view gets the same text but stays INVISIBLE, so it takes layout space
            // without being drawn.
            productNameMeasuredView.setText(queryProductBySkuResponse.productName);
            productNameMeasuredView.setVisibility(View.INVISIBLE);
            productNameView.setText(queryProductBySkuResponse.productName);
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the previous product's index session before the load starts. The load runs on the
     * database query scheduler and the result is delivered through the scheduler from
     * io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), so views are touched in onProductInfoLoaded.
     */
    public void loadProductInfo(@NonNull final String skuGuid, @NonNull final String skuItemGuid)
    {
        // Runs before the async load, so the old product's session ends even if the load fails or
        // the new product has no brand.
        removeAppIndexAction();

        // A failed load never reaches onProductInfoLoaded, so the views keep their previous
        // content.
        io.reactivex.Single.fromCallable(() -> fetchProductInfo(skuItemGuid))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxCallbacks.onSuccess(productInfo -> onProductInfoLoaded(skuGuid, skuItemGuid, productInfo)));
    }

    /**
     * Runs on YmkDatabase.queryScheduler; any exception from ProductInfoLoader.load becomes the
     * Single's error.
     */
    @NonNull
    private ProductInfoLoader.ProductInfo fetchProductInfo(@NonNull String skuItemGuid) throws Exception
    {
        return ProductInfoLoader.load(beautyMode, skuItemGuid);
    }

    private void onProductInfoLoaded(@NonNull String skuGuid,
                                     @NonNull String skuItemGuid,
                                     @NonNull ProductInfoLoader.ProductInfo productInfo) throws Exception
    {
        bindProductInfo(skuGuid, skuItemGuid, productInfo);
    }

    private void bindProductInfo(@NonNull String skuGuid,
                                 @NonNull String skuItemGuid,
                                 @NonNull ProductInfoLoader.ProductInfo productInfo)
    {
        if (sellingPriceView != null && originalPriceView != null) {
            // The price comes from a synchronous queryProductBySku call on the main thread, not
            // from productInfo. A null response hides both prices with GONE.
            QueryProductBySkuResponse queryProductBySkuResponse = VideoConsultationUtility.getInstance().queryProductBySku(skuItemGuid);
            if (queryProductBySkuResponse != null) {
                if (queryProductBySkuResponse.hasDiscount()) {
                    originalPriceView.setText(queryProductBySkuResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }
                sellingPriceView.setText(queryProductBySkuResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(productInfo.getBrandName())) {
            brandNameView.setText(productInfo.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(productInfo.getItemName())) {
            itemNameView.setText(productInfo.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(productInfo.getProductName())) {
            productNameMeasuredView.setText(productInfo.getProductName());
            productNameMeasuredView.setVisibility(View.INVISIBLE);
            productNameView.setText(productInfo.getProductName());
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }

        // Indexing needs a brand name. The title joins brand and product name with one space, e.g.
        // "BrandA" and "Red 01" give "BrandA Red 01".
        if (!productInfo.getBrandName().isEmpty()) {
            indexProductPage(productInfo.getBrandName()+" "+productInfo.getProductName(), productInfo.getAppLinkPath(), skuGuid, skuItemGuid);
        }

        // Logos are bound last, after every text field.
        bindSeriesLogo(productInfo.getSkuMetadata());
    }

    /**
     * Chooses between the series logo and the customer logo. In consultation mode the series type
     * and path map come from the quick-launch consultation settings; otherwise they come from the
     * general series paths in preferences. When a path is found for the SKU's series GUID, the
     * series image is set, shown (kept INVISIBLE in consultation mode) and the customer logo is
     * hidden. Otherwise the customer logo for the SKU id is looked up in the stored customer logo
     * paths and shown instead.
     */
    private void bindSeriesLogo(@NonNull SkuMetadata skuMetadata)
    {
        CustomerLogoFetcher.SkuSeriesType skuSeriesType = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
        String seriesLogoMapJson = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? QuickLaunchPreferenceHelper.QuickLaunchSettings.getConsultationSeriesPathsJson() : PreferenceHelper.getSeriesLogoPathsJson();
        String seriesLogoPath = CustomerLogoFetcher.getSkuSeriesImagePath(skuSeriesType, skuMetadata.getSeriesGuid(), seriesLogoMapJson);
        if (seriesLogoView != null && !TextUtils.isEmpty(seriesLogoPath)) {
            seriesLogoView.setImageURI(Uri.parse(seriesLogoPath));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? View.INVISIBLE : View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else {
            if (logoView != null) {
                CustomerLogoFetcher.Type type = CustomerLogoFetcher.Type.GENERAL;
                String logoPath = CustomerLogoFetcher.getImagePath(type, skuMetadata.getSkuIdValue(), PreferenceHelper.getCustomerLogoPathsJson());
                logoView.setImageURI(Uri.parse(logoPath));
                logoView.setVisibility(View.VISIBLE);
                seriesLogoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fetches again what the product overlays show (the customer logos).
     * Runs only when no customer logo paths are stored yet, so logos are downloaded once and later
     * calls return early. On failure nothing is stored, so the next call tries again.
     */
    public static void reload()
    {
        downloadCustomerLogos();
    }

    /**
     * Returns early when the cached customer status JSON is missing or lists no customers. The
     * download runs asynchronously and this method returns before it ends. On success it writes
     * the serialized id-to-local-path map that bindSeriesLogo's customer-logo branch reads.
     */
    public static void downloadCustomerLogos()
    {
        String logoPathsJson = PreferenceHelper.getCustomerLogoPathsJson();
        if (!TextUtils.isEmpty(logoPathsJson)) {
            return;
        }
        // The customer list comes from the cached status JSON, not from a new request.
        JSONObject customerStatusJson = ModifiedDateCacheUtils.CUSTOMER_STATUS.getCache();
        if (customerStatusJson == null) {
            Log.error("ProductItemInfoUnit", "downloadCustomerLogos json object null");
            return;
        }
        Collection<VendorInfo> customers = CustomerResponseParser.parse(customerStatusJson);
        if (customers.isEmpty()) {
            return;
        }
        FutureUtils.addCallback(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.GENERAL,
                customers, ConsultationModeUnit.ConsultationCallback.NO_OP), new FutureCallback<CustomerLogoFetcher.IdLocalPathMap>()
        {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap)
            {
                PreferenceHelper.setCustomerLogoPathsJson(CustomerLogoFetcher.serializeIdLocalPathMap(idLocalPathMap));
            }


            @Override
            public void onFailure(@NonNull Throwable throwable)
            {
                // do nothing
            }
        });
    }

    /**
     * Returns a Completable-style stream that runs on the scheduler from io.reactivex.schedulers.Schedulers.io(). A
     * null or empty response ends it without downloading anything.
     */
    @NonNull
    public static io.reactivex.Completable downloadSkuSeriesLogos(@NonNull Iterable<SkuMetadata> skus)
    {
        // Each SkuSeriesResponse from fetchSkuLogoResponses maps to its own Completable. A
        // response whose vendor list is empty completes at once after logging.
        return CustomerLogoFetcher.fetchSkuLogoResponses(skus).flatMapCompletable(new io.reactivex.functions.Function<SkuSeriesResponse, CompletableSource>()
        {
            @NonNull
            @Override
            public CompletableSource apply(SkuSeriesResponse response) throws Exception
            {
                if (response == null) {
                    Log.error("ProductItemInfoUnit", "downloadSkuSeriesLogos response null");
                    return io.reactivex.Completable.complete();
                }
                Collection<VendorName> customers = response.getVendorNames();
                if (customers.isEmpty()) {
                    Log.error("ProductItemInfoUnit", "downloadSkuSeriesLogos customer is empty");
                    return io.reactivex.Completable.complete();
                }
                // Old files are deleted before the download, so a changed logo does not leave its
                // previous file on disk.
                removeStaleSeriesLogos(customers);
                ListenableFuture<CustomerLogoFetcher.SkuSeriesIdLocalPathMap> future = CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, customers);
                // Completable.fromFuture blocks the thread that subscribes to it until the future
                // it is given finishes; a failed future surfaces as the Completable's error.
                return io.reactivex.Completable.fromFuture(FutureUtils.addCallback(future, new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>()
                {
                    @Override
                    public void onSuccess(@NonNull CustomerLogoFetcher.SkuSeriesIdLocalPathMap seriesLogoPaths)
                    {
                        Log.info("ProductItemInfoUnit", "downloadSeriesLogos success");
                        // An empty result leaves preferences untouched. Otherwise the new entries
                        // are merged into the stored map: keys already present are overwritten and
                        // the rest are kept, e.g. stored {A:a.png} plus new {B:b.png} saves
                        // {A:a.png, B:b.png}.
                        if (!CollectionUtils.isEmpty(seriesLogoPaths)) {
                            CustomerLogoFetcher.SkuSeriesIdLocalPathMap map = CustomerLogoFetcher.parseSkuSeriesIdLocalPathMap(PreferenceHelper.getSeriesLogoPathsJson());
                            map.putAll(seriesLogoPaths);
                            PreferenceHelper.setSeriesLogoPathsJson(CustomerLogoFetcher.serializeSkuSeriesIdLocalPathMap(map));
                        }
                    }


                    @Override
                    public void onFailure(@NonNull Throwable throwable)
                    {
                        Log.info("ProductItemInfoUnit", "downloadSeriesLogos failed", throwable);

                    }
                }));
            }


            // For each vendor whose stored logo URL exists and differs from its current logo key,
            // deletes the local file recorded under its display name. Example: stored URL u1 for
            // "X", new key u2 and an existing file at /p/x.png, so that file is deleted. The URL
            // and path maps are not edited here; a successful download later overwrites the path
            // entry, and the delete result is ignored.
            private void removeStaleSeriesLogos(@NonNull Iterable<VendorName> customers)
            {
                CustomerLogoFetcher.SkuSeriesIdImageUrlMap seriesIdImageUrlMap = CustomerLogoFetcher.parseSkuSeriesIdImageUrlMap(PreferenceHelper.getSeriesLogoUrlsJson());
                if (seriesIdImageUrlMap.isEmpty()) {
                    // nothing to do
                    return;
                }

                CustomerLogoFetcher.SkuSeriesIdLocalPathMap seriesIdLocalPathMap = CustomerLogoFetcher.parseSkuSeriesIdLocalPathMap(PreferenceHelper.getSeriesLogoPathsJson());
                for (VendorName customer : customers) {
                    String logoUrl = seriesIdImageUrlMap.get(customer.getDisplayName());
                    if (logoUrl == null || logoUrl.equals(customer.getLogoKey())) {
                        continue;
                    }
                    String logoPath = seriesIdLocalPathMap.get(customer.getDisplayName());
                    if (TextUtils.isEmpty(logoPath)) {
                        continue;
                    }
                    File logoFile = new File(logoPath);
                    if (logoFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        logoFile.delete();
                    }
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Swaps the name views and the text block to the variant for the given Surface rotation. For
     * 90 and 270 degrees, the matching landscape block is shown and the other two are hidden; any
     * other value restores portrait. Price and logo references are not swapped. Any exception,
     * such as a layout lacking one of the ids, is logged at debug level and keeps the fields
     * assigned up to that point. Bind again afterwards, since the newly picked views do not get
     * the earlier text.
     */
    public void applyOrientation(int orientation)
    {
        if (itemInfoView == null) {
            return;
        }

        try {
            switch (orientation) {
                case Surface.ROTATION_90:
                    brandNameView = itemInfoView.findViewById(R.id.product_brand_name_landscape_90);
                    itemNameView = itemInfoView.findViewById(R.id.product_item_name_landscape_90);
                    productNameView = itemInfoView.findViewById(R.id.product_name_landscape_90);
                    productNameMeasuredView = itemInfoView.findViewById(R.id.product_name_measured_view_landscape_90);
                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                    textInfoView = itemInfoView.findViewById(R.id.product_text_info_landscape_90);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                    break;
                case Surface.ROTATION_270:
                    brandNameView = itemInfoView.findViewById(R.id.product_brand_name_landscape_270);
                    itemNameView = itemInfoView.findViewById(R.id.product_item_name_landscape_270);
                    productNameView = itemInfoView.findViewById(R.id.product_name_landscape_270);
                    productNameMeasuredView = itemInfoView.findViewById(R.id.product_name_measured_view_landscape_270);
                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                    textInfoView = itemInfoView.findViewById(R.id.product_text_info_landscape_270);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                    break;
                default:
                    brandNameView = itemInfoView.findViewById(R.id.product_brand_name);
                    itemNameView = itemInfoView.findViewById(R.id.product_item_name);
                    productNameView = itemInfoView.findViewById(R.id.product_name);
                    productNameMeasuredView = itemInfoView.findViewById(R.id.product_name_measured_view);
                    textInfoView = itemInfoView.findViewById(R.id.product_text_info);
                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                    break;
            }
        } catch (Throwable tr) {
            Log.debug("ProductItemInfoUnit", "", tr);
        }
    }

}
