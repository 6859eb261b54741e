/*
 * Connects a web store page to the app. It builds store, collection and item URLs from the server
 * init response, or from that response's cached JSON. It also turns action names sent by the page
 * into local work: reading download state, opening previews, deleting collections, and querying,
 * buying or restoring products. handleAction is the entry point; it parses query parameters
 * through DeeplinkParams and dispatches to private handlers. Each handler reports back by building
 * a request model and passing it to notifyListeners, which calls every WebActionListener in one
 * static set. Purchase and restore results are sent only after prepareCollections has stored the
 * cached collection listing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.PopupSubscribeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionSubItemInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.RedirectController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IAPWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LivePreviewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.gson.GsonHolder;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class IAPWebStoreHelper {
   /**
    * Store path segments that the two-argument buildStoreUrl accepts; any other path is dropped
    * while the query parameters are still added.
    */
   private static final List<String> ALLOWED_PATHS = ImmutableList.of("makeupcollection", "hd", "watermarkvideo", "watermarkphoto", "adfree", "selectphoto", "savephoto", "popup");
   /**
    * Status strings put into download and purchase payloads; onPurchaseResult counts a purchase as
    * done only when its status equals SUCCESS_STATUS.
    */
   private static String SUCCESS_STATUS = "success";
   private static String FAIL_STATUS = "fail";
   /**
    * Shared by every caller of this class. Being a HashSet, adding the same listener twice keeps
    * one entry, and the call order in notifyListeners is unspecified.
    */
   private static final HashSet<WebActionListener> listeners = new HashSet<>();
   /**
    * Feature types that can be tried on the live camera; handleUseItem uses membership here to
    * choose between a live camera deeplink and a photo-picking deeplink.
    */
   private static final List<SkuBeautyMode.FeatureType> TRY_FEATURE_TYPES = ImmutableList.of(LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
         LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(), LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
         LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(), LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
         LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(), LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
         LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType());

   /**
    * Maps a known source to a store page and returns null when no base URL can be found. For
    * example, "setting_photo_quality" sets target 4 and gives
    * base/hd?utm_source=setting_photo_quality&lang=..&appversion=...
    */
   public static String buildStoreUrl(String source) {
      // Stays 0 only for "click_photo_watermark"; an unknown source becomes -1, which adds no path
      // segment but still adds utm_source.
      int target = 0;
      String baseUrl = getBaseUrl(false);
      if (TextUtils.isEmpty(baseUrl)) {
         return null;
      } else {
         Uri.Builder builder = new Uri.Builder();
         builder.encodedPath(baseUrl);
         // With a null or empty source neither a path nor utm_source is added, so the URL is the
         // base with only lang and appversion.
         if (!TextUtils.isEmpty(source)) {
            switch(source) {
            case "click_photo_watermark":
               break;
            case "setting_photo_quality":
               target = 4;
               break;
            case "setting_photo_watermark":
               target = 1;
               break;
            case "remove_video_watermark":
               target = 2;
               break;
            case "setting_video_watermark":
               target = 3;
               break;
            default:
               target = -1;
               break;
            }

            // Targets 0 and 1 share the photo watermark page and 2 and 3 the video watermark page;
            // -1 falls to default and leaves the base path as it is.
            switch(target) {
            case 0:
            case 1:
               builder.appendPath("watermarkphoto");
               break;
            case 2:
            case 3:
               builder.appendPath("watermarkvideo");
               break;
            case 4:
               builder.appendPath("hd");
               break;
            default:
               break;
            }

            if (!TextUtils.isEmpty(source)) {
               builder.appendQueryParameter("utm_source", source);
            }
         }

         // Added on every path that returns a URL, whatever the source was.
         builder.appendQueryParameter("lang", Value.getLanguage());
         builder.appendQueryParameter("appversion", Value.getAppVersion());
         return builder.build().toString();
      }
   }

   /**
    * Unlike the one-argument form, the path is given directly and checked against ALLOWED_PATHS.
    * buildStoreUrl("hd", "x") gives base/hd?utm_source=x&..., while buildStoreUrl("other", "x")
    * gives base?utm_source=x&...
    */
   public static String buildStoreUrl(String path, String source) {
      String baseUrl = getBaseUrl(false);
      if (TextUtils.isEmpty(baseUrl)) {
         return null;
      } else {
         Uri.Builder builder = new Uri.Builder();
         builder.encodedPath(baseUrl);
         if (!TextUtils.isEmpty(path) && ALLOWED_PATHS.contains(path)) {
            builder.appendPath(path);
         }

         // Appended whether or not the path was accepted.
         builder.appendQueryParameter("utm_source", source);
         builder.appendQueryParameter("lang", Value.getLanguage());
         builder.appendQueryParameter("appversion", Value.getAppVersion());
         return builder.build().toString();
      }
   }

   /**
    * Uses the collection base URL. A non-empty guid adds MakeupCollection/<guid>, so guid "g1"
    * gives base/MakeupCollection/g1?lang=..&appversion=..; an empty guid leaves the base with only
    * the query.
    */
   public static String buildCollectionUrl(String guid) {
      String baseUrl = getBaseUrl(true);
      if (TextUtils.isEmpty(baseUrl)) {
         return null;
      } else {
         Uri.Builder builder = new Uri.Builder();
         // The whole base URL is set as an already-encoded path with no scheme or authority, so it
         // comes out unchanged, followed by the encoded segments and query added later.
         builder.encodedPath(baseUrl);
         if (!TextUtils.isEmpty(guid)) {
            builder.appendPath("MakeupCollection").appendPath(guid);
         }

         builder.appendQueryParameter("lang", Value.getLanguage());
         builder.appendQueryParameter("appversion", Value.getAppVersion());
         return builder.build().toString();
      }
   }

   /**
    * Fixed listing page for the collection type: base/type/MakeupCollection plus lang and
    * appversion, or null when no collection base URL is known.
    */
   public static String buildCollectionTypeUrl() {
      String baseUrl = getBaseUrl(true);
      if (TextUtils.isEmpty(baseUrl)) {
         return null;
      } else {
         Uri.Builder builder = new Uri.Builder();
         builder.encodedPath(baseUrl);
         builder.appendPath("type");
         builder.appendPath("MakeupCollection");
         builder.appendQueryParameter("lang", Value.getLanguage());
         builder.appendQueryParameter("appversion", Value.getAppVersion());
         return builder.build().toString();
      }
   }

   // Falls back to the cached init response when none has been loaded yet.
   public static String getBaseUrl(boolean forCollection) {
      // Picks one of four URLs from the init info: collection or store, each in a testbed or
      // production form chosen by YMKNetworkAPI.isTestBedServer. Any failure reading or parsing
      // the cached JSON returns null, and every URL builder above turns that into a null result.
      InitResponse response = YMKInitDomainHandler.getInitResponse();
      String url = null;
      if (response == null) {
         try {
            InitResponse.Info info = new InitResponse.Info(new JSONObject(PreferenceHelper.getInitResponseJson()).optJSONObject("info"));
            if (forCollection) {
               if (YMKNetworkAPI.isTestBedServer()) {
                  url = info.collectionTestbedUrl;
               } else {
                  url = info.collectionUrl;
               }
            } else if (YMKNetworkAPI.isTestBedServer()) {
               url = info.storeTestbedUrl;
            } else {
               url = info.storeUrl;
            }
         } catch (Throwable e) {
            return null;
         }

         return url;
      } else {
         // Saving the loaded response's raw JSON here is what lets later calls succeed through the
         // fallback branch when no response is loaded.
         PreferenceHelper.setInitResponseJson(response.getRawJson());
         if (forCollection) {
            if (YMKNetworkAPI.isTestBedServer()) {
               return response.getInfo().collectionTestbedUrl;
            } else {
               return response.getInfo().collectionUrl;
            }
         } else if (YMKNetworkAPI.isTestBedServer()) {
            return response.getInfo().storeTestbedUrl;
         } else {
            return response.getInfo().storeUrl;
         }
      }
   }

   /**
    * Only the types "Look" and "MakeupCollection" add <type>/<guid> segments. ("Look", "g1") gives
    * itembase/Look/g1?lang=.., and any other type gives itembase?lang=.. with no guid. Unlike the
    * store builders, no appversion is added.
    */
   public static String buildItemUrl(String type, String guid) {
      String baseUrl = getItemBaseUrl();
      if (TextUtils.isEmpty(baseUrl)) {
         return null;
      } else {
         Uri.Builder builder = new Uri.Builder();
         builder.encodedPath(baseUrl);
         if (!TextUtils.isEmpty(type)) {
            byte kind = -1;
            // Matches on the string hash and then confirms with equals, so kind becomes 1 for
            // "Look", 0 for "MakeupCollection" and stays -1 otherwise.
            switch(type.hashCode()) {
            case 2374335:
               if (type.equals("Look")) {
                  kind = 1;
               }
               break;
            case 497952935:
               if (type.equals("MakeupCollection")) {
                  kind = 0;
               }
            }

            switch(kind) {
            case 0:
            // Cases 0 and 1 fall through into the empty default, which adds nothing more.
            case 1:
               builder.appendPath(type).appendPath(guid);
            default:
            }
         }

         builder.appendQueryParameter("lang", Value.getLanguage());
         return builder.build().toString();
      }
   }

   /**
    * Same loaded-then-cached lookup as getBaseUrl, choosing between the item testbed and
    * production URLs; parse failures give null.
    */
   public static String getItemBaseUrl() {
      InitResponse response = YMKInitDomainHandler.getInitResponse();
      if (response == null) {
         try {
            InitResponse.Info info = new InitResponse.Info(new JSONObject(PreferenceHelper.getInitResponseJson()).optJSONObject("info"));
            return YMKNetworkAPI.isTestBedServer() ? info.itemTestbedUrl : info.itemUrl;
         } catch (Throwable e) {
            return null;
         }
      } else {
         PreferenceHelper.setInitResponseJson(response.getRawJson());
         return YMKNetworkAPI.isTestBedServer() ? response.getInfo().itemTestbedUrl : response.getInfo().itemUrl;
      }
   }

   /**
    * Dispatches one action from the web page. Layout, back and skip actions go to listeners at
    * once, and a redirect opens a legal page. The remaining actions parse the query parameters
    * they need into DeeplinkParams and call a handler. Unknown names do nothing.
    */
   public static void handleAction(Activity activity, String action, Uri uri, IapUtils iapUtils, RedirectController redirectController) {
      // Starts at 4 because "iap_state" assigns nothing in the inner switch and relies on this
      // value to reach sendIapState.
      int code = 4;
      switch(action) {
      case "web_ready":
         notifyListeners("", "web_ready", (Model)null);
         return;
      case "layout":
         // The topbar flag defaults to true when the parameter is missing and travels as the text
         // "true" or "false" in the message argument.
         notifyListeners(String.valueOf(uri.getBooleanQueryParameter("topbar", true)), "layout", (Model)null);
         return;
      case "action_back":
         notifyListeners("", "action_back", (Model)null);
         return;
      case "action_redirect": {
         // Only the RedirectUrl parameter is read; when it is missing or fails to decode, the URL
         // is null and nothing is opened.
         DeeplinkParams redirectParams = (new DeeplinkParams()).setUri(uri).parseRedirectUrl();
         if (!TextUtils.isEmpty(redirectParams.getRedirectUrl())) {
            redirectController.openLegalPage(activity, redirectParams.getRedirectUrl());
         }

         return;
      }
      case "action_skip":
         notifyListeners("", "action_skip", (Model)null);
         return;
      default: {
         DeeplinkParams params = (new DeeplinkParams()).setUri(uri);
         // Maps action names to codes. For example, "iap_info" becomes 5, which parses eid and ids
         // and calls queryPurchases; names not listed become -1 and return without effect.
         switch(action) {
         case "item_info":
            code = 1;
            break;
         case "action":
            code = 8;
            break;
         case "preview_info":
            code = 2;
            break;
         case "delete_item":
            code = 3;
            break;
         case "iap_purchase":
            code = 6;
            break;
         case "iap_state":
            break;
         case "app_info":
            code = 0;
            break;
         case "iap_restore":
            code = 7;
            break;
         case "iap_info":
            code = 5;
            break;
         default:
            code = -1;
            break;
         }

         switch(code) {
         case 0:
            params.parseEid();
            sendAppInfo(params.getEid());
            return;
         case 1:
            // ids carries the JSON list of items that queryAndDownloadItems parses.
            params.parseEid().parseValue("ids").parseType();
            queryAndDownloadItems(params.getValue(), params.getType(), params.getEid(), iapUtils);
            return;
         case 2:
            params.parseEid().parseValue("guid").parseType();
            openPanelItem(params.getValue(), params.getType(), params.getEid());
            return;
         case 3:
            // item carries the JSON of one item, which findItem parses.
            params.parseEid().parseValue("item").parseType();
            deleteItem(params.getValue(), params.getType(), params.getEid());
            return;
         case 4:
            params.parseEid();
            sendIapState(params);
            return;
         case 5:
            params.parseEid().parseValue("ids");
            queryPurchases(params, iapUtils);
            return;
         case 6:
            // The restore flag decides the path: with restore=true the request goes through
            // restorePurchase in restore mode, otherwise purchaseItem buys the product named in
            // the "target" parameter.
            params.parseEid().parseRestore().parseValue("item").parseItem("target").parseSourceType();
            // Records the decoded SourceType, or an empty string when it is absent, before either
            // path starts.
            PopupSubscribeEvent.recordSource(params.getSourceType());
            if (params.isRestore()) {
               restorePurchase(params, iapUtils, activity, true, redirectController);
            } else {
               purchaseItem(params, iapUtils, activity, new PurchaseContext());
            }

            return;
         case 7:
            params.parseEid().parseValue("item");
            // Passes restore=false, so restorePurchase reports through iap_restore rather than
            // iap_purchase.
            restorePurchase(params, iapUtils, activity, false, redirectController);
            return;
         case 8:
            // The raw uri is passed on; no parameters are parsed for this action.
            handleDeeplink(activity, uri);
            return;
         default:
            return;
         }
      }
      }
   }

   /**
    * Downloads a collection's content only when the item has a guid, at least one sub item and
    * actionType "MakeupCollection"; otherwise it returns without any event. The result is a
    * download event: success when downloadIfNeeded emits true, fail when it emits false or errors.
    */
   public static void downloadItem(final ItemMetaData item, String eid, String actionType) {
      if (!TextUtils.isEmpty(item.guid) && !CollectionUtils.isEmpty(item.payload.subItems)) {
         if (!TextUtils.isEmpty(actionType)) {
            if ("MakeupCollection".equals(actionType)) {
               // Stored on the item because sendDownloadEvent reads eid and actionType from the
               // item when the result arrives.
               item.eid = eid;
               item.actionType = actionType;
               // observeOn moves the result to the main thread before listeners are called.
               MakeupCollectionDownloader.downloadIfNeeded(item.payload, item.type).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ConsumerSingleObserver<Boolean>(downloaded -> {
                  Log.debug("IAPWebStoreHelper", "downloadItem success: " + downloaded);
                  if (downloaded) {
                     sendDownloadEvent(item, true, item.actionType);
                  } else {
                     sendDownloadEvent(item, false, item.actionType);
                  }
               }, error -> {
                  Log.error("IAPWebStoreHelper", "downloadItem error: ", error);
                  sendDownloadEvent(item, false, item.actionType);
               }));
            }

         }
      }
   }

   /**
    * Opens the content behind a used collection sub item; nothing happens unless guid and type are
    * set, the type is MakeupCollection and a sub item exists. SKU sub items and plain makeup items
    * go through openDeeplink with a URL built by UrlBuilderVisitor. Look sub items are opened
    * according to the current activity's intent extras.
    */
   public static void handleUseItem(Activity activity, IAPStruct.UseItemResponse response) {
      if (!TextUtils.isEmpty(response.guid) && !TextUtils.isEmpty(response.type)) {
         if ("MakeupCollection".equals(response.type) && response.subItem != null) {
            SubItemInfo subItem = response.subItem;
            String apiType = subItem.apiType;
            String type = subItem.type;
            UrlBuilderVisitor visitor = new UrlBuilderVisitor();
            String url;
            if (ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
               // live is true when the sub item's feature type is in TRY_FEATURE_TYPES, which
               // makes visitSku build a live camera URL instead of a photo-picking one.
               url = (new SkuTarget(subItem.skuGUID, subItem.skuItemGUID, type, TRY_FEATURE_TYPES.contains(BeautyMode.valueOfDeepLinkType(type).getFeatureType()))).accept(visitor);
               openDeeplink(activity, url, response);
            } else {
               if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
                  Intent intent = activity.getIntent();
                  if (intent != null) {
                     String collectionUrl = intent.getStringExtra("TRY_MAKEUP_COLLECTION");
                     String editMode = intent.getStringExtra("editMode");
                     // When the activity was started with both a collection URL and an edit mode,
                     // that URL is reopened in edit mode for "Edit" and in live mode for any other
                     // value.
                     if (!TextUtils.isEmpty(collectionUrl) && !TextUtils.isEmpty(editMode)) {
                        if (!"Edit".equals(editMode)) {
                           ActionUrlHelper.openLiveByUri(activity, Uri.parse(collectionUrl), intent);
                        } else {
                           ActionUrlHelper.openEditByUri(activity, Uri.parse(collectionUrl), intent);
                        }
                     } else if (!TextUtils.isEmpty(editMode) && editMode.equals("Edit")) {
                        DownloadUseUtils.setLiveMode(false);
                        DownloadUseUtils.UseTemplate template = new DownloadUseUtils.UseTemplate(subItem.guid, MakeupMode.LOOKS, BeautyMode.UNDEFINED, true, response.guid);
                        Intent editIntent = ActivityHelper.createEditIntent((Context)activity);
                        editIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", template);
                        activity.startActivity(editIntent);
                     } else {
                        // Otherwise the look opens live through a tryMakeupCollection URL carrying
                        // the collection guid, with the sub item guid as LkGuid.
                        ActionUrlHelper.openLiveByUri(activity, Uri.parse((new CollectionTarget(response.guid, subItem.guid, true)).accept(visitor)), intent);
                     }
                  }
               } else {
                  // Non-look makeup items map their type to a BeautyMode, and that mode's feature
                  // type decides live versus photo, as it does for SKUs.
                  BeautyMode mode = BeautyMode.valueOfMakeupItemType(type);
                  url = (new MakeupItemTarget(subItem.guid, mode, TRY_FEATURE_TYPES.contains(mode.getFeatureType()))).accept(visitor);
                  openDeeplink(activity, url, response);
               }

            }
         }
      }
   }

   /**
    * Starts the live preview for a collection, or for a look when isLook is true. The preview is
    * marked to finish on back and tagged with the UTM source. The result returns to the caller
    * under request code 1205, the same code startLivePreview uses.
    */
   public static void openLivePreview(Activity activity, String collectionUrl, String collectionGuid, boolean isLook, String utmSource) {
      Intent intent = new Intent(activity, LivePreviewActivity.class);
      intent.putExtra("LIVE_PREVIEW_MODE", true);
      String previewType;
      if (isLook) {
         previewType = "Look";
      } else {
         previewType = "MakeupCollection";
      }

      intent.putExtra("LIVE_PREVIEW_TYPE", previewType);
      intent.putExtra("TRY_MAKEUP_COLLECTION", collectionUrl);
      intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", collectionGuid);
      intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
      intent.putExtra("UTM_SOURCE", utmSource);
      activity.startActivityForResult(intent, 1205);
   }

   /**
    * Hands the free-try item and its item guid to startLivePreview.
    */
   public static void handleFreeTry(Activity activity, IAPStruct.FreeTryResponse response) {
      startLivePreview(activity, response.item, response.itemGUID);
   }

   /**
    * When the caller is the web view activity, it keeps the item metadata and is removed from the
    * listener set before the preview starts, so later events from this class no longer reach it. A
    * success download event then goes to the remaining listeners.
    */
   private static void startLivePreview(Activity activity, ItemMetaData item, String itemGuid) {
      if (activity instanceof IAPWebViewActivity) {
         ((IAPWebViewActivity)activity).setItemMetaData(item);
         removeListener((WebActionListener)activity);
      }

      activity.startActivityForResult(createLivePreviewIntent(activity, item, itemGuid), 1205);
      sendDownloadEvent(item, true, item.actionType);
   }

   /**
    * Packs type, collection guid, item guid and the item's string form into extras for
    * LivePreviewActivity.
    */
   private static Intent createLivePreviewIntent(Activity activity, ItemMetaData item, String itemGuid) {
      Intent intent = new Intent(activity, LivePreviewActivity.class);
      intent.putExtra("LIVE_PREVIEW_MODE", true);
      intent.putExtra("LIVE_PREVIEW_TYPE", item.type);
      intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", item.guid);
      intent.putExtra("LIVE_PREVIEW_ITEM_GUID", itemGuid);
      intent.putExtra("LIVE_PREVIEW_ITEM_METADATA", item.toString());
      intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
      return intent;
   }

   /**
    * Builds the ItemMetaData that the later download event uses, with actionType set to the
    * response type, then starts the activity for url.
    */
   private static void openDeeplink(Activity activity, String url, IAPStruct.UseItemResponse response) {
      ItemMetaData item = new ItemMetaData();
      item.eid = response.eid;
      item.guid = response.guid;
      item.type = response.type;
      item.actionType = response.type;

      try {
         if (activity instanceof IAPWebViewActivity) {
            ((IAPWebViewActivity)activity).setItemMetaData(item);
            removeListener((WebActionListener)activity);
         }

         // The back intent reopens the web store on this collection's page, so leaving the opened
         // screen returns there.
         Intent backIntent = ActivityHelper.createWebStoreIntent(activity, buildCollectionUrl(response.guid));
         ActionUrlHelper.startActivityByActionUrl(url, activity, (new Intent()).putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backIntent));
      } catch (Throwable e) {
         Log.debug("IAPWebStoreHelper", "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", e);
         AppContext.runOnUiThread(() -> showUnsupportedDialog(activity));
         return;
      }

      // Reached only when starting the activity did not throw.
      sendDownloadEvent(item, true, item.actionType);
   }

   private static void showUnsupportedDialog(Activity activity) {
      ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
   }

   /**
    * Reports a download, delete or use result under the item's actionType, with a payload of the
    * item guid and "success" or "fail".
    */
   private static void sendDownloadEvent(ItemMetaData item, boolean success, String actionType) {
      IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
      actionType.hashCode();
      request.eid = item.eid;
      request.payload = new IAPStruct.PayloadDownload(item.guid, success ? SUCCESS_STATUS : FAIL_STATUS);
      notifyListeners("", item.actionType, request);
   }

   /**
    * Answers app_info with the device and client description from buildAppInfo and the init
    * settings from buildInitObject. The init object is null when neither a loaded nor a parsable
    * cached response exists.
    */
   private static void sendAppInfo(String eid) {
      IAPStruct.PayloadAppInfo info = new IAPStruct.PayloadAppInfo();
      info.appInfo = buildAppInfo();
      info.initObj = buildInitObject();
      IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
      request.eid = eid;
      request.payload = info;
      notifyListeners("", "app_info", request);
   }

   /**
    * ids is a JSON list of items. Entries that parse as null are dropped, each item gets the
    * requested type and its download status, and the collected list goes to handleItemInfo on the
    * main thread. flatMapSingle does not guarantee input order, so the list may come back ordered
    * differently from ids.
    */
   private static void queryAndDownloadItems(String ids, final String type, final String eid, final IapUtils iapUtils) {
      Observable.fromIterable(Collections2.filter(Model.parseList(ItemMetaData.class, ids), item -> isNotNull(item))).flatMapSingle(item -> {
         item.type = type;
         return getDownloadStatus(item).map(status -> {
            item.download = status;
            return item;
         });
      }).toList().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxCallbacks.onSuccess(items -> handleItemInfo(items, eid, iapUtils, type)));
   }

   /**
    * Sends preview_info for a look or collection guid: a look counts as one item and a collection
    * as the number of its sub items, with the selected index set to 0. Other types or empty
    * arguments send nothing.
    */
   private static void openPanelItem(final String guid, String type, final String eid) {
      if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(type) && ("MakeupCollection".equals(type) || "Look".equals(type))) {
         if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
            PanelDataCenter.loadLookPrimitive(guid).firstOrError().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxCallbacks.onSuccess(look -> {
               ItemMetaData item = new ItemMetaData();
               item.contentTitle = look.getName();
               item.itemSize = 1;
               item.selectedIndex = 0;
               sendPreviewInfo(item, eid);
            }));
         } else {
            PanelDataCenter.getCollectionRecord(guid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxCallbacks.onSuccess(record -> {
               // The stored collection metadata is Payload JSON, so title and sub item count come
               // straight from it.
               Payload payload = GsonHolder.GSON.fromJson(record.getCollectionMeta(), Payload.class);
               ItemMetaData item = new ItemMetaData();
               item.contentTitle = payload.title;
               item.itemSize = payload.subItems.size();
               item.selectedIndex = 0;
               sendPreviewInfo(item, eid);
            }));
         }
      }

   }

   /**
    * Opens an in-app action link from the page. China store builds only show a
    * billing-not-supported dialog. Elsewhere the first path segment must equal the host_iap_page
    * string; when it does not, or when starting the activity fails, the unsupported-deeplink
    * dialog is shown.
    */
   private static void handleDeeplink(Activity activity, Uri uri) {
      if (StoreProvider.CURRENT.isChina()) {
         ActionUrlHelper.showErrorDialog(activity, R.string.bc_live_coin_billing_not_support, (dialog, which) -> dialog.dismiss());
      } else {
         List<String> pathSegments = uri.getPathSegments();
         if (CollectionUtils.isEmpty(pathSegments) || !activity.getString(R.string.host_iap_page).equals(pathSegments.get(0))) {
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
            return;
         }

         try {
            // The current activity's intent is passed along with the link.
            ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, activity.getIntent());
         } catch (Throwable e) {
            Log.debug("IAPWebStoreHelper", "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
         }
      }

   }

   /**
    * Wraps title, item count and selected index into the payload of the preview_info event.
    */
   private static void sendPreviewInfo(ItemMetaData item, String eid) {
      IAPStruct.PayloadPreviewInfoRequest request = new IAPStruct.PayloadPreviewInfoRequest();
      request.eid = eid;
      request.payload = new IAPStruct.PayloadDeeplinkPreviewInfo(item.contentTitle, item.itemSize, item.selectedIndex);
      notifyListeners("", "preview_info", request);
   }

   /**
    * Deletes a stored collection and reports delete_item with success or fail. Types other than
    * MakeupCollection, compared ignoring case, are reported as fail at once, and item JSON that
    * does not parse sends nothing.
    */
   @SuppressLint({"CheckResult"})
   private static void deleteItem(String itemJson, String type, String eid) {
      ItemMetaData item = findItem(itemJson, type, eid);
      if (item != null) {
         item.actionType = "delete_item";
         if ("MakeupCollection".equalsIgnoreCase(type)) {
            // No observeOn is applied, so the result is reported on whatever thread
            // deleteCollection completes on.
            PanelDataCenter.deleteCollection(item.guid).subscribe(() -> sendDownloadEvent(item, true, item.actionType), error -> {
               Log.error("IAPWebStoreHelper", "deleteItem guid= " + item.guid, error);
               sendDownloadEvent(item, false, item.actionType);
            });
         } else {
            sendDownloadEvent(item, false, item.actionType);
         }

      }
   }

   /**
    * Parses one item from JSON and stamps it with the request's type and eid so later events can
    * carry them; returns null when parsing fails.
    */
   private static ItemMetaData findItem(String itemJson, String type, String eid) {
      ItemMetaData item = Model.fromJson(ItemMetaData.class, itemJson);
      if (item == null) {
         return null;
      } else {
         item.type = type;
         item.eid = eid;
         return item;
      }
   }

   /**
    * Gives "" when the item has no type, "downloaded" when checkDownloaded emits true and "not"
    * otherwise. A Look item therefore always gets "not", since only collections are looked up.
    */
   public static io.reactivex.Single<String> getDownloadStatus(ItemMetaData item) {
      return TextUtils.isEmpty(item.type) ? io.reactivex.Single.just("") : checkDownloaded(item).map(downloaded -> downloaded.booleanValue() ? "downloaded" : "not");
   }

   private static io.reactivex.Single<Boolean> checkDownloaded(ItemMetaData item) {
      return "MakeupCollection".equals(item.type) ? PanelDataCenter.checkCollectionExists(item.guid) : io.reactivex.Single.just(Boolean.valueOf(false));
   }

   /**
    * Fills purchase flags before sending item_info. When the user is already marked purchased,
    * collectPids sets every item's flag and returns no ids, so no billing query runs; otherwise
    * owned product ids are OR-ed into each flag. A billing error still sends the list with the
    * flags as they were.
    */
   private static void handleItemInfo(List<ItemMetaData> items, String eid, IapUtils iapUtils, String type) {
      ArrayList<String> pids = collectPids(items);
      if (!CollectionUtils.isEmpty(pids) && !IAPInfo.getInstance().isPurchased()) {
         iapUtils.queryProducts(pids, new BillingCallbacks.QueryCallback() {
            @Override
            public void onQueryFinished(List<String> ownedProductIds) {
               for (ItemMetaData item : items) {
                  // OR keeps a flag that is already true; an item with pid "p1" becomes purchased
                  // when ownedProductIds contains "p1".
                  item.purchase |= ownedProductIds.contains(item.pid);
               }
               sendItemInfo(items, eid);
            }

            @Override
            public void onError(int resultCode) {
               sendItemInfo(items, eid);
            }
         });
      } else {
         sendItemInfo(items, eid);
      }
   }

   private static void sendItemInfo(List<ItemMetaData> items, String eid) {
      IAPStruct.BCEventItemInfoRequest request = new IAPStruct.BCEventItemInfoRequest();
      request.eid = eid;
      request.payload = toPayloadItemInfos(items);
      notifyListeners("", "item_info", request);
   }

   /**
    * One payload entry per item, in list order, holding guid, download status and purchase flag.
    */
   private static List<IAPStruct.PayloadItemInfo> toPayloadItemInfos(List<ItemMetaData> items) {
      List<IAPStruct.PayloadItemInfo> infos = new ArrayList<>();
      Iterator<ItemMetaData> iterator = items.iterator();

      while(iterator.hasNext()) {
         ItemMetaData item = iterator.next();
         infos.add(new IAPStruct.PayloadItemInfo(item.guid, item.download, item.purchase));
      }

      return infos;
   }

   /**
    * Describes the device and client for the page. China store builds set buildType "CN" and iap
    * false; all others leave buildType unset and set iap true.
    */
   private static IAPStruct.AppInfo buildAppInfo() {
      IAPStruct.AppInfo info = new IAPStruct.AppInfo();
      Globals globals = Globals.getInstance();
      info.appversion = Value.getAppVersion();
      info.hwid = Value.getHardwareId(globals);
      info.lang = Value.getLanguage();
      info.country = AppUtils.getCountryCode();
      info.model = Value.DEVICE_MODEL;
      info.phoneid = Value.getPhoneId();
      info.platform = "Android";
      info.product = "Makeup Camera Plus ";
      info.resolution = Value.getResolution(globals);
      info.sr = Value.getScreenSize(globals);
      info.timezone = Value.getTimezone();
      info.vendor = Value.VENDOR;
      info.version = "1.0";
      info.versiontype = "for Android";
      info.umaId = UMAUniqueID.getUniqueId(globals);
      info.osversion = Build.VERSION.SDK_INT;
      if (StoreProvider.CURRENT.isChina()) {
         info.buildType = "CN";
         info.iap = false;
      } else {
         info.iap = true;
      }

      info.hd = PhotoQuality.isHdEnabled();
      info.subscribeVer = "2.0";
      // templateVer is the string from List.toString over a single TemplateVerList entry for
      // MakeupCollection at version 4.0.
      List<IAPStruct.TemplateVerList> templateVers = new ArrayList<>();
      templateVers.add(new IAPStruct.TemplateVerList("MakeupCollection", Float.valueOf("4.0").floatValue()));
      info.templateVer = templateVers.toString();
      info.videoRecord = CameraFeatureFlags.isLiveCamSupported();
      info.adUnitContetVer = "7.0";
      return info;
   }

   /**
    * With a loaded response the object is filled field by field, plus the current country code.
    * Without one, the cached JSON is parsed straight into InitObject, and any exception gives
    * null.
    */
   private static IAPStruct.InitObject buildInitObject() {
      InitResponse response = YMKInitDomainHandler.getInitResponse();
      if (response == null) {
         try {
            // Parses the whole cached JSON here, not its "info" object as getBaseUrl does.
            return Model.fromJson(IAPStruct.InitObject.class, new JSONObject(PreferenceHelper.getInitResponseJson()));
         } catch (Exception e) {
            return null;
         }
      } else {
         IAPStruct.InitObject initObject = new IAPStruct.InitObject();
         initObject.status = response.getStatus().toString();
         initObject.adDomain = response.getAdDomain();
         initObject.adTestbedDomain = response.getAdTestbedDomain();
         initObject.feedbackdomain = response.getFeedbackDomain();
         initObject.feedbacktestbeddomain = response.getFeedbackTestbedDomain();
         initObject.productiondomain = response.getProductionDomain();
         initObject.testbeddomain = response.getTestbedDomain();
         initObject.appVersion = response.getAppVersion();
         initObject.sendFeedback = response.getSendFeedback();
         initObject.countryCode = AppUtils.getCountryCode();
         initObject.adHours = response.getAdHours();
         initObject.heServerDomain = response.getHeServerDomain();
         initObject.amazonCDNDomain = response.getAmazonCdnDomain();
         initObject.allowNotifyEndHour = response.getAllowNotifyEndHour();
         initObject.allowNotifyStartHour = response.getAllowNotifyStartHour();
         initObject.pollMins = response.getPollMins();
         initObject.perfectcorpdomain = response.getCompanyDomain();
         initObject.perfectcorptestbeddomain = response.getCompanyTestbedDomain();
         return initObject;
      }
   }

   /**
    * Reports the current purchased and subscribed flags under iap_state.
    */
   private static void sendIapState(DeeplinkParams params) {
      IAPStruct.PayloadIapState state = new IAPStruct.PayloadIapState(IAPInfo.getInstance().isPurchased(), IAPInfo.getInstance().isSubscribed());
      IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
      request.eid = params.getEid();
      request.payload = state;
      notifyListeners("", "iap_state", request);
   }

   /**
    * Answers iap_info with one entry per requested product id, saying whether billing reports it
    * as owned. An empty id list sends iap_error instead. That also happens when the user is
    * already marked purchased, since collectPids then collects no ids. A failed query sends
    * iap_error with the result code.
    */
   private static void queryPurchases(DeeplinkParams params, IapUtils iapUtils) {
      List<ItemMetaData> items = Model.parseList(ItemMetaData.class, params.getValue());
      ArrayList<String> pids = collectPids(items);
      if (CollectionUtils.isEmpty(pids)) {
         notifyListeners("[getIapInfo] getPurchaseIdList is empty", "iap_error", (Model)null);
      } else {
         iapUtils.queryProducts(pids, new BillingCallbacks.QueryCallback() {
            @Override
            public void onQueryFinished(List<String> ownedProductIds) {
               IAPStruct.IapInfoRequest request = new IAPStruct.IapInfoRequest();
               request.eid = params.getEid();
               request.payload = new ArrayList<>();
               for (String pid : pids) {
                  // The billing stand-in knows no prices.
                  request.payload.add(new IAPStruct.PayloadIapInfo(pid, "", "", ownedProductIds.contains(pid)));
               }
               notifyListeners("", "iap_info", request);
            }

            @Override
            public void onError(int resultCode) {
               notifyListeners("[getIapInfo] query failed: " + resultCode, "iap_error", (Model)null);
            }
         });
      }
   }

   /**
    * Collects product ids to query, skipping items with an empty pid. As a side effect, when the
    * user is already marked purchased it sets purchase on every item and returns an empty list.
    */
   private static ArrayList<String> collectPids(List<ItemMetaData> items) {
      ArrayList<String> pids = new ArrayList<>();
      Iterator<ItemMetaData> iterator = items.iterator();

      while(iterator.hasNext()) {
         ItemMetaData item = iterator.next();
         if (IAPInfo.getInstance().isPurchased()) {
            item.purchase = true;
         } else if (!TextUtils.isEmpty(item.pid)) {
            pids.add(item.pid);
         }
      }

      return pids;
   }

   /**
    * Starts from the SubscribedList JSON in the request's value, or an empty list when it does not
    * parse, and makes sure its item list exists. It then appends productId when non-empty; a value
    * listing product a with productId b yields a list of a and b.
    */
   private static IAPStruct.SubscribedList buildSubscribedList(String productId, DeeplinkParams params) {
      IAPStruct.SubscribedList subscribedList = Model.fromJson(IAPStruct.SubscribedList.class, params.getValue());
      if (subscribedList == null) {
         subscribedList = new IAPStruct.SubscribedList();
      }

      if (subscribedList.subscribe == null) {
         subscribedList.subscribe = new ArrayList<>();
      }

      if (!TextUtils.isEmpty(productId)) {
         subscribedList.subscribe.add(new IAPStruct.IapItem(productId));
      }

      return subscribedList;
   }

   /**
    * Restores through billing, and throws a RuntimeException if called with restore true while the
    * parsed parameters lack the restore flag. Product ids from the request plus IapConfig's
    * product id are deduplicated and merged with names from NetworkRequests.fetchNames. The result
    * goes to setupBillingAndQuery on the main thread. No ids, or a fetch error, go to
    * onRestoreFailed.
    */
   @SuppressLint({"CheckResult"})
   private static void restorePurchase(final DeeplinkParams params, final IapUtils iapUtils, final Activity activity, final boolean restore, final RedirectController redirectController) {
      if (restore && !params.isRestore()) {
         throw new RuntimeException("Don't need to restore and call wrong function");
      } else {
         // IapConfig's product id is appended when non-empty, so even a request listing no ids
         // still has one to query.
         IAPStruct.SubscribedList subscribedList = buildSubscribedList(IapConfig.getProductId(), params);
         final Set<String> pids = new HashSet<>();
         Iterator<IAPStruct.IapItem> iterator = subscribedList.subscribe.iterator();

         while(iterator.hasNext()) {
            IAPStruct.IapItem item = iterator.next();
            if (!TextUtils.isEmpty(item.pid)) {
               pids.add(item.pid);
            }
         }

         // Reached only when the request listed no usable ids and IapConfig's product id is empty.
         if (pids.isEmpty()) {
            onRestoreFailed(params, activity, restore);
         } else {
            NetworkRequests.fetchNames().map(new io.reactivex.functions.Function() {
               @Override
               public Object apply(Object o) throws Exception {
                  // The set drops ids present both in the request and in the fetched list; for
                  // request ids a and b and fetched b and c, the query gets three ids in set
                  // order.
                  return mergeIds((ArrayList) o);
               }

               public ArrayList<String> mergeIds(ArrayList<String> ids) {
                  pids.addAll(ids);
                  return new ArrayList<>(pids);
               }
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
               @Override
               public void accept(Object o) throws Exception {
                  onIdsLoaded((ArrayList) o);
               }

               public void onIdsLoaded(ArrayList<String> ids) {
                  IAPWebStoreHelper.setupBillingAndQuery(params, ids, iapUtils, activity, restore, redirectController);
               }
            }, new io.reactivex.functions.Consumer() {
               @Override
               public void accept(Object o) throws Exception {
                  onIdsFailed((Throwable) o);
               }

               public void onIdsFailed(Throwable error) {
                  IAPWebStoreHelper.onRestoreFailed(params, activity, restore);
               }
            });
         }

      }
   }

   /**
    * Sets up billing with the given ids and turns the owned ids into IapItems. A non-empty result
    * updates the license with the first owned id and the stored order id. With restore true the
    * result is reported as iap_purchase with a null purchase, otherwise as iap_restore. A billing
    * error goes to onRestoreFailed.
    */
   private static void setupBillingAndQuery(DeeplinkParams params, ArrayList<String> ids, IapUtils iapUtils, Activity activity, boolean restore, RedirectController redirectController) {
      boolean subscribed = IAPInfo.getInstance().isSubscribed();
      iapUtils.setupBilling(true, ids, new BillingCallbacks.QueryCallback() {
         @Override
         public void onQueryFinished(List<String> ownedProductIds) {
            ArrayList<IAPStruct.IapItem> owned = new ArrayList<>();
            for (String pid : ownedProductIds) {
               owned.add(new IAPStruct.IapItem(pid));
            }
            if (!owned.isEmpty()) {
               IAPInfo.getInstance().updateLicense(ownedProductIds.get(0), IAPPurchasePrefs.getOrderId());
            }
            // Built after updateLicense, so its state and ids reflect the license just recorded.
            PurchaseContext context = new PurchaseContext();
            if (restore) {
               onPurchaseResult((IAPStruct.IapPurchase)null, new IAPStruct.PidList(owned), context.iapState, params, activity);
            } else {
               onRestoreResult(context.iapState, owned, params, activity);
            }
         }

         @Override
         public void onError(int resultCode) {
            onRestoreFailed(params, activity, restore);
         }
      });
   }

   /**
    * Shows a server-unavailable toast when a network exists and a no-network toast otherwise, then
    * reports the current state. With purchase true it sends iap_purchase with a null purchase and
    * id list; otherwise it sends iap_restore with the ids PurchaseContext gathers from the current
    * state.
    */
   private static void onRestoreFailed(DeeplinkParams params, Activity activity, boolean purchase) {
      Toaster.show(NetworkUtils.isNetworkAvailable() ? R.string.network_server_not_available : R.string.network_not_available);
      PurchaseContext context = new PurchaseContext();
      if (purchase) {
         onPurchaseResult((IAPStruct.IapPurchase)null, (IAPStruct.PidList)null, context.iapState, params, activity);
      } else {
         onRestoreResult(context.iapState, context.pidList.pids, params, activity);
      }

   }

   /**
    * Buys the product whose id is in the target item JSON, which is also read as a TrialDay. A
    * missing or empty pid goes to onRestoreFailed with purchase true, which reports a failed
    * iap_purchase.
    */
   private static void purchaseItem(DeeplinkParams params, IapUtils iapUtils, Activity activity, PurchaseContext context) {
      IAPStruct.IapItem item = Model.fromJson(IAPStruct.IapItem.class, params.getItem());
      IAPStruct.TrialDay trialDay = Model.fromJson(IAPStruct.TrialDay.class, params.getItem());
      if (item != null && !TextUtils.isEmpty(item.pid)) {
         // Objects.requireNonNull throws NullPointerException when the JSON does not parse as a
         // TrialDay; the day count is kept in 0..366 by clampDays.
         int trialDays = clampDays(Objects.requireNonNull(trialDay).getTrialDay().intValue());
         iapUtils.purchase(activity, item.pid, true, new BillingCallbacks.PurchaseCallback() {
            @Override
            public void onPurchased(String productId, String orderId) {
               // The license is updated before the new PurchaseContext is built, so the reported
               // state and ids include this purchase.
               IAPInfo.getInstance().updateLicense(productId, orderId);
               PurchaseContext purchased = new PurchaseContext();
               onPurchaseResult(new IAPStruct.IapPurchase(productId, SUCCESS_STATUS), purchased.pidList, purchased.iapState, params, activity);
            }

            @Override
            public void onError(int resultCode) {
               // Errors and cancellations report the context captured before the purchase began,
               // with a null purchase.
               onPurchaseResult((IAPStruct.IapPurchase)null, context.pidList, context.iapState, params, activity);
            }

            @Override
            public void onCanceled() {
               onPurchaseResult((IAPStruct.IapPurchase)null, context.pidList, context.iapState, params, activity);
            }
         });
      } else {
         onRestoreFailed(params, activity, true);
         Log.debug("IAPWebStoreHelper", "Purchase fail. Parse Error.");
      }
   }

   /**
    * Calls each registered listener synchronously on the caller's thread; with no listeners the
    * event is dropped.
    */
   private static void notifyListeners(String message, String action, Model model) {
      Iterator<WebActionListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         WebActionListener listener = iterator.next();
         listener.onAction(message, action, model);
      }

   }

   /**
    * Inserts each payload from the cached collection listing, then saves their collection guids
    * and the metadata map to preferences. It runs on the database query scheduler, and purchase
    * and restore results wait for it to complete.
    */
   private static io.reactivex.Completable prepareCollections() {
      IAPListingHelper.ListingData listingData = IAPListingHelper.getCollectionCache();
      Collection<Payload> payloads = listingData.getPayloads();
      final Map<String, MakeupItemMetadata> metadataMap = listingData.getMetadataMap();
      return Observable.fromIterable(payloads).flatMapSingle(payload -> savePayload(payload)).toList().flatMapCompletable(guids -> saveCollectionCache(metadataMap, guids)).subscribeOn(YmkDatabase.queryScheduler);
   }

   private static SingleSource<String> savePayload(Payload payload) throws Exception {
      // Emits the collectionGUID only after its insert completes, so the saved guid list holds
      // only inserted collections.
      return PanelDataCenter.insertCollection(payload).andThen(io.reactivex.Single.just(payload.collectionGUID));
   }

   /**
    * Entries whose metadata is null are skipped; the rest are saved as one JSON map from key to
    * each metadata's JSON text.
    */
   private static CompletableSource saveCollectionCache(Map<String, MakeupItemMetadata> metadataMap, List<String> guids) throws Exception {
      PreferenceHelper.setPreloadedCollectionGuids(guids);
      Map<String, String> jsonMap = new HashMap<>();
      Iterator<String> iterator = metadataMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = iterator.next();
         MakeupItemMetadata metadata = metadataMap.get(key);
         if (metadata != null) {
            jsonMap.put(key, metadata.toJsonObject().toString());
         }
      }

      PreferenceHelper.setPreloadedCollectionMetadata(GsonHolder.GSON.toJson(jsonMap));
      return io.reactivex.Completable.complete();
   }

   /**
    * Sends iap_purchase once prepareCollections completes, on the main thread. A purchase whose
    * status equals SUCCESS_STATUS sets the activity result to RESULT_OK and logs a "yes" subscribe
    * event with the product id. Anything else, including a null purchase, logs "no".
    */
   private static void onPurchaseResult(IAPStruct.IapPurchase purchase, IAPStruct.PidList pidList, IAPStruct.PayloadIapState state, DeeplinkParams params, Activity activity) {
      prepareCollections().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxRunnables.onComplete(() -> {
         if (purchase != null && purchase.status.equals(SUCCESS_STATUS)) {
            activity.setResult(-1);
            (new PopupSubscribeEvent.Builder("yes", purchase.pid)).send();
         } else {
            (new PopupSubscribeEvent.Builder("no", (String)null)).send();
         }

         IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
         request.eid = params.getEid();
         request.payload = new IAPStruct.PayloadIapPurchase(purchase, pidList, state);
         notifyListeners("", "iap_purchase", request);
      }));
   }

   /**
    * Sends iap_restore once prepareCollections completes; any non-null item list, even an empty
    * one, sets the activity result to RESULT_OK.
    */
   private static void onRestoreResult(IAPStruct.PayloadIapState state, ArrayList<IAPStruct.IapItem> items, DeeplinkParams params, Activity activity) {
      prepareCollections().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxRunnables.onComplete(() -> {
         if (items != null) {
            activity.setResult(-1);
         }

         IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
         request.eid = params.getEid();
         request.payload = new IAPStruct.PayloadIapRestore(items, state);
         notifyListeners("", "iap_restore", request);
      }));
   }

   /**
    * Null is ignored, and registering the same listener twice keeps one entry.
    */
   public static void addListener(WebActionListener listener) {
      if (listener != null) {
         listeners.add(listener);
      }

   }

   /**
    * The static set holds strong references, so a registered listener stays reachable until it is
    * removed here; null is ignored.
    */
   public static void removeListener(WebActionListener listener) {
      if (listener != null) {
         listeners.remove(listener);
      }

   }

   /**
    * Sorts sub items by kind: SKUs by their SKU guid, and makeup items by guid into looks, feature
    * categories and others. A "sku" sub item adds its skuGUID to skuGuids, while a makeup item
    * whose type maps to an undefined BeautyMode is dropped. API type names are compared ignoring
    * case, and other API types are skipped.
    */
   public static ItemGroups groupItems(Iterable<MakeupCollectionSubItemInfo> subItems) {
      ItemGroups groups = new ItemGroups();
      Iterator<MakeupCollectionSubItemInfo> iterator = subItems.iterator();

      while(iterator.hasNext()) {
         MakeupCollectionSubItemInfo subItem = iterator.next();
         if (ApiType.SKU.getValue().equalsIgnoreCase(subItem.getApiType())) {
            groups.skuGuids.add(subItem.getSkuGUID());
         } else if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(subItem.getApiType())) {
            if (MakeupMode.valueOfType(subItem.getType()) == MakeupMode.LOOKS) {
               groups.lookGuids.add(subItem.getGUID());
            } else if (BeautyMode.valueOfMakeupItemType(subItem.getType()) != BeautyMode.UNDEFINED) {
               if (CategoryType.isFeatureCategory(CategoryType.fromBeautyMode(BeautyMode.valueOfMakeupItemType(subItem.getType())))) {
                  groups.featureGuids.add(subItem.getGUID());
               } else {
                  groups.otherGuids.add(subItem.getGUID());
               }
            }
         }
      }

      return groups;
   }

   /**
    * Keeps trial days in 0..366: -3 gives 0, 400 gives 366 and 30 stays 30.
    */
   private static int clampDays(int days) {
      return days < 0 ? 0 : (days > 366 ? 366 : days);
   }

   /**
    * Serves as the null filter for parsed item lists.
    */
   private static boolean isNotNull(ItemMetaData item) {
      return item != null;
   }

   /**
    * Snapshot of the purchase state at construction; each result path builds one to report that
    * state and the product ids it implies.
    */
   public static class PurchaseContext {
      /**
       * Field initializers run in declaration order, so subscribed and purchased are set before
       * iapState is built from them.
       */
      final boolean subscribed = IAPInfo.getInstance().isSubscribed();
      final boolean purchased = IAPInfo.getInstance().isPurchased();
      IAPStruct.PayloadIapState iapState = new IAPStruct.PayloadIapState(purchased, subscribed);
      IAPStruct.PidList pidList = new IAPStruct.PidList();

      PurchaseContext() {
         // A subscribed user gets IapConfig's product id and a purchased user gets the stored
         // subscribed id; when both hold, the list has two entries.
         if (this.subscribed) {
            this.pidList.pids.add(new IAPStruct.IapItem(IapConfig.getProductId()));
         }

         if (this.purchased) {
            this.pidList.pids.add(new IAPStruct.IapItem(IAPPurchasePrefs.getSubscribedId()));
         }

      }
   }

   /** Guids of the items and SKUs that the stored makeup collections hold. */
   public static class CollectionItemGuid {
      /**
       * Item guids and SKU guids share one set, so a value used as both is stored once.
       */
      public final Set<String> purchasedGuids = new HashSet<>();
   }

   /** Reads each stored collection's metadata and gathers the guids and SKU guids of its sub items. */
   public static CollectionItemGuid getCollectionItemGUID(List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo> collections) {
      // Collections whose metadata does not parse or has no sub items are skipped, and empty guids
      // are not added.
      CollectionItemGuid result = new CollectionItemGuid();
      for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection.MakeupCollectionInfo info : collections) {
         Payload payload = GsonHolder.GSON.fromJson(info.getCollectionMeta(), Payload.class);
         if (payload == null || payload.subItems == null) {
            continue;
         }
         for (SubItemInfo subItem : payload.subItems) {
            if (!TextUtils.isEmpty(subItem.guid)) {
               result.purchasedGuids.add(subItem.guid);
            }
            if (!TextUtils.isEmpty(subItem.skuGUID)) {
               result.purchasedGuids.add(subItem.skuGUID);
            }
         }
      }
      return result;
   }

   /**
    * Result of groupItems; each list keeps input order and may hold duplicates.
    */
   public static class ItemGroups {
      public List<String> skuGuids = new ArrayList<>();
      public List<String> lookGuids = new ArrayList<>();
      public List<String> featureGuids = new ArrayList<>();
      public List<String> otherGuids = new ArrayList<>();
   }

   /**
    * Receives every event. message carries an error text or the topbar flag and is empty
    * otherwise; action names the event; model is the payload or null.
    */
   public interface WebActionListener {
      void onAction(String message, String action, Model model);
   }

   /**
    * The lower-case values are matched ignoring case against a sub item's apiType.
    */
   public enum ApiType {
      MAKEUP_ITEM("makeupitem"),
      SKU("sku");

      private final String value;

      ApiType(String value) {
         this.value = value;
      }

      public final String getValue() {
         return this.value;
      }
   }

   public static class DownloadItemMetadata extends Model {
      public String guid;
      public ThumbnailInfo thumbnail;
      public long lastModified;
      public String download;
      public String price;
      public String expiredDate;
      public boolean purchase;
      public Payload payload;
   }

   /**
    * Item record exchanged with the page. pid, guid and payload come from the page's JSON, while
    * type, eid, download, purchase and actionType are also set by this class before the item is
    * reported back.
    */
   public static class ItemMetaData extends Model {
      public String type;
      public String pid;
      public String price;
      public String amount;
      public int months;
      public String expiredDate;
      public String eid;
      public String guid;
      public ThumbnailInfo thumbnail;
      public long lastModified;
      public int itemSize;
      public int selectedIndex;
      public String download;
      public boolean purchase;
      public String contentTitle;
      public String actionType;
      public Payload payload;
   }

   /**
    * Collection content as kept in the stored collection metadata JSON; openPanelItem and
    * getCollectionItemGUID parse it with Gson.
    */
   @ConsultationAnnotation
   public static class Payload extends Model {
      public String collectionGUID;
      public ThumbnailInfo thumbnail;
      public List<SubItemInfo> subItems;
      public String title;
      public String description;

      /**
       * Returns the first sub item whose guid matches the argument by TextUtils.equals, or null
       * when none does; subItems must be non-null.
       */
      public SubItemInfo findSubItem(CharSequence guid) {
         Iterator<SubItemInfo> iterator = this.subItems.iterator();

         SubItemInfo info;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            info = iterator.next();
         } while(!TextUtils.equals(info.guid, guid));

         return info;
      }
   }

   @ConsultationAnnotation
   public static class SubItemInfo extends Model {
      /**
       * Compared ignoring case with the ApiType values to choose between SKU and makeup item
       * handling.
       */
      public String apiType;
      public String type;
      public String guid;
      public String skuGUID;
      public String skuItemGUID;
      public String title;
      public ThumbnailInfo thumbnail;
      public String categoryName;
      public String description;
   }

   @ConsultationAnnotation
   public static class ThumbnailInfo extends Model {
      public String viewPage;
      public String list;
   }

   /**
    * Target for a single makeup item; accept goes to visitLook, which builds the URL from the
    * mode's deep link type.
    */
   private static class MakeupItemTarget implements UseTarget {
      private final String guid;
      private final BeautyMode mode;
      private final boolean live;

      MakeupItemTarget(String guid, BeautyMode mode, boolean live) {
         this.guid = guid;
         this.mode = mode;
         this.live = live;
      }

      public String accept(UseTarget.Visitor visitor) {
         return visitor.visitLook(this);
      }
   }

   /**
    * Target for a SKU; the type becomes a path segment and both guids become query parameters.
    */
   private static class SkuTarget implements UseTarget {
      private final String guid;
      private final String itemGuid;
      private final String type;
      private final boolean live;

      SkuTarget(String guid, String itemGuid, String type, boolean live) {
         this.guid = guid;
         this.itemGuid = itemGuid;
         this.type = type;
         this.live = live;
      }

      public String accept(UseTarget.Visitor visitor) {
         return visitor.visitSku(this);
      }
   }

   /**
    * Target for a look inside a collection: guid is the collection guid and lkGuid the look guid.
    */
   private static class CollectionTarget implements UseTarget {
      private final String lkGuid;
      private String guid;
      private final boolean live;

      /**
       * The collection guid comes first and the look guid second, the reverse of the field order.
       */
      CollectionTarget(String guid, String lkGuid, boolean live) {
         this.guid = guid;
         this.lkGuid = lkGuid;
         this.live = live;
      }

      public String accept(UseTarget.Visitor visitor) {
         return visitor.visitCollection(this);
      }
   }

   /**
    * Each target's accept calls its matching visitor method, so a new target kind needs a new
    * method in Visitor and in UrlBuilderVisitor.
    */
   @FunctionalInterface
   private interface UseTarget {
      String accept(UseTarget.Visitor visitor);

      interface Visitor {
         String visitSku(IAPWebStoreHelper.SkuTarget target);

         String visitLook(IAPWebStoreHelper.MakeupItemTarget target);

         String visitCollection(IAPWebStoreHelper.CollectionTarget target);
      }
   }

   /**
    * Builds deeplink URLs from targets. Live targets use the makeup camera host; non-live targets
    * use the action host with the pick-photo path.
    */
   private static class UrlBuilderVisitor implements UseTarget.Visitor {
      @Override
      public String visitSku(IAPWebStoreHelper.SkuTarget target) {
         Uri.Builder builder = baseBuilder(target.live);
         if (!target.live) {
            // path replaces any earlier path and the type is appended after it; live targets get
            // no pick-photo segment, so the type becomes the first segment.
            builder.path(ResourceUtils.getString(R.string.a_pickphoto));
         }

         builder.appendPath(target.type).appendQueryParameter("SkuGuid", target.guid).appendQueryParameter("SkuItemGuid", target.itemGuid);
         return builder.build().toString();
      }

      @Override
      public String visitLook(IAPWebStoreHelper.MakeupItemTarget target) {
         Uri.Builder builder = baseBuilder(target.live);
         if (!target.live) {
            builder.path(ResourceUtils.getString(R.string.a_pickphoto));
         }

         String guidKey;
         // Modes that use palettes pass the guid as PaletteGuid; all others pass it as
         // PatternGuid.
         if (DownloadUseUtils.UseTemplate.usesPalette(target.mode)) {
            guidKey = "PaletteGuid";
         } else {
            guidKey = "PatternGuid";
         }

         String deepLinkType = target.mode.getDeepLinkType();
         // Without a deep link type neither the segment nor the guid is added, so the URL names
         // only the host and, when not live, the pick-photo path.
         if (!TextUtils.isEmpty(deepLinkType)) {
            builder.appendPath(deepLinkType).appendQueryParameter(guidKey, target.guid);
         } else {
            Log.debug("IAPWebStoreHelper", "useItem deepLinkType is null");
         }

         return builder.build().toString();
      }

      @Override
      public String visitCollection(IAPWebStoreHelper.CollectionTarget target) {
         // Always uses the action host whatever live is; live only decides whether editMode is
         // "Live" or "Edit".
         Uri.Builder builder = appBuilder();
         builder.path(ResourceUtils.getString(R.string.tryMakeupCollection));
         if (!TextUtils.isEmpty(target.guid)) {
            builder.appendQueryParameter("guid", target.guid);
         }

         builder.appendQueryParameter("LkGuid", target.lkGuid);
         builder.appendQueryParameter("editMode", target.live ? "Live" : "Edit");
         // The same fixed makeup and collection version parameters go with every collection link.
         builder.appendQueryParameter("MkVer", "38.0");
         builder.appendQueryParameter("CoVer", "4.0");
         return builder.build().toString();
      }

      /**
       * true selects the makeup camera host and false the action host; both use the app scheme.
       */
      private static Uri.Builder baseBuilder(boolean live) {
         return live ? makeupCamBuilder() : appBuilder();
      }

      private static Uri.Builder appBuilder() {
         return (new Uri.Builder()).scheme(ResourceUtils.getString(R.string.appscheme)).authority(ResourceUtils.getString(R.string.action));
      }

      private static Uri.Builder makeupCamBuilder() {
         return (new Uri.Builder()).scheme(ResourceUtils.getString(R.string.appscheme)).authority(ResourceUtils.getString(R.string.host_makeupcam));
      }
   }

   /**
    * Query parameters of one web action, filled by chained parse calls; each string getter returns
    * null until its parse method has run.
    */
   private static class DeeplinkParams {
      Uri uri;
      private String eid;
      private String value;
      private String item;
      private String type;
      private String sourceType;
      private boolean restore;
      private String redirectUrl;

      public DeeplinkParams setUri(Uri uri) {
         this.uri = uri;
         return this;
      }

      public String getEid() {
         return this.eid;
      }

      public String getValue() {
         return this.value;
      }

      String getType() {
         return this.type;
      }

      public String getSourceType() {
         return this.sourceType;
      }

      public String getItem() {
         return this.item;
      }

      public String getRedirectUrl() {
         return this.redirectUrl;
      }

      public boolean isRestore() {
         return this.restore;
      }

      /**
       * getQueryParameter already decodes once and URLDecoder decodes again, so "%2520" ends up as
       * a space. A missing eid makes decode throw, which leaves the field as "".
       */
      private DeeplinkParams parseEid() {
         try {
            this.eid = URLDecoder.decode(this.uri.getQueryParameter("eid"), "UTF-8");
         } catch (Exception e) {
            this.eid = "";
            e.printStackTrace();
         }

         return this;
      }

      /**
       * Same double decoding as parseEid for the given key; a missing parameter leaves value as
       * "".
       */
      private DeeplinkParams parseValue(String key) {
         try {
            this.value = URLDecoder.decode(this.uri.getQueryParameter(key), "UTF-8");
         } catch (Exception e) {
            this.value = "";
            e.printStackTrace();
         }

         return this;
      }

      /**
       * Same double decoding for the item JSON under the given key; "" when missing.
       */
      private DeeplinkParams parseItem(String key) {
         try {
            this.item = URLDecoder.decode(this.uri.getQueryParameter(key), "UTF-8");
         } catch (Exception e) {
            this.item = "";
            e.printStackTrace();
         }

         return this;
      }

      /**
       * Reads the "type" parameter the same way; "" when missing.
       */
      private DeeplinkParams parseType() {
         try {
            this.type = URLDecoder.decode(this.uri.getQueryParameter("type"), "UTF-8");
         } catch (Exception e) {
            this.type = "";
            e.printStackTrace();
         }

         return this;
      }

      /**
       * Unlike the other parsers, a missing or bad RedirectUrl leaves null, which handleAction
       * checks before opening the page.
       */
      private DeeplinkParams parseRedirectUrl() {
         try {
            this.redirectUrl = URLDecoder.decode(this.uri.getQueryParameter("RedirectUrl"), "UTF-8");
         } catch (Exception e) {
            this.redirectUrl = null;
            Log.error(e);
         }

         return this;
      }

      /**
       * Reads "SourceType" the same way; "" when missing.
       */
      private DeeplinkParams parseSourceType() {
         try {
            this.sourceType = URLDecoder.decode(this.uri.getQueryParameter("SourceType"), "UTF-8");
         } catch (Exception e) {
            this.sourceType = "";
            e.printStackTrace();
         }

         return this;
      }

      /**
       * A missing restore parameter counts as false.
       */
      private DeeplinkParams parseRestore() {
         this.restore = this.uri.getBooleanQueryParameter("restore", false);
         return this;
      }
   }
}
