/*
 * Checked exception that carries a numeric error code and a severity level, either fatal or
 * warning. A static table, filled once when the class loads, maps known codes to levels. The
 * two-argument constructor looks the code up in that table, and any code that is not listed is
 * treated as a warning. Callers read the code and the level through the getters to decide how to
 * react.
 */
package com.sonyericsson.dlna.pushplayer.media;

import java.util.HashMap;
import java.util.Map;

public class MediaException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ERROR_LEVEL_FATAL = 0;

    public static final int ERROR_LEVEL_WARNNING = 1;

    /** Error code to error level. */
    private static final Map<Integer, Integer> sErrorCodeAndErrorLevelMap =
            new HashMap<Integer, Integer>();

    /**
     * The code given at construction, or 20001 from the no-argument constructor.
     */
    private int mErrorCode;

    /**
     * One of the two level constants, set only in the constructors and never changed afterwards.
     */
    private int mErrorLevel;

    static {
        // Warning entries are inserted first; because HashMap.put replaces an existing value, any
        // code that also appears in the fatal block below ends up fatal, so the order of the two
        // blocks matters.
        sErrorCodeAndErrorLevelMap.put(703, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(704, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(714, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(716, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(710, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(711, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30006, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2100, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2109, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2110, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2115, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2116, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2003, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2004, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(501, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30005, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30004, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30008, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30009, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(30100, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2006, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2007, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2008, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2009, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2010, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2011, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2012, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2013, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2014, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(2015, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(10003, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(10004, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(10005, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(3000, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(3002, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(3003, ERROR_LEVEL_WARNNING);
        sErrorCodeAndErrorLevelMap.put(3004, ERROR_LEVEL_WARNNING);

        // Fatal.
        sErrorCodeAndErrorLevelMap.put(2100, ERROR_LEVEL_FATAL);
        // Example: 2100 is put as a warning above and overwritten here, so new
        // MediaException(2100, msg).getErrorLevel() returns ERROR_LEVEL_FATAL. Repeating a put
        // with the same value, as for 2000 to 2005, leaves the map unchanged.
        sErrorCodeAndErrorLevelMap.put(2100, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2101, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2102, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2103, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2105, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2106, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2107, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2111, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2112, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2113, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2114, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2117, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2104, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(30007, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(30000, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(30001, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(30002, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(30003, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2000, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2001, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2002, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2005, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2000, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2001, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2002, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(2005, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(10007, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(10002, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(3001, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(3005, ERROR_LEVEL_FATAL);
        sErrorCodeAndErrorLevelMap.put(3006, ERROR_LEVEL_FATAL);

    }

    /**
     * No message is set, and the level is assigned directly instead of being looked up; 20001 is
     * not a key in the table, so a lookup would give the same warning level.
     */
    public MediaException() {
        mErrorCode = 20001;
        mErrorLevel = ERROR_LEVEL_WARNNING;
    }

    /**
     * Keeps errorCode exactly as given, even when it is negative or unknown.
     */
    public MediaException(int errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
        // The containsKey check comes first because get returns null for an absent key, and
        // unboxing that null into the int field would throw NullPointerException. Example: 2101
        // gives fatal, 703 gives warning, and 99, which is not listed, gives warning.
        if (!sErrorCodeAndErrorLevelMap.containsKey(errorCode)) {
            mErrorLevel = ERROR_LEVEL_WARNNING;
        } else {
            mErrorLevel = sErrorCodeAndErrorLevelMap.get(errorCode);
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Compare the result with ERROR_LEVEL_FATAL and ERROR_LEVEL_WARNNING; it is always one of the
     * two.
     */
    public int getErrorLevel() {
        return mErrorLevel;
    }

}
