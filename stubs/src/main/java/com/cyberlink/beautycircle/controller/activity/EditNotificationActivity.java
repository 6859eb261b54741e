// Replaces the BeautyCircle notification-settings activity: the base the app's settings page extends.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class EditNotificationActivity extends BaseActivity {
    protected void showMediaButtonsOnly() {
    }
}
