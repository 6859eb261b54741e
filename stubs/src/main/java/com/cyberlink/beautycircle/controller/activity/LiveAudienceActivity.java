// Replaces the BeautyCircle live-stream audience page: an AppCompat activity the app's live camera page extends.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class LiveAudienceActivity extends BaseActivity {
}
