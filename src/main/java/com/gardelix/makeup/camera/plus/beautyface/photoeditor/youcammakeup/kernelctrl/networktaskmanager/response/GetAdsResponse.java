/*
 * Nested models for an ads reply: a status and a list of results, each pairing an ad unit id with
 * its items.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends BaseResponse {
    public static class Ads extends Model {
        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public AdUnit adUnit;
            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnit extends Model {
                public String adUnitID;
            }

            /**
             * Each item names an ad source and its id, plus two integer counts, showInTimes and
             * showMaxTimesPerDay.
             */
            public static class AdUnitItem extends Model {
                public String adSource;
                public String adSourceId;
                public int showInTimes;
                public int showMaxTimesPerDay;
            }
        }
    }
}
