/*
 * Holds a client identity made of company, model and model version strings, plus a fixed AV
 * version, and converts it to and from a text form of quoted key/value pairs. parse pulls the cn,
 * mn and mv values out of a string and builds an instance, leaving any missing or malformed value
 * empty. toString writes the same keys back with av first, so parse can read its own output.
 * compare checks field-by-field equality with another instance. The setters turn null into the
 * empty string, but the constructor stores its arguments as given.
 */
package com.sonyericsson.dlna.common;

import android.util.Log;

public class AvClientInfo {
    private static final String TAG = "SemcDlna: ";
    private static final String SUB_TAG = "AvClientInfo: ";
    private static final boolean DEBUG = true;

    /**
     * Never reassigned, and parse ignores any av key, so every instance reports "5.0" whatever
     * string it was parsed from.
     */
    private final String mAvVersion = "5.0";
    private String mCompanyName = "";
    private String mModelName = "";
    private String mModelVersion = "";

    /**
     * The Constructor
     */
    public AvClientInfo(String cn, String mn, String mv){
        if(DEBUG){Log.d(TAG,SUB_TAG+"AvClientInfo <init>");}
        //set the 3 fields
        if(DEBUG){Log.d(TAG,SUB_TAG+"cn = " + cn);}
        if(DEBUG){Log.d(TAG,SUB_TAG+"mn = " + mn);}
        if(DEBUG){Log.d(TAG,SUB_TAG+"mv = " + mv);}
        // Unlike the setters, no null check happens here, so a null argument is stored as null and
        // makes compare return false against any instance.
        mCompanyName = cn;
        mModelName = mn;
        mModelVersion = mv;
    }

    /**
     * If clientInfo is the same as the own value
     * Return the value
     * @Param  clientInfo:The other ClientInfo
     * @return boolean true: same ; false different
     */
    public boolean compare(AvClientInfo clientInfo){
        if(DEBUG){Log.d(TAG,SUB_TAG+"compare clientInfo = " + clientInfo);}
        // A null argument returns false. Only the argument's fields are null-checked, but they are
        // also the receivers of equals, so a null field on this side also gives false instead of
        // throwing.
        return clientInfo != null
                && clientInfo.mCompanyName != null
                && clientInfo.mCompanyName.equals(mCompanyName)
                && clientInfo.mModelName != null
                && clientInfo.mModelName.equals(mModelName)
                && clientInfo.mModelVersion != null
                && clientInfo.mModelVersion.equals(mModelVersion);
    }

    /**
     * @return the mAvVersion
     */
    public String getAvVersion() {
        return mAvVersion;
    }

    /**
     * @return the mModelName
     */
    public String getModelName() {
        return mModelName;
    }

    /**
     * @return the mModelVersion
     */
    public String getModelVersion() {
        return mModelVersion;
    }

    /**
     * @return the mCompanyName
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * @param mn the mModelName to set
     */
    public void setModelName(String mn) {
        // Null becomes "" so that toString prints empty quotes rather than the text null.
        if (mn != null) {
        	mModelName = mn;
        } else {
        	mModelName = "";
        }
    }

    /**
     * @param mv the mModelVersion to set
     */
    public void setModelVersion(String mv) {
        if (mv != null) {
        	mModelVersion = mv;
        } else {
        	mModelVersion = "";
        }
    }

    /**
     * @param cn the mCompanyName to set
     */
    public void setCompanyName(String cn) {
        if (cn != null) {
        	mCompanyName = cn;
        } else {
        	mCompanyName = "";
        }
    }

    /**
     * parse String info of ClientInfo
     */
    public static AvClientInfo parse(final String clientInfoString){
        // These defaults are what a key gets when it is absent, when the input is null, or when
        // its value has no closing quote.
        String cn = "";
        String mn = "";
        String mv = "";

        if (clientInfoString != null) {
            int keyBegin;
            int keyEnd;

            try {
                // The first occurrence of the key followed by a quote is used, and the value runs
                // up to the next quote. For av="5.0"; cn="Sony"; mn="X"; mv="1"; the search starts
                // just after cn=" and stops at the quote after Sony, giving Sony.
                if (clientInfoString.contains("cn=\"")) {
                    keyBegin = clientInfoString.indexOf("cn=\"") + "cn=\"".length();
                    // With no closing quote, indexOf returns -1, substring throws
                    // IndexOutOfBoundsException, and the catch below keeps the value empty.
                    keyEnd = clientInfoString.indexOf('\"', keyBegin);
                    cn = clientInfoString.substring(keyBegin, keyEnd);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG,SUB_TAG+"cn field is invalid :" + clientInfoString);
            }

            // Each key has its own try block, so one malformed value does not discard the keys
            // parsed before or after it.
            try {
                if (clientInfoString.contains("mn=\"")) {
                    keyBegin = clientInfoString.indexOf("mn=\"") + "mn=\"".length();
                    keyEnd = clientInfoString.indexOf('\"', keyBegin);
                    mn = clientInfoString.substring(keyBegin, keyEnd);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG,SUB_TAG+"mn field is invalid :" + clientInfoString);
            }

            try {
                if (clientInfoString.contains("mv=\"")) {
                    keyBegin = clientInfoString.indexOf("mv=\"") + "mv=\"".length();
                    keyEnd = clientInfoString.indexOf('\"', keyBegin);
                    mv = clientInfoString.substring(keyBegin, keyEnd);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG,SUB_TAG+"mv field is invalid :" + clientInfoString);
            }
        }

        if(DEBUG){Log.d(TAG,SUB_TAG+"AvClientInfo parse");}
        if(DEBUG){Log.d(TAG,SUB_TAG+"clientInfoString = " + clientInfoString);}
        if(DEBUG){Log.d(TAG,SUB_TAG+"cn = " + cn);}
        if(DEBUG){Log.d(TAG,SUB_TAG+"mn = " + mn);}
        if(DEBUG){Log.d(TAG,SUB_TAG+"mv = " + mv);}
        return new AvClientInfo(cn, mn, mv);
    }

    /**
     * get String For ClientInfo
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        // Each pair ends with a quote, semicolon and space, including the last, so an instance
        // with empty fields yields av="5.0"; cn=""; mn=""; mv=""; followed by a trailing space.
        sb.append("av=\"").append(mAvVersion).append("\"; ");
        sb.append("cn=\"").append(mCompanyName).append("\"; ");
        sb.append("mn=\"").append(mModelName).append("\"; ");
        sb.append("mv=\"").append(mModelVersion).append("\"; ");
        return sb.toString();
    }
}
