/*
 * Static helpers for DLNA media-server browsing. They read columns from content-directory and
 * server-list cursors, and classify items as live, downloadable, DTCP-protected or time-seekable.
 * They also format durations, dates and channel numbers, pick device icons and launch players.
 * Several helpers chain: hasDownloadableItem goes through getFormatedDuration and isDownloadable,
 * which calls isLive, and parseDtcpAdditionalParameters hands its content-format field to
 * parseMimetype. All mutable state is static and process-wide: lazily built comparators, cached
 * install checks, date formats that setDateAndTimeFormat replaces, and server details that
 * cacheDeviceInfo must fill before saveBDRInfo and the getters read them.
 */
package com.sonyericsson.dlna.library;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.ProtocolInfo;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.CacheFile;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DeviceCategory;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.ImageUtil;
import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.downloader.DownloaderPriorityComparator;
import com.sonyericsson.dlna.library.dtcp.DigaDtcpPullPriorityComparator;
import com.sonyericsson.dlna.library.dtcp.DtcpDownloaderPriorityComparator;
import com.sonyericsson.dlna.library.dtcp.DtcpPullPriorityComparator;
import com.sonyericsson.dlna.library.view.IActivityCallback;
import com.sonyericsson.dlna.provider.cds.ImageVideoPullPriorityComparator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, so every field below is shared by all callers in the process.
 */
public class LibraryUtil {
    /**
     * Protocol info of non-secured DTCP content.
     */
    public static final String DTCP_NONE_SECURED_PROTOCOL_INFO = "application/x-dtcp1-nonsecure";
    /**
     * Value used when the file size is unknown.
     */
    public static final int UNKNOWN_FILE_SIZE = -1;
    /**
     * Genre of [News].
     */
    public static final String GENRE_VIDEO_GENRE_00_NEWS = "VideoGenre00";
    /**
     * Genre of [Sports].
     */
    public static final String GENRE_VIDEO_GENRE_01_SPORTS = "VideoGenre01";
    /**
     * Genre of [Information or tabloid show].
     */
    public static final String GENRE_VIDEO_GENRE_02_INFORMATION_OR_TABLOID_SHOW
            = "VideoGenre02";
    /**
     * Genre of [Drama].
     */
    public static final String GENRE_VIDEO_GENRE_03_DRAMA = "VideoGenre03";
    /**
     * Genre of [Music].
     */
    public static final String GENRE_VIDEO_GENRE_04_MUSIC = "VideoGenre04";
    /**
     * Genre of [Variety show].
     */
    public static final String GENRE_VIDEO_GENRE_05_VARIETY_SHOW
            = "VideoGenre05";
    /**
     * Genre of [Movie].
     */
    public static final String GENRE_VIDEO_GENRE_06_MOVIE = "VideoGenre06";
    /**
     * Genre of [Animation or special effects].
     */
    public static final String GENRE_VIDEO_GENRE_07_ANIMATION_OR_SPECIAL_EFFECTS
            = "VideoGenre07";
    /**
     * Genre of [Documentary or literacy].
     */
    public static final String GENRE_VIDEO_GENRE_08_DOCUMENTARY_OR_LITERRACY
            = "VideoGenre08";
    /**
     * Genre of [Play or performance].
     */
    public static final String GENRE_VIDEO_GENRE_09_PLAY_OR_PERFORMANCE
            = "VideoGenre09";
    /**
     * Genre of [Hobby or education].
     */
    public static final String GENRE_VIDEO_GENRE_10_HOBBY_OR_EDUCATION
            = "VideoGenre10";
    /**
     * Genre of [Welfare].
     */
    public static final String GENRE_VIDEO_GENRE_11_WELFARE = "VideoGenre11";

    /**
     * Genre of [ALL VIDEO].
     */
    public static final String GENRE_ALL_VIDEO_FOLDER = "AllVideoGenres";

    /**
     * Media Class of [live].
     */
    public static final String LIVE = "object.item.videoItem.videoBroadcast";
    /**
     * Copy count column.
     */
    public static final String COLUMN_COPY_TIME = "av:COGCount";

    public static final String COLUMN_CLEAR_TEXT_SIZE = "res@dlna:cleartextSize";

    /**
     * Read by getFileSize only when the row also carries a protocolInfo value.
     */
    public static final String COLUMN_FILE_SIZE = "res@size";

    public static final String COLUMN_BROADCAST_STATION = "upnp:channelName";

    public static final String COLUMN_CHANNEL_NUMBER = "upnp:channelNr";

    public static final String COLUMN_FOLDER_MEDIA_CLASS = "av:mediaClass";

    public static final String COLUMN_CHAPTER_INFO_URL = "av:chapterInfo";

    /**
     * getChannelNumber compares this column against the three ARIB type values that trigger
     * channel renumbering.
     */
    public static final String COLUMN_ARIB_OBJECT_TYPE = "arib:objectType";
    /**
     * Read by getDIGAStreamingUri; whether the first cursor has a value here decides which DTCP
     * pull comparator gets built.
     */
    public static final String COLUMN_DIGA_STREAMING_URI = "res@pxn:VgaContentUri";
    public static final String MIME_TYPE_VIDEO_DTCP = "video/vnd.dlna.mpeg-tts";
    /**
     * Content format key in the protocol info.
     */
    public static final String STRING_FILE_FORMAT = "CONTENTFORMAT";
    /**
     * Comma separator.
     */
    public static final String STRING_DOT = ",";
    public static final String CHNANNEL_HEADER = "Ch";
    public static final String STRING_DURATION_DEFAULT_VALUE = "--:--:--";
    public static final String STRING_SPACE = " ";
    public static final String STRING_THREE_SPACE = "   ";
    /**
     * Returned by formatRecordedTime whenever the input is null, empty or cannot be parsed.
     */
    public static final String STRING_RECORD_TIME_DEFAULT_VALUE = "--/--/--";
    public static final String STRING_SEPARATOR = "/";
    public static final String STRING_COLON = ":";
    public static final String NASNE_HOME = "nasne";
    private static final String STR_IMAGE = "image";
    private static final String STR_AUDIO = "audio";
    private static final String STR_VIDEO = "video";
    /**
     * Matched as a substring of lowercased protocol info in several checks;
     * DTCP_NONE_SECURED_PROTOCOL_INFO contains this text, so those checks match the non-secure
     * variant too.
     */
    public static final String DTCP_PROTOCOL_INFO = "application/x-dtcp1";
    public static final int DEVICE_ICON_URL_INDEX = 0;
    /**
     * Weights multiplied into an icon's width-times-height-times-depth score, so a JPEG counts
     * twice as much as a PNG of the same dimensions.
     */
    private static final int PRIORITY_PNG = 1 * 1000;
    private static final int PRIORITY_JPEG = 2 * 1000;
    public static final String PACKAGE_NAME_DTCP_PLAYER = "com.sonyericsson.dlna.dtcpplayer";
    public static final String PACKAGE_NAME_ODEKAKE = "com.sonyericsson.dlna.odekake";
    public static final String PACKAGE_NAME_GALLERY = "com.sonyericsson.gallery";
    public static final String PACKAGE_NAME_GALLERY_3D = "com.android.gallery3d";
    /**
     * Every persisted value below lives in this one preferences file, which clearRendererInfo
     * wipes as a whole.
     */
    private static final String PREFERENCES = "library";
    private static final String PREFERENCE_SSID = "ssid";
    /**
     * Slots of the array returned by parseDtcpAdditionalParameters.
     */
    public static final int DTCP1_HOST_INDEX = 0;
    public static final int DTCP1_PORT_INDEX = 1;
    /**
     * DTCP1CONTENTFORMAT index in additional paremeter.
     */
    public static final int DTCP1_CONTENTFORMAT_INDEX = 2;
    /**
     * Results of getSecurity; isSecurityNet treats anything other than SECURITY_NONE as a secured
     * network.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;
    private static final String STRING_DTCP1_HOST = "DTCP1HOST";
    private static final String STRING_DTCP1_PORT = "DTCP1PORT";
    /**
     * Tag for logging.
     */
    private static final String TAG = "SemcDlna: LibraryUtil: ";
    private static String PREFERENCE_MAC_ADDRESS_BDR = "macaddr";
    private static String PREFERENCE_NASNE = "nasne";
    /**
     * System property read by isSupportDigaStreamingOnDevice; only the value 1 enables it, and an
     * unset property reads as 0.
     */
    private static final String DIGA_PROPERTY_SUPPORT_LABEL = "ro.sony.dlna.dtcp_pext";
    /**
     * Explicit target of the DataSource2 overload of invokeViewAction.
     */
    private static final String MOVIE_PACKAGE_NAME = "com.sonyericsson.video";
    private static final String MOVIE_ACTIVITY_NAME = "com.sonyericsson.video.player.PlayerActivity";
    /**
     * Class-name suffixes appended to the gallery package names in getGalleryComponentName.
     */
    public static final String GALLERY_MOVIE_VIEW = ".MovieView";
    public static final String GALLERY_MOVIE_ACTIVITY = ".app.MovieActivity";
    /**
     * Three-state cache for isDtcpPlayerInstalled; UNKNOWN means the package manager has not been
     * asked yet.
     */
    private static final int DTCP_PLAYER_INSTALLED_STATE_NO = 0;
    private static final int DTCP_PLAYER_INSTALLED_STATE_YES = 1;
    private static final int DTCP_PLAYER_INSTALLED_STATE_UNKNOWN = -1;
    /**
     * isOdekakeInstalled starts from YES and sets this state from each lookup.
     */
    private static final int ODEKAKE_INSTALLED_STATE_NO = 0;
    private static final int ODEKAKE_INSTALLED_STATE_YES = 1;
    /**
     * Default display formats used by formatRecordedTime until setDateAndTimeFormat replaces them;
     * hh is a 12-hour field and no AM/PM marker is printed.
     */
    private static DateFormat mDateFormat = new SimpleDateFormat(
            "yyyy/MM/dd");
    private static DateFormat mTimeFormat = new SimpleDateFormat("hh:mm");
    /**
     * Prints the weekday name between literal parentheses, in the default locale current when the
     * format is built.
     */
    private static SimpleDateFormat mWeekDateFormat = new SimpleDateFormat(
            "'('E')'");
    /**
     * Classification of an item's resources: DTCP-protected, not secured but supported, or
     * neither.
     */
    public static enum EMimeType {
        eMTDtcpIp,
        eMTNoSecured,
        eMTNormal
    };
    /**
     * Created lazily by the synchronized getters and then shared for the rest of the process.
     */
    private static ImageVideoPullPriorityComparator CDS_PRIORITY_COMPARATOR = null;
    private static PriorityComparator DTCP_PULL_PRIORITY_COMPARATOR = null;
    private static DtcpDownloaderPriorityComparator DTCP_DOWNLOADER_PRIORITY_COMPARATOR = null;
    /**
     * Only the reference is held; this class neither opens nor closes the cursor.
     */
    private static Cursor mCachedServerListCursor = null;
    private static int mDtcpPlayerInstalledState = DTCP_PLAYER_INSTALLED_STATE_UNKNOWN;
    private static int mOdekakeInstalledState = ODEKAKE_INSTALLED_STATE_YES;
    /**
     * Details of the last server row passed to cacheDeviceInfo, read by saveBDRInfo and the
     * getters near the end.
     */
    private static String DEVICE_MAC_ADDRESS = "";
    private static String DEVICE_MANUFACTURE = "";
    private static String mDeviceIpAddress = "";
    private static String mDeviceModelName = "";
    private static final boolean DEBUG = true;
    /**
     * Returns {url, mimetype} of the best-scoring icon, or null when the list is null or no icon
     * scores above zero. Icons with a negative dimension or a missing URL or MIME type are
     * skipped. For example, a 48x48x24 JPEG scores 55296 x 2000 = 110,592,000 and a 120x120x24 PNG
     * scores 345600 x 1000 = 345,600,000, so the PNG wins.
     */
    public static String[] getDeviceIconUrl(IconList icons) {
        String[] iconInfo = null;
        if (icons == null) {
            return null;
        }
        String maxIconUrl = null;
        String maxIconMimeType = null;
        long maxSize = 0;
        int count = icons.getCount();
        for (int i = 0; i < count; i++) {
            int width = icons.getWidth(i);
            int height = icons.getHeight(i);
            int depth = icons.getDepth(i);
            if ((width < 0) || (height < 0) || (depth < 0)) {
                continue;
            }
            String mimetype = icons.getMimetype(i);
            String url = icons.getUrl(i);
            if ((mimetype == null) || (url == null)) {
                continue;
            }

            // Raw area times bit depth; the weight below scales it.
            long size = width * height * depth;
            if ("image/jpeg".equalsIgnoreCase(mimetype)) {
                size *= PRIORITY_JPEG;
            } else if ("image/png".equalsIgnoreCase(mimetype)) {
                size *= PRIORITY_PNG;
            } else {
                // Zero never beats the starting maximum of zero, so icons in other formats can
                // never be chosen.
                size = 0;
            }

            Log.d(TAG, "w = [" + width + "], h = [" + height + "], d = ["
                    + depth + "], m = [" + mimetype + "], p - [" + size + "]");

            // The strict comparison keeps the earlier icon on a tie.
            if (size > maxSize) {
                maxIconUrl = icons.getUrl(i);
                maxSize = size;
                maxIconMimeType = mimetype;
            }
        }

        if (maxIconUrl != null) {
            iconInfo = new String[] { maxIconUrl, maxIconMimeType };
        }
        return iconInfo;
    }
    /**
     * Get the saved SSID from common SharedPreferences. File name "library".
     *
     * @param context the Context to get preferences from.
     * @return null if nothing saved.
     */
    static String getSsid(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        // Returns null both when nothing was ever saved and after clearRendererInfo.
        return settings.getString(PREFERENCE_SSID, null);
    }

    /**
     * Save SSID in "library" SharedPreferences.
     * @param context From context.
     * @param ssid value to be saved.
     */
    static void saveSsid(final Context context, final String ssid) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_SSID, ssid);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Reads the value saveBDRInfo stores; null until one has been saved, or after
     * clearRendererInfo.
     */
    public static String getMacAddress(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        return settings.getString(PREFERENCE_MAC_ADDRESS_BDR, null);
    }

    public static void saveMacAddress(final Context context, final String macAddress) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_MAC_ADDRESS_BDR, macAddress);
        editor.apply();
    }

    public static String getNasneHistory(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        return settings.getString(PREFERENCE_NASNE, null);
    }

    /**
     * Always stores the fixed NASNE_HOME marker, so getNasneHistory returns either that value or
     * null.
     */
    public static void saveNasneHistory(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_NASNE, NASNE_HOME);
        editor.apply();
    }

    /**
     * Clears the whole preferences file, not only renderer data, so the saved SSID, MAC address
     * and NASNE history all go.
     */
    public static void clearRendererInfo(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }


    /**
     * Gets a properly sized Bitmap for a CacheFile.
     * @param cacheFile CacheFile for Bitmap.
     * @return Bitmap or null.
     */
    public static Bitmap getBitmapFromCache(final CacheFile cacheFile) {
        // Works in two passes over the file. The first stream only reads the image size into
        // options; that stream is consumed, so a second one is opened for the decode. If the size
        // step fails or the file is missing, no decode happens and null is returned; an
        // OutOfMemoryError during decoding also yields null.
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean getSizeSucceeded = false;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cacheFile.getFilePath());
            getSizeSucceeded = ImageUtil.getImageSize(inputStream, options);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException when docoding albumArt.");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException when docoding albumArt.");
                }
            }
            // Cleared so that, if reopening the file fails, the second finally block does not
            // close the first stream again.
            inputStream = null;
        }
        if (getSizeSucceeded) {
            try {
                inputStream = new FileInputStream(cacheFile.getFilePath());
                try {
                    bitmap = ImageUtil.getBitmap(inputStream, options, 100, 10000);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError when docoding albumArt.");
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException when docoding albumArt.");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException when docoding albumArt.");
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the named column's value in the current row. Null comes back when the cursor or name
     * is null, when the column is absent (index -1) or when the stored value is null. Cursor
     * exceptions other than the two caught here pass to the caller; hasDownloadableItem catches
     * the stale-cursor case itself.
     */
    public static String getStringColumn(Cursor cr, String columnName) {
        String retValue = null;
        if (cr != null && columnName != null) {
            int index = -1;
            try {
                index = cr.getColumnIndex(columnName);
                Log.d(TAG, "getStringColumn() " + columnName
                        + ", index=" + index);
                if (index >= 0) {
                    retValue = cr.getString(index);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "getStringColumn exception = " + e.toString());
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "index = " + index + " out of bound");
            }
            if (retValue == null) {
                Log.d(TAG, "getStringColumn() " + columnName + " == null");
            } else {
                Log.d(TAG, "getStringColumn() " + columnName
                        + " :" + retValue);
            }
        }
        return retValue;
    }

    /**
     * Scans from the first row for any row with a non-empty ID whose class starts with the item
     * prefix, i.e. anything that is not a container. A null or closed cursor gives false. The
     * cursor is not restored: it stays on the match or where the scan ended.
     */
    public static Boolean hasNonContainerItem(Cursor c) {
        boolean hasNonContainerItem = false;
        if (c != null) {
            if (c.isClosed()) {
                return false;
            }
            // Check each item to determine if we have at least one
            // non-container item.
            if (c.moveToFirst()) {
                do {
                    // An empty ID is treated the same as a missing one.
                    String id = getStringColumn(c, DlnaCdsStore.ID);
                    String clazz = getStringColumn(c, DlnaCdsStore.CLASS);
                    if (id != null && id.length() > 0 && clazz != null
                            && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM)) {
                        hasNonContainerItem = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        return hasNonContainerItem;
    }

    /**
     * Scans every row for one that isDownloadable accepts, reading class, date, formatted duration
     * and protocol info from each. Like hasNonContainerItem, it leaves the cursor where the scan
     * stopped.
     */
    public static Boolean hasDownloadableItem(Cursor c) {
        boolean hasDownLoadItem = false;
        if (null != c) {
            String clazz = null;
            String strRecordedTime = null;
            String strDuration = null;
            String protocolInfo = null;
            if (c.isClosed()) {
                return false;
            }
            // Check each item to determine if we have at least one
            // downloadable item.
            if (c.moveToFirst()) {
                do {
                    try {
                        clazz = getStringColumn(c, DlnaCdsStore.CLASS);
                        strRecordedTime = getStringColumn(c, DlnaCdsStore.DATE);
                        // isLive tests the formatted duration, not the raw column, for emptiness.
                        strDuration = getFormatedDuration(c);
                        protocolInfo = getStringColumn(c,
                                DlnaCdsStore.PROTOCOLINFO);
                    } catch (StaleDataException e) {
                        Log.e(TAG, "Attempting to access a closed cursor "
                                + "error: " + e.toString());
                    }
                    if (isDownloadable(clazz, strRecordedTime, strDuration,
                            protocolInfo)) {
                        hasDownLoadItem = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        return hasDownLoadItem;
    }

    /**
     * Downloadable means the class starts with the item prefix and isLive rejects the item;
     * containers and null classes never qualify.
     */
    public static Boolean isDownloadable(String clazz, String recordedTime,
            String duration, String protocolInfo) {
        if (clazz == null) {
            return false;
        }
        if (!isLive(clazz, recordedTime, duration, protocolInfo)
                && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM)) {
            return true;
        }
        return false;
    }

    /**
     * Divides the milliseconds from getOriginalDuration by 1000 before formatting, so 90,500 ms is
     * shown as 90 seconds. A negative value, as for a missing column, yields null, which isLive
     * reads as no duration.
     */
    public static String getFormatedDuration(Cursor cr) {
        String retValue = null;
        if (cr != null) {

            int intDurationMillis = getOriginalDuration(cr);
            if (intDurationMillis >= 0) {
                retValue = DisplayUtil.formatDuration(intDurationMillis / 1000);
                if (retValue == null) {
                    Log.d(TAG, "getFormatedDuration() == null");
                } else {
                    Log.d(TAG, "getFormatedDuration():" + retValue);
                }
            }
        }
        return retValue;
    }

    /**
     * Parses the duration column to milliseconds with DlnaDmcPlayer.parseTime; gives -1 when the
     * cursor is null, the column is absent or its value is null.
     */
    public static int getOriginalDuration(Cursor cr) {
        int intDurationMillis = -1;
        if (cr != null) {
            String durationText = null;
            int index = cr.getColumnIndex(DlnaCdsStore.DURATION);
            Log.d(TAG, "getOriginalDuration() index=" + index);
            if (index >= 0) {
                durationText = cr.getString(index);
                if (durationText != null) {
                    intDurationMillis = DlnaDmcPlayer.parseTime(durationText);
                }
            }
            if (durationText == null) {
                Log.d(TAG, "getOriginalDuration() == null");
            } else {
                Log.d(TAG, "getOriginalDuration():" + intDurationMillis);
            }
        }
        return intDurationMillis;
    }

    /**
     * Get the File Byte Size of current cursor row
     * @param cr cursor to be read.
     * @return size in bytes, or -1 if unknown
     */
    public static long getFileSize(Cursor cr) {
        // A size is read only when the row also has protocol info; without it, or when the text is
        // not a valid long, the result stays -1, matching UNKNOWN_FILE_SIZE.
        long fileSize = -1;
        if (cr != null) {
            String protocolInfo = getStringColumn(cr, DlnaCdsStore.PROTOCOLINFO);
            String fileStr = null;
            if (protocolInfo != null) {
                fileStr = getStringColumn(cr, COLUMN_FILE_SIZE);
            }
            if (fileStr != null) {
                try {
                    fileSize = Long.valueOf(fileStr);
                } catch (NumberFormatException e) {
                    ;
                }
            }
        }
        return fileSize;
    }

    /**
     * Finds the resource column whose URI equals the given one and reads that column's clear-text
     * size attribute. Resource columns are probed as res, res-1, res-2 and so on until one is
     * missing from the cursor. If the URI matches res-1, the value comes from
     * res-1@dlna:cleartextSize. Returns -1 when no column matches, the attribute is absent or its
     * text is not a number.
     */
    public static long getClearTextSize(Cursor cursor, String Uri) {
        long cleartextSize = -1;
        if (cursor != null) {
            String cleartextSizeStrs = null;
            int columnCount = cursor.getColumnCount();
            Log.v(TAG, "columnCount: " + columnCount);
            if(columnCount != 0 ){
                for (int i = 0; ; i++) {
                    String tag;
                    if (i == 0) {
                        tag = DlnaCdsStore.RES;
                    } else {
                        tag = DlnaCdsStore.RES + "-" + i;
                    }
                    if (tag == null) {
                        break;
                    }
                    int pidx = cursor.getColumnIndex(tag);
                    // The probe ends at the first absent index, so a gap in the numbering hides
                    // every later resource.
                    if (pidx < 0 || pidx >= columnCount) {
                        break;
                    }
                    Log.v(TAG, "getClearTextSize tag = " + tag + " pidx: " + pidx);
                    String uri = cursor.getString(pidx);
                    // Exact, case-sensitive comparison with the requested URI.
                    if (uri != null && uri.equals(Uri)) {
                        pidx = cursor.getColumnIndex(tag + "@dlna:cleartextSize");
                        if (pidx != -1) {
                            cleartextSizeStrs = cursor.getString(pidx);
                        }
                        Log.v(TAG, "ClearTextSize = " + cleartextSizeStrs);
                        break;
                    }
                }

                if (cleartextSizeStrs != null) {
                    try {
                        cleartextSize = Long.valueOf(cleartextSizeStrs);
                    } catch (NumberFormatException e) {
                        ; // No-op.
                    }
                }
            }
        }
        return cleartextSize;
    }

    /**
     * Parses the copy-count column as an int; -1 means absent or unparsable.
     */
    public static int getCopyTime(Cursor cr) {
        int retValue = -1;
        if (cr != null) {
            String strCopyTimeValue = getStringColumn(cr, COLUMN_COPY_TIME);
            if (strCopyTimeValue != null) {
                try {
                    retValue = Integer.parseInt(strCopyTimeValue);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "copy time format excetion.");
                    retValue = -1;
                }
            }
        }
        return retValue;
    }

    /**
     * Starts the fixed video player activity with the data source's locator and content type,
     * passing uri as an extra. Nothing is launched when either value is null or empty. In that
     * case, or when the activity cannot be found, the model shows its error dialog.
     */
    public static void invokeViewAction(Context context,
            DataSource2 dataSource, IActivityCallback model, Uri uri) {
        boolean success = false;
        String uriString = dataSource.getLocator();
        String mime = dataSource.getContentType();
        if (uriString != null && uriString.length() > 0 && mime != null
                && mime.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An explicit component, so only that player is targeted and no chooser appears.
            intent.setComponent(new ComponentName(MOVIE_PACKAGE_NAME, MOVIE_ACTIVITY_NAME));
            intent.setDataAndType(Uri.parse(uriString), mime);
            intent.putExtra("THREE_BOX_PUSH_URI", uri);
            Log.d(TAG, "invokeViewAction Movie uri: " + uri);
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException when invokeViewAction"
                        + e.getMessage());
            }
        }
        if (!success) {
            model.showErrorDialog(12);
        }
    }

    /**
     * Launches whatever activity handles ACTION_VIEW for the object's metadata URI and MIME type,
     * passing the server and object identifiers and the start position as extras.
     * FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity. A missing handler is
     * only logged; no dialog is shown.
     */
    public static void invokeViewAction(Context context, String udn,
            String friendlyName, String mime, String objectId, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uriString = DlnaCdsStore.getMetadataUri(udn, objectId);
        intent.setDataAndType(uriString, mime);
        intent.putExtra("SERVER_UDN", udn);
        intent.putExtra("SERVER_FRIENDLY_NAME", friendlyName);
        intent.putExtra("OBJECT_ID", objectId);
        intent.putExtra("POSITION", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFoundException when invokeViewAction"
                    + e.getMessage());
        }
    }

    /**
     * Return the Comparator for the ContentDirectory.
     *
     * @return CDSPriorityComparator
     */
    public static synchronized ImageVideoPullPriorityComparator getCdsPriorityComparator() {
        // The synchronized getter keeps two concurrent first calls from building two instances.
        if (CDS_PRIORITY_COMPARATOR == null) {
            CDS_PRIORITY_COMPARATOR = new ImageVideoPullPriorityComparator();
        }
        return CDS_PRIORITY_COMPARATOR;
    }

    /**
     * Built once per process, so the first call decides the type. It is
     * DigaDtcpPullPriorityComparator when isSupportDigaStreamingOnDevice is true and the first
     * cursor has a getDIGAStreamingUri value; otherwise it is DtcpPullPriorityComparator. Every
     * later caller gets that same instance whatever cursor it passes.
     */
    public static synchronized PriorityComparator getDtcpPullPriorityComparator(Cursor cursor) {
        if (DTCP_PULL_PRIORITY_COMPARATOR == null) {
            String strDigaStreamingUri = null;
            if (isSupportDigaStreamingOnDevice()) {
                strDigaStreamingUri = getDIGAStreamingUri(cursor);
            }
            if (null == strDigaStreamingUri) {
                DTCP_PULL_PRIORITY_COMPARATOR = new DtcpPullPriorityComparator();
            } else {
                DTCP_PULL_PRIORITY_COMPARATOR = new DigaDtcpPullPriorityComparator();
            }
        }
        return DTCP_PULL_PRIORITY_COMPARATOR;
    }

    /**
     * A shared single instance, unlike getDtcpDownloadPriorityComparator, which creates a new
     * comparator on every call.
     */
    public static synchronized DtcpDownloaderPriorityComparator getDtcpDownloaderPriorityComparator() {
        if (DTCP_DOWNLOADER_PRIORITY_COMPARATOR == null) {
            DTCP_DOWNLOADER_PRIORITY_COMPARATOR = new DtcpDownloaderPriorityComparator();
        }
        return DTCP_DOWNLOADER_PRIORITY_COMPARATOR;
    }

    /**
     * Chooses by the profile-name classification in isMTDtcpIpMimeType: DTCP-protected items get
     * the DTCP downloader comparator, all others the plain downloader comparator.
     */
    public static PriorityComparator getDtcpDownloadPriorityComparator(Cursor cursor) {
        PriorityComparator comparer;
        if (isMTDtcpIpMimeType(cursor)) {
            comparer = new DtcpDownloaderPriorityComparator();
        } else {
            comparer = new DownloaderPriorityComparator();
        }
        return comparer;
    }

    /**
     * Column set shared by both DTCP cursor queries; getFileSize, getChannelNumber, getCopyTime
     * and getDIGAStreamingUri read columns listed here.
     */
    private static final String[] DLNA_DTCP_OBJECT_PROJECTION = new String[] {
            DlnaCdsStore.RES,
            DlnaCdsStore.ALBUM_ART,
            DlnaCdsStore.DURATION,
            DlnaCdsStore.ARTIST,
            DlnaCdsStore.ALBUM,
            DlnaCdsStore.GENRE,
            DlnaCdsStore.DATE,
            COLUMN_FILE_SIZE,
            COLUMN_CLEAR_TEXT_SIZE,
            COLUMN_CHANNEL_NUMBER,
            COLUMN_BROADCAST_STATION,
            COLUMN_CHAPTER_INFO_URL,
            COLUMN_FOLDER_MEDIA_CLASS,
            COLUMN_COPY_TIME,
            COLUMN_ARIB_OBJECT_TYPE,
            COLUMN_DIGA_STREAMING_URI };

    /**
     * Queries one object's row with the DTCP projection; the cursor is returned as is, and the
     * caller must close it.
     */
    public static Cursor getDlnaDtcpObjectCursor(ContentResolver cr, String udn, String objectId) {
        Log.d(TAG, "getDlnaDtcpObjectCursor() in");
        Uri uri = DlnaCdsStore.getObjectUri(udn, objectId);
        Cursor cursor = cr.query(uri, DLNA_DTCP_OBJECT_PROJECTION, null, null, null);
        Log.d(TAG, "getDlnaDtcpObjectCursor() out");
        return cursor;
    }

    public static Cursor getDlnaDtcpMovieCursor(ContentResolver cr, String udn,
            String objectId) {
        Uri uri = DlnaCdsStore.getObjectUri(udn, objectId);
        // Keeps only containers and video items by class prefix; each LIKE pattern ends in %, so
        // subclasses match too.
        String where = DlnaCdsStore.CLASS + " like '"
                + DlnaCdsStore.OBJECT_CONTAINER + "%' or "
                + DlnaCdsStore.CLASS + " like '" + DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM
                + "%'";
        Cursor cursor = cr.query(uri, DLNA_DTCP_OBJECT_PROJECTION, where,
                null, null);
        return cursor;
    }

    /**
     * A video item is live when its class starts with LIVE. It is also live when it has neither a
     * recorded date nor a duration and its protocol info splits into exactly four colon-separated
     * fields. The fourth field must then lack DLNA.ORG_OP, or give it a value containing 00 or 01.
     * For example, an undated item with DLNA.ORG_OP=01 is live, but with DLNA.ORG_OP=10 it is not.
     * Non-video classes are never live.
     */
    public static boolean isLive(String clazz, String recordedTime,
            String duration, String protocolInfo) {
        boolean live = false;
        if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
            if (clazz != null && clazz.startsWith(LIVE)) {
                live = true;
            } else if ((recordedTime == null || recordedTime.equals("")) &&
                    (duration == null || duration.equals(""))) {
                if (protocolInfo != null && protocolInfo.length() > 0) {
                    // Protocol info of any other field count leaves live false.
                    String[] info = protocolInfo.split(":");
                    if (info.length == 4) {
                        String[] subInfo = info[3].split(";");
                        boolean isContainLiveInfo = false;
                        for (String sub : subInfo) {
                            // Any part naming the operations parameter counts as present, whatever
                            // its value.
                            if (sub.contains(LIVE_INFO)) {
                                isContainLiveInfo = true;
                                if (sub.contains("00") || sub.contains("01")) {
                                    live = true;
                                    break;
                                }
                            }
                        }
                        // Without the operations parameter, an undated item with no duration is
                        // taken as live.
                        if (!isContainLiveInfo) {
                            live = true;
                        }
                    }
                }
            }
        }
        return live;
    }

    /**
     * Name of the DLNA operations parameter searched for in the fourth protocol-info field.
     */
    private static final String LIVE_INFO = "DLNA.ORG_OP";

    /**
     * Maps the DLNA.ORG_OP value in the fourth protocol-info field to a seek mode. For
     * http-get:*:video/mpeg:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=..., the fourth field splits on ; and
     * its first part yields BYTE. Protocol info that does not split into exactly four fields on :
     * gives NONE.
     */
    public static String checkTimeSeek(String protocolInfo) {
        String timeSeek = "NONE";
        if (protocolInfo != null && protocolInfo.length() > 0) {
            String[] info = protocolInfo.split(":");
            if (info.length == 4) {
                String[] subInfo = info[3].split(";");
                for (String sub : subInfo) {
                    if (sub.contains(LIVE_INFO)) {
                        // Order matters: 01 is tested before 10 and 11 (both give TIME), and a 00
                        // value stops the scan with NONE.
                        if (sub.contains("01")) {
                            timeSeek = "BYTE";
                            break;
                        } else if (sub.contains("10") || sub.contains("11")) {
                            timeSeek = "TIME";
                            break;
                        } else if (sub.contains("00")) {
                            break;
                        }
                    }
                }
            }
        }
        return timeSeek;
    }

    /**
     * Tries the full timestamp pattern first and falls back to the date-only pattern only if that
     * throws. A timestamp yields date, bracketed weekday and time; a bare date yields date and
     * weekday. Null, empty or unparsable input, or a null display format, gives
     * STRING_RECORD_TIME_DEFAULT_VALUE. SimpleDateFormat.parse stops at the end of the pattern, so
     * trailing text such as a time-zone suffix is ignored.
     */
    public static String formatRecordedTime(String strRecordedTime) {
        if (strRecordedTime != null) {
            int length = strRecordedTime.length();
            try {
                // detail format
                if (length > 0) {
                    SimpleDateFormat sourceDateFormat = null;
                    Date date = null;
                    try {
                        sourceDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss");
                        date = sourceDateFormat.parse(strRecordedTime);
                        if (mDateFormat != null && mTimeFormat != null
                                && mWeekDateFormat != null && date != null) {
                            return mDateFormat.format(date) + " "
                                    + mWeekDateFormat.format(date) + " "
                                    + mTimeFormat.format(date);
                        }
                    } catch (ParseException e) {
                        // If this date-only parse throws too, the outer catch leads to the default
                        // value.
                        sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        date = sourceDateFormat.parse(strRecordedTime);
                        if (mDateFormat != null && mWeekDateFormat != null
                                && date != null) {
                            return mDateFormat.format(date) + " "
                                    + mWeekDateFormat.format(date);
                        }
                    }
                }
            } catch (ParseException e) {
                // No-op.
            }
        }
        return STRING_RECORD_TIME_DEFAULT_VALUE;
    }

    /**
     * set date and time format.
     * @param dateFormat yyyy/mm/dd format
     * @param timeFormat 12 or 24 hour nature formatter
     */
    public static void setDateAndTimeFormat(
            final DateFormat dateFormat, final DateFormat timeFormat) {

        // Replaces the shared formats formatRecordedTime uses; the weekday format is rebuilt as
        // well, so it takes the default locale current at this call.
        mDateFormat = dateFormat;
        mTimeFormat = timeFormat;
        mWeekDateFormat = new SimpleDateFormat("'('E')'");
    }

    /**
     * Get Channel number.
     * @param cr cursor to be read.
     * @return channel number, or null.
     */
    public static String getChannelNumber(Cursor cr) {
        // Reads the channel number column. For ARIB_TB, ARIB_BS and ARIB_CS rows, a numeric value
        // is cut to its last four digits, divided by 10 and zero-padded to three digits. So 12345
        // becomes 2345, then 234, and 101 becomes 10, shown as 010. Other types return the column
        // unchanged; a non-numeric value on an ARIB row gives null.
        String retValue = null;
        if (cr != null) {
            String aribObjectType = getStringColumn(cr, COLUMN_ARIB_OBJECT_TYPE);
            retValue = getStringColumn(cr, COLUMN_CHANNEL_NUMBER);
            if (aribObjectType != null &&
               (aribObjectType.equals("ARIB_TB") ||
                aribObjectType.equals("ARIB_BS") ||
                aribObjectType.equals("ARIB_CS")) &&
                null != retValue) {
                int num = -1;
                try {
                    num = Integer.parseInt(retValue);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Channel number format excetion.");
                    num = -1;
                    retValue = null;
                }
                if (num != -1) {
                    // Keeps the last four digits, then drops the final one.
                    num = num % 10000 / 10;
                    retValue = String.format("%1$03d", num);
                }
            }
            if (retValue == null) {
                Log.d(TAG, "getChannelNumber() == null");
            } else {
                Log.d(TAG, "getChannelNumber():" + retValue);
            }
        }
        return retValue;
    }

    /**
     * Splits the extra parameters on ; and fills a three-slot array indexed by the DTCP1_*_INDEX
     * constants. Slots start empty and stay empty when their key is missing. The content-format
     * slot comes from parseMimetype applied to the whole input, so it becomes null unless that
     * input also names application/x-dtcp1. For DTCP1HOST=h;DTCP1PORT=p the result is {h, p,
     * empty}.
     */
    public static String[] parseDtcpAdditionalParameters(String additionalParameters) {
        String[] dtcp1Parameters = {"","",""};
        String type;
        if (additionalParameters != null && additionalParameters.length() > 0) {
            String[] typeFields = additionalParameters.split(";");
            int length = typeFields.length;
            // Input without a ; separator is only logged, and all three slots stay empty.
            if (length > 1) {
                for (int i = 0; i < length; i++) {
                    if (typeFields[i].contains(LibraryUtil.STRING_DTCP1_HOST)) {
                        String[] mimetypes = typeFields[i].split("=");
                        if (mimetypes.length < 2) {
                            Log.e(TAG, "host string parse error!");
                            continue;
                        } else {
                            dtcp1Parameters[DTCP1_HOST_INDEX] = mimetypes[1];
                        }
                    } else if (typeFields[i].contains(LibraryUtil.STRING_DTCP1_PORT)) {
                        String[] mimetypes = typeFields[i].split("=");
                        if (mimetypes.length < 2) {
                            Log.e(TAG, "port string parse error!");
                            continue;
                        } else {
                            dtcp1Parameters[DTCP1_PORT_INDEX] = mimetypes[1];
                        }
                    } else if (typeFields[i].contains(LibraryUtil.STRING_FILE_FORMAT)) {
                        type = parseMimetype(additionalParameters);
                        dtcp1Parameters[DTCP1_CONTENTFORMAT_INDEX] = type;
                    }
                }
            } else {
                Log.e(TAG, "mime type parse error!");
            }

            Log.d(TAG, "parseDtcpMimeType host is: " + dtcp1Parameters[DTCP1_HOST_INDEX] +
                    " port is: " + dtcp1Parameters[DTCP1_PORT_INDEX] +
                    " type is: " + dtcp1Parameters[DTCP1_CONTENTFORMAT_INDEX]);
        }
        return dtcp1Parameters;
    }

    /**
     * Returns a lowercased MIME type. For DTCP protocol info, it is the text between the first
     * pair of double quotes after contentformat, so application/x-dtcp1;CONTENTFORMAT="video/mpeg"
     * gives video/mpeg. Otherwise it is the whole lowercased input if that input mentions video,
     * audio or image. Anything else, or a DTCP string without the quoted value, gives null.
     */
    public static String parseMimetype(String strFormatInfo) {
        String strMimetype = null;
        if (strFormatInfo != null) {
            final String s = strFormatInfo.toLowerCase(Locale.ENGLISH);
            if (s.contains(DTCP_PROTOCOL_INFO)) {
                String fileFormat = STRING_FILE_FORMAT.toLowerCase(Locale.ENGLISH);
                int posOfKey = s.indexOf(fileFormat);
                if (posOfKey != -1) {
                    // When no quote follows the key, pos1 is -1 and pos2 searches from 0, but the
                    // pos1 check below still rejects the pair.
                    int pos1 = s.indexOf("\"", posOfKey);
                    int pos2 = s.indexOf("\"", pos1 + 1);
                    if (pos1 != -1 && pos2 != -1) {
                        strMimetype = s.substring(pos1 + 1, pos2);
                    }
                }
            } else if (s.contains(STR_VIDEO) || s.contains(STR_AUDIO) || s.contains(STR_IMAGE)) {
                strMimetype = s;
            }
        }

        return strMimetype;
    }

    /**
     * Reads the title column and strips it through getFilteredString; a null cursor or title gives
     * null.
     */
    public static String getFilteredTitle(Cursor cr) {
        String retValue = null;
        if (cr == null) {
            return retValue;
        }

        String title = getStringColumn(cr, DlnaCdsStore.TITLE);
        if (title == null) {
            Log.d(TAG, "getProgramTitle() == null");
        } else {
            Log.d(TAG, "getProgramTitle():" + title);
        }
       retValue =  LibraryUtil.getFilteredString(title);
       return retValue;
    }

    /**
     * High-surrogate range; only a char inside it can start one of the ADDITIONAL_SET pairs.
     */
    private static final int ADDITIONAL_BEGIN = 0xD800;
    private static final int ADDITIONAL_END = 0xDBFF;
    // Ranges must stay sorted by their lower bound.
    private static final int[][] CONTINUOUS_ARIB_SET = {{189, 190}, {8531, 8539},
        {9312, 9327}, {9352, 9360}, {9728, 9730}, {10102, 10111},
        {12842, 12848}, {12849, 12851}, {12881, 12890}, {13179, 13182},
        {57545, 57599}, {57728, 57756}, {57767, 57815}, {57989, 57998},
        {58000, 58015}, {58017, 58049}, {58058, 58095}, {58097, 58107},
        {58243, 58268}};
    // Must stay sorted for the binary search.
    private static final int[] DISCRETE_ARIB_SET = {8252, 8467, 9451, 9452, 9654,
        9664, 9824, 9827, 9829, 9830, 9836, 12310, 12311, 12342, 12854, 12855,
        12857, 12891, 13169, 13199, 13200, 13213, 13214, 13216, 13217, 13218,
        13220, 13221, 13258, 13314, 13599, 14306, 16090, 16531, 16996, 20221,
        20223, 20378, 20425, 20636, 20766, 20924, 21255, 21345, 21581, 21654,
        21660, 21673, 21774, 21834, 22130, 22244, 22323, 22324, 22656, 23012,
        23075, 23125, 23532, 24236, 24372, 24389, 24503, 24599, 24880, 26148,
        26312, 26329, 26362, 26363, 26897, 26939, 27205, 27281, 27355, 27633,
        27872, 27950, 28095, 28106, 28152, 28510, 28665, 28772, 28999, 29121,
        29184, 29599, 29608, 29641, 29654, 29723, 29729, 29734, 29738, 29740,
        29753, 29771, 30069, 30081, 30578, 30920, 30944, 31047, 31150, 31194,
        31262, 31615, 31793, 32139, 32673, 33048, 33082, 33454, 33883, 34012,
        34028, 34137, 34254, 34645, 34796, 34827, 35061, 35282, 35449, 35574,
        36302, 36795, 36854, 37085, 37159, 37165, 37298, 37427, 37512, 37665,
        37704, 38290, 38622, 39171, 39232, 39641, 39894, 40407, 40628, 40629,
        57999, 58016, 58279, 58280, 64016, 64017, 64069, 64070, 64074};
    /**
     * Boxed copy of DISCRETE_ARIB_SET for Collections.binarySearch, filled by the first
     * phone-category call of getFilteredString.
     */
    private static final ArrayList<Integer> DISCRETE_ARIB_LIST = new ArrayList<Integer>();
    // Supplementary characters, stored as surrogate pairs.
    private static final char[][] ADDITIONAL_SET = {
            Character.toChars(131416),
            Character.toChars(134071),
            Character.toChars(144332),
            Character.toChars(144382),
            Character.toChars(144836),
            Character.toChars(148206)
    };

    /**
     * True when the char at a position and the one after it form one of the listed surrogate
     * pairs; the range check skips the table for ordinary chars. At the end of the string
     * nNextChar is 0, which matches no low surrogate.
     */
    private static boolean isInAdditionalSet(int nCharNum, int nNextChar) {
        if (nCharNum >= ADDITIONAL_BEGIN
                && nCharNum <= ADDITIONAL_END) {
            for (int i = 0; i < ADDITIONAL_SET.length; i++) {
                if (nCharNum == ADDITIONAL_SET[i][0]
                         && nNextChar == ADDITIONAL_SET[i][1]) {
                    return true;
                }
            }
        }
        return false;
    }
    /*
     * check input num is in ARIB set or not.
     */
    private static boolean isInARIBCharSet(int num) {
        // The range scan stops at the first range whose lower bound exceeds num, since every later
        // range starts higher. Values outside all ranges fall through to the binary search of the
        // discrete list.
        int nSearchResult = -1;
        for (int i = 0; i < CONTINUOUS_ARIB_SET.length; i++) {
            if (num >= CONTINUOUS_ARIB_SET[i][0]) {
                if (num <= CONTINUOUS_ARIB_SET[i][1]) {
                    Log.d(TAG, "in continuous collection: 0x"
                            + Integer.toHexString(num));
                    return true;
                }
            } else {
                break;
            }
        }

        // check extended characters collection
        try {
            // Valid only because DISCRETE_ARIB_SET, and so the list copied from it, is sorted
            // ascending.
            nSearchResult = Collections.binarySearch(DISCRETE_ARIB_LIST, num);
        } catch (ClassCastException e) {
            Log.e(TAG, "list has element that can't be compared!");
        } catch (NullPointerException e) {
            Log.e(TAG, "list is null!");
        }
        if (nSearchResult >= 0) {
            Log.d(TAG, "in collection: 0x"
                    + Integer.toHexString(num));
            return true;
        } else {
            Log.d(TAG, "not in collection: 0x"
                    + Integer.toHexString(num));
            return false;
        }
    }

    /**
     * On phone-category devices, removes every char found in the ARIB sets and every listed
     * surrogate pair; other devices get the input back unchanged. It first collects the indices to
     * drop, then copies the text between them. For a five-char string with a listed pair at 1 and
     * 2, the indices are 1 and 2, so chars 0, 3 and 4 remain.
     */
    public static String getFilteredString(String target) {
        if (DeviceCategory.getDeviceCategory() == DeviceCategory.Category.PHONE) {
            // One-time lazy fill; isInARIBCharSet is reached only after this point, so its binary
            // search always sees the full sorted list.
            if (DISCRETE_ARIB_LIST.size() == 0) {
                int discreteAribSetLength = DISCRETE_ARIB_SET.length;
                for (int i = 0; i < discreteAribSetLength; i++) {
                    DISCRETE_ARIB_LIST.add(DISCRETE_ARIB_SET[i]);
                }
            }

            if (target == null || target.length() == 0) {
                return target;
            }

            ArrayList<Integer> arrIndex = new ArrayList<Integer>();
            int len = target.length();
            for (int i = 0; i < len; i++) {
                // Works on UTF-16 chars, so a supplementary character arrives here as two values.
                int nCharNum = target.charAt(i);
                int nNextChar = 0;
                if (i + 1 < len) {
                    nNextChar = target.charAt(i + 1);
                }
                if (isInAdditionalSet(nCharNum, nNextChar)) {
                    arrIndex.add(i);
                    arrIndex.add(i + 1);
                    // Skips the low surrogate, already recorded as index i + 1.
                    i++;
                } else if (isInARIBCharSet(nCharNum)) {
                    arrIndex.add(i);
                }
            }
            // Nothing to drop, so the same String instance is returned.
            if (arrIndex.size() == 0) {
                return target;
            }

            len = arrIndex.size();
            int head = 0;
            int tail;
            StringBuffer bufferResult = new StringBuffer();
            for (int i = 0; i < len; i++) {
                tail = arrIndex.get(i);
                try {
                    String strTemp = target.substring(head, tail);
                    if (!strTemp.equals("")) {
                        bufferResult.append(strTemp);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "index:" + i + "out of bounds");
                }
                // Resumes after the dropped char; consecutive indices leave an empty piece, which
                // is skipped above.
                head = tail + 1;
            }
            try {
                bufferResult.append(target.substring(head));
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "head index:" + head + "out of bounds");
            }

            return bufferResult.toString();
        }
        return target;
    }

    /**
     * Stores the reference only; closing it stays with whoever created it.
     */
    public static void  setCachedServerListCursor(Cursor cursor) {
        mCachedServerListCursor = cursor;
    }

    public static Cursor getCachedServerListCursor() {
        return mCachedServerListCursor;
    }

    /**
     * Finds the row whose UDN matches and asks the cursor, via respond, for that server's
     * ProtocolInfo. Returns 1 when any source protocol contains application/x-dtcp1, ignoring
     * case. Returns 0 when the cursor is null, no row matches or no source is DTCP, and -1 when no
     * ProtocolInfo comes back.
     */
    public static int isBDRDevice(Cursor c, String udn) {
        if (c == null) {
            return 0;
        }
        boolean canFindServer = false;
        // record the current position of cursor, operation here will move the
        // cursor around
        // need to restore it later
        int position = c.getPosition();

        if (c.moveToFirst()) {
            do {
                String targetUDN = getStringColumn(c, UpnpServiceCp.UDN);
                if (targetUDN != null && targetUDN.equals(udn)) {
                    canFindServer = true;
                    break;
                }

            } while (c.moveToNext());
        }
        // On this path the original position is not restored; the cursor stays where the scan
        // ended.
        if (!canFindServer) {
            return 0;
        }
        Bundle bundle = new Bundle();
        // The cursor still sits on the matched row, so this is that server's UDN.
        bundle.putString(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO,
                c.getString(c.getColumnIndex(UpnpServiceCp.UDN)));
        Bundle ret = c.respond(bundle);
        // The class loader must be set before getParcelable so the Bundle can rebuild the
        // ProtocolInfo.
        ret.setClassLoader(ProtocolInfo.class.getClassLoader());

        ProtocolInfo pi = ret
                .getParcelable(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO);

        // change the cursor back to original
        if (position != -1) {
            c.moveToPosition(position);
        }
        if (pi == null) {
            return -1;
        }
        // Only the source side of the protocol info is inspected.
        String[] source = pi.getSource();
        if (source != null) {
            for (String s : source) {
                if (s != null) {
                    String loweredString = s
                            .toLowerCase(Locale.ENGLISH);
                    if (loweredString.contains(LibraryUtil.DTCP_PROTOCOL_INFO)) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Asks the package manager only once per process and caches the answer, so a later install or
     * removal of the player goes unnoticed until restart.
     */
    public static boolean isDtcpPlayerInstalled(Context context) {
        if (mDtcpPlayerInstalledState == DTCP_PLAYER_INSTALLED_STATE_UNKNOWN) {
            try {
                context.getPackageManager()
                        .getApplicationInfo(PACKAGE_NAME_DTCP_PLAYER,
                                PackageManager.GET_META_DATA);
                mDtcpPlayerInstalledState = DTCP_PLAYER_INSTALLED_STATE_YES;
            } catch (PackageManager.NameNotFoundException e) {
                mDtcpPlayerInstalledState = DTCP_PLAYER_INSTALLED_STATE_NO;
                Log.e(TAG, "error:cann't find dtcpplayer.");
            }
        }
        return mDtcpPlayerInstalledState == DTCP_PLAYER_INSTALLED_STATE_YES;
    }
    /**
     * Queries the package manager on every call and records the result in the state, which
     * starts at YES.
     */
    public static boolean isOdekakeInstalled(Context context) {
        try {
            context.getPackageManager()
                    .getApplicationInfo(PACKAGE_NAME_ODEKAKE,
                            PackageManager.GET_META_DATA);
            mOdekakeInstalledState = ODEKAKE_INSTALLED_STATE_YES;
        } catch (PackageManager.NameNotFoundException e) {
            mOdekakeInstalledState = ODEKAKE_INSTALLED_STATE_NO;
            Log.e(TAG, "can't find odekake");
        }
        return mOdekakeInstalledState == ODEKAKE_INSTALLED_STATE_YES;
    }

    /**
     * Uses PACKAGE_NAME_GALLERY with GALLERY_MOVIE_VIEW when that package is a system app. If it
     * is missing or not a system app, falls back to PACKAGE_NAME_GALLERY_3D with
     * GALLERY_MOVIE_ACTIVITY. Never returns null.
     */
    public static ComponentName getGalleryComponentName(Context context) {
        ComponentName componentName = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(PACKAGE_NAME_GALLERY, PackageManager.GET_META_DATA);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                componentName = new ComponentName(PACKAGE_NAME_GALLERY,
                        PACKAGE_NAME_GALLERY
                        + GALLERY_MOVIE_VIEW);
            } else {
                componentName = new ComponentName(PACKAGE_NAME_GALLERY_3D,
                        PACKAGE_NAME_GALLERY_3D
                        + GALLERY_MOVIE_ACTIVITY);

            }
        } catch (PackageManager.NameNotFoundException e) {
            componentName = new ComponentName(PACKAGE_NAME_GALLERY_3D,
                    PACKAGE_NAME_GALLERY_3D
                    + GALLERY_MOVIE_ACTIVITY);
        }
        return componentName;
    }

    /**
     * True when the configured network whose id matches the current connection uses any security;
     * false when no configured entry matches that id.
     */
    public static boolean isSecurityNet(ContextWrapper context) {
        WifiManager mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> mWifiConfigList = mWifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is turned off.
        if (mWifiConfigList == null) {
            return false;
        }
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        int id = mWifiInfo.getNetworkId();
        for (WifiConfiguration wifiConfig : mWifiConfigList) {
            if (wifiConfig.networkId == id) {
                if (getSecurity(wifiConfig) != SECURITY_NONE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks in priority order: WPA-PSK, then WPA-EAP or IEEE 802.1X, then whether the first WEP
     * key slot is set; anything else counts as open.
     */
    private static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement
                        .get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * Copies four columns from the cursor's current row into static fields; each becomes null if
     * its column is absent. Call it with the chosen server row before saveBDRInfo, getManufacture,
     * getIpAddress or getModelName.
     */
    public static void cacheDeviceInfo(Cursor c) {
        if (c != null) {
            DEVICE_MAC_ADDRESS = getStringColumn(c, UpnpServiceCp.MAC_ADDRESS);
            DEVICE_MANUFACTURE = getStringColumn(c, UpnpServiceCp.MANUFACTURER);
            mDeviceIpAddress = getStringColumn(c, UpnpServiceCp.HOST);
            mDeviceModelName = getStringColumn(c, UpnpServiceCp.MODEL_NAME);
        }
    }
    /**
     * Persists the cached MAC address only when the cached manufacturer equals one of two fixed
     * names; otherwise nothing is written and any earlier saved value stays.
     */
    public static void saveBDRInfo(final Context context) {
        if (DEVICE_MANUFACTURE != null) {
            if (DEVICE_MANUFACTURE.equals("Sony Corporation") ||
                    DEVICE_MANUFACTURE.equals("Sony Computer Entertainment Inc.")) {
                LibraryUtil.saveMacAddress(context, DEVICE_MAC_ADDRESS);
            }
        }
    }

    /**
     * Returns eMTDtcpIp as soon as any key contains application/x-dtcp1, which also covers the
     * non-secure DTCP variant. Otherwise it returns eMTNoSecured if the comparator supports any
     * key, else eMTNormal. Keys are protocol-info strings, lowercased before both checks;
     * priorityComparator must be non-null whenever a non-DTCP key is present.
     */
    public static EMimeType getMimeType(final Map<String, String> resMap, final PriorityComparator priorityComparator) {
        EMimeType eMimeType = EMimeType.eMTNormal;
        if (resMap != null) {

            Set<Map.Entry<String, String>> iter = resMap
                    .entrySet();
            for (Map.Entry<String, String> resAndPinfo : iter) {
                String protocolInfo = resAndPinfo.getKey();
                if (protocolInfo != null) {
                    String loweredProtocolInfo = protocolInfo
                            .toLowerCase(Locale.ENGLISH);
                    if (loweredProtocolInfo
                            .contains(DTCP_PROTOCOL_INFO)) {
                        // A DTCP key wins over all other resources, wherever it falls in the map's
                        // iteration order.
                        return EMimeType.eMTDtcpIp;
                    }
                    if (priorityComparator.isSupported(Pinfo.getPinfo(loweredProtocolInfo), null)) {
                        eMimeType = EMimeType.eMTNoSecured;
                    }
                }
            }
        }
        return eMimeType;
    }

    /**
     * Uses the single-argument getMimeType, which classifies by profile name, not by the protocol
     * string.
     */
    public static boolean isMTDtcpIpMimeType(final Cursor cursor) {
        Map<String, String> res = ContentQueryUtil.getResMap(cursor);  //format: {protocolInfo, Uri}
        EMimeType mimeType = getMimeType(res);
        boolean isMimeTypeDTCP_IP = (mimeType == EMimeType.eMTDtcpIp);
        return isMimeTypeDTCP_IP;
    }

    /**
     * Plain substring test on each lowercased protocol-info key, independent of profile names; a
     * null map gives false.
     */
    public static boolean isContainAppDtcpInfo(final Cursor cursor) {
        Log.d(TAG, "isContainAppDtcpInfo/in");
        Map<String, String> res = ContentQueryUtil.getResMap(cursor); //format: {protocolInfo, Uri}
        if (res != null) {
            Set<Map.Entry<String, String>> iter = res
                    .entrySet();
            for (Map.Entry<String, String> entry : iter) {
                String protocolInfo = entry.getKey();
                if (protocolInfo != null) {
                    String loweredProtocolInfo = protocolInfo
                            .toLowerCase(Locale.ENGLISH);
                    if (loweredProtocolInfo.contains(LibraryUtil.DTCP_PROTOCOL_INFO)) {
                        Log.d(TAG, "this video contains application/x-dtcp1,protocolInfo="+protocolInfo);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Without Odekake, DTCP items by profile name, and plain items whose protocol info names
     * application/x-dtcp1, are refused. With it, DTCP items pass only when a data source built
     * with the shared downloader comparator yields a locator. Not-secured items always pass, and
     * plain items pass only when no resource names application/x-dtcp1. A null protocolInfo keeps
     * the eMTDtcpIp default, so it takes the DTCP paths.
     */
    public static boolean isSupportToDownload(final Cursor cursor, final String protocolInfo, final boolean IsInstalledOdekake) {
        boolean ret = false;
        EMimeType mimetype = EMimeType.eMTDtcpIp;
        if (protocolInfo != null) {
            Map<String, String> resMap = null;
            resMap = ContentQueryUtil.getResMap(cursor);
            mimetype = getMimeType(resMap);
        }
        // protocolInfo.contains is reached only when protocolInfo is non-null, because a null
        // value keeps the eMTDtcpIp default.
        if(!IsInstalledOdekake
                && (mimetype == EMimeType.eMTDtcpIp
                || (mimetype == EMimeType.eMTNormal && protocolInfo.contains(LibraryUtil.DTCP_PROTOCOL_INFO)))) {
            Log.d(TAG, "can not download when uninstall odekake apk");
            ret = false;
        }
        else if (mimetype == EMimeType.eMTDtcpIp) {
            // A null locator from this data source gives false.
            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(
                    ContentQueryUtil.getResMap(cursor), ContentQueryUtil.getMetadataMap(cursor),
                    getDtcpDownloaderPriorityComparator());
            if (ds.getLocator() != null) {
                ret = true;
            } else {
                ret = false;
            }
        } else if (mimetype == EMimeType.eMTNoSecured) {
            ret = true;
        } else {
            ret = !isContainAppDtcpInfo(cursor);
        }
        return ret;

    }
    public static String getManufacture() {
        return DEVICE_MANUFACTURE;
    }

    public static String getIpAddress() {
        return mDeviceIpAddress;
    }

    public static String getModelName() {
        return mDeviceModelName;
    }

    /**
     * Every category other than PHONE counts as a tablet here, including categories that are
     * neither PHONE nor one of the two tablet categories tested below.
     */
    public static boolean isCurrentDeviceTablet() {
        boolean isCurrentDeviceTablet = false;
        if (DeviceCategory.getDeviceCategory() != DeviceCategory.Category.PHONE) {
            isCurrentDeviceTablet = true;
        }
        return isCurrentDeviceTablet;
    }
    /**
     * Only the dual and single tablet categories qualify.
     */
    public static boolean isSonyTablet() {

        boolean isSonyTablet = false;
        DeviceCategory.Category category = DeviceCategory.getDeviceCategory();
        if (category == DeviceCategory.Category.TABLET_DUAL ||
                category == DeviceCategory.Category.TABLET_SINGLE)
             {
            isSonyTablet = true;
        }
        return isSonyTablet;
    }

    public static boolean isSupportDigaStreamingOnDevice () {
        int SupportDigaStreamingFlag;
        SupportDigaStreamingFlag = SystemProperties.getInt(DIGA_PROPERTY_SUPPORT_LABEL, 0);
        Log.d(TAG,"SupportDigaStreamingFlag = " + SupportDigaStreamingFlag);
        if (SupportDigaStreamingFlag == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDIGAStreamingUri(Cursor cursor) {
        String digaStreamingUri = null;
        if (cursor == null) {
            return digaStreamingUri;
        }
        digaStreamingUri = getStringColumn(cursor, COLUMN_DIGA_STREAMING_URI);
        Log.d(TAG, "digaStreamingUri = " + digaStreamingUri);
        return digaStreamingUri;
    }

    /**
     * Classifies by profile name. For each key, the non-DLNA PN parameter is used if non-empty,
     * else DLNA.ORG_PN. The first entry whose name is secured or non-secured decides the result.
     * With several resources, the map's iteration order picks the winner; when none match, the
     * result is eMTNormal.
     */
    public static EMimeType getMimeType(final Map<String, String> resMap) {
        EMimeType eMimeType = EMimeType.eMTNormal;
        if (resMap != null) {

            Set<Map.Entry<String, String>> iter = resMap.entrySet();
            for (Map.Entry<String, String> resAndPinfo : iter) {
                String protocolInfo = resAndPinfo.getKey();
                Pinfo pinfo = Pinfo.getPinfo(protocolInfo);
                if (protocolInfo != null && pinfo != null) {
                    String pnValue = pinfo.get4thFieldParamValue(
                            "SONY.COM_PN");
                    if (pnValue == null || pnValue.equals("")) {
                        pnValue = pinfo.get4thFieldParamValue(
                                "DLNA.ORG_PN");
                    }
                    if (DtcpDownloaderPriorityComparator.isSecuredPN(pnValue)) {
                        return EMimeType.eMTDtcpIp;
                    } else if (DtcpDownloaderPriorityComparator.isNoSecuredPN(pnValue)) {
                        return EMimeType.eMTNoSecured;
                    }
                }
            }
        }
        return eMimeType;
    }
    /**
     * Prefers DLNA.ORG_PN and falls back to the other PN parameter only when it is null. This is
     * the reverse of the order in the single-argument getMimeType, which also treats an empty
     * value as missing.
     */
    public static String getPnValue(final Pinfo pinfo) {
        String pnValue = null;
        if (pinfo != null) {
              pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");
              if (pnValue == null) {
                  pnValue = pinfo.get4thFieldParamValue("SONY.COM_PN");
              }
          }
        return pnValue;
    }
    /**
     * Copies the current row into a new single-row MatrixCursor already moved to that row, so the
     * copy stays usable after the source moves or closes. The source must be on a valid row.
     * Integers are read with getLong and floats with getDouble; strings and blobs keep their type.
     * Locking the cursor stops other code that locks it from moving it during the copy.
     */
    public static Cursor cloneTheCurrentRowOfCursor(Cursor cursor) {
        synchronized (cursor) {
            MatrixCursor mc = new MatrixCursor(cursor.getColumnNames());
            int count = cursor.getColumnCount();
            Object[] values = new Object[count];
            for (int i = 0; i < count; ++i) {
                int type = cursor.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_NULL:
                        values[i] = null; break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        values[i] = cursor.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values[i] = cursor.getDouble(i); break;
                    case Cursor.FIELD_TYPE_STRING:
                        values[i] = cursor.getString(i); break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values[i] = cursor.getBlob(i); break;
                    default:
                        break;
                }
            }
            mc.addRow(values);
            mc.moveToFirst();
            return mc;
        }
    }
}
