/*
 * Control that exposes a data source's resource map, builds metadata from a chosen resource subset
 * and remembers one selected resource key; DlnaDataSourceImpl registers it under this interface's
 * simple name.
 */
package com.sonyericsson.dlna.datasource;

import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import java.util.Map;

public interface DlnaResControl extends Control {
    public Map<String, String> getResMap();

    public Map<String, String> getResMap(final int mediaType, RendererInfo renderer);

    public String getMetadataUri(final Map<String, String> resMap);

    public String getMetadataUri(final Map<String, String> audioBgmResMap, final int mediaType, RendererInfo renderer);

    public String getSelectedRes();

    public void selectRes(final String resKey);
}
