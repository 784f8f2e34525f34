/*
 * Creates the app's three SQLite tables the first time the database is opened. onUpgrade does
 * nothing, so raising the version leaves existing tables unchanged.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Sqlitehelper extends SQLiteOpenHelper {
    public Sqlitehelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public Sqlitehelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version, @Nullable DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public Sqlitehelper(@Nullable Context context, @Nullable String name, int version, @NonNull SQLiteDatabase.OpenParams openParams) {
        super(context, name, version, openParams);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLite gives the int column integer affinity, storing up to 64 bits, so millisecond
        // timestamps fit in sleeptime.
        sqLiteDatabase.execSQL("create table snoredata(sleeptime int,snorelist text)");
        // SleepState keeps one row per session here, keyed by its createtime, with the segment
        // list as JSON in sleeplist. No unique constraint exists, so uniqueness rests on
        // SleepState's query-then-insert-or-update.
        sqLiteDatabase.execSQL("create table sleepdata(sleeptime int,sleeplist text)");
        sqLiteDatabase.execSQL("create table sleeptime(days varchar(100),times text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
