/*
 * Static helpers for the image database. readMetadata gathers size, orientation and date data for
 * a stored file, and readProperties writes that data into the matching image row, reporting
 * failures through a shared ErrorHolder. checkFileExists and getImageById look image records up
 * through the legacy DAO, and checkFileExists also tells the user why a record is missing. The
 * cursor, transaction and table helpers wrap SQLiteDatabase calls; runInTransaction commits only
 * when its callable returns and sends a timing event for each transaction.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.cyberlink.youcammakeup.jniproxy.ExifMetadata;
import com.cyberlink.youcammakeup.jniproxy.ExifThumbnail;
import com.cyberlink.youcammakeup.jniproxy.ExifThumbnailCollection;
import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageMetadata;
import com.cyberlink.youcammakeup.jniproxy.ImportImageMetadata;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class DbUtility {
    /**
     * One codec, one settings DAO and one legacy DAO are created when the class loads and shared
     * by all static methods.
     */
    private static final ImageCodec imageCodec = new ImageCodec();
    private static final FileDao fileDao = MediaHelper.getSettingsDao();
    private static final ImageDao imageDao = MediaHelper.getLegacyDao();

    /**
     * Builds a ImageFileMetadata from the file's codec metadata. Returns null and sets errMsg.message
     * when the file row is missing, metadata cannot be read, or the size checks fail.
     */
    private static ImageFileMetadata readMetadata(final long fileId, final ImageDao.ErrorHolder errMsg) {
        // Looks the file row up by id; the path it holds is read by both the codec and
        // BitmapFactory below.
        final FileObj fileObj = fileDao.getFile(fileId);
        if (fileObj == null) {
            errMsg.message = "fileObj == null. file ID=" + fileId;
            return null;
        }

        final String path = fileObj.getPath();

        final ImportImageMetadata importImageMetaData = new ImportImageMetadata();
        if (!imageCodec.getMetadataFromFile(path, importImageMetaData)) {
            errMsg.message = "ImageCodec.GetMetadataFromFile() == null. file ID=" + fileId + ", path=" + path;
            return null;
        }

        final ImageMetadata imageMetadata = importImageMetaData.getImageMetadata();

        int fileHeight = (int) imageMetadata.getHeight();
        int fileWidth = (int) imageMetadata.getWidth();

        // When the codec reports a zero or negative side, only the image bounds are decoded
        // (inJustDecodeBounds), so no pixel data is loaded; a file BitmapFactory cannot read
        // leaves outWidth and outHeight at -1, which then fails the 32-pixel check.
        final boolean isDecodeWidthHeightFromBitmapFactory = fileHeight <= 0 || fileWidth <= 0;
        if (isDecodeWidthHeightFromBitmapFactory) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            fileHeight = options.outHeight;
            fileWidth = options.outWidth;
        }

        // Both sides must be at least 32 pixels; the message records whether the size came from
        // the fallback decode.
        if (fileHeight < 32 || fileWidth < 32) {
            errMsg.message = "fileHeight or fileWidth < 32. file ID=" + fileId + ", path=" + path + ", fileWidth=" + fileWidth + ", fileHeight=" + fileHeight
                    + ", isDecodeWidthHeightFromBitmapFactory=" + isDecodeWidthHeightFromBitmapFactory;
            return null;
        }

        // The longer side is divided by the shorter in int arithmetic before widening, so a
        // 4000x300 image gives 13 and is rejected, while 1200x800 gives 1.
        double ratio = fileHeight > fileWidth ? fileHeight / fileWidth : fileWidth / fileHeight;
        if (ratio > 10.0) {
            errMsg.message = "ratio > 10. file ID=" + fileId + ", path=" + path + ", fileWidth=" + fileWidth + ", fileHeight=" + fileHeight
                    + ", isDecodeWidthHeightFromBitmapFactory=" + isDecodeWidthHeightFromBitmapFactory;
            return null;
        }

        // The file row's single date value is used as both the digitized time and the original
        // time.
        final long dateTimeDigitized = fileObj.getDateTime();
        UIImageOrientation orientation = UIImageOrientation.ImageUnknownOrientation;
        // If reading the orientation throws, it stays ImageUnknownOrientation and is mapped to
        // ImageRotate0 below.
        try {
            orientation = imageMetadata.getOrientation();
        } catch (Exception ignore) {
        }

        final String caption = fileObj.getCaption();
        final long dateTimeOriginal = fileObj.getDateTime();
        UIImageOrientation originalOrientation = UIImageOrientation.ImageUnknownOrientation;

        final ExifMetadata exifMetaData = new ExifMetadata();
        // The original orientation comes from the first EXIF thumbnail only; with no EXIF data or
        // no thumbnails it stays unknown.
        if (imageCodec.getExifFromFile(path, exifMetaData)) {
            final ExifThumbnailCollection exifThumbnailCollection = exifMetaData.getThumbnails();
            final long thumbnailCount = exifThumbnailCollection.getCount();
            if (thumbnailCount > 0) {
                final ExifThumbnail thumbnail = exifThumbnailCollection.get(0);
                try {
                    originalOrientation = thumbnail.getOrientation();
                } catch (Exception ignore) {
                }
            }
        }

        // Unknown orientations are treated as unrotated
        if (orientation != null && orientation == UIImageOrientation.ImageUnknownOrientation) {
            orientation = UIImageOrientation.ImageRotate0;
        }
        if (orientation != null && orientation == UIImageOrientation.ImageUnknownOrientation) {
            orientation = UIImageOrientation.ImageRotate0;
        }
        if (originalOrientation != null && originalOrientation == UIImageOrientation.ImageUnknownOrientation) {
            originalOrientation = UIImageOrientation.ImageRotate0;
        }

        // The -1 values and empty strings mark fields the file itself does not supply, and
        // orientation is passed for two separate parameters.
        return new ImageFileMetadata(
                dateTimeDigitized,
                orientation,
                "",
                fileId,
                -1,
                caption,
                fileHeight,
                fileWidth,
                -1,
                "",
                dateTimeOriginal,
                0,
                originalOrientation,
                orientation,
                -1L
        );
    }

    /**
     * Reads metadata by the photo's file id and writes it to the row of its image id. On failure
     * it returns null with errMsg filled, either by readMetadata or here when the update gives
     * back no photo.
     */
    public static Photo readProperties(final Photo photoObj, final ImageDao.ErrorHolder errMsg) {
        final ImageFileMetadata metadata = DbUtility.readMetadata(photoObj.getFileId(), errMsg);
        if (metadata == null) {
            Log.debug("database.DBUtility", "DummyImageObj is null, can NOT readProperties, fileId: " + photoObj.getFileId());
            return null;
        }
        final Photo photo = imageDao.update(photoObj.getImageId(), metadata);
        if (photo == null) {
            errMsg.message = "ImageDao.update() == null. image ID=" + photoObj.getImageId() + ", file ID=" + photoObj.getFileId();
        }
        return photo;
    }

    /**
     * Returns true as soon as a record exists for the id. Otherwise it shows a dialog only when a
     * file path is known: "unsupported format" if the path is an existing regular file, "file not
     * found" if not. With no path it just returns false.
     */
    public static boolean checkFileExists(final BaseFragmentActivity activity, final long photoId) {
        final ImageDao imageDao = MediaHelper.getLegacyDao();
        final ImageRecord photo = imageDao.getImageRecord(photoId);
        if (photo != null) {
            return true;
        }

        // The default busy session is held while the path is read and the dialog is built, and is
        // closed before returning false.
        BusySession busySession = activity.acquireDefaultSession();
        final String path = imageDao.getFilePath(photoId);

        if (path != null) {
            final File file = new File(path);
            final boolean isFile = file.isFile();
            final int resIdMsg = isFile ? R.string.Message_Dialog_Unsupport_Format : R.string.Message_Dialog_File_Not_Found;
            new AlertDialog.Builder(activity)
                    .create()
                    .setMessage(resIdMsg)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }

        busySession.close();
        return false;
    }

    public static Photo getImageById(final long imageId) {
        final ImageDao imageDao = MediaHelper.getLegacyDao();
        final ImageRecord imageRecord = imageDao.getImageRecord(imageId);
        return imageDao.toPhoto(imageRecord);
    }

    /**
     * @return The original cursor
     */
    public static Cursor requireNotEmpty(Cursor cursor) {
        // hasRows also moves the cursor to its first row, so the returned cursor can be read at
        // once.
        if (!hasRows(cursor)) {
            throw new RuntimeException("Cursor is empty");
        }
        return cursor;
    }

    public static boolean hasRows(Cursor cursor) {
        // False for a null cursor as well as for one with no rows; when true, the cursor sits on
        // row 0.
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * Runs call inside one transaction and returns its result. Marking success right after call
     * returns is what makes endTransaction commit. If call throws, the mark is skipped, the
     * transaction rolls back, and the throwable is passed to ThrowableUtils.propagate and thrown.
     */
    public static <T> T runInTransaction(SQLiteDatabase database, Callable<T> call, YMKDbTransaction.Source source) {
        final long tNow = System.currentTimeMillis();
        database.beginTransaction();

        long tCall = 0;
        try {
            tCall = System.currentTimeMillis();
            final T ret = call.call();
            database.setTransactionSuccessful();
            return ret;
        } catch (Throwable t) {
            throw ThrowableUtils.propagate(t);
        } finally {
            // The finally block times both the callable and the whole transaction, including begin
            // and end. It then sends a YMKDbTransaction event with the start times and spans as
            // strings, whether or not the call succeeded.
            final long tCallSpan = System.currentTimeMillis() - tCall;
            database.endTransaction();
            final long tTotalSpan = System.currentTimeMillis() - tNow;
            new YMKDbTransaction(source, tNow + "", tTotalSpan + "", tCall + "", tCallSpan + "").send();
        }
    }

    /**
     * Adapts a Runnable to runInTransaction by returning null, so it gets the same commit,
     * rollback and timing behaviour.
     */
    public static void runInTransactionVoid(SQLiteDatabase database, final Runnable runnable, YMKDbTransaction.Source source) {
        runInTransaction(database, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        }, source);
    }

    public static List<String> getTableNames(SQLiteDatabase database) {
        final List<String> tableNames = new ArrayList<>();
        Cursor tables = null;
        try {
            // sqlite_master lists schema objects; filtering on type='table' excludes indexes,
            // views and triggers.
            tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (!hasRows(tables)) {
                return tableNames;
            }
            // A do-while is used because hasRows already moved to the first row; a loop that
            // started with moveToNext would skip that row.
            do {
                tableNames.add(tables.getString(tables.getColumnIndex("name")));
            } while (tables.moveToNext());
            return tableNames;
        } finally {
            IO.closeQuietly(tables);
        }
    }

    public static int countRows(SQLiteDatabase database, String tableName) {
        Cursor rs = null;
        try {
            rs = database.rawQuery("SELECT count(*) FROM " + tableName, null);
            // Returns 0 when the cursor is null or empty; the column is looked up by its literal
            // name "count(*)".
            return hasRows(rs) ? rs.getInt(rs.getColumnIndex("count(*)")) : 0;
        } finally {
            IO.closeQuietly(rs);
        }
    }

    /**
     * @return comma-separated value
     */
    public static String escapeAndJoin(List<String> values) {
        // appendEscapedSQLString wraps each value in single quotes and doubles any inner quotes. A
        // comma follows each value and the last one is dropped, so ["a", "b'c"] gives 'a','b''c'
        // and an empty list gives an empty string.
        final StringBuilder sb = new StringBuilder();
        for (String value : values) {
            DatabaseUtils.appendEscapedSQLString(sb, value);
            sb.append(',');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
}
