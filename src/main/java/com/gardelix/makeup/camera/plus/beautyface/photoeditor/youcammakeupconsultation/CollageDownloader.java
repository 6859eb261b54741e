/*
 * Handles collage templates for the current brand. downloadCollagePage turns a callback-based page
 * request into a Completable. updateCollageTemplates and checkCollageUpdates refresh the local
 * templates and decide whether a refresh is due. createCollageDownloadCount asks the server how
 * many collages apply. loadCollageTemplates and CollageDownloadBuilder read templates already
 * stored in CollageTemplateSource, the builder also narrowing them by the brand's or the store's
 * filter guids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class CollageDownloader {

    /**
     * Unlike the other methods here, the request starts when this method is called, not when the
     * Completable is subscribed. An empty brand id returns an error without starting any request.
     */
    public static io.reactivex.Completable downloadCollagePage(final ConsultationModeUnit.ConsultationCallback callback) {
        final String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logInfo("Test_Log", "download collage error, brand id is empty");
            return io.reactivex.Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // The request is started before anyone subscribes to the returned Completable, and a
        // ReplaySubject replays its terminal event, so a result that arrives before
        // subscription is still delivered.
        final ReplaySubject subject = ReplaySubject.create();
        ConsultationModeUnit.logInfo("Test_Log", "start download collage page");
        CollageTemplateRequest.requestCollagePage(SkuStyle.DEFAULT.getId(), "", brandId, new CollageDownloadCallback(subject, brandId), callback);
        // Completable.fromObservable ignores the brand id emitted by the callback. Only onComplete
        // or onError decides the outcome.
        return io.reactivex.Completable.fromObservable(subject)
                .doOnError((io.reactivex.functions.Consumer<Throwable>) e1 -> logCollageError(e1))
                .doFinally(() -> logCollageFinish());
    }

    private static void logCollageError(final Throwable e1) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download collage page failed", e1);
    }

    private static void logCollageFinish() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download collage page finish");
    }

    /**
     * Turns the one-shot download callback into terminal events on the subject. A success emits
     * the brand id and then completes; a failure emits an error.
     */
    private static final class CollageDownloadCallback implements CollageTemplateRequest.DownloadCallback {
        private final Subject<Object> subject;
        private final String brandId;

        private CollageDownloadCallback(final Subject<Object> subject, final String brandId) {
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onCollageDownloaded(final long styleId, final String packageId, final CollageTemplateRequest.CollageResult result) {
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Looking up stored templates by guid happens when the Single is subscribed. If nothing
     * matches, the exception becomes the Single's error instead of an empty list.
     */
    public static Single<List<CollageTemplateSource.CollageTemplate>> loadCollageTemplates(List<String> guids) {
        return Single.just(guids).map(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return loadTemplates((List<String>) o);
            }

            public List<CollageTemplateSource.CollageTemplate> loadTemplates(final List<String> guids)
                    throws Exception {
                List<CollageTemplateSource.CollageTemplate> collageTemplates = CollageTemplateSource.getInstance().findByGuids(guids);
                if (CollectionUtils.isEmpty(collageTemplates)) {
                    throw new RuntimeException("collages doesn't exists");
                }
                return collageTemplates;
            }
        });
    }

    /**
     * An empty brand id gives an error Completable, and no download is attempted.
     */
    public static io.reactivex.Completable updateCollageTemplates() {
        String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return io.reactivex.Completable.error(new RuntimeException("brand id should not be empty"));
        }
        return CollageTemplateSource.getInstance().downloadCollages(SkuStyle.DEFAULT.getId(), brandId);
    }

    /**
     * Only delegates to checkCollageUpdates, so both behave the same.
     */
    public static SingleSource<Boolean> checkCollageUpdate() {
        return checkCollageUpdates();
    }

    /**
     * The brand id is read when this method is called, but the comparison runs at subscription.
     * The result is true only when the brand's lastModified is strictly greater than the stored
     * value. For example, 200 against 150 gives true, and 150 against 150 gives false.
     */
    public static SingleSource<Boolean> checkCollageUpdates() {
        final long styleId = SkuStyle.DEFAULT.getId();
        final String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logInfo("Test_Log", "no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }
        ConsultationModeUnit.logInfo("Test_Log", "start check for collage update");
        return Single.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return checkLastModified();
            }

            public Boolean checkLastModified() throws Exception {
                ConsultationModeUnit.logInfo("Test_Log", "start check collage last modified");
                return ConsultationModeUnit.getCurrentBrand().getLastModified() > CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModified(styleId, "", brandId);
            }
        });
    }

    /**
     * When collages are supported and the brand lists collage ids, only those ids are requested;
     * otherwise the brand's collages are requested by brand id. The count is the size of the
     * returned collection, so three templates give 3. All brand values are read at subscription.
     */
    static Single<Integer> createCollageDownloadCount() {
        ConsultationModeUnit.logInfo("Test_Log", "Start create collage download count single");
        return Single.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return hasBrandCollages();
            }

            public Boolean hasBrandCollages() throws Exception {
                ConsultationModeUnit.logInfo("Test_Log", "Start check if brand has collages");
                return QuickLaunchSettings2.isCollageSupported() && !CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getCollageIds());
            }
        }).flatMap(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchCollages((Boolean) o);
            }

            public SingleSource<Collection<MakeupTemplate>> fetchCollages(boolean hasCollages)
                    throws Exception {
                String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
                if (hasCollages) {
                    ConsultationModeUnit.logInfo("Test_Log", "Start get collage metadata from collage id in setting");
                    return new CollageTemplateRequest.CollageGuidsRequest(ConsultationModeUnit.getCurrentBrand().getCollageIds(), brandId).execute();
                }
                ConsultationModeUnit.logInfo("Test_Log", "Start get collage metadata from brand Id");
                return new CollageTemplateRequest.BrandCollagesRequest(0, SkuStyle.DEFAULT.getId(), "", brandId).execute();
            }
        }).flatMap(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return countCollages((Collection<MakeupTemplate>) o);
            }

            public SingleSource<Integer> countCollages(final Collection<MakeupTemplate> collages)
                    throws Exception {
                ConsultationModeUnit.logInfo("Test_Log", "Return collage download count");
                return Single.just(collages.size());
            }
        });
    }

    /**
     * Each with call replaces the filter, so the last call wins. Without any with call, no filter
     * is set and every collage passes.
     */
    final public static class CollageDownloadBuilder {
        private io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> filter;

        public CollageDownloadBuilder withBrandCollages() {
            // An empty or missing guid list leaves the filter null, which lets every collage
            // through rather than none.
            filter = CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getFilterGuids()) ? null : new CollagePredicateFilter(ConsultationModeUnit.getCurrentBrand().getFilterGuids());
            return this;
        }

        public CollageDownloadBuilder withStoreCollages() {
            filter = CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getStoreFilterGuids()) ? null : new CollagePredicateFilter(ConsultationModeUnit.getCurrentBrand().getStoreFilterGuids());
            return this;
        }

        /**
         * The brand id is read when the pipeline is built, not when it is subscribed. If the
         * filter rejects every collage, the result is an empty list, not an error.
         */
        public Single<List<CollageTemplateSource.CollageTemplate>> buildCollagePipeline() {
            final CollageDownloadBuilder builder = this;
            return io.reactivex.Observable.just(ConsultationModeUnit.getCurrentBrand().getBrandId())
                    .flatMap(brandId -> queryCollages(brandId))
                    .filter((io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate>) template -> builder.filterCollage(template))
                    .toList();
        }

        /**
         * Throwing here, inside flatMap, turns an empty lookup into an error of the whole
         * pipeline.
         */
        private static io.reactivex.ObservableSource queryCollages(final String brandId) throws Exception {
            final List<CollageTemplateSource.CollageTemplate> collageTemplates
                    = CollageTemplateSource.getInstance().findCollagesByBrand(SkuStyle.DEFAULT.getId(), brandId);
            if (CollectionUtils.isEmpty(collageTemplates)) {
                throw new RuntimeException("collages doesn't exists");
            }
            return io.reactivex.Observable.fromIterable(collageTemplates);
        }

        // Without a filter every collage passes.
        private boolean filterCollage(final CollageTemplateSource.CollageTemplate template) throws Exception {
            return filter == null || filter.test(template);
        }
    }

    /**
     * Accepts a template when its guid is in the given collection, tested with the collection's
     * contains method through Guava's Predicates.in.
     */
    private static final class CollagePredicateFilter implements io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> {

        private final Predicate<String> guidMatcher;

        private CollagePredicateFilter(final Collection<String> guids) {
            this.guidMatcher = Predicates.in(guids);
        }

        @Override
        public boolean test(CollageTemplateSource.CollageTemplate template) throws Exception {
            return matchesGuid(template);
        }

        public boolean matchesGuid(final CollageTemplateSource.CollageTemplate template) throws Exception {
            return guidMatcher.apply(template.guid);
        }
    }
}
