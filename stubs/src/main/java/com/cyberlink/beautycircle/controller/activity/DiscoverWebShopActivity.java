// Replaces the BeautyCircle discover web-shop page: an AppCompat activity.
package com.cyberlink.beautycircle.controller.activity;

public class DiscoverWebShopActivity extends BaseWebShopActivity {
}
