package com.sonyericsson.dlna.common;

import java.util.Comparator;

/**
 * Mime type compatibility filter. Implements comparator interface to
 * enable prioritized resource selection.
 * @see Comparator
 *
 */
public interface PriorityComparator extends Comparator<Pinfo> {
    /**
     * Decides whether target device supports this protocol or not, i.e. whether
     * media type, and profile are supported for streaming for the target device.
     *
     * @param target @see Pinfo
     * @param classType Target class type.
     * @return True if it is compatible, false otherwise.
     */
    public boolean isSupported(Pinfo target, String classType);

    /**
     * Determines whether the protocol info is available according to its flags.
     *
     * @param target @see Pinfo
     * @return True if it is available, false otherwise.
     */
    public boolean isAvailbleInFlags(Pinfo target);

    /**
     * Gets an appropriate mime type for playback.
     *
     * @param target @see Pinfo
     * @return Valid and available mime type of the protocolInfo.
     */
    public String getMimeType(Pinfo target);

    /**
     * Determines whether the protocol info is supported for thumbnail.
     *
     * @param target @see Pinfo
     * @return True if it is supported, false otherwise.
     */
    public boolean isSupportedThumbnail(Pinfo target);
}
