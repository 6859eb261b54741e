/*
 * Builds a test-settings screen that lists ad configuration. For six fixed ad unit keys, it reads
 * the AdInfo from AdController and adds one preference row to the list, titled with the matching
 * string and summarised in HTML.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdConfig.AdInfo;

import w.PreferenceView;

public class AdvertisementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);
        showAdInfo();
        setTopBarTitle(R.string.test_setting_advertisement_info);
    }

    /**
     * Rows are appended in call order, and each key is paired with its own title resource.
     */
    public void showAdInfo() {
        LinearLayout advertisementInfoLayout = (LinearLayout) findViewById(R.id.list_ad_info);

        addAdInfoRow(AdController.getAdInfo("ymk_android_leaveapp_ad5"), advertisementInfoLayout, R.string.ad_back_key);
        addAdInfoRow(AdController.getAdInfo("ymk_android_result_page_ad6"), advertisementInfoLayout, R.string.ad_result_page);
        addAdInfoRow(AdController.getAdInfo("ymk_android_photopicker_ad5"), advertisementInfoLayout, R.string.ad_library_picker);
        addAdInfoRow(AdController.getAdInfo("ymk_android_launcher_banner_ad2"), advertisementInfoLayout, R.string.ad_launcher_top_banner);
        addAdInfoRow(AdController.getAdInfo("ymk_android_launcher_card_ad1"), advertisementInfoLayout, R.string.ad_launcher_live_card);
        addAdInfoRow(AdController.getAdInfo("ymk_android_launcher_tile_ad4"), advertisementInfoLayout, R.string.ad_launcher_tile);
    }

    /**
     * Any AdInfo may arrive here, whatever the parameter name says. Each of the four id fields
     * adds a section only when it is non-empty. A null AdInfo still adds a row, with an empty
     * summary. For example, an info with only googleId "g1" yields "Ad type : google<br>Google id
     * : g1<br>", with the values in blue bold.
     */
    private void addAdInfoRow(AdInfo facebookAdInfo, LinearLayout advertisementInfoLayout, int adTitleId) {
        StringBuilder adInfoSummaryBuilder = new StringBuilder();

        if (facebookAdInfo != null && !TextUtils.isEmpty(facebookAdInfo.facebookId)) {
            final String adType = "facebook";
            adInfoSummaryBuilder.append("Ad type : ").append("<font color=\"#0000ff\"><b>")
                    .append(adType).append("</b></font>").append("<br>");
            adInfoSummaryBuilder.append("Facebook id : ").append("<font color=\"#0000ff\"><b>")
                    .append(facebookAdInfo.facebookId).append("</b></font>").append("<br>");
        }
        if (facebookAdInfo != null && !TextUtils.isEmpty(facebookAdInfo.googleId)) {
            final String adType = "google";
            adInfoSummaryBuilder.append("Ad type : ").append("<font color=\"#0000ff\"><b>")
                    .append(adType).append("</b></font>").append("<br>");
            adInfoSummaryBuilder.append("Google id : ").append("<font color=\"#0000ff\"><b>")
                    .append(facebookAdInfo.googleId).append("</b></font>").append("<br>");
        }
        if (facebookAdInfo != null && !TextUtils.isEmpty(facebookAdInfo.intowowId)) {
            final String adType = "intowow";
            adInfoSummaryBuilder.append("Ad type : ").append("<font color=\"#0000ff\"><b>")
                    .append(adType).append("</b></font>").append("<br>");
            adInfoSummaryBuilder.append("Intowow id : ").append("<font color=\"#0000ff\"><b>")
                    .append(facebookAdInfo.intowowId).append("</b></font>").append("<br>");
        }
        if (facebookAdInfo != null && !TextUtils.isEmpty(facebookAdInfo.mediationId)) {
            // The mediation section prints the AdInfo's own adType instead of a fixed label.
            final String adType = facebookAdInfo.adType;
            adInfoSummaryBuilder.append("Ad type : ").append("<font color=\"#0000ff\"><b>")
                    .append(adType).append("</b></font>").append("<br>");
            adInfoSummaryBuilder.append("Banner mediationId id : ").append("<font color=\"#0000ff\"><b>")
                    .append(facebookAdInfo.mediationId).append("</b></font>").append("<br>");
        }


        // Html.fromHtml turns the font, bold and line-break tags into styled text for the summary.
        // The long-view layout leaves room for several lines.
        View iconRow = new PreferenceView.Builder(this)
                .title(adTitleId)
                .summary(Html.fromHtml(adInfoSummaryBuilder.toString()))
                .layout(R.layout.pf_preference_long_view)
                .build();
        advertisementInfoLayout.addView(iconRow);
    }
}
