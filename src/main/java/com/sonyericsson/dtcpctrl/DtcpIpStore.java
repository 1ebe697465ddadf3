package com.sonyericsson.dtcpctrl;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for DTCP/IP content provider.
 */
public final class DtcpIpStore {
    /**
     * Subscription contents table name.
     */
    public final static String VIDEO_TABLE = "video";

    /**
     * Chapter data table name.
     */
    public final static String CAHPTER_TABLE = "chapter";

    /**
     * The authority to access subscription contents.
     */
    public static final String AUTHORITY = "com.sonyericsson.dtcpctrl";

    /**
     * The default sort order for this table.
     */
    public static final String DEFAULT_SORT_ORDER = "download_date DESC";  // date, ASC or DESC

    /**
     * Storage type for the internal storage.
     */
    public static final String INTERNAL_TYPE = "internal";

    /**
     * Storage type for the external storage.
     */
    public final static String EXTERNAL_TYPE = "external";

    /**
     * The content:// style URI for this table.
     */
    public static final String CONTENT_URI = "content://" + AUTHORITY;

    /**
     * Get DTCP/IP content provider URI for the given storage type.
     *
     * @param storageType The storage type to get.
     * @return The content provider URI.
     */
    public static final Uri getContentUri(String storageType) {
        return Uri.parse(DtcpIpStore.CONTENT_URI + "/" + storageType);
    }

    /**
     * URI for content in internal storage.
     */
    public static final Uri INTERNAL_CONTENT_URI = getContentUri(INTERNAL_TYPE);

    /**
     * URI for content in external storage.
     */
    public static final Uri EXTERNAL_CONTENT_URI = getContentUri(EXTERNAL_TYPE);

    /**
     * Subscription contents table.
     */
    public interface VideoColumns extends BaseColumns {
        /**
         * Content ID (String).
         */
        public static final String ITEM_ID = "itemId";

        /**
         * UDN of server that provides contents (String).
         */
        public static final String UDN = "udn";

        /**
         * DTCP/IP encrypted content URI for BDR (String).
         */
        public static final String BDR_CONTENT_URI = "bdr_uri";

        /**
         * DRM file path (String).
         */
        public static final String LICENSE_PATH = "licensepath";

        /**
         * Content file path (String).
         */
        public static final String FILE_PATH = "filepath";

        /**
         * Content file size (Long).
         */
        public static final String FILE_SIZE = "filesize";

        /**
         * Content title (String).
         */
        public static final String TITLE = "title";

        /**
         * Genre of content (String).
         */
        public static final String GENRE = "genre";

        /**
         * Duration time (String).
         */
        public static final String DURATION = "duration";

        /**
         * Content MIME type (String).
         */
        public static final String MIMETYPE = "mimetype";

        /**
         * Content Download date (String).
         */
        public static final String DOWNLOAD_DATE = "download_date";

        /**
         * Content Resume Point (Integer).
         */
        public static final String RESUME_POINT = "resume_point";

        /**
         * Content Arib Object Type (Integer).
         */
        public static final String ARIB_OBJECT_TYPE = "arib_object_type";

        /**
         * Display Flag(Is a new content is already viewed) (Integer).
         */
        public static final String IS_ALREADY_WATCHED = "is_already_watched";

        /**
         * Content Volume ID (Integer).
         */
        public static final String VOLUME_ID = "volume_id";

        /**
         * DTCP profile name (String).
         */
        public static final String PROFILE_NAME = "profile_name";

        /**
         * Update Transfer Flag (Integer).
         */
        public static final String UPDATE_TRANSFER_FLAG = "update_transfer_flag";

        /**
         * Download sum status flag (Integer).
         */
        public static final String DOWNLOAD_STATE = "download_state";

        /**
         * Result code(error property code) (Integer).
         */
        public static final String RESULT_CODE = "result_code";

        /**
         * Station name(Broadcaster name) (String).
         */
        public static final String STATION_NAME = "station_name";

        /**
         * Channel name (String).
         */
        public static final String CHANNEL = "channel";

        /**
         * Record date (String).
         */
        public static final String RECORD_DATE = "record_date";

        /**
         * Chapter info. URL (String).
         */
        public static final String CHAPTER_URL = "chapter_url";

        /**
         * ODF file size (Long).
         */
        public static final String ODF_FILE_SIZE = "odf_filesize";

        /**
         * DTCP/IP server's IP address (String).
         */
        public static final String DTCP_IP_ADDRESS = "dtcp_ip_address";

        /**
         * DTCP/IP server's port no.(String).
         */
        public static final String DTCP_PORT_NUMBER = "dtcp_port_number";

        /**
         * DLNA Device name - DeviceFriendlyName (String).
         */
        public static final String DEVICE_NAME = "device_name";
    }

    /**
     * Chapter data table. Where VIDEO_ID = VideoColumns._ID
     */
    public final static class Chapter implements ChapterColumns {
        /**
         * Chapter data table name.
         */
        public static final String CONTENT_DIRECTORY = "chapter";

        /**
         * Parent table foreign key (Long).
         */
        public static final String VIDEO_ID = "video_id";

        /**
         * Get chapter data URI for the given storage type and video.
         *
         * @param storageType The storage type to get.
         * @param videoId the id of the video file.
         * @return The content provider URI.
         */
        public static final Uri getContentUri(String storageType, long videoId) {
            return Uri.parse(DtcpIpStore.CONTENT_URI + "/" + storageType + "/" + videoId
                    + "/" + CONTENT_DIRECTORY);
        }
    }

    /**
     * Chapter point data table columns.
     */
    public interface ChapterColumns extends BaseColumns {

        /**
         * Chapter number (Long).
         */
        public static final String CHAPTER_NUM = "chapter_num";

        /**
         * Time of chapter point (Long).
         */
        public static final String CHAPTER_POINT = "chapter_point";
    }

    /**
     * DTCP-IP Download state.
     *
     * Queued.
     */
    public static final int STATUS_READY = 0x00000001;

    /**
     * DTCP-IP Download state.
     *
     * Waited download.
     */
    public static final int STATUS_WAIT = 0x00000002;

    /**
     * DTCP-IP Download state.
     *
     * Downloading.
     */
    public static final int STATUS_DOWNLOADING = 0x00000003;

    /**
     * DTCP-IP Download state.
     *
     * Downloaded.
     */
    public static final int STATUS_DOWNLOADED = 0x00000004;

    /**
     * DTCP-IP Download state.
     *
     * Download completed.
     */
    public static final int STATUS_COMPLETED = 0x00000005;

    /**
     * DTCP-IP Download state.
     *
     * Download error.
     */
    public static final int STATUS_ERROR = 0x00000006;

    /**
     * DTCP-IP Download state.
     *
     * Canceling download.
     */
    public static final int STATUS_CANCEL = 0x00000007;

    /**
     * DTCP-IP Download state.
     *
     * No state.
     */
    public static final int STATUS_NONE = 0x00000000;

    /**
     * The file path to undefined content.
     */
    public final static String UNDEFINE_PATH = "undefined";
}
