/*
 * Base class with helpers for its subclasses. It converts dates between a packed year*10000 +
 * month*100 + day integer, Calendar milliseconds and display strings. It builds ORDER BY text with
 * LIMIT and OFFSET, counts rows through mContentResolver, and shortens strings to a UTF-8 byte
 * budget. All Calendar conversions share the single mCalendar and clear it before use. This class
 * never assigns mContentResolver, so a subclass must set it before getTotalMatches is called.
 */
package com.draratro.huey.dlna;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;

abstract public class HueyAbstractHandler {
    protected static final String TAG = "Huey";

    protected static final int MAX_MIME_TYPE_LENGTH = 64;
    protected static final int MAX_STRING_LENGTH = 256;

    protected static final int DEFAULT_OFFSET = 0;
    protected static final int DEFAULT_LIMIT = 50;

    /**
     * These are the multipliers for the packed date integer: dividing by YEAR yields the year, and
     * the remainder divided by MONTH yields the month.
     */
    protected static final int YEAR = 10000;
    protected static final int MONTH = 100;

    protected static final String EXTERNAL = "external";
    protected static final String DESC = " DESC";
    protected static final int DESC_ORDER = -1;

    protected Calendar mCalendar;
    protected ContentResolver mContentResolver;
    protected long mTimeOffset = 0;

    protected HueyAbstractHandler() {
        mCalendar = Calendar.getInstance();
    }

    // time
    protected void setTimeOffset(long milliseconds) {
        mTimeOffset = milliseconds;
    }

    /**
     * Unpacks the integer by integer division and subtraction and joins the parts with dashes.
     * Month and day are not zero-padded here, unlike convertMonthDayToString.
     */
    protected String convertDateToString(int date) {
        StringBuffer sb = new StringBuffer();

        int year = date / YEAR;
        int month = (date - (YEAR * year)) / MONTH;
        int day = date - (YEAR * year) - (MONTH * month);

        sb.append(year);
        sb.append("-");
        sb.append(month);
        sb.append("-");
        sb.append(day);

        return sb.toString();
    }

    protected String convertYearToString(int year) {
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        return sb.toString();
    }

    /**
     * Expects a month*100 + day value; a month or day below 10 gets a leading zero, so the result
     * is always at least two digits on each side.
     */
    protected String convertMonthDayToString(int monthday) {
        StringBuffer sb = new StringBuffer();

        int month = monthday / MONTH;
        int day = monthday - (MONTH * month);
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);
        sb.append("-");
        if (day < 10) {
            sb.append("0");
        }
        sb.append(day);

        return sb.toString();
    }

    /**
     * format is fixed at 1, so the result is the locale's long month name from DateUtils. The
     * input month is 1-based, hence month - 1 for DateUtils' zero-based index.
     */
    protected String convertMonthToString(int month) {
        String monthString;
        int format = 1;
        switch (format) {
        case 1:
            monthString = DateUtils.getMonthString(month - 1, DateUtils.LENGTH_LONG);
            break;
        default:
            StringBuffer sb = new StringBuffer();
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            monthString = sb.toString();
            break;
        }

        return monthString;
    }

    protected String convertDayToString(int day) {
        StringBuffer sb = new StringBuffer();
        if (day < 10) {
            sb.append("0");
        }
        sb.append(day);
        return sb.toString();
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added before packing, which keeps the value compatible
     * with convertDateToString and getTimeInMillis.
     */
    protected int convertDateTimeToDate(long dateTime) {
        mCalendar.clear();
        mCalendar.setTimeInMillis(dateTime);

        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        return (year * YEAR) + ((month + 1) * MONTH) + day;
    }

    /**
     * Because clear() runs first, the time fields stay zero, giving midnight in the Calendar's
     * default time zone. month - 1 undoes the 1-based month of the packed form.
     */
    protected long getTimeInMillis(int year, int month, int day) {
        mCalendar.clear();
        mCalendar.set(year, month - 1, day);
        return mCalendar.getTimeInMillis();
    }

    // database
    protected String getSortOrder(String column, int limit, int offset) {
        String sortOrder = null;

        if ((column != null) && (column.trim().length() != 0)) {
            StringBuffer sb = new StringBuffer();
            sb.append(column);
            if ((limit < 0) && (offset < 0)) {
                // do nothing
            } else {
                sb.append(" LIMIT " + getLimit(limit));
                sb.append(" OFFSET " + getOffset(offset));
            }
            sortOrder = sb.toString();
        } else {
            Log.w(TAG, "Not supported. The column name for an SQL ORDER BY clause should be specified.");
        }

        return sortOrder;
    }

    /**
     * Clamps to 1..DEFAULT_LIMIT: 0, a negative value or anything above 50 (such as 80) becomes
     * 50.
     */
    protected int getLimit(int limit) {
        if ((limit <= 0) || (limit > DEFAULT_LIMIT)) {
            return DEFAULT_LIMIT;
        }
        return limit;
    }

    protected int getOffset(int offset) {
        if (offset < 0) {
            return DEFAULT_OFFSET;
        }
        return offset;
    }

    /**
     * Queries only the one column and counts the cursor rows, closing the cursor afterwards; a
     * null cursor yields 0.
     */
    protected int getTotalMatches(Uri uri, String column, String selection, String[] selectionArgs) {
        String[] paramColumn = {column};

        Cursor c = mContentResolver.query(uri, paramColumn, selection, selectionArgs, null);
        int totalMatches = 0;
        if (c != null) {
            totalMatches = c.getCount();
            c.close();
        }
        return totalMatches;
    }

    /**
     * The bounds are doubles, so they print with a decimal point: lower 1, upper 2 gives "1.0<=col
     * AND col<2.0", a half-open range.
     */
    protected String getDateSelection(String dateColumn, double lower, double upper) {
        StringBuffer sb = new StringBuffer();
        sb.append(lower);
        sb.append("<=");
        sb.append(dateColumn);
        sb.append(" AND ");
        sb.append(dateColumn);
        sb.append("<");
        sb.append(upper);
        return sb.toString();
    }

    // utility
    protected static String truncateUTF8(String utf8, int max) {
        int bytes = 0;
        int len = utf8.length();
        for (int i = 0; i < len; ++i) {
            char ch = utf8.charAt(i);

            int charByteCount;
            if (Character.isHighSurrogate(ch) && (i + 1) < len && Character.isLowSurrogate(utf8.charAt(i + 1))) {
                charByteCount = 4;
            } else if (ch >= 0x0000 && ch <= 0x007F) {
                charByteCount = 1;
            } else if (ch >= 0x0080 && ch <= 0x07FF) {
                charByteCount = 2;
            } else if (ch >= 0x0800 && ch <= 0xFFFF) {
                charByteCount = 3;
            } else if (ch >= 0x00010000 && ch <= 0x001FFFFF) {
                charByteCount = 4;
            } else if (ch >= 0x00200000 && ch <= 0x03FFFFFF) {
                charByteCount = 5;
            } else {
                charByteCount = 6;
            }

            if ((bytes + charByteCount) > max) {
                utf8 = utf8.substring(0, i);
                break;
            }

            bytes += charByteCount;
            if (charByteCount == 4) {
                ++i;
            }
        }

        return utf8;
    }

}
