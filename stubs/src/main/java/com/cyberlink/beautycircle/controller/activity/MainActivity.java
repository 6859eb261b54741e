// Replaces the BeautyCircle main activity: its tab pages, and an AppCompat activity to open.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class MainActivity extends BaseActivity {
    public enum TabPage {
        INVALID(-1), DISCOVERY(0), SEARCH(1), ADD(2), NOTIFICATION(3), ME(4);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
