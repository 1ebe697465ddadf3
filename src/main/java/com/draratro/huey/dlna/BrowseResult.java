package com.draratro.huey.dlna;

/**
 * Result of a native CDS Browse or Search. The rows themselves are written into the server's
 * SQLite cache through DbAccessCallback; this carries only the status and the counts.
 * result is 0 on success, otherwise a UPnP/HTTP error code (2104 = connect timeout, retried).
 */
public class BrowseResult {

    private int mResult;
    private int mNumberReturned;
    private int mTotalMatches;
    private int mUpdateID;

    /* package */ BrowseResult(int result, int numberReturned, int totalMatches, int updateID) {
        mResult = result;
        mNumberReturned = numberReturned;
        mTotalMatches = totalMatches;
        mUpdateID = updateID;
    }

    public final int getResult() {
        return mResult;
    }

    public final int getNumberReturned() {
        return mNumberReturned;
    }

    public final int getTotalMatches() {
        return mTotalMatches;
    }

    public final int getUpdateID() {
        return mUpdateID;
    }
}
