/*
 * Holds the SQLite database handle that every DAO subclass assigns in its constructor and then
 * queries.
 */
package com.ixrevo.carrecorder.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * 基地类
 */
public class BaseDao {
    protected SQLiteDatabase db;
}
