package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

/** The schema changes between database versions, applied in order by the open helper's onUpgrade. */
public final class DatabaseUpgradeHelper {
    private DatabaseUpgradeHelper() {
    }

    /** One schema change, applied when upgrading past its version. */
    public interface DatabaseUpgradeStep {
        int getVersion();

        void apply(SQLiteDatabase db);
    }

    private static final DatabaseUpgradeStep CREATE_MISSING_TABLES = new DatabaseUpgradeStep() {
        @Override
        public int getVersion() {
            return DatabaseOpenHelper.packVersion(1, 24);
        }

        @Override
        public void apply(SQLiteDatabase db) {
            YmkSchema.create(db);
        }
    };

    /** A pattern's row records its thumbnail file. */
    private static final DatabaseUpgradeStep PATTERN_THUMBNAIL = new DatabaseUpgradeStep() {
        @Override
        public int getVersion() {
            return DatabaseOpenHelper.packVersion(1, 25);
        }

        @Override
        public void apply(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE PatternInfo ADD COLUMN Thumbnail TEXT");
        }
    };

    public static List<DatabaseUpgradeStep> getUpgradeSteps() {
        return Arrays.asList(CREATE_MISSING_TABLES, PATTERN_THUMBNAIL);
    }
}
