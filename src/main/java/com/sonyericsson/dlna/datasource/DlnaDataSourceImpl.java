/*
 * DataSource2 for a DLNA content-directory item, built from two maps, usually read from a database
 * cursor: one of resources keyed by protocol info and one of item metadata. The constructor
 * filters the resources by the item's class, picks one using the given priority comparator, and
 * keeps its MIME type, URL, DLNA flags and profile name. Two inner controls are created lazily and
 * looked up by interface simple name; they expose the resource map and the metadata by reading the
 * outer maps directly. The lifecycle methods only log that they are unsupported.
 */
package com.sonyericsson.dlna.datasource;

import android.database.Cursor;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.PinfoUtil;
import com.sonyericsson.dlna.common.PriorityComparator;
import com.sonyericsson.dlna.common.UpnpCdsUtil;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * DlnaDataSourceImpl.class
 */
public class DlnaDataSourceImpl extends DataSource2 {
    private static final String TAG = "SemcDlna: DlnaDataSourceImpl: ";
    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = FUNCTION && true;

    private Map<String, String> mResMap = null;
    private Map<String, String> mMetadataMap = null;
    private String mContentType;

    private Map<String, Control> mControlMap = null;

    /**
     * @param cursor cursor loaded from database.
     */
    public DlnaDataSourceImpl(Cursor cursor) throws NullPointerException {
        this(ContentQueryUtil.getResMap(cursor),
                ContentQueryUtil.getMetadataMap(cursor),
                LibraryUtil.getDtcpDownloadPriorityComparator(cursor));
    }

    /**
     * @param resMap {@code <key: res@protocolInfo or srs@protocolInfo,
     *         value: Uri of the resource>}
     * @param metadataMap metadata map.
     * @param priorityComparator comparator of priority of the download.
     */
    public DlnaDataSourceImpl(Map<String, String> resMap, Map<String, String> metadataMap,
            PriorityComparator priorityComparator) throws NullPointerException {
        // The locator is not known yet; it is set below from the chosen resource.
        super(null);

        // All three inputs are rejected up front, before getClassType or PinfoUtil touch them.
        if (resMap == null || metadataMap == null || priorityComparator == null) {
            throw new NullPointerException();
        }

        mResMap = resMap;
        mMetadataMap = metadataMap;
        mLocator = null;
        mContentType = null;

        // Filtering runs on mResMap before getMimeTypeAndUrl reads it, so selection sees the
        // filtered map. classType is null when the class property is missing or unrecognized.
        final String classType = getClassType();
        PinfoUtil.filterOut(mResMap, classType, priorityComparator);
        String[] mimeTypeAndUrl = PinfoUtil.getMimeTypeAndUrl(mResMap, priorityComparator);
        // The array holds MIME type, URL, DLNA flags and profile name at indexes 0 to 3. When it
        // is null, all four fields stay null, and getLocator and getContentType return null.
        if (mimeTypeAndUrl != null) {
            mLocator = mimeTypeAndUrl[1];
            mContentType = mimeTypeAndUrl[0];
            mDlnaFlags = mimeTypeAndUrl[2];
            mProfileName = mimeTypeAndUrl[3];
        }
    }

    private String getClassType() {
        String classProp = mMetadataMap.get(DlnaCdsStore.CLASS);
        String classType = null;
        if (classProp != null) {
            // Prefix matching also accepts longer class strings that start with these values.
            // Anything else, or a missing class property, yields null.
            if (classProp.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                classType = "image";
            } else if (classProp.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                classType = "audio";
            } else if (classProp.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                classType = "video";
            }
        }
        return classType;
    }

    private void registerControls() {
        // Built once on first use. Both controls are keyed by their interface's simple name, so
        // getControl expects DlnaResControl or MetaDataControl rather than a fully qualified name,
        // and returns null for anything else.
        if (mControlMap == null) {
            mControlMap = new HashMap<String, Control>();
            DlnaResControl resControl;
            resControl = new DlnaResControlImpl();
            mControlMap.put(DlnaResControl.class.getSimpleName(), resControl);
            MetaDataControl metaControl;
            metaControl = new MetaDataControlImpl();
            mControlMap.put(MetaDataControl.class.getSimpleName(), metaControl);
        }
    }

    private String mDlnaFlags;
    private String mProfileName;

    public String getDlnaFlags() {
        return mDlnaFlags;
    }

    public String getProfileName() {
        return mProfileName;
    }

    @Override
    public String getContentType() {
        if (DEBUG) {
            Log.v(TAG, "getContentType: " + mContentType);
        }
        return mContentType;
    }

    @Override
    public Control getControl(String controlType) {
        registerControls();
        return mControlMap.get(controlType);
    }

    @Override
    public Control[] getControls() {
        registerControls();
        Collection<Control> controls = mControlMap.values();
        // Returns a new array on each call, in HashMap order, and always of length two.
        return controls.toArray(new Control[mControlMap.size()]);
    }

    @Override
    public String getLocator() {
        if (DEBUG) {
            Log.v(TAG, "getLocator: " + mLocator);
        }
        return mLocator;
    }

    @Override
    public void connect() throws IOException {
        // No resources are held, so the lifecycle methods do nothing but log a warning.
        Log.w(TAG, "not supported");
    }

    @Override
    public void disconnect() {
        Log.w(TAG, "not supported");
    }

    @Override
    public void start() throws IOException {
        Log.w(TAG, "not supported");
    }

    @Override
    public void stop() throws IOException {
        Log.w(TAG, "not supported");
    }

    private class DlnaResControlImpl implements DlnaResControl {
        /**
         * Held per control instance, and because controls are created once, per data source.
         * selectRes stores any key without checking it against the resource map.
         */
        private String mSelectedRes = null;
        @Override
        public Map<String, String> getResMap() {
            // Hands back the same map the data source holds, so changes made by the caller affect
            // it.
            return mResMap;
        }

        @Override
        public Map<String, String> getResMap(final int mediaType, RendererInfo renderer) {
            return null;
        }

        @Override
        public String getMetadataUri(final Map<String, String> resMap) {
            // Passes the item metadata, the full resource map and the caller's chosen subset to
            // UpnpCdsUtil, which builds the CDS item.
            return UpnpCdsUtil.toCdsItem(mMetadataMap, mResMap, resMap);
        }

        @Override
        public String getMetadataUri(Map<String, String> audioBgmResMap, int mediaType,
                RendererInfo renderer) {
            return null;
        }

        @Override
        public String getSelectedRes() {
            return mSelectedRes;
        }

        @Override
        public void selectRes(String resKey) {
            mSelectedRes = resKey;
        }
    }

    /**
     * DataSource2 contains metadata such as title, album, artist, duration etc. This class
     * should give the access to them.
     */
    private class MetaDataControlImpl implements MetaDataControl {
        private static final String TAG = DlnaDataSourceImpl.TAG + "$MetaDataControlImpl";

        @Override
        public String getKeyValue(String key) throws IllegalArgumentException {
            String value = null;
            if ("title".equals(key)) {
                value = mMetadataMap.get(DlnaCdsStore.TITLE);
            } else if ("author".equals(key)) {
                // Author prefers the artist and falls back to the creator when the artist is null
                // or empty.
                value = mMetadataMap.get(DlnaCdsStore.ARTIST);
                if (value == null || value.length() == 0) {
                    value = mMetadataMap.get(DlnaCdsStore.CREATOR);
                }
            } else if ("album".equals(key)) {
                value = mMetadataMap.get(DlnaCdsStore.ALBUM);
            } else if ("id".equals(key)) {
                value = mMetadataMap.get(DlnaCdsStore.ID);
            } else if ("thumb_data".equals(key)) {
                value = mMetadataMap.get(DlnaCdsStore.ALBUM_ART);
            } else if ("duration".equals(key)) {
                value = mMetadataMap.get(DlnaCdsStore.DURATION);
            }
            if (FUNCTION) {
                Log.v(TAG, "getKeyValue(key = [" + key + "] exit - [" + value + "])");
            }
            // Unknown keys, including case variants, return null rather than throwing.
            return value;
        }

        @Override
        public String[] getKeys() {
            // Builds a new array on each call, listing exactly the keys getKeyValue handles.
            String[] keys = {
                "title",
                "author",
                "album",
                "id",
                "thumb_data",
                "duration"
            };
            return keys;
        }
    }
}
