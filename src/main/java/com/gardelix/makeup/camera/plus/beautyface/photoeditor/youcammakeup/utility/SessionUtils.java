/*
 * Keeps the stored profile data filled from a profile request, fetching only when the store holds
 * nothing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FeedResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.ymk.model.ProfileStore;

public class SessionUtils {
    /** Loads the engine profile when none is stored yet (a camera page starts). */
    public static void init() {
        if (android.text.TextUtils.isEmpty(ProfileStore.getData())) {
            loadProfile();
        }
    }

    public static void loadProfile() {
        io.reactivex.observers.DisposableSingleObserver<FeedResponse> observer = new io.reactivex.observers.DisposableSingleObserver<FeedResponse>() {
            @Override
            public void onSuccess(FeedResponse response) {
                // The "data" field is stored as a string. A missing JSON body or field stores an
                // empty string, so the next init call fetches again.
                ProfileStore.setData(response.getJson() != null ? response.getJson().optString("data", "") : "");
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors also store an empty string, which leaves init free to retry later.
                ProfileStore.setData("");
            }
        };
        (new NetworkRequests.ProfileRequest()).fetch().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(observer);
    }
}
