// Replaces the BeautyCircle WeChat entry page: an AppCompat activity the app's WeChat callback extends.
package com.perfectcorp.beautycircle.wxapi;

import android.support.v7.app.AppCompatActivity;

public class WXEntryActivity extends AppCompatActivity {
}
