// Replaces the BeautyCircle tab page: a support Fragment told when its tab is selected.
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;

public class TabFragment extends Fragment {
    private boolean tabSelected;

    public void onTabSelected(int index) {
        tabSelected = true;
    }

    public void onTabUnselected() {
        tabSelected = false;
    }

    public boolean isTabSelected() {
        return tabSelected;
    }
}
