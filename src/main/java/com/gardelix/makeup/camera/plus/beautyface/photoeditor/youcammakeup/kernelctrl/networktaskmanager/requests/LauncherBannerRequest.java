/*
 * Keeps the launcher's banner carousel: it parses cached banner JSON into a shared static list of
 * Banner objects, asks the server for fresh banner data, downloads each banner image into a folder
 * derived from its id, and binds the results to two ViewPagers. fetch is the entry point. It may
 * first wipe expired state in clearCacheIfNeeded, then fetchFromCache rebuilds the banners from
 * the current cache and, when a cache slot is empty or expired, starts a single query whose
 * response fills the current or the next cache slot. setup later filters the available banners,
 * optionally puts the AD banner first, moves pending temp-folder images into place and returns a
 * ViewPagerCtrl that rotates pages on a timer. The static fields (banners, adUnitList,
 * queryDisposable, BITMAP_CACHE and the mode flags) are shared by all of these paths, and only
 * some accesses to banners are synchronized.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.LiveListEntryEvent;
import com.cyberlink.beautycircle.controller.clflurry.LiveRoomEntryEvent;
import com.cyberlink.beautycircle.controller.live.banner.LiveBannerHelper;
import com.cyberlink.beautycircle.utility.LiveNavigator;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherBannerEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BitmapUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LowMemoryRestriction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ScreenUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdListenerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils.BannerAdUnitType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WeekStarActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.AppInfo;
import com.perfectcorp.utility.PathUtils;
import com.pf.common.AppContext;
import com.pf.common.AppContext;
import com.pf.common.cache.BitmapCache;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.network.DownloadTasks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.utility.CameraUtils;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import w.IndicatorView;

public final class LauncherBannerRequest {
   /**
    * Used only by BannerFragment's debug overlay to print a banner's end date; the quoted suffix
    * is literal text added after the time.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");
   /**
    * When set, the next clearCacheIfNeeded wipes caches and files even if nothing has expired,
    * then resets this flag to false.
    */
   public static boolean forceClear = false;
   /**
    * inSampleSize is set to 2 in the static initializer, so every image decoded for BITMAP_CACHE
    * comes in at half width and half height; for example, a 1080x1920 file decodes to 540x960.
    */
   static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
   /**
    * Set by BannerFilter when the AD banner is put at the front. While it is true, scheduleNext
    * cancels auto-rotation and the first page ignores the shown-banner history.
    */
   private static boolean adBannerActive;
   /**
    * The latest racing flag from the ad list response. When true, the first page is the base
    * position instead of the banner after the last one shown.
    */
   private static boolean racingMode;
   /**
    * When non-empty, requestBanners sends this id instead of the configured test id. If the shared
    * list holds exactly this one banner, fetching and counting take a shortcut.
    */
   private static String testBannerId;
   private static final com.google.gson.Gson gson;
   /**
    * Shared list of displayable banners. It starts out holding only DEFAULT_BANNER,
    * populateBanners replaces its contents, and BannerFragment looks banners up in it by id.
    */
   private static final List<LauncherBannerRequest.Banner> banners;
   /**
    * Backed by a single named thread, so subscriptions placed on it run one after another.
    */
   private static final io.reactivex.Scheduler scheduler;
   /**
    * Sentinel that marks "no query running". queryDisposable is compared to it by identity, never
    * by state.
    */
   private static final io.reactivex.disposables.Disposable EMPTY_DISPOSABLE;
   /**
    * Holds the query chain started in fetchFromCache. It goes back to EMPTY_DISPOSABLE when the
    * chain ends or when clearCacheIfNeeded disposes it.
    */
   private static io.reactivex.disposables.Disposable queryDisposable;
   /**
    * Lazily decoded bitmaps. The keys are either one of two fixed resource keys or the full path
    * of a downloaded banner image; see create in the static initializer.
    */
   private static final BitmapCache<String> BITMAP_CACHE;
   /**
    * Ad units parsed from the current cache JSON. Only element 0 is ever read, and
    * updateBannerCache, resetBanners and clearCacheIfNeeded replace or empty it.
    */
   private static List<AdUnitBanners> adUnitList;

   private static boolean hasTestBannerId() {
      return !TextUtils.isEmpty(testBannerId);
   }

   public static void setTestBannerId(String bannerId) {
      testBannerId = bannerId;
   }

   public static String getTestBannerId() {
      return testBannerId;
   }

   /**
    * Picks the 16:9 or 4:3 variant of the second image. WeekStarBanner passes its path on click.
    */
   static String getTryImageName() {
      return ScreenUtils.isTallScreen() ? "try_16to9.jpg" : "try_4to3.jpg";
   }

   /**
    * Name of the per-banner image file. Whether this file exists in a banner's cache folder is
    * what isDownloaded checks, so the name also decides availability.
    */
   private static String getBannerImageName() {
      return ScreenUtils.isTallScreen() ? "banner_16to9.jpg" : "banner_4to3.jpg";
   }

   /** How many banners there are to show; see countDownloads. */
   public static io.reactivex.Single<Integer> getBannerCount() {
      return countDownloads();
   }

   /** Forgets the loaded banners and their pictures, so the next fetch loads them again. */
   public static void clearBanners() {
      cleanLiveAndBuiltInBanner();
      synchronized (banners) {
         banners.clear();
      }
   }

   /**
    * Drops the live banner's cached fragment and empties BITMAP_CACHE, including the default and
    * background images; those are decoded again by create on their next lookup.
    */
   public static void cleanLiveAndBuiltInBanner() {
      // Walks the shared list and returns the first LIVE_BANNER, or null when there is none.
      LauncherBannerRequest.Banner.LiveBanner liveBanner = findLiveBanner(banners);
      if (liveBanner != null) {
         liveBanner.releaseFragment();
      }

      Log.debug("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
      BITMAP_CACHE.evictAll();
   }

   /**
    * Rebuilds the banners from cache and starts a server refresh. A null bannerCallback becomes
    * NO_OP, so later code can call it without checks. Work only proceeds in consultation mode or
    * when the low-memory restriction is off; otherwise the caller gets an error.
    */
   public static void fetch(final FutureCallback2<File> callback, LauncherBannerRequest.BannerCallback bannerCallback, final LauncherBannerRequest.ShowCallback showCallback) {
      if (bannerCallback == null) {
         bannerCallback = LauncherBannerRequest.BannerCallback.NO_OP;
      }

      // clearCacheIfNeeded must run before fetchFromCache so that expired JSON and files are gone
      // before parsing. fetchItemIds runs on its own and only updates the racing flag.
      if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() || !LowMemoryRestriction.isLauncherBannerDisabled()) {
         clearCacheIfNeeded();
         fetchFromCache(callback, bannerCallback, showCallback);
         fetchItemIds();
      } else {
         bannerCallback.onError(new RuntimeException("Low memory restriction"));
      }
   }

   /**
    * Resolves to the number of banners in the first ad unit of a fresh server response. On the way
    * it also rebuilds the shared banner list from the cache. It resolves to 0 when banners are
    * restricted, when the cached JSON cannot be parsed or when there is no network, and to 1 in
    * the single-test-banner shortcut.
    */
   public static io.reactivex.Single<Integer> countDownloads() {
      ConsultationModeUnit.logInfo("Test_Log", "start create launcher banner download count single");
      if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && LowMemoryRestriction.isLauncherBannerDisabled()) {
         ConsultationModeUnit.logInfo("Test_Log", "No banner, return single with value 0");
         return io.reactivex.Single.just(0);
      } else {
         ConsultationModeUnit.logInfo("Test_Log", "start delete cache if necessary");
         clearCacheIfNeeded();
         ConsultationModeUnit.logInfo("Test_Log", "finish delete cache if necessary");
         ConsultationModeUnit.logInfo("Test_Log", "start get launcher banner item list");
         CacheKeys cache;
         if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            cache = CacheKeys.CONSULTATION_LAUNCHER_BANNER;
         } else {
            cache = CacheKeys.LAUNCHER_BANNER;
         }

         BannerAdUnitType type;
         if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            type = BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER;
         } else {
            type = BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
         }

         String cachedJson = cache.get();

         try {
            // The cache is parsed only when adUnitList is empty, so a list already filled by
            // fetchFromCache is reused as it is.
            if (CollectionUtils.isEmpty(adUnitList) && !TextUtils.isEmpty(cachedJson)) {
               adUnitList = ((BannerResponse) gson.fromJson(cachedJson, BannerResponse.class)).getBanners();
            }
         } catch (Throwable error) {
            ConsultationModeUnit.logInfo("Test_Log", "failed get launcher banner item list, return single with value 0");
            return io.reactivex.Single.just(0);
         }

         if (!CollectionUtils.isEmpty(adUnitList)) {
            ConsultationModeUnit.logInfo("Test_Log", "banner item list not empty");
            AdUnitBanners adUnit = adUnitList.get(0);
            // Test shortcut: if the shared list is already just the test banner, the count is 1
            // and nothing is rebuilt or requested.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
               ConsultationModeUnit.logInfo("Test_Log", "banner item list not empty, in test mode, return single with value 1");
               return io.reactivex.Single.just(1);
            }

            ConsultationModeUnit.logInfo("Test_Log", "start fetch banner data");
            // A null callback means the banners are rebuilt from the cache without any download
            // being started here.
            populateBanners(adUnit, null);
            ConsultationModeUnit.logInfo("Test_Log", "finish fetch banner data");
         }

         if (!YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.logInfo("Test_Log", "no network, return single with value 0");
            return io.reactivex.Single.just(0);
         } else {
            ConsultationModeUnit.logInfo("Test_Log", "start query download count from banner id");
            return countDownloadsFor(type);
         }
      }
   }

   private static void clearCacheIfNeeded() {
      CacheKeys cache;
      if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
         cache = CacheKeys.CONSULTATION_LAUNCHER_BANNER;
      } else {
         cache = CacheKeys.LAUNCHER_BANNER;
      }

      // Because && binds tighter than ||, this reads as (expired and queried before) or forced. A
      // cache with no query time is not wiped just because it counts as expired.
      if (cache.isExpired() && cache.getQueryTime() != null || forceClear) {
         // An in-flight query is disposed first so its response cannot be written into caches that
         // are about to be cleared.
         if (queryDisposable != EMPTY_DISPOSABLE) {
            queryDisposable.dispose();
            queryDisposable = EMPTY_DISPOSABLE;
         }

         forceClear = false;
         if (!CollectionUtils.isEmpty(adUnitList)) {
            adUnitList.clear();
         }

         // Both cache slots and the shown-id history are cleared together, so rotation history
         // starts over with the next data.
         cache.clear();
         CacheKeys.NEXT_LAUNCHER_BANNER.clear();
         PreferenceHelper.clearShownBannerIds();
         // cancelDownload also deletes each banner's final and temp folders. After that, the whole
         // launcher banner folder is removed.
         Iterator<Banner> iterator = banners.iterator();

         while(iterator.hasNext()) {
            Banner banner = iterator.next();
            banner.cancelDownload();
         }

         try {
            FileUtils.deleteDirectory(new File(DownloadFolderHelper.getLauncherBannerFolder()));
         } catch (IOException error) {
            Log.error("LauncherBannerRequest", "deleteDirectory", error);
         }

         synchronized (banners) {
            banners.clear();
         }
      }

   }

   /**
    * Returns the ids of non-default current banners that match an item id, ignoring case, but
    * carry a different lastModified. For example, banner "a" with lastModified 5 and item "A" with
    * lastModified 7 yields ["a"]. Banners with no matching item are left out, and an empty item
    * collection gives an empty list.
    */
   private static List<String> findChangedIds(Iterable<LauncherBannerRequest.Banner> currentBanners, Collection<AdUnitBanners.Banner> items) {
      List<String> changedIds = new ArrayList<>();
      if (!CollectionUtils.isEmpty(items)) {
         Iterator<Banner> bannerIterator = currentBanners.iterator();

         while(true) {
            while(true) {
               Banner banner;
               do {
                  if (!bannerIterator.hasNext()) {
                     return changedIds;
                  }

                  banner = bannerIterator.next();
               } while(banner.isDefault());

               Iterator<AdUnitBanners.Banner> itemIterator = items.iterator();

               boolean changed;
               while(true) {
                  if (!itemIterator.hasNext()) {
                     changed = false;
                     break;
                  }

                  AdUnitBanners.Banner item = itemIterator.next();
                  // Only the first matching item counts. Once a matching id with a different
                  // timestamp is found, the inner loop stops.
                  if (banner.getBannerId().equalsIgnoreCase(item.getAdUnitItemId()) && banner.getLastModified() != item.getLastModified()) {
                     changed = true;
                     break;
                  }
               }

               if (changed) {
                  changedIds.add(banner.getBannerId());
               }
            }
         }
      } else {
         return changedIds;
      }
   }

   /**
    * Turns the request future into a Single on the io scheduler and maps the response to a banner
    * count.
    */
   private static io.reactivex.Single<Integer> countDownloadsFor(BannerAdUnitType type) {
      ConsultationModeUnit.logInfo("Test_Log", "send get banner task to network manager");
      return io.reactivex.Single.fromFuture(requestBanners(type)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map((response) -> {
         return countFromResponse(response);
      });
   }

   /**
    * The count is the raw size of the first ad unit's banner list. Overdue or ineligible items are
    * not filtered here, so it can be higher than what populateBanners keeps. A null response or an
    * empty ad unit list gives 0.
    */
   private static Integer countFromResponse(BannerResponse response) throws Exception {
      ConsultationModeUnit.logInfo("Test_Log", "banner task returned");
      if (response == null) {
         ConsultationModeUnit.logInfo("Test_Log", "banner task return null, return count 0");
         return 0;
      } else {
         List<AdUnitBanners> adUnits = response.getBanners();
         int count = 0;
         if (!CollectionUtils.isEmpty(adUnits)) {
            count = adUnits.get(0).getBanners().size();
         }

         ConsultationModeUnit.logInfo("Test_Log", "return count from banner task result");
         return count;
      }
   }

   /**
    * Turns the Rx banner request into a Guava SettableFuture that is completed with the response
    * or with the error. An explicit testBannerId takes precedence over the configured test id.
    */
   private static ListenableFuture<BannerResponse> requestBanners(BannerAdUnitType type) {
      final SettableFuture<BannerResponse> future = SettableFuture.create();
      String bannerId;
      if (TextUtils.isEmpty(getTestBannerId())) {
         bannerId = TestConfigHelper.getInstance().getLauncherBannerTestId();
      } else {
         bannerId = getTestBannerId();
      }

      String brandId = "";
      // A brand id is sent only when a consultation banner is requested while consultation mode is
      // on; every other request sends an empty brand id.
      if (BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == type && QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
         brandId = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId();
      }

      RequestBuilderHelper.loadBannerAds(type, bannerId, brandId).build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
              .subscribe((io.reactivex.functions.Consumer<BannerResponse>) future::set, (io.reactivex.functions.Consumer<Throwable>) future::setException);
      return future;
   }

   /**
    * Starts a download for every item of the first ad unit in a server response and returns a
    * Single of the files that are ready. Unlike populateBanners, it does not check end dates or
    * eligibility. The Banner objects made here are separate from the shared list; they fill
    * folders named from the same banner ids, and that is how the shared banners later see their
    * images. A missing response or an empty result becomes an error Single.
    */
   private static io.reactivex.SingleSource<List<File>> createDownloadFlow(final BannerResponse response, final CacheKeys currentCache, final CacheKeys nextCache, LauncherBannerRequest.BannerCallback bannerCallback, final LauncherBannerRequest.ShowCallback showCallback) {
      if (response != null && !CollectionUtils.isEmpty(response.getBanners()) && response.getBanners().get(0) != null) {
         List<ListenableFuture<File>> downloadTasks = new ArrayList<>();
         List<Banner> createdBanners = new ArrayList<>();
         List<AdUnitBanners.Banner> items = Collections.unmodifiableList(response.getBanners().get(0).getBanners());
         List<String> changedIds;
         // The changed ids are worked out under the list lock so they do not overlap a concurrent
         // clear or rebuild of the shared list.
         synchronized (banners) {
            changedIds = findChangedIds(banners, items);
         }
         Iterator<AdUnitBanners.Banner> iterator = items.iterator();

         while(iterator.hasNext()) {
            AdUnitBanners.Banner item = iterator.next();
            Banner banner;
            try {
               // An unknown server type string makes Type.valueOf throw, so that item is skipped
               // and the others still download.
               banner = Banner.create(item);
            } catch (IllegalArgumentException error) {
               Log.error("LauncherBannerRequest", "server return a type that is not define in our enum ");
               continue;
            }
            createdBanners.add(banner);
            // For a changed banner, update is true: the image is downloaded again into the temp
            // folder while the old final image stays in use, and applyPendingUpdate swaps them
            // later.
            downloadTasks.add(banner.download(null, bannerCallback, changedIds.contains(banner.getBannerId())));
         }

         if (CollectionUtils.isEmpty(downloadTasks)) {
            return io.reactivex.Single.error(new RuntimeException("No downloadTasks"));
         } else {
            // This subject completes when the first ready file arrives. Its completion runs
            // onDownloadFlowComplete exactly once, so the cache is written as soon as one image
            // exists rather than after all of them.
            final io.reactivex.subjects.Subject firstFileSubject = PublishSubject.create();
            final io.reactivex.disposables.Disposable completion = firstFileSubject.subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnComplete(() -> {
               onDownloadFlowComplete(currentCache, response, showCallback, nextCache);
            }).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
            // flatMapSingle subscribes to all futures at once and emits files in the order they
            // finish. takeWhile cuts the list at the first null or missing file. A failed or
            // cancelled future, such as the one download returns for a banner that is already
            // downloading, turns the whole Single into an error.
            return io.reactivex.Observable.fromIterable(downloadTasks).flatMapSingle((future) -> {
               return fromFuture(future);
            }).takeWhile((io.reactivex.functions.Predicate<File>) (file) -> {
               return isFileReady(file);
            }).doOnNext((io.reactivex.functions.Consumer<File>) (file) -> {
               completeIfPending(firstFileSubject, file);
            }).toList().doFinally(() -> {
               disposeIfNotDone(firstFileSubject, completion);
            });
         }
      } else {
         return io.reactivex.Single.error(new RuntimeException("Invalid getBannersResponse"));
      }
   }

   /**
    * updateBannerCache is posted to the UI thread because it calls showCallback.
    */
   private static void onDownloadFlowComplete(final CacheKeys currentCache, final BannerResponse response, final LauncherBannerRequest.ShowCallback showCallback, final CacheKeys nextCache) throws Exception {
      Log.debug("LauncherBannerRequest", "[QueryFlow] doOnComplete");
      AppContext.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            LauncherBannerRequest.updateBannerCache(currentCache, response, showCallback, nextCache);
         }
      });
   }

   /**
    * Chooses where to store a response. If the current slot is empty, the response goes there,
    * becomes adUnitList and gives onCacheUpdated(true). Otherwise, if the next slot is empty, it
    * goes there with onCacheUpdated(false). If both slots are filled and fresh, nothing is
    * written. Otherwise the next slot is overwritten. For example, a filled but expired current
    * slot with a filled, fresh next slot writes next and calls onCacheUpdated(true).
    */
   private static void updateBannerCache(CacheKeys currentCache, BannerResponse response, LauncherBannerRequest.ShowCallback showCallback, CacheKeys nextCache) {
      if (TextUtils.isEmpty(currentCache.get())) {
         Log.debug("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
         currentCache.set(gson.toJson(response, BannerResponse.class));
         currentCache.markUpdated();
         adUnitList = response.getBanners();
         showCallback.onCacheUpdated(true);
      } else if (TextUtils.isEmpty(nextCache.get())) {
         Log.debug("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
         nextCache.set(gson.toJson(response, BannerResponse.class));
         nextCache.markUpdated();
         showCallback.onCacheUpdated(false);
      } else if (!currentCache.isExpired() && !nextCache.isExpired()) {
         Log.debug("LauncherBannerRequest", "[QueryFlow] No need update cache");
      } else {
         Log.debug("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:" + currentCache.isExpired() + ", next needQuery:" + nextCache.isExpired());
         nextCache.set(gson.toJson(response, BannerResponse.class));
         nextCache.markUpdated();
         showCallback.onCacheUpdated(currentCache.isExpired());
      }

   }

   private static io.reactivex.SingleSource fromFuture(ListenableFuture future) throws Exception {
      return io.reactivex.Single.fromFuture(future);
   }

   /**
    * A null file or a file that does not exist on disk ends the takeWhile in createDownloadFlow.
    */
   private static boolean isFileReady(File file) throws Exception {
      return file != null && file.exists();
   }

   // Completes the subject as soon as the first downloaded file arrives.
   private static void completeIfPending(io.reactivex.subjects.Subject subject, File file) throws Exception {
      if (!subject.hasComplete()) {
         subject.onComplete();
      }

   }

   /**
    * Runs from doFinally. The completion subscription is disposed only when no file completed the
    * subject.
    */
   private static void disposeIfNotDone(io.reactivex.subjects.Subject subject, io.reactivex.disposables.Disposable disposable) throws Exception {
      if (!subject.hasComplete()) {
         disposable.dispose();
      }

   }

   /**
    * Queries the item list for the generic launcher ad-unit ids and handles the result on the main
    * thread. Errors are only logged.
    */
   private static void fetchItemIds() {
      (new NetworkRequests.ItemIdsRequest(BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds())).query().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<AdListResponse>) (response) -> {
         onAdListResponse(response);
      }, (io.reactivex.functions.Consumer<Throwable>) (error) -> {
         logFetchError(error);
      });
   }

   /**
    * Reads the racing flag from the first item only. A null or empty response leaves both the
    * field and the stored preference unchanged.
    */
   private static void onAdListResponse(AdListResponse response) throws Exception {
      if (response != null && !CollectionUtils.isEmpty(response.getItems())) {
         racingMode = ((AdListResponse.Item) response.getItems().get(0)).isRacingMode();
         // On the switch from stored false to reported true, every current banner is marked as
         // shown and the next cache slot is emptied, which hands the next resetBanners check to a
         // new fetch.
         if (racingMode && !PreferenceHelper.isRacingMode()) {
            List<String> bannerIds = new ArrayList<>();
            Iterator<Banner> iterator = banners.iterator();

            while(iterator.hasNext()) {
               Banner banner = iterator.next();
               bannerIds.add(banner.bannerId);
            }

            PreferenceHelper.addShownBannerIds(Objects.requireNonNull(bannerIds.toArray(new String[0])));
            CacheKeys.NEXT_LAUNCHER_BANNER.clear();
         }

         // The flag is stored every time, so the transition branch above runs only once per
         // switch.
         PreferenceHelper.setRacingMode(racingMode);
      }
   }

   private static void logFetchError(Throwable error) throws Exception {
      Log.error("LauncherBannerRequest", "getRacingMode " + error);
   }

   /**
    * Picks the cache slot and ad-unit type by consultation mode, rebuilds the shared banners from
    * the current cache, then decides whether to start a server query. A parse failure reports the
    * error and returns before any query is sent.
    */
   private static void fetchFromCache(final FutureCallback2<File> callback, final LauncherBannerRequest.BannerCallback bannerCallback, final LauncherBannerRequest.ShowCallback showCallback) {
      CacheKeys cache;
      if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
         cache = CacheKeys.CONSULTATION_LAUNCHER_BANNER;
      } else {
         cache = CacheKeys.LAUNCHER_BANNER;
      }

      CacheKeys nextCache = CacheKeys.NEXT_LAUNCHER_BANNER;
      BannerAdUnitType type;
      if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
         type = BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER;
      } else {
         type = BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
      }

      final CacheKeys currentCache = cache;
      String cachedJson = cache.get();

      AdUnitBanners adUnit;
      try {
         // An empty cache string leaves adUnitList as it was, so the banners from an earlier parse
         // are rebuilt again.
         if (!TextUtils.isEmpty(cachedJson)) {
            adUnitList = ((BannerResponse) gson.fromJson(cachedJson, BannerResponse.class)).getBanners();
         }
      } catch (Throwable error) {
         Log.error("LauncherBannerRequest", "[Banner] parse json error", error);
         bannerCallback.onError(error);
         return;
      }

      if (!CollectionUtils.isEmpty(adUnitList)) {
         adUnit = adUnitList.get(0);
         // Test shortcut: only the single test banner's image is fetched, and no server query is
         // started.
         if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
            banners.get(0).downloadImage(callback, bannerCallback);
            return;
         }

         populateBanners(adUnit, callback);
      }

      // At most one query runs at a time. While queryDisposable is not the sentinel, the call only
      // logs and returns.
      if (queryDisposable != EMPTY_DISPOSABLE) {
         Log.debug("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
      } else if (!YMKNetworkAPI.isNetworkAvailable()) {
         bannerCallback.onError(new RuntimeException("No network"));
         Log.debug("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
      } else {
         final CacheKeys finalNextCache = nextCache;
         boolean needQuery = cache.isExpired();
         // A query is sent only if the current slot is empty, the next slot is empty or the
         // current slot has expired. When both slots are filled and fresh, no network request is
         // made.
         if (TextUtils.isEmpty(cache.get()) || TextUtils.isEmpty(nextCache.get()) || needQuery) {
            Log.debug("LauncherBannerRequest", "[QueryFlow] begin");
            // Chain: the request future is subscribed on the single-thread scheduler, flatMapped
            // into the download flow and observed on the main thread. doFinally then puts back the
            // sentinel. bannerCallback.onSuccess fires only after every download finishes, while
            // the cache write happens earlier, on the first file.
            queryDisposable = io.reactivex.Single.fromFuture(requestBanners(type)).subscribeOn(scheduler)
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<BannerResponse, io.reactivex.SingleSource>) (response) -> {
               return loadDownloadFlow(currentCache, finalNextCache, bannerCallback, showCallback, response);
            })).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
               onQueryEnd();
            }).subscribe((io.reactivex.functions.Consumer<List>) (files) -> {
               onQuerySuccess(bannerCallback, files);
            }, (io.reactivex.functions.Consumer<Throwable>) (error) -> {
               onQueryError(bannerCallback, error);
            });
         }
      }
   }

   private static io.reactivex.SingleSource loadDownloadFlow(CacheKeys currentCache, CacheKeys nextCache, LauncherBannerRequest.BannerCallback bannerCallback, LauncherBannerRequest.ShowCallback showCallback, BannerResponse response) throws Exception {
      Log.debug("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");
      return createDownloadFlow(response, currentCache, nextCache, bannerCallback, showCallback);
   }

   /**
    * Putting back the sentinel lets the next fetchFromCache start a new query and makes
    * clearCacheIfNeeded skip disposal.
    */
   private static void onQueryEnd() throws Exception {
      Log.debug("LauncherBannerRequest", "[QueryFlow] end");
      queryDisposable = EMPTY_DISPOSABLE;
   }

   private static void onQuerySuccess(LauncherBannerRequest.BannerCallback bannerCallback, List files) throws Exception {
      Log.debug("LauncherBannerRequest", "[QueryFlow] onSuccess");
      bannerCallback.onSuccess();
   }

   private static void onQueryError(LauncherBannerRequest.BannerCallback bannerCallback, Throwable error) throws Exception {
      Log.debug("LauncherBannerRequest", "[QueryFlow] onError:" + error);
      bannerCallback.onError(error);
   }

   /**
    * Rebuilds the shared list from one ad unit. It empties the list, which also drops
    * DEFAULT_BANNER, then adds every item that is not overdue and passes addIfEligible. The
    * callback parameter is not used in the body.
    */
   private static void populateBanners(AdUnitBanners adUnit, FutureCallback2<File> callback) {
      synchronized (banners) {
         banners.clear();
      }
      Iterator<AdUnitBanners.Banner> iterator = adUnit.getBanners().iterator();

      while(iterator.hasNext()) {
         AdUnitBanners.Banner item = iterator.next();
         // End dates are in milliseconds and the test is strict, so an item whose end date equals
         // the current time is still kept.
         if (item.getEndDate() < System.currentTimeMillis()) {
            Log.debug("LauncherBannerRequest", "banner:" + item.getAdUnitItemId() + " is overdue, no need to show it");
         } else {
            try {
               // AD_BANNER and MODEL items are never added from server data. Event, consultation
               // and feature banners also have their action URL checked; week-star and live
               // banners do not.
               switch(Type.valueOf(item.getType())) {
               case AD_BANNER:
               default:
                  break;
               case EVENT_BANNER:
               case CONSULTATION_BANNER:
               case FEATURE_BANNER:
                  addIfEligible(true, item);
                  break;
               case WEEK_STAR_BANNER:
                  addIfEligible(false, item);
                  break;
               case LIVE_BANNER:
                  addIfEligible(false, item);
               }
            } catch (IllegalArgumentException error) {
               Log.error("LauncherBannerRequest", "server return a type that is not define in our enum ");
            }
         }
      }

      // When nothing survives, the shown-id history is cleared so that stale ids do not steer the
      // first page of a later list.
      if (CollectionUtils.isEmpty(banners)) {
         PreferenceHelper.clearShownBannerIds();
      }

   }

   /**
    * Adds the item to the shared list unless one of its requirements rules it out. Tags are split
    * on ';' and compared whole, ignoring case, so "camera;promo" sets needsCamera but " Video"
    * with a leading space matches nothing.
    */
   private static void addIfEligible(boolean checkActionUrl, AdUnitBanners.Banner item) {
      boolean needsCamera = false;
      boolean needsVideo;
      if (!TextUtils.isEmpty(item.getTag())) {
         String[] tags = item.getTag().split(";");
         int count = tags.length;
         boolean videoTag = false;

         for(int index = 0; index < count; ++index) {
            String tag = tags[index];
            if ("Camera".equalsIgnoreCase(tag)) {
               needsCamera = true;
            } else if ("Video".equalsIgnoreCase(tag)) {
               videoTag = true;
            }
         }

         needsVideo = videoTag;
      } else {
         needsVideo = false;
      }

      // The action URL can add camera or video needs. A URL that cannot be parsed drops the
      // banner, but only when checkActionUrl is true.
      if (checkActionUrl) {
         switch(ActionUrlHelper.getLaunchType(item.getActionUrl())) {
         case CAMERA:
            needsCamera = true;
            break;
         case VIDEO:
            needsVideo = true;
            break;
         case PARSE_FAILED:
            return;
         default:
            break;
         }
      }

      // Banners that need the camera or live video are dropped on devices without support.
      if (needsCamera && !CameraUtils.isSupported()) {
         return;
      }

      if (needsVideo && !CameraFeatureFlags.isLiveCamSupported()) {
         return;
      }

      // The app version must lie inside [min, max], and a bound that fails to parse is ignored.
      // For example, app 5.2 with max 5.1 is dropped, and app 5.2 with an unparsable max and min
      // 5.0 is kept. An unparsable app version turns off both checks.
      AppVersionHelper.Version currentVersion = AppVersionHelper.parse(AppInfo.getVersionName());
      AppVersionHelper.Version maxVersion = AppVersionHelper.parse(item.getMaxAppVersion());
      AppVersionHelper.Version minVersion = AppVersionHelper.parse(item.getMinAppVersion());
      if (currentVersion != AppVersionHelper.Version.INVALID && maxVersion != AppVersionHelper.Version.INVALID && AppVersionHelper.VERSION_COMPARATOR.compare(currentVersion, maxVersion) > 0) {
         return;
      }

      if (currentVersion != AppVersionHelper.Version.INVALID && minVersion != AppVersionHelper.Version.INVALID && AppVersionHelper.VERSION_COMPARATOR.compare(currentVersion, minVersion) < 0) {
         return;
      }

      // The list is modified under its lock, like the other writers.
      Banner banner = Banner.create(item);
      synchronized (banners) {
         banners.add(banner);
      }
   }

   /**
    * A minimal LookDownloadInfo whose URL is the banner id and whose file name is fixed. It is
    * used only to work out the per-banner folder; getUri throws, so it cannot stand in for a real
    * download.
    */
   private static LookDownloadInfo createDownloadInfo(final String bannerId) {
      return new LookDownloadInfo() {
         @Override
         public String getUrl() {
            return bannerId;
         }

         @Override
         public URI getUri() {
            throw new UnsupportedOperationException();
         }

         @Override
         public long getTimeoutMillis() {
            return 0L;
         }

         @Override
         public String getFileName() {
            return "launcher_banner";
         }
      };
   }

   /**
    * Runs applyPendingUpdate on each banner; an empty or null collection does nothing.
    */
   private static void applyPendingUpdates(Collection<LauncherBannerRequest.Banner> bannerList) {
      if (!CollectionUtils.isEmpty(bannerList)) {
         Iterator<Banner> iterator = bannerList.iterator();

         while(iterator.hasNext()) {
            LauncherBannerRequest.Banner banner = iterator.next();
            banner.applyPendingUpdate();
         }

      }
   }

   /**
    * Builds the main pager and the live pager over the same banner list, with separate adapters;
    * the live adapter caches live-banner fragments. Virtual page positions are mapped to banner
    * indexes modulo the list size. The list must not be empty, which BannerFilter guarantees.
    */
   private static LauncherBannerRequest.ViewPagerCtrl setupPager(final FragmentActivity activity, Fragment fragment, final List<LauncherBannerRequest.Banner> bannerList, final ViewPager pager, final ViewPager livePager, final IndicatorView indicator) {
      final LauncherBannerRequest.PagerAdapter pagerAdapter = new LauncherBannerRequest.PagerAdapter(fragment, bannerList, false);
      pager.setAdapter(pagerAdapter);
      pagerAdapter.notifyDataSetChanged();
      // The liveOnly adapter keeps one fragment per live banner, so page changes reuse that
      // fragment instead of recreating it.
      final LauncherBannerRequest.PagerAdapter liveAdapter = new LauncherBannerRequest.PagerAdapter(fragment, bannerList, true);
      livePager.setAdapter(liveAdapter);
      liveAdapter.notifyDataSetChanged();
      final LauncherBannerRequest.ViewPagerCtrl ctrl = new LauncherBannerRequest.ViewPagerCtrl(activity, pager, livePager, pagerAdapter, liveAdapter);
      pager.clearOnPageChangeListeners();
      livePager.clearOnPageChangeListeners();
      // Keeps one neighbouring page alive on each side.
      pager.setOffscreenPageLimit(1);
      livePager.setOffscreenPageLimit(1);
      pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            // For example, with 3 banners, virtual position 31 maps to banner index 1.
            int index = position % bannerList.size();
            indicator.setIndex(index);
            bannerList.get(index).trackShow();
            PreferenceHelper.addShownBannerIds(new String[]{bannerList.get(index).bannerId});
            // Without the required permissions, the click listener and the launcher logo are left
            // as they are.
            if (PermissionChecker.forActivity(activity).pass()) {
               if (bannerList.get(index).getType() == Type.LIVE_BANNER) {
                  // Only the live adapter's cached fragment gets the live banner's click listener.
                  // getItem returns that cached instance, so the listener is placed on the view
                  // actually shown.
                  View itemView = liveAdapter.getItem(index).getView();
                  if (itemView != null) {
                     itemView.setOnClickListener(bannerList.get(index).createClickListener(activity));
                  }
               }

               LauncherBannerRequest.updateLogoVisibility(bannerList.get(index), activity.findViewById(R.id.launcherLogo));
            }

         }

         @Override
         public void onPageScrollStateChanged(int state) {
            // Idle schedules the next rotation. Dragging logs a slide event and stops the timer.
            // Every other state, such as settling, only stops the timer.
            switch(state) {
            case ViewPager.SCROLL_STATE_IDLE:
               ctrl.scheduleNext();
               Log.debug("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
               break;
            case ViewPager.SCROLL_STATE_DRAGGING:
               if (bannerList.size() > 1) {
                  // Reports the banner that was on screen when the drag started, with its live
                  // status when it has one.
                  Banner banner = bannerList.get(pager.getCurrentItem() % bannerList.size());
                  YMKLauncherBannerEvent.Builder event = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SLIP);
                  if (banner.getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                     event.setBannerStatus(banner.getBannerStatus());
                  }

                  event.setBanner(banner).send();
               }

               ctrl.cancelNext();
               break;
            default:
               ctrl.cancelNext();
            }

         }
      });
      // With more than one banner, the indicator is shown and the first page is set after the
      // first layout. The global-layout listener removes itself, so this runs only once.
      if (bannerList.size() > 1) {
         IndicatorView.setup(indicator, bannerList.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus, 7.0F);
         indicator.setVisibility(View.VISIBLE);
         // Starting at size*10 in a count of size*20 leaves about ten full cycles of swiping in
         // each direction; for 3 banners the start is 30 of 60.
         final int basePosition = bannerList.size() * 10;
         pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               List<String> shownIds = PreferenceHelper.getShownBannerIds();
               int target = basePosition;
               // The carousel resumes after the banner shown last, unless racing mode or the AD
               // banner is active. With 3 banners and the last shown at index 1, the target is
               // 30+1+1=32, which is index 2. If the last shown is index 2, the target 33 wraps to
               // index 0.
               if (!CollectionUtils.isEmpty(shownIds) && !LauncherBannerRequest.racingMode && !LauncherBannerRequest.adBannerActive) {
                  int lastShownIndex = pagerAdapter.indexOfBanner(shownIds.get(shownIds.size() - 1));
                  if (lastShownIndex >= 0) {
                     target = basePosition + lastShownIndex + 1;
                  }
               }

               pager.setCurrentItem(target, false);
               livePager.setCurrentItem(target, false);
               // setCurrentItem can move the pager before the page listener fires, so the starting
               // banner is recorded as shown here directly.
               PreferenceHelper.addShownBannerIds(new String[]{bannerList.get(target % bannerList.size()).bannerId});
               ctrl.scheduleNext();
               Log.debug("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");
               pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
         });
      } else {
         // With one banner the count is 1 and no page change is delivered, so the show event, logo
         // state and shown id are set by hand here.
         indicator.setVisibility(View.INVISIBLE);
         bannerList.get(0).trackShow();
         updateLogoVisibility(bannerList.get(0), activity.findViewById(R.id.launcherLogo));
         PreferenceHelper.addShownBannerIds(new String[]{bannerList.get(0).bannerId});
      }

      return ctrl;
   }

   /**
    * Hides the launcher logo under live and ad banners and shows it for every other type. A null
    * logo view is ignored.
    */
   private static void updateLogoVisibility(LauncherBannerRequest.Banner banner, View logo) {
      boolean isLive;
      if (banner.getType() == Type.LIVE_BANNER) {
         isLive = true;
      } else {
         isLive = false;
      }

      boolean isAd;
      if (banner.getType() == Type.AD_BANNER) {
         isAd = true;
      } else {
         isAd = false;
      }

      if (logo != null) {
         int visibility;
         if (isLive || isAd) {
            visibility = View.INVISIBLE;
         } else {
            visibility = View.VISIBLE;
         }

         logo.setVisibility(visibility);
      }

   }

   /**
    * Filters the shared list (AD first if asked, DEFAULT_BANNER when nothing is available), moves
    * pending temp images into place so the pages bind to the new files, then builds the pagers.
    */
   public static LauncherBannerRequest.ViewPagerCtrl setup(FragmentActivity activity, Fragment fragment, ViewPager pager, ViewPager livePager, IndicatorView indicator, AdListenerAdapter adListener, boolean showAd, boolean refreshAd) {
      List<Banner> bannerList = (new LauncherBannerRequest.BannerFilter(banners, adListener, showAd, refreshAd)).getBanners();
      applyPendingUpdates(bannerList);
      return setupPager(activity, fragment, bannerList, pager, livePager, indicator);
   }

   /**
    * Linear scan that returns the first live banner, or null.
    */
   private static LauncherBannerRequest.Banner.LiveBanner findLiveBanner(Iterable<LauncherBannerRequest.Banner> bannerList) {
      Iterator<Banner> iterator = bannerList.iterator();

      Banner banner;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         banner = iterator.next();
      } while(banner.getType() != Type.LIVE_BANNER);

      return (LauncherBannerRequest.Banner.LiveBanner) banner;
   }

   /**
    * Exact, case-sensitive id match that returns the first hit or null. PagerAdapter.indexOfBanner
    * ignores case instead.
    */
   private static LauncherBannerRequest.Banner findBannerById(Iterable<LauncherBannerRequest.Banner> bannerList, String bannerId) {
      Iterator<Banner> iterator = bannerList.iterator();

      Banner banner;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         banner = iterator.next();
      } while(!banner.getBannerId().equals(bannerId));

      return banner;
   }

   /**
    * True only when every banner id in the list appears in the stored shown ids. An empty list
    * gives true.
    */
   private static boolean allBannersSeen(List<LauncherBannerRequest.Banner> bannerList) {
      List<String> shownIds = PreferenceHelper.getShownBannerIds();
      boolean allSeen = true;

      LauncherBannerRequest.Banner banner;
      // The update expression runs after each assignment in the body, so every banner, including
      // the last, is checked.
      for(Iterator<Banner> iterator = bannerList.iterator(); iterator.hasNext(); allSeen &= shownIds.contains(banner.bannerId)) {
         banner = iterator.next();
      }

      return allSeen;
   }

   /**
    * Changes the banner set once the current generic cache has expired or every banner in the
    * pager has been seen. If the next slot holds data, it is promoted into the current slot;
    * otherwise a fetch with no-op callbacks is started to fill it. This checks the generic cache
    * keys even in consultation mode.
    */
   public static void resetBanners(LauncherBannerRequest.ViewPagerCtrl ctrl) {
      if (CacheKeys.LAUNCHER_BANNER.isExpired() || allBannersSeen(ctrl.pagerAdapter.banners)) {
         if (!TextUtils.isEmpty(CacheKeys.NEXT_LAUNCHER_BANNER.get())) {
            Log.debug("LauncherBannerRequest", "[resetBanners] replace by next");
            CacheKeys.LAUNCHER_BANNER.set(CacheKeys.NEXT_LAUNCHER_BANNER.get());
            // adUnitList is emptied so that countDownloads, which parses only into an empty list,
            // reads the promoted JSON. The shown history is cleared because the set has changed.
            adUnitList.clear();
            CacheKeys.NEXT_LAUNCHER_BANNER.clear();
            PreferenceHelper.clearShownBannerIds();
         } else {
            Log.debug("LauncherBannerRequest", "[resetBanners] request next");
            fetch(null, LauncherBannerRequest.BannerCallback.NO_OP, LauncherBannerRequest.ShowCallback.NO_OP);
         }
      }

   }

   static {
      // Order matters: building banners first initializes Banner.DEFAULT_BANNER, and
      // queryDisposable needs EMPTY_DISPOSABLE to exist already.
      decodeOptions.inSampleSize = 2;
      gson = (new com.google.gson.GsonBuilder()).disableHtmlEscaping().create();
      banners = new LinkedList<>(Collections.singletonList(LauncherBannerRequest.Banner.DEFAULT_BANNER));
      scheduler = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor(ThreadFactories.named("LauncherBannerRequest")));
      EMPTY_DISPOSABLE = io.reactivex.disposables.Disposables.empty();
      queryDisposable = EMPTY_DISPOSABLE;
      // create runs on a cache miss. The two fixed keys decode bundled drawables, and any other
      // key is treated as the path of a downloaded image file. Every bitmap uses decodeOptions and
      // then passes through scaleImage.
      BITMAP_CACHE = new BitmapCache(4096, "LauncherBannerRequest") {
         protected Bitmap create(String key) {
            if ("DEFAULT_IMAGE".equals(key)) {
               Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
               return this.scaleImage(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.launcher_images, LauncherBannerRequest.decodeOptions));
            } else if ("BANNER_BACKGROUD".equals(key)) {
               Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
               return this.scaleImage(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.bg_banner_ad, LauncherBannerRequest.decodeOptions));
            } else {
               Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
               return this.scaleImage(BitmapUtils.decodeFile(Globals.getInstance(), key, LauncherBannerRequest.decodeOptions));
            }
         }

         // On screens narrower than 1080 px, the bitmap is scaled to 80%; for example, a 540x960
         // decode becomes 432x768. The source is recycled when a new bitmap is returned, so only
         // the scaled copy stays in the cache.
         private Bitmap scaleImage(Bitmap bitmap) {
            Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
            if (ScreenUtils.getWidthInPixel() < 1080) {
               Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)((double)bitmap.getWidth() * 0.8D), (int)((double)bitmap.getHeight() * 0.8D), true);
               if (scaled != bitmap) {
                  Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                  bitmap.recycle();
               }

               return scaled;
            } else {
               return bitmap;
            }
         }

         // Raw-typed bridge that sends the cache's Object-keyed create to the String version.
         @Override
         protected Object create(Object key) {
            return this.create((String) key);
         }
      };
      adUnitList = new ArrayList<>();
   }

   /**
    * Banner kinds. Server type strings are mapped with valueOf, so they must match these names
    * exactly or the item is rejected. In the shown code only DEFAULT_BANNER uses MODEL.
    */
   @com.pf.common.annotation.Keep
   public enum Type {
      WEEK_STAR_BANNER,
      CONSULTATION_BANNER,
      EVENT_BANNER,
      FEATURE_BANNER,
      LIVE_BANNER,
      AD_BANNER,
      MODEL
   }

   /**
    * Builds the displayed banner list once, at construction. getBanners then numbers the entries
    * for tracking.
    */
   private static class BannerFilter {
      final List<Banner> banners;

      BannerFilter(List<Banner> source, AdListenerAdapter adListener, boolean showAd, boolean refreshAd) {
         this.banners = filterBanners(source, adListener, showAd, refreshAd);
      }

      /**
       * Positions are 1-based. With 3 banners they become 1/3, 2/3 and 3/3. AD and DEFAULT_BANNER
       * are shared static instances, so the most recent setup decides their numbers.
       */
      public List<Banner> getBanners() {
         int index = 0;

         while(index < this.banners.size()) {
            Banner banner = this.banners.get(index);
            ++index;
            banner.setPosition(index, this.banners.size());
         }

         return this.banners;
      }

      /**
       * Puts AD first when showAd is set, then every available banner from the source in order.
       * DEFAULT_BANNER is used only when the result would otherwise be empty, which cannot happen
       * while showAd is set.
       */
      private static List<Banner> filterBanners(Iterable<Banner> source, AdListenerAdapter adListener, boolean showAd, boolean refreshAd) {
         List<Banner> result = new LinkedList<>();
         Iterator<Banner> iterator;
         if (showAd) {
            if (refreshAd) {
               // refreshAd clears the AD banner and its stored ad state before the new listener is
               // attached.
               LauncherBannerRequest.Banner.AD.clearAd();
               PreferenceHelper.clearAdState("ymk_android_launcher_banner_ad2");
            }

            LauncherBannerRequest.Banner.AD.setAdListener(adListener);
            result.add(LauncherBannerRequest.Banner.AD);
            LauncherBannerRequest.adBannerActive = true;
         } else {
            LauncherBannerRequest.adBannerActive = false;
         }

         // The source is iterated without taking the list lock.
         iterator = source.iterator();

         while(iterator.hasNext()) {
            Banner banner = iterator.next();
            if (banner.isAvailable()) {
               result.add(banner);
            }
         }

         if (result.isEmpty()) {
            Log.debug("LauncherBannerRequest", "available banner is empty, use default banner");
            result.add(LauncherBannerRequest.Banner.DEFAULT_BANNER);
         }

         return result;
      }
   }

   /**
    * The page view for one banner, looked up by id at view creation. A found banner binds itself,
    * the id "ad" binds the AD banner over the ad background, and anything else shows the default
    * image.
    */
   public static class BannerFragment extends Fragment {
      private String bannerId;
      private ImageView imageView;

      /**
       * Only the banner id travels in the arguments, so a recreated fragment finds its banner
       * again in the shared list.
       */
      public static Fragment newInstance(String bannerId) {
         Fragment fragment = new LauncherBannerRequest.BannerFragment();
         Bundle arguments = new Bundle();
         arguments.putString("BannerFragment_ARG_BANNER_ID", bannerId);
         fragment.setArguments(arguments);
         return fragment;
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
         this.imageView = (ImageView) view.findViewById(R.id.banner_image);
         if (this.getArguments() != null) {
            this.bannerId = this.getArguments().getString("BannerFragment_ARG_BANNER_ID");
         }

         // A missing or empty id falls back to the default banner's id.
         if (TextUtils.isEmpty(this.bannerId)) {
            this.bannerId = LauncherBannerRequest.Banner.DEFAULT_BANNER.getBannerId();
         }

         // The lookup uses the static shared list, not the adapter's copy. AD is not in that list,
         // so it reaches the "ad" branch below.
         LauncherBannerRequest.Banner banner = LauncherBannerRequest.findBannerById(LauncherBannerRequest.banners, this.bannerId);
         if (banner != null) {
            Log.verbose("BannerFragment", "[BannerFragment] onCreateView banner:" + banner.getBannerId());
            banner.bindView(this.getActivity(), this.imageView, null);
         } else if (this.bannerId.equals("ad")) {
            LauncherBannerRequest.Banner.AD.bindView(this.getActivity(), this.imageView, view);
            LauncherBannerRequest.Banner.showAdBackground(this.imageView);
         } else {
            LauncherBannerRequest.Banner.showDefaultImage(this.imageView);
         }

         // Debug builds overlay the banner id and end date. Any failure there, such as a missing
         // view, is ignored.
         if (AppContext.isDebugBuild() && banner != null) {
            ViewGroup debugArea = (ViewGroup) view.findViewById(R.id.launcher_banner_debug_area);

            try {
               TextView idView = (TextView) debugArea.findViewById(R.id.launcher_banner_debug_id);
               idView.setText("id: " + this.bannerId);
               TextView endDateView = (TextView) debugArea.findViewById(R.id.launcher_banner_debug_enddate);
               endDateView.setText("endDate: " + LauncherBannerRequest.DATE_FORMAT.format(new Date(banner.getEndDate())));
            } catch (Throwable ignored) {
            }
         }

         return view;
      }

      @Override
      public void onDestroyView() {
         super.onDestroyView();
         // Clears the ImageView so it stops holding the cached bitmap once the view is gone.
         this.imageView.setImageDrawable(null);
         Log.verbose("BannerFragment", "[BannerFragment] onDestroyView banner:" + this.bannerId);
      }
   }

   /**
    * Tells the caller that new banner data was stored. The argument is true when the current slot
    * was written, or when the next slot was written while the current one had expired.
    */
   public interface ShowCallback {
      LauncherBannerRequest.ShowCallback NO_OP = new LauncherBannerRequest.ShowCallback() {
         @Override
         public void onCacheUpdated(boolean fromCurrentCache) {
         }
      };

      void onCacheUpdated(boolean fromCurrentCache);
   }

   /**
    * onReady fires per finished image download, onSuccess when a whole query flow succeeds, and
    * onError for the restriction, parse, network or flow failures.
    */
   public interface BannerCallback {
      LauncherBannerRequest.BannerCallback NO_OP = new LauncherBannerRequest.BannerCallback() {
         @Override
         public void onReady() {
         }

         @Override
         public void onError(Throwable error) {
         }

         @Override
         public void onSuccess() {
         }
      };

      void onReady();

      void onError(Throwable error);

      void onSuccess();
   }

   /**
    * One banner with its metadata, its image folder derived from the id, and its download state.
    * downloading, downloadFuture and downloadTask are set when a download starts and reset in the
    * main-thread doFinally. Subclasses change the click action, the fragment and the tracked
    * status.
    */
   public static class Banner {
      /**
       * Fallback banner that is always available and shows the bundled image. It has a rotation of
       * 0, so scheduleNext never queues rotation from it, and its download and cancel methods do
       * nothing.
       */
      static final LauncherBannerRequest.Banner DEFAULT_BANNER = new LauncherBannerRequest.Banner("", "", Type.MODEL, "feature_model_1") {
         @Override
         boolean bindView(Activity activity, ImageView imageView, View rootView) {
            LauncherBannerRequest.Banner.showDefaultImage(imageView);
            return true;
         }

         @Override
         void downloadImage(FutureCallback2<File> callback, LauncherBannerRequest.BannerCallback bannerCallback) {
         }

         @Override
         boolean isAvailable() {
            return true;
         }

         // A rotation period of 0 keeps ViewPagerCtrl from posting a page change while this banner
         // is current.
         @Override
         public long getRotationMs() {
            return 0L;
         }

         @Override
         void cancelDownload() {
         }
      };
      /**
       * Native-ad banner. It remembers the activity and views from its latest bindView and counts
       * as available at all times. Its rotation is 0, and adBannerActive also stops rotation while
       * it is in the list.
       */
      public static final LauncherBannerRequest.Banner AD = new LauncherBannerRequest.Banner(Type.AD_BANNER, "ad") {
         private Activity activity;
         private ImageView imageView;
         private ViewGroup adContainer;
         private AdListenerAdapter adListener;
         private boolean stateListenerAdded;
         private boolean adRequested;

         @Override
         void trackShow() {
            // The reported ad-unit id is the primary or secondary id, depending on the ad unit's
            // configured type.
            AdConfig.AdUnitConfig adUnit = AdController.getAdUnit("ymk_android_launcher_banner_ad2");
            String adUnitId = adUnit.type == 26 ? adUnit.primaryId : adUnit.secondaryId;
            (new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)).setAdUnitId(adUnitId).setBannerId(this.bannerId).setBanner(this).send();
         }

         @Override
         boolean bindView(Activity activity, ImageView imageView, View rootView) {
            this.activity = activity;
            this.imageView = imageView;
            // rootView must not be null here. BannerFragment passes its inflated view only on the
            // "ad" path.
            this.adContainer = (ViewGroup) rootView.findViewById(R.id.background_native_ad_container);
            this.bindAd(this.adContainer);
            return true;
         }

         @Override
         void setAdListener(AdListenerAdapter adListener) {
            this.adListener = adListener;
         }

         // Binds the native ad only when the loader has one ready; otherwise the default image is
         // shown. The ad listener is added on each bind, but the state-listener load is issued
         // only once for the lifetime of AD.
         private void bindAd(ViewGroup container) {
            this.adRequested = true;
            AdController controller = AdController.getInstance(this.activity);
            if (controller != null && controller.getNativeAdLoader() != null && controller.getNativeAdLoader().isLoaded()) {
               controller.bindAdView(container, R.id.native_ad_image);
               controller.addListener(this.adListener);
               if (!this.stateListenerAdded) {
                  this.stateListenerAdded = true;
                  controller.load(new AdConfig.AdStateListener() {
                  }, AdConfig.defaultParam(), this.activity);
               }
            } else {
               LauncherBannerRequest.Banner.showDefaultImage(this.imageView);
            }

         }

         @Override
         boolean isAvailable() {
            return true;
         }
      };
      /**
       * The package-private id and cacheDir are read directly by the enclosing class and the
       * subclasses.
       */
      final String bannerId;
      private final Type type;
      final String cacheDir;
      private final String imageUrl;
      private final String actionUrl;
      private final long lastModified;
      private final boolean defaultBanner;
      private final long rotationMs;
      private final long endDate;
      /**
       * These three are non-null only while a download started by startDownload or downloadImage
       * is in progress.
       */
      private NetworkTask downloadTask;
      private SettableFuture<File> downloadFuture;
      private int position;
      private int total;
      /**
       * Guards against starting a second download for the same banner while one is running.
       */
      private boolean downloading;

      /**
       * Server-item constructor. Type.valueOf throws IllegalArgumentException for an unknown type
       * string, and callers catch it.
       */
      private Banner(AdUnitBanners.Banner item) {
         this.bannerId = item.getAdUnitItemId();
         this.imageUrl = item.getAdImageUrl();
         this.actionUrl = item.getActionUrl();
         this.cacheDir = DownloadFolderHelper.getTaskDownloadFolder(LauncherBannerRequest.createDownloadInfo(this.bannerId));
         this.type = Type.valueOf(item.getType());
         this.lastModified = item.getLastModified();
         this.defaultBanner = false;
         this.rotationMs = item.getRotationMs();
         this.endDate = item.getEndDate();
      }

      /**
       * Used for DEFAULT_BANNER only: marked as default, so findChangedIds skips it.
       */
      private Banner(String imageUrl, String actionUrl, Type type, String bannerId) {
         this.bannerId = bannerId;
         this.imageUrl = imageUrl;
         this.actionUrl = actionUrl;
         this.cacheDir = DownloadFolderHelper.getTaskDownloadFolder(LauncherBannerRequest.createDownloadInfo(this.bannerId));
         this.type = type;
         this.lastModified = 0L;
         this.defaultBanner = true;
         this.rotationMs = 0L;
         this.endDate = 0L;
      }

      /**
       * Used for AD: no image or action URL, and not marked as default.
       */
      private Banner(Type type, String bannerId) {
         this.bannerId = bannerId;
         this.imageUrl = "";
         this.actionUrl = "";
         this.cacheDir = DownloadFolderHelper.getTaskDownloadFolder(LauncherBannerRequest.createDownloadInfo(this.bannerId));
         this.type = type;
         this.lastModified = 0L;
         this.defaultBanner = false;
         this.rotationMs = 0L;
         this.endDate = 0L;
      }

      /**
       * WEEK_STAR_BANNER and LIVE_BANNER get their subclasses, and every other known type gets the
       * base class. An unknown type string throws IllegalArgumentException.
       */
      public static LauncherBannerRequest.Banner create(AdUnitBanners.Banner item) {
         LauncherBannerRequest.Banner banner;
         switch(Type.valueOf(item.getType())) {
         case WEEK_STAR_BANNER:
            banner = new LauncherBannerRequest.Banner.WeekStarBanner(item);
            break;
         case LIVE_BANNER:
            banner = new LauncherBannerRequest.Banner.LiveBanner(item);
            break;
         default:
            banner = new LauncherBannerRequest.Banner(item);
         }

         return banner;
      }

      public long getEndDate() {
         return this.endDate;
      }

      String getCacheDir() {
         return this.cacheDir;
      }

      public Type getType() {
         return this.type;
      }

      public String getBannerId() {
         return this.bannerId;
      }

      public long getLastModified() {
         return this.lastModified;
      }

      boolean isDefault() {
         return this.defaultBanner;
      }

      /**
       * A regular banner is available only once its image file exists in the final folder.
       */
      boolean isAvailable() {
         return this.isDownloaded();
      }

      public long getRotationMs() {
         return this.rotationMs;
      }

      YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
         return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
      }

      void trackShow() {
         YMKLauncherBannerEvent.Builder event = (new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)).setBannerId(this.bannerId);
         YMKLauncherBannerEvent.BannerStatus status = this.getBannerStatus();
         if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
            event.setBannerStatus(status);
         }

         event.setBanner(this).send();
      }

      /**
       * Returns false and shows the default image when the image is missing. Otherwise it attaches
       * the click listener (null when there is no action URL) and the cached bitmap, and any
       * failure there falls back to the default image while still returning true.
       */
      boolean bindView(Activity activity, ImageView imageView, View rootView) {
         if (!this.isDownloaded()) {
            showDefaultImage(imageView);
            return false;
         } else {
            imageView.setOnClickListener(this.createClickListener(activity));

            try {
               // The cache key is the full image path, so the same file shares one decoded bitmap
               // across fragments.
               Bitmap bitmap = (Bitmap) LauncherBannerRequest.BITMAP_CACHE.get(PathUtils.join(this.getCacheDir(), LauncherBannerRequest.getBannerImageName()));
               if (bitmap.isRecycled()) {
                  Log.debug("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
               }

               imageView.setImageBitmap(bitmap);
            } catch (Throwable error) {
               showDefaultImage(imageView);
            }

            return true;
         }
      }

      /**
       * Removes the click action so the fallback image does nothing when tapped. If the default
       * bitmap cannot be loaded, the view is left empty.
       */
      static void showDefaultImage(ImageView imageView) {
         imageView.setOnClickListener(null);

         try {
            Bitmap bitmap = (Bitmap) LauncherBannerRequest.BITMAP_CACHE.get("DEFAULT_IMAGE");
            if (bitmap.isRecycled()) {
               Log.debug("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
            }

            imageView.setImageBitmap(bitmap);
         } catch (Throwable error) {
            imageView.setImageDrawable(null);
         }

      }

      /**
       * Same pattern as showDefaultImage, using the ad background image.
       */
      static void showAdBackground(ImageView imageView) {
         imageView.setOnClickListener(null);

         try {
            Bitmap bitmap = (Bitmap) LauncherBannerRequest.BITMAP_CACHE.get("BANNER_BACKGROUD");
            if (bitmap.isRecycled()) {
               Log.debug("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
            }

            imageView.setImageBitmap(bitmap);
         } catch (Throwable error) {
            imageView.setImageDrawable(null);
         }

      }

      /**
       * Cancels the future without interrupting it, cancels the network task, then deletes both
       * the final and the temp folders.
       */
      void cancelDownload() {
         if (this.downloadFuture != null) {
            this.downloadFuture.cancel(false);
         }

         if (this.downloadTask != null) {
            this.downloadTask.cancel();
         }

         this.deleteFiles();
      }

      /**
       * Deletion failures are logged and not rethrown.
       */
      final void deleteFiles() {
         try {
            FileUtils.deleteDirectory(this.getFinalDir());
            FileUtils.deleteDirectory(this.getTempDir());
         } catch (IOException error) {
            Log.error("LauncherBannerRequest", "deleteDirectory", error);
         }

      }

      /**
       * Checks only the final folder, so a pending update waiting in the temp folder still counts
       * as downloaded.
       */
      private boolean isDownloaded() {
         return (new File(this.getCacheDir(), LauncherBannerRequest.getBannerImageName())).exists();
      }

      /**
       * Downloads the image and unpacks it into targetFolder, either the temp or the final folder.
       * The returned future is completed on the main thread with targetFolder itself, not the
       * image file. If no download file can be created, an already-failed future is returned.
       */
      private ListenableFuture<File> startDownload(final FutureCallback2<File> callback, final LauncherBannerRequest.BannerCallback bannerCallback, final File targetFolder) {
         this.downloadFuture = SettableFuture.create();
         File downloadFile = DownloadFolderHelper.tryCreateDownloadFile(DownloadFolderHelper.getTaskDownloadFolder(LauncherBannerRequest.createDownloadInfo(this.bannerId)), URI.create(this.imageUrl));
         if (downloadFile == null) {
            return Futures.immediateFailedFuture(new IOException("Create download file failed"));
         } else {
            Log.debug("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + this.imageUrl);
            // The retry limit comes from RetryPolicy, and the downloaded file is unpacked into the
            // target folder.
            this.downloadTask = (new DownloadTasks.Builder()).setUri(URI.create(this.imageUrl)).setDownloadFile(downloadFile).setRetryLimit(RetryPolicy.getRetryLimit()).setUnzipDirectory(targetFolder).build(NetworkTaskManagerProvider.getInstance());
            final LauncherBannerRequest.Banner banner = this;
            // The map step ignores the network result and passes on the target folder.
            this.downloadTask.toSingle().map((result) -> {
               return banner.onImageDownloaded(targetFolder, result);
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
               banner.onDownloadFinished(callback);
            }).subscribe((io.reactivex.functions.Consumer<File>) (file) -> {
               banner.onDownloadSuccess(bannerCallback, callback, file);
            }, (io.reactivex.functions.Consumer<Throwable>) (error) -> {
               banner.onDownloadError(callback, error);
            });
            // Set after subscribing; it goes back to false when the main-thread doFinally runs.
            this.downloading = true;
            return this.downloadFuture;
         }
      }

      private File onImageDownloaded(File targetFolder, NetworkResult result) throws Exception {
         Log.debug("LauncherBannerRequest", "[Banner] finish download image: " + this.imageUrl);
         return targetFolder;
      }

      private void onDownloadFinished(FutureCallback2 callback) throws Exception {
         if (callback != null) {
            callback.onComplete();
         }

         this.downloading = false;
         this.downloadFuture = null;
         this.downloadTask = null;
      }

      /**
       * Completes the future first so createDownloadFlow sees the folder, then signals onReady and
       * the optional callback.
       */
      private void onDownloadSuccess(LauncherBannerRequest.BannerCallback bannerCallback, FutureCallback2 callback, File file) throws Exception {
         this.downloadFuture.set(file);
         bannerCallback.onReady();
         if (callback != null) {
            callback.onSuccess(file);
         }

      }

      private void onDownloadError(FutureCallback2 callback, Throwable error) throws Exception {
         this.downloadFuture.setException(error);
         if (callback != null) {
            callback.onFailure(error);
         }

      }

      final File getTempDir() {
         return new File(this.cacheDir + "_temp");
      }

      final File getFinalDir() {
         return new File(this.cacheDir);
      }

      /**
       * Replaces the final folder with the temp folder, but only when no download is running, a
       * final image exists and a temp folder exists. Steps run in the order delete final, copy
       * temp, delete temp, and an IOException stops the remaining steps and is only logged.
       */
      void applyPendingUpdate() {
         if (!this.downloading) {
            if (this.isDownloaded()) {
               File tempDir = this.getTempDir();
               File finalDir = this.getFinalDir();
               if (tempDir.exists() && tempDir.isDirectory()) {
                  try {
                     Log.verbose("LauncherBannerRequest", "[Banner] doPendingUpdate:" + this.getBannerId());
                     FileUtils2.delete(finalDir);
                     FileUtils2.copy(tempDir, finalDir);
                     FileUtils2.delete(tempDir);
                  } catch (IOException error) {
                     Log.debug("LauncherBannerRequest", "" + error);
                  }
               }

            }
         }
      }

      /**
       * Three cases. If the image is present and no update is wanted, an immediate future holds
       * the image file. If a download is running, the callback fails and a cancelled future is
       * returned. Otherwise a download starts into the temp folder for updates or the final folder
       * for a first download.
       */
      ListenableFuture<File> download(FutureCallback2<File> callback, LauncherBannerRequest.BannerCallback bannerCallback, boolean update) {
         if (this.isDownloaded() && !update) {
            if (callback != null) {
               callback.onSuccess(new File(this.getCacheDir(), LauncherBannerRequest.getBannerImageName()));
            }

            Log.verbose("LauncherBannerRequest", "[Banner] " + this.getBannerId() + " exist, return");
            return Futures.immediateFuture(new File(this.getCacheDir(), LauncherBannerRequest.getBannerImageName()));
         } else if (this.downloading) {
            if (callback != null) {
               callback.onFailure(new Throwable("this banner is downloading"));
            }

            Log.verbose("LauncherBannerRequest", "[Banner]" + this.getBannerId() + " is download, return");
            return Futures.immediateCancelledFuture();
         } else {
            // Writing an update into the temp folder keeps the current image in use until
            // applyPendingUpdate swaps the folders.
            return update ? this.startDownload(callback, bannerCallback, this.getTempDir()) : this.startDownload(callback, bannerCallback, this.getFinalDir());
         }
      }

      /**
       * Single-banner download into the final folder, used by the test shortcut in fetchFromCache.
       * It does nothing more when the image is present and fails the callback when a download is
       * already running.
       */
      void downloadImage(final FutureCallback2<File> callback, final LauncherBannerRequest.BannerCallback bannerCallback) {
         if (this.isDownloaded()) {
            if (callback != null) {
               callback.onSuccess(new File(this.getCacheDir(), LauncherBannerRequest.getBannerImageName()));
            }

         } else if (this.downloading) {
            if (callback != null) {
               callback.onFailure(new Throwable("this banner is downloading"));
            }

         } else {
            // This path uses a temporary download file, unlike startDownload, which creates the
            // file inside the banner's folder.
            File downloadFile = DownloadFolderHelper.tryCreateTempDownloadFile(URI.create(this.imageUrl));
            if (downloadFile == null) {
               if (callback != null) {
                  callback.onFailure(new Throwable("create download file failed"));
               }

            } else {
               final File finalDir = this.getFinalDir();
               this.downloading = true;
               this.downloadFuture = SettableFuture.create();
               this.downloadTask = (new DownloadTasks.Builder()).setUri(URI.create(this.imageUrl)).setDownloadFile(downloadFile).setUnzipDirectory(this.getFinalDir()).setRetryLimit(RetryPolicy.getRetryLimit()).build(NetworkTaskManagerProvider.getInstance());
               final LauncherBannerRequest.Banner banner = this;
               this.downloadTask.toSingle().map((result) -> {
                  return banner.onTempImageDownloaded(finalDir, result);
               }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
                  banner.onDownloadDone(bannerCallback, callback);
               }).subscribe((io.reactivex.functions.Consumer<File>) (file) -> {
                  banner.onDownloadImageSuccess(callback, file);
               }, (io.reactivex.functions.Consumer<Throwable>) (error) -> {
                  banner.onDownloadImageError(callback, error);
               });
            }
         }
      }

      private File onTempImageDownloaded(File targetFolder, NetworkResult result) throws Exception {
         Log.debug("LauncherBannerRequest", "[Banner] finish download image: " + this.imageUrl);
         return targetFolder;
      }

      private void onDownloadDone(LauncherBannerRequest.BannerCallback bannerCallback, FutureCallback2 callback) throws Exception {
         bannerCallback.onReady();
         if (callback != null) {
            callback.onComplete();
         }

         this.downloading = false;
         this.downloadFuture = null;
         this.downloadTask = null;
      }

      private void onDownloadImageSuccess(FutureCallback2 callback, File file) throws Exception {
         this.downloadFuture.set(file);
         if (callback != null) {
            callback.onSuccess(file);
         }

      }

      private void onDownloadImageError(FutureCallback2 callback, Throwable error) throws Exception {
         this.downloadFuture.setException(error);
         if (callback != null) {
            callback.onFailure(error);
         }

      }

      Fragment createFragment() {
         return LauncherBannerRequest.BannerFragment.newInstance(this.getBannerId());
      }

      /**
       * Returns null when there is no action URL, so bindView clears any earlier listener.
       * Otherwise a tap tracks the click and then opens the action URI.
       */
      View.OnClickListener createClickListener(final Activity activity) {
         return TextUtils.isEmpty(this.actionUrl) ? null : new LauncherBannerRequest.Banner.BannerClickListener() {
            @Override
            public void onClick(View view) {
               super.onClick(view);
               Intents.openUri(activity, Uri.parse(actionUrl), "ymk", "launcher_banner");
            }
         };
      }

      /**
       * The live status is added only for banners that report one.
       */
      void trackClick() {
         YMKLauncherBannerEvent.Builder event = (new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.CLICK)).setBannerId(this.bannerId);
         YMKLauncherBannerEvent.BannerStatus status = this.getBannerStatus();
         if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
            event.setBannerStatus(status);
         }

         event.setBanner(this).send();
      }

      /**
       * Written by BannerFilter.getBanners and read by the event builders through the getters.
       */
      void setPosition(int position, int total) {
         this.position = position;
         this.total = total;
      }

      public int getPosition() {
         return this.position;
      }

      public int getTotal() {
         return this.total;
      }

      final String getActionUrl() {
         return this.actionUrl;
      }

      void setAdListener(AdListenerAdapter adListener) {
      }

      void clearAd() {
      }

      private class BannerClickListener implements View.OnClickListener {
         BannerClickListener() {
         }

         @Override
         public void onClick(View view) {
            Banner.this.trackClick();
         }
      }

      /**
       * Week-star banner: a tap opens WeekStarActivity with the look guids, the button text and
       * the path of the try image in this banner's folder.
       */
      private static class WeekStarBanner extends LauncherBannerRequest.Banner {
         final AdUnitBanners.Banner.BannerWeekStartPage weekStarInfo;

         WeekStarBanner(AdUnitBanners.Banner item) {
            super(item);
            this.weekStarInfo = item.getWeekStartPage();
         }

         @Override
         View.OnClickListener createClickListener(final Activity activity) {
            return ((LauncherBannerRequest.Banner) this).new BannerClickListener() {
               @Override
               public void onClick(View view) {
                  super.onClick(view);
                  Intent intent = new Intent(activity.getApplicationContext(), WeekStarActivity.class);
                  intent.putExtra("guid", WeekStarBanner.this.getBannerId());
                  intent.putStringArrayListExtra("Guid", WeekStarBanner.this.weekStarInfo.getLookGuids());
                  intent.putExtra("Button", WeekStarBanner.this.weekStarInfo.getButtonText());
                  // The try image is expected in the same folder as the banner image, under the
                  // variant picked by getTryImageName.
                  intent.putExtra("ImageURI", new File(WeekStarBanner.this.cacheDir, LauncherBannerRequest.getTryImageName()).toString());
                  activity.startActivity(intent);
                  // The launching activity is finished after the new screen starts.
                  activity.finish();
               }
            };
         }
      }

      /**
       * Live banner. Its fragment comes from LiveBannerHelper; the live pager reuses one cached
       * instance, and both the click action and the tracked status read it.
       */
      private static class LiveBanner extends LauncherBannerRequest.Banner {
         /**
          * Cleared by releaseFragment from cleanLiveAndBuiltInBanner, after which the next
          * getOrCreateFragment builds a new one.
          */
         Fragment cachedFragment;

         LiveBanner(AdUnitBanners.Banner item) {
            super(item);
         }

         @Override
         View.OnClickListener createClickListener(final Activity activity) {
            return ((LauncherBannerRequest.Banner) this).new BannerClickListener() {
               @Override
               public void onClick(View view) {
                  super.onClick(view);
                  // A positive live id with a video fragment opens that live room; anything else
                  // opens the live list.
                  Long liveId = LiveBannerHelper.getLiveId(cachedFragment);
                  if (liveId > 0L && LiveBannerHelper.isVideo(cachedFragment)) {
                     LiveRoomEntryEvent.setSource("YMK_Launcher_Banner");
                     LiveNavigator.liveRoom(activity).setAutoFinish(false).setLiveId(liveId.longValue()).start();
                  } else {
                     LiveListEntryEvent.setSource("YMK_Launcher_Banner");
                     LiveNavigator.openLiveList((Context) activity);
                  }

               }
            };
         }

         @Override
         YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
            // With no cached fragment, the status is IMAGE; otherwise it depends on whether the
            // helper reports video.
            return this.cachedFragment == null ? YMKLauncherBannerEvent.BannerStatus.IMAGE : (LiveBannerHelper.isVideo(this.cachedFragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO : YMKLauncherBannerEvent.BannerStatus.IMAGE);
         }

         /**
          * The main pager's fragment is built from the downloaded banner image, falling back to a
          * plain BannerFragment when the helper returns null.
          */
         @Override
         Fragment createFragment() {
            Uri imageUri = Uri.fromFile(new File(this.getCacheDir(), LauncherBannerRequest.getBannerImageName()));
            Fragment fragment = LiveBannerHelper.createFragment(imageUri, this.getActionUrl(), true);
            return fragment != null ? fragment : super.createFragment();
         }

         /**
          * Built without an image URI. When the helper returns null, a new BannerFragment is
          * returned on each call and nothing is cached.
          */
         Fragment getOrCreateFragment() {
            if (this.cachedFragment != null) {
               return this.cachedFragment;
            } else {
               this.cachedFragment = LiveBannerHelper.createFragment(null, this.getActionUrl(), false);
               return this.cachedFragment != null ? this.cachedFragment : super.createFragment();
            }
         }

         void releaseFragment() {
            this.cachedFragment = null;
         }
      }
   }

   /**
    * Drives auto-rotation by posting a delayed Runnable through Globals, and keeps the second
    * pager on the same position as the first.
    */
   public static class ViewPagerCtrl {
      /**
       * Runs only with permissions granted and more than one page. At the last virtual page it
       * jumps back to size*10; for 3 banners, page 59 jumps to 30. Otherwise it moves forward one
       * page while the pager is visible. Either way, it then reschedules itself.
       */
      private final Runnable showNextRunnable = new Runnable() {
         @Override
         public void run() {
            if (PermissionChecker.forActivity(activity).pass() && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
               // With 3 banners the count is 60, so reaching 59 triggers the jump.
               if (pagerAdapter.getCount() - 1 <= pager.getCurrentItem()) {
                  int restartPosition = pagerAdapter.banners.size() * 10;
                  pager.setCurrentItem(restartPosition, false);
                  secondPager.setCurrentItem(restartPosition, false);
               } else if (pager.isShown()) {
                  int nextPosition = pager.getCurrentItem() + 1;
                  pager.setCurrentItem(nextPosition, false);
                  secondPager.setCurrentItem(nextPosition, false);
               }

               scheduleNext();
               Log.debug("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
            }
         }
      };
      private final Activity activity;
      private final ViewPager pager;
      private final ViewPager secondPager;
      private final LauncherBannerRequest.PagerAdapter pagerAdapter;
      private final LauncherBannerRequest.PagerAdapter secondAdapter;

      private ViewPagerCtrl(Activity activity, ViewPager pager, ViewPager secondPager, LauncherBannerRequest.PagerAdapter pagerAdapter, LauncherBannerRequest.PagerAdapter secondAdapter) {
         this.activity = activity;
         this.pager = pager;
         this.secondPager = secondPager;
         this.pagerAdapter = pagerAdapter;
         this.secondAdapter = secondAdapter;
      }

      /**
       * While the AD banner is active, rotation is cancelled. Otherwise the current banner's own
       * period is used.
       */
      void scheduleNext() {
         if (LauncherBannerRequest.adBannerActive) {
            this.cancelNext();
         } else {
            long rotatePeriod = this.pagerAdapter.getRotationPeriod(this.pager.getCurrentItem());
            // A period of 0, as for DEFAULT_BANNER, posts nothing and leaves any earlier post in
            // place.
            if (rotatePeriod > 0L) {
               this.cancelNext();
               Globals.postDelayed(this.showNextRunnable, rotatePeriod);
               Log.verbose("LauncherBannerRequest", "Show next banner. RotatePeriod: " + rotatePeriod + ". Pager index: " + this.pager.getCurrentItem());
            }

         }
      }

      /**
       * Removes the pending rotation Runnable, if any.
       */
      public void cancelNext() {
         Globals.removeCallbacks(this.showNextRunnable);
      }

      /**
       * Stops rotation before removing cached fragments and listeners, so no posted run moves
       * pagers whose state is being torn down.
       */
      public void destroy() {
         this.cancelNext();
         this.pagerAdapter.clearFragments();
         this.secondAdapter.clearFragments();
         this.pager.clearOnPageChangeListeners();
         this.secondPager.clearOnPageChangeListeners();
      }

      /**
       * Logs a show event for the current page when permissions are granted.
       */
      public void trackCurrent() {
         if (PermissionChecker.forActivity(this.activity).pass() && this.pagerAdapter != null && this.pager != null) {
            this.pagerAdapter.trackBanner(this.pager.getCurrentItem());
         }

      }
   }

   /**
    * Loops a fixed banner list by reporting size*20 virtual pages. In live mode, live banners keep
    * one cached fragment that is reused and never destroyed by the pager.
    */
   private static class PagerAdapter extends FragmentStatePagerAdapter {
      /**
       * Keyed by the real banner index, so every virtual position of a live banner maps to the
       * same fragment.
       */
      private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();
      private final List<LauncherBannerRequest.Banner> banners;
      private final FragmentManager fragmentManager;
      private final boolean liveOnly;

      PagerAdapter(Fragment fragment, Collection<LauncherBannerRequest.Banner> bannerList, boolean liveOnly) {
         super(fragment.getChildFragmentManager());
         // Immutable snapshot: later changes to the shared list do not reach an existing adapter.
         this.banners = ImmutableList.copyOf(bannerList);
         this.fragmentManager = fragment.getChildFragmentManager();
         this.liveOnly = liveOnly;
      }

      /**
       * The list is never empty here (BannerFilter guarantees at least one banner), which keeps
       * the modulo defined.
       */
      private int wrapIndex(int position) {
         return position % this.banners.size();
      }

      private boolean isLiveBannerAt(int position) {
         return this.liveOnly && this.banners.get(this.wrapIndex(position)).getType() == Type.LIVE_BANNER;
      }

      /**
       * The live adapter returns the cached fragment for live banners. Other banners get a new
       * fragment on every call.
       */
      @Override
      public Fragment getItem(int position) {
         int index = this.wrapIndex(position);
         if (this.isLiveBannerAt(index)) {
            if (this.fragmentCache.containsKey(index)) {
               return this.fragmentCache.get(index);
            } else {
               Fragment fragment = ((LauncherBannerRequest.Banner.LiveBanner) this.banners.get(index)).getOrCreateFragment();
               this.fragmentCache.put(index, fragment);
               return fragment;
            }
         } else {
            return this.banners.get(index).createFragment();
         }
      }

      @Override
      public int getCount() {
         // A single banner gives a count of 1, so there is nothing to loop; 3 banners give 60
         // virtual pages.
         return this.banners.size() == 1 ? 1 : this.banners.size() * 20;
      }

      /**
       * Hands back the cached live fragment for every position that maps to it, and skips the base
       * class for those positions.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         if (this.isLiveBannerAt(position)) {
            if (this.fragmentCache.containsKey(this.wrapIndex(position))) {
               return Objects.requireNonNull(this.fragmentCache.get(this.wrapIndex(position)));
            }
         }

         return super.instantiateItem(container, position);
      }

      /**
       * Live positions are not destroyed, so the cached fragment stays attached. Only
       * clearFragments removes it.
       */
      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         if (!this.isLiveBannerAt(position)) {
            super.destroyItem(container, position, object);
         }
      }

      /**
       * Removes each cached fragment immediately, allowing state loss, and then empties the map.
       */
      void clearFragments() {
         Iterator<Fragment> iterator = this.fragmentCache.values().iterator();

         while(iterator.hasNext()) {
            Fragment fragment = iterator.next();
            // commitNowAllowingStateLoss runs the removal immediately, even if the host state has
            // already been saved.
            this.fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
         }

         this.fragmentCache.clear();
      }

      /**
       * The rotation period of the banner at a virtual position, wrapped to a real index.
       */
      long getRotationPeriod(int position) {
         return this.banners.get(this.wrapIndex(position)).getRotationMs();
      }

      /**
       * Case-insensitive id search that returns the index of the first match, or -1.
       */
      int indexOfBanner(String bannerId) {
         Iterator<Banner> iterator = this.banners.iterator();

         Banner banner;
         do {
            if (!iterator.hasNext()) {
               return -1;
            }

            banner = iterator.next();
         } while(!banner.bannerId.equalsIgnoreCase(bannerId));

         return this.banners.indexOf(banner);
      }

      /**
       * Logs a show event for the banner at a virtual position. Negative positions are ignored.
       */
      void trackBanner(int position) {
         if (position >= 0 && this.wrapIndex(position) < this.banners.size()) {
            LauncherBannerRequest.Banner banner = this.banners.get(this.wrapIndex(position));
            YMKLauncherBannerEvent.Builder event = (new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)).setBannerId(banner.getBannerId());
            YMKLauncherBannerEvent.BannerStatus status = banner.getBannerStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
               event.setBannerStatus(status);
            }

            event.setBanner(banner).send();
         }

      }

      /**
       * -2 is PagerAdapter.POSITION_NONE, which makes the pager recreate every page after
       * notifyDataSetChanged.
       */
      @Override
      public int getItemPosition(Object object) {
         return -2;
      }
   }
}
