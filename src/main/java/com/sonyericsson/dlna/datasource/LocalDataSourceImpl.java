/*
 * Adapts a local media item, given as a map of column names to string values, to the DataSource2
 * contract and to the metadata and DLNA resource controls. Playback and connection calls do
 * nothing. Callers fetch this object as a control through getControl and read fields through
 * getKeyValue. getMetadataUri builds a DIDL-Lite item by passing the metadata map and a
 * DlnaResUtil resource map to UpnpCdsUtil. The resource map built from the constructor's device
 * type and renderer info is cached after first use, while the overloads that take explicit values
 * rebuild it on every call.
 */
package com.sonyericsson.dlna.datasource;

import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import java.io.IOException;
import java.util.Map;

/**
 * DataSource implementation for local file data source.
 */
public class LocalDataSourceImpl extends DataSource2 implements MetaDataControl,
        DlnaResControl {

    /**
     * Stored by reference from the constructor and read by every getter; keys such as "_id",
     * "mime_type" and "_size" are looked up as they are, so a missing column yields null.
     */
    private Map<String, String> mMetadata;

    /**
     * Filled on the first getResMap() call and reused from then on; nothing resets it.
     */
    private Map<String, String> mResMap = null;

    /**
     * Used only for the cached resource map; the overloads that take a device type and renderer
     * info ignore this field and mRendererInfo.
     */
    private int mDeviceType;

    private RendererInfo mRendererInfo;

    /**
     * Constructor
     *
     * @param metadata metadata map
     * @param deviceType device type
     * @param rendererInfo Display info
     */
    public LocalDataSourceImpl(Map<String, String> metadata, int deviceType,
            RendererInfo rendererInfo) {
        // The "_data" entry goes to the superclass; a null metadata map throws here before any
        // field is set.
        super(metadata.get("_data"));
        mMetadata = metadata;
        mDeviceType = deviceType;
        mRendererInfo = rendererInfo;
    }

    /**
     * Starts playback. Does nothing for a local data source.
     *
     * @throws IOException Non-recoverable error during connection.
     */
    @Override
    public void start() throws IOException {
    }

    /**
     * Stops playback. Does nothing for a local data source.
     *
     * @throws IOException Non-recoverable error during connection.
     */
    @Override
    public void stop() throws IOException {
    }

    /**
     * Starts connection. Does nothing for a local data source.
     *
     * @throws IOException Non-recoverable error during connection.
     */
    @Override
    public void connect() throws IOException {
    }

    /**
     * Disconnects from current location. Does nothing for a local data source.
     */
    @Override
    public void disconnect() {
    }

    /**
     * Gets MIME-type.
     *
     * @return MIME-type string from the metadata.
     */
    @Override
    public String getContentType() {
        // Null when the metadata has no "mime_type" entry.
        return mMetadata.get("mime_type");
    }

    /**
     * Gets a specified Control of this DataSource, the specified Control type
     * must exactly match the simple class name of the Control.
     *
     * @param controlType the java.lang.String name of the control required.
     * @return this object for MetaDataControl and DlnaResControl,
     *         null in the case else.
     */
    @Override
    public Control getControl(String controlType) {
        // Matching uses the exact simple interface name, e.g. "MetaDataControl"; a fully qualified
        // name or null falls through to null.
        if (MetaDataControl.class.getSimpleName().equals(controlType)) {
            return this;
        } else if (DlnaResControl.class.getSimpleName().equals(controlType)) {
            return this;
        }
        return null;
    }

    /**
     * Gets the list of Control objects that are associated with this
     * DataSource.
     *
     * @return always null.
     */
    @Override
    public Control[] getControls() {
        //It is unsupported.
        return null;
    }

    /**
     * Gets metadata key list.
     *
     * @return always null.
     */
    @Override
    public String[] getKeys() {
        // Keys can't be listed; callers must ask getKeyValue for specific MetaDataControl
        // constants.
        return null;
    }

    /**
     * Returns metadata value for the given key.
     *
     * @return metadata string, or null if the key is unknown or has no value.
     * @throws IllegalArgumentException when key is invalid.
     */
    @Override
    public String getKeyValue(String key) throws IllegalArgumentException {
        String ret = null;
        // A null or unmatched key, such as FILE_NAME_KEY or the GPS keys, leaves ret null and
        // raises nothing.
        if (ID_KEY.equals(key)) {
            ret = mMetadata.get("_id");
        } else if (TITLE_KEY.equals(key)) {
            ret = mMetadata.get("title");
        } else if (ALBUM_KEY.equals(key)) {
            ret = mMetadata.get("album");
        } else if (AUTHOR_KEY.equals(key)) {
            // AUTHOR_KEY is served from the "artist" column.
            ret = mMetadata.get("artist");
        } else if (DURATION_KEY.equals(key)) {
            ret = mMetadata.get("duration");
        } else if (ORIENTATION_KEY.equals(key)) {
            ret = mMetadata.get("orientation");
        } else if (THUMB_DATA_KEY.equals(key)) {
            ret = mMetadata.get("album_art");
            // Album art wins whenever the "album_art" entry exists, even when it is empty;
            // "thumb_data" is read only when that entry is absent.
            if (ret == null) {
                ret = mMetadata.get("thumb_data");
            }
        } else if (FILE_SIZE_KEY.equals(key)) {
            ret = mMetadata.get("_size");
        }
        return ret;
    }

    /**
     * Returns the metadata of this item as a CDS XML item.
     *
     * @param bgmResMap not used.
     * @return the CDS XML item string.
     */
    @Override
    public String getMetadataUri(Map<String, String> bgmResMap) {
        // bgmResMap is ignored; the cached resource map is used and renderer info is passed as
        // null, so any album art URL is built without renderer info.
        return UpnpCdsUtil.toCdsItemFromLocal(mMetadata, getResMap(), null);
    }

    /**
     * Builds a fresh resource map for the given device type and renderer and passes rendererInfo
     * on for the album art URL; the cache is neither read nor updated.
     */
    @Override
    public String getMetadataUri(Map<String, String> bgmResMap, int deviceType, RendererInfo rendererInfo) {
        return UpnpCdsUtil
                .toCdsItemFromLocal(mMetadata, getResMap(deviceType, rendererInfo), rendererInfo);
    }

    @Override
    public Map<String, String> getResMap() {
        // The first call fixes the map from the constructor's device type and renderer info; later
        // calls return the same instance.
        if (mResMap == null) {
            mResMap = DlnaResUtil.generateRes(mLocator, mMetadata.get("mime_type"),
                    mDeviceType, mRendererInfo);
        }
        return mResMap;
    }

    @Override
    public Map<String, String> getResMap(int deviceType, RendererInfo rendererInfo) {
        return DlnaResUtil.generateRes(mLocator, mMetadata.get("mime_type"),
                deviceType, rendererInfo);
    }

    @Override
    public void selectRes(String protocolInfo) {
        //do nothing
    }

    /**
     * No selection is recorded, so this always returns null and selectRes has no effect.
     */
    @Override
    public String getSelectedRes() {
        //do nothing
        return null;
    }
}
