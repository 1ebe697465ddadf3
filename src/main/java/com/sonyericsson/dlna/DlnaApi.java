/*
 * Holds the constants a client needs to reach the DLNA push service. getService builds the Intent
 * that callers pass to Context.bindService. The permission, renderer-pick and content-type
 * constants name the extras exchanged with that service and the values those extras may carry.
 */
package com.sonyericsson.dlna;

import android.content.Intent;

/**
 * API constants of the DLNA push service.
 */
@SuppressWarnings("unused")
public final class DlnaApi {

    /**
     * Intent action used to bind the push service.
     *
     * @see #getService()
     */
    private static final String ACTION_BIND_PUSH_SERVICE =
            "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE";

    /**
     * Permission protecting the push service.
     */
    public static final String PERMISSION_PUSH = "com.sonyericsson.dlna.permission.DLNA_PUSH_SERVICE";

    /**
     * Extra (int) for the way the renderer is picked.
     *
     * @see #RENDERER_PICK_WAY_DEFAULT
     * @see #RENDERER_PICK_WAY_NFC
     */
    public static final String RENDERER_PICK_WAY = "com.sonyericsson.dlna.pushservice.RENDERER_PICK_WAY";
    
    /**
     * Value for RENDERER_PICK_WAY extra for the default way of picking a renderer.
     */
    public static final int RENDERER_PICK_WAY_DEFAULT = 1;

    /**
     * Value for RENDERER_PICK_WAY extra for picking a renderer by NFC.
     */
    public static final int RENDERER_PICK_WAY_NFC = 2;

    /**
     * Key of an int extra meant to carry one of the CONTENT_TYPE_* values that follow: 1, 2 or 3.
     */
    public static final String EXTRA_CONTENT_TYPE = "com.sonyericsson.dlna.intent.extra.CONTENT_TYPE";

    public static final int CONTENT_TYPE_AUDIO = 1;

    public static final int CONTENT_TYPE_VIDEO = 2;

    public static final int CONTENT_TYPE_IMAGE = 3;

    /**
     * Gets the intent needed to bind the push service.
     *
     * @return the Intent needed to create a connection to the service, see the
     *         {@link android.content.Context#bindService} method.
     */
    public static final Intent getService() {
        // The Intent names this app's package, so only its push service can take the binding.
        return new Intent().setAction(ACTION_BIND_PUSH_SERVICE).setPackage("com.sonyericsson.dlna");
    }

}
