/*
 * Loads the signed-in user's privacy settings in a background task, then adds switches for them.
 * One switch, for auto-accepting message requests, appears only when messaging is enabled; the
 * other is for auto-following new followers. Each switch sends only its own field to the server,
 * passing null for the other one, and does nothing when there is no account token. A waiting
 * cursor covers the load and is hidden once the switches are built or the task reports an error.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.cyberlink.beautycircle.model.UserSetting;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {
    private final CompoundButton.OnCheckedChangeListener messageListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String account = AccountManager.getAccountToken();
            if (account != null) {
                // null for the follow field and the new value for messages; followListener does
                // the reverse, so each change touches one setting.
                NetworkUser.updateUserSetting(account, null, isChecked);
            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String account = AccountManager.getAccountToken();
                if (account != null) {
                    NetworkUser.updateUserSetting(account, isChecked, null);
                }
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notification settings layout; loadSettings later fills its
        // item_notify_linearLayout.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTitle(R.string.setting_privacy);
        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedActivityName(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedActivityName("notificationsSettingPage");
        super.onPause();
    }

    protected void loadSettings() {
        showWaitingCursor();
        new PromisedTask<Void, Void, UserSetting>() {
            @Override
            protected UserSetting run(Void param) {
                // With no user id the task returns null, and onResult then builds both switches
                // unchecked.
                Long accountId = AccountManager.getUserId();
                UserSetting setting = null;
                if (accountId != null) {
                    try {
                        // get() blocks until the user-setting future completes or fails.
                        setting = (UserSetting) NetworkUser.getUserSetting(accountId).get();
                    } catch (CancellationException|InterruptedException|ExecutionException e) {
                        // On failure the cursor is hidden here and setting stays null, so the task
                        // still returns null and both switches start off.
                        PrivacySettingsActivity.this.hideWaitingCursor();
                        Log.error("PrivacySettingsActivity", "", e);
                    }
                }
                return setting;
            }
        }.execute(null).done(new PromisedTask.Callback() {

            @Override
            protected void onDone(Object result) {
                onResult((UserSetting) result);
            }

            protected void onResult(UserSetting setting) {
                boolean autoAcceptMessages = false;
                boolean autoFollow = false;
                if (setting != null) {
                    // A missing field in the response counts as false, as does a missing response.
                    autoAcceptMessages = setting.messageNotFollowed != null ? setting.messageNotFollowed : false;
                    autoFollow = setting.autoFollow != null ? setting.autoFollow : false;
                }
                LinearLayout linearLayout = (LinearLayout)findViewById(R.id.item_notify_linearLayout);
                // Added first, so when messaging is enabled this switch sits above the follow
                // switch.
                if (BcLib.isMessageEnabled()) {
                    linearLayout.addView(new PreferenceView.Builder(PrivacySettingsActivity.this).title(R.string.privacy_auto_accept_message_request).checkedChangeListener(messageListener).checked(autoAcceptMessages).build());
                }
                linearLayout.addView(new PreferenceView.Builder(PrivacySettingsActivity.this).title(R.string.privacy_auto_follow_new_followers).checkedChangeListener(followListener).checked(autoFollow).build());
                // The cursor is hidden only after both switches are in the layout.
                PrivacySettingsActivity.this.hideWaitingCursor();
            }

            @Override
            protected void onError(int retry) {
                // Hides the cursor before the parent's error handling runs.
                PrivacySettingsActivity.this.hideWaitingCursor();
                super.onError(retry);
            }
        });
    }

    @Override
    protected void setTopBarTitle(int msgID) {
        TopBarFragment fragment = getTopBarFragment();
        if (fragment != null) {
            fragment.setBackButtonPolicy(2);
        }
        super.setTopBarTitle(msgID);
    }
}
