/*
 * Keeps the acne records in two static TreeMaps keyed by record date, one for live records and one
 * for deleted ones. Both are loaded once from a JSON array in the skin care folder, and the whole
 * file is rewritten after each change. Records are converted to and from JSON by reflection over
 * AcneRecord's public fields. saveRecord and deleteRecord load first, update the maps under the
 * class lock, then call saveAll. save and requestRecords query a period and call both listener
 * lists on the calling thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;

/**
 * The acne diary: the acne analyses of the user (three face sides each), kept on the device
 * (skincare/acne_daily.json and one folder of images per record) and queried by period, like
 * {@link SkinCareDaily}.
 */
public final class AcneDaily {
    private static final String TAG = "AcneDaily";

    /**
     * Copy-on-write lists, so a listener may add or remove listeners while it is being notified.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final List<RecordListener> recordListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by date, so a new record with the same date replaces the old one.
     */
    private static final TreeMap<Date, AcneRecord> records = new TreeMap<>();
    private static final TreeMap<Date, AcneRecord> deletedRecords = new TreeMap<>();
    /**
     * Guarded by the class lock. It is set before reading and cleared again when reading fails, so
     * a later call tries again.
     */
    private static boolean loaded;
    /**
     * Set after every successful write of the store. It is volatile, so isSyncPending sees the
     * change from any thread without taking the lock.
     */
    private static volatile boolean syncPending;

    private AcneDaily() {
    }

    /** The scores of an acne analysis. */
    public enum Score {
        GEA, PIMPLE, BLACKHEAD, PIGMENTEDMARK
    }

    /** An acne score of the camera page: its view and its number. */
    public static class ScoreView {
        private final View view;
        private final TextView text;
        private final boolean grade;

        public ScoreView(View view, boolean grade) {
            this.view = view;
            // The score text is the first TextView found inside the view. A null view leaves text
            // null, and the setters then do nothing.
            this.text = view == null ? null : SkinCareDaily.findFirst(view, TextView.class);
            this.grade = grade;
        }

        public View getView() {
            return view;
        }

        public boolean isGrade() {
            return grade;
        }

        public void setTextSize(float px) {
            if (text != null) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            }
        }

        public void setScore(int score) {
            if (text != null) {
                text.setText(String.valueOf(score));
            }
        }
    }

    /** An acne score of the detail page. */
    public static class GradeViewHolder extends ScoreView {
        public GradeViewHolder(View view, boolean grade) {
            super(view, grade);
        }

        public void setGrade(int grade) {
            // A grade is shown the same way as a score, as a plain number.
            setScore(grade);
        }
    }

    public interface Listener {
        void onAcneDailyUpdated(SkinCareDaily.Period limit, TreeMap<Date, AcneRecord> acneRecords);
    }

    public interface RecordListener {
        void onAcneRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records);
    }

    public static final class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One acne analysis of the front, left and right face. */
    public static final class AcneRecord {
        public String uid;
        public Date date;
        public Date time;
        public int geaGrade;
        public boolean doctor;
        public boolean tight;
        public boolean isDeleted;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceThumbnail;
        public String frontFaceResultImg;
        public String leftFaceOriImg;
        public String leftFaceThumbnail;
        public String leftFaceResultImg;
        public String rightFaceOriImg;
        public String rightFaceThumbnail;
        public String rightFaceResultImg;
        public DeviceInfo deviceInfo;

        JSONObject toJson() throws JSONException, IllegalAccessException {
            JSONObject o = new JSONObject();
            // getFields returns only public fields, in no guaranteed order, and each field's name
            // becomes its JSON key.
            for (Field field : AcneRecord.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = field.get(this);
                if (value instanceof Date) {
                    // Dates are stored as epoch milliseconds, and fromJson reads them back with
                    // new Date(long).
                    o.put(field.getName(), ((Date) value).getTime());
                } else if (value instanceof DeviceInfo) {
                    // DeviceInfo is flattened into two top-level keys, so no field named
                    // deviceInfo appears. fromJson rebuilds it when "model" is present.
                    o.put("manufacture", ((DeviceInfo) value).manufacture);
                    o.put("model", ((DeviceInfo) value).model);
                } else if (value != null) {
                    o.put(field.getName(), value);
                }
            }
            return o;
        }

        static AcneRecord fromJson(JSONObject o) throws IllegalAccessException {
            AcneRecord r = new AcneRecord();
            for (Field field : AcneRecord.class.getFields()) {
                // Keys missing from the JSON leave the defaults in place: 0, false or null.
                if (Modifier.isStatic(field.getModifiers()) || !o.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == Date.class) {
                    field.set(r, new Date(o.optLong(field.getName())));
                } else if (type == int.class) {
                    field.setInt(r, o.optInt(field.getName()));
                } else if (type == boolean.class) {
                    field.setBoolean(r, o.optBoolean(field.getName()));
                } else if (type == String.class) {
                    field.set(r, o.optString(field.getName()));
                }
            }
            // A record with a manufacture but no model gets no DeviceInfo.
            if (o.has("model")) {
                r.deviceInfo = new DeviceInfo();
                r.deviceInfo.manufacture = o.optString("manufacture");
                r.deviceInfo.model = o.optString("model");
            }
            return r;
        }
    }

    /** The acne diary is offered on every device that has the skin diary. */
    public static boolean isEnabled() {
        return true;
    }

    // ---- files ----

    private static File storeFile() {
        return new File(SkinCareDaily.folder(), "acne_daily.json");
    }

    /** The folder of the images of a record made at the date. */
    public static String getRecordFolder(Date date) {
        // mkdirs runs on every call, so the folder exists before any image path from it is
        // written. The folder name is the date as SkinCareDaily formats it.
        File folder = new File(new File(SkinCareDaily.folder(), "acne"), SkinCareDaily.formatDateTime(date));
        folder.mkdirs();
        return folder.getPath();
    }

    private static String path(String folder, String name) {
        return new File(folder, name).getPath();
    }

    public static String getFrontFaceOriImgPath(String folder) {
        return path(folder, "front_original.jpg");
    }

    public static String getFrontFaceThumbnailPath(String folder) {
        return path(folder, "front_thumbnail.jpg");
    }

    public static String getFrontFaceResultImgPath(String folder) {
        return path(folder, "front_result.jpg");
    }

    public static String getLeftFaceOriImgPath(String folder) {
        return path(folder, "left_original.jpg");
    }

    public static String getLeftFaceThumbnailPath(String folder) {
        return path(folder, "left_thumbnail.jpg");
    }

    public static String getLeftFaceResultImgPath(String folder) {
        return path(folder, "left_result.jpg");
    }

    public static String getRightFaceOriImgPath(String folder) {
        return path(folder, "right_original.jpg");
    }

    public static String getRightFaceThumbnailPath(String folder) {
        return path(folder, "right_thumbnail.jpg");
    }

    public static String getRightFaceResultImgPath(String folder) {
        return path(folder, "right_result.jpg");
    }

    /** The square around the face, cut out of the image and scaled to 256 pixels. */
    public static Bitmap createThumbnail(Bitmap image, FaceRect face) {
        return SkinCareDaily.createAvatar(image, new Rect(face.getLeft(), face.getTop(), face.getRight(), face.getBottom()));
    }

    // ---- records ----

    public static synchronized void loadHistory() {
        // Reads the file at most once, until release, reloadRecords or a failed read clears
        // loaded.
        if (loaded) {
            return;
        }
        // Set before the file check, so a missing store still counts as loaded and saveAll can
        // write the first record.
        loaded = true;
        File file = storeFile();
        if (!file.isFile()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(SkinCareDaily.readText(file));
            for (int i = 0; i < array.length(); i++) {
                // Each record goes by its isDeleted flag into one of the two maps, keyed by its
                // date.
                AcneRecord record = AcneRecord.fromJson(array.getJSONObject(i));
                (record.isDeleted ? deletedRecords : records).put(record.date, record);
            }
        } catch (IOException | JSONException | IllegalAccessException e) {
            // On an unreadable store both maps are emptied and loaded is reset. saveAll then
            // writes nothing until a read succeeds, so the file is not overwritten with a partial
            // list.
            loaded = false;
            records.clear();
            deletedRecords.clear();
            Log.error(TAG, "loadHistory", e);
        }
    }

    /** Forgets the loaded records; the next query reads the store again. */
    public static synchronized void reloadRecords() {
        loaded = false;
        records.clear();
        deletedRecords.clear();
        loadHistory();
    }

    /** Frees the records held in memory. */
    public static synchronized void release() {
        loaded = false;
        records.clear();
        deletedRecords.clear();
    }

    private static synchronized void saveAll() {
        // Nothing is written without a successful load, so a store that was never read is not
        // replaced by the in-memory maps.
        if (!loaded) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            // Live records are written first, then deleted ones, each in date order; loadHistory
            // splits them again by isDeleted.
            for (AcneRecord record : records.values()) {
                array.put(record.toJson());
            }
            for (AcneRecord record : deletedRecords.values()) {
                array.put(record.toJson());
            }
            SkinCareDaily.writeText(storeFile(), array.toString());
            syncPending = true;
        } catch (IOException | JSONException | IllegalAccessException e) {
            Log.error(TAG, "save", e);
        }
    }

    /** Adds a new analysis, stores it and tells the listeners. */
    public static void save(AcneRecord record) {
        saveRecord(record);
        // The listeners are notified for the period that contains the record's date.
        notifyListeners(periodOf(record));
    }

    /** Stores (or replaces) a record. */
    public static void saveRecord(AcneRecord record) {
        synchronized (AcneDaily.class) {
            loadHistory();
            // A record without a time gets its date as its time, so every stored record has a
            // time.
            if (record.time == null) {
                record.time = record.date;
            }
            records.put(record.date, record);
        }
        // saveAll runs outside the synchronized block, but it takes the same class lock itself.
        saveAll();
    }

    /** Marks the record with the uid deleted. */
    public static void deleteRecord(String uid) {
        synchronized (AcneDaily.class) {
            loadHistory();
            // Loops over a copy of the entries so records can be removed inside the loop. Every
            // record with the uid is moved, not just the first one.
            for (Map.Entry<Date, AcneRecord> entry : new ArrayList<>(records.entrySet())) {
                // Records with a null uid never match, and a null uid argument throws
                // NullPointerException here.
                if (uid.equals(entry.getValue().uid)) {
                    entry.getValue().isDeleted = true;
                    records.remove(entry.getKey());
                    deletedRecords.put(entry.getKey(), entry.getValue());
                }
            }
        }
        saveAll();
    }

    public static synchronized TreeMap<Date, AcneRecord> getDeletedRecords() {
        loadHistory();
        // Returns a copy, so callers may change it without touching the diary.
        return new TreeMap<>(deletedRecords);
    }

    public static synchronized TreeMap<Date, AcneRecord> queryRecords(SkinCareDaily.Period period) {
        loadHistory();
        // Keeps the records dated at or after what SkinCareDaily.startOfDay gives for now and
        // period.getDays() - 1, inclusive, and returns them as the caller's own copy.
        return new TreeMap<>(records.tailMap(SkinCareDaily.startOfDay(new Date(), period.getDays() - 1), true));
    }

    public static Single<TreeMap<Date, AcneRecord>> getRecords(final SkinCareDaily.Period period) {
        // fromCallable defers the query until subscription, so it runs on whatever scheduler the
        // caller subscribes on.
        return Single.fromCallable(() -> queryRecords(period));
    }

    public static Single<TreeMap<Date, AcneRecord>> loadRecords(SkinCareDaily.Period period) {
        return getRecords(period);
    }

    public static void requestRecords(SkinCareDaily.Period period, boolean force) {
        if (force) {
            // force drops the in-memory maps and reads the file again before notifying.
            reloadRecords();
        }
        notifyListeners(period);
    }

    private static void notifyListeners(SkinCareDaily.Period period) {
        // The query runs once on the calling thread, and every listener gets the same map
        // instance.
        TreeMap<Date, AcneRecord> result = queryRecords(period);
        for (RecordListener listener : recordListeners) {
            listener.onAcneRecordsLoaded(period, result);
        }
        for (Listener listener : listeners) {
            listener.onAcneDailyUpdated(period, result);
        }
    }

    public static TreeMap<Date, AcneRecord> fillPeriod(Date today, Map<Date, AcneRecord> source, SkinCareDaily.Period period, boolean ascending) {
        return SkinCareDaily.fillPeriod(today, source, period, ascending);
    }

    public static SkinCareDaily.Period periodOf(AcneRecord record) {
        return SkinCareDaily.periodOf(record == null ? null : record.date);
    }

    /** The kinds of acne the record found, as the product query names them. */
    public static List<String> getAcneTypes(AcneRecord record) {
        List<String> types = new ArrayList<>();
        // Sums each kind over the three sides. Example: 0 front, 2 left and 0 right pimples give
        // "pimple". The list order is always pimple, blackhead, pigmented_mark.
        if (record.frontFacePimple + record.leftFacePimple + record.rightFacePimple > 0) {
            types.add("pimple");
        }
        if (record.frontFaceBlackhead + record.leftFaceBlackhead + record.rightFaceBlackhead > 0) {
            types.add("blackhead");
        }
        if (record.frontFacePigmentedMark + record.leftFacePigmentedMark + record.rightFacePigmentedMark > 0) {
            types.add("pigmented_mark");
        }
        return types;
    }

    /** The face sides where the record found acne. */
    public static List<String> getAcneAreas(AcneRecord record) {
        // Sums the three kinds per side. Example: 1 front blackhead and nothing else gives
        // ["front"]. The list order is always front, left, right.
        List<String> areas = new ArrayList<>();
        if (record.frontFacePimple + record.frontFaceBlackhead + record.frontFacePigmentedMark > 0) {
            areas.add("front");
        }
        if (record.leftFacePimple + record.leftFaceBlackhead + record.leftFacePigmentedMark > 0) {
            areas.add("left");
        }
        if (record.rightFacePimple + record.rightFaceBlackhead + record.rightFacePigmentedMark > 0) {
            areas.add("right");
        }
        return areas;
    }

    public static void addListener(Listener listener) {
        // Duplicates are ignored, so a listener added twice is still called only once.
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

    public static boolean isSyncPending() {
        return syncPending;
    }

    /** Uploads changed records; without a signed-in account (signed-out stand-in) they stay pending. */
    public static void sync() {
        // Only makes sure the history is loaded; syncPending is left as it is.
        loadHistory();
    }
}
