/*
 * Steps round-robin through one ad unit's stored banners, returning the next one whose folder
 * holds a banner_16to9 image. currentIndex persists between calls and moves past every banner
 * checked. Callers can save and restore it, or seed it from the clock with randomizeIndex.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class RotatingBanner extends BannerPrototype{
    private final String baseFolder;
    private int currentIndex;
    private int itemCount;
    public final String adUnitId;

    @Override
    public BannerResponse getBannerResponse() {
        return BannerPreferences.loadResult(adUnitId);
    }

    public RotatingBanner(BannerUtils.BannerAdUnitType adUnitType, int currentIndex) {
        super(adUnitType);
        this.baseFolder = BannerUtils.getControlDir();
        this.adUnitId = adUnitType.getType();
        this.currentIndex = currentIndex;
    }

    /**
     * Checks at most itemCount banners, starting at currentIndex modulo itemCount, and reports a
     * 1-based index. With 3 banners and currentIndex 4, banner 1 is checked, currentIndex becomes
     * 5 and index 2 is reported; checking banner 2 reports 3, because 6 % 3 is 0. Null comes back
     * when no folder matches or on any exception, including the null list getBanners gives when
     * empty.
     */
    public BannerItem fetchBanners() {
        try{
            final List<AdUnitBanners.Banner> banners = this.getBanners();
            itemCount = banners.size();
            int i = 0;
            AdUnitBanners.Banner banner = null;
            while (i < itemCount) {
                banner = banners.get(currentIndex % itemCount);// wrap around the list
                final String contentPath = baseFolder + banner.getAdUnitItemId();
                final String[] fileNames = new File(contentPath).list((file, s) -> isBannerFile(file, s));
                currentIndex++;
                if (!CollectionUtils.isEmpty(fileNames)) {
                    break;
                }
                i++;
            }
            if (i == itemCount) {
                return null;
            }
            return createBannerItem(banner, ((currentIndex % itemCount) == 0) ? itemCount : (currentIndex % itemCount), itemCount);
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * Same match as the base class's private check, which this class cannot reach.
     */
    private static boolean isBannerFile(final File file, final String fileName) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(fileName));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Does nothing until fetchBanners has set itemCount; after that it sets currentIndex to the
     * current time in ms modulo itemCount.
     */
    public void randomizeIndex(){
        if (itemCount==0){
            return;
        }

        long newIndex = System.currentTimeMillis()%itemCount;
        currentIndex = (int)newIndex;

    }
}
