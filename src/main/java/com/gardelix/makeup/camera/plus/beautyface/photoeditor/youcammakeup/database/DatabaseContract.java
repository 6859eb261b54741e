package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.provider.BaseColumns;

public final class DatabaseContract {

    public static final class Columns implements BaseColumns {
        /**
         * Ids of 0 and above are valid. Negative values such as -1 act as "no id", as in the
         * ImageFileMetadata built by DbUtility.
         */
        public static final boolean isValidId(final long id) {
            return id >= 0;
        }

        public Columns() {
        }
    }
}
