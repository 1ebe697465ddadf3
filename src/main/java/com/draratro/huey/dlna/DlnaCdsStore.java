package com.draratro.huey.dlna;

import android.net.Uri;
import android.provider.MediaStore;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class DlnaCdsStore {

    public static final String AUTHORITY = "com.draratro.huey.dlna.cds";

    /**
     * The unique ID for a row.
     */
    public static final String UID = "_id";

    /**
     * DIDL-Lite Property.
     */
    public static final String ID = "@id";

    /**
     * Pseudo Property. Specify the browse/search order.
     */
    public static final String RESPONSE_ORDER = "_num_";

    /**
     * DIDL-Lite Property.
     */
    public static final String PARENT_ID = "@parentID";

    /**
     * DIDL-Lite Property.
     */
    public static final String REF_ID = "@refID";

    /**
     * DIDL-Lite Property.
     */
    public static final String RESTRICTED = "@restricted";

    /**
     * DIDL-Lite Property.
     */
    public static final String TITLE = "dc:title";

    /**
     * DIDL-Lite Property.
     */
    public static final String CLASS = "upnp:class";

    /**
     * DIDL-Lite Property.
     */
    public static final String PROTOCOLINFO = "res@protocolInfo";

    /**
     * DIDL-Lite Property.
     */
    public static final String CREATOR = "dc:creator";

    /**
     * DIDL-Lite Property.
     */
    public static final String ALBUM = "upnp:album";

    /**
     * DIDL-Lite Property.
     */
    public static final String GENRE = "upnp:genre";

    /**
     * DIDL-Lite Property.
     */
    public static final String ARTIST = "upnp:artist";

    /**
     * DIDL-Lite Property.
     */
    public static final String ALBUM_ART = "upnp:albumArtURI";

    /**
     * DIDL-Lite Property.
     */
    public static final String PROFILE_ID = ALBUM_ART + "@dlna:profileID";

    /**
     * DIDL-Lite Property.
     */
    public static final String DURATION = "res@duration";

    /**
     * DIDL-Lite Property.
     */
    public static final String DATE = "dc:date";

    /**
     * DIDL-Lite Property.
     */
    public static final String RES = "res";

    /**
     * DIDL-Lite Property.
     */
    public static final String RESOLUTION = "res@resolution";

    /**
     * DIDL-Lite Property.
     */
    public static final String SIZE = "res@size";

    /**
     * Values of the CLASS (upnp:class) property. The specific ones extend object.container or
     * object.item with dotted suffixes, so a startsWith test on OBJECT_ITEM also matches the
     * image, audio and video item classes.
     */
    public static final String OBJECT_CONTAINER = "object.container";

    public static final String OBJECT_CONTAINER_ALBUM_MUSIC_ALBUM = "object.container.album.musicAlbum";

    public static final String OBJECT_ITEM = "object.item";

    public static final String OBJECT_ITEM_IMAGE_ITEM = "object.item.imageItem";

    public static final String OBJECT_ITEM_AUDIO_ITEM = "object.item.audioItem";

    public static final String OBJECT_ITEM_VIDEO_ITEM = "object.item.videoItem";

    /**
     * OPTION_METADATA and OPTION_SEARCH are the last path segment added by getMetadataUri and
     * getSearchUri; OPTION_SYSTEM_UPDATE_ID and OPTION_BROWSE are query-parameter names read by
     * getOptionBoolean.
     */
    public static final String OPTION_METADATA = "metadata";

    public static final String OPTION_SYSTEM_UPDATE_ID = "system_update_id";

    public static final String OPTION_BROWSE = "browse";

    public static final String OPTION_SEARCH = "search";

    /**
     * Follows Android's cursor MIME convention, with item for a single row (metadata) and dir for
     * a list of rows.
     */
    public static final String TYPE_METADATA = "vnd.android.cursor.item/vnd.cds.file";

    public static final String TYPE_OBJECT = "vnd.android.cursor.dir/vnd.cds.list";

    public static final String TYPE_SEARCH = "vnd.android.cursor.search/vnd.cds.list";

    /**
     * Prefix shared by every URI the helpers below build.
     */
    public static final String CONTENT_AUTHORITY_SLASH = "content://"
            + AUTHORITY + "/";

    /**
     * udn is inserted as-is while id is URL-encoded, so an id such as 0/1 becomes 0%2F1 and stays
     * a single path segment; a space becomes +.
     */
    public static Uri getObjectUri(String udn, String id) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + udn + "/"
                + URLEncoder.encode(id));
    }

    public static Uri getMetadataUri(String udn, String id) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + udn + "/"
                + URLEncoder.encode(id) + "/" + OPTION_METADATA);
    }

    public static Uri getSearchUri(String udn, String id) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + udn + "/"
                + URLEncoder.encode(id) + "/" + OPTION_SEARCH);
    }

    /**
     * Splits the still-encoded path so an encoded slash stays inside the id. For example,
     * /dev/0%2F1/metadata splits into "", "dev", "0%2F1", "metadata", and index 2 decodes to 0/1.
     * getPath would already have turned %2F back into a slash and broken the split. URLDecoder
     * also turns + back into a space, matching URLEncoder.
     */
    public static String getIdFromUri(Uri uri) {
        return URLDecoder.decode(uri.getEncodedPath().split("/")[2]);
    }

    /**
     * getPathSegments returns decoded segments without the leading empty one, so index 0 is the
     * udn placed there by the builders.
     */
    public static String getUdnFromUri(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * When the parameter is present, Boolean.valueOf gives true only for "true" in any letter
     * case, so ?browse=1 gives false. When it is absent, system_update_id and browse default to
     * true and every other name defaults to false. A null uri or name gives false.
     */
    public static boolean getOptionBoolean(Uri uri, String name) {
        boolean ret = false;
        if (uri != null && name != null) {
            String value = uri.getQueryParameter(name);
            if (value != null) {
                ret = Boolean.valueOf(value);
            } else if (name
                    .equalsIgnoreCase(DlnaCdsStore.OPTION_SYSTEM_UPDATE_ID)
                    || name.equalsIgnoreCase(DlnaCdsStore.OPTION_BROWSE)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Filled once by the static block. For example, MediaStore's title column maps to dc:title and
     * its data (file path) column maps to res; audio columns not listed here have no entry.
     */
    public static final HashMap<String, String> COLUMNAME_MAP = new HashMap<String, String>();
    static {
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.TITLE, TITLE);
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.DATE_ADDED, DATE);
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.DATA, RES);
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.ALBUM, ALBUM);
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.ARTIST, ARTIST);
        COLUMNAME_MAP.put(MediaStore.Audio.AudioColumns.DURATION, DURATION);
    }

    /**
     * The class only holds constants and static helpers, so the protected constructor limits
     * creation to subclasses and same-package code.
     */
    protected DlnaCdsStore() {
    }

    /**
     * Holds only constants: extra keys, browse status strings, command names and background-thread
     * status codes. Because they are compile-time constants they are read as
     * DlnaCdsStore.Cursor.NAME without ever creating this inner class, which would need an outer
     * instance.
     */
    public class Cursor {

        public static final String EXTRA_BROWSE_STATUS = "BrowseStatus";

        public static final String EXTRA_ERROR_NUMBER = "ErrorNo";

        public static final String EXTRA_TOTAL_MATCHES = "TotalMatches";

        public static final String EXTRA_BROWSE_ERROR = "BrowseError";

        public static final String EXTRA_ERROR_MESSAGE = "ErrorMsg";

        public static final String BROWSE_STATUS_INITIATED = "INITIATED";

        public static final String BROWSE_STATUS_RUNNING = "RUNNING";

        public static final String BROWSE_STATUS_OK = "OK";

        public static final String BROWSE_STATUS_ABORTED = "ABORTED";

        public static final String BROWSE_STATUS_FINISHED = "FINISHED";

        public static final String BROWSE_STATUS_SELECT_SERVER_ERROR = "SEVER_NOT_FOUND";

        public static final String RESPOND_GET_STATUS = "GetBgThreadStatus";

        public static final String RESPOND_SET_STATUS = "SetBgThreadStatus";

        public static final String RESPOND_CLEAR_CACHE_ALL = "ClearCacheAll";

        public static final String RESPOND_CLEAR_CACHE_UDN = "ClearCacheUDN";

        public static final String RESPOND_CLEAR_CACHE_OTHERS = "ClearCacheOthers";

        public static final String RESPOND_CLEAR_CACHE_EXPIRED = "ClearCacheExpired";

        public static final String RESPOND_CLOSE_CURSOR = "CloseCursor";

        public static final String RESPOND_METADATA_URI = "MetaDataURI";

        /**
         * Int codes 0, 1 and -1, separate from the BROWSE_STATUS_* strings above.
         */
        public static final int STATUS_PAUSED = 0;

        public static final int STATUS_RUNNING = 1;

        public static final int STATUS_UNKNOWN = -1;

        protected Cursor() {
        }

    }
}
