// Replaces the BeautyCircle tab page that can hold back the leave ad.
package com.cyberlink.beautycircle.controller.fragment;

public class LeaveAdAwareFragment extends TabFragment {
    private boolean blockingLeaveAd;

    public boolean isBlockingLeaveAd() {
        return blockingLeaveAd;
    }

    public void setBlockingLeaveAd(boolean blocking) {
        blockingLeaveAd = blocking;
    }
}
