/*
 * Serializes one local media item as a DIDL-Lite XML string for UPnP CDS responses, and filters
 * resource maps by thumbnail profile. toCdsItemFromLocal writes the item's title, class, and audio
 * tags, then one res element per resource map entry. Each text value first passes through
 * valueForDlnaCtt, which applies the DLNA length rules using truncateUTF8, and measures the
 * XML-escaped UTF-8 size with getXmlEncodeByteLength and protectSpecialCharacters. Durations are
 * formatted by toDurationValue with zeroPad. Any serializer or parsing exception makes the whole
 * result the empty string rather than a partial document. All members are static and stateless.
 */
package com.sonyericsson.dlna.datasource;

import android.util.Log;
import android.util.Xml;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.util.ResUtil;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * This helper class gathers static methods to help building the string to use on UPnP response
 * messages associated to UpnpControl proccessing and uPnP response messages on DMS.
 */
public class UpnpCdsUtil {

    private static final String TAG = "SemcDlna: UpnpCdsUtil: ";

    /**
     * Being constant true, toDurationValue always logs its input and output at verbose level.
     */
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;

    /** Maximum element value length. */
    private static final int MAXIMUM_ELEMENT_VALUE_LENGTH = 1024;
    /** Maximum 256Limitation length. */
    private static final int MAXIMUM_PROPERTY_256_LENGTH = 256;

    // The recommended property names.
    private static String[] RECOMMENDED_PROPERTY_NAMES = {
        DlnaCdsStore.CREATOR, DlnaCdsStore.ALBUM, DlnaCdsStore.GENRE,
        DlnaCdsStore.DATE, DlnaCdsStore.DURATION, DlnaCdsStore.RESOLUTION,
        "res@size", "@childCount", "upnp:channelName",
        "upnp:channelNr"
    };

    /**
     * 60 × 60 × 1000; dividing it by 60 gives the 60000 ms per minute used in toDurationValue.
     */
    private static final long MILLISECONDS_PER_HOUR = 3600000L;

    private static final String EMPTY_DATA = "";

    /**
     * Return the metadata information in XML style.
     * CDS provides a list of item in the directory.
     *
     * @param metadata Content information from local data base.
     * @param resMap pair of a res(Content URL) and protocolInfo
     * @param rendererInfo Display information.
     * @return String CDS XML style item including metadata.
     */
    public static String toCdsItemFromLocal(Map<String, String> metadata,
            Map<String, String> resMap, RendererInfo rendererInfo) {
        // Everything is written into the StringWriter, whose contents are returned only after
        // endDocument succeeds.
        XmlSerializer xmlser = Xml.newSerializer();
        StringWriter  writer = new StringWriter();
        String dc_title;
        String dc_creator;
        String upnp_album;

        try {
            xmlser.setOutput(writer);
            // Namespaces are declared as plain attributes on the root, and every tag is written
            // with the empty namespace and a literal prefix such as "dc:title".
            xmlser.startTag("", "DIDL-Lite");
            xmlser.attribute("", "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            xmlser.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            xmlser.attribute("", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            xmlser.attribute("", "xmlns:av", "urn:schemas-sony-com:av");

            xmlser.startTag("", "item");
            xmlser.attribute("", "id", metadata.get("_id"));
            // Every item gets parentID "0" and restricted "0", whatever the metadata says.
            xmlser.attribute("", "parentID", "0");
            xmlser.attribute("", "restricted", "0");

            // A null, empty or over-long title makes valueForDlnaCtt return null, and dc:title is
            // then left out.
            dc_title = valueForDlnaCtt(DlnaCdsStore.TITLE, metadata.get("title"));
            if (dc_title != null) {
                xmlser.startTag("", "dc:title");
                xmlser.text(dc_title);
                xmlser.endTag("", "dc:title");
            }

            // The three flags are tested in order audio, video, image; a MIME type matching none
            // of them gets no upnp:class element.
            boolean isAudio = ResUtil.isAudio(metadata.get("mime_type"));
            boolean isVideo = ResUtil.isVideo(metadata.get("mime_type"));
            boolean isImage = ResUtil.isImage(metadata.get("mime_type"));

            if (isAudio) {
                xmlser.startTag("", "upnp:class");
                xmlser.text(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
                xmlser.endTag("", "upnp:class");

                // The same checked artist value is written as both dc:creator and upnp:artist.
                dc_creator = valueForDlnaCtt(DlnaCdsStore.CREATOR,
                        metadata.get("artist"));
                if (dc_creator != null) {
                    xmlser.startTag("", "dc:creator");
                    xmlser.text(dc_creator);
                    xmlser.endTag("", "dc:creator");

                    xmlser.startTag("", "upnp:artist");
                    xmlser.text(dc_creator);
                    xmlser.endTag("", "upnp:artist");
                }

                upnp_album = valueForDlnaCtt(DlnaCdsStore.ALBUM,
                        metadata.get("album"));
                if (upnp_album != null) {
                    xmlser.startTag("", "upnp:album");
                    xmlser.text(upnp_album);
                    xmlser.endTag("", "upnp:album");
                }

                // Album art is read only for audio items; an empty or missing value writes no
                // albumArtURI.
                String ALBUM_ART = metadata.get("album_art");
                if (ALBUM_ART != null && ALBUM_ART.length() > 0) {
                    Log.d(TAG, "ALBUM_ART: [" + ALBUM_ART + "]");

                    // Element 0 of the returned array is used as the URL text and element 1 as the
                    // dlna:profileID attribute.
                    String[] res = DlnaResUtil.generateThumbnailUrlAndPn(ALBUM_ART, null, rendererInfo);

                    xmlser.startTag("", "upnp:albumArtURI");
                    xmlser.attribute("", "dlna:profileID", res[1]);
                    xmlser.attribute("", "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
                    xmlser.text(res[0]);
                    xmlser.endTag("", "upnp:albumArtURI");
                }
            } else if (isVideo) {
                xmlser.startTag("", "upnp:class");
                xmlser.text(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);
                xmlser.endTag("", "upnp:class");
            } else if (isImage) {
                xmlser.startTag("", "upnp:class");
                xmlser.text(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);
                xmlser.endTag("", "upnp:class");
            }

            // Each entry's key is written as the protocolInfo attribute and its value as the
            // element text; a null map gives an item with no res elements.
            if (resMap != null) {
                for (Map.Entry<String, String> resAndPinfo : resMap.entrySet()) {
                    xmlser.startTag("", "res");
                    xmlser.attribute("", "protocolInfo", resAndPinfo.getKey());
                    // Image items, or items matching no media type, get res elements without
                    // duration or size.
                    if (isAudio || isVideo) {
                        String message = metadata.get("duration");
                        if (message != null) {
                            // A non-numeric duration makes Long.valueOf throw
                            // NumberFormatException, which is an IllegalArgumentException, so the
                            // whole call returns the empty string.
                            xmlser.attribute("", "duration", toDurationValue(message));
                        } else {
                            Log.w(TAG, "toCdsItemFromLocal() was not able to acquire duration.");
                        }

                        message = metadata.get("_size");
                        if (message != null) {
                            xmlser.attribute("", "size", message);
                        } else {
                            Log.w(TAG, "toCdsItemFromLocal() was not able to acquire size.");
                        }
                    }
                    xmlser.text(resAndPinfo.getValue());
                    xmlser.endTag("", "res");
                }
            }

            xmlser.endTag("", "item");

            xmlser.endTag("", "DIDL-Lite");
            xmlser.endDocument();

        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException is thrown.");
            return EMPTY_DATA;
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "IllegalArgumentException is thrown.");
            return EMPTY_DATA;
        } catch (IllegalStateException ise) {
            Log.e(TAG, "IllegalStateException is thrown.");
            return EMPTY_DATA;
        } catch (IOException ioe) {
            Log.e(TAG, "IOException is thrown.");
            return EMPTY_DATA;
        }

        return writer.toString();
    }

    /**
     * Adjusts a property value to the DLNA length and value limits.
     *
     * @param property key value string.
     * @param value String metadata string
     * @return handling metadata string, or null if the property is to be ignored
     */
    private static String valueForDlnaCtt(String property, String value) {
        // The result stays null when the property or the value is null or empty.
        String retValue = null;
        if ((property != null) && (property.length() > 0)) {
            if ((value != null) && (value.length() > 0)) {
                // Both the trigger and truncation count UTF-8 bytes. For example, 300 ASCII chars
                // are cut to 256, and 200 chars of 'é' (400 bytes) are cut to 128.
                if (isProperty256Limitation(property)
                        && (truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH).length() < value.length())) {
                    value = truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH);
                    Log.d(TAG, "DLNA [7.3.17.3], [7.3.17.4] truncate this property: "
                            + property + " : " + value);
                }

                // The size is measured after escaping, where each non-ASCII char becomes "&#N;".
                // For example, "é" counts as 6 bytes, so about 171 such chars already exceed 1024
                // and the whole value is dropped.
                if (getXmlEncodeByteLength(value) > MAXIMUM_ELEMENT_VALUE_LENGTH) {
                    Log.d(TAG, "DLNA [7.3.17.1] Ignore this property: "
                            + property + " : " + value);
                    retValue = null;
                } else {
                    if (property.equalsIgnoreCase(DlnaCdsStore.RESTRICTED)) {
                        // Multi-char values are read as integers, so "00" becomes "0" and "12"
                        // becomes "1". A non-numeric value throws NumberFormatException out of
                        // this method.
                        if (value.length() > 1) {
                            if (Integer.valueOf(value) == 0) {
                                value = "0";
                            } else {
                                value = "1";
                            }
                            Log.d(TAG, "DLNA [7.3.17.2] truncate this property: "
                                        + property + " : " + value);
                        }
                    } else if (property.equalsIgnoreCase("upnp:channelNr")) {
                        // Channel numbers longer than 11 chars are dropped instead of truncated.
                        if (value.length() > 11) {
                            Log.d(TAG, "DLNA [7.3.17.2] Ignore this property: "
                                        + property + " : " + value);
                            value = null;
                        }
                    }
                    retValue = value;
                }
            }
        }
        return retValue;
    }

    /**
     * Check Property 256 Limitation length.
     *
     * @param name property name.
     * @return true if the property is limited to 256 characters.
     */
    private static boolean isProperty256Limitation(String name) {
        // Title and class are always limited. Any other name is limited only when it matches a
        // RECOMMENDED_PROPERTY_NAMES entry, ignoring case: "RES@SIZE" gives true and an unlisted
        // name or null gives false.
        boolean result = true;
        if (!DlnaCdsStore.TITLE.equalsIgnoreCase(name) && !DlnaCdsStore.CLASS.equalsIgnoreCase(name)) {
            for (String pn : RECOMMENDED_PROPERTY_NAMES) {
                if (pn.equalsIgnoreCase(name)) {
                    return result;
                }
            }
            result = false;
        }
        return result;
    }


    /**
     * Converts millisecond <code>String</code> to duration <code>String</code> expected in CDS
     * response messages by UPnP AV dimension.
     *
     * @param durationMsString duration value in milliseconds.
     * @return String duration value in the form H:MM:SS.mmm with hours padded to two digits.
     */
    private static String toDurationValue(String durationMsString) {
        if (DEBUG) {
            Log.v(TAG, "toDurationValue/in - (durationMsString = [" + durationMsString + "])");
        }
        // Worked example: 3723456 gives millisec 456; sec is 3723 % 60 = 3; hours is 1; min is
        // 123456 / 60000 = 2. The result is "01:02:03.456".
        Long durationMs = Long.valueOf(durationMsString);
        int millisec = (int) (durationMs % 1000);
        int sec = (int) (((durationMs - millisec) / 1000) % 60);
        // Hours are not wrapped, so 100 hours or more prints three or more digits.
        int hours = (int) (durationMs / MILLISECONDS_PER_HOUR);
        int min = (int) ((durationMs - (hours * MILLISECONDS_PER_HOUR)) / (MILLISECONDS_PER_HOUR / 60));

        StringBuilder sb = new StringBuilder();
        sb.append(zeroPad(hours, 2));
        sb.append(":");
        sb.append(zeroPad(min, 2));
        sb.append(":");
        sb.append(zeroPad(sec, 2));
        sb.append(".");
        sb.append(zeroPad(millisec, 3));

        if (DEBUG) {
            Log.v(TAG, "toDurationValue/out - [" + sb.toString() + "]");
        }
        return sb.toString();
    }

    /**
     * Pads an int to specified number of digits.
     *
     * @param inValue source int.
     * @param inMinDigits minimum digits in output.
     * @return padded return value.
     */
    private static final String zeroPad(int inValue, int inMinDigits) {
        String val = String.valueOf(inValue);
        // Values already at least inMinDigits long come back unchanged, e.g. (123, 2) gives "123".
        if (val.length() < inMinDigits) {
            char[] buf = new char[inMinDigits];
            for (int i = 0; i < inMinDigits; i++) {
                buf[i] = '0';
            }
            // Digits are copied right-aligned over the zero-filled buffer, so (7, 3) gives "007".
            val.getChars(0, val.length(), buf, inMinDigits - val.length());
            val = new String(buf);
        }
        return val;
    }

    /**
     * generate ResMap by profile(thumbnail) and protocolInfo
     *
     * @param resMap Dlna Items
     * @param isThumbnail if true searches for thumbnail resources
     * @return Map for Dlna Thumbnails and it's protocolInfo.
     */
    public static Map<String, String> generateResMapByIsThumbnail(Map<String, String> resMap, boolean isThumbnail) {
        // A new map is always returned, empty for a null input; the input map is never modified.
        Map<String, String> resMap2 = new HashMap<String, String>();
        if (resMap != null) {
            for (Map.Entry<String, String> resAndPinfo : resMap.entrySet()) {
                if (DlnaResUtil.isTransportProtocolHttpGet(resAndPinfo.getValue())
                        && isNotRelativeUrl(resAndPinfo.getKey())) {
                    if (DlnaResUtil.isMediaFormatProfileThumnail(resAndPinfo.getValue()) == isThumbnail) {
                        resMap2.put(resAndPinfo.getKey(), resAndPinfo.getValue());
                    }
                }
            }
        }
        return resMap2;
    }

    private static boolean isNotRelativeUrl(String value) {
        boolean isNotRelativeUrl = false;
        if (value != null) {
            if (value.startsWith("http://")) {
                isNotRelativeUrl = true;
            }
        }
        return isNotRelativeUrl;
    }

    /**
     * Truncates a string so that its UTF-8 length does not exceed the given byte count.
     *
     * @param str target string.
     * @param size max byte number.
     * @return String.
     */
    private static String truncateUTF8(String str, int size)
    {
        int bytes = 0;
        int len = str.length();
        int charLen;

        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);

            // Widths follow UTF-8 by code unit: 1 byte up to 0x7F, 2 up to 0x7FF, 3 beyond. A
            // surrogate pair counts as 4 bytes on its high half, so it is never cut apart.
            if (Character.isHighSurrogate(c) && i + 1 < len
                    && Character.isLowSurrogate(str.charAt(i + 1))) {
                charLen = 4;
            } else if (Character.isLowSurrogate(c) && i > 0
                    && Character.isHighSurrogate(str.charAt(i - 1))) {
                charLen = 0;
            } else if (c >= 0x0000 && c <= 0x007F) {
                charLen = 1;
            } else if (c >= 0x0080 && c <= 0x07FF) {
                charLen = 2;
            } else if (c >= 0x0800 && c <= 0xFFFF) {
                charLen = 3;
            } else if (c >= 0x10000 && c <= 0x1FFFFF) {
                charLen = 4;
            } else if (c >= 0x200000 && c <= 0x3FFFFFF) {
                charLen = 5;
            } else {
                charLen = 6;
            }

            // The cut is made before the first char that would overflow. For example, with size
            // 256, 255 ASCII chars followed by 'é' need 257 bytes, so the result keeps only the
            // 255 ASCII chars.
            if (bytes + charLen > size) {
                str = str.substring(0, i);
                break;
            } else {
                bytes += charLen;
            }
        }
        return str;
    }

    private static int getXmlEncodeByteLength(String elementValueString) {
        int retInt = 0;
        String tmpStr = protectSpecialCharacters(elementValueString);

        if (tmpStr != null) {
            try {
                // Returns 0 for null input or if UTF-8 encoding is unavailable, so such values
                // always pass the 1024 limit.
                retInt = tmpStr.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG, "UTF-8 is not supporetd:" + uee.getMessage());
            }
        }
        return retInt;
    }

    /**
     * Protects special characters
     * Replaces: '<', '>', '&', control-characters and non-ascii-characters
     * with string "&#9999";
     * Returns null, if originalUnprotectedString is null
     *
     * @param originalUnprotectedString - original string
     * @return Returns null, if originalUnprotectedString is null.
      */
    private static String protectSpecialCharacters(String originalUnprotectedString) {
        String stringProtectedFromMediaStore = null ;
        boolean anyCharactersProtected = false ;
        StringBuffer stringBuffer;

        if (originalUnprotectedString == null) {
            return null;
        }

        stringBuffer = new StringBuffer();

        for (int i=0; i < originalUnprotectedString.length(); i++) {
            char ch = originalUnprotectedString.charAt(i);
            // Everything outside printable ASCII 32 to 126, plus '<', '&' and '>', is replaced by
            // a decimal reference. For example, "a<b" becomes "a&#60;b"; quotes are kept as they
            // are.
            boolean controlCharacter = ch < 32;
            boolean unicodeButNotAscii = ch > 126;
            boolean characterWithSpecialMeaningInXML =
                    ch == '<'  ||
                    ch == '&'  ||
                    ch == '>';

            if (characterWithSpecialMeaningInXML ||
                    unicodeButNotAscii           ||
                    controlCharacter               ) {
                stringBuffer.append ("&#"+ ((int) ch) + ";");
                anyCharactersProtected = true ;
            } else {
                stringBuffer.append (ch);
            }
        }

        // When nothing needed escaping, the original String instance is returned instead of the
        // buffer copy.
        if (anyCharactersProtected) {
            stringProtectedFromMediaStore = stringBuffer.toString ();
        } else {
            stringProtectedFromMediaStore = originalUnprotectedString;
        }

        return stringProtectedFromMediaStore ;
    }
}
