// Replaces the BeautyCircle link-handling page: an AppCompat activity that opens the link it is started with; remembers the last web link shown.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import com.cyberlink.beautycircle.BaseActivity;

public class DeepLinkActivity extends BaseActivity {
    private static volatile String lastWebUrl;

    /** Notes the web address a page is showing, so links can return to it. */
    public static void handleWebUrl(String url) {
        lastWebUrl = url;
    }

    public static String getLastWebUrl() {
        return lastWebUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, intent.getData());
            if (view.resolveActivity(getPackageManager()) != null) {
                startActivity(view);
            }
        }
        finish();
    }
}
