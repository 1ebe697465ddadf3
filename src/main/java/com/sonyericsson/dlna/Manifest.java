package com.sonyericsson.dlna;

/**
 * Manifest attribute constants.
 */
@SuppressWarnings("unused")
public final class Manifest  {

    /**
     * Permissions.
     */
    public static final class permission {
        /**
         * Permission to access the push service.
         */
        public static final String DLNAPUSHSERVICE =
                "com.sonyericsson.permission.DLNAPUSHSERVICE";
    }
}
