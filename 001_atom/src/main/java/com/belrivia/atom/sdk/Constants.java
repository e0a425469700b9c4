package com.belrivia.atom.sdk;

/**
 * class to manage the default constants
 */
public class Constants {

    /**
     * Default value for column 'synced' ; 0 means not yet synced
     */
    public static final int COLUMN_SYNCED = 0;

    /**
     * Default value to read from data base
     */
    public static final int DEFAULT_VALUE_HUNDRED = 100;

    /**
     * Default value for the max number of records that can be stored in the database
     */
    public static final int ACC_GYRO_MAX_RECORDS_DEFAULT = 5 * 60 * 10;

    /**
     * Default batch size for sensor records
     */
    public static final int SENSOR_DEFAULT_BATCH_SIZE = 100;

    /**
     * Default time between sensor batch operations, in milliseconds
     */
    public static final int SENSOR_DEFAULT_BATCH_TIME_MS = 60000; // 1 minute

    /**
     * Default value for the accelerometer and gyroscope frequency Hz
     */
    public static final int ACC_GYRO_FREQUENCY_DEFAULT = 5;

    /**
     * Default value for the frequency of the other sensors in Hz
     */
    public static final int SENSOR_DEFAULT_FREQUENCY_HZ = 3;

    /**
     * Key identifying the accelerometer
     */
    public static final String ACCELEROMETER = "ACCELEROMETER";

    /**
     * Key identifying the gyroscope
     */
    public static final String GYROSCOPE = "GYROSCOPE";


    /**
     * Key identifying the sensor frequency setting
     */
    public static final String FREQUENCY = "FREQUENCY";


    /**
     * Key identifying the maximum number of accelerometer/gyroscope records in the database
     */
    public static final String MAX_ACC_GYRO_DB_LIMIT = "MAX_ACC_GYRO_DB_LIMIT";


    /**
     * Key identifying the sensor batch size setting
     */
    public static final String BATCH_SIZE = "BATCH_SIZE";


    /**
     * Key identifying the sensor batch operation interval setting
     */
    public static final String BATCH_OPERATION_IN_MILLIS = "BATCH_OPERATION_IN_MILLIS";

    /**
     * Default value to identify TRUE
     */
    public static final String TRUE = "True";

    /**
     * Default value to identify FALSE
     */
    public static final String FALSE = "False";

    /**
     * Default value to identify SURVEY DATA
     */
    public static final String SURVEY_DATA = "SurveyData";

    // Vendor id checked for TCF vendor consent.
    public static final int VERVE_VENDOR_ID = 512;

    // TCF purpose ids checked for consent
    public static final int TCF_PURPOSE_FLAG_1 = 1;
    public static final int TCF_PURPOSE_FLAG_3 = 3;
    public static final int TCF_PURPOSE_FLAG_4 = 4;
    public static final int TCF_PURPOSE_FLAG_7 = 7;
    public static final int TCF_PURPOSE_FLAG_9 = 9;
    public static final int TCF_PURPOSE_FLAG_10 = 10;

    // the interval under which usage is written to the database
    public static final int USAGE_WRITE_INTERVAL_DEFAULT = 10 * 60 * 1000; // 10 minutes
}
