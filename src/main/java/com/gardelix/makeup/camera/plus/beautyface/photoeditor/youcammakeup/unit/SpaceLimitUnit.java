/*
 * Answers free-storage questions in megabytes for the photo save location set in preferences: the
 * SD card, or the data directory for any other setting. A fixed 50 MB reserve gates saving and is
 * taken off before the remaining space is shared out per item. A failed reserve check also shows a
 * toast with the figures.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;

import java.io.File;
import java.util.Locale;

public final class SpaceLimitUnit {

    public static long getAvailableSpace(@NonNull File file, @NonNull CapacityUnit unit) {
        // getUsableSpace reports bytes, which are converted into the caller's unit.
        return unit.convert(file.getUsableSpace(), CapacityUnit.BYTES);
    }

    public static boolean hasEnoughSpace(final long requiredCapacity, @NonNull CapacityUnit unit) {
        // requiredCapacity is compared as given, so it must already be in the unit passed.
        return SpaceLimitUnit.getAvailableSpace(Environment.getDataDirectory(), unit) >= (requiredCapacity);
    }

    public static boolean hasFreeSpaceForFile(@Nullable String filePath) {
        long fileSize = 0;
        // A null or empty path counts as a zero-size file, so only the 50 MB reserve check
        // applies.
        if (!TextUtils.isEmpty(filePath)) {
            fileSize = CapacityUnit.MBS.convert(new File(filePath).length(), CapacityUnit.BYTES);
        }

        Exporter.init();
        String storage = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        // The reserve check runs first and toasts on failure; for example, a 30 MB file passes
        // with 100 MB free, but with 40 MB free the reserve check fails before the size is
        // compared.
        return SpaceLimitUnit.hasFreeSpaceForVideo() && fileSize <= getStorageMB(storage);
    }

    private static boolean hasFreeSpaceForVideo() {
        String storage = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(storage)) {
            Log.debug("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + storage + ")");
        }

        boolean hasEnough;
        long availableStorage = getStorageMB(storage);
        // The comparison is strict, so exactly 50 MB free fails.
        hasEnough = availableStorage > 50L;

        String msg = String.format(Locale.US,
                "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s",
                storage,
                50,
                availableStorage,
                (hasEnough) ? "PASS" : "FAIL");
        Log.debug("SpaceLimitUnit", msg);

        if (!hasEnough) {
            Toaster.show(msg);
        }
        return hasEnough;
    }

    private static long getStorageMB(@NonNull String storage) {
        long storageMBytes = 0;
        try {
            switch (storage) {
                case "SD Card":
                    String sdCardPath = Exporter.getSdCardPath();
                    if (TextUtils.isEmpty(sdCardPath)) {
                        // An empty SD card path leaves the result at 0, which fails the 50 MB
                        // reserve check.
                        break;
                    }
                    storageMBytes = SpaceLimitUnit.getAvailableSpace(new File(sdCardPath), CapacityUnit.MBS);
                    break;
                default:
                    storageMBytes = SpaceLimitUnit.getAvailableSpace(Environment.getDataDirectory(), CapacityUnit.MBS);
                    break;
            }
        } catch (Throwable ex) {
            // Any error is logged and reported as 0 MB available.
            Log.error("SpaceLimitUnit", "getStorageMB", ex);
        }
        return storageMBytes;
    }


    private static long getSpareStorageMB() {
        String storage = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(storage)) {
            Log.debug("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + storage + ")");
        }

        long availableStorage = getStorageMB(storage);
        // Example: 250 MB available gives (250 - 50) / 2 = 100 MB of spare space.
        return (availableStorage - 50L) / 2;
    }

    public static long getSpacePerItem(final int newOtherAddCnt, final int addCount) {
        int itemCount = newOtherAddCnt + addCount;
        // Example: 100 MB spare over 4 items gives a quarter of 100 MB in bytes; zero items
        // returns 0 instead of dividing by zero.
        return itemCount > 0 ? CapacityUnit.MBS.toBytes(getSpareStorageMB()) / (itemCount) : 0;
    }
}
