/*
 * Base for one banner ad unit's data. On construction it prunes stored history once, resets banner
 * state when the locale changed, and starts a background task that clears the image cache, may
 * delete the save folder, and requests new banners. Subclasses supply the stored BannerResponse
 * through getBannerResponse, and getBanners reads the first ad unit's banner list from it.
 * createBannerItem finds each banner's banner_16to9 image under the save folder and wraps it, with
 * its action Uri, in a BannerItem. When a download finishes, downloadCallback forwards to whatever
 * listener setDownloadListener holds at that moment.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class BannerPrototype {
    private static final String TAG = "BannerPrototype";
    private final BannerUtils.BannerAdUnitType adUnitType;
    /**
     * True when the locale changed. It makes the background task delete the save folder, and it
     * lets downloadBanner start even when a request for this ad unit is already recorded.
     */
    private final boolean clearSaveFolder;
    private final String saveFolder;

     public abstract BannerResponse getBannerResponse();
    @FunctionalInterface
    public interface BannerDownloadListener {
        void onBannerDownload();
    }
    private BannerDownloadListener downloadListener;
    /**
     * Reads downloadListener only when invoked, so a listener set after the constructor has
     * started the download is still notified; with none set the event is dropped.
     */
    private final BannerDownloadListener downloadCallback = () -> notifyBannerDownload();

    private void notifyBannerDownload()
    {
        if (this.downloadListener != null)
        {
            this.downloadListener.onBannerDownload();
        }
    }

        BannerPrototype(BannerUtils.BannerAdUnitType adUnitType) {
            this.adUnitType = adUnitType;
            // BannerUtils.enabled is shared, and it is cleared before pruning, so only the first
            // construction that finds it set prunes history.
            if( BannerUtils.enabled ) {
                BannerUtils.enabled = false;
                BannerUtils.pruneHistory(adUnitType.getType());
            }
            // createBannerItem appends the item id straight onto this string, with no separator
            // added.
            saveFolder = BannerUtils.getControlDir();

            clearSaveFolder = BannerUtils.isLocaleChanged();
            if( clearSaveFolder ) {
                BannerUtils.resetBannerState();
            }

            Log.debug(TAG, "Default banner save folder : " + (saveFolder == null ? "Unknown" : saveFolder));
            // Runs off the constructing thread; within the task the folder deletion comes before
            // downloadBanner.
            new PromisedTask<Void, Void, Void>() {
                @Override
                protected Void run(final Void param) {
                    BannerUtils.clearImageCache();
                    if( clearSaveFolder && !TextUtils.isEmpty(saveFolder) ) {
                        FileUtils2.delete(new File(saveFolder));
                    }
                    downloadBanner(downloadCallback);
                    return null;
                }
            }.execute(null);
    }

    /**
     * Gives null, never an empty list, when there is no usable response or its first ad unit lists
     * no banners.
     */
    List<AdUnitBanners.Banner> getBanners() {
        final List<AdUnitBanners.Banner> banners = collectBanners();
        return CollectionUtils.isEmpty(banners) ? null : banners;
    }

    private List<AdUnitBanners.Banner> collectBanners() {
        final BannerResponse bannerResponse = getBannerResponse();
        if (!hasBannerResponse(bannerResponse)) {
            return null;
        }
        final List<AdUnitBanners.Banner> banners = new ArrayList<AdUnitBanners.Banner>();
        // Only the first AdUnitBanners entry is used; its banners are copied into a new list, so
        // changes to the result leave the response untouched.
        banners.addAll(bannerResponse.getBanners().get(0).getBanners());
        return banners;
    }

    /**
     * False when the save folder is unset or empty, when the response is null or holds no ad
     * units, or when the first entry or its ad unit is null.
     */
    private boolean hasBannerResponse(final BannerResponse bannerResponse) {
        if (TextUtils.isEmpty(this.saveFolder)) {
            return false;
        }
        if (bannerResponse == null || CollectionUtils.isEmpty(bannerResponse.getBanners())) {
            return false;
        }
        final AdUnitBanners adUnitBanner = bannerResponse.getBanners().get(0);
        return adUnitBanner != null && adUnitBanner.getAdUnit() != null;
    }

    private void downloadBanner(BannerDownloadListener listener) {
        final List<AdUnitBanners.Banner> banners = this.getBanners();
        // A download is skipped only when no request is due yet and more than one banner is
        // already stored; with zero or one banner it always proceeds.
        if (!BannerPreferences.isRequestDue(this.adUnitType.getType()) && !CollectionUtils.isEmpty(banners) && banners.size() > 1) {
            return;
        }
        // A fresh id is made for each attempt and recorded against this ad unit type in the shared
        // downloadingBanners map.
        final String requestId = Value.newRequestId();
        // The map's own monitor guards the check and the put together, so two instances for the
        // same type cannot both pass unless clearSaveFolder is set; in that case the check is
        // skipped and the new id replaces any recorded one.
        synchronized (BannerUtils.downloadingBanners) {
            if (!this.clearSaveFolder && BannerUtils.downloadingBanners.containsKey(this.adUnitType.getType())) {
                return;
            }
            BannerUtils.downloadingBanners.put(this.adUnitType.getType(), requestId);
        }
        BannerUtils.loadBanners(this.adUnitType, requestId, listener);
    }

    /**
     * Builds the folder path as saveFolder plus the item id and keeps names whose base, with the
     * extension removed, is banner_16to9. Returns null when that folder is missing (File.list
     * gives null) or has no match. With several matches the first name listed is used, and
     * File.list promises no order.
     */
    BannerItem createBannerItem(final AdUnitBanners.Banner banner, final int index, final int total) {
        final String contentPath = this.saveFolder + banner.getAdUnitItemId();
        final String[] fileNames = new File(contentPath).list((file, s) -> isBannerFile(file, s));
        if (CollectionUtils.isEmpty(fileNames)) {
            return null;
        }
        final String filePath = contentPath + File.separator + fileNames[0];
        return new BannerItem(filePath, Uri.parse(banner.getActionUrl()), banner.getAdUnitItemId(), banner.getRotationMs(), index, total, banner.getBannerTitle());
    }

    private static boolean isBannerFile(final File file, final String fileName) {
        // For example banner_16to9.png and a bare banner_16to9 both match, while
        // banner_16to9_old.png does not.
        return "banner_16to9".equals(FilenameUtils.removeExtension(fileName));
    }

    public void setDownloadListener(BannerDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Returns null for a null path or when decoding fails; inSampleSize 2 yields a bitmap about
     * half as wide and half as tall.
     */
    static Drawable loadDrawable(final String displayPath, final int sampleSize) {
        if (displayPath == null) {
            return null;
        }
        final BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(displayPath, option);
        if (bitmap == null) {
            return null;
        }
        return (Drawable)new BitmapDrawable(null, bitmap);
    }

    /**
     * Value holder for one displayable banner: caption is filled with the item id, startTime with
     * the banner's rotation time in ms, and source with its title, while index and total are
     * stored as given.
     */
    public static class BannerItem {
        public String filePath;
        public Uri uri;
        public String caption;
        public long startTime;
        public int index;
        public int total;
        public String source;

        BannerItem(final String displayPath, final Uri actionUri, final String itemId, final long rotationTime, final int bannerIdx, final int totalBanners, final String source) {
            this.filePath = displayPath;
            this.uri = actionUri;
            this.caption = itemId;
            this.startTime = rotationTime;
            this.index = bannerIdx;
            this.total = totalBanners;
            this.source = source;
        }

        /**
         * Decodes at sample size 2 on each call; exceptions are logged and turned into null, the
         * same result as a missing or undecodable file.
         */
        public Drawable getDrawable() {
            Drawable drawable = null;
            try {
                drawable = BannerPrototype.loadDrawable(this.filePath, 2);
            }
            catch (Exception ex) {
                Log.debug("BannerPrototype", "Catch a exception when call get Drawable", ex);
            }
            return drawable;
        }
    }
}
