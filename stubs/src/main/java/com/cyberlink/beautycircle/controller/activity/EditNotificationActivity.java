// Replaces the BeautyCircle notification-settings activity: a page with a list of switches, the base of the app's settings pages.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

public class EditNotificationActivity extends BaseActivity {
    /** Layout to show; set by subclasses before onCreate. */
    protected int layoutId;
    protected boolean showTopBar = true;
    /** Holds the switches. */
    protected ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId != 0) {
            setContentView(layoutId);
            int containerId = getResources().getIdentifier("item_notify_linearLayout", "id", getPackageName());
            container = containerId != 0 ? findViewById(containerId) : null;
        }
        if (container == null) {
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            setContentView(list);
            container = list;
        }
        showMediaButtonsOnly();
    }

    /** Fills the container with the page's switches. */
    protected void showMediaButtonsOnly() {
    }
}
