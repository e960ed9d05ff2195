/*
 * Holds the table and column names of the SQLite schema that MyDBHelper builds. Each string is
 * joined directly into its CREATE TABLE and DROP TABLE statements, so a constant's value is the
 * real column name stored on disk. The three groups match the user, device and record tables.
 * Changing a value alters the schema only when the tables are created again, on a fresh install or
 * a version bump.
 */
package com.lanralio.apps.spectre.utilities;

public class DBConstants {
    /**
     * "_id" is the autoincrement integer primary key column in all three tables.
     */
    public static final String ID = "_id";

    /**
     * The user table stores every field, including weight, height and stride, as TEXT.
     */
    public static final String USER_TABLE_NAME = "spectre_user";
    public static final String USER_DEVICE_ID = "userDeviceId";
    public static final String USER_NAME = "userName";
    public static final String USER_GENDER = "gender";
    public static final String USER_BIRTH = "birth";
    public static final String USER_UNITS = "units";
    public static final String USER_WEIGHT = "weight";
    public static final String USER_HEIGHT = "height";
    /**
     * Habit count sits beside exactly two start/end column pairs, so the schema holds at most two
     * habits per user.
     */
    public static final String USER_HABIT_COUNT = "habitCount";
    public static final String USER_HABIT_1_START = "habit1Start";
    public static final String USER_HABIT_1_END = "habit1End";
    public static final String USER_HABIT_2_START = "habit2Start";
    public static final String USER_HABIT_2_END = "habit2End";
    public static final String USER_STRIDE = "stride";
    public static final String USER_STRIDE_DEFAULT = "stride_default";

    public static final String DEVICE_TABLE_NAME = "spectre_device";
    public static final String DEVICE_MAC = "deviceMac";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_START_DATE = "deviceStartDate";
    public static final String DEVICE_COMPLETE_DATE = "deviceCompleteDate";
    /**
     * The device-to-user link is a plain TEXT column; no foreign-key constraint is declared for
     * it.
     */
    public static final String DEVICE_USER_ID = "deviceUserId";

    public static final String RECORD_TABLE_NAME = "spectre_record";
    /**
     * The user and device ids on a record are TEXT columns with no declared constraint tying them
     * to the other tables.
     */
    public static final  String RECORD_USER_ID = "recordUserId";
    public static final String RECORD_DEVICE_ID = "recordDeviceId";
    public static final String RECORD_DATE = "recordDate";
    public static final String RECORD_IS_COMPLETE = "recordIsComplete";
    public static final String RECORD_STEP = "recordStep";
    public static final String RECORD_STEP_DISTANCE = "recordStepDistance";
    public static final String RECORD_STEP_TIME = "recordStepTime";
    public static final String RECORD_RUN_DISTANCE = "recordRunDistance";
    public static final String RECORD_RUN_TIME = "recordRunTime";
    public static final String RECORD_RUN_STEP = "recordRunStep";
    public static final String RECORD_RUN_CALORIES = "recordRunCalories";
    public static final String RECORD_CALORIES = "recordCalories";
    public static final String RECORD_SLEEP = "recordSleep";
    public static final String RECORD_WATER_COUNT = "recordWaterCount";
    public static final String RECORD_RUN_IS_COMPLETE =  "recordRunIsComplete";
    public static final String RECORD_WATER_IS_COMPLETE = "recordWaterIsComplete";
    /**
     * Column order in the created table follows CREATE_RECORD_TABLE, not this list; for example,
     * the run and water completion flags come right after recordIsComplete there.
     */
    public static final String RECORD_AWAKENED_SLEEP = "recordAwakenedSleep";
}
