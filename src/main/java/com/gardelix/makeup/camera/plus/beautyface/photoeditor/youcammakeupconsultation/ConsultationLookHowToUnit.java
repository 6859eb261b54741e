/*
 * Reads the current consultation brand's per-look buttons and keeps each button's thumbnail as a
 * file named by the look's guid under the download folder. hasHowTo, getHowTo and getHowToText
 * scan the brand's button list on every call. The brand content flow calls countDownloads to size
 * its progress, then download, which fetches only thumbnails whose file is still missing and
 * reports each one to the callback. deleteLooks removes the files of looks being dropped. The
 * three Rx methods run on the io scheduler, and all of them rely on thumbnailFile to agree on
 * where a look's image lives.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.AppContext;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The buttons a consultation brand puts on its looks (how-to, free gift, shopping cart), read from
 * the brand settings. Their thumbnails are downloaded with the brand's content so the in-store
 * device shows them offline.
 */
public final class ConsultationLookHowToUnit {

    private static final String TAG = "ConsultationLookHowToUnit";
    /**
     * Applied separately to connecting and to each read, so a slow but steady download is not cut
     * off after 30 s in total.
     */
    private static final int TIMEOUT_MS = 30_000;

    /** What the button on a look does. */
    public enum LookButtonType {
        HOW_TO, FREE_GIFT, SHOPPING_CART
    }

    /** Told when the user activates a look in the list. */
    public interface OnItemActivatedListener {
        void onItemActivated(String lookGuid);
    }

    private static volatile String selectedLookGuid = "";

    private ConsultationLookHowToUnit() {
    }

    /** The look whose button is showing; "" clears it (the camera does so when it restarts). */
    public static void setSelectedLookGuid(String lookGuid) {
        // Null is stored as "", so the field never holds null.
        selectedLookGuid = lookGuid == null ? "" : lookGuid;
        Log.debug(TAG, "selected look " + selectedLookGuid);
    }

    public static boolean hasHowTo(String lookGuid) {
        return getHowTo(lookGuid) != null;
    }

    /** The label of the look's button in the look list; empty when the brand gives it none. */
    public static String getHowToText(String lookGuid) {
        ConsultationModeUnit.LookButtonInfo info = getHowTo(lookGuid);
        if (info == null) {
            return "";
        }
        LookButtonType type;
        try {
            // Upper-casing with Locale.US matches names case-insensitively and stops "i" from
            // becoming a dotted capital under a Turkish locale. Any value that is not one of the
            // three names, e.g. "promo", falls back to HOW_TO and so reads "How to".
            type = LookButtonType.valueOf(info.getLookButtonType().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            type = LookButtonType.HOW_TO;
        }
        switch (type) {
            case SHOPPING_CART:
                return AppContext.getContext().getString(R.string.shop_the_look);
            case FREE_GIFT:
                return "Free gift";
            default:
                return "How to";
        }
    }

    /** The button of the look, or null when the brand gives it none. */
    public static ConsultationModeUnit.LookButtonInfo getHowTo(String lookGuid) {
        // A null or empty guid answers null without reading the brand; when guids repeat in the
        // list, the first entry wins.
        if (TextUtils.isEmpty(lookGuid)) {
            return null;
        }
        for (ConsultationModeUnit.LookButtonInfo info : lookButtons()) {
            if (lookGuid.equals(info.getGuid())) {
                return info;
            }
        }
        return null;
    }

    /** How many thumbnails still have to be downloaded. */
    static Single<Integer> countDownloads() {
        return Single.fromCallable(() -> {
            int count = 0;
            for (ConsultationModeUnit.LookButtonInfo info : lookButtons()) {
                if (needsDownload(info)) {
                    count++;
                }
            }
            return count;
        }).subscribeOn(Schedulers.io());
    }

    /** Downloads the missing thumbnails, telling the callback about each one. */
    static CompletableSource download(final ConsultationModeUnit.ConsultationCallback callback) {
        // If fetch throws, the loop stops and the Completable fails. Thumbnails already saved stay
        // on disk, and because needsDownload checks the file, a later run fetches just the rest.
        // The callback fires once per finished file, so its count matches countDownloads when the
        // brand did not change in between.
        return Completable.fromAction(() -> {
            for (ConsultationModeUnit.LookButtonInfo info : lookButtons()) {
                if (needsDownload(info)) {
                    fetch(info.getPromotionButtonThumbnail(), thumbnailFile(info.getGuid()));
                    callback.onItemDownloaded();
                }
            }
            ConsultationModeUnit.logInfo("Test_Log", "download look how-to finish");
        }).subscribeOn(Schedulers.io());
    }

    /** Deletes the thumbnails of the given looks (the outgoing brand's). */
    static CompletableSource deleteLooks(final Collection<String> lookGuids) {
        return Completable.fromAction(() -> {
            for (String guid : lookGuids) {
                File file = thumbnailFile(guid);
                // A missing file is not an error; a failed delete is only logged, so the
                // Completable still completes.
                if (file.exists() && !file.delete()) {
                    Log.warn(TAG, "cannot delete " + file);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    private static List<ConsultationModeUnit.LookButtonInfo> lookButtons() {
        return ConsultationModeUnit.getCurrentBrand().getLookButtons();
    }

    private static boolean needsDownload(ConsultationModeUnit.LookButtonInfo info) {
        // A look with no thumbnail address is never downloaded. An existing file counts as done
        // whatever its content, which is why fetch only ever puts a complete file at this path.
        return !TextUtils.isEmpty(info.getPromotionButtonThumbnail()) && !thumbnailFile(info.getGuid()).exists();
    }

    static File thumbnailFile(String lookGuid) {
        // The file name is the look guid itself with no extension, e.g. <download
        // folder>/consultation_look_how_to/<guid>.
        return new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_look_how_to", lookGuid);
    }

    private static void fetch(String url, File target) throws IOException {
        File folder = target.getParentFile();
        // The folder must exist before the stream opens; a failed mkdirs ends the download here
        // with the folder named in the error.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // Bytes go to target.part and are renamed only after the whole body is written. An
        // interrupted download therefore never leaves a truncated file at the target path for
        // needsDownload to take as finished. A .part left by a failed run is overwritten on the
        // next attempt.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any answer other than 200, including other 2xx codes, fails this download and with
            // it the rest of the loop in download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            // Disconnect runs on success and failure alike; the rename below happens only when no
            // exception was thrown.
            connection.disconnect();
        }
        if (!partial.renameTo(target)) {
            throw new IOException("cannot move " + partial + " to " + target);
        }
    }
}
