package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProfileResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.ymk.model.ProfileStore;

public class SessionUtils {
    public static void loadProfile() {
        // When the request fails, the stored profile is set to an empty string, so any earlier
        // profile data is cleared.
        io.reactivex.d.a_2<ProfileResponse> observer = new io.reactivex.d.a_2<ProfileResponse>() {
            @Override
            public void e_(ProfileResponse response) {
                ProfileStore.setData(response.getData());
            }

            @Override
            public void a(Throwable throwable) {
                ProfileStore.setData("");
            }
        };
        (new NetworkRequests.ProfileRequest()).toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).c(observer);
    }
}
