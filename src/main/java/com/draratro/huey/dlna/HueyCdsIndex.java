/*
 * Holds seven private int fields, mPath1 to mPath7, with no methods.
 */
package com.draratro.huey.dlna;

class HueyCdsIndex {
    private int mPath1;

    private int mPath2;

    private int mPath3;

    private int mPath4;

    private int mPath5;

    private int mPath6;

    private int mPath7;
}
