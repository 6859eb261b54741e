// Replaces the BeautyCircle post page: an AppCompat activity the app's camera post pages extend.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class PostActivity extends BaseActivity {
}
