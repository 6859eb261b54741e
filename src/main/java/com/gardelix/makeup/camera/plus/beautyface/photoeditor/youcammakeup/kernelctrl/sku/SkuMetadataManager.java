/*
 * Stores SKU metadata in the local database, filters it by account and time, and keeps the caches
 * that sit beside it. Reads go through SkuMetadataDao, mostly inside DbUtility transactions.
 * updateAllSkuMetadata merges a fetched collection into stored rows and decides for each SKU
 * whether to insert it, update it, keep its previous record or mark it new. needsUpdate and
 * needsSkuTreeUpdate combine SKU_STATUS expiry, the stored template version and per-SKU
 * last-modified times. Two StringCache subclasses hold brand store settings and per-type SKU trees
 * in database-backed shared preferences, their GsonCacheProvider subclasses save fetched responses
 * into them, and clearAllSkuMetadata and clearAllCacheRightNow evict them together with the status
 * caches.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuStatus;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse.SkuRecord;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandStoreSettingRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask.SkuRequestConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDaos.BrandStoreSettingDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDaos.SkuMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.CacheConfig.CacheConfigBuilder;
import com.pf.common.cache.CacheConfig.LastModifiedCacheConfig;
import com.pf.common.cache.store.StringCache;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.SharedPrefsWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SkuMetadataManager {

    /**
     * The time is read once, before the transaction, so the validity check uses a single instant.
     * Returns null when no readable database is available; otherwise returns whatever queryValid
     * finds for this guid and account.
     */
    public static SkuMetadata getValidSkuMetadata(String skuGuid, String accountId) {
        Checks.checkNotNull(skuGuid);
        long currentTimeMillis = System.currentTimeMillis();
        SQLiteDatabase readableDatabase = YmkDatabase.readableDatabase();
        if (readableDatabase == null) {
            return null;
        }
        return DbUtility.runInTransaction(readableDatabase, () -> queryValidSkuMetadata(readableDatabase, skuGuid, currentTimeMillis, accountId), YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    private static SkuMetadata queryValidSkuMetadata(SQLiteDatabase database, String skuGuid, long time, String accountId) throws Exception {
        return SkuMetadataDao.queryValid(database, skuGuid, time, accountId);
    }

    /**
     * All keys share one timestamp. The boolean passed to queryValidList is true while exclusive
     * mode or video consultation is active. A SKU returned for two keys is added twice, because
     * results are appended without removing duplicates, and an empty iterable gives an empty list.
     */
    public static Collection<SkuMetadata> getValidSkuMetadataList(Iterable<String> iterable, String accountId) {
        long currentTimeMillis = System.currentTimeMillis();
        Collection arrayList = new ArrayList();
        for (String key : iterable) {
            // Each row is wrapped in a new SkuMetadata built by copyOf, so the caller gets
            // instances separate from the ones the DAO returned.
            arrayList.addAll(Collections2.transform(SkuMetadataDao.queryValidList(YmkDatabase.readableDatabase(), key, currentTimeMillis, ExclusiveModeUnit.isActive() || VideoConsultationUtility.isVideoConsultation(), accountId), skuMetadata ->  copyOf(skuMetadata)));
        }
        return arrayList;
    }

    /** The valid skus of the given types stored under one language key. */
    public static Collection<SkuMetadata> getSkuMetadata(Iterable<String> types, String language) {
        // The language argument is passed as the accountId, so rows are matched against the
        // language string as if it were an account.
        return getValidSkuMetadataList(types, language);
    }

    /** The guid the sku category list knows a brand's store by: the brand id, which is the brand guid. */
    public static String getBrandGuid(String brandId, String storeId) {
        // storeId is ignored, so getBrandGuid("b1", "s2") returns "b1".
        return brandId;
    }

    /** The brand guid of a brand's sub type (store), as SkuManager2.setCurrentBrand takes it. */
    public static String createBrandInfo(String brandGuid, String subType) {
        // subType goes in as storeId and therefore has no effect on the result.
        return getBrandGuid(brandGuid, subType);
    }

    private static SkuMetadata copyOf(SkuMetadata skuMetadata) {
        Checks.checkNotNull(skuMetadata);
        return new SkuMetadata(skuMetadata);
    }

    /**
     * Each guid gets its own lookup and transaction. Misses are added as null elements, so the
     * result is as long as the input: three guids with one unknown give three entries, one of them
     * null.
     */
    static Collection<SkuMetadata> getValidSkuMetadataForGuids(Iterable<String> iterable, String accountId) {
        Collection<SkuMetadata> arrayList = new ArrayList();
        for (String skuGuid : iterable) {
            arrayList.add(getValidSkuMetadata(skuGuid, accountId));
        }
        return arrayList;
    }

    static Collection<String> querySkuGuids(String key) {
        return SkuMetadataDao.queryGuids(YmkDatabase.readableDatabase(), key);
    }

    /** True when the keys hold the default (non-consultation) key. */
    static boolean containsDefault(java.util.Collection<String> keys) {
        return keys.contains(com.pf.common.utility.IdNormalizer.getDefault());
    }

    /**
     * Returns false without touching any cache when no writable database is available.
     */
    static boolean clearAllSkuMetadata() {
        SQLiteDatabase writableDatabase = YmkDatabase.writableDatabase();
        if (writableDatabase == null) {
            return false;
        }
        Boolean deleted = DbUtility.runInTransaction(writableDatabase, () -> deleteAllSkuMetadata(writableDatabase), YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);
        // The caches are evicted only after a successful delete, so no tree, status or
        // brand-setting entry remains for rows that were removed. A failed delete leaves the
        // caches untouched.
        if (deleted.booleanValue()) {
            SkuTreeCache.evictAllCache();
            CacheKeys.SKU_STATUS.clear();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKeys();
            BrandStoreSettingCache.evictAllCache();
        }
        return deleted.booleanValue();
    }

    private static Boolean deleteAllSkuMetadata(SQLiteDatabase database) throws Exception {
        return SkuMetadataDao.deleteAll(database);
    }

    static void saveSkuStatus(CategoryListResponse categoryListResponse) {
        try {
            // The array is stored under SKU_STATUS_ARRAY, the same key parseSkuStatusList reads
            // when isSkuStatusChanged compares statuses.
            CacheKeys.SKU_STATUS.set(new JSONObject().put("SKU_STATUS_ARRAY", categoryListResponse.getSkuStatusArray()));
            CacheKeys.SKU_STATUS.save();
        } catch (Throwable th) {
        }
    }

    static void saveBrandSkuStatusModifiedDate(CategoryListResponse categoryListResponse) {
        // In consultation mode, isSkuStatusChanged compares later responses against this date.
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setModifiedDate(categoryListResponse.getLastModified());
    }

    /**
     * The whole merge runs in one write transaction. The template version is stored afterwards,
     * which stops needsUpdate reporting a version change, and it is stored even when the loop
     * ended early because of shouldStopUpdate.
     */
    static void updateAllSkuMetadata(Collection<SkuMetadataWrapper> collection, Iterable<String> iterable, SkuRequestConfig skuRequestConfig) {
        Checks.checkNotNull(collection);
        DbUtility.runInTransactionVoid(YmkDatabase.writableDatabase(), 
            () -> {
                doUpdateAllSkuMetadata(iterable, collection, skuRequestConfig);
            }, YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);
        PreferenceHelper.setSkuTemplateVersion(TemplateUtils.TEMPLATE_VERSION);
    }

    /**
     * iterable holds guids already known to be new. It is copied into a mutable list so that guids
     * found in this pass can be appended and written in one updateNewItems call at the end. The
     * same connection serves both lookups and writes.
     */
    private static void doUpdateAllSkuMetadata(Iterable iterable, Collection collection, SkuRequestConfig skuRequestConfig) {
        SQLiteDatabase readableDatabase = YmkDatabase.readableDatabase();
        List newArrayList = Lists.newArrayList(iterable);
        for (SkuMetadataWrapper skuMetadataWrapper : (Collection<SkuMetadataWrapper>) collection) {
            // Checked before each record. When it returns true for the request locale the loop
            // ends, but the new-item write after the loop still runs for the guids collected so
            // far.
            if (SkuManager2.shouldStopUpdate((CharSequence) skuRequestConfig.locale)) {
                break;
            }
            SkuMetadata skuMetadata;
            SkuMetadata metadata = skuMetadataWrapper.getMetadata();
            SkuMetadataWrapper storedWrapper = SkuMetadataDao.queryWrapper(readableDatabase, metadata.getSkuGuid(), skuRequestConfig.accountId);
            if (storedWrapper != null) {
                skuMetadata = storedWrapper.getMetadata();
            } else {
                skuMetadata = null;
            }
            // Only the first matching branch runs. With no stored row, the record is inserted with
            // the request type as its source. A different lastModified, a re-enabled SKU or a
            // source newly set to DOWNLOAD each lead to an update. Otherwise nothing is written.
            if (skuMetadata == null) {
                SkuMetadataDao.insert(readableDatabase, metadata, skuRequestConfig.accountId, skuMetadataWrapper.getJson(), skuRequestConfig.requestType);
            } else if (skuMetadata.getLastModified() != metadata.getLastModified()) {
                String sourceType = skuMetadata.getSourceType();
                if (!TextUtils.equals("DOWNLOAD", sourceType)) {
                    sourceType = skuRequestConfig.requestType;
                }
                SkuMetadataDao.update(readableDatabase, metadata, skuRequestConfig.accountId, skuMetadataWrapper.getJson(), sourceType);
                // Called with the old metadata and JSON after the row already holds the new
                // version. It saves only when no entry exists for the guid, so the first previous
                // version survives: with edits v1 to v2 to v3, v1 is kept and v2 is not saved.
                keepPreviousMetadata(skuMetadata, skuRequestConfig.accountId, storedWrapper.getJson());
                // Receives the replaced metadata, not the new one, so it works against the version
                // that was just overwritten.
                SkuDownloader.deleteInvalid(skuMetadata, skuRequestConfig.accountId);
            } else if (!skuMetadata.isEnabled() && metadata.isEnabled()) {
                String sourceType = skuMetadata.getSourceType();
                if (!TextUtils.equals("DOWNLOAD", sourceType)) {
                    sourceType = skuRequestConfig.requestType;
                }
                SkuMetadataDao.update(readableDatabase, metadata, skuRequestConfig.accountId, skuMetadataWrapper.getJson(), sourceType);
            } else if (!TextUtils.equals("DOWNLOAD", skuMetadata.getSourceType()) && TextUtils.equals("DOWNLOAD", metadata.getSourceType())) {
                SkuMetadataDao.update(readableDatabase, metadata, skuRequestConfig.accountId, skuMetadataWrapper.getJson(), metadata.getSourceType());
            }
            // New-item flags are skipped entirely in consultation mode. setNewItem changes only
            // the in-memory object after its insert or update, so the database learns of the flag
            // only through updateNewItems below.
            if (!QuickLaunchSettings2.isConsultationModeEnabled()) {
                if (newArrayList.contains(metadata.getSkuGuid())) {
                    metadata.setNewItem(true);
                } else if (metadata.hasNewFlag()) {
                    metadata.setNewItem(true);
                    newArrayList.add(metadata.getSkuGuid());
                }
            }
        }
        // The list can still contain incoming guids that were not in the collection; they are
        // written as new items too.
        if (!CollectionUtils.isEmpty(newArrayList) && !QuickLaunchSettings2.isConsultationModeEnabled()) {
            SkuMetadataDao.updateNewItems(readableDatabase, newArrayList);
        }
    }

    private static void keepPreviousMetadata(SkuMetadata skuMetadata, String accountId, JSONObject jsonObject) {
        // Looks the entry up on the readable connection and saves on the writable one, keyed by
        // SKU guid and account.
        if (BrandStoreSettingDao.find(YmkDatabase.readableDatabase(), skuMetadata.getSkuGuid(), accountId) == null) {
            BrandStoreSettingDao.save(YmkDatabase.writableDatabase(), skuMetadata, accountId, jsonObject);
        }
    }

    static boolean needsUpdate() {
        // A missing stored version reads as 0.0F, so it counts as changed unless TEMPLATE_VERSION
        // itself is 0.
        if (isSkuStatusExpired() || isTemplateVersionChanged(PreferenceHelper.getSkuTemplateVersion(0.0F))) {
            return true;
        }
        return false;
    }

    static boolean needsSkuTreeUpdate(Iterable<SkuRecord> iterable, String accountId) {
        // Evaluation stops at the first true term, so the per-record database lookups in
        // hasChangedSku run only when needsUpdate is false. An active quick-launch consultation
        // preview always forces an update.
        return needsUpdate() || hasChangedSku(iterable, accountId) || isQuickLaunchConsultation();
    }

    /**
     * Stops at the first record that has no valid stored row or whose lastModified differs. For
     * example, a record with 200 against a stored 100 returns true. An empty iterable returns
     * false. Each lookup runs its own transaction.
     */
    private static boolean hasChangedSku(Iterable<SkuRecord> iterable, String accountId) {
        for (SkuRecord skuRecord : iterable) {
            SkuMetadata metadata = getValidSkuMetadata(skuRecord.getSkuGuid(), accountId);
            if (metadata == null || metadata.getLastModified() != skuRecord.getLastModified()) {
                return true;
            }
        }
        return false;
    }

    /** True when the SKU language last stored differs from every one of the given. */
    static boolean isLanguageChanged(Collection<String> accountIds) {
        // Compares against the stored SKU account id. An empty collection always gives true.
        return !accountIds.contains(PreferenceHelper.getSkuAccountId());
    }

    static boolean matchesFileObj(Collection<String> collection) {
        // The FileObj compared here is the one saveFileObj last wrote to preferences.
        return PreferenceHelper.getSkuFileObj().matches(collection);
    }

    static void saveFileObj(FileObj fileObj) {
        PreferenceHelper.setSkuFileObj(fileObj);
    }

    public static FileObj getFileObj() {
        return PreferenceHelper.getSkuFileObj();
    }

    private static boolean isTemplateVersionChanged(float lastPromptedVersion) {
        // The floats are compared exactly. This works because updateAllSkuMetadata stores
        // TEMPLATE_VERSION itself, so the two match right after an update.
        return TemplateUtils.TEMPLATE_VERSION != lastPromptedVersion;
    }

    static boolean isQuickLaunchConsultation() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && ConsultationModeUnit.getPreviewMode();
    }

    private static boolean isSkuStatusExpired() {
        return CacheKeys.SKU_STATUS.isExpired();
    }

    /**
     * Unlike clearAllSkuMetadata, this leaves the database rows alone and uses the immediate
     * eviction variants.
     */
    static void clearAllCacheRightNow() {
        CacheKeys.SKU_STATUS.clear();
        SkuTreeCache.evictAllCacheRightNow();
        BrandStoreSettingCache.evictAllCacheRightNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKeys();
    }

    /**
     * Any failure gives null, including a missing key or a null object, whose NullPointerException
     * is caught here. isSkuStatusChanged treats null as changed.
     */
    private static List<SkuStatus> parseSkuStatusList(JSONObject jsonObject) {
        try {
            return CategoryListResponse.parseSkuStatusArray(jsonObject.getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An unreadable cache or a missing response list counts as changed. Otherwise a status
     * difference for this type counts as changed. Failing that, in consultation mode, a response
     * newer than the stored brand status date counts as changed: a stored 100 against a response
     * of 150 gives true, and 100 against 100 gives false.
     */
    private static boolean isSkuStatusChanged(CategoryListResponse categoryListResponse, CharSequence type) {
        List cachedList = parseSkuStatusList(CacheKeys.SKU_STATUS.getJson());
        List<SkuStatus> responseList = categoryListResponse.getSkuStatusList();
        if (cachedList == null || responseList == null) {
            return true;
        }
        if (isDifferent(findSkuStatus(cachedList, type), findSkuStatus(responseList, type))) {
            return true;
        }
        if (!QuickLaunchSettings2.isConsultationModeEnabled() || categoryListResponse.getLastModified() <= ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate()) {
            return false;
        }
        return true;
    }

    private static boolean isDifferent(SkuStatus skuStatus, SkuStatus otherStatus) {
        // Two nulls are the same; one null against a present status is different; two present
        // statuses differ when getStatus returns unequal results.
        return (skuStatus != null || otherStatus != null) && (skuStatus == null || otherStatus == null || skuStatus.getStatus() != otherStatus.getStatus());
    }

    /**
     * Returns the first status whose type matches, or null when none does. TextUtils.equals lets a
     * null type match a null type.
     */
    private static SkuStatus findSkuStatus(Iterable<SkuStatus> iterable, CharSequence type) {
        for (SkuStatus skuStatus : iterable) {
            if (TextUtils.equals(skuStatus.getType(), type)) {
                return skuStatus;
            }
        }
        return null;
    }

    /**
     * Never returns null. A cache miss or an empty stored string yields a new, empty
     * BrandStoreSetting. Each call builds a fresh cache object keyed by brand and locale.
     */
    public static BrandStoreSetting getBrandStoreSetting(String brandId, String locale) {
        BrandStoreSetting brandStoreSetting = new BrandStoreSettingCache(brandId, locale).getSetting();
        return brandStoreSetting == null ? new BrandStoreSetting() : brandStoreSetting;
    }

    /**
     * Holds one entry per brand and locale, all in a single preferences store, so evicting that
     * store removes every brand's setting at once.
     */
    public static class BrandStoreSettingCache extends StringCache {
        private final String brandId;
        private final String locale;

        static void evictAllCache() {
            doEvictAllCache();
        }

        static void evictAllCacheRightNow() {
            doEvictAllCacheRightNow();
        }

        BrandStoreSettingCache(String brandId, String locale) {
            this.brandId = brandId;
            this.locale = locale;
        }

        @Override
        protected CacheConfig createConfig() {
            // For brand "b1" and locale "en" the key is GetBrandStoreSettingCacheProvider_b1_en. A
            // null part appears as the text "null", because it is joined by string concatenation.
            return buildConfig("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "GetBrandStoreSettingCacheProvider_" + brandId + "_" + locale);
        }

        @Override
        public void put(String value) {
            super.put(value);
        }

        private static CacheConfig buildConfig(String prefsName, String key) {
            return new CacheConfigBuilder(new SharedPrefsWrapper(DatabaseSharedPreferences.create(prefsName)), key).build();
        }

        private static void doEvictAllCache() {
            try {
                // The config built with an empty key is used only to reach the store for evictAll.
                // Failures are logged, not thrown, so clearAllSkuMetadata still returns its delete
                // result.
                buildConfig("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAll();
            } catch (Throwable th) {
                ConsultationLogger.logInfo("GetBrandStoreSettingCacheProvider", "evictAllCache failed", th);
            }
        }

        private static void doEvictAllCacheRightNow() {
            try {
                buildConfig("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAllNow();
            } catch (Throwable th) {
                ConsultationLogger.logInfo("GetBrandStoreSettingCacheProvider", "evictAllCacheRightNow failed", th);
            }
        }

        /**
         * A null or empty stored value returns null before the converter is called, and
         * getBrandStoreSetting turns that null into an empty setting.
         */
        BrandStoreSetting getSetting() {
            String value = get();
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            return (BrandStoreSetting) BrandStoreSettingRequest.converter().convert(value);
        }
    }

    /**
     * Each fetched setting is saved to its cache before it is returned, so later
     * getBrandStoreSetting calls with the same brand and locale can read it.
     */
    public static class BrandStoreSettingProvider extends CacheProviders.GsonCacheProvider<BrandStoreSetting, BrandStoreSetting> {
        BrandStoreSettingProvider(Gson gson, TypeToken<BrandStoreSetting> typeToken, StringCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public BrandStoreSetting onFetched(BrandStoreSetting brandStoreSetting) {
            saveToCache(brandStoreSetting);
            return brandStoreSetting;
        }

        /**
         * The cache is keyed by the same brand and locale that getBrandStoreSetting uses, which is
         * how the two meet.
         */
        public static BrandStoreSettingProvider create(String brandId, String locale) {
            return new BrandStoreSettingProvider(GsonBaseResponse.gson, new TypeToken<BrandStoreSetting>() {
            }, new BrandStoreSettingCache(brandId, locale));
        }
    }

    /**
     * Keeps one preferences store per type key and one entry per brand and account inside it. The
     * held response decides staleness through isSkuStatusChanged.
     */
    static class SkuTreeCache extends StringCache {
        private final CategoryListResponse response;
        private final String key;
        private final SkuRequestConfig config;

        static void evictAllCache() {
            doEvictAllCache();
        }

        static void evictAllCacheRightNow() {
            doEvictAllCacheRightNow();
        }

        private SkuTreeCache(CategoryListResponse categoryListResponse, String key, SkuRequestConfig skuRequestConfig) {
            response = categoryListResponse;
            this.key = key;
            config = skuRequestConfig;
        }

        @Override
        protected CacheConfig createConfig() {
            SkuTreeCache skuTreeCache = this;
            // Entries expire after one day. The last-modified factory also makes an entry stale
            // whenever the held response shows a status change for this type.
            return new CacheConfigBuilder(prefs("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + key), cacheKey(config.brandId, config.accountId)).setExpiration(1, TimeUnit.DAYS).setLastModifiedConfigFactory((sharedPrefsWrapper, name) -> skuTreeCache.lastModifiedConfig(sharedPrefsWrapper, name)).build();
        }

        private LastModifiedCacheConfig lastModifiedConfig(SharedPrefsWrapper sharedPrefsWrapper, String name) {
            // The marker is stored under the entry name plus "_last_modified".
            return new LastModifiedCacheConfig(sharedPrefsWrapper, name + "_last_modified") {
                // Stale when there is no response or the SKU status of this type has changed
                @Override
                protected boolean isOutdated() {
                    return SkuTreeCache.this.response == null || SkuMetadataManager.isSkuStatusChanged(SkuTreeCache.this.response, SkuTreeCache.this.key);
                }

                // Left empty, so no marker is written and freshness comes only from isOutdated and
                // the one-day expiry.
                @Override
                protected void markUpdated() {
                }
            };
        }

        private static SharedPrefsWrapper prefs(String prefsName) {
            return new SharedPrefsWrapper(DatabaseSharedPreferences.create(prefsName));
        }

        private static String cacheKey(String brandId, String accountId) {
            // Null parts are skipped: brand "b1" with a null account gives
            // GetSkuTreeByTypeCacheProvider_b1, and with account "a" it gives
            // GetSkuTreeByTypeCacheProvider_b1_a.
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", brandId, accountId);
        }

        /**
         * Clears only the stores whose type names SkuManager2.getFeatureTypeNames returns. apply
         * writes in the background, and a failure partway through the loop leaves the later types
         * uncleared.
         */
        private static void doEvictAllCache() {
            try {
                for (String typeName : SkuManager2.getFeatureTypeNames()) {
                    prefs("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + typeName).edit().clear().apply();
                }
            } catch (Throwable th) {
                ConsultationLogger.logInfo("GetSkuTreeByTypeCacheProvider", "evictAllCache failed", th);
            }
        }

        /**
         * Same loop as doEvictAllCache, but uses clearNow instead of a background apply.
         */
        private static void doEvictAllCacheRightNow() {
            try {
                for (String typeName : SkuManager2.getFeatureTypeNames()) {
                    prefs("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + typeName).clearNow();
                }
            } catch (Throwable th) {
                ConsultationLogger.logInfo("GetSkuTreeByTypeCacheProvider", "evictAllCacheRightNow failed", th);
            }
        }
    }

    /**
     * Saves each fetched tree into its SkuTreeCache before returning it.
     */
    static class SkuTreeProvider extends CacheProviders.GsonCacheProvider<SkuListResponse, SkuListResponse> {
        SkuTreeProvider(StringCache cache) {
            super(GsonBaseResponse.gson, new TypeToken<SkuListResponse>() {
            }, cache);
        }

        @Override
        public SkuListResponse onFetched(SkuListResponse skuListResponse) {
            saveToCache(skuListResponse);
            return skuListResponse;
        }

        /**
         * The category response passed here is what the cache compares against the stored SKU
         * status to decide whether its entry is stale.
         */
        static SkuTreeProvider create(CategoryListResponse categoryListResponse, String key, SkuRequestConfig skuRequestConfig) {
            return new SkuTreeProvider(new SkuTreeCache(categoryListResponse, key, skuRequestConfig));
        }
    }

}
