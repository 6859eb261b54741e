/*
 * Holds process-wide state for an exclusive makeup mode, entered either from a server-defined mode
 * guid or from a scanned barcode, and preloads the SKUs that mode covers. enter fetches and parses
 * a ModeConfig, expands its SKU and SKU-set items into SKU guids, downloads those SKUs, then opens
 * the mode's action URL on the main thread. enterFromBarcode swaps in a BarcodeConfig, loads its
 * single SKU and then launches the camera screen. All state sits in static fields read by the
 * getters: barcodeMode decides whether barcodeConfig or modeConfig answers URI and guid queries,
 * and reset clears everything.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDownloadConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExclusiveModeUnit {
   /**
    * Guids collected by loadAllSkuGuids; it only grows until reset clears it, and the barcode path
    * does not add to it.
    */
   private static final Set<String> loadedSkus = new HashSet();
   private static String currentGuid;
   private static ExclusiveModeUnit.ModeConfig modeConfig;
   /**
    * Set only by setBarcodeConfig and cleared on barcode failure or reset; while true, the URI and
    * guid getters read barcodeConfig instead of modeConfig.
    */
   private static boolean barcodeMode;
   private static ExclusiveModeUnit.BarcodeConfig barcodeConfig;

   public static boolean isActive() {
      // Active once either config is set; the barcodeMode flag alone does not count.
      return modeConfig != null || barcodeConfig != null;
   }

   public static boolean isBarcodeMode() {
      return barcodeMode;
   }

   public static String getCurrentGuid() {
      return currentGuid;
   }

   /**
    * Falls back to Uri.EMPTY when the config for the current branch is missing, so enter's
    * completion gets an empty string and starts nothing.
    */
   private static Uri getActionUri() {
      if (isBarcodeMode()) {
         return barcodeConfig != null ? Uri.parse(barcodeConfig.actionUrl) : Uri.EMPTY;
      } else {
         return modeConfig != null ? Uri.parse(modeConfig.actionURL) : Uri.EMPTY;
      }
   }

   public static Uri getBarcodeUri() {
      return barcodeConfig != null ? Uri.parse(barcodeConfig.barcodeUrl) : Uri.EMPTY;
   }

   public static Uri getBackUri() {
      if (isBarcodeMode()) {
         return barcodeConfig != null ? Uri.parse(barcodeConfig.launcherUrl) : Uri.EMPTY;
      } else {
         return modeConfig != null ? Uri.parse(modeConfig.backURL) : Uri.EMPTY;
      }
   }

   public static String getBarcode() {
      // Returns an empty string rather than null outside barcode mode.
      return isBarcodeMode() && barcodeConfig != null ? barcodeConfig.barcode : "";
   }

   /**
    * Linear search of the mode's items in which the first matching guid wins; barcodeConfig is not
    * consulted, so a barcode entry yields Uri.EMPTY here.
    */
   public static Uri getWaterMarkUri(String guid) {
      if (modeConfig != null) {
         Iterator iterator = modeConfig.itemList.iterator();

         while(iterator.hasNext()) {
            ExclusiveModeUnit.ItemEntry item = (ExclusiveModeUnit.ItemEntry)iterator.next();
            if (item.guid.equals(guid)) {
               return Uri.parse(item.waterMarkURL);
            }
         }
      }

      return Uri.EMPTY;
   }

   /**
    * In barcode mode the item type is ignored and the one barcode SKU guid is returned. Otherwise
    * types match case-insensitively, e.g. an item typed "SkuSet" is returned for SKU_SET because
    * that key is "skuset".
    */
   public static List<String> getItemGuids(ExclusiveModeUnit.ItemType itemType) {
      if (isBarcodeMode()) {
         return Collections.singletonList(barcodeConfig.skuGuid);
      } else if (modeConfig == null) {
         return Collections.emptyList();
      } else {
         ArrayList guids = new ArrayList();
         Iterator iterator = modeConfig.itemList.iterator();

         while(iterator.hasNext()) {
            ExclusiveModeUnit.ItemEntry item = (ExclusiveModeUnit.ItemEntry)iterator.next();
            if (itemType.getType().equalsIgnoreCase(item.type)) {
               guids.add(item.guid);
            }
         }

         return guids;
      }
   }

   /** Reloads the SKUs of the current mode in the background; errors are only logged. */
   public static void update() {
      // defer chooses the barcode or mode branch at subscription time on the io scheduler rather
      // than when update is called.
      io.reactivex.Single.defer(() -> isBarcodeMode()
            ? loadSkuGuids(Collections.singletonList(barcodeConfig.skuGuid))
            : loadSkuIds())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(guids -> Log.debug("ExclusiveModeUnit", "update loaded " + guids.size() + " skus"),
                  throwable -> Log.error("ExclusiveModeUnit", "ExclusiveModeUnit#update", throwable));
   }

   public static Set<String> getLoadedSkus() {
      return Collections.unmodifiableSet(loadedSkus);
   }

   /**
    * Checked by enter right after parsing; an absent or empty itemList, or a barcode without a SKU
    * guid, counts as empty.
    */
   private static boolean hasNoItems() {
      if (isBarcodeMode()) {
         return TextUtils.isEmpty(barcodeConfig.skuGuid);
      } else {
         return modeConfig == null || CollectionUtils.isEmpty(modeConfig.itemList);
      }
   }

   public static io.reactivex.Completable enter(final Activity activity, String guid) {
      // Stored before the request, so it stays set even when the request fails; only modeConfig is
      // cleared on error.
      currentGuid = guid;
      // A non-OK status or an empty item list becomes an error, which skips SKU loading and
      // reaches doOnError.
      return RequestBuilderHelper.loadExclusiveItems(guid).build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io()).map(response -> {
         if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
         } else {
            // The result is turned back into a string and parsed with Gson; fields absent from the
            // JSON keep the ModeConfig defaults of empty strings and an empty list.
            ExclusiveModeUnit.modeConfig = (ExclusiveModeUnit.ModeConfig)(new com.google.gson.GsonBuilder()).create().fromJson(response.getResult().toString(), ExclusiveModeUnit.ModeConfig.class);
            if (ExclusiveModeUnit.hasNoItems()) {
               throw new IllegalArgumentException("Items is empty");
            } else {
               return response;
            }
         }
      }).flatMap(response -> {
         // The barcode branch is still checked here because enter leaves barcodeMode unchanged.
         return ExclusiveModeUnit.isBarcodeMode() ? ExclusiveModeUnit.loadSkuGuids(Collections.singletonList(ExclusiveModeUnit.barcodeConfig.skuGuid)) : ExclusiveModeUnit.loadSkuIds();
      }).toCompletable().doOnError(throwable -> {
         Log.error("ExclusiveModeUnit", "ExclusiveModeUnit#enter", throwable);
         // Clearing modeConfig makes isActive false again unless a barcode config is set; the
         // error still reaches the subscriber.
         ExclusiveModeUnit.modeConfig = null;
      }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> {
         String actionUrl = ExclusiveModeUnit.getActionUri().toString();
         if (!TextUtils.isEmpty(actionUrl)) {
            ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, activity.getIntent());
         }

      });
   }

   public static io.reactivex.Completable enterFromBarcode(final Activity activity, final BarcodeListResponse.BarcodeResult barcodeResult) {
      // fromRunnable delays the state change until subscription, running it on the io thread
      // chosen below, so an unsubscribed Completable changes nothing.
      return io.reactivex.Completable.fromRunnable(() -> {
         ExclusiveModeUnit.setBarcodeConfig(barcodeResult);
      }).andThen(loadSkuGuids(Collections.singletonList(barcodeResult.skuGUID))).toCompletable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnError(throwable -> {
         Log.error("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode", throwable);
         // Both barcode fields are cleared, but currentGuid keeps the empty string set by
         // setBarcodeConfig.
         ExclusiveModeUnit.barcodeMode = false;
         ExclusiveModeUnit.barcodeConfig = null;
      }).doOnComplete(() -> {
         Log.debug("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
         Log.debug("ExclusiveModeUnit", "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + ExclusiveModeUnit.barcodeConfig.type);
         // The camera screen opens only when the barcode result named a SKU type, after the
         // live-cam flag is turned off.
         if (!TextUtils.isEmpty(ExclusiveModeUnit.barcodeConfig.type)) {
            PreferenceHelper.setLiveCamFlag(false);
            ExclusiveModeUnit.launchSkuScreen(activity, activity.getIntent());
         }

      });
   }

   private static void setBarcodeConfig(BarcodeListResponse.BarcodeResult barcodeResult) {
      // Switching to barcode mode drops any mode config, so isActive then rests on barcodeConfig
      // alone.
      currentGuid = "";
      barcodeMode = true;
      modeConfig = null;
      barcodeConfig = new ExclusiveModeUnit.BarcodeConfig(barcodeResult);
   }

   /**
    * The loaded-SKU set is cleared in place, so views returned earlier by getLoadedSkus also turn
    * empty.
    */
   public static void reset() {
      currentGuid = null;
      modeConfig = null;
      barcodeConfig = null;
      barcodeMode = false;
      loadedSkus.clear();
   }

   /**
    * Whitelists the SKU before launch; the new intent copies every extra of sourceIntent, then
    * sets the SKU keys and the format, CampaignID, StoreID and CustomerID values read from the
    * activity's current intent.
    */
   private static void launchSkuScreen(Activity activity, Intent sourceIntent) {
      SkuUnit.addSkuIdToWhiteList(barcodeConfig.skuGuid);
      Intent intent = (new Intent(activity, CameraActivity.class)).putExtras(sourceIntent).putExtra("SkuType", barcodeConfig.type).putExtra("SkuGuid", barcodeConfig.skuGuid).putExtra("SkuItemGuid", barcodeConfig.skuItemGuid).putExtra("format", activity.getIntent().getStringExtra("format")).putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID")).putExtra("StoreID", activity.getIntent().getStringExtra("StoreID")).putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));
      YMKLiveCamEvent.Source.BARCODE_SCAN.writeTo(intent);
      ActivityHelper.startActivity(activity, intent);
   }

   /**
    * Metadata for all guids is fetched in one high-priority request, then each SKU downloads at
    * low priority; each download result becomes one list entry, an absent result giving an empty
    * string, so the list size counts downloads, not successes.
    */
   private static io.reactivex.Single<List<String>> loadSkuGuids(Collection<String> guids) {
      return SkuManager2.getInstance().requestSkuMetadataByGuids(guids, (new SkuDownloadConfig.Builder()).setCheckVersion(true).setPriority(NetworkTaskManager.TaskPriority.HIGH).build()).map(Result::get).flatMapObservable(metadata -> {
         return SkuManager2.getInstance().downloadSkuByMetadata(metadata, (new SkuDownloadConfig.Builder()).setCheckVersion(true).setPriority(NetworkTaskManager.TaskPriority.LOW).build());
      }).map(result -> {
         return result.isPresent() ? (String)result.get() : "";
      }).toList();
   }

   /**
    * Expands the mode's items into SKU guids first, then downloads them the same way the barcode
    * path does.
    */
   private static io.reactivex.SingleSource<List<String>> loadSkuIds() {
      return loadAllSkuGuids().flatMap(skuGuids -> {
         return ExclusiveModeUnit.loadSkuGuids(skuGuids);
      });
   }

   /**
    * With no SKU-set items the plain SKU guids are used directly. Otherwise the set guids go to
    * the server in pages (65 guids give requests of 30, 30 and 5), the returned sets are saved,
    * their SKU guids are read back, and the plain SKU guids are merged in, with the HashSet
    * dropping duplicates.
    */
   private static io.reactivex.Single<Set<String>> loadAllSkuGuids() {
      if (CollectionUtils.isEmpty(getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET))) {
         loadedSkus.addAll(getItemGuids(ExclusiveModeUnit.ItemType.SKU));
         return io.reactivex.Single.just(new HashSet(getItemGuids(ExclusiveModeUnit.ItemType.SKU)));
      }

      // Sku sets are requested in batches of 30 guids.
      return io.reactivex.Observable.fromIterable(Lists.partition(getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET), 30)).flatMapSingle(skuSetGuids -> {
         return (new NetworkRequests.SkuSetRequest(skuSetGuids)).setMode(GetSkuSetList.Mode.EXCLUSIVE).build();
      }).flatMapIterable(SkuSetListResponse::getSkuSets).toList().flatMapCompletable(skuSets -> {
         Iterator iterator = skuSets.iterator();

         while(iterator.hasNext()) {
            SkuSetListResponse.SkuSet2 skuSet = (SkuSetListResponse.SkuSet2)iterator.next();
            Log.debug("ExclusiveModeUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
         }

         // andThen subscribes to the local lookup only after this save completes, so the lookup
         // sees the sets just fetched.
         return PanelDataCenter.SkuSets.save(skuSets, true);
      }).andThen(PanelDataCenter.SkuSets.getSkuGuids(getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET))).map(skuGuids -> {
         // Plain SKU guids join the set from the lookup, and the combined result is also recorded
         // in loadedSkus.
         skuGuids.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU));
         ExclusiveModeUnit.loadedSkus.addAll(skuGuids);
         return skuGuids;
      });
   }

   public static enum ItemType {
      SKU("sku"),
      SKU_SET("skuset");

      private final String type;

      private ItemType(String type) {
         this.type = type;
      }

      public String getType() {
         return this.type;
      }
   }

   /**
    * Snapshot of one barcode result plus three action URLs built once at construction; the action
    * URL uses the SKU type as its path and both SKU guids as query parameters.
    */
   public static class BarcodeConfig {
      private final String barcode;
      private final String skuGuid;
      private final String type;
      private final String actionUrl;
      private final String barcodeUrl;
      private final String launcherUrl;
      private final String skuItemGuid;

      BarcodeConfig(BarcodeListResponse.BarcodeResult barcodeResult) {
         this.barcode = barcodeResult.barcode;
         this.skuGuid = barcodeResult.skuGUID;
         this.skuItemGuid = barcodeResult.skuItemGUID;
         this.type = barcodeResult.type;
         this.actionUrl = this.buildActionUrl();
         this.barcodeUrl = buildBarcodeUrl();
         this.launcherUrl = buildLauncherUrl();
      }

      private String buildActionUrl() {
         return (new Uri.Builder()).scheme(ActionUrlHelper.SCHEME).authority(Globals.getInstance().getString(R.string.host_makeupcam)).appendPath(this.type).appendQueryParameter("SkuGuid", this.skuGuid).appendQueryParameter("SkuItemGuid", this.skuItemGuid).build().toString();
      }

      private static String buildBarcodeUrl() {
         return (new Uri.Builder()).scheme(ActionUrlHelper.SCHEME).authority(Globals.getInstance().getString(R.string.action)).appendPath(Globals.getInstance().getString(R.string.barcode_v2)).build().toString();
      }

      private static String buildLauncherUrl() {
         return (new Uri.Builder()).scheme(ActionUrlHelper.SCHEME).authority(Globals.getInstance().getString(R.string.host_launcher)).build().toString();
      }
   }

   @ConsultationAnnotation
   public static class ItemEntry {
      String type = "";
      String guid = "";
      String waterMarkURL = "";
   }

   @ConsultationAnnotation
   public static class ModeConfig {
      String actionURL = "";
      String backURL = "";
      List<ExclusiveModeUnit.ItemEntry> itemList = new ArrayList();
   }
}
