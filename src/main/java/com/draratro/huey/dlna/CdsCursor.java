/*
 * Serves UPnP content-directory browse results as an Android cursor backed by a per-server SQLite
 * cache. The constructor parses the URI and checks the cache manager table to learn how many items
 * are already stored. It then starts a background thread that sends DlnaApi browse requests from
 * that index in batches, and blocks until the first batch or the end of browsing before opening
 * the database for reading. Rows are read through two sub-cursors of up to 200 rows each, a
 * current and a previous window, and a move past the cached count queues another browse request.
 * Property names are encoded into SQL-safe column names and decoded again for callers, while
 * repeated properties kept in a separate table are listed as extra column names after the table's
 * own columns, with a numbered suffix.
 */
package com.draratro.huey.dlna;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Read-only cursor whose row getters delegate to the current sub-cursor in mCursorWindow rather
 * than to the inherited mWindow. mWindow is only filled on demand by fillWindow and getWindow.
 * Every update method returns false.
 */
class CdsCursor extends AbstractWindowedCursor {
    private static final String TAG = "Huey";
    private static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Table names indexed by the TABLE_* constants below, so the order of this array must match
     * those values.
     */
    private static final String[] TABLE_NAME = { "children", "metadata",
            "duplicate", "cachemgr" };
    private static final int TABLE_CHILDREN = 0;
    private static final int TABLE_METADATA = 1;
    private static final int TABLE_DUPLICATE = 2;
    private static final int TABLE_CACHEMGR = 3;

    /**
     * loadCursorWindow rounds a position down to a multiple of HALF_WINDOW_SIZE and starts one
     * half window earlier, so each loaded window of WINDOW_SIZE rows reaches about 100 rows behind
     * and ahead of the requested row.
     */
    private static final int WINDOW_SIZE = 200;
    private static final int HALF_WINDOW_SIZE = 100;
    /**
     * Indexes into both mCursorWindow and mStartPosition. The two arrays are always swapped or
     * moved together so that each sub-cursor stays paired with its absolute start row.
     */
    private static final int CW_PREV = 0;
    private static final int CW_CURR = 1;

    /**
     * Size of the first browse batch. Follow-up batches in BgBrowse use mRequestedCount shifted
     * left by one (8 becomes 16), clamped to MAXIMUM_REQUEST_COUNT.
     */
    private static final int INITIAL_REQUEST_COUNT = 8;
    private static final int MAXIMUM_REQUEST_COUNT = 16;

    /**
     * Minimum gap in milliseconds between intermediate notifyChange calls from the browse thread.
     * The final notification at thread exit is always sent.
     */
    private static final int NOTIFY_UPDATE_PERIOD = 2000;

    /**
     * Raising this value makes CdsDatabaseHelper.onUpgrade drop and recreate every cache table in
     * existing database files.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Number of times a request that failed with MINT_HTTP_CONNECT_TIMEDOUT is queued again. The
     * counter is reset after each successful batch.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * 24 * 60 * 60 * 1000 milliseconds, used to turn the day count given to setCdsCacheExpireDates
     * into an expiry span.
     */
    private static final long DAYS_IN_MILLISEC = 86400000;

    /**
     * Optional int key in respond() extras. With MetaDataURI, a value of 0 or more moves the
     * cursor to that row before the metadata XML is built.
     */
    public static final String EXTRAS_CURSOR_POSITION = "cursorPosition";
    
    /**
     * Joins a repeated property name and its 1-based occurrence number, with the number placed
     * before any '@' attribute part, for example "res-2@size".
     */
    public static final String DUP_SEPARATOR = "-";

    /**
     * Property names whose values metadataUri cuts to MAXIMUM_PROPERTY_256_LENGTH bytes, matched
     * case-insensitively by isProperty256Limitation.
     */
    private static String[] RECOMMENDED_PROPERTY_NAMES = new String[] {
            DlnaCdsStore.CREATOR, DlnaCdsStore.ALBUM, DlnaCdsStore.GENRE,
            DlnaCdsStore.DATE, DlnaCdsStore.DURATION, DlnaCdsStore.RESOLUTION,
            "res@size", "@childCount",
            "upnp:channelName", "upnp:channelNr" };

    private static final int MAXIMUM_PROPERTY_256_LENGTH = 256;
    private static final int MAXIMUM_ELEMENT_VALUE_LENGTH = 1024;

    private String mUdn;
    private DlnaApi mDlna;

    /**
     * mCursorWindow holds the current and the previously loaded sub-cursor. mStartPosition holds
     * the absolute row number of each one's first row, or START_POSITION_INVALID when that slot
     * holds no usable window.
     */
    private Cursor[] mCursorWindow = { null, null };
    private int[] mStartPosition = { -1, -1 };
    /**
     * Lazily computed values where -1 means not yet known. requery resets all three so they are
     * computed again from the database.
     */
    private int mDbCount = -1;
    private int mDbColumnCount = -1;
    private int mDbBackendColumnCount = -1;

    /**
     * Last absolute row and the column count written into mWindow by fillWindow. They let a later
     * fill with the same start position append rows instead of clearing the window.
     */
    private int mWindowValidRow = -1;
    private int mWindowValidColumns = -1;

    /**
     * Batch size for the first browse request and for requests queued by reBrowse. It is also the
     * rounding step onMove uses to choose a starting index. Nothing in this class changes it.
     */
    private int mRequestedCount = INITIAL_REQUEST_COUNT;
    private DlnaCds mContentProvider;

    /**
     * When true, BgBrowse queues the next batch itself if the head of the queue does not already
     * start at the next unread index.
     */
    private boolean mAutoBgBrowse = false;
    /**
     * Written by the browse thread and by checkCache, and read from the caller's thread by
     * getExtras, hence volatile. mLastError is 0 on success, -1 on abort or transaction failure,
     * and otherwise the failing result code.
     */
    private volatile int mTotalMatches = -1;
    private volatile int mLastError = 0;

    private Uri mUri;
    private String mId;
    private String mFilter;
    /**
     * Projection with each name passed through nc, or {"*"} when no projection was given. mFilter
     * holds the same names unencoded and comma-joined, and is sent to the server as the browse
     * filter.
     */
    private String[] mProjection;
    /**
     * Selection rewritten by ncl so that unquoted property names match the encoded column names.
     */
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;

    private CdsDatabaseHelper mDbHelper;
    private SQLiteDatabase mDB;
    /**
     * TABLE_CHILDREN or TABLE_METADATA. It selects which table is counted and read, and whether
     * rows match on PARENT_ID or on ID.
     */
    private int mTableId;

    /**
     * Static, so one lock is shared by every cursor instance. It serializes the DlnaApi
     * transaction and browse in BgBrowse with the cache-manager transaction in checkCache across
     * all cursors.
     */
    private static final Object mBrowseLock = new Object();

    /**
     * Starts closed. The constructor blocks on it after starting a browse, and BgBrowse opens it
     * after each successful batch and again when it exits.
     */
    private ConditionVariable mBrowseWaiting = new ConditionVariable(false);

    /**
     * Browse result code that BgBrowse treats as a connect timeout and retries up to RETRY_COUNT
     * times.
     */
    private final int MINT_HTTP_CONNECT_TIMEDOUT = 2104;

    private static final int START_POSITION_INVALID = -1;

    /**
     * Set by onMove when moving the sub-cursor throws. While it is set, the column and value
     * getters return the placeholder values below instead of touching the sub-cursor, and
     * initCursor or a successful move clears it.
     */
    private boolean m_bFakePosition = false;
    private int mFakeInt = 0;
    private Long mFakeLong = new Long(0);
    private short mFakeShort = 0;
    private Float mFakeFloat = new Float(0);
    private Double mFakeDouble = new Double(0);
    private int mFakeColumnCount = 0;
    private int mFakeColumnIndex = 0;
    private String mFakeColumnName = new String("");
    private String mFakeString = new String(".....");

    /**
     * Default expiry in hours. 3 * 24 = 72 hours, which becomes 259,200,000 ms in
     * sCdsCacheExpireTime.
     */
    private static final long DEFAULT_EXPIRE_DATES = 3 * 24; // hours

    /**
     * Bit flags tested with debugLevel & flag. DEBUG_LEVEL_TIME logs elapsed times and
     * DEBUG_LEVEL_VERBOSE logs browse arguments and results.
     */
    private final int DEBUG_LEVEL_NONE = 0;
    private final int DEBUG_LEVEL_TIME = 1;
    private final int DEBUG_LEVEL_VERBOSE = 2;

    private int debugLevel = DEBUG_LEVEL_NONE;

    /**
     * One queued browse batch: the server index to start at and the number of items to ask for.
     */
    private class BrowseRequest {
        private int mStartingIndex;
        private int mRequestedCount;

        public BrowseRequest(int startingIndex, int requestedCount) {
            mStartingIndex = startingIndex;
            mRequestedCount = requestedCount;
        }

        public int getStartingIndex() {
            return mStartingIndex;
        }

        public int getRequestedCount() {
            return mRequestedCount;
        }
    }

    /**
     * FIFO queue of pending batches. The constructor, reBrowse and BgBrowse itself append to it,
     * and only BgBrowse removes from the head. The thread ends when the queue is empty at the top
     * of its loop.
     */
    private List<BrowseRequest> syncBrowseRequestList = Collections
            .synchronizedList(new ArrayList<BrowseRequest>());

    /**
     * Gate that BgBrowse waits on before queueing each follow-up batch. It starts open. deactivate
     * and respond with SetBgThreadStatus 0 close it, and requery, terminateBgBrowse and
     * SetBgThreadStatus 1 open it.
     */
    private ConditionVariable mBgControl = new ConditionVariable(true);

    /**
     * Pairs laid out as encoded token then original character, the reverse of the replacements
     * made by nc. rnc relies on each token sitting at an even index.
     */
    static private final String[] sReverseConversionTable = new String[] {
            "_aps_", "'", "_dqu_", "\"", "_atm_", "@", "_col_", ":", "_dot_",
            ".", "_min_", "-" };
    /**
     * Records a pause requested through respond() so that a later requery does not reopen
     * mBgControl on its own.
     */
    private boolean mPausedByRespond = false;

    /**
     * A Thread can be started only once, so reBrowse creates a new BgBrowse when this one has
     * finished. terminateBgBrowse sets the field to null.
     */
    private BgBrowse mBgBrowse = new BgBrowse();

    /**
     * Worker that drains syncBrowseRequestList, sending each batch to the server through DlnaApi
     * and publishing progress in mTotalMatches, mLastError and the status string.
     */
    private class BgBrowse extends Thread {
        /**
         * Set by terminateBgBrowse. It is checked at the top of each loop pass and again after
         * each successful batch, so an abort takes effect between batches.
         */
        private volatile boolean mAbortRequest = false;
        /**
         * Status strings read by getExtras: INITIATED before the thread runs, RUNNING, OK,
         * ABORTED, or an ERROR text. The constructor sets SEVER_NOT_FOUND when server selection
         * fails.
         */
        private volatile String mBrowseStatus = "INITIATED";

        public String getBrowseStatus() {
            return mBrowseStatus;
        }

        public void setBroseStatus(String status) {
            mBrowseStatus = status;
        }

        @Override
        public void run() {
            BrowseResult browseResult;

            // 1: direct children, 0: metadata
            int browseFlag = 1;
            if (mTableId != TABLE_CHILDREN)
                browseFlag = 0;
            String selection = mFilter;
            int startingIndex = 0;
            // Sorting is never requested from the server. The local query orders rows by
            // mSortOrder or by RESPONSE_ORDER.
            String sortCriteria = new String("");
            int count = 0;
            int requestedCount;
            int retryCount = RETRY_COUNT;

            mBrowseStatus = "RUNNING";
            mLastError = 0;

            // Before the first request, other servers' cache databases, and this server's only
            // when browsing the root "0", lose cache-manager rows older than the expiry time. The
            // triggers then remove their cached rows.
            cacheControl(CACHE_CONTROL_CLEAR_EXPIRED, mUdn);

            long lastNotifyTime = System.currentTimeMillis();
            
            while (syncBrowseRequestList.size() > 0) {
                if (mAbortRequest) {
                    mLastError = -1;
                    mBrowseStatus = "ABORTED";
                    break;
                }

                long t1, t2, t3;
                t1 = 0;
                t2 = 0;
                t3 = 0;

                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    t1 = System.currentTimeMillis();
                }

                // The removed request is kept in lastReq so that a timed-out batch can be put back
                // on the queue unchanged.
                BrowseRequest lastReq = syncBrowseRequestList.remove(0);
                startingIndex = lastReq.getStartingIndex();
                requestedCount = lastReq.getRequestedCount();

                // The shared static lock keeps any other cursor from browsing or from running
                // checkCache while this DlnaApi transaction is open.
                synchronized (mBrowseLock) {
                    // If the transaction cannot start, the thread stops with mTotalMatches 0 and
                    // drops the remaining queued requests' effect for this run.
                    if (mDlna.beginTransaction() != 0) {
                        Log.e(TAG, "BeginTransacition: Failed:");
                        mLastError = -1;
                        mBrowseStatus = "ERROR: Database is locked";
                        mTotalMatches = 0;
                        break;
                    }

                    if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                        t2 = System.currentTimeMillis();
                    }

                    if ((debugLevel & DEBUG_LEVEL_VERBOSE) > 0)
                        Log.d(TAG, "Browse() start=" + startingIndex + " count="
                                + requestedCount);
                    browseResult = mDlna.browse(mId, browseFlag, selection,
                            startingIndex, requestedCount, sortCriteria);

                    if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                        t3 = System.currentTimeMillis();
                        Log.d(TAG, "Browse: elapsedTime= " + (t3 - t2));
                    }

                    if ((debugLevel & DEBUG_LEVEL_VERBOSE) > 0)
                        Log.d(TAG,
                                "Browse() ret="
                                        + (browseResult == null ? null
                                                : browseResult.getResult()));
                    mDlna.endTransaction();
                }

                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    t3 = System.currentTimeMillis();
                    Log.d(TAG, "Browse: lockTime= " + (t3 - t1));
                }

                // Success path. A null result or a non-zero result code falls through to the
                // branches below.
                if (browseResult != null
                        && browseResult.getResult() == 0) {
                    int numberReturned = browseResult.getNumberReturned();
                    // count totals the items this thread run has received, and startingIndex moves
                    // to the next unread server index. Example: a request at 40 returning 8 of 100
                    // gives count 8 and startingIndex 48.
                    count += numberReturned;
                    startingIndex += numberReturned;
                    int totalMatches = browseResult.getTotalMatches();
                    retryCount = RETRY_COUNT;

                    // A reported total of 0 is read as the server not knowing the total, so the
                    // number of items seen so far stands in for it.
                    if (totalMatches == 0)
                        totalMatches = startingIndex;
                    mTotalMatches = totalMatches;

                    // If more items remain and the queue head already starts at the next index,
                    // for example a request added by reBrowse, nothing is added here. Otherwise a
                    // request is added only when mAutoBgBrowse is set.
                    if (count < totalMatches) {
                        if (syncBrowseRequestList.size() > 0
                                && syncBrowseRequestList.get(0)
                                        .getStartingIndex() == startingIndex) {
                            if ((debugLevel & DEBUG_LEVEL_VERBOSE) > 0) {
                                Log.d(TAG, "next request="
                                        + syncBrowseRequestList.get(0)
                                                .getStartingIndex());
                            }
                        } else if (mAutoBgBrowse) {
                            if ((debugLevel & DEBUG_LEVEL_VERBOSE) > 0) {
                                Log.d(TAG, "add next request=" + startingIndex);
                            }
                            BrowseRequest req = new BrowseRequest(
                                    startingIndex, requestedCount);
                            
                            syncBrowseRequestList.add(req);
                        }
                    }

                    if ((debugLevel & DEBUG_LEVEL_VERBOSE) > 0)
                        Log.d(TAG, "notifyChange: " + mUri.toString());
                    // Throttles intermediate change notifications to at most one per
                    // NOTIFY_UPDATE_PERIOD, so observers are not flooded while batches arrive.
                    if ((System.currentTimeMillis() - lastNotifyTime) > NOTIFY_UPDATE_PERIOD) {
                        mContentProvider.getContext().getContentResolver()
                                .notifyChange(mUri, null);
                        lastNotifyTime = System.currentTimeMillis();
                    }
                    // Releases the constructor's wait as soon as one batch has succeeded, so the
                    // cursor opens without waiting for the whole listing.
                    mBrowseWaiting.open();

                    // An empty batch ends browsing as a normal finish.
                    if (numberReturned == 0) {
                        Log.d(TAG, "No contents");
                        mLastError = 0;
                        break;
                    }

                    if (mAbortRequest) {
                        mLastError = -1;
                        mBrowseStatus = "ABORTED";
                        break;
                    }

                    // && binds tighter than ||, so the next batch is queued when fewer items than
                    // mTotalMatches have arrived, or when the server reports no total.
                    // numberReturned is never 0 here because of the break above.
                    if (count < mTotalMatches
                            || ((browseResult != null) && (browseResult.getTotalMatches() == 0))
                            && (numberReturned != 0)) {
                        // Waits here while the gate is closed, so a pause from respond() or
                        // deactivate() stops the thread before it queues another batch.
                        mBgControl.block(); // Waiting BG Process.

                        // With mRequestedCount at 8 this gives 16, which already equals
                        // MAXIMUM_REQUEST_COUNT, so every follow-up batch asks for 16 items.
                        requestedCount = mRequestedCount << 1;

                        if (requestedCount > MAXIMUM_REQUEST_COUNT)
                            requestedCount = MAXIMUM_REQUEST_COUNT;

                        BrowseRequest req = new BrowseRequest(startingIndex,
                                requestedCount);
                        syncBrowseRequestList.add(req);

                        Thread.yield();
                    }
                    // After the first successful batch the thread drops to minimum priority, so
                    // the remaining batches compete less with the caller's thread.
                    setPriority(Thread.MIN_PRIORITY);
                } else if (mTotalMatches > 0 && startingIndex >= mTotalMatches) {
                    mLastError = 0;
                    break;
                } else {
                    // A null result means the call itself failed, so the code comes from DlnaApi's
                    // last error. Otherwise it is the result code returned with the result.
                    Integer lastError = new Integer(
                            browseResult == null ? mDlna.getLastError()
                                    : browseResult.getResult());
                    // On a connect timeout the same request goes back to the tail of the queue.
                    // With RETRY_COUNT 3, timeouts leave 2, 1 and 0 retries, and a fourth
                    // consecutive timeout ends the thread with an error.
                    if (lastError.intValue() == MINT_HTTP_CONNECT_TIMEDOUT) {
                        retryCount--;
                        if (retryCount >= 0) {
                            Log.e(TAG, "Browse: RETRY: " + retryCount);
                            syncBrowseRequestList.add(lastReq);
                            continue;
                        }
                    }
                    Log.e(TAG, "Browse Failed: " + mUri.toString() + " ("
                            + lastError + ")");
                    mLastError = lastError;
                    mBrowseStatus = "ERROR: Browse result code: " + lastError;

                    break;
                }
            }

            // Only a run that ended without an error code reports OK, while aborted and failed
            // runs keep the status set at their break.
            if (mLastError == 0) {
                mBrowseStatus = "OK";
            }

            // A final notification and a second open of mBrowseWaiting ensure that observers see
            // the end state and that the constructor's wait returns even when no batch succeeded.
            mContentProvider.getContext().getContentResolver()
                    .notifyChange(mUri, null);
            mBrowseWaiting.open();
        }
    };

    /**
     * Opens the database file named "<udn>.db" for one media server. cacheControl finds these
     * files by their "uuid:" prefix and ".db" suffix.
     */
    static class CdsDatabaseHelper extends SQLiteOpenHelper {
        public CdsDatabaseHelper(Context context, String mUdn) {
            super(context, mUdn + (".db"), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Property names contain characters such as ':' and '@', so every column name is
            // passed through nc. The metadata table below uses the same layout.
            db.execSQL("CREATE TABLE " + TABLE_NAME[TABLE_CHILDREN] + "("
                    + nc(DlnaCdsStore.UID)
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + nc(DlnaCdsStore.ID) + " TEXT, "
                    + nc(DlnaCdsStore.RESPONSE_ORDER) + " INTEGER, "
                    + nc(DlnaCdsStore.PARENT_ID) + " TEXT, "
                    + nc(DlnaCdsStore.RESTRICTED) + " INTEGER, "
                    + nc(DlnaCdsStore.TITLE) + " TEXT, "
                    + nc(DlnaCdsStore.CLASS) + " TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_NAME[TABLE_METADATA] + "("
                    + nc(DlnaCdsStore.UID)
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + nc(DlnaCdsStore.ID) + " TEXT, "
                    + nc(DlnaCdsStore.RESPONSE_ORDER) + " INTEGER, "
                    + nc(DlnaCdsStore.PARENT_ID) + " TEXT, "
                    + nc(DlnaCdsStore.RESTRICTED) + " INTEGER, "
                    + nc(DlnaCdsStore.TITLE) + " TEXT, "
                    + nc(DlnaCdsStore.CLASS) + " TEXT);");
            // Holds repeated properties as name and value pairs per object. Each row's UID, added
            // to the backend column count, is the column index exposed for that value.
            db.execSQL("CREATE TABLE " + TABLE_NAME[TABLE_DUPLICATE] + "("
                    + nc(DlnaCdsStore.UID)
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + nc(DlnaCdsStore.ID) + " TEXT, "
                    + nc(DlnaCdsStore.PARENT_ID) + " TEXT, " + "name TEXT, "
                    + "value TEXT);");
            // One row per cached container or metadata key, since ID is UNIQUE. PROJECTION,
            // SORT_ORDER and HOST must match for the entry to be reused, and DATE holds seconds
            // since the epoch for expiry.
            db.execSQL("CREATE TABLE "
                    + TABLE_NAME[TABLE_CACHEMGR]
                    + "("
                    + nc(DlnaCdsStore.UID)
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "ID TEXT UNIQUE,"
                    + " PROJECTION TEXT,"
                    + " SORT_ORDER TEXT,"
                    + " UPDATE_ID INTEGER,"
                    + " CACHED_ITEMS INTEGER,"
                    + " TOTAL_MATCHES INTEGER,"
                    + " DATE TIME,"
                    + " HOST TEXT"
                    + ");");
            // Deleting a cache-manager row cascades through these triggers: children whose
            // PARENT_ID equals the deleted ID, metadata rows with that ID, and duplicate rows with
            // that PARENT_ID are removed.
            db.execSQL("CREATE TRIGGER cache_cleanup_children "
                    + " DELETE ON " + TABLE_NAME[TABLE_CACHEMGR] + " BEGIN"
                    + " DELETE FROM " + TABLE_NAME[TABLE_CHILDREN] + " WHERE "
                    + nc(DlnaCdsStore.PARENT_ID) + " = old.ID; END;");
            db.execSQL("CREATE TRIGGER cache_cleanup_metadata "
                    + " DELETE ON " + TABLE_NAME[TABLE_CACHEMGR] + " BEGIN"
                    + " DELETE FROM " + TABLE_NAME[TABLE_METADATA] + " WHERE "
                    + nc(DlnaCdsStore.ID) + " = old.ID; END;");
            db.execSQL("CREATE TRIGGER cache_cleanup_duplicate "
                    + "DELETE ON " + TABLE_NAME[TABLE_CACHEMGR] + " BEGIN"
                    + " DELETE FROM " + TABLE_NAME[TABLE_DUPLICATE] + " WHERE "
                    + nc(DlnaCdsStore.PARENT_ID) + " = old.ID; END;");
            return;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cached data can always be fetched again, so the upgrade simply drops every table and
            // recreates the current schema.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[TABLE_CHILDREN]);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[TABLE_METADATA]);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[TABLE_DUPLICATE]);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[TABLE_CACHEMGR]);
            onCreate(db);
        }
    }

    /**
     * Turns an encoded column name back into the property name by replacing each token from
     * sReverseConversionTable that starts at an underscore. Example: "res_atm_size" becomes
     * "res@size" and "upnp_col_class" becomes "upnp:class". An underscore that starts no token is
     * copied unchanged.
     */
    static String rnc(String column) {
        if (column == null) {
            Log.w(TAG, "rnc(null)");
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String src = new String(column);
        int len = src.length();

        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);

            switch (c) {
            case '_':
                boolean bReplaced = false;

                // Search Reverse Replace Table
                for (int n = 0; n < sReverseConversionTable.length; n++) {
                    // On a match, i skips to the token's last character (the loop's i++ passes
                    // it), and n++ steps from the token to its replacement at the next index.
                    if (src.startsWith(sReverseConversionTable[n], i)) {
                        i += sReverseConversionTable[n].length() - 1;
                        n++;
                        sb.append(sReverseConversionTable[n]);
                        bReplaced = true;
                        break;
                    }
                }

                if (bReplaced)
                    continue;
                break;
            default:
                break;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Makes a property name usable as an SQLite column name by replacing quote, '@', ':', '.' and
     * '-' with underscore tokens. Example: "res@size" becomes "res_atm_size". rnc reverses the
     * mapping.
     */
    static String nc(String column) {
        if (column == null) {
            Log.w(TAG, "nc(null)");
            return "";
        }

        String target = new String(column);

        return target.replace("'", "_aps_").replace("\"", "_dqu_")
                .replace("@", "_atm_").replace(":", "_col_")
                .replace(".", "_dot_").replace("-", "_min_");
    }

    /**
     * Encodes column names inside a selection while leaving quoted literals alone. The text is
     * split on single spaces, and words from one starting with a quote through one ending with the
     * same quote are copied unchanged. Example: "upnp:class = 'object.item'" becomes
     * "upnp_col_class = 'object.item' ", and the result always ends with a space.
     */
    private static String ncl(String sqlline) {
        if (sqlline == null)
            return "";

        String[] words = sqlline.split(" ");

        StringBuffer sb = new StringBuffer();

        boolean qstart = false;
        char qchar = 0;

        for (String word : words) {
            char c = word.length() > 0 ? word.charAt(0) : 0;
            if (c == '\'' || c == '"') {
                qstart = true;
                qchar = c;
            }
            sb.append(qstart ? word : nc(word));
            sb.append(" ");

            if (qstart && word.length() > 0) {
                if (word.charAt(word.length() - 1) == qchar) {
                    qstart = false;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Strips a duplicate suffix from an element name. Example: "dc:creator-2" becomes
     * "dc:creator". A '-' followed by no digit from 1 to 9 leaves the name unchanged.
     */
    private static String basename(String element) {
        if (element.indexOf(DUP_SEPARATOR) < 0)
            return element;
        
        return element.split(DUP_SEPARATOR + "[1-9]")[0];
    }

    /**
     * Runs the whole setup on the caller's thread. It may block in checkCache while the database
     * is locked and on mBrowseWaiting until the first batch arrives, and it always ends by opening
     * the cursor through initCursor.
     */
    public CdsCursor(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder,
            DlnaCds contentProvider) {
        // mWindow is the inherited window. Rows are copied into it only by fillWindow.
        mWindow = new CursorWindow(true);
        mContentProvider = contentProvider;
        mUri = uri;

        // parseUri returns the leading empty segment at index 0, then the server UDN and the
        // object id, already URL-decoded.
        String[] uriElements = parseUri(uri.getEncodedPath());
        mUdn = uriElements[1];
        mId = uriElements[2];

        String host = getHostFromUdn(mUdn);

        // Example: projection {"dc:title","upnp:class"} gives mFilter "dc:title,upnp:class" and
        // mProjection {"dc_col_title","upnp_col_class"}. A null projection leaves mFilter null and
        // reads all columns.
        if (projection != null) {
            mProjection = new String[projection.length];
            mFilter = new String("");
            int len = projection.length;
            for (int i = 0; i < len; i++) {
                mProjection[i] = new String(nc(projection[i]));
                mFilter += new String(projection[i]);
                if (i != len - 1)
                    mFilter += new String(",");
            }
        } else {
            mProjection = new String[] { "*" };
        }

        if (selection != null) {
            mSelection = ncl(selection);
        }

        if (selectionArgs != null) {
            mSelectionArgs = new String[selectionArgs.length];
            for (int i = 0; i < selectionArgs.length; i++)
                mSelectionArgs[i] = new String(selectionArgs[i]);
        }

        if (sortOrder != null)
            mSortOrder = new String(sortOrder);

        if (mId == null) {
            Log.d(TAG, "mId==null, RootContainer");
            mId = new String("0");
        }

        mDbHelper = new CdsDatabaseHelper(contentProvider.getContext(), mUdn);

        // URIs whose type is TYPE_METADATA read the metadata table keyed by ID, and all others
        // read the children table keyed by PARENT_ID.
        if (contentProvider.getType(uri) == DlnaCdsStore.TYPE_METADATA)
            mTableId = TABLE_METADATA; // Metadata Table
        else
            mTableId = TABLE_CHILDREN; // Children Table

        mDlna = DlnaApi.getInstance();

        // If the server cannot be selected, the cursor still opens over whatever is already
        // cached, and the error code is reported through getExtras.
        int selectServerResult = mDlna.selectServer(mUdn);
        if (selectServerResult != 0) {
            Log.e(TAG, "SelectServer Failed");
            mDbHelper.close();
            initCursor();
            mLastError = selectServerResult;
            if (mBgBrowse != null)
                mBgBrowse.setBroseStatus("SEVER_NOT_FOUND");
            return;
        }

        boolean bOptionBrowse = DlnaCdsStore.getOptionBoolean(mUri,
                DlnaCdsStore.OPTION_BROWSE);
        boolean bOptionUpdateId = DlnaCdsStore.getOptionBoolean(mUri,
                DlnaCdsStore.OPTION_SYSTEM_UPDATE_ID);

        // Without the browse or system-update-id option, no cache check or network call is made,
        // and the cursor only shows existing rows.
        if ((bOptionBrowse == false) &&
                (bOptionUpdateId == false)) {
            initCursor();
            return;
        }

        // Returns how many items are cached under a matching cache entry. 0 means the entry was
        // reset and this object's local rows were deleted.
        int cacheCount = checkCache(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder, host);
        boolean invokeBrowse = DlnaCdsStore.getOptionBoolean(mUri,
                DlnaCdsStore.OPTION_BROWSE);

        // Cached metadata is never refreshed, while children continue browsing from the cached
        // count.
        if ((mTableId == TABLE_METADATA) && (cacheCount > 0))
            invokeBrowse = false;

        // The first request starts at the cached count, so only uncached items are fetched.
        // Example: 40 cached items give a first request for index 40, count 8.
        if (invokeBrowse)
            invokeBrowse(cacheCount);

        // The helper is closed before the wait, and initCursor reopens it read-only.
        mDbHelper.close();

        if (invokeBrowse) {
            mBrowseWaiting.block();
        }

        initCursor();
    }

    /**
     * Queues the first batch and starts the thread. start() may be called once per Thread, and
     * only the constructor calls this.
     */
    private void invokeBrowse(int startIndex) {
        BrowseRequest req = new BrowseRequest(startIndex, mRequestedCount);
        syncBrowseRequestList.add(req);
        
        mBgBrowse.start();
    }

    /**
     * Adds a batch request at the given index. A running thread picks it up from the queue, and a
     * finished thread, which cannot be restarted, is replaced by a new BgBrowse.
     */
    private void reBrowse(int startingIndex) {
        BrowseRequest req = new BrowseRequest(startingIndex, mRequestedCount);

        // Add Request to End
        syncBrowseRequestList.add(req);

        if (!mBgBrowse.isAlive()) {
            try {
                mBgBrowse.join();
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
            mBgBrowse = null;
            mBgBrowse = new BgBrowse();

            mBgBrowse.start();
        }
        Log.v(TAG, "reBrowse: wakeup");
    }

    /**
     * Removes this object's cached rows, children by PARENT_ID or metadata by ID, plus the
     * matching duplicate-property rows, within the caller's transaction.
     */
    private void deleteRowFromTable(SQLiteDatabase db) {
        String query = new String(((mTableId == TABLE_CHILDREN) ? nc(DlnaCdsStore.PARENT_ID)
                : nc(DlnaCdsStore.ID)) + " == ?");

        db.delete(TABLE_NAME[mTableId], query, new String[] { mId });
        db.delete(TABLE_NAME[TABLE_DUPLICATE], query, new String[] { mId });
    }

    /**
     * Static, so the expiry setting applies to every cursor. 0 turns expiry off in
     * checkCacheDbName.
     */
    private static long sCdsCacheExpireTime = DEFAULT_EXPIRE_DATES
            * (60 * 60 * 1000);

    /**
     * A day count of 0 or less turns expiry off. Example: 7 days gives 7 * 86,400,000 =
     * 604,800,000 ms.
     */
    public static void setCdsCacheExpireDates(int days) {
        if (days <= 0)
            sCdsCacheExpireTime = 0;
        else
            sCdsCacheExpireTime = days * DAYS_IN_MILLISEC;
    }

    /**
     * Looks up the host of the media server with this UDN in the UPnP service provider by scanning
     * the media-server rows for a case-insensitive UDN match. It returns null when nothing matches
     * or the query fails, and checkCache stores null as "".
     */
    private String getHostFromUdn(String udn) {
        ContentResolver cr = mContentProvider.getContext()
                .getContentResolver();
        Cursor c = cr.query(UpnpServiceCp.CONTENT_URI, new String[] {
                UpnpServiceCp.UDN, UpnpServiceCp.HOST }, UpnpServiceCp.DEVICE_TYPE
                + " like '%:" + UpnpServiceCp.MEDIA_SERVER + ":%'", null, null);

        if (c == null || !c.moveToFirst()) {
            Log.e(TAG, "getHostFromUdn: " + udn + ": Not found");
            if (c != null) {
                c.close();
            }
            return null;
        }

        try {
            int udnColumnIndex = c.getColumnIndex(UpnpServiceCp.UDN);
            int hostColumnIndex = c.getColumnIndex(UpnpServiceCp.HOST);
            do {
                if (c.getString(udnColumnIndex).equalsIgnoreCase(udn)) {
                    String host = c.getString(hostColumnIndex);
                    return host;
                }
            } while (c.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "getHostFromUdn: " + e.toString());
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * Comma-joins the array without escaping. Example: {"a","b"} gives "a,b", and null gives "".
     */
    private static String serializeStringArray(String[] array) {
        if (array == null)
            return "";

        String rval = "";

        int n = 0;
        for (String str : array) {
            rval += (n++ == 0 ? "" : ",") + str;
        }

        return rval;
    }

    /**
     * Decides whether the cache entry for this object can be reused. A hit needs equal ID,
     * projection, sort order and host, and, with the system-update-id option, a stored update id
     * equal to the server's current one. A hit sets mTotalMatches from the entry. A miss resets
     * the entry and deletes the stale rows.
     */
    private int checkCache(Uri uri, String[] projection, String query,
            String[] queryArgs, String sortOrder, String host) {
        String key = null;
        int updateId;
        int cacheCount = 0;

        boolean doSystemUpdateID = DlnaCdsStore.getOptionBoolean(mUri,
                DlnaCdsStore.OPTION_SYSTEM_UPDATE_ID);
        
        String serializedProjection = serializeStringArray(projection);

        SQLiteDatabase db = null;
        int tryCount = 0;

        // Opening for writing can fail while another connection holds the file, so it is tried up
        // to 10 times, 500 ms apart, about 5 seconds in all.
        do {
            try {
                db = mDbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
                tryCount++;
            }
        } while ((db == null) && (tryCount < 10));

        // Nothing is cached while the database stays locked
        if (db == null) {
            cacheCount = 0;
        } else {
            synchronized (mBrowseLock) {
                db.beginTransaction();

                try {
                    key = mId;

                    updateId = -1;
                    if (doSystemUpdateID)
                        updateId = mDlna.getSystemUpdateID(mUdn);

                    // Metadata entries get a ".metadata" suffix so that they never share a
                    // cache-manager row with the children entry of the same object.
                    if (mTableId != TABLE_CHILDREN)
                        key += ".metadata";

                    Cursor c = db.query(TABLE_NAME[TABLE_CACHEMGR], new String[] {
                            "UPDATE_ID", "CACHED_ITEMS", "TOTAL_MATCHES" },
                            "ID == ? AND PROJECTION == ? AND SORT_ORDER == ? AND HOST == ?",
                            new String[] { key, serializedProjection,
                                    sortOrder == null ? "" : sortOrder,
                                    host == null ? "" : host },
                            null, null, null);

                    if (c.moveToFirst()) {
                        Log.v(TAG, "checkCache: UPDATE_ID: "
                                + c.getInt(0) + ", " + updateId);
                        // A stored update id that differs from the server's current one leaves
                        // cacheCount at 0, so the entry is handled as a miss.
                        if (!doSystemUpdateID || c.getInt(0) == updateId) {
                            cacheCount = c.getInt(1);
                            mTotalMatches = c.getInt(2);
                        }
                    }
                    c.close();

                    // A hit whose stored CACHED_ITEMS is 0 is also handled as a miss.
                    if (cacheCount == 0) {
                        ContentValues newRow = new ContentValues();
                        newRow.put("ID", key);
                        newRow.put("PROJECTION", serializedProjection);
                        newRow.put("SORT_ORDER",
                                (sortOrder == null) ? "" : sortOrder);
                        newRow.put("UPDATE_ID", updateId);
                        newRow.put("CACHED_ITEMS", 0);
                        newRow.put("TOTAL_MATCHES", 0);
                        newRow.put("DATE", System.currentTimeMillis() / 1000L);
                        newRow.put("HOST", host == null ? "" : host);

                        // ID is UNIQUE, so an existing row for the key is overwritten first, and a
                        // new row is inserted only when no row was updated.
                        if (db.update(TABLE_NAME[TABLE_CACHEMGR], newRow,
                                "ID=?", new String[] { key }) == 0) {
                            db.insert(TABLE_NAME[TABLE_CACHEMGR], "", newRow);
                        }

                        deleteRowFromTable(db);
                    }

                    // If anything above throws, the transaction is not marked successful and its
                    // changes are rolled back, but the cacheCount already set is still returned.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }

            Log.v(TAG, "checkCache: " + cacheCount);
        }

        return cacheCount;
    }

    /**
     * Opens mDB read-only, counts the matching rows and loads the window around row 0. The open is
     * retried with only a yield between attempts and no attempt limit.
     */
    private void initCursor() {
        long t1 = 0;
        if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
            t1 = System.currentTimeMillis();
        }

        do {
            try {
                mDB = mDbHelper.getReadableDatabase();
            } catch (SQLiteException e) {
                Log.d(TAG, "initCursor: waiting for locked DB");
                Thread.yield();
            }
        } while (mDB == null);

        mDbCount = getDBCount();
        updateCursorWindow(0); // pre-fetch
        m_bFakePosition = false;

        if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
            Log.d(TAG, "initCursor: elapsedTime= "
                    + (System.currentTimeMillis() - t1));
        }
    }

    /**
     * block(1) waits at most 1 ms, so this reports 1 when the gate is open (browsing allowed) and
     * 0 when paused.
     */
    private Bundle getBackgroundThreadStatus() {
        Bundle bundle = new Bundle();

        int status = mBgControl.block(1) ? 1 : 0;
        bundle.putInt("GetBgThreadStatus", status);
        return bundle;
    }

    /**
     * 0 pauses and 1 resumes the browse thread, and any other value only reports the current
     * state. The pause flag keeps requery from resuming on its own.
     */
    private Bundle setBackgroundThreadStatus(int enable) {
        switch (enable) {
        case 0:
            mPausedByRespond = true;
            mBgControl.close();
            break;
        case 1:
            mPausedByRespond = false;
            mBgControl.open();
            break;
        default:
            break;
        }

        return getBackgroundThreadStatus();
    }

    /**
     * The browse thread is stopped and joined before the sub-cursors and the database are closed.
     */
    @Override
    public final void close() {
        Log.v(TAG, "close");
        super.close();
        terminateBgBrowse();

        for (int n = 0; n < mCursorWindow.length; n++) {
            releaseCursorWindow(n);
        }

        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        mDbHelper.close();
    }

    /**
     * Sets the abort flag, then opens the gate and interrupts so that a thread waiting in
     * mBgControl.block() wakes and sees the flag. After the join the thread is dropped. This also
     * clears mPausedByRespond.
     */
    private void terminateBgBrowse() {
        if (mBgBrowse != null) {
            mBgBrowse.mAbortRequest = true;

            setBackgroundThreadStatus(1); // release lock for end request
                                          // process
            mBgBrowse.interrupt();

            try {
                mBgBrowse.join();
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
            mBgBrowse = null;
        }
    }

    @Override
    public final void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        // Reads from the current sub-cursor with no mapping for duplicate-property columns.
        mCursorWindow[CW_CURR].copyStringToBuffer(columnIndex, buffer);
    }

    /**
     * The cursor is read-only, so this and the other update methods report failure without side
     * effects.
     */
    @Deprecated
    public final boolean updateToNull(int columnIndex) {
        return false;
    }

    @Deprecated
    public final boolean commitUpdates() {
        return false;
    }

    @Deprecated
    public final boolean commitUpdates(
            Map<? extends Long, ? extends Map<String, Object>> Map) {
        return false;
    }

    @Deprecated
    public void abortUpdates() {
        return;
    }

    @Override
    public final byte[] getBlob(int columnIndex) {
        return mCursorWindow[CW_CURR].getBlob(columnIndex);
    }

    /**
     * Cached until requery resets it.
     */
    @Override
    public final int getColumnCount() {
        if (mDbColumnCount == -1)
            mDbColumnCount = getDbColumnCount();
        return mDbColumnCount;
    }

    /**
     * Returns only the current sub-cursor's column count, or the placeholder count while the
     * position is invalid. Duplicate-property columns are not included.
     */
    public final int getDbColumnCount() {
        int count;

        if (m_bFakePosition) {
            Log.v(TAG, "getColumnCount: FAKE");
            return mFakeColumnCount;
        }

        if (mCursorWindow[CW_CURR].getPosition() < 0) {
            if (mCursorWindow[CW_CURR].moveToFirst() == false) {
                return getBackendColumnCount();
            }
        }

        count = 0;

        count += getBackendColumnCount();

        return count;
    }

    /**
     * Number of real table columns. Indexes below it go to the sub-cursor, and indexes at or above
     * it address duplicate-property rows by UID.
     */
    private final int getBackendColumnCount() {
        if (mDbBackendColumnCount == -1) {
            mDbBackendColumnCount = mCursorWindow[CW_CURR].getColumnCount();
        }
        return mDbBackendColumnCount;
    }

    /**
     * Maps a public name through COLUMNAME_MAP and then looks for its encoded form among the table
     * columns. Otherwise it reads a suffixed duplicate name. Example: "res-2@size" looks up the
     * current row's duplicate rows named "res@size" ordered by UID, takes the second one's UID,
     * say 12, and with 7 table columns returns 19. It returns -1 when there is no match.
     */
    @Override
    public final int getColumnIndex(String columnName) {
        if (m_bFakePosition) {
            Log.v(TAG, "getColumnIndex: FAKE");
            return mFakeColumnIndex;
        }

        String physicalName = DlnaCdsStore.COLUMNAME_MAP.get(columnName);
        if (physicalName == null)
            physicalName = columnName;

        // Search on Worker Data Base
        int defaultColumnCount = mCursorWindow[CW_CURR].getColumnIndex(nc(physicalName));
        if (defaultColumnCount >= 0)
            return defaultColumnCount;

        // Search on Backend Duplicate Table
        String[] basename = physicalName.split("@");
        // basename drops the "-2" part, and the substring re-attaches "@size", giving the stored
        // name "res@size".
        String realName = basename(basename[0]) + physicalName.substring(basename[0].length());
        defaultColumnCount = mCursorWindow[CW_CURR]
                .getColumnIndex(nc(DlnaCdsStore.ID));
        Cursor c = mDB.query(TABLE_NAME[TABLE_DUPLICATE], new String[] {
                DlnaCdsStore.UID },
                new StringBuilder()
                        .append(nc(DlnaCdsStore.ID))
                        .append(" == ? AND name == ?")
                        .toString(),
                new String[] { mCursorWindow[CW_CURR].getString(defaultColumnCount),
                        realName },
                null, null, DlnaCdsStore.UID);

        int dupIndex = basename[0].indexOf(DUP_SEPARATOR);
        int foundColumnCount;

        if (dupIndex < 0) {
            foundColumnCount = -1;
        } else {
            // Holds the character code of the first character after the separator, compared
            // against '0' to '9' before the full number is parsed.
            foundColumnCount = basename[0].substring(dupIndex + 1).charAt(0);
            if (foundColumnCount < '0' || foundColumnCount > '9')
                foundColumnCount = -1;
            else if (c.moveToPosition(Integer
                    .valueOf(basename[0].substring(dupIndex + 1)) - 1))
                foundColumnCount = c.getInt(0);
            else
                foundColumnCount = -1;
        }

        c.close();
        return (foundColumnCount < 0) ? -1 : getBackendColumnCount()
                + foundColumnCount;
    }

    /**
     * Tries the encoded table column directly, then the duplicate lookup in getColumnIndex, and
     * throws when both fail.
     */
    @Override
    public final int getColumnIndexOrThrow(String columnName) {
        if (m_bFakePosition) {
            Log.v(TAG, "getColumnIndexOrThrow: FAKE");
            return mFakeColumnIndex;
        }

        String physicalName = DlnaCdsStore.COLUMNAME_MAP.get(columnName);
        if (physicalName == null)
            physicalName = columnName;

        int index = mCursorWindow[CW_CURR].getColumnIndex(nc(physicalName));
        if (index < 0)
            index = getColumnIndex(columnName);
        if (index < 0)
            throw new IllegalArgumentException("column '" + columnName
                    + "' does not exist");
        return index;
    }

    /**
     * Table columns are returned decoded by rnc. For higher indexes, the offset is a UID in the
     * duplicate table, and the name gets the 1-based rank of that UID among rows with the same ID
     * and name. Example: the second "res@size" row gives "res-2@size". It returns null when no row
     * matches.
     */
    @Override
    public final String getColumnName(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "getColumnName: FAKE");
            return mFakeColumnName;
        }

        if (columnIndex < getBackendColumnCount()) {
            return rnc(mCursorWindow[CW_CURR].getColumnName(columnIndex));
        }

        // Duplicated Columns
        Cursor c = mDB.query(TABLE_NAME[TABLE_DUPLICATE], new String[] {
                nc(DlnaCdsStore.ID), "name" },
                DlnaCdsStore.UID + " == ?",
                new String[] { String
                        .valueOf(columnIndex - getBackendColumnCount()) },
                null, null, DlnaCdsStore.UID, "1");

        if (c.getCount() == 0) {
            Log.e(TAG, "getColumnName: out of index: " + columnIndex);
            c.close();
            return null; // out of index
        }

        c.moveToFirst();
        String cid = c.getString(0);
        String name = c.getString(1);

        c.close();

        c = mDB.query(TABLE_NAME[TABLE_DUPLICATE], new String[] {
                DlnaCdsStore.UID },
                nc(DlnaCdsStore.ID)
                        + " == ? AND name == ?",
                new String[] { cid, name }, null, null, DlnaCdsStore.UID);

        c.moveToFirst();

        for (int n = 0; n < c.getCount(); n++) {
            if (c.getInt(0) == columnIndex - getBackendColumnCount()) {
                c.close();
                int atIdx = name.indexOf("@");
                return atIdx == -1 ? name + DUP_SEPARATOR + (n + 1) : name.substring(0,
                        atIdx)
                        + DUP_SEPARATOR + (n + 1) + name.substring(atIdx);
            }
            c.moveToNext();
        }

        c.close();
        Log.e(TAG, "getColumnName: out of index: " + columnIndex);
        return null;
    }

    /**
     * Lists decoded table columns, then for the current row each distinct duplicate name repeated
     * once per stored occurrence, numbered from 1. Example: two "res@size" rows add "res-1@size"
     * and "res-2@size". An empty result set yields only the table columns.
     */
    @Override
    public final String[] getColumnNames() {
        if (m_bFakePosition) {
            Log.v(TAG, "getColumnNames: FAKE");
            ArrayList<String> columns = new ArrayList<String>();
            return columns.toArray(new String[0]);
        }

        String[] defaultColumns = mCursorWindow[CW_CURR].getColumnNames();
        ArrayList<String> columns = new ArrayList<String>();

        int len = defaultColumns.length;
        for (int n = 0; n < len; n++) {
            columns.add(rnc(defaultColumns[n]));
        }

        if (mCursorWindow[CW_CURR].getCount() <= 0) {
            return columns.toArray(new String[0]);
        }

        String[] resultField = new String[] { "name" };
        int uidIndex = mCursorWindow[CW_CURR].getColumnIndex(nc(DlnaCdsStore.ID));

        // Duplicate Columns
        Cursor c = mDB.query(true, TABLE_NAME[TABLE_DUPLICATE],
                resultField,
                nc(DlnaCdsStore.ID) + " == ?",
                new String[] { mCursorWindow[CW_CURR].getString(uidIndex) },
                null, null, DlnaCdsStore.UID, null);

        c.moveToFirst();

        // For children, occurrences are also limited to the current row's parent, so that the same
        // object cached under different containers is counted separately.
        String query = new StringBuilder()
                .append(nc(DlnaCdsStore.ID))
                .append(" == ? AND name == ? ")
                .append((mTableId != TABLE_CHILDREN) ? ""
                        : (" AND " + nc(DlnaCdsStore.PARENT_ID) + " == ?"))
                .toString();

        int defaultCount = c.getCount();
        int parentIndex = mCursorWindow[CW_CURR]
                .getColumnIndex(nc(DlnaCdsStore.PARENT_ID));
        for (int n = 0; n < defaultCount; n++) {
            Cursor ct = mDB
                    .query(TABLE_NAME[TABLE_DUPLICATE],
                            resultField,
                            query,
                            mTableId == TABLE_CHILDREN ? new String[] {
                                    mCursorWindow[CW_CURR].getString(uidIndex),
                                    c.getString(0),
                                    mCursorWindow[CW_CURR].getString(parentIndex) }
                                    : new String[] {
                                            mCursorWindow[CW_CURR].getString(uidIndex),
                                            c.getString(0) }, null, null, null);

            int count = ct.getCount();
            String name = c.getString(0);
            int atIdx = name.indexOf("@");

            if (atIdx == -1) {
                for (int m = 0; m < count; m++) {
                    columns.add(name + DUP_SEPARATOR + (String.valueOf(m + 1)));
                }
            } else {
                String basename = name.substring(0, atIdx);
                String properties = name.substring(atIdx);

                for (int m = 0; m < count; m++) {
                    columns.add(basename + DUP_SEPARATOR + (m + 1) + properties);
                }
            }
            ct.close();
            c.moveToNext();
        }

        c.close();

        return columns.toArray(new String[0]);
    }

    /**
     * Cached, and computed in initCursor. It reflects rows cached at that time and only changes
     * after requery resets it.
     */
    @Override
    public final int getCount() {
        if (mDbCount == -1)
            mDbCount = getDBCount();
        return mDbCount;
    }

    /**
     * Counts rows for this object plus the optional selection. The object id is bound first and
     * the caller's selection arguments follow it. Example: selectionArgs {"x"} gives {mId, "x"}.
     */
    private int getDBCount() {
        int selArgIndex = 0;
        String[] args = new String[(mSelectionArgs == null) ? 1
                : mSelectionArgs.length + 1];
        args[selArgIndex++] = mId;
        if (mSelectionArgs != null)
            for (String selectArg : mSelectionArgs)
                args[selArgIndex++] = selectArg;

        Cursor c = mDB.query(TABLE_NAME[mTableId], new String[] {
                "COUNT(*)" },
                ((mTableId == TABLE_CHILDREN) ? nc(DlnaCdsStore.PARENT_ID)
                        : nc(DlnaCdsStore.ID))
                        + " == ?"
                        + ((mSelection != null) ? (" AND (" + mSelection + ")")
                                : ""), args, null, null, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        return count;
    }

    /**
     * Duplicate-property values are stored as text, so they are parsed from getString. Non-numeric
     * text throws NumberFormatException, and the other numeric getters behave the same way.
     */
    @Override
    public final double getDouble(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "getDobule: FAKE");
            return mFakeDouble.doubleValue();
        }

        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .getDouble(columnIndex) : Double.valueOf(
                getString(columnIndex)).doubleValue();
    }

    /**
     * Reports DlnaApi's last error, but replaces code 701 with 0 for the root container when this
     * cursor's browse finished OK. With a selection, TotalMatches is the local count, or -1 while
     * browsing still runs. Without one it is the server total. BrowseStatus is FINISHED once close
     * has dropped the thread.
     */
    @Override
    public final Bundle getExtras() {
        Bundle extras = new Bundle();

        if (extras != null) {
            int lastError = mDlna.getLastError();

            if (lastError == 701
                    && mLastError == 0 && mId.equalsIgnoreCase("0")) {
                if (mBgBrowse != null
                        && mBgBrowse.getBrowseStatus().equalsIgnoreCase("OK"))
                    lastError = 0;
            }

            extras.putInt("ErrorNo", lastError);
            extras.putString("ErrorMsg",
                    new String(mDlna.getLastErrorMsg()));

            if (mSelection != null) {
                if (mBgBrowse != null
                        && "RUNNING".equals(mBgBrowse.getBrowseStatus()))
                    extras.putInt("TotalMatches", -1);
                else
                    extras.putInt("TotalMatches",
                            mDbCount);
            } else
                extras.putInt("TotalMatches",
                        mTotalMatches);
            extras.putString("BrowseStatus", mBgBrowse == null ? "FINISHED"
                    : mBgBrowse.getBrowseStatus());
            extras.putInt("BrowseError", mLastError);
        }

        return extras;
    }

    @Override
    public final float getFloat(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "geFloat: FAKE");
            return mFakeFloat.floatValue();
        }

        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .getFloat(columnIndex) : Float
                .valueOf(getString(columnIndex)).floatValue();
    }

    @Override
    public final int getInt(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "getInt: FAKE");
            return mFakeInt;
        }

        int value;
        if (columnIndex < getBackendColumnCount()) {
            value = mCursorWindow[CW_CURR].getInt(columnIndex);
        } else {
            value = Integer.valueOf(getString(columnIndex));
        }

        return value;
    }

    @Override
    public final long getLong(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "getLong: FAKE");
            return mFakeLong;
        }

        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .getLong(columnIndex) : Long.valueOf(getString(columnIndex));
    }

    @Override
    public final short getShort(int columnIndex) {
        if (m_bFakePosition) {
            Log.v(TAG, "getShort: FAKE");
            return mFakeShort;
        }

        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .getShort(columnIndex) : Short
                .valueOf(getString(columnIndex));
    }

    /**
     * A negative index yields "", so metadataUri gets an empty value for names getColumnIndex
     * cannot resolve. Indexes beyond the table columns return the duplicate row's value by UID, or
     * null if there is none.
     */
    @Override
    public final String getString(int columnIndex) {
        String value;

        if (columnIndex < 0) {
            return new String("");
        }

        if (m_bFakePosition) {
            Log.v(TAG, "getString: FAKE");
            return mFakeString;
        }

        if (columnIndex < getBackendColumnCount()) {
            value = mCursorWindow[CW_CURR].getString(columnIndex);
        } else {
            Cursor c = mDB.query(TABLE_NAME[TABLE_DUPLICATE], new String[] {
                    "value" },
                    DlnaCdsStore.UID + " == ?",
                    new String[] { String
                            .valueOf(columnIndex - getBackendColumnCount()) },
                    null, null, DlnaCdsStore.UID);
            if (c.getCount() == 0) {
                value = null;
                Log.e(TAG, "getString: out of index: " + columnIndex);
                c.close();
            } else {
                c.moveToFirst();
                value = c.getString(0);
                c.close();
            }
        }
        return value;
    }

    @Override
    public final boolean getWantsAllOnMoveCalls() {
        return mCursorWindow[CW_CURR].getWantsAllOnMoveCalls();
    }

    @Deprecated
    public final boolean deleteRow() {
        return false;
    }

    /**
     * Duplicate-property columns are always reported as string or null.
     */
    @Override
    public final int getType(int columnIndex) {
        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .getType(columnIndex) : getString(columnIndex) == null ? FIELD_TYPE_NULL
                : FIELD_TYPE_STRING;
    }

    @Override
    public final boolean isNull(int columnIndex) {
        return columnIndex < getBackendColumnCount() ? mCursorWindow[CW_CURR]
                .isNull(columnIndex) : getString(columnIndex) == null;
    }

    @Deprecated
    public final boolean supportsUpdates() {
        return false;
    }

    @Deprecated
    public final boolean hasUpdates() {
        return false;
    }

    @Deprecated
    public final boolean updateBlob(int columnIndex, byte[] value) {
        return false;
    }

    @Deprecated
    public final boolean updateString(int columnIndex, String value) {
        return false;
    }

    @Deprecated
    public final boolean updateShort(int columnIndex, short value) {
        return false;
    }

    @Deprecated
    public final boolean updateInt(int columnIndex, int value) {
        return false;
    }

    @Deprecated
    public final boolean updateLong(int columnIndex, long value) {
        return false;
    }

    @Deprecated
    public final boolean updateFloat(int columnIndex, float value) {
        return false;
    }

    @Deprecated
    public final boolean updateDouble(int columnIndex, double value) {
        return false;
    }

    /**
     * Closing the gate pauses the browse thread before its next batch, and the sub-cursors are
     * deactivated but not released.
     */
    @Override
    public final void deactivate() {
        super.deactivate();
        mBgControl.close();

        for (int n = 0; n < mCursorWindow.length; n++) {
            if (mCursorWindow[n] != null)
                mCursorWindow[n].deactivate();
        }
    }

    /**
     * Resumes browsing unless paused through respond, clears cached counts and invalidates both
     * window start positions, so that the next move reloads a window. Only the current sub-cursor
     * is requeried and rewound. super.requery then lets the base class notify observers.
     */
    @Override
    public final boolean requery() {
        if (mPausedByRespond == false)
            mBgControl.open();

        mDbCount = -1;
        mDbColumnCount = -1;
        mDbBackendColumnCount = -1;

        for (int n = 0; n < mStartPosition.length; n++)
            mStartPosition[n] = START_POSITION_INVALID;

        boolean bQueryResult = true;
        try {
            bQueryResult = mCursorWindow[CW_CURR].requery();
            if (bQueryResult)
                mCursorWindow[CW_CURR].moveToFirst();
        } catch (SQLiteException e) {
            Log.e(TAG, "requery: " + e);
            bQueryResult = false;
        }

        super.requery();
        return bQueryResult;
    }

    /**
     * Returns true when a whole cache file should be deleted. The expiry mode never does. Instead
     * it deletes cache-manager rows dated before now minus the expiry time in other servers'
     * files, and in this server's file only when browsing the root. The current object's row is
     * always kept. Errors opening a file are ignored.
     */
    private boolean checkCacheDbName(int mode, String targetDbName, String udn,
            File dir) {
        switch (mode) {
        case CACHE_CONTROL_CLEAR_EXPIRED:
            // Example: with the default 72 hours, rows whose DATE is below now/1000 - 259,200
            // seconds are deleted, and the triggers remove their cached items.
            if (sCdsCacheExpireTime > 0
                    && (targetDbName.equals(mUdn) == false || mId.equals("0") == true)) {
                File dbFile = new File(dir, targetDbName + ".db");
                SQLiteDatabase db = null;

                try {
                    db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                            SQLiteDatabase.OPEN_READWRITE);
                    db.execSQL("delete from " + TABLE_NAME[TABLE_CACHEMGR]
                            + " where ID != ? AND DATE < "
                            + ((System.currentTimeMillis() - sCdsCacheExpireTime) / 1000L),
                            new Object[] { mId });
                } catch (SQLiteException e) {
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
            break;

        case CACHE_CONTROL_CLEAR_ALL:
            return true;

        case CACHE_CONTROL_CLEAR_OTHERS:
            // Deletes every server's file except the one in use, compared case-insensitively. The
            // UDN mode below matches exactly.
            if (targetDbName.equalsIgnoreCase(mUdn) == false)
                return true;
            break;

        case CACHE_CONTROL_CLEAR_UDN:
            if (targetDbName.equals(udn))
                return true;
            break;

        default:
            break;
        }

        return false;
    }

    private static final int CACHE_CONTROL_CLEAR_EXPIRED = 0;
    private static final int CACHE_CONTROL_CLEAR_ALL = 1;
    private static final int CACHE_CONTROL_CLEAR_OTHERS = 2;
    private static final int CACHE_CONTROL_CLEAR_UDN = 3;

    private Bundle cacheControl(int mode, String udn) {
        final String UUID = "uuid:";
        final String ext = ".db";

        File dir = mContentProvider.getContext().getDatabasePath("_")
                .getParentFile();

        for (String fileName : dir.list()) {
            if (fileName.startsWith(UUID) == false
                    || fileName.endsWith(ext) == false)
                continue;

            if (checkCacheDbName(mode,
                    fileName.substring(0, fileName.length() - ext.length()),
                    udn, dir) == false)
                continue;

            File dbFile = new File(dir, fileName);
            if (dbFile.delete() == false)
                Log.e(TAG, "cacheControl: remove failed: " + dbFile.toString());
        }

        return null;
    }

    /**
     * Checks commands in a fixed order: SetBgThreadStatus by value (-1 means absent), then the
     * other keys by presence. The cache commands return null and CloseCursor returns an empty
     * bundle. Unrecognised extras are passed to the current sub-cursor.
     */
    @Override
    public final Bundle respond(Bundle extras) {
        Bundle bundle;

        int enable = extras.getInt("SetBgThreadStatus", -1);
        if (enable != -1) {
            bundle = setBackgroundThreadStatus(enable);
        } else if (extras.containsKey("GetBgThreadStatus")) {
            bundle = getBackgroundThreadStatus();
        } else if (extras.containsKey("ClearCacheAll")) {
            bundle = cacheControl(CACHE_CONTROL_CLEAR_ALL, null);
        } else if (extras.containsKey("ClearCacheOthers")) {
            bundle = cacheControl(CACHE_CONTROL_CLEAR_OTHERS, null);
        } else if (extras.containsKey("ClearCacheUDN")) {
            bundle = cacheControl(CACHE_CONTROL_CLEAR_UDN,
                    extras.getString("ClearCacheUDN"));
        } else if (extras.containsKey("ClearCacheExpired")) {
            bundle = cacheControl(CACHE_CONTROL_CLEAR_EXPIRED, null);
        } else if (extras.containsKey("MetaDataURI")) {
            int position = extras.getInt(EXTRAS_CURSOR_POSITION, -1);
            if (position >= 0) { // null value(-1) should be ignored
                // Moving first makes the metadata describe the requested row rather than the
                // cursor's current one.
                moveToPosition(position);
            }
            bundle = metadataUri(extras.getStringArray("MetaDataURI"));
        } else if (extras.containsKey("CloseCursor")) {
            this.close();
            bundle = Bundle.EMPTY;
        } else {
            bundle = mCursorWindow[CW_CURR].respond(extras);
        }

        return bundle;
    }

    @Override
    public final void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        super.setNotificationUri(cr, notifyUri);
    }

    /**
     * A move at or past the cached count queues a browse from newPosition rounded up to a multiple
     * of mRequestedCount, then requeries without waiting for it. Example: row 13 with a count of 8
     * gives (13 + 7) / 8 * 8 = 16. The target window is then loaded, and a throwing move switches
     * the getters to placeholder values.
     */
    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        int dbcount = getCount();
        if (newPosition >= dbcount) {
            Log.v(TAG, "onMove(" + newPosition + " / " + dbcount
                    + "): reBrowse");
            int startingIndex = (int) ((newPosition + mRequestedCount - 1)
                    / mRequestedCount * mRequestedCount);
            reBrowse(startingIndex);

            long t1 = 0;
            long t2 = 0;
            long t3 = 0;
            if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                t1 = System.currentTimeMillis();
            }
            try {
                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    t2 = System.currentTimeMillis();
                }
                // Failures here are only logged, so the move below still runs against whatever the
                // sub-cursor holds.
                mCursorWindow[CW_CURR].requery();
                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    Log.d(TAG, "onMove: queryTime= "
                            + (System.currentTimeMillis() - t2));
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "requery: IllegalState: " + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "requery: Exception: " + e.getMessage());
            } finally {
                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    t3 = System.currentTimeMillis();
                }
                if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                    Log.d(TAG, "onMove: getCountTime= "
                            + (System.currentTimeMillis() - t3));
                }
            }

            if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
                Log.d(TAG, "onMove: elapsedTime= "
                        + (System.currentTimeMillis() - t1));
            }
        }

        long t4 = 0;
        if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
            t4 = System.currentTimeMillis();
        }

        boolean bResult = false;
        updateCursorWindow(newPosition);
        try {
            // The sub-cursor is positioned relative to its window start, so row 250 in a window
            // starting at 100 is its row 150.
            bResult = mCursorWindow[CW_CURR]
                    .moveToPosition(newPosition - mStartPosition[CW_CURR]);
            m_bFakePosition = false;
        } catch (Exception e) {
            Log.e(TAG, "moveToPositon(" + newPosition + ") ERROR: "
                    + e.toString());

            m_bFakePosition = true;
        }

        if ((debugLevel & DEBUG_LEVEL_TIME) > 0) {
            Log.d(TAG, "onMove: moveToPositionTime= "
                    + (System.currentTimeMillis() - t4));
        }
        return bResult;
    }

    /**
     * Exchanges both the sub-cursors and their start positions, so that each pair stays together.
     * It is used to promote the previous window when it covers the requested row.
     */
    private void swapCursor(int from, int dest) {
        Cursor tempCursor = mCursorWindow[dest];
        mCursorWindow[dest] = mCursorWindow[from];
        mCursorWindow[from] = tempCursor;

        int tempPosition = mStartPosition[dest];
        mStartPosition[dest] = mStartPosition[from];
        mStartPosition[from] = tempPosition;
    }

    /**
     * Keeps the current window if it covers the position, otherwise swaps in the previous window
     * if that one does, and only then queries a new window. Example: current rows 100–299 and
     * previous rows 0–199, position 40: the previous window becomes current.
     */
    private void updateCursorWindow(int position) {
        // already loaded
        if (mStartPosition[CW_CURR] != START_POSITION_INVALID
                && mStartPosition[CW_CURR] <= position
                && (mStartPosition[CW_CURR] + mCursorWindow[CW_CURR].getCount() > position)) {
            return;
        }

        // Load From Pre-Fetch Window
        if (mStartPosition[CW_PREV] != START_POSITION_INVALID
                && mStartPosition[CW_PREV] <= position
                && mStartPosition[CW_PREV]
                        + mCursorWindow[CW_PREV].getCount() > position) {
            swapCursor(CW_PREV, CW_CURR);
            return;
        }

        // Discard Current Window, Load New Window
        loadCursorWindow(position);
    }

    /**
     * Closing and invalidating the slot together prevents a closed sub-cursor from being treated
     * as a loaded window.
     */
    private void releaseCursorWindow(int cw) {
        if (mCursorWindow[cw] != null) {
            mCursorWindow[cw].close();
            mCursorWindow[cw] = null;
        }
        mStartPosition[cw] = START_POSITION_INVALID;
    }

    /**
     * Hands the sub-cursor over without closing the destination, so the destination must already
     * be released, as loadCursorWindow does first.
     */
    private void moveCursorWindow(int src, int dest) {
        mCursorWindow[dest] = mCursorWindow[src];
        mStartPosition[dest] = mStartPosition[src];

        mCursorWindow[src] = null;
        mStartPosition[src] = START_POSITION_INVALID;
    }

    // Discard Current Window, Load New Window
    private void loadCursorWindow(int position) {
        int index;

        // Clean Up
        releaseCursorWindow(CW_PREV);

        // Move Current Window to Prev Location
        moveCursorWindow(CW_CURR, CW_PREV);

        // Load New Window
        index = (position / HALF_WINDOW_SIZE * HALF_WINDOW_SIZE);
        mStartPosition[CW_CURR] = index - HALF_WINDOW_SIZE;
        if (mStartPosition[CW_CURR] < 0)
            mStartPosition[CW_CURR] = 0;

        int selArgIndex = 0;
        String[] args = new String[(mSelectionArgs == null) ? 1
                : mSelectionArgs.length + 1];
        args[selArgIndex++] = mId;
        if (mSelectionArgs != null)
            for (String selectArg : mSelectionArgs)
                args[selArgIndex++] = selectArg;

        mCursorWindow[CW_CURR] = mDB
                .query(TABLE_NAME[mTableId],
                        new String[] { "*" },
                        (mTableId == TABLE_CHILDREN ? nc(DlnaCdsStore.PARENT_ID)
                                : nc(DlnaCdsStore.ID))
                                + " == ?"
                                + (mSelection != null ? (" AND (" + mSelection + ")")
                                        : ""),
                        args, null, null, mSortOrder != null ? mSortOrder
                                : nc(DlnaCdsStore.RESPONSE_ORDER),
                        String.valueOf(mStartPosition[CW_CURR]) + ","
                                + String.valueOf(WINDOW_SIZE));

        mCursorWindow[CW_CURR]
                .moveToPosition(position - mStartPosition[CW_CURR]);
        // The observer ignores changes. Registration only attaches it to the new sub-cursor.
        mCursorWindow[CW_CURR].registerDataSetObserver(mDbObserver);
    }

    private final DataSetObserver mDbObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
        }
    };

    /**
     * Requires a path starting with '/' and having two or three segments after it, and URL-decodes
     * each segment. Example: "/uuid%3Aaa/7" gives {"", "uuid:aa", "7"}. Anything else throws
     * IllegalArgumentException.
     */
    private static String[] parseUri(String uristr) {
        if (!uristr.startsWith("/"))
            throw new IllegalArgumentException();
        String[] ele = uristr.split("/");

        if (!(ele.length == 3 || ele.length == 4))
            throw new IllegalArgumentException();

        for (int i = 0; i < ele.length; i++) {
            ele[i] = URLDecoder.decode(ele[i]);
        }
        return ele;
    }

    /**
     * Matched case-insensitively, so decoded column names in any case receive the byte limit.
     */
    private boolean isProperty256Limitation(String str) {
        // dc:title and upnp:class are always limited to 256 bytes
        if (str.equalsIgnoreCase(DlnaCdsStore.TITLE)
                || str.equalsIgnoreCase(DlnaCdsStore.CLASS)) {
            return true;
        }

        // recommended property also have 256 bytes limitation
        for (String name : RECOMMENDED_PROPERTY_NAMES) {
            if (name.equalsIgnoreCase(str)) {
                return true;
            }
        }

        return false;
    }

    private static String getElementName(String str) {
        int pos = str.indexOf('@');
        if (pos == -1) {
            return str;
        } else if (pos == 0) {
            // Just guess sort key, non-attribute is same class.
            return "";
        } else {
            return str.substring(0, pos);
        }
    }

    /**
     * Walks the grouped columns and, for each new element name, reserves the block's first slot
     * for its plain element column and places that element's attribute columns after it. Example:
     * {"res@size","res"} becomes {"res","res@size"}. Item attributes, whose element name is "",
     * match the initial empty head and stay in front.
     */
    private String[] moveElementTopOfBlocks(String[] columns) {
        // like following OK
        // a,b,a@c,a@d,a@e,b,b@c,b@d,b@e ...
        // like following NG
        // a,b,a@c,b,b@d,a,a@d,b,a@b ...
        int nLength = columns.length;
        String[] strResult = new String[nLength];
        String strHeadName;
        int nResultPos = 0;
        int nHeadPos = -1;
        strHeadName = "";
        for (int nI = 0; nI < nLength; nI++) {
            String strName = getElementName(columns[nI]);

            if (strHeadName.equalsIgnoreCase(strName)) {
                if (columns[nI].indexOf('@') != -1) {
                    strResult[nResultPos++] = columns[nI];
                } else {
                    // If overwrite it, SortKey might be double.
                    strResult[nHeadPos] = columns[nI];
                }
            } else {
                strHeadName = strName;
                nHeadPos = nI;
                nResultPos++;
                if (columns[nI].indexOf('@') != -1) {
                    strResult[nResultPos++] = columns[nI];
                } else {
                    // If overwrite it, SortKey might be double.
                    strResult[nHeadPos] = columns[nI];
                }
            }
        }
        return strResult;
    }

    private String[] mergeAttributesAndSortColumns(String[] columns) {
        int nLength = columns.length;
        String[] strResult = new String[nLength];
        String strHeadName;
        int nResultPos = 0;

        // Check if same class elements continue.
        strHeadName = "";
        while ((nLength - nResultPos) > 0) {
            int nCur = 0;
            int nLen = nLength - nResultPos;
            while (nCur < nLen) {
                if ((columns[nCur] == null)) {
                    nCur++;
                    continue;
                }

                if ((strHeadName == null)
                        || !strHeadName.equalsIgnoreCase(getElementName(columns[nCur]))) {
                    nCur++;
                    continue;
                }

                strResult[nResultPos++] = columns[nCur];
                columns[nCur] = null;
                nCur++;
            }
            strHeadName = null;
            nCur = 0;
            while (nCur < nLen) {
                if (columns[nCur] == null) {
                    int nNext = nCur + 1;
                    while (nNext < nLen) {
                        if (columns[nNext] != null) {
                            if (strHeadName == null) {
                                strHeadName = getElementName(columns[nNext]);
                            }
                            columns[nCur] = columns[nNext];
                            columns[nNext] = null;
                            break;
                        }
                        nNext++;
                    }
                } else {
                    if (strHeadName == null) {
                        strHeadName = getElementName(columns[nCur]);
                    }
                }
                nCur++;
            }
        }

        return moveElementTopOfBlocks(strResult);
    }

    /**
     * UTF-8 byte length after escaping. Example: "a<b" becomes "a&#60;b", which is 7 bytes. It
     * returns 0 for null.
     */
    private int getXmlEncodeByteLength(String strSrc) {
        String strDst = null;
        try {
            strDst = protectSpecialCharacters(strSrc);
            if (strDst != null) {
                return strDst.getBytes(UTF_8_ENCODING).length;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, UTF_8_ENCODING + " is not supporetd:", e);
        }
        return 0;
    }

    /**
     * Escapes '<', '&', '>' and every char below 32 or above 126 as a decimal character reference,
     * one reference per UTF-16 char. Example: 'é' becomes "&#233;". The input is returned
     * unchanged when nothing needed escaping.
     */
    private static String protectSpecialCharacters(String originalUnprotectedString) {
        boolean anyCharactersProtected = false;

        if (originalUnprotectedString == null) {
            return null;
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < originalUnprotectedString.length(); i++) {
            char ch = originalUnprotectedString.charAt(i);

            boolean controlCharacter = ch < 32;
            boolean unicodeButNotAscii = ch > 126;
            boolean characterWithSpecialMeaningInXML = ch == '<' || ch == '&'
                    || ch == '>';

            if (characterWithSpecialMeaningInXML || unicodeButNotAscii
                    || controlCharacter) {
                stringBuffer.append("&#" + ((int) ch) + ";");
                anyCharactersProtected = true;
            } else {
                stringBuffer.append(ch);
            }
        }
        if (anyCharactersProtected == false) {
            return originalUnprotectedString;
        }

        return stringBuffer.toString();
    }

    private static String truncateUTF8(String src, int nMaxByte) {
        return HueyAbstractHandler.truncateUTF8(src, nMaxByte);
    }

    /**
     * Builds DIDL-Lite XML for one item from the current row. Columns are ordered so that item
     * attributes come first and each element precedes its own attributes. Element text is held in
     * toText and written only when the element closes, since the serializer needs all attributes
     * before any text. Any exception yields a bundle without the MetaDataURI key.
     */
    private Bundle metadataUri(String[] external) {
        Bundle bundle = new Bundle();
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "DIDL-Lite");
            serializer.attribute("", "xmlns",
                    "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            serializer.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            serializer.attribute("", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            serializer.attribute("", "xmlns:av", "urn:schemas-sony-com:av");
            serializer.startTag("", "item");
            boolean bRes = false;
            String curTag = null;
            String toText = null;
            boolean bPhotoItem = false;
            // Get Column Names.
            String[] allColumns = getColumnNames();
            // merge attribute columns
            String[] strAttrSort = mergeAttributesAndSortColumns(allColumns);
            for (String column : strAttrSort) {
                // Internal bookkeeping columns are not written into the XML.
                if (column.equalsIgnoreCase(DlnaCdsStore.UID)
                        || column.equalsIgnoreCase("_num_")) {
                    // internal columns are not written
                } else {
                    // Construct tag construction by column name
                    String value = getString(getColumnIndex(column));
                    if (value != null) {
                        if (isProperty256Limitation(column)) {
                            if (value.getBytes(UTF_8_ENCODING).length > MAXIMUM_PROPERTY_256_LENGTH) {
                                value = truncateUTF8(value,
                                        MAXIMUM_PROPERTY_256_LENGTH);
                                Log.w(TAG,
                                        "DLNA [7.3.17.3], [7.3.17.4] truncate this property: "
                                                + column + " : " + value);
                            }
                        }

                        // The escaped byte length is checked against the element limit, and a
                        // longer value is left out entirely rather than cut.
                        if (getXmlEncodeByteLength(value) > MAXIMUM_ELEMENT_VALUE_LENGTH) {
                            Log.w(TAG, "DLNA [7.3.17.1] Ignore this property: "
                                    + column + " : " + value);
                        } else {
                            // A restricted value longer than one character becomes "0" when it
                            // parses to 0 and "1" otherwise.
                            if (column.equalsIgnoreCase(DlnaCdsStore.RESTRICTED)) {
                                if (value.length() > 1) {
                                    if (Integer.valueOf(value) == 0) {
                                        value = "0"; // false
                                    } else {
                                        value = "1"; // true
                                    }

                                    Log.w(TAG,
                                            "DLNA [7.3.17.2] truncate this property: "
                                                    + column + " : " + value);
                                }
                            } else if (column.equalsIgnoreCase("upnp:channelNr")) {
                                if (value.length() > 11) {
                                    Log.w(TAG,
                                            "DLNA [7.3.17.2] Ignore this property: "
                                                    + column + " : " + value);
                                    continue;
                                }
                            }

                            // A plain "res" column is held back. When a following "res@…"
                            // attribute column arrives, the res element is opened with the held
                            // value as its pending text, and its attributes are then added to it.
                            if (bRes == false) {
                                if (column.equalsIgnoreCase("res")) {
                                    bRes = true;
                                    continue;
                                }
                            } else {
                                if (column.startsWith("res@")) {
                                    if (curTag != null) {
                                        if (toText != null)
                                            serializer.text(toText);
                                        // basename turns a numbered duplicate such as "res-2" back
                                        // into the plain element name for the tag.
                                        serializer.endTag("", basename(curTag));
                                    }
                                    curTag = "res";
                                    serializer.startTag("", "res");
                                    toText = getString(getColumnIndex("res"));

                                    bRes = false;
                                }
                            }

                            // Generate XML.
                            if (column.indexOf("@") >= 0) {
                                String[] v = column.split("@");

                                // A column such as "@id" becomes an attribute of the item element.
                                // This works because the grouping puts these columns before any
                                // child element is opened.
                                if (v[0].length() == 0) {
                                    v[0] = "item";

                                    serializer.attribute("", v[1], value);
                                } else {
                                    if (curTag == null) {
                                        curTag = v[0];
                                        serializer
                                                .startTag("", basename(curTag));
                                    } else if (curTag.equalsIgnoreCase(v[0]) == false) {
                                        if (toText != null) {
                                            serializer.text(toText);
                                            toText = null;
                                        }
                                        serializer.endTag("", basename(curTag));

                                        curTag = v[0];
                                        serializer
                                                .startTag("", basename(curTag));
                                    }
                                    serializer.attribute("", v[1], value);
                                }
                            } else {
                                if (curTag != null) {
                                    if (toText != null)
                                        serializer.text(toText);
                                    serializer.endTag("", basename(curTag));
                                }

                                curTag = column;
                                serializer.startTag("", basename(curTag));
                                toText = value;

                                // An image item class marks the item as a photo, which adds the
                                // slide-show and background-music elements after all columns.
                                if (column.equalsIgnoreCase(DlnaCdsStore.CLASS)
                                        && toText.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                                    bPhotoItem = true;
                                }
                            }
                        }
                    }
                }
            }
            if (curTag != null) {
                if (toText != null)
                    serializer.text(toText);
                serializer.endTag("", basename(curTag));
            }

            if (bPhotoItem) {
                // slide show
                serializer.startTag("", "av:slideShow");
                serializer.text("1");
                serializer.endTag("", "av:slideShow");

                // bgm
                if (external != null && external.length >= 2) {
                    // external holds pairs of URI then protocol info. An odd trailing entry is
                    // ignored. Example: 5 entries give 2 pairs.
                    int length = (external.length / 2) * 2;
                    for (int i = 0; i < length; i += 2) {
                        serializer.startTag("", "av:bgmURI");
                        serializer.attribute("", "av:protocolInfo",
                                external[i + 1]);
                        serializer.text(external[i]);
                        serializer.endTag("", "av:bgmURI");
                    }
                }
            }

            serializer.endTag("", "item");
            serializer.endTag("", "DIDL-Lite");

            // Ends the document and flushes all pending output into the StringWriter before it is
            // read.
            serializer.endDocument();
        } catch (Exception e) {
            return bundle;
        }

        bundle.putString("MetaDataURI", writer.toString());
        return bundle;
    }

    /**
     * Copies the current sub-cursor's rows into the given window as strings or nulls, starting at
     * the sub-cursor's start position rather than at startRow. startRow is only range-checked. A
     * window that already starts there with the same column count is extended after
     * mWindowValidRow instead of being cleared. Example: a first fill from 100 records row 299,
     * and the next call resumes at 300.
     */
    @Override
    public void fillWindow(int startRow, CursorWindow window) {
        if (startRow < 0 || startRow >= getCount()) {
            return;
        }

        int savedRow = mCursorWindow[CW_CURR].getPosition();

        // Holds a reference for the duration of the copy so that the window is not released while
        // rows are written.
        window.acquireReference();
        try {
            int startPos = mStartPosition[CW_CURR];

            int colCount = getColumnCount();
            // Keep the rows already filled when the window starts at the
            // current start position and the number of columns has not changed.
            if (window.getStartPosition() == startPos
                    && colCount == mWindowValidColumns) {
                startPos = mWindowValidRow + 1;
            } else {
                window.clear();
                window.setStartPosition(startPos);
            }

            window.setNumColumns(colCount);
            mWindowValidColumns = colCount;

            int row = startPos;
            // Stops at the end of the sub-cursor, after WINDOW_SIZE rows, or when the window has
            // no room for another row.
            while ((mCursorWindow[CW_CURR].moveToPosition(row
                    - mStartPosition[CW_CURR]))
                    && row < (mStartPosition[CW_CURR] + WINDOW_SIZE)
                    && (window.allocRow())) {

                for (int column = 0; column < colCount; column++) {
                    String field = mCursorWindow[CW_CURR].getString(column);
                    if (field != null) {
                        // A failed put frees the partly written row and stops writing its
                        // remaining columns.
                        if (!window.putString(field, row, column)) {
                            window.freeLastRow();
                            break;
                        }
                    } else {
                        if (!window.putNull(row, column)) {
                            window.freeLastRow();
                            break;
                        }
                    }
                }
                row++;
            }

            mWindowValidRow = row - 1;
        } finally {
            window.releaseReference();
        }

        // The copy moves the sub-cursor row by row, so the caller's position is restored
        // afterwards.
        mCursorWindow[CW_CURR].moveToPosition(savedRow);
    }

    /**
     * mWindow stays the window created in the constructor, and any window passed here is ignored.
     */
    @Override
    public void setWindow(CursorWindow window) {
        // no-op, window is internal and not assignable
    }

    /**
     * Each call refills, or extends, mWindow from the current sub-cursor's start position before
     * returning it.
     */
    @Override
    public CursorWindow getWindow() {
        // there is always a window
        fillWindow(mStartPosition[CW_CURR], mWindow);
        return mWindow;
    }
}
