/*
 * Caches server SKU items in the SkuItem table as raw JSON, keyed by item GUID and also searchable
 * by SKU GUID. insertItem replaces any row with the same item GUID. queryItems runs one query per
 * requested id and rebuilds each item from its stored JSON. Every method tolerates a null database
 * by doing nothing and returning an empty result.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuItemsResponse;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The SkuItem table: the SKU items the server sent, each its JSON, by item and SKU guid. */
public final class ItemDao {
    private static final String TAG = "ItemDao";
    private static final String TABLE = "SkuItem";

    private ItemDao() {
    }

    /** Stores (or replaces) the item. */
    public static boolean insertItem(SQLiteDatabase db, SkuItemsResponse.SkuItem item) {
        if (db == null) {
            return false;
        }
        String table = YmkDatabase.queryDatabaseString(db, TABLE);
        // Deleting the old row first keeps at most one row per item GUID.
        db.delete(table, "ItemGUID=?", new String[]{item.getItemGuid()});
        ContentValues values = new ContentValues();
        values.put("ItemGUID", item.getItemGuid());
        values.put("SkuGUID", item.getSkuGuid());
        values.put("Json", item.getJson());
        // db.insert returns -1 on failure, which becomes false here.
        return db.insert(table, null, values) >= 0;
    }

    /** The stored item of each id (a SKU or item guid) that has one, in the order of the ids. */
    public static List<SkuItemsResponse.SkuItem> queryItems(SQLiteDatabase db, Collection<String> ids) {
        List<SkuItemsResponse.SkuItem> items = new ArrayList<>();
        if (db == null) {
            return items;
        }
        // Each id is looked up on its own. The results keep the order of the ids, an id with no
        // row adds nothing, and an id given twice yields its item twice.
        for (String id : ids) {
            Cursor c = null;
            try {
                c = db.query(YmkDatabase.queryDatabaseString(db, TABLE), new String[]{"Json"}, "SkuGUID=? OR ItemGUID=?", new String[]{String.valueOf(id), String.valueOf(id)},
                        null, null, "rowid", "1");
                if (c.moveToFirst()) {
                    items.add(new SkuItemsResponse.SkuItem(new JSONObject(c.getString(0))));
                }
            } catch (Throwable e) {
                Log.error(TAG, "queryItems " + id, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return items;
    }

    public static int deleteAll(SQLiteDatabase db) {
        // A null db gives 0 without touching the database.
        return db == null ? 0 : db.delete(YmkDatabase.queryDatabaseString(db, TABLE), null, null);
    }
}
