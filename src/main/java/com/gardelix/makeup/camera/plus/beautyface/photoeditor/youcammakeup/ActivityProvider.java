/*
 * Exposes the host's Activity to subscribers as an RxJava Observable.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;

public interface ActivityProvider {

    io.reactivex.Observable<Activity> observeActivity();
}
