/*
 * Builds the SDK's SQLite schema one table at a time, each create guarded by an sqlite_master
 * lookup in isTableMissing. DatabaseHelper.onCreate calls all nine create methods, both for a
 * fresh database and after an upgrade, so they must tolerate tables that are already there. The
 * CREATE statements join column names from DatabaseConstants with type text written inline. None
 * of the methods catch exceptions, so an execSQL failure reaches the caller; in onCreate that
 * skips the creates still to come.
 */
package com.belrivia.atom.sdk.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each create method runs its CREATE only when isTableMissing reports the table missing, so calling
 * them again on an existing database does nothing.
 */
public class DatabaseUtils {

    /**
     * Rows here get their id from AUTOINCREMENT, so SQLite never reuses an id, even after rows are
     * deleted.
     */
    public void createCohortTimeStoreTableIfNeeded(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_COHORT_TIME_STORE)) {
            // LONG and BOOLEAN are not SQLite storage classes. Under SQLite's affinity rules these
            // columns get NUMERIC affinity and still store integer values as integers.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_COHORT_TIME_STORE + " (" +
                    DatabaseConstants.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DatabaseConstants.COLUMN_NAME + " TEXT, " +
                    DatabaseConstants.COLUMN_TIME_INDEX + " INT, " +
                    DatabaseConstants.COLUMN_USAGE_SECONDS + " INT, " +
                    DatabaseConstants.COLUMN_IS_EVENT + " BOOLEAN, " +
                    DatabaseConstants.COLUMN_ASSIGN_DATE + " LONG, " +
                    DatabaseConstants.COLUMN_COHORT_ID + " LONG, " +
                    DatabaseConstants.COLUMN_COHORT_TTL + " LONG);");
        }
    }

    public void createUserSessionTableIfNeeded(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_USER_SESSIONS)) {
            // time_avg and count_avg are declared DOUBLE, which gets REAL affinity, so fractional
            // averages are kept.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_USER_SESSIONS + " (" +
                    DatabaseConstants.COLUMN_SESSION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DatabaseConstants.COLUMN_USAGE_COUNT + " INT, " +
                    DatabaseConstants.COLUMN_USAGE_SECONDS + " INT, " +
                    DatabaseConstants.COLUMN_DAY_INDEX + " INT, " +
                    DatabaseConstants.COLUMN_DAY_PART_INDEX + " INT, " +
                    DatabaseConstants.COLUMN_SYNCED + " INT, " +
                    DatabaseConstants.COLUMN_TIME_AVG + " DOUBLE, " +
                    DatabaseConstants.COLUMN_COUNT_AVG + " DOUBLE);");
        }
    }

    public void createEventStoreTableIfNeeded(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_EVENT_STORE)) {
            // INT PRIMARY KEY is not a rowid alias, because SQLite treats only the exact type
            // INTEGER that way. Ids are therefore not generated by SQLite and come from whoever
            // inserts the row. Since name is NOT NULL, an insert without a name fails.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_EVENT_STORE + " (" +
                    DatabaseConstants.COLUMN_ID + " INT PRIMARY KEY, " +
                    DatabaseConstants.COLUMN_NAME + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_VALUE + " TEXT," +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG);");
        }
    }

    public void createDeviceStoreTableIfNeeded(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_DEVICE_STORE)) {
            // Every descriptive column is NOT NULL, so an insert missing any of them fails. gaid
            // is the key, so a second row with the same value conflicts with the first.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_DEVICE_STORE + " (" +
                    DatabaseConstants.COLUMN_DEVICE_TYPE + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_VENDOR + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_MAKE + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_MODEL + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_ANDROID_VERSION + " TEXT NOT NULL, " +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG," +
                    DatabaseConstants.COLUMN_GAID + " INT PRIMARY KEY);");
        }
    }

    public void createSignalsTable(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_DEVICE_SIGNALS)) {
            // One row per reading with an autoincrement id, so readings that share a time_stamp
            // are kept as separate rows.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_DEVICE_SIGNALS + " (" +
                    DatabaseConstants.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DatabaseConstants.COLUMN_BATTERY_LEVEL + " INT, " +
                    DatabaseConstants.COLUMN_IS_CHARGING + " BOOLEAN, " +
                    DatabaseConstants.COLUMN_IS_SAVER_MODE_ON + " BOOLEAN, " +
                    DatabaseConstants.COLUMN_CONNECTION_TYPE + " TEXT," +
                    DatabaseConstants.COLUMN_SCREEN_BRIGHTNESS + " INT, " +
                    DatabaseConstants.COLUMN_SLOT_INDEX + " INT, " +
                    DatabaseConstants.COLUMN_TIME_INDEX + " INT, " +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG);");
        }
    }

    public void createUserAppInfoTable(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_USER_APP_INFO)) {
            // package_name is the key, so there is at most one row per package; a repeated insert
            // conflicts or replaces, depending on the conflict policy the caller uses.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_USER_APP_INFO + " (" +
                    DatabaseConstants.COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY  NOT NULL," +
                    DatabaseConstants.COLUMN_APP_NAME + " TEXT," +
                    DatabaseConstants.COLUMN_VERSION_NAME + " TEXT," +
                    DatabaseConstants.COLUMN_VERSION_CODE + " INTEGER," +
                    DatabaseConstants.COLUMN_INSTALL_DATE + " INTEGER," +
                    DatabaseConstants.COLUMN_UPDATE_DATE + " INTEGER," +
                    DatabaseConstants.COLUMN_INSTALL_SOURCE + " TEXT," +
                    DatabaseConstants.COLUMN_TIME_INDEX + " INTEGER," +
                    DatabaseConstants.COLUMN_MATCHED + " BOOLEAN);");
        }
    }

    public void createAdSessionDataTable(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_AD_SESSION_DATA)) {
            // INTEGER PRIMARY KEY makes id an alias for the rowid, so SQLite assigns an id when
            // the insert leaves it out.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_AD_SESSION_DATA + " (" +
                    DatabaseConstants.COLUMN_ID + " INTEGER PRIMARY KEY  NOT NULL," +
                    DatabaseConstants.COLUMN_AD_SESSION_DATA + " TEXT," +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG);");
        }
    }

    public void createAccelerometerSignalTable(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_ACCELEROMETER_SIGNALS)) {
            // time_stamp is the key, so two readings with the same timestamp cannot both be stored
            // and the second insert conflicts. Unlike INTEGER, LONG PRIMARY KEY is not a rowid
            // alias.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_ACCELEROMETER_SIGNALS + " (" +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG PRIMARY KEY  NOT NULL," +
                    DatabaseConstants.COLUMN_SLOT_INDEX + " INTEGER," +
                    DatabaseConstants.COLUMN_TIME_INDEX + " INTEGER," +
                    DatabaseConstants.COLUMN_X_POS + " DOUBLE," +
                    DatabaseConstants.COLUMN_Y_POS + " DOUBLE," +
                    DatabaseConstants.COLUMN_Z_POS + " DOUBLE);");
        }
    }

    public void createGyroscopeSignalTable(SQLiteDatabase database) {
        if (isTableMissing(database, DatabaseConstants.TABLE_GYROSCOPE_SIGNALS)) {
            // Same layout and key as the accelerometer table, so the same one-row-per-timestamp
            // rule applies.
            database.execSQL(DatabaseConstants.CREATE_TABLE + DatabaseConstants.TABLE_GYROSCOPE_SIGNALS + " (" +
                    DatabaseConstants.COLUMN_TIME_STAMP + " LONG PRIMARY KEY  NOT NULL," +
                    DatabaseConstants.COLUMN_SLOT_INDEX + " INTEGER," +
                    DatabaseConstants.COLUMN_TIME_INDEX + " INTEGER," +
                    DatabaseConstants.COLUMN_X_POS + " DOUBLE," +
                    DatabaseConstants.COLUMN_Y_POS + " DOUBLE," +
                    DatabaseConstants.COLUMN_Z_POS + " DOUBLE);");
        }
    }

    // Returns true when the table is missing (or can't be checked) and should be created.
    public final boolean isTableMissing(SQLiteDatabase database, String tableName) {
        // A closed database skips the lookup and reports the table as missing.
        if (database.isOpen()) {
            // The name is passed as a bound argument rather than joined into the SQL.
            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor cursor = database.rawQuery(DatabaseConstants.SQL_CHECK_TABLE_EXISTS, new String[]{tableName})) {
                // moveToFirst is false for an empty result, so no matching sqlite_master row means
                // the table is missing. Indexes also list their table in tbl_name, and DISTINCT
                // collapses those rows into one.
                return cursor == null || !cursor.moveToFirst();
            }
        }
        return true;
    }

}
