/*
 * Reads and writes MakeupCollection rows as MakeupCollectionInfo on a worker thread, given an open
 * SQLiteDatabase. Reads use db.query with the columns from YmkSchema and map each cursor row to a
 * MakeupCollectionInfo. Writes use the table name returned by YmkDatabase.queryDatabaseString.
 * Every method except insert catches any Throwable, logs it and returns an empty list, null or
 * false, so callers cannot tell a failure from having no data. insert rethrows instead.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.annotation.WorkerThread
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility
import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.ThrowableUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkSchema
import android.content.ContentValues
import java.util.Collections

class MakeupCollectionInfoDao {

    internal companion object {
        private const val TAG: String = "MakeupCollectionInfoDao"

        @JvmStatic
        @WorkerThread
        fun getAll(db: SQLiteDatabase): Collection<MakeupCollectionInfo> {
            // c is declared outside try so that finally can close it.
            var c: Cursor? = null
            try {
                c = db.query("MakeupCollection", YmkSchema.columns("MakeupCollection"),
                    null, null, null, null, null, null)
                // The do-while reads the current row before it calls moveToNext. It therefore
                // relies on the cursor being on the first row whenever hasRows returns true.
                return if (DbUtility.hasRows(c)) {
                    val infoList = ArrayList<MakeupCollectionInfo>()
                    do {
                        val collectionGuid = c!!.getString(c.getColumnIndex("CollectionGUID"))
                        val collectionMeta = c.getString(c.getColumnIndex(
                            "CollectionMeta"))
                        // Any positive stored value counts as read, and 0 means unread.
                        val isRead =
                            c.getInt(c.getColumnIndex("is_read")) > 0
                        infoList.add(MakeupCollectionInfo(collectionGuid, collectionMeta, isRead))
                    } while (c!!.moveToNext())
                    infoList
                } else {
                    // This empty result is immutable, unlike the ArrayList returned when rows
                    // exist.
                    Collections.emptyList()
                }
            } catch (t: Throwable) {
                Log.error(TAG, "getAll failed", t)
                return Collections.emptyList()
            } finally {
                // Runs on every path, including the returns from inside try and catch.
                IO.closeQuietly(c)
            }
        }

        @JvmStatic
        @WorkerThread
        fun getById(db: SQLiteDatabase, id: String): MakeupCollectionInfo? {
            // Returns the row whose CollectionGUID equals id. With no such row, or on any error,
            // it falls through to return null.
            var c: Cursor? = null
            try {
                c = db.query("MakeupCollection", YmkSchema.columns("MakeupCollection"),
                    "CollectionGUID=?", arrayOf(id), null, null, null, MediaHelper.ONE_STRING)
                if (DbUtility.hasRows(c)) {
                    val collectionGuid = c!!.getString(c.getColumnIndex("CollectionGUID"))
                    val collectionMeta = c.getString(c.getColumnIndex("CollectionMeta"))
                    val isRead = c.getInt(c.getColumnIndex("is_read")) > 0
                    return MakeupCollectionInfo(collectionGuid, collectionMeta, isRead)
                }
            } catch (t: Throwable) {
                Log.error(TAG, "getById id: $id", t)
            } finally {
                IO.closeQuietly(c)
            }
            return null
        }

        @JvmStatic
        @WorkerThread
        fun insert(db: SQLiteDatabase, collection: MakeupCollectionInfo): MakeupCollectionInfo? {
            // On success the method returns the same object it was given, not a re-read of the
            // row. A negative row id from db.insert means the insert failed and yields null.
            val contentValues = collection.contentValues
            try {
                Log.debug(TAG,
                    "db.insert to MakeupCollection: " + contentValues)
                // The table name is resolved on each call through queryDatabaseString, rather than
                // the literal name the read methods use.
                val id = db.insert(YmkDatabase.queryDatabaseString(db, "MakeupCollection"), null, contentValues)
                if (id < 0) {
                    Log.error(TAG, "db.insert failed. id: $id")
                    return null
                } else {
                    return collection
                }
            } catch (t: Throwable) {
                Log.error(TAG, "db.insert exception: " + t.message)
                throw ThrowableUtils.propagate(t)
            }
        }

        @JvmStatic
        @WorkerThread
        fun deleteByIds(db: SQLiteDatabase, ids: List<String>): Boolean {
            try {
                // Every row whose CollectionGUID is in ids is removed in one statement. true means
                // only that execSQL did not throw, not that any row matched.
                db.execSQL("DELETE FROM " + YmkDatabase.queryDatabaseString(db, "MakeupCollection")
                        + " WHERE CollectionGUID IN ("
                        + DbUtility.escapeAndJoin(ids) + ")")
                return true
            } catch (t: Throwable) {
                Log.error(TAG, "delete by ids", t)
                return false
            }

        }

        @JvmStatic
        @WorkerThread
        fun setIsRead(db: SQLiteDatabase, collectionGuid: String): Boolean {
            try {
                val values = ContentValues()
                val whereArgs = arrayOf(collectionGuid)
                // Only is_read changes. The method returns true only when at least one row matched
                // collectionGuid.
                values.put("is_read", true)
                return db.update(YmkDatabase.queryDatabaseString(db, "MakeupCollection"),
                    values,
                    "CollectionGUID=?",
                    whereArgs) > 0
            } catch (t: Throwable) {
                Log.error(TAG, "setMakeupCollectionIsRead", t)
                return false
            }

        }

        @JvmStatic
        @WorkerThread
        fun update(db: SQLiteDatabase, makeupCollectionInfo: MakeupCollectionInfo): Boolean {
            try {
                Log.info(TAG,
                    "begin update makeup collection: " + makeupCollectionInfo.collectionGUID)
                // All three columns, CollectionGUID included, are rewritten for the row with that
                // guid. false means either no row matched or an error occurred.
                val values = makeupCollectionInfo.contentValues
                val whereArgs = arrayOf(makeupCollectionInfo.collectionGUID)
                val result = db.update(YmkDatabase.queryDatabaseString(db, "MakeupCollection"),
                    values,
                    "CollectionGUID=?",
                    whereArgs)
                Log.info(TAG,
                    "begin update makeup collection: " + makeupCollectionInfo.collectionGUID + " success: " + (result > 0))
                return result > 0
            } catch (t: Throwable) {
                Log.error(TAG, "update makeup collection error", t)
                return false
            }

        }
    }
}
