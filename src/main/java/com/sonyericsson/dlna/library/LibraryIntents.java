/*
 * Request codes and cursor item content types that tell a server pick apart from a renderer pick.
 */
package com.sonyericsson.dlna.library;

public interface LibraryIntents {

    // Request codes.
    public static final int REQUEST_CODE_PICK_SERVER = 0;
    public static final int REQUEST_CODE_PICK_RENDERER = 1;

    // Content types.
    public static final String SERVER_CONTENT_TYPE = "vnd.android.cursor.item/vnd.server.file";
    public static final String RENDERER_CONTENT_TYPE = "vnd.android.cursor.item/vnd.renderer.file";
}
