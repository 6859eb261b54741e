/*
 * Makes the activity's notice text visible only when the network API says a notice should be
 * shown.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextPresenter {
    public NoticeTextPresenter(Activity activity) {
        if (YMKNetworkAPI.shouldShowNotice()) {
            View defaultNoticeText = activity.findViewById(R.id.notice_text);
            // While the view is still a ViewStub it has no content, so it is inflated first, and
            // the inflated view is the one made visible.
            if (defaultNoticeText instanceof ViewStub) {
                defaultNoticeText = ((ViewStub) defaultNoticeText).inflate();
            }
            defaultNoticeText.setVisibility(View.VISIBLE);
        }
    }
}
