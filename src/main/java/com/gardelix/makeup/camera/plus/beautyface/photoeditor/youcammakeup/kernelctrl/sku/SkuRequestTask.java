/*
 * Builds and runs one SKU metadata request, turning the server or cache answer into a Result that
 * holds only the SKUs still needing a download. fetch picks one of three sources from the config.
 * scheduleRequest then moves the stream to the caller's scheduler, retries the source and applies
 * processServerSkus and checkSkuStatus in that order. It folds any error into a failed Result,
 * which unwrapResult pairs with the account id. Both steps update SKU state through SkuManager2 as
 * side effects. The canceled flag, set by cancel from any thread, is read back through
 * isCancelled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public final class SkuRequestTask extends SkuDownloadCallback {
    /**
     * Every step of the flow reads this config, and the nested Builder is the only way to make
     * one.
     */
    final SkuRequestConfig setting;
    /**
     * volatile, so a cancel made on one thread is seen by isCancelled running on another.
     */
    private volatile boolean canceled;

    SkuRequestTask(@NonNull SkuRequestConfig setting) {
        this.setting = setting;
    }

    /**
     * Nothing runs until the returned Single is subscribed. A generic request without a category
     * list is the one case answered at once, as an already failed Result, without touching the
     * network.
     */
    public Single<Result<SkuBundle>> fetch(Scheduler scheduler) {
        if (setting.isGeneric && setting.response == null) {
            NullPointerException e = new NullPointerException();
            Log.report("SkuManager.RequestSkuTask", "requestSkuMetadataByStatus error", e);
            return Single.just(new Result<>(e));
        }

        ConsultationModeUnit.logInfo("SkuManager", "begine query sku metadata, isGeneric= " + setting.isGeneric +
                ", brandId=" + setting.brandId +
                ", setting.secretIds=" + setting.secretIds);

        // Generic requests go through GenericSkuFlow, with this task passed along. Otherwise
        // useNetworkCache false sends a plain metadata request, whose list becomes a result with
        // no ids and no cache flag. True sends a detail request, whose cache answer keeps its flag
        // and its ids.
        Single<SkuResults.SkuResult> requestForSkuList = setting.isGeneric ? GenericSkuFlow.fetchSkuResult(setting, this) :
                !setting.useNetworkCache ?
                        new NetworkRequests.SkuMetadataRequest(setting)
                                .withPriority(setting.priority)
                                .fetch()
                                .map(SkuRequestTask::toRequestResult) :
                        new NetworkRequests.SkuDetailRequest(setting)
                                .withPriority(setting.priority)
                                .fetch().map(SkuRequestTask::fromCacheResult);
        // The emitted Single never ends in onError, since scheduleRequest turns every failure into
        // a failed Result.
        return scheduleRequest(requestForSkuList, scheduler)
                .map(this::unwrapResult);
    }

    /** The same result as the cache strategy gave it: metadata, cache-reset flag and retired ids. */
    private static SkuResults.SkuResult fromCacheResult(SkuCacheStrategies.SkuResult result) {
        // The ids are passed on even when empty; processServerSkus only acts on a non-empty
        // collection.
        SkuResults.SkuResultBuilder builder = new SkuResults.SkuResultBuilder(result.metadata).setIds(result.ids);
        return result.cached ? builder.markCached().build() : builder.build();
    }

    private static SkuResults.SkuResult toRequestResult(Collection<SkuMetadata> skuMetadata) throws Exception {
        return new SkuResults.SkuResultBuilder(skuMetadata).build();
    }

    private Result<SkuBundle> unwrapResult(Result<Collection<SkuMetadata>> result) throws Exception {
        // A failed Result keeps its original Throwable. A successful one is wrapped with
        // setting.accountId, so the bundle's skus are exactly the outdated list that
        // checkSkuStatus returned.
        if (!result.isPresent()) {
            return new Result<>(result.getError());
        }
        return new Result<>(new SkuBundle(setting.accountId, result.get()));
    }

    @NonNull
    private Single<Result<Collection<SkuMetadata>>> scheduleRequest(@NonNull Single<SkuResults.SkuResult> requestForSkuList, @NonNull Scheduler scheduler) {
        // retry(2) sits before the maps, so only failures of the source request are resubscribed,
        // giving at most three attempts. An exception from processServerSkus or checkSkuStatus
        // skips the retries and goes straight to onErrorReturn, where Result::new picks the
        // Throwable constructor. observeOn comes first, so both maps run on the given scheduler.
        return requestForSkuList
                .observeOn(scheduler)
                .retry(2L)
                .map(this::processServerSkus)
                .map(this::checkSkuStatus)
                .onErrorReturn(Result::new);
    }

    private Collection<SkuMetadata> processServerSkus(SkuResults.SkuResult result) throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "get all sku metadata from server, check if need reset or mark delete");
        // The memory cache is reset before the retired ids are marked, and it is reset even when
        // the id list is empty. A result without the cached flag leaves the memory cache alone.
        if (result.cached) {
            ConsultationModeUnit.logInfo("SkuManager", "reset SkuManager data");
            SkuManager2.getInstance().resetMemoryCache();
        }
        if (!CollectionUtils.isEmpty(result.ids))
        {
            ConsultationModeUnit.logInfo("SkuManager", "mark retired sku as deleted");
            // The ids are copied into an ImmutableList before the update. A null or empty ids
            // collection skips this step.
            SkuManager2.updateSkuStatus(ImmutableList.copyOf(result.ids), setting.accountId);
        }
        ConsultationModeUnit.logInfo("SkuManager", "finish reset or mark delete, continue next flow");
        // The returned metadata may still be null or empty; checkSkuStatus turns that into a
        // TemplateNotFoundException.
        return result.metadata;
    }

    private Result<Collection<SkuMetadata>> checkSkuStatus(Collection<SkuMetadata> allSkus) throws Exception {
        // A null or empty list counts as not found whatever failOnNotFound says, so a server
        // answer with no SKUs always fails the request.
        if (CollectionUtils.isEmpty(allSkus)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("GetSkusResponse is null");
        }

        ConsultationModeUnit.logInfo("SkuManager", "begin check sku metadata status");

        Collection<Object> notFoundSkus = new LinkedList<>();
        Collection<SkuMetadata> upToDateSkus = new ArrayList<>();
        Collection<SkuMetadata> outdatedSkus = new ArrayList<>();

        // Sorts each SKU by status. Example: A is OK and up to date, B is OK but outdated, and C
        // is NOT_FOUND with failOnNotFound false. C's guid is logged, A's status is updated, and
        // the Result holds only [B]. A status with no case here drops the SKU without a trace.
        for (SkuMetadata skuMetadata : allSkus) {
            switch (skuMetadata.getStatus()) {
                case NOT_SUPPORT://sku级别
                    // One unsupported SKU aborts the whole request, even after others were sorted.
                    // The throw reaches onErrorReturn and becomes a failed Result.
                    throw new YMKNetworkAPI.TemplateNotSupportException(skuMetadata.toString());
                case NOT_FOUND:
                    notFoundSkus.add(skuMetadata.getGuid());
                    break;
                case OK:
                    // verifyStatus is passed through to decide freshness; create sets it to false
                    // for consultation requests.
                    if (SkuManager2.isUpToDate(skuMetadata, setting.verifyStatus))
                        upToDateSkus.add(skuMetadata);
                    else
                        outdatedSkus.add(skuMetadata);
                    break;
            }
        }

        ConsultationModeUnit.logInfo("SkuManager", "finish check sku metadata status");

        // Not-found SKUs are only logged unless failOnNotFound is set. In that case the whole
        // request fails with their guids, before any up-to-date status is updated.
        if (!notFoundSkus.isEmpty()) {
            Log.error("SkuManager.RequestSkuTask", "sku not found: " + notFoundSkus);
            if (setting.failOnNotFound) {
                throw new YMKNetworkAPI.TemplateNotFoundException(notFoundSkus.toString());
            }
        }

        // Up-to-date SKUs are not returned; only their guids go to updateSkuStatus for the
        // account.
        if (!CollectionUtils.isEmpty(upToDateSkus)) {
            SkuManager2.updateSkuStatus(
                    ImmutableList.copyOf(Collections2.transform(upToDateSkus, SkuMetadata::getGuid)),
                    setting.accountId);
        }
        ConsultationModeUnit.logInfo("SkuManager", "return sku metadata and wrap in Result");
        // This can be a successful Result with an empty list, when every SKU was up to date or not
        // found.
        return new Result<>(outdatedSkus);
    }

    @Override
    public boolean isCancelled() {
        // A generic request also reports cancelled while SkuManager2's genericSkuAllowed flag is
        // true. The flag is read on every call, so the answer can change after the task has
        // started.
        boolean ignoreGenericSkuDownload =
                setting.isGeneric
                && SkuManager2.getInstance().genericSkuAllowed.get();

        ConsultationModeUnit.logInfo("SkuManager", "check canceled=" + canceled + ", ignoreGenericSkuDownload=" + ignoreGenericSkuDownload);
        return canceled || ignoreGenericSkuDownload;
    }

    /**
     * The flag is never cleared, so a cancelled task stays cancelled. The steps in this class do
     * not read it directly; it is seen only through isCancelled.
     */
    public void cancel() {
        ConsultationModeUnit.logInfo("SkuManager", "cancel request sku metadata!", new NotAnError());
        this.canceled = true;
    }

    @NonNull
    static SkuRequestTask create(@NonNull CategoryListResponse consultationSKUs, String accountId, boolean forceRefresh, String locale) {
        SkuRequestConfig.Builder setting = new SkuRequestConfig.Builder()
                .setResponse(consultationSKUs)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .setGeneric(true)
                .setPreferCache(ConsultationModeUnit.shouldPreferCache())
                .setVerifyStatus(false)
                .setBrandId(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId())
                .setSecretIds(SkuManager2.getInstance().requestedGuids)
                .setAccountId(accountId)
                .setFailOnNotFound(true)
                .setForceRefresh(forceRefresh)
                .setLocale(locale);
        return new SkuRequestTask(setting.build());
    }

    /**
     * An immutable set of options read by fetch and the steps after it. The fields are copied one
     * to one from a Builder, and the Builder(SkuRequestConfig) constructor copies them back to
     * derive a changed config.
     */
    public static final class SkuRequestConfig {
        public final boolean isGeneric;
        public final boolean verifyStatus;
        public final boolean failOnNotFound;
        public final boolean allowPartial;
        public final boolean allowReset;
        public final boolean forceRefresh;
        public final boolean useNetworkCache;
        public final boolean preferCache;
        @NonNull
        public final String locale;
        @NonNull
        public final String brandId;
        @NonNull
        public final Collection<String> secretIds;
        @NonNull
        public final Collection<String> extraIds;
        @NonNull
        public final Collection<String> excludedIds;
        @Nullable
        public final CategoryListResponse response;
        @NonNull
        public final NetworkTaskManager.TaskPriority priority;
        @NonNull
        public final String requestType;
        /**
         * Given to updateSkuStatus and stored in SkuBundle. It has no default, so it is null
         * unless a setter gave it a value.
         */
        public final String accountId;

        private SkuRequestConfig(Builder builder) {
            this.response = builder.response;
            this.brandId = builder.brandId;
            this.secretIds = builder.secretIds;
            this.extraIds = builder.extraIds;
            this.excludedIds = builder.excludedIds;
            this.isGeneric = builder.isGeneric;
            this.verifyStatus = builder.verifyStatus;
            this.failOnNotFound = builder.failOnNotFound;
            this.allowPartial = builder.allowPartial;
            this.allowReset = builder.allowReset;
            this.priority = builder.priority;
            this.accountId = builder.accountId;
            this.forceRefresh = builder.forceRefresh;
            this.useNetworkCache = builder.useNetworkCache;
            this.preferCache = builder.preferCache;
            this.locale = builder.locale;
            this.requestType = builder.requestType;
            this.tag = builder.tag;
            this.retryOnFailure = builder.retryOnFailure;
            this.background = builder.background;
            this.wifiOnly = builder.wifiOnly;
            this.silent = builder.silent;
            this.serverType = builder.serverType;
        }

        /** The server's path segment the SKU requests go to; empty for the default one. */
        public final String serverType;

        public final String tag;
        public final boolean retryOnFailure;
        public final boolean background;
        public final boolean wifiOnly;
        public final boolean silent;

        /**
         * Defaults are failOnNotFound true, NORMAL priority, the "DOWNLOAD" request type, an empty
         * brandId and serverType, and empty id sets from Collections.emptySet(), which are
         * immutable, so adding to them throws UnsupportedOperationException. The setters store
         * what they are given without copying it.
         */
        public static final class Builder {
            @Nullable
            private CategoryListResponse response;
            private String brandId = "";
            @NonNull
            private Collection<String> secretIds = Collections.emptySet();
            @NonNull
            private Collection<String> extraIds = Collections.emptySet();
            @NonNull
            private Collection<String> excludedIds = Collections.emptySet();
            private boolean isGeneric;
            private boolean verifyStatus;
            private boolean failOnNotFound = true;
            private boolean allowPartial;
            private boolean allowReset;
            private String accountId;
            private boolean forceRefresh;
            private boolean useNetworkCache;
            private boolean preferCache;
            @NonNull
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            /**
             * The app locale is read once, when the Builder is created, not when build is called.
             */
            @NonNull
            private String locale = AppUtils.getLocale();
            @NonNull
            private String requestType = "DOWNLOAD";

            Builder() {
            }

            /**
             * Copies every field, including those declared further down, so a config can be
             * rebuilt with only some options changed.
             */
            Builder(SkuRequestConfig config) {
                this.response = config.response;
                this.brandId = config.brandId;
                this.secretIds = config.secretIds;
                this.extraIds = config.extraIds;
                this.excludedIds = config.excludedIds;
                this.isGeneric = config.isGeneric;
                this.verifyStatus = config.verifyStatus;
                this.failOnNotFound = config.failOnNotFound;
                this.allowPartial = config.allowPartial;
                this.allowReset = config.allowReset;
                this.priority = config.priority;
                this.accountId = config.accountId;
                this.forceRefresh = config.forceRefresh;
                this.useNetworkCache = config.useNetworkCache;
                this.preferCache = config.preferCache;
                this.locale = config.locale;
                this.requestType = config.requestType;
                this.tag = config.tag;
                this.retryOnFailure = config.retryOnFailure;
                this.background = config.background;
                this.wifiOnly = config.wifiOnly;
                this.silent = config.silent;
                this.serverType = config.serverType;
            }

            @NonNull
            Builder setResponse(@Nullable CategoryListResponse response) {
                this.response = response;
                return this;
            }

            @NonNull
            Builder setBrandId(@NonNull String brandId) {
                this.brandId = brandId;
                return this;
            }

            @NonNull
            Builder setSecretIds(@NonNull Collection<String> secretIds) {
                this.secretIds = secretIds;
                return this;
            }

            @NonNull
            Builder setExtraIds(@NonNull Collection<String> extraIds) {
                this.extraIds = extraIds;
                return this;
            }

            @NonNull
            Builder setExcludedIds(@NonNull Collection<String> excludedIds) {
                this.excludedIds = excludedIds;
                return this;
            }

            @NonNull
            Builder setGeneric(boolean generic) {
                isGeneric = generic;
                return this;
            }

            @NonNull
            Builder setVerifyStatus(boolean verifyStatus) {
                this.verifyStatus = verifyStatus;
                return this;
            }

            @NonNull
            Builder setFailOnNotFound(boolean failOnNotFound) {
                this.failOnNotFound = failOnNotFound;
                return this;
            }

            @NonNull
            Builder setAllowPartial(boolean allowPartial) {
                this.allowPartial = allowPartial;
                return this;
            }

            @NonNull
            Builder setPriority(@NonNull NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            @NonNull
            Builder setAllowReset(boolean allowReset) {
                this.allowReset = allowReset;
                return this;
            }

            @NonNull
            Builder setAccountId(String accountId) {
                this.accountId = accountId;
                return this;
            }

            Builder setForceRefresh(boolean forceRefresh) {
                this.forceRefresh = forceRefresh;
                return this;
            }

            Builder setUseNetworkCache(boolean useNetworkCache) {
                this.useNetworkCache = useNetworkCache;
                return this;
            }

            Builder setPreferCache(boolean preferCache) {
                this.preferCache = preferCache;
                return this;
            }

            Builder setLocale(@NonNull String locale) {
                this.locale = locale;
                return this;
            }

            public Builder setRequestType(@NonNull String requestType) {
                this.requestType = requestType;
                return this;
            }

            /** The SKUs asked for. */
            Builder guids(Collection<String> guids) {
                return setSecretIds(guids);
            }

            /** The SKUs a getSkusByGuids request sends as its "guids". */
            Builder queryGuids(Collection<String> guids) {
                return setExtraIds(guids);
            }

            /** SKUs the category list did not hold (kept with the request; the query sends queryGuids). */
            Builder fallbackGuids(Collection<String> guids) {
                // guids and fallbackGuids both write secretIds, so whichever is called last sets
                // the value.
                return setSecretIds(guids);
            }

            Builder priority(NetworkTaskManager.TaskPriority priority) {
                return setPriority(priority);
            }

            /** The task name is the account (consultation) the SKUs are stored for. */
            Builder taskName(String taskName) {
                return setAccountId(taskName);
            }

            Builder downloadTag(String downloadTag) {
                return setRequestType(downloadTag);
            }

            Builder tag(String tag) {
                this.tag = tag;
                return this;
            }

            Builder cacheEnabled(boolean cacheEnabled) {
                return setUseNetworkCache(cacheEnabled);
            }

            Builder retryOnFailure(boolean retryOnFailure) {
                this.retryOnFailure = retryOnFailure;
                return this;
            }

            Builder background(boolean background) {
                this.background = background;
                return this;
            }

            Builder wifiOnly(boolean wifiOnly) {
                this.wifiOnly = wifiOnly;
                return this;
            }

            Builder silent(boolean silent) {
                this.silent = silent;
                return this;
            }

            /** The locale of the quick-launch setting; an empty one keeps the app locale. */
            Builder requestSetting(String locale) {
                // TextUtils.isEmpty is true for null as well as for "", so either one keeps the
                // current locale.
                return TextUtils.isEmpty(locale) ? this : setLocale(locale);
            }

            private String serverType = "";

            Builder setServerType(String serverType) {
                // null is stored as "", so serverType is never null after this setter runs.
                this.serverType = serverType != null ? serverType : "";
                return this;
            }

            private String tag;
            private boolean retryOnFailure;
            private boolean background;
            private boolean wifiOnly;
            private boolean silent;

            @NonNull
            SkuRequestConfig build() {
                return new SkuRequestConfig(this);
            }
        }
    }

    /**
     * Holds the account id with the SKUs that checkSkuStatus found outdated; only unwrapResult
     * creates one.
     */
    static final class SkuBundle {
        final String accountId;
        final Collection<SkuMetadata> skus;

        private SkuBundle(String accountId, Collection<SkuMetadata> skus) {
            this.accountId = accountId;
            this.skus = skus;
        }
    }
}
