// Replaces the BeautyCircle product web-shop page: an AppCompat activity.
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity extends BaseWebShopActivity {
}
