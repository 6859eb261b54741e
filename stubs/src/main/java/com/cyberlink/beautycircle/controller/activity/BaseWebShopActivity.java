// Replaces the BeautyCircle web-shop page: an AppCompat activity the app's brand wall extends.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class BaseWebShopActivity extends BaseActivity {
}
