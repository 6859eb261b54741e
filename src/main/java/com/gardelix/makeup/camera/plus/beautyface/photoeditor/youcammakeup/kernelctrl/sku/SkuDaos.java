/*
 * Static helpers over the sku tables of one SQLiteDatabase; the tables are created once per
 * database object, on first use. Reads go through queryMetadata, which builds each SkuMetadata
 * from the Json and SourceType columns plus the Deleted and IsNew flags when the table has them. A
 * null account id is stored and queried as the empty string. SkuMetadataDao writes the current
 * metadata; BrandStoreSettingDao keeps at most one previous metadata row per guid and account.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The sku tables of the makeup database. Rows are keyed by sku guid and account id (the
 * consultation or language key the sku was requested for).
 * <ul>
 * <li>SkuMetadata: the current metadata of each sku, with its deleted and new flags.</li>
 * <li>SkuBrandStoreSetting: the previous metadata of a sku whose downloaded files still follow it.</li>
 * </ul>
 */
public final class SkuDaos {
    private static final String TAG = "SkuDaos";

    static final String METADATA_TABLE = "SkuMetadata";
    static final String PREVIOUS_TABLE = "SkuBrandStoreSetting";

    /**
     * Records which database objects already ran the CREATE statements. The weak keys let a
     * database object that is no longer used be collected.
     */
    private static final Set<SQLiteDatabase> prepared = Collections.newSetFromMap(new WeakHashMap<>());

    private SkuDaos() {
    }

    /**
     * synchronized guards the set, which is not thread-safe, and makes the check and the add one
     * step per database.
     */
    private static synchronized void ensureTables(SQLiteDatabase db) {
        if (prepared.contains(db)) {
            return;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + METADATA_TABLE + " (GUID TEXT, AccountId TEXT, Type TEXT,"
                + " SourceType TEXT, StartDate INTEGER, EndDate INTEGER, Enabled INTEGER DEFAULT 1,"
                + " Deleted INTEGER DEFAULT 0, IsNew INTEGER DEFAULT 0, Json TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PREVIOUS_TABLE + " (GUID TEXT, AccountId TEXT, SourceType TEXT, Json TEXT)");
        prepared.add(db);
    }

    private static String key(String accountId) {
        return accountId != null ? accountId : "";
    }

    /**
     * A count of 3 gives "GUID IN (?,?,?)"; the callers return early on empty collections, so a
     * count of 0 is never built.
     */
    private static String inClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    private static JSONObject withSourceType(JSONObject json, String sourceType) {
        try {
            // The toString round trip builds a separate object, so the caller's JSON is left
            // unchanged. A null sourceType keeps whatever the JSON already holds, and a parse
            // error is rethrown unchecked.
            JSONObject copy = new JSONObject(json.toString());
            if (sourceType != null) {
                copy.put("sourceType", sourceType);
            }
            return copy;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuMetadata readMetadata(Cursor c) {
        try {
            // Json and SourceType must exist, or getColumnIndexOrThrow throws. Deleted and IsNew
            // are optional: the previous-metadata table has neither, so its rows keep the flags
            // parsed from the JSON.
            SkuMetadata metadata = new SkuMetadata(new JSONObject(c.getString(c.getColumnIndexOrThrow("Json"))),
                    c.getString(c.getColumnIndexOrThrow("SourceType")));
            int deleted = c.getColumnIndex("Deleted");
            if (deleted >= 0) {
                metadata.setDeleted(c.getInt(deleted) != 0);
            }
            int isNew = c.getColumnIndex("IsNew");
            if (isNew >= 0) {
                metadata.setNewItem(c.getInt(isNew) != 0);
            }
            return metadata;
        } catch (JSONException e) {
            Log.error(TAG, "bad sku json", e);
            return null;
        }
    }

    private static List<SkuMetadata> queryMetadata(SQLiteDatabase db, String table, String selection, String[] args) {
        List<SkuMetadata> out = new ArrayList<>();
        ensureTables(db);
        Cursor c = null;
        try {
            // Rows come back in rowid order, so get returns the oldest matching row when a guid
            // and account appear more than once.
            c = db.query(table, null, selection, args, null, null, "rowid");
            while (c.moveToNext()) {
                SkuMetadata metadata = readMetadata(c);
                if (metadata != null) {
                    out.add(metadata);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    private static List<String> queryStrings(SQLiteDatabase db, String column, String selection, String[] args) {
        List<String> out = new ArrayList<>();
        ensureTables(db);
        Cursor c = null;
        try {
            // The distinct query lists a value once even when several rows hold it.
            c = db.query(true, METADATA_TABLE, new String[]{column}, selection, args, null, null, null, null);
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return out;
    }

    private static int updateDeleted(SQLiteDatabase db, Collection<String> guids, boolean deleted) {
        if (guids == null || guids.isEmpty()) {
            return 0;
        }
        ensureTables(db);
        ContentValues values = new ContentValues();
        values.put("Deleted", deleted ? 1 : 0);
        // The guids are bound as arguments, one per placeholder. Only GUID is matched, so the flag
        // changes on every account's row of each guid; the return value is the number of rows
        // changed.
        return db.update(METADATA_TABLE, values, inClause("GUID", guids.size()), guids.toArray(new String[0]));
    }

    /** The current metadata of the skus. */
    public static final class SkuMetadataDao {
        private SkuMetadataDao() {
        }

        public static SkuMetadata get(SQLiteDatabase db, String guid, String accountId) {
            List<SkuMetadata> list = queryMetadata(db, METADATA_TABLE, "GUID=? AND AccountId=?",
                    new String[]{guid, key(accountId)});
            // Null when no row matches or every matching row held bad JSON.
            return list.isEmpty() ? null : list.get(0);
        }

        public static SkuMetadataWrapper queryWrapper(SQLiteDatabase db, String guid, String accountId) {
            SkuMetadata metadata = get(db, guid, accountId);
            return metadata != null ? new SkuMetadataWrapper(metadata.toJson(), metadata) : null;
        }

        /**
         * The stored sku if it is enabled, not deleted and inside its period at the given time
         * (the period is ignored when {@link SkuManager2#isIgnoreSkuPeriod()}).
         */
        public static SkuMetadata queryValid(SQLiteDatabase db, String guid, long time, String accountId) {
            SkuMetadata metadata = get(db, guid, accountId);
            // A sku flagged deleted is never returned here, whatever its period.
            return metadata != null && !metadata.isDeleted() && isValid(metadata, time) ? metadata : null;
        }

        /** The valid skus of one type; deleted skus are included when asked. */
        public static List<SkuMetadata> queryValidList(SQLiteDatabase db, String type, long time,
                                                       boolean includeDeleted, String accountId) {
            List<SkuMetadata> out = new ArrayList<>();
            for (SkuMetadata metadata : queryMetadata(db, METADATA_TABLE, "Type=? AND AccountId=?",
                    new String[]{type, key(accountId)})) {
                // Rows come back in rowid order; deleted rows pass only with includeDeleted, and
                // the enabled and period checks apply to every row.
                if ((includeDeleted || !metadata.isDeleted()) && isValid(metadata, time)) {
                    out.add(metadata);
                }
            }
            return out;
        }

        private static boolean isValid(SkuMetadata metadata, long time) {
            // Both ends of the period are inclusive: with start 100 and end 200, time 200 is valid
            // and 201 is not. A disabled sku fails even when the period is ignored.
            return metadata.isEnabled() && (SkuManager2.isIgnoreSkuPeriod()
                    || (metadata.getStartTime() <= time && time <= metadata.getEndTime()));
        }

        public static List<String> queryGuids(SQLiteDatabase db, String accountId) {
            return getAllIds(db, accountId);
        }

        public static List<String> getAllIds(SQLiteDatabase db, String accountId) {
            return queryStrings(db, "GUID", "AccountId=?", new String[]{key(accountId)});
        }

        /**
         * Covers every account; a guid deleted under several accounts is listed once.
         */
        public static List<String> getDeletedIds(SQLiteDatabase db) {
            return queryStrings(db, "GUID", "Deleted=1", new String[0]);
        }

        public static void insert(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject json, String sourceType) {
            // No existing row is checked or replaced; a second insert adds another row, and get
            // then returns the older one.
            ensureTables(db);
            ContentValues values = values(metadata, accountId, json, sourceType);
            values.put("GUID", metadata.getSkuGuid());
            values.put("AccountId", key(accountId));
            // values() sets Deleted to 0, so a freshly inserted row is never deleted. IsNew comes
            // from hasNewFlag.
            values.put("IsNew", metadata.hasNewFlag() ? 1 : 0);
            db.insert(METADATA_TABLE, null, values);
        }

        public static void update(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject json, String sourceType) {
            ensureTables(db);
            // GUID, AccountId and IsNew are left as they were, and Deleted is reset to 0, so an
            // update un-deletes the row.
            db.update(METADATA_TABLE, values(metadata, accountId, json, sourceType), "GUID=? AND AccountId=?",
                    new String[]{metadata.getSkuGuid(), key(accountId)});
        }

        private static ContentValues values(SkuMetadata metadata, String accountId, JSONObject json, String sourceType) {
            ContentValues values = new ContentValues();
            values.put("Type", metadata.getType());
            values.put("SourceType", sourceType);
            values.put("StartDate", metadata.getStartTime());
            values.put("EndDate", metadata.getEndTime());
            values.put("Enabled", metadata.isEnabled() ? 1 : 0);
            values.put("Deleted", 0);
            // With a null json the metadata's own JSON is stored. The source type is also written
            // into the JSON, while readMetadata passes the column value separately.
            values.put("Json", withSourceType(json != null ? json : metadata.toJson(), sourceType).toString());
            return values;
        }

        /**
         * Only ever sets the flag, on every account's rows of each guid; nothing in these tables
         * clears it.
         */
        public static void updateNewItems(SQLiteDatabase db, Collection<String> guids) {
            if (guids == null || guids.isEmpty()) {
                return;
            }
            ensureTables(db);
            ContentValues values = new ContentValues();
            values.put("IsNew", 1);
            db.update(METADATA_TABLE, values, inClause("GUID", guids.size()), guids.toArray(new String[0]));
        }

        public static boolean markAsDeleted(SQLiteDatabase db, Collection<String> guids) {
            // Failures are logged and reported as false instead of thrown.
            try {
                updateDeleted(db, guids, true);
                return true;
            } catch (Throwable t) {
                Log.error(TAG, "markAsDeleted", t);
                return false;
            }
        }

        public static boolean unmarkDeleted(SQLiteDatabase db, Collection<String> guids) {
            try {
                updateDeleted(db, guids, false);
                return true;
            } catch (Throwable t) {
                Log.error(TAG, "unmarkDeleted", t);
                return false;
            }
        }

        public static boolean delete(SQLiteDatabase db, String guid) {
            ensureTables(db);
            // Rows of the guid under every account are removed; true when at least one row went
            // away.
            return db.delete(METADATA_TABLE, "GUID=?", new String[]{guid}) > 0;
        }

        public static boolean deleteAll(SQLiteDatabase db) {
            try {
                ensureTables(db);
                // Both tables are emptied; any failure is logged and reported as false.
                db.delete(METADATA_TABLE, null, null);
                db.delete(PREVIOUS_TABLE, null, null);
                return true;
            } catch (Throwable t) {
                Log.error(TAG, "deleteAll", t);
                return false;
            }
        }
    }

    /**
     * The previous metadata of a sku, kept when a newer version replaced it, so the files that were
     * downloaded for it can still be found and removed.
     */
    public static final class BrandStoreSettingDao {
        /**
         * Rows here carry no Deleted or IsNew column, so those flags come only from the stored
         * JSON.
         */
        private BrandStoreSettingDao() {
        }

        public static SkuMetadata get(SQLiteDatabase db, String guid, String accountId) {
            List<SkuMetadata> list = queryMetadata(db, PREVIOUS_TABLE, "GUID=? AND AccountId=?",
                    new String[]{guid, key(accountId)});
            return list.isEmpty() ? null : list.get(0);
        }

        public static SkuMetadata find(SQLiteDatabase db, String guid, String accountId) {
            return get(db, guid, accountId);
        }

        public static boolean contains(SQLiteDatabase db, String guid, String accountId) {
            return get(db, guid, accountId) != null;
        }

        /** The stored previous metadata of one account, by sku guid. */
        public static Map<String, SkuMetadata> getAll(SQLiteDatabase db, String accountId) {
            // Rows are read in rowid order. When a guid appears twice, the later row's metadata
            // replaces the earlier one but keeps the first key position.
            Map<String, SkuMetadata> out = new LinkedHashMap<>();
            for (SkuMetadata metadata : queryMetadata(db, PREVIOUS_TABLE, "AccountId=?", new String[]{key(accountId)})) {
                out.put(metadata.getGuid(), metadata);
            }
            return out;
        }

        public static void save(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject json) {
            ensureTables(db);
            ContentValues values = new ContentValues();
            values.put("GUID", metadata.getSkuGuid());
            values.put("AccountId", key(accountId));
            values.put("SourceType", metadata.getSourceType());
            values.put("Json", (json != null ? json : metadata.toJson()).toString());
            // The delete before the insert leaves at most one row per guid and account. The JSON
            // is stored as given, without the source type being written into it.
            db.delete(PREVIOUS_TABLE, "GUID=? AND AccountId=?", new String[]{metadata.getSkuGuid(), key(accountId)});
            db.insert(PREVIOUS_TABLE, null, values);
        }

        public static boolean remove(SQLiteDatabase db, String guid, String accountId) {
            ensureTables(db);
            // True only when a row of this guid and account was removed.
            return db.delete(PREVIOUS_TABLE, "GUID=? AND AccountId=?", new String[]{guid, key(accountId)}) > 0;
        }
    }
}
