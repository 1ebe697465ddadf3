/*
 * Builds a DIDL-Lite XML string describing one local media item, from a metadata map and a map of
 * resource URLs to protocolInfo values, and filters resource maps by transport, URL form and
 * thumbnail flag. toCdsItemFromLocal writes the XML. Each text value it writes first goes through
 * valueForDlnaCtt, which uses truncateUTF8 and getXmlEncodeByteLength to apply the 256-byte and
 * 1024-byte DLNA limits. toDurationValue turns a millisecond count into the res duration
 * attribute. All fields are constants or a lookup list that no shown code changes, so calls share
 * no mutable state.
 */
package com.sonyericsson.dlna.pushplayer.media.util;

import android.util.Log;
import android.util.Xml;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.util.ResUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpnpCdsUtil {
    private static final String SUB_TAG = "UpnpCdsUtil : ";

    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Limit in bytes on a value after XML escaping and UTF-8 encoding; a longer value is dropped,
     * not shortened.
     */
    private static final int MAXIMUM_ELEMENT_VALUE_LENGTH = 1024;

    /**
     * Limit in UTF-8 bytes for the properties picked out by isProperty256Limitation; longer values
     * are cut to fit.
     */
    private static final int MAXIMUM_PROPERTY_256_LENGTH = 256;

    /**
     * Properties besides title and class that get the 256-byte cut, matched ignoring case, so
     * "UPNP:CHANNELNR" matches too.
     */
    private static String[] RECOMMENDED_PROPERTY_NAMES = new String[] {
            DlnaCdsStore.CREATOR, DlnaCdsStore.ALBUM,
            DlnaCdsStore.GENRE, DlnaCdsStore.DATE,
            DlnaCdsStore.DURATION, DlnaCdsStore.RESOLUTION,
            "res@size",
            "@childCount",
            "upnp:channelName",
            "upnp:channelNr" };

    private static final long MILLISECONDS_PER_HOUR = (60L * 60L * 1000L);

    /**
     * Used as the empty namespace in every serializer call and as the result when serialization
     * fails.
     */
    private static final String EMPTY_DATA = "";

    public static String toCdsItemFromLocal(Map<String, String> localMetadataMap,
            Map<String, String> resMap) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Stays empty unless every step succeeds, so a caller gets either a complete document or
        // an empty string, never a partial one.
        String result = EMPTY_DATA;
        try {
            serializer.setOutput(writer);
            serializer.startTag(EMPTY_DATA, "DIDL-Lite");
            serializer.attribute(EMPTY_DATA, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            serializer.attribute(EMPTY_DATA, "xmlns:dc",
                    "http://purl.org/dc/elements/1.1/");
            serializer.attribute(EMPTY_DATA, "xmlns:upnp",
                    "urn:schemas-upnp-org:metadata-1-0/upnp/");
            serializer.attribute(EMPTY_DATA, "xmlns:av",
                    "urn:schemas-sony-com:av");
            serializer.attribute(EMPTY_DATA, "xmlns:dlna",
                    "urn:schemas-dlna-org:metadata-1-0/");

            serializer.startTag(EMPTY_DATA, "item");
            // A missing "_id" gives a null here. A null metadata map or resMap ends in the
            // NullPointerException handler below and returns the empty string.
            serializer.attribute(EMPTY_DATA, "id", localMetadataMap.get("_id"));
            serializer.attribute(EMPTY_DATA, "parentID", "0");
            serializer.attribute(EMPTY_DATA, "restricted", "0");

            String value;

            // A null result means the value was empty or too long, and the element is left out
            // rather than written empty.
            value = valueForDlnaCtt(DlnaCdsStore.TITLE,
                    localMetadataMap.get("title"));
            if (value != null) {
                serializer.startTag(EMPTY_DATA, "dc:title");
                serializer.text(value);
                serializer.endTag(EMPTY_DATA, "dc:title");
            }

            // All three flags are computed, but the else-if chain gives audio first place, so a
            // type matching several classes is treated as audio. A type matching none gets no
            // upnp:class element.
            boolean isAudio = ResUtil.isAudio(localMetadataMap.get("mime_type"));
            boolean isVideo = ResUtil.isVideo(localMetadataMap.get("mime_type"));
            boolean isImage = ResUtil.isImage(localMetadataMap.get("mime_type"));
            if (isAudio) {
                serializer.startTag(EMPTY_DATA, "upnp:class");
                serializer.text(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
                serializer.endTag(EMPTY_DATA, "upnp:class");

                // The artist is filtered under the creator property's rules and then written
                // twice, as dc:creator and as upnp:artist.
                value = valueForDlnaCtt(DlnaCdsStore.CREATOR,
                        localMetadataMap.get("artist"));
                if (value != null) {
                    serializer.startTag(EMPTY_DATA, "dc:creator");
                    serializer.text(value);
                    serializer.endTag(EMPTY_DATA, "dc:creator");
                    serializer.startTag(EMPTY_DATA, "upnp:artist");
                    serializer.text(value);
                    serializer.endTag(EMPTY_DATA, "upnp:artist");
                }

                value = valueForDlnaCtt(DlnaCdsStore.ALBUM,
                        localMetadataMap.get("album"));
                if (value != null) {
                    serializer.startTag(EMPTY_DATA, "upnp:album");
                    serializer.text(value);
                    serializer.endTag(EMPTY_DATA, "upnp:album");
                }

                String albumArt = localMetadataMap.get("album_art");
                if (albumArt != null && albumArt.length() > 0) {
                    // Index 0 of the returned pair is written as the element text (the URL), and
                    // index 1 as the dlna:profileID attribute.
                    String[] urlAndPn = DlnaResUtil
                            .generateThumbnailUrlAndPn(albumArt, null);
                    serializer.startTag(EMPTY_DATA, "upnp:albumArtURI");
                    serializer.attribute(EMPTY_DATA,
                            "dlna:profileID", urlAndPn[1]);
                    serializer.text(urlAndPn[0]);
                    serializer.endTag(EMPTY_DATA, "upnp:albumArtURI");
                }
            } else if (isVideo) {
                serializer.startTag(EMPTY_DATA, "upnp:class");
                serializer.text(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);
                serializer.endTag(EMPTY_DATA, "upnp:class");
            } else if (isImage) {
                serializer.startTag(EMPTY_DATA, "upnp:class");
                serializer.text(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);
                serializer.endTag(EMPTY_DATA, "upnp:class");
            }

            // Each entry becomes one res element, with the key as its URL text and the value as
            // protocolInfo. Order follows the map's iteration order.
            Iterator<Map.Entry<String, String>> entries = resMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> resAndPinfo = entries.next();
                serializer.startTag(EMPTY_DATA, "res");
                serializer.attribute(EMPTY_DATA, "protocolInfo",
                        resAndPinfo.getValue());

                // The same duration is repeated on every res of an audio or video item. Image
                // items never get one.
                if (isAudio || isVideo) {
                    String duration = localMetadataMap.get("duration");
                    if (duration != null) {
                        // A non-numeric duration makes Long.valueOf throw NumberFormatException,
                        // an IllegalArgumentException, so the whole method returns the empty
                        // string.
                        serializer.attribute(EMPTY_DATA, "duration",
                                toDurationValue(duration));
                    } else {
                        Log.w(TAG, SUB_TAG
                                + "toCdsItemFromLocal() was not able to acquire duration.");
                    }
                }

                serializer.text(resAndPinfo.getKey());
                serializer.endTag(EMPTY_DATA, "res");
            }
            serializer.endTag(EMPTY_DATA, "item");
            serializer.endTag(EMPTY_DATA, "DIDL-Lite");
            // The writer is read only after endDocument has flushed the output.
            serializer.endDocument();
        } catch (NullPointerException e) {
            return result;
        } catch (IllegalArgumentException e) {
            return result;
        } catch (IllegalStateException e) {
            return result;
        } catch (IOException e) {
            return result;
        }
        result = writer.toString();
        return result;
    }

    /**
     * Returns the value to write, possibly shortened or normalized, or null when the input is
     * empty or the value must be dropped. Truncation runs before the 1024-byte check, so the check
     * sees the shortened value. Even a cut value can fail it: 256 '<' characters are 256 bytes,
     * but escaping makes each "&#60;", which gives 1280 bytes and drops the value.
     */
    private static String valueForDlnaCtt(String property, String value) {
        String retValue = null;
        if (property == null ||
                property.length() <= 0 ||
                value == null ||
                value.length() <= 0) {
            /* No nothing */
        } else {
            // The truncated length is compared with the original only to decide whether to log;
            // truncateUTF8 returns the same string when it already fits.
            if (isProperty256Limitation(property)
                    && truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH).length() < value.length()) {
                // DLNA [7.3.17.3],[7.3.17.4] 256 byte limitation, truncate
                value = truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH);
                Log.w(TAG, SUB_TAG + "DLNA [7.3.17.3], [7.3.17.4] truncate this property: "
                        + property + " : " + value);
            }

            if (getXmlEncodeByteLength(value) > MAXIMUM_ELEMENT_VALUE_LENGTH) {
                // DLNA [7.3.17.1] encoded value is too long, ignore the property
                Log.w(TAG, SUB_TAG + "DLNA [7.3.17.1] Ignore this property: "
                        + property + " : " + value);
            } else {
                if (property.equalsIgnoreCase(DlnaCdsStore.RESTRICTED)) {
                    // DLNA [7.3.17.2] RESTRICTED needs just one digit
                    if (value.length() > 1) {
                        // The value is parsed only when it is longer than one character: "00"
                        // becomes "0" and "12" becomes "1". A non-numeric value throws
                        // NumberFormatException out of this method.
                        if (Integer.valueOf(value) == 0) {
                            value = "0";
                        } else {
                            value = "1";
                        }
                        Log.w(TAG, SUB_TAG + "DLNA [7.3.17.2] truncate this property: "
                                + property + " : " + value);
                    }
                } else if (property.equalsIgnoreCase("upnp:channelNr")) {
                    // DLNA [7.3.17.2] channel numbers longer than 11 characters are ignored
                    if (value.length() > 11) {
                        // Returning null here makes the caller omit the channel number entirely.
                        Log.w(TAG, SUB_TAG
                                + "DLNA [7.3.17.2] Ignore this property: " + property + " : "
                                + value);
                        value = null;
                    }
                }
                retValue = value;
            }
        }
        return retValue;
    }

    /**
     * True for title, class or any name in RECOMMENDED_PROPERTY_NAMES, compared ignoring case. The
     * starting value is overwritten on every branch.
     */
    private static boolean isProperty256Limitation(String name) {
        boolean result = true;
        if (name.equalsIgnoreCase(DlnaCdsStore.TITLE)) {
            result = true;
        } else if (name.equalsIgnoreCase(DlnaCdsStore.CLASS)) {
            result = true;
        } else {
            boolean isExist = false;
            for (String recommendedPropertyName : RECOMMENDED_PROPERTY_NAMES) {
                if (recommendedPropertyName.equalsIgnoreCase(name)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Worked example: "3723004" gives msec 4, sec 3723 % 60 = 3, hour 3723004 / 3600000 = 1, min
     * (3723004 - 3600000) / 60000 = 2, so the result is "01:02:03.004". Hours are not capped, so
     * 100 hours or more prints three digits.
     */
    private static String toDurationValue(String durationMsString) {
        Long durationMs = Long.valueOf(durationMsString);
        int msec = (int) (durationMs % 1000L);
        int sec = (int) ((durationMs - msec) / 1000L % 60L);
        int hour = (int) (durationMs / MILLISECONDS_PER_HOUR);
        int min = (int) ((durationMs - hour * MILLISECONDS_PER_HOUR) / 60000L);
        return (zeroPad(hour, 2) + ":"
                + zeroPad(min, 2) + ":"
                + zeroPad(sec, 2) + "."
                + zeroPad(msec, 3));
    }

    /**
     * Pads on the left with zeros up to the minimum width and never shortens a value: zeroPad(7,
     * 3) gives "007", and zeroPad(1234, 2) stays "1234".
     */
    private static final String zeroPad(int inValue, int inMinDigits) {
        String val = String.valueOf(inValue);
        if (val.length() < inMinDigits) {
            char[] buf = new char[inMinDigits];
            for (int ii = 0; ii < inMinDigits; ++ii) {
                buf[ii] = '0';
            }
            val.getChars(0, val.length(), buf, inMinDigits - val.length());
            val = new String(buf);
        }
        return val;
    }

    /**
     * Always returns a new map, which is empty for a null input. The caller's map is never
     * modified.
     */
    public static Map<String, String> generateResMapByIsThumbnail(Map<String, String> resMap,
            boolean isThumbnail) {
        Map<String, String> result = new HashMap<String, String>();
        // keep absolute http-get res whose thumbnail flag matches isThumbnail
        if (resMap != null) {
            Iterator<Map.Entry<String, String>> entries = resMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> resAndPinfo = entries.next();
                // All three tests must pass. Passing true keeps only thumbnail-profile entries;
                // passing false keeps only the other entries.
                if (DlnaResUtil.isTransportProtocolHttpGet(resAndPinfo.getValue()) &&
                    isNotRelativeUrl(resAndPinfo.getKey()) &&
                        DlnaResUtil.isMediaFormatProfileThumnail(resAndPinfo.getValue()) == isThumbnail) {
                    result.put(resAndPinfo.getKey(), resAndPinfo.getValue());
                }
            }
        }
        return result;
    }

    private static boolean isNotRelativeUrl(String url) {
        boolean isNotRelativeUrl = false;
        if (url != null) {
            if (url.startsWith("http://")) {
                isNotRelativeUrl = true;
            }
        }
        return isNotRelativeUrl;
    }

    /**
     * Truncate UTF-8 string.
     *
     * @param s
     *            string
     * @param maxBytes
     *            maximum bytes
     * @return truncated string
     */
    private static String truncateUTF8(String s, int maxBytes) {
        // Adds up the UTF-8 length of each char and cuts before the first char that would pass
        // maxBytes. A surrogate pair costs 4 bytes, counted at the high half with 0 for the low
        // half, so a pair is never split. A lone surrogate costs 3. For example, "aé" with
        // maxBytes 2 costs 1 + 2 = 3, so the result is "a".
        int b = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int more;
            if (Character.isHighSurrogate(c) && i + 1 < len
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                more = 4;
            } else if (Character.isLowSurrogate(c) && i > 0
                    && Character.isHighSurrogate(s.charAt(i - 1))) {
                more = 0;
            } else if (c <= 0x007f) {
                more = 1;
            } else if (c <= 0x07FF) {
                more = 2;
            } else if (c <= 0xffff) {
                more = 3;
            } else if (c >= 0x10000 && c <= 0x1fffff) {
                more = 4;
            } else if (c >= 0x200000 && c <= 0x3ffffff) {
                more = 5;
            } else {
                more = 6;
            }

            // substring(0, i) keeps only the characters whose bytes already fit.
            if (b + more > maxBytes) {
                return s.substring(0, i);
            }
            b += more;
        }
        return s;
    }

    /**
     * The escaped string contains only printable ASCII, so its byte count equals its length: "a<b"
     * becomes "a&#60;b", which is 7. The result is 0 if the encoding is unavailable.
     */
    private static int getXmlEncodeByteLength(String value) {
        int len = 0;
        try {
            String tmpStr = protectSpecialCharacters(value);
            if (null != tmpStr) {
                len = tmpStr.getBytes("UTF-8").length;
            }
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.w(TAG, SUB_TAG
                    + "UTF-8 is not supporetd:" + unsupportedEncodingException.getMessage());
        }
        return len;
    }

    /** This method replaces XML special characters, control characters and
     * non-ASCII characters with numeric character references, e.g.
     * "<" -> "&#60;"
     * "&" -> "&#38;"
     * ">" -> "&#62;"
     * @param originalUnprotectedString The original String.
     * @return The protected string. e.g. "&" becomes "&#38;".
     */
    private static String protectSpecialCharacters(String originalUnprotectedString) {
        if (originalUnprotectedString != null) {
            boolean anyCharactersProtected = false;

            // Filled on every call, but used only when at least one character was replaced.
            StringBuffer stringBuffer = new StringBuffer();
            boolean controlCharacter, unicodeButNotAscii;

            for (int i = 0; i < originalUnprotectedString.length(); i++) {
                char ch = originalUnprotectedString.charAt(i);

                // ' ' is 0x20 and '~' is 0x7E, so only printable ASCII is left as is. DEL and
                // every higher char, including each half of a surrogate pair, becomes a decimal
                // reference, e.g. 'é' becomes "&#233;". Quotes are not escaped. If nothing
                // changed, the input instance itself is returned.
                controlCharacter = (ch < ' ');
                unicodeButNotAscii = (ch > '~');

                // Replace & with &#38;, < with &#60; and > with &#62;
                boolean characterWithSpecialMeaningInXML = ((ch == '<') || (ch == '&') || (ch == '>'));

                if (characterWithSpecialMeaningInXML || unicodeButNotAscii || controlCharacter) {
                    anyCharactersProtected = true;
                    // The reference uses the UTF-16 code unit as a decimal number, so every
                    // replaced character grows to four to eight bytes. This growth is why
                    // getXmlEncodeByteLength can go past the 1024-byte limit.
                    stringBuffer.append("&#" + ((int) ch) + ";");
                } else {
                    stringBuffer.append(ch);
                }
            }

            if (anyCharactersProtected) {
                originalUnprotectedString = stringBuffer.toString();
            }
        }
        return originalUnprotectedString;
    }
}
