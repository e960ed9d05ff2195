/*
 * Opens the SPECTREDB SQLite database through SQLiteOpenHelper and defines its three tables from
 * the DBConstants names. getInstance lazily builds one shared helper bound to the application
 * context. The framework calls onCreate when the database file is new and onUpgrade when the
 * stored version is below DATABASE_VERSION. The upgrade drops all three tables and recreates them,
 * so every stored row is discarded.
 */
package com.lanralio.apps.spectre.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {

    /**
     * Set on the first getInstance call and returned unchanged on every later call.
     */
    private static MyDBHelper mInstance = null;
    private static final String DATABASE_NAME = "SPECTREDB";
    /**
     * Raising this number makes existing installs run onUpgrade, which empties every table.
     */
    private static final int DATABASE_VERSION = 2;

    public static MyDBHelper getInstance(Context context) {
        if (mInstance == null) {
            // Uses the application context so the shared helper does not keep an Activity alive.
            mInstance = new MyDBHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Calling this constructor directly gives a separate helper that is not the one getInstance
     * shares.
     */
    public MyDBHelper(Context context) {
        // A null CursorFactory makes queries use the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, or when onUpgrade calls it after
     * dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建users表
        String CREATE_USER_TABLE = "CREATE TABLE " +
                DBConstants.USER_TABLE_NAME + " (" +
                DBConstants.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBConstants.USER_DEVICE_ID + " TEXT, " +
                DBConstants.USER_NAME + " TEXT, " +
                DBConstants.USER_GENDER + " TEXT, " +
                DBConstants.USER_BIRTH + " TEXT, " +
                DBConstants.USER_UNITS + " TEXT," +
                DBConstants.USER_WEIGHT + " TEXT," +
                DBConstants.USER_HEIGHT + " TEXT," +
                DBConstants.USER_HABIT_COUNT + " TEXT," +
                DBConstants.USER_HABIT_1_START + " TEXT," +
                DBConstants.USER_HABIT_1_END + " TEXT," +
                DBConstants.USER_HABIT_2_START + " TEXT," +
                DBConstants.USER_HABIT_2_END + " TEXT," +
                DBConstants.USER_STRIDE + " TEXT," +
                DBConstants.USER_STRIDE_DEFAULT + " TEXT)";
        //创建devices表
        String CREATE_DEVICE_TABLE = "CREATE TABLE " +
                DBConstants.DEVICE_TABLE_NAME + " (" +
                DBConstants.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBConstants.DEVICE_MAC + " TEXT, " +
                DBConstants.DEVICE_NAME + " TEXT, " +
                DBConstants.DEVICE_START_DATE + " DATETIME, " +
                DBConstants.DEVICE_COMPLETE_DATE + " DATETIME, " +
                DBConstants.DEVICE_USER_ID+ " TEXT)";

        // All measurements and completion flags are declared TEXT, so values come back as strings
        // and readers must parse any numbers themselves.
        String CREATE_RECORD_TABLE = "CREATE TABLE " +
                DBConstants.RECORD_TABLE_NAME + " (" +
                DBConstants.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBConstants.RECORD_USER_ID + " TEXT, " +
                DBConstants.RECORD_DEVICE_ID + " TEXT, " +
                DBConstants.RECORD_DATE + " DATETIME, " +
                DBConstants.RECORD_IS_COMPLETE + " TEXT, " +
                DBConstants.RECORD_RUN_IS_COMPLETE + " TEXT, " +
                DBConstants.RECORD_WATER_IS_COMPLETE + " TEXT, " +
                DBConstants.RECORD_STEP+ " TEXT, " +
                DBConstants.RECORD_STEP_DISTANCE+ " TEXT, " +
                DBConstants.RECORD_STEP_TIME+ " TEXT, " +
                DBConstants.RECORD_RUN_DISTANCE+ " TEXT, " +
                DBConstants.RECORD_RUN_TIME + " TEXT, " +
                DBConstants.RECORD_RUN_STEP+ " TEXT, " +
                DBConstants.RECORD_RUN_CALORIES+ " TEXT, " +
                DBConstants.RECORD_CALORIES + " TEXT, " +
                DBConstants.RECORD_SLEEP + " TEXT, " +
                DBConstants.RECORD_WATER_COUNT + " TEXT, " +
                DBConstants.RECORD_AWAKENED_SLEEP + " TEXT)";

        // 执行创建表的sql语句
        db.execSQL(CREATE_USER_TABLE);
        // No table references another through constraints, so the creation order of these
        // statements does not matter.
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_RECORD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the new one,
        // so this branch is the path taken; for example, going from version 1 to 2 drops all three
        // tables.
        if (newVersion > oldVersion) {
            String DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.USER_TABLE_NAME;
            db.execSQL(DROP_TABLE);
            DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.DEVICE_TABLE_NAME;
            db.execSQL(DROP_TABLE);
            DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.RECORD_TABLE_NAME;
            db.execSQL(DROP_TABLE);

            // Recreates empty tables with the current schema, so users, devices and records from
            // the old version are lost.
            onCreate(db);
        } else {
            onCreate(db);
        }
    }
}
