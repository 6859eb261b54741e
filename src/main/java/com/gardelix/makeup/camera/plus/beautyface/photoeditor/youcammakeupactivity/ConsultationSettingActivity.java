/*
 * Shows the consultation-mode settings screen: a back button, a country entry that opens
 * ConsultationCountryActivity, and a feedback button. On start it loads the country list
 * asynchronously. On success it applies the saved country, or the first downloaded one, when that
 * differs from the stored code, then re-requests SKU data. On failure, or when the list is empty,
 * it falls back to US only when no country is saved. onResumeHook refreshes the country label each
 * time the screen resumes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ButtonHelper;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.IdParser;

import java.util.List;
import java.util.Locale;

public class ConsultationSettingActivity extends BaseFeedbackEntryActivity {

    /**
     * Label returned by ButtonHelper for the country button. It stays null until initViews runs,
     * which is why onResumeHook checks it.
     */
    private TextView countryView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected String getScreenName() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void initViews() {
        // The back button is optional in the layout, so it is wired only when it exists.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(closeClickListener);
        }
        FutureUtils.addCallback(AppUtils.loadCountries(), new FutureCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> countries) {
                // An empty list counts as a failed download and falls through to the US default
                // when no country is saved.
                if (CollectionUtils.isEmpty(countries)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                final Country country;
                // A saved country code makes the Country be rebuilt from the saved language and
                // region codes. Otherwise the first entry of the downloaded list is used.
                if (!TextUtils.isEmpty(AppUtils.getCountryCode())) {
                    country = new Country(new Locale(AppUtils.getLanguageCode(), AppUtils.getRegionCode()), IdParser.defaultLocale());
                } else {
                    country = countries.get(0);
                }
                // The change is applied only when the codes differ, ignoring case. If the stored
                // code is "us" and the chosen country's code is "US", nothing is reset and no SKU
                // request is made.
                if (!AppUtils.getCountryCode().equalsIgnoreCase(country.getCode())) {
                    final BusySession session = ConsultationSettingActivity.this.acquireSession(0L, 0);
                    ConsultationCountryActivity.setCountry(country, session, new Runnable() {
                        @Override
                        public void run() {
                            // Once the new country is applied, SKU data is re-requested for it.
                            SkuRequester.requestSkuData(ConsultationSettingActivity.this);
                        }
                    });
                }

            }

            @Override
            public void onFailure(Throwable t) {
                // A failure keeps any country that is already stored. The US default applies only
                // when the stored code is empty.
                if (!TextUtils.isEmpty(AppUtils.getCountryCode())) {
                    return;
                }
                final BusySession session = ConsultationSettingActivity.this.acquireSession(0L, 0);
                // A null callback means no SKU request follows the US default.
                ConsultationCountryActivity.setCountry(new Country(Locale.US, Locale.US), session, null);
            }
        });
        countryView =  ButtonHelper.setup(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConsultationCountryActivity.class);
                startActivity(intent);
            }
        });
        ButtonHelper.setup(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, feedbackButtonListener);
        // The feedback button is made visible explicitly after it is set up.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResumeHook() {
        // The label is refreshed on every resume, so a country picked on the country screen shows
        // when the user returns.
        super.onResumeHook();
        if (countryView != null) {
            countryView.setText(AppUtils.getCountryName());
        }
    }
}
