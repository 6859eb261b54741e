/*
 * Lets a component hand RxJava subscriptions to a host that tracks and disposes them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import io.reactivex.disposables.Disposable;

public interface DisposableHost {

    void addDisposable(Disposable d);

    void removeDisposable(Disposable d);
}
