package com.draratro.huey.dlna;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Database access callback.
 * 
 */
public class DbAccessCallback {
    private static final boolean DEBUG = true;
    private static final String TAG = "DbAccessCallback ";

    /**
     * This field is static, so all instances share one database. Every constructor call closes
     * it and sets it back to null for all of them.
     */
    private static SQLiteDatabase mDb = null;
    
    /**
     * Constructor.
     */
    public DbAccessCallback() {
        super();
        if (mDb != null) {
            mDb.close();
        }
        mDb = null;
    }
    
    /**
     * Open SQLite database.
     * 
     * @param path Database file path.
     * @return int Success: 0, Error: -1
     */
    public int openDatabase(String path) {
        int ret = -1;
        if(DEBUG) {
            Log.d(TAG, "parh: " + path);
        }
        
        // A second open while a database is open returns -1 and keeps the existing database.
        if(mDb != null) {
            Log.w(TAG, "Database already opened");
        } else {
            try {
                mDb = SQLiteDatabase.openOrCreateDatabase(path, null);
                ret = 0;
            } catch (SQLException e) {
                Log.w(TAG, "Exception: " + e.getMessage());
            }
        }
        
        return ret;
    }
    
    /**
     * Close SQLite database.
     * 
     * @return int Always 0
     */
    public int close() {
        // Returns 0 whether or not a database was open.
        int ret = 0;
        if(DEBUG) {
            Log.d(TAG, "close");
        }
        
        if(mDb == null) {
            Log.w(TAG, "Database already closed");
        } else {
            mDb.close();
            mDb = null;
        }
        
        return ret;
    }
    
    /**
     * Use exec.
     * 
     * @param query Query
     * @return int Success: 0, Error: -1
     */
    public int simpleExec(String query) {
        int ret = 0;
        if(DEBUG) {
            Log.d(TAG, "simpleExec: " + query);
        }
        if(mDb == null) {
            Log.w(TAG, "Database not opened");
            ret = -1;
        } else {
            try {
                mDb.execSQL(query);
            } catch (SQLException e) {
                Log.w(TAG, "Exception: " + e.getMessage());
                ret = -1;
            }
        }
        
        return ret;
    }
    
    /**
     * Run a query returning a single number.
     * 
     * @param query Query
     * @return int Query result, or -1 on error.
     */
    public int columnCount(String query) {
        // Returns -1 when no database is open, when the query yields no row, or on an SQL error,
        // so a real result of -1 looks the same as a failure. The long is narrowed to int, so
        // out-of-range values wrap: 4294967297 becomes 1.
        int ret = -1;
        long lResult = -1;
        if(DEBUG) {
            Log.d(TAG, "columnCount: " + query);
        }
        if(mDb == null) {
            Log.w(TAG, "Database not opened");
        } else {
            try {
            	SQLiteStatement st = mDb.compileStatement(query);
                try {
                    lResult = st.simpleQueryForLong();
                } finally {
                    st.close();
                }
            } catch (SQLiteDoneException e) {
                Log.w(TAG, "Exception: " + e.getMessage());
            } catch (SQLException e) {
                Log.w(TAG, "Exception: " + e.getMessage());
            }
            ret = (int)lResult;
        }
        
        return ret;
    }

    /**
     * Run an insert statement.
     * 
     * @param query Query
     * @return int -1 if the database is not opened, otherwise 0
     */
    public int insert(String query) {
        // Only a missing database gives -1. A failed insert is logged and still returns 0, and the
        // row id from executeInsert is discarded.
        int ret = -1;
        if(DEBUG) {
            Log.d(TAG, "insert: " + query);
        }
        if(mDb == null) {
            Log.w(TAG, "Database not opened");
        } else {
            try {
                SQLiteStatement st = mDb.compileStatement(query);
                try {
                    st.executeInsert();
                } finally {
                    st.close();
                }
            } catch (SQLException e) {
                Log.w(TAG, "Exception: " + e.getMessage());
            }
            ret = 0;
        }
        return ret;
    }
}
