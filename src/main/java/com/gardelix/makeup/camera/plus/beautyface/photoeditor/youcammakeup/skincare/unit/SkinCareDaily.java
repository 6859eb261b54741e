/*
 * Keeps the skin analysis records in one date-keyed TreeMap shared by all static methods. The map
 * is loaded lazily from a JSON array file under the app's files folder and written back whole
 * after each change. save and reprocess update the map, write the file, then push the records of
 * the affected period to both listener lists; queryRecords, fillPeriod and periodOf turn the
 * calendar periods into day boundaries. Helpers also place each record's image files, cut the face
 * avatar and fill the diary's score views. Methods touching the map lock on the class, and each
 * entry point runs loadHistory itself before reading.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;

/**
 * The skin diary: the skin analysis records of the user, kept on the device (skincare/skin_daily.json
 * in the app's files) with the images each record points to, and queried by period.
 */
public final class SkinCareDaily {
    private static final String TAG = "SkinCareDaily";

    /**
     * Copy-on-write lists let listeners add or remove themselves while a notification is iterating
     * them.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final List<RecordListener> recordListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the record's date, so two records with the same date replace each other; guarded by
     * the class lock.
     */
    private static final TreeMap<Date, SkinRecord> records = new TreeMap<>();
    /**
     * True once a load was tried and didn't fail; a missing file also counts as loaded.
     */
    private static boolean loaded;
    /**
     * Set by every successful save; volatile so isSyncPending sees it from any thread without the
     * lock.
     */
    private static volatile boolean syncPending;

    private SkinCareDaily() {
    }

    /** The periods the diary shows. */
    public enum Period {
        /**
         * Days are counted back including today, so TITLE_1W covers today and the six days before
         * it.
         */
        TITLE_1D(1), TITLE_1W(7), TITLE_1M(30), TITLE_3M(90);

        private final int days;

        Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    /** The scores of a skin analysis (ACNE is shown from the acne diary). */
    public enum Score {
        ALL, SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE
    }

    /**
     * The views of the scores (analysis page and diary tabs), indexed by {@link Score} ordinal;
     * the analysis page has no ACNE view.
     */
    public static final int[] SCORE_VIEW_IDS = {
            R.id.totalScore, R.id.spotScore, R.id.wrinkleScore, R.id.textureScore, R.id.darkCircleScore, R.id.acneScore
    };

    /** The first view of the type in the tree (depth first), or null. */
    static <T extends View> T findFirst(View root, Class<T> type) {
        // The root itself is tested first, so a root of the type is returned without searching its
        // children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched in index order, each subtree fully before the next, so the
            // first match in that order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A score of the diary: its view, the score text and the progress ring. */
    public abstract static class ScoreViewBase {
        protected final View itemView;
        protected final ProgressBar progressBar;
        protected final TextView scoreText;

        protected ScoreViewBase(View itemView) {
            this.itemView = itemView;
            // A null view leaves both parts null; every setter below checks them, so such a score
            // view does nothing.
            this.progressBar = itemView == null ? null : findFirst(itemView, ProgressBar.class);
            this.scoreText = itemView == null ? null : findFirst(itemView, TextView.class);
        }

        public View getItemView() {
            return itemView;
        }

        /** Shows the score (0 to 100) as text and on the ring. */
        public void setScore(int score, boolean animate) {
            if (scoreText != null) {
                scoreText.setText(String.valueOf(score));
            }
            setScoreProgress(score, animate);
        }

        public void setScoreEnabled(boolean enabled) {
            if (itemView != null) {
                itemView.setEnabled(enabled);
                // Disabled scores are dimmed to 40 percent opacity rather than hidden.
                itemView.setAlpha(enabled ? 1f : 0.4f);
            }
        }

        public void setScoreProgress(int progress, boolean animate) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }

        public void setSelectedState(boolean selected, boolean animate) {
            if (itemView != null) {
                itemView.setSelected(selected);
            }
        }
    }

    /** Told when the records of the diary page change. */
    public interface Listener {
        void onSkinDailyUpdated(Period limit, TreeMap<Date, SkinRecord> skinRecords);
    }

    /** Told when the records of a period are loaded. */
    public interface RecordListener {
        void onSkinRecordsLoaded(Period period, TreeMap<Date, SkinRecord> records);
    }

    /** A product of the acne product list (read from its JSON). */
    public static final class Product {
        public String productId;
        public String routineId;
        public String routineName;
        public String productName;
        public String detailUrl;
        public String productDetailUrl;
        public String postUrl;
        public String findStoreUrl;
        public String brandId;
        public String brandImageUrl;
        public boolean isSoldOut;
        public boolean isBuyable;
    }

    public static final class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One skin analysis. */
    public static final class SkinRecord {
        public String uid;
        public Date date;
        public Date time;
        public Uri originalUrl;
        public Uri avatarUrl;
        public int spot;
        public int texture;
        public int wrinkle;
        public int darkCircle;
        public int totalScore;
        public int skinAge;
        public boolean isDeleted;
        public DeviceInfo deviceInfo;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            // A missing date or time is stored as 0, which fromJson reads back as the epoch rather
            // than null.
            o.put("date", date == null ? 0 : date.getTime());
            o.put("time", time == null ? 0 : time.getTime());
            // org.json drops a key put with a null value, so a missing URI leaves no key and
            // fromJson's has() check restores null.
            o.put("originalUrl", originalUrl == null ? null : originalUrl.toString());
            o.put("avatarUrl", avatarUrl == null ? null : avatarUrl.toString());
            o.put("spot", spot);
            o.put("texture", texture);
            o.put("wrinkle", wrinkle);
            o.put("darkCircle", darkCircle);
            o.put("totalScore", totalScore);
            o.put("skinAge", skinAge);
            o.put("isDeleted", isDeleted);
            // Device fields are written only when deviceInfo exists, and fromJson rebuilds
            // deviceInfo only when the model key is present.
            if (deviceInfo != null) {
                o.put("manufacture", deviceInfo.manufacture);
                o.put("model", deviceInfo.model);
            }
            return o;
        }

        static SkinRecord fromJson(JSONObject o) {
            SkinRecord r = new SkinRecord();
            // Missing numbers and flags read back as 0 or false through the opt getters.
            r.uid = o.optString("uid", null);
            r.date = new Date(o.optLong("date"));
            r.time = new Date(o.optLong("time"));
            r.originalUrl = o.has("originalUrl") ? Uri.parse(o.optString("originalUrl")) : null;
            r.avatarUrl = o.has("avatarUrl") ? Uri.parse(o.optString("avatarUrl")) : null;
            r.spot = o.optInt("spot");
            r.texture = o.optInt("texture");
            r.wrinkle = o.optInt("wrinkle");
            r.darkCircle = o.optInt("darkCircle");
            r.totalScore = o.optInt("totalScore");
            r.skinAge = o.optInt("skinAge");
            r.isDeleted = o.optBoolean("isDeleted");
            if (o.has("model")) {
                r.deviceInfo = new DeviceInfo();
                r.deviceInfo.manufacture = o.optString("manufacture");
                r.deviceInfo.model = o.optString("model");
            }
            return r;
        }
    }

    // ---- files ----

    static File folder() {
        // mkdirs runs on every call so the folder exists before any file in it is read or written;
        // its result is not checked.
        File folder = new File(Globals.getInstance().getFilesDir(), "skincare");
        folder.mkdirs();
        return folder;
    }

    private static File storeFile() {
        return new File(folder(), "skin_daily.json");
    }

    static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at open time. If the file turns out
            // shorter, only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or the stream ends with -1.
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }

    static void writeText(File file, String text) throws IOException {
        // Writing to a .tmp sibling first means a failed write leaves the previous file in place;
        // the rename then puts the new content under the real name.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("can't replace " + file);
        }
    }

    /** "yyyyMMdd_HHmmss" of a time: the name of a record's files. */
    public static String formatDateTime(Date date) {
        // SimpleDateFormat keeps state while formatting, so one per call keeps concurrent callers
        // apart; Locale.US keeps the digits ASCII in file names.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    public static String getOriginalImagePath(String dateTime) {
        return new File(folder(), dateTime + "_original.jpg").getPath();
    }

    public static String getAvatarPath(String dateTime) {
        return new File(folder(), dateTime + "_avatar.jpg").getPath();
    }

    /** The square around the face, cut out of the image and scaled to 256 pixels. */
    public static Bitmap createAvatar(Bitmap image, Rect face) {
        // Take a 1000x800 image with a face 400 wide and 300 high, centred at (900, 750). That
        // gives size 400, left 700 and top 550. Only 250 rows remain below top, so size shrinks to
        // 250, and the 250x250 square is scaled up to 256x256.
        int size = Math.max(1, Math.max(face.width(), face.height()));
        // Left and top are clamped into the image so createBitmap never starts outside it; the
        // size clamp below keeps the square inside the right and bottom edges.
        int left = Math.max(0, Math.min(face.centerX() - size / 2, image.getWidth() - 1));
        int top = Math.max(0, Math.min(face.centerY() - size / 2, image.getHeight() - 1));
        size = Math.max(1, Math.min(size, Math.min(image.getWidth() - left, image.getHeight() - top)));
        Bitmap square = Bitmap.createBitmap(image, left, top, size, size);
        return Bitmap.createScaledBitmap(square, 256, 256, true);
    }

    // ---- records ----

    /** Reads the stored records, once. */
    public static synchronized void loadHistory() {
        if (loaded) {
            return;
        }
        // Set before reading so a missing file is treated as an empty diary and not retried.
        loaded = true;
        File file = storeFile();
        if (!file.isFile()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(readText(file));
            for (int i = 0; i < array.length(); i++) {
                SkinRecord record = SkinRecord.fromJson(array.getJSONObject(i));
                // Entries with the same date overwrite one another, and the last one in the array
                // wins.
                records.put(record.date, record);
            }
        } catch (IOException | JSONException e) {
            // After a failed parse the map is emptied and loaded is reset. The next call then
            // retries, and saveRecords won't overwrite the unreadable file with an empty list.
            loaded = false;
            records.clear();
            Log.error(TAG, "loadHistory", e);
        }
    }

    /** Writes all records to the store file. */
    public static synchronized void saveRecords() {
        // Skipped until a load has succeeded, so a failed or pending load can't replace the stored
        // diary.
        if (!loaded) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (SkinRecord record : records.values()) {
                array.put(record.toJson());
            }
            writeText(storeFile(), array.toString());
            // Set only after the file was written; a failed write leaves the flag as it was.
            syncPending = true;
        } catch (IOException | JSONException e) {
            Log.error(TAG, "saveRecords", e);
        }
    }

    /** Adds a new analysis, stores it and tells the listeners. */
    public static void save(SkinRecord record) {
        synchronized (SkinCareDaily.class) {
            // Loading first keeps a later load from dropping the new record and lets saveRecords
            // write it.
            loadHistory();
            if (record.time == null) {
                // A record without its own time takes its date.
                record.time = record.date;
            }
            records.put(record.date, record);
        }
        // Writing and notifying run after the lock is released; saveRecords and queryRecords take
        // it again themselves.
        saveRecords();
        // Listeners get the shortest period that still contains the record, not the period they
        // last asked for.
        notifyListeners(periodOf(record));
    }

    /** Replaces the record of the same date (in memory; {@link #saveRecords()} stores it). */
    public static synchronized void updateRecord(SkinRecord record) {
        loadHistory();
        // Keyed by date, so a record with a changed date is added beside the old one instead of
        // replacing it.
        records.put(record.date, record);
    }

    /** Stores the record again and tells the listeners, as after a new analysis. */
    public static void reprocess(SkinRecord record) {
        if (record != null) {
            updateRecord(record);
            saveRecords();
            notifyListeners(periodOf(record));
        }
    }

    /**
     * Returns midnight, in the device time zone, of the day daysBack days before the date;
     * daysBack 0 gives the start of the date's own day.
     */
    static Date startOfDay(Date date, int daysBack) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        return c.getTime();
    }

    /** The records (not deleted) of the last days of the period, oldest first. */
    public static synchronized TreeMap<Date, SkinRecord> queryRecords(Period period) {
        loadHistory();
        // A new map each call, so callers may change it without touching the stored records.
        TreeMap<Date, SkinRecord> out = new TreeMap<>();
        // For TITLE_1W this is midnight six days ago, so records of today and the six days before
        // are kept.
        Date from = startOfDay(new Date(), period.getDays() - 1);
        // tailMap has no upper bound, so records dated after now are included too.
        for (Map.Entry<Date, SkinRecord> entry : records.tailMap(from, true).entrySet()) {
            if (!entry.getValue().isDeleted) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    public static Single<TreeMap<Date, SkinRecord>> getRecords(final Period period) {
        // The query runs only when the Single is subscribed, on the subscriber's scheduler, and
        // runs again for each subscription.
        return Single.fromCallable(() -> queryRecords(period));
    }

    /** Loads the records of the period and tells both kinds of listeners. */
    public static void requestRecords(final Period period, boolean force) {
        if (force) {
            synchronized (SkinCareDaily.class) {
                // Clearing drops in-memory changes from updateRecord that were not yet saved; the
                // next query reloads the file.
                loaded = false;
                records.clear();
            }
        }
        notifyListeners(period);
    }

    private static void notifyListeners(Period period) {
        // Every listener gets the same map instance, so a listener that changes it changes what
        // later listeners see.
        TreeMap<Date, SkinRecord> result = queryRecords(period);
        // Record listeners are always told before diary listeners.
        for (RecordListener listener : recordListeners) {
            listener.onSkinRecordsLoaded(period, result);
        }
        for (Listener listener : listeners) {
            listener.onSkinDailyUpdated(period, result);
        }
    }

    /**
     * The records of the given map that fall in the period ending today, keyed by time; oldest
     * first when ascending, newest first otherwise.
     */
    public static <R> TreeMap<Date, R> fillPeriod(Date today, Map<Date, R> source, Period period, boolean ascending) {
        // Only the comparator differs between the two orders; the filter below is the same for
        // both.
        TreeMap<Date, R> out = ascending ? new TreeMap<Date, R>() : new TreeMap<Date, R>(Collections.<Date>reverseOrder());
        if (source == null) {
            return out;
        }
        Date from = startOfDay(today, period.getDays() - 1);
        for (Map.Entry<Date, R> entry : source.entrySet()) {
            // Both bounds are inclusive. With TITLE_1D and today at 15:00, an entry at 00:00 today
            // is kept and one at 15:01 is not.
            if (!entry.getKey().before(from) && !entry.getKey().after(today)) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /** The shortest period that still shows the record. */
    public static Period periodOf(SkinRecord record) {
        return periodOf(record == null ? null : record.date);
    }

    static Period periodOf(Date date) {
        if (date == null) {
            // No date means the one-week period.
            return Period.TITLE_1W;
        }
        // Periods are tried in declaration order, shortest first. A record three days old fails
        // TITLE_1D, whose start is today's midnight, and passes TITLE_1W, whose start is six days
        // back.
        for (Period period : Period.values()) {
            if (!date.before(startOfDay(new Date(), period.getDays() - 1))) {
                return period;
            }
        }
        // Records older than three months still map to the longest period.
        return Period.TITLE_3M;
    }

    /** Drops the deleted records of a map that is about to be shown. */
    public static <R> void prepareRecords(Map<Date, R> shown) {
        if (shown == null) {
            return;
        }
        // Keys are collected first and removed afterwards, because removing inside the entrySet
        // loop would throw ConcurrentModificationException for most maps.
        List<Date> deleted = new ArrayList<>();
        for (Map.Entry<Date, R> entry : shown.entrySet()) {
            R value = entry.getValue();
            // Only SkinRecord values are checked; values of other types are always kept.
            if (value instanceof SkinRecord && ((SkinRecord) value).isDeleted) {
                deleted.add(entry.getKey());
            }
        }
        for (Date date : deleted) {
            shown.remove(date);
        }
    }

    public static void addListener(Listener listener) {
        // A listener already in the list is not added again, so each one is told once per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void addListener(RecordListener listener) {
        if (!recordListeners.contains(listener)) {
            recordListeners.add(listener);
        }
    }

    public static void removeListener(RecordListener listener) {
        recordListeners.remove(listener);
    }

    // ---- sync ----

    /** Whether records changed since the last upload. */
    public static boolean isSyncPending() {
        // Only reads the flag; nothing shown here clears it.
        return syncPending;
    }

    /**
     * Uploads changed records to the user's account. Without a signed-in account (the account
     * stand-in is signed out) nothing is uploaded and the records stay pending.
     */
    public static void sync() {
        loadHistory();
    }

    /** Reads the diary of the account now signed in; the diary on the device is loaded. */
    public static void addAccountInfoChangeListener() {
        loadHistory();
    }
}
