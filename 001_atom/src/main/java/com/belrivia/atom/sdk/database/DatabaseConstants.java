/*
 * Holds the table names, column names and SQL fragments that the database classes join by string
 * concatenation, so each name is spelled in one place. The fragments carry their own leading
 * spaces, trailing commas or closing brackets, so they only form valid SQL when joined in the
 * order their text implies. The two complete statements near the end are used as they stand, one
 * with a bound parameter. Changing a table or column name here changes it only for tables created
 * afterwards; tables already on a device keep the old name unless an upgrade step handles them.
 */
package com.belrivia.atom.sdk.database;

public final class DatabaseConstants {

    //Table related commands constants
    public static final String TABLE_DOES_NOT_EXIST = " table does not exist";
    //Create command constants
    public static final String CREATE_TABLE = "CREATE TABLE ";
    /**
     * Type fragments begin with a space to follow a column name and end with a comma to come
     * before the next column. The last column of a statement needs a fragment without the comma,
     * such as LONG or DOUBLE_BRACKET.
     */
    public static final String INTEGER = " INTEGER,";
    public static final String DOUBLE = " DOUBLE,";
    //Update command constants
    public static final String UPDATE = "UPDATE ";
    /**
     * Keyword fragments are padded with spaces so that a table name or an assignment can be joined
     * to them directly.
     */
    public static final String SET = " SET ";
    //Delete command constants
    public static final String DELETE_FROM = "DELETE FROM ";
    public static final String WHERE = " WHERE ";
    /**
     * A condition tail meant to follow a column name after WHERE; it carries its own operator and
     * value.
     */
    public static final String GREATER_THAN_THIRTY = " > 30";
    // Tables
    public static final String TABLE_COHORT_TIME_STORE = "vrv_atom_cohortTimeStore";
    public static final String TABLE_USER_SESSIONS = "user_sessions";
    public static final String TABLE_EVENT_STORE = "vrv_atom_eventStore";
    public static final String TABLE_DEVICE_STORE = "vrv_atom_deviceStore";
    public static final String TABLE_DEVICE_SIGNALS = "vrv_atom_device_signals";
    public static final String TABLE_USER_APP_INFO = "vrv_atom_userAppInfo";
    public static final String TABLE_AD_SESSION_DATA = "vrv_atom_adSessionData";
    public static final String TABLE_ACCELEROMETER_SIGNALS = "vrv_atom_accelerometer_signals";
    public static final String TABLE_GYROSCOPE_SIGNALS = "vrv_atom_gyroscope_signals";

    // Count query
    public static final String SELECT_FROM_QUERY = "select count(*) from ";
    // Signal tables dropped on upgrade
    public static final String TABLE_BATTERY = "vrv_atom_signal_battery";
    public static final String TABLE_LUMINOSITY = "vrv_atom_signal_luminosity";
    public static final String TABLE_REACHABILITY = "vrv_atom_signal_reachability";
    // COLUMN names
    //Common columns
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    /**
     * time_index appears in the cohort, signals, app info, accelerometer and gyroscope tables, and
     * slot_index in the last three of those; usage_seconds is shared by the cohort and
     * user_sessions tables.
     */
    public static final String COLUMN_TIME_INDEX = "time_index";
    public static final String COLUMN_SLOT_INDEX = "slot_index";
    public static final String COLUMN_USAGE_SECONDS = "usage_seconds";
    // Cohort time store
    public static final String COLUMN_IS_EVENT = "is_event";
    public static final String COLUMN_ASSIGN_DATE = "assign_date";
    public static final String COLUMN_COHORT_ID = "cohort_id";
    public static final String COLUMN_COHORT_TTL = "cohort_ttl";
    // Session Data
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_USAGE_COUNT = "usage_count";
    public static final String COLUMN_DAY_INDEX = "day_index";
    public static final String COLUMN_DAY_PART_INDEX = "day_part_index";
    public static final String COLUMN_SYNCED = "synced";
    public static final String COLUMN_TIME_AVG = "time_avg";
    public static final String COLUMN_COUNT_AVG = "count_avg";
    // Event store
    public static final String COLUMN_VALUE = "value";
    /**
     * time_stamp is a plain column in most tables but the primary key of the accelerometer and
     * gyroscope tables. It is also the column that the upgrade steps add to older ad session and
     * device tables.
     */
    public static final String COLUMN_TIME_STAMP = "time_stamp";
    // Device store
    public static final String COLUMN_GAID = "gaid";
    public static final String COLUMN_DEVICE_TYPE = "device_type";
    public static final String COLUMN_VENDOR = "vendor";
    public static final String COLUMN_MAKE = "make";
    public static final String COLUMN_MODEL = "model";
    public static final String COLUMN_ANDROID_VERSION = "android_version";
    // Device signals
    public static final String COLUMN_BATTERY_LEVEL = "battery_level";
    public static final String COLUMN_IS_CHARGING = "is_charging";
    public static final String COLUMN_IS_SAVER_MODE_ON = "is_saver_mode_on";
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    public static final String COLUMN_SCREEN_BRIGHTNESS = "screen_brightness";
    // User app info
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_APP_NAME = "app_name";
    public static final String COLUMN_VERSION_NAME = "version_name";
    public static final String COLUMN_VERSION_CODE = "version_code";
    public static final String COLUMN_INSTALL_DATE = "install_date";
    public static final String COLUMN_UPDATE_DATE = "update_date";
    public static final String COLUMN_INSTALL_SOURCE = "install_source";
    public static final String COLUMN_MATCHED = "matched";
    // Accelerometer and gyroscope
    public static final String COLUMN_X_POS = "x_pos";
    public static final String COLUMN_Y_POS = "y_pos";
    public static final String COLUMN_Z_POS = "z_pos";
    // Ad session data
    public static final String COLUMN_AD_SESSION_DATA = "ad_session_data";
    public static final String COLUMN_EVENT_COUNTS = "events_count";


    /**
     * The ? is bound to the table name, and any row returned means the table exists. sqlite_master
     * is SQLite's own catalog of schema objects.
     */
    public static final String SQL_CHECK_TABLE_EXISTS = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
    /**
     * Written with literal table and column names rather than the constants above, so it has to be
     * kept in step by hand if user_sessions or synced is renamed.
     */
    public static final String SQL_UPDATE_USER_SESSIONS_SYNC = "UPDATE user_sessions SET synced = 1 WHERE synced = 0";

    /**
     * The statement fragments below follow the same spacing rule: keywords end with a space and
     * types begin with one.
     */
    public static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
    public static final String TABLE = "Table ";
    /**
     * Ends with a comma and a space, unlike INTEGER above, which has no space after its comma.
     */
    public static final String INTEGER_PRIMARY_KEY_AUTO_INCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
    public static final String INT = " INT, ";
    public static final String BOOLEAN = " BOOLEAN, ";
    public static final String LONG = " LONG";
    /**
     * Closes both the column list and the statement, so it must be the final fragment.
     */
    public static final String DOUBLE_BRACKET = " DOUBLE);";
    public static final String TEXT_NOT_NULL = " TEXT NOT NULL, ";
    public static final String TEXT = " TEXT,";
}
