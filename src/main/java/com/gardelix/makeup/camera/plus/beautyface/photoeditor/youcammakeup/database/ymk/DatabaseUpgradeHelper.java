/*
 * Supplies the schema migration steps as objects that pair a packed version number with an action
 * on an open database.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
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
            // Built with DatabaseOpenHelper.packVersion so that it compares with the other packed
            // version numbers.
            return DatabaseOpenHelper.packVersion(1, 24);
        }

        @Override
        public void apply(SQLiteDatabase db) {
            // Every statement YmkSchema.create runs uses CREATE TABLE IF NOT EXISTS, so this step
            // can run again: it adds missing tables and leaves existing tables and rows alone.
            YmkSchema.create(db);
        }
    };

    public static List<DatabaseUpgradeStep> getUpgradeSteps() {
        return Collections.singletonList(CREATE_MISSING_TABLES);
    }
}
