/*
 * Constants shared across packages: a cursor position key, media type codes 0 to 2 for audio,
 * video and image, a space separator, a service type pattern, and the keys that carry an allowed
 * range's minimum, maximum and step.
 */
package com.sonyericsson.dlna.common;

/**
 * The class CommonConstants holds constants that are shared over different
 * packages / apps.
 */
public interface CommonConstants {
    static final String RESPOND_CURSOR_POSITION = "cursorPosition";

    /**
     * AUDIO, VIDEO and IMAGE are distinct small ints, so they can be used as switch labels or
     * array indexes.
     */
    static final int AUDIO = 0;

    static final int VIDEO = 1;

    static final int IMAGE = 2;

    static final char SEPARATOR = ' ';

    static final String PARTY_STREAMING_SERVICE_PATTERN = "urn:schemas-sony-com:service:Party:1";

    /** for Action - Getting allowedRange */
    public static final String ALLOWED_RANGE_MIN = "allowd_range_min";
    public static final String ALLOWED_RANGE_MAX = "allowd_range_max";
    public static final String ALLOWED_RANGE_STEP = "allowd_range_step";
}
