/*
 * Action and extra names for the broadcasts that report server state and changes to the client
 * info lists.
 */
package com.sonyericsson.dlna.server;

public class ServerIntents {
    public static final String ACTION_CLIENT_INFO_LIST_CHANGED = "com.sonyericsson.dlna.server.intent.action.CLIENT_INFO_LIST_CHANGED";
    public static final String ACTION_PENDING_CLIENT_INFO_LIST_CHANGED = "com.sonyericsson.dlna.server.intent.action.PENDING_CLIENT_INFO_LIST_CHANGED";
    public static final String ACTION_STATE_CHANGED = "com.sonyericsson.dlna.server.intent.action.STATE_CHANGED";
    public static final String EXTRA_STATE = "STATE";
}
