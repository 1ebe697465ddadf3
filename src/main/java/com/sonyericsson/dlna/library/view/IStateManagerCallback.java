/*
 * Package-private callbacks through which a view state drives its manager. They open a sub view
 * for an object id, optionally reusing an old cursor with sort and view-mode settings. They also
 * swap the sub view cursor, pass the map strings and change the view mode.
 */
package com.sonyericsson.dlna.library.view;

import android.database.Cursor;

interface IStateManagerCallback {

    void startSubView(String objectId);

    void startSubView(String objectId, Cursor oldCursor);

    void startSubView(String objectId, Cursor oldCursor, int orderBy, int sortOrder,
            int viewMode, int modeInCurrentState);

    void refreshSubViewCursor(Cursor cursor);

    void setMaps(String resMap, String metadataMap, String properties);

    void setMaps(String resMap, String metadataMap);

    void setViewMode(int viewMode, boolean bModeChanged);

}
