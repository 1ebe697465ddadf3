/*
 * Pairs a count with a string array. The default constructor gives 0 and an empty array, and
 * free() drops the array, so getValue then returns null.
 */
package com.draratro.huey.dlna;

class HueyDBQuery {
    private int mQuery;

    private String[] mQueryArg;

    HueyDBQuery() {
        mQuery = 0;
        mQueryArg = new String[0];
    }

    /**
     * Copies the first mQuery strings into new String objects.
     */
    HueyDBQuery(HueyDBQuery arg) {
        int i;
        mQuery = arg.mQuery;
        mQueryArg = new String[mQuery];
        for (i = 0; i < mQuery; i++) {
            mQueryArg[i] = new String(arg.mQueryArg[i]);
        }
    }

    public int getNum() {
        return mQuery;
    }

    public String[] getValue() {
        return mQueryArg;
    }

    void free() {
        mQueryArg = null;
    }
}
