/*
 * Tells whether any brand store setting has been stored by opening the named preference store and
 * testing whether it holds any entry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.setting;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.DatabaseSharedPreferences;

/** Brand store settings are kept in the preference store of SkuMetadataManager.BrandStoreSettingCache. */
public final class BrandStoreSettingDao {

    private static final String PREFS_NAME = "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider";

    private BrandStoreSettingDao() {
    }

    /** True when at least one brand store setting has been saved. */
    public static boolean hasSettings(SQLiteDatabase database) {
        // A null database gives false without opening the store. Otherwise only the preference
        // store is read, not the database.
        return database != null && !DatabaseSharedPreferences.create(PREFS_NAME).getAll().isEmpty();
    }
}
