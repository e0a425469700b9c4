/*
 * Opens the single SDK SQLite database through Android's SQLiteOpenHelper, which calls onCreate
 * for a new file and onUpgrade when the stored version is below DATABASE_VERSION. getInstance
 * hands out one shared helper built on the application context. resetInstance closes that helper
 * and clears the shared DatabaseUtils, so the next call starts fresh. onCreate builds every table
 * through DatabaseUtils, and onUpgrade applies version-gated schema steps before calling onCreate
 * to add whatever tables are still missing. Each schema step logs its exceptions and swallows them
 * rather than failing the open.
 */
package com.belrivia.atom.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrivia.atom.sdk.AtomLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value is what makes existing installs run onUpgrade. A new step needs its own
     * threshold constant at or below the new value.
     */
    public static final int DATABASE_VERSION = 13;
    public static final int DB_TIMESTAMP_UPDATE_VERSION = 9;
    public static final int DB_SIGNAL_TABLE_UPDATE_VERSION = 12;
    public static final int DB_DEVICE_TABLE_UPDATE_VERSION = 13;
    public static final String DATABASE_NAME = "atom_sdk.db";
    /**
     * Both fields are static and shared by all callers. utils is created lazily in onCreate and
     * cleared together with the instance.
     */
    public static DatabaseHelper instance;
    public static DatabaseUtils utils;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity or
            // any other short-lived context passed in.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                AtomLogger.errorLog(DatabaseHelper.class.getSimpleName(), "Error resetting DatabaseHelper: " + e.getMessage());
            } finally {
                // Clearing in finally means that even when close throws, the next getInstance
                // still builds a new helper.
                instance = null;
                utils = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // utils can be null on the first onCreate or after resetInstance, so it is created here
        // rather than in the constructor.
        if (utils == null) {
            utils = new DatabaseUtils();
        }
        // Tables are created before onCreate returns, so they exist for the first write; errors
        // here are only logged.
        synchronized (this) {
            if (database != null) {
                try {
                    utils.createUserSessionTableIfNeeded(database);
                    utils.createCohortTimeStoreTableIfNeeded(database);
                    utils.createEventStoreTableIfNeeded(database);
                    utils.createDeviceStoreTableIfNeeded(database);
                    utils.createSignalsTable(database);
                    utils.createUserAppInfoTable(database);
                    utils.createAdSessionDataTable(database);
                    utils.createGyroscopeSignalTable(database);
                    utils.createAccelerometerSignalTable(database);
                } catch (Exception e) {
                    AtomLogger.errorLog(DatabaseHelper.class.getSimpleName(), "Failed to create DB tables. Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the caller's handle if it is still open. Otherwise it asks the helper for a writable
     * database, and that open may run onCreate or onUpgrade.
     */
    public SQLiteDatabase getWritableDb(SQLiteDatabase writableDB) {
        if (writableDB == null || !writableDB.isOpen()) {
            writableDB = getWritableDatabase();
        }
        return writableDB;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        // The thresholds are checked independently, so an old install runs every step it is below:
        // from version 8 all three run, from 11 the drop and the device store change run, and from
        // 12 only the device store change runs.
        if (oldV < DB_TIMESTAMP_UPDATE_VERSION) {
            updateExistingTableAdSessionData(database);
        }

        if (oldV < DB_SIGNAL_TABLE_UPDATE_VERSION) {
            dropDeviceTable(database);
        }

        if (oldV < DB_DEVICE_TABLE_UPDATE_VERSION) {
            updateExistingTableDeviceStore(database);
        }
        // Recreates any table dropped above or missing from older versions; tables that already
        // exist are left alone.
        onCreate(database);
    }

    public final void updateExistingTableAdSessionData(SQLiteDatabase database) {
        try {
            // Adds the column only to ad session tables made before version 9; tables created
            // later get it from their CREATE statement.
            database.execSQL("ALTER TABLE " + DatabaseConstants.TABLE_AD_SESSION_DATA + " ADD COLUMN time_stamp LONG DEFAULT ''");
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseHelper.class.getSimpleName(), e.getMessage());
        }
    }

    public final void updateExistingTableDeviceStore(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + DatabaseConstants.TABLE_DEVICE_STORE + " ADD COLUMN time_stamp LONG DEFAULT ''");
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseHelper.class.getSimpleName(), e.getMessage());
        }
    }

    public final void dropDeviceTable(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_DEVICE_STORE);
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_BATTERY);
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_LUMINOSITY);
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseConstants.TABLE_REACHABILITY);
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseHelper.class.getSimpleName(), e.getMessage());
        }
    }

}
