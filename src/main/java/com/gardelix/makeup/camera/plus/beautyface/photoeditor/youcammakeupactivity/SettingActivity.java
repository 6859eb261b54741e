/*
 * Builds its whole layout in code: a vertical list of four text rows inside a ScrollView, each row
 * added by addEntry with its title and the page it starts, in the order shown. Rows open their
 * pages on top of this one, while back leaves for the launcher and finishes this page.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * The settings page opened from the launcher: it leads to the about, notification, privacy and
 * country pages, and back returns to the launcher (which closed itself when it opened this page).
 */
public class SettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        addEntry(list, R.string.about_page_legal_information, AboutActivity.class);
        addEntry(list, R.string.push_notifications_events_and_version_updates, NotificationSettingsActivity.class);
        addEntry(list, R.string.setting_privacy, PrivacySettingsActivity.class);
        addEntry(list, R.string.setting_countries, CountryPickerActivity.class);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    /**
     * Padding is 16 dp converted to pixels: at density 2.0 that is 32 px, at 1.5 it is 24 px, and
     * Math.round keeps fractional densities whole.
     */
    private void addEntry(LinearLayout list, int titleRes, final Class<?> page) {
        TextView entry = new TextView(this);
        entry.setText(titleRes);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        entry.setPadding(padding, padding, padding, padding);
        // page is captured per row, so each row keeps its own target class.
        entry.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), page)));
        list.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void handleBackPressed() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
