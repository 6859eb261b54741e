/*
 * Robolectric tests that walk the settings pages by clicking rows found through their visible
 * text, opening each started intent as a new activity and checking what that page shows. Each
 * click and each page build is followed by idle(), which drains the main looper. Work on
 * background threads is awaited with loops that alternate pause() and idle() up to a fixed count
 * before the state is asserted. clickRow resolves a title to its PreferenceView row when there is
 * one, so rows and plain views are clicked the same way. The second test checks that a
 * notification switch change depends on a server reply and that a country pick is confirmed in a
 * dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import w.PreferenceView;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Runs the tasks queued on the main looper's shadow. Background threads are not advanced by
     * this, which is why polling loops also call pause().
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short real wait for work on background threads. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than swallowed, so the calling loop goes on
            // but the thread still reports the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Every view under the root that shows exactly this text. */
    private static View findByText(View root, CharSequence text) {
        // Texts are compared as strings, so spans do not matter. The first match in depth-first
        // child order is returned, or null when nothing matches.
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the settings row titled with the string and returns the page it starts. */
    private static Intent clickRow(Activity activity, int titleRes) {
        View title = findByText(activity.getWindow().getDecorView(), activity.getString(titleRes));
        // The searched text is the failure message, so a failed assert names the row that was
        // missing.
        assertNotNull(activity.getString(titleRes), title);
        // PreferenceView.from maps a title view to its row. When it gives null, the title itself
        // is clicked. It is called twice, once to test the result and once to use it.
        View row = PreferenceView.from(title) != null ? PreferenceView.from(title) : title;
        row.performClick();
        idle();
        // getNextStartedActivity takes the intent off the queue, so each click's page is read once
        // and later calls see only newer starts. The result is null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String page(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Builds the activity through setup(), which runs its lifecycle up to resume, then drains the
     * main looper so that work posted during setup has run before the caller looks at views.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void settingsEntryLeadsToEveryPageAndTheTestSettingsSubPages() {
        SettingActivity settings = open(SettingActivity.class, new Intent());
        // Each row click is checked against the page class it starts. The same settings activity
        // stays open for all four clicks.
        assertEquals(AboutActivity.class.getName(), page(clickRow(settings, R.string.about_page_legal_information)));
        assertEquals(NotificationSettingsActivity.class.getName(),
                page(clickRow(settings, R.string.push_notifications_events_and_version_updates)));
        assertEquals(PrivacySettingsActivity.class.getName(), page(clickRow(settings, R.string.setting_privacy)));
        assertEquals(CountryPickerActivity.class.getName(), page(clickRow(settings, R.string.setting_countries)));

        // About: the version and the legal pages; five quick taps on the hidden spot open the test settings.
        AboutActivity about = open(AboutActivity.class, new Intent());
        assertTrue(((TextView) about.findViewById(R.id.currentVersionBtn)).getText().toString().startsWith("1.0.0"));
        about.findViewById(R.id.termsOfServiceBtn).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewerExActivity.class.getName(), page(terms));
        // The terms page opens as WebViewerExActivity, and its title comes in the "Title" extra.
        assertEquals(about.getString(R.string.bc_user_profile_terms), terms.getStringExtra("Title"));
        View hidden = about.findViewById(R.id.launcherTestSettingBtn);
        // Each tap is only an ACTION_DOWN stamped with the current uptime, so all five fall close
        // together in time; no up events are sent.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
            hidden.dispatchTouchEvent(down);
        }
        // This intent is kept and used further down to open TestSettingActivity.
        Intent testSettingIntent = shadowOf(about).getNextStartedActivity();
        assertEquals(TestSettingActivity.class.getName(), page(testSettingIntent));

        // Notification settings: one switch showing the stored choice (on).
        NotificationSettingsActivity notifications = open(NotificationSettingsActivity.class, new Intent());
        View switchTitle = findByText(notifications.getWindow().getDecorView(),
                notifications.getString(R.string.push_notifications_events_and_version_updates));
        assertTrue(PreferenceView.from(switchTitle).isChecked());

        // Privacy, signed out: the follow switch, off.
        PrivacySettingsActivity privacy = open(PrivacySettingsActivity.class, new Intent());
        // The follow row appears only after background work. The loop waits up to 100 rounds of a
        // 20 ms pause plus idle, about two seconds, before the assert.
        for (int i = 0; i < 100 && findByText(privacy.getWindow().getDecorView(),
                privacy.getString(R.string.privacy_auto_follow_new_followers)) == null; i++) {
            pause();
            idle();
        }
        View follow = findByText(privacy.getWindow().getDecorView(), privacy.getString(R.string.privacy_auto_follow_new_followers));
        assertNotNull(follow);
        assertFalse(PreferenceView.from(follow).isChecked());

        // Test settings and their sub-pages.
        TestSettingActivity testSettings = open(TestSettingActivity.class, testSettingIntent);
        Intent sizes = clickRow(testSettings, R.string.test_setting_title_photo_output_size);
        assertEquals(PhotoOutputSizeInfoActivity.class.getName(), page(sizes));
        PhotoOutputSizeInfoActivity sizePage = open(PhotoOutputSizeInfoActivity.class, sizes);
        assertNotNull(findByText(sizePage.getWindow().getDecorView(), sizePage.getString(R.string.test_setting_memory_criteria)));

        Intent ads = clickRow(testSettings, R.string.test_setting_advertisement_info);
        assertEquals(AdvertisementActivity.class.getName(), page(ads));
        AdvertisementActivity adPage = open(AdvertisementActivity.class, ads);
        // The ad info list must hold exactly six child views.
        assertEquals(6, ((ViewGroup) adPage.findViewById(R.id.list_ad_info)).getChildCount());

        Intent versions = clickRow(testSettings, R.string.test_setting_content_version_info);
        assertEquals(ContentVersionInfoActivity.class.getName(), page(versions));
        ContentVersionInfoActivity versionPage = open(ContentVersionInfoActivity.class, versions);
        View skuFormat = findByText(versionPage.getWindow().getDecorView(), versionPage.getString(R.string.test_setting_sku_format_version));
        // The row's value is compared as text, so it must read exactly "4.0".
        assertEquals("4.0", PreferenceView.from(skuFormat).getValue().toString());

        // The permissions are granted on the application's shadow before the camera page starts,
        // so its permission checks pass in this run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent cameras = clickRow(testSettings, R.string.test_setting_show_all_camera_info);
        assertEquals(ShowAllCameraInfoActivity.class.getName(), page(cameras));
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera is registered at id 0 before the page opens. The list is
        // therefore expected to hold one row showing the u_camera text followed by " 0" and the
        // back-camera label.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        ShowAllCameraInfoActivity cameraPage = open(ShowAllCameraInfoActivity.class, cameras);
        ViewGroup cameraList = cameraPage.findViewById(R.id.list_show_all_camera_info);
        // The rows are filled off the main thread, so the loop polls for up to 100 rounds until
        // the list has a child.
        for (int i = 0; i < 100 && cameraList.getChildCount() == 0; i++) {
            pause();
            idle();
        }
        assertEquals(1, cameraList.getChildCount());
        assertNotNull(findByText(cameraList, cameraPage.getString(R.string.u_camera) + " 0"));
        assertNotNull(findByText(cameraList, cameraPage.getString(R.string.test_setting_back_camera)));
        cameraPage.findViewById(R.id.show_all_back_image).performClick();
        assertTrue(cameraPage.isFinishing());

        Intent shades = clickRow(testSettings, R.string.test_setting_shade_group_finder);
        assertEquals(ShadeGroupFinderActivity.class.getName(), page(shades));
        ShadeGroupFinderActivity shadePage = open(ShadeGroupFinderActivity.class, shades);
        ((TextView) shadePage.findViewById(R.id.colorCodeEditText)).setText("FF8800");
        // The colour code is set in the text field before execute is pressed, so the search uses
        // "FF8800".
        shadePage.findViewById(R.id.executeButton).performClick();
        TextView result = shadePage.findViewById(R.id.resultTextView);
        // The first search opens the content database, which takes a while.
        for (int i = 0; i < 500 && result.getText().length() == 0; i++) {
            pause();
            idle();
        }
        // No palettes are stored on a fresh install.
        assertEquals("No data.", result.getText().toString());
        // The back button only finishes the page.
        shadePage.findViewById(R.id.backButton).performClick();
        assertTrue(shadePage.isFinishing());
    }

    /**
     * Polls up to 250 rounds. Each round drains the main looper and checks ShadowDialog's latest
     * dialog, with a 20 ms pause between rounds. It returns the first dialog found showing, or
     * null after about five seconds. An earlier dialog that is still showing is returned at once.
     */
    private static android.app.Dialog awaitDialog() {
        for (int i = 0; i < 250; i++) {
            idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                return latest;
            }
            pause();
        }
        return null;
    }

    @Test
    public void notificationSwitchNeedsTheServerAndCountryChoiceIsAskedFirst() {
        // Turning notifications off is sent to the server first; it does not answer, so the
        // switch goes back on, the choice stays stored as on and the error shows.
        NotificationSettingsActivity notifications = open(NotificationSettingsActivity.class, new Intent());
        PreferenceView row = PreferenceView.from(findByText(notifications.getWindow().getDecorView(),
                notifications.getString(R.string.push_notifications_events_and_version_updates)));
        row.performClick();
        // The click turns the switch off at once. Only after the server call fails and the error
        // dialog shows is it back on, as checked below.
        assertFalse(row.isChecked());
        android.app.Dialog error = awaitDialog();
        assertNotNull(error);
        assertNotNull(findByText(error.getWindow().getDecorView(), notifications.getString(R.string.network_not_available)));
        assertTrue(row.isChecked());
        assertTrue(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper
                .isPushNotificationEnabled());
        error.dismiss();

        // Country: a pick is confirmed in a dialog; cancel keeps the country, OK sets it.
        CountryPickerActivity picker = open(CountryPickerActivity.class, new Intent());
        // The ListView is looked up by android.R.id.list inside country_picker_scroll_content, and
        // the cast requires it to be a ListView.
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) picker.findViewById(R.id.country_picker_scroll_content))
                .findViewById(android.R.id.list);
        assertNotNull(list);
        int position = -1;
        // Scans the whole adapter without stopping early, so position ends at the last index whose
        // Country code is "FR", or stays -1 when there is none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("FR".equals(((com.cyberlink.beautycircle.model.Country) list.getAdapter().getItem(i)).getCode())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // The code before the pick is kept so that it can be compared after Cancel.
        String before = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils.getCountryCode();
        // The item click is made with a null view and with the position used as the id.
        list.performItemClick(null, position, position);
        android.app.Dialog confirm = awaitDialog();
        assertNotNull(confirm);
        findByText(confirm.getWindow().getDecorView(), picker.getString(R.string.dialog_Cancel)).performClick();
        idle();
        assertEquals(before, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils.getCountryCode());

        list.performItemClick(null, position, position);
        confirm = awaitDialog();
        // The second pick of the same row is confirmed with OK, which must set the country code to
        // "FR".
        findByText(confirm.getWindow().getDecorView(), picker.getString(R.string.dialog_Ok)).performClick();
        idle();
        assertEquals("FR", com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils.getCountryCode());
    }
}
