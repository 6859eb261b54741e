/*
 * Downloads, deletes and counts launcher banners for the current brand, wrapping a listener-based
 * banner request in RxJava types. downloadBanners starts the request at once and feeds the
 * listener's outcome into a replayed subject. The caller gets a Completable that completes on
 * success and errors on failure, with logging on both paths. The unit callback's onConfirmed can
 * fire from the listener's onReady and again when the returned Completable completes. Both
 * download and delete refuse to work when the settings hold no brand id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.Objects;

public final class BannerUnit {

    /**
     * With an empty brand id, returns an already failed Completable and never starts the request.
     */
    public static Completable downloadBanners(ConsultationModeUnit.ConsultationCallback unitCallback) {
        ConsultationModeUnit.logInfo("Test_Log", "start download banner");
        if (TextUtils.isEmpty(ConsultationModeUnit.getSettings().getBrandId())) {
            ConsultationModeUnit.logInfo("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }
        // Serialized so that onError and onComplete calls coming from several threads reach the
        // replay subject one at a time.
        final Subject<Integer> subject = ReplaySubject.<Integer>create().toSerialized();
        // The request starts here, before anyone subscribes. A failure or finish signalled before
        // subscription is replayed to late subscribers of this ReplaySubject.
        LauncherBannerRequest.fetch(null, new BannerRequestListener(subject, unitCallback), LauncherBannerRequest.ShowCallback.NO_OP);
        // doFinally logs once after completion, after error, or when the subscriber disposes.
        return Completable.fromObservable(subject).doOnComplete(unitCallback::onConfirmed).doOnError((Consumer<Throwable>) e1 -> logBannerError(e1)).doFinally(() -> logBannerFinish());
    }

    private static void logBannerError(Throwable t) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download banner failed", t);
    }

    private static void logBannerFinish() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download banner finish");
    }

    /**
     * The stored banners are cleared only when the returned Completable is subscribed, not when
     * this method is called.
     */
    public static Completable deleteBanners() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getSettings().getBrandId())) {
            return Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.clearBanners();
            }
        });
    }

    static Single<Integer> getBannerCount() {
        // The count is computed on the io scheduler, so callers may subscribe from the main
        // thread.
        return LauncherBannerRequest.getBannerCount().subscribeOn(Schedulers.io());
    }

    /**
     * Bridges the request callbacks to Rx. onError and onSuccess end the subject, while onReady
     * only notifies the unit callback and leaves the subject open.
     */
    private static final class BannerRequestListener implements LauncherBannerRequest.BannerCallback {
        private final ConsultationModeUnit.ConsultationCallback unitCallback;
        private final Subject<Integer> subject;

        private BannerRequestListener(Subject<Integer> subject, ConsultationModeUnit.ConsultationCallback unitCallback) {
            this.subject = Objects.requireNonNull(subject);
            this.unitCallback = Objects.requireNonNull(unitCallback);
        }

        @Override
        public void onError(Throwable e) {
            this.subject.onError(e);
        }

        @Override
        public void onReady() {
            this.unitCallback.onConfirmed();
        }

        @Override
        public void onSuccess() {
            this.subject.onComplete();
        }
    }
}
