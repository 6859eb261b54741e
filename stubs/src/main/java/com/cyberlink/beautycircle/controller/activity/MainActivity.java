// Replaces the BeautyCircle main activity: its tab pages, and an AppCompat activity to open.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class MainActivity extends BaseActivity {
    public enum TabPage {
        INVALID(-1), DISCOVERY(0), SEARCH(1), SHOP(2), ADD(3), NOTIFICATION(4), ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
