/*
 * Holds a read-only ad-unit record made of one AdUnitInfo and a list of Banner entries, and each
 * Banner carries a BannerWeekStartPage. Every class here sets its final fields to empty strings,
 * zeros, false or an empty immutable list at construction. Values are exposed only through
 * getters, so a freshly built object hands out these defaults rather than nulls. Nothing in these
 * classes changes a field after construction.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
@ConsultationAnnotation
public final class AdUnitBanners
{
    /**
     * adUnit starts as a fresh AdUnitInfo holding default values, so getAdUnit() on a new object
     * returns a usable instance, not null.
     */
    @SuppressWarnings("InstantiationOfUtilityClass")
    private final AdUnitInfo adUnit = new AdUnitInfo();

    /**
     * Collections.emptyList() is immutable and getBanners() returns it directly, so a caller that
     * adds to the returned list gets UnsupportedOperationException.
     */
    private final List<Banner> banners = Collections.emptyList();

    public AdUnitInfo getAdUnit()
    {
        return adUnit;
    }

    public List<Banner> getBanners()
    {
        return banners;
    }

    @ConsultationAnnotation
    public static class AdUnitInfo
    {
        @SuppressWarnings("FieldCanBeLocal")
        private final String adUnitID;
        @SuppressWarnings("FieldCanBeLocal")
        private final int rotationPeriod;
        @SuppressWarnings("FieldCanBeLocal")
        private final String adUnitVersion;
        @SuppressWarnings("FieldCanBeLocal")
        private final int maxDisplayCount;

        /**
         * Returns the same value as getAdUnitId(); both names read adUnitID.
         */
        public String getId()
        {
            return getAdUnitId();
        }

        public String getAdUnitId()
        {
            return adUnitID;
        }

        public int getRotationPeriod()
        {
            return rotationPeriod;
        }

        public String getAdUnitVersion()
        {
            return adUnitVersion;
        }

        public int getMaxDisplayCount()
        {
            return maxDisplayCount;
        }

        /**
         * Fills every field with a neutral default: "" for the two strings and 0 for the two
         * counts.
         */
        public AdUnitInfo()
        {
            adUnitID = "";
            rotationPeriod = 0;
            adUnitVersion = "";
            maxDisplayCount = 0;
        }
    }

    @ConsultationAnnotation
    public static final class Banner
    {
        @SuppressWarnings("FieldCanBeLocal")
        private final String adUnitItemID;
        @SuppressWarnings("FieldCanBeLocal")
        private final long rotationMS;
        @SuppressWarnings("FieldCanBeLocal")
        private final long endDate;
        @SuppressWarnings("FieldCanBeLocal")
        private final String type;
        @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
        private final String adImageURL;
        @SuppressWarnings("FieldCanBeLocal")
        private final long lastModified;
        @SuppressWarnings("FieldCanBeLocal")
        private final String actionURL;
        /**
         * queen and displayLimitation have no getter in this class, so callers cannot read them
         * through it.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private final boolean queen;
        @SuppressWarnings("FieldCanBeLocal")
        private final int displayLimitation;
        @SuppressWarnings("FieldCanBeLocal")
        private final String tag;
        @SuppressWarnings("FieldCanBeLocal")
        private final String minAppVersion;
        @SuppressWarnings("FieldCanBeLocal")
        private final String maxAppVersion;
        /**
         * Each Banner owns its own BannerWeekStartPage instance, so getWeekStartPage() on a new
         * Banner is never null.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private final BannerWeekStartPage weekStartPage = new BannerWeekStartPage();
        @SuppressWarnings("FieldCanBeLocal")
        private final String SKUGUID;
        @SuppressWarnings("FieldCanBeLocal")
        private final String bannerTitle;

        public String getAdUnitItemId()
        {
            return adUnitItemID;
        }

        public long getEndDate()
        {
            return endDate;
        }

        public long getRotationMs()
        {
            return rotationMS;
        }

        public String getAdImageUrl()
        {
            return adImageURL;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public String getType()
        {
            return type;
        }

        public String getActionUrl()
        {
            return actionURL;
        }

        public String getMaxAppVersion()
        {
            return maxAppVersion;
        }

        public String getMinAppVersion()
        {
            return minAppVersion;
        }

        public String getTag()
        {
            return tag;
        }

        public BannerWeekStartPage getWeekStartPage()
        {
            return weekStartPage;
        }

        public String getSkuGuid()
        {
            return SKUGUID;
        }

        public String getBannerTitle()
        {
            return bannerTitle;
        }

        /**
         * Sets every string field to "", every long and int to 0 and queen to false, giving a
         * complete default banner.
         */
        public Banner()
        {
            adUnitItemID = "";
            rotationMS = 0L;
            endDate = 0L;
            type = "";
            adImageURL = "";
            lastModified = 0L;
            actionURL = "";
            queen = false;
            displayLimitation = 0;
            tag = "";
            minAppVersion = "";
            maxAppVersion = "";
            SKUGUID = "";
            bannerTitle = "";
        }

        @ConsultationAnnotation
        public static class BannerWeekStartPage
        {
            @SuppressWarnings("FieldCanBeLocal")
            private final List<String> lookGUID = Collections.emptyList();
            @SuppressWarnings("FieldCanBeLocal")
            private final String buttonText;

            /**
             * Copies the stored list into a new ArrayList sized to match, so the caller gets a
             * mutable list whose changes never reach the stored one, even though the stored list
             * is immutable.
             */
            public ArrayList<String> getLookGuids()
            {
                ArrayList<String> tmp = new ArrayList<>(lookGUID.size());
                tmp.addAll(lookGUID);
                return tmp;
            }

            public String getButtonText()
            {
                return buttonText;
            }

            /**
             * Only buttonText needs setting here, because lookGUID is already initialised to an
             * empty list.
             */
            public BannerWeekStartPage()
            {
                buttonText = "";
            }
        }
    }
}
