/*
 * Turns a content item's metadata and resource maps into a single DIDL-Lite item document, as a
 * string for UPnP content directory responses. toCdsItem writes the XML with an XmlSerializer and
 * passes every metadata value through valueForDlnaCtt first. valueForDlnaCtt caps some properties
 * at 256 UTF-8 bytes using truncateUTF8, which isProperty256Limitation selects. It drops values
 * whose XML-escaped form is longer than 1024 bytes, measured via protectSpecialCharacters, and it
 * normalizes restricted and upnp:channelNr. Any runtime or I/O failure during serialization yields
 * EMPTY_DATA instead of partial XML.
 */
package com.sonyericsson.dlna.common;

import android.util.Log;
import android.util.Xml;

import com.draratro.huey.dlna.DlnaCdsStore;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpnpCdsUtil {
    /**
     * Properties capped at 256 bytes, together with title and class, which isProperty256Limitation
     * checks separately; names are matched case-insensitively.
     */
    private static String[] RECOMMENDED_PROPERTY_NAMES = {
        DlnaCdsStore.CREATOR,
        DlnaCdsStore.ALBUM,
        DlnaCdsStore.GENRE,
        DlnaCdsStore.DATE,
        DlnaCdsStore.DURATION,
        DlnaCdsStore.RESOLUTION,
        "res@size",
        "@childCount",
        "upnp:channelName",
        "upnp:channelNr"
    };

    /**
     * Returned by toCdsItem whenever serialization fails, so callers get an empty string rather
     * than a truncated document.
     */
    static final String EMPTY_DATA = "";

    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: UpnpCdsUtil: ";

    private static final int MAXIMUM_PROPERTY_256_LENGTH = 256;
    private static final int MAXIMUM_ELEMENT_VALUE_LENGTH = 1024;

    /**
     * cdsMetadataMap must hold the class entry, and resMap maps a protocolInfo string (key) to a
     * resource URI (value). bgmResMap uses the same shape but is read only for image items and may
     * be null.
     */
    public static String toCdsItem(Map<String, String> cdsMetadataMap,
            Map<String, String> resMap, Map<String, String> bgmResMap) {
        // startDocument is never called, so the output begins directly with the DIDL-Lite element
        // and has no XML declaration. Prefixed names such as dc:title are written literally in the
        // empty namespace, which is why the xmlns declarations below are plain attributes.
        XmlSerializer writer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();

        String value;
        try {
            writer.setOutput(stringWriter);

            writer.startTag("", "DIDL-Lite");
            writer.attribute("", "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            writer.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            writer.attribute("", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            writer.attribute("", "xmlns:av", "urn:schemas-sony-com:av"); // XAV

            // The id, parentID and restricted attributes must be written immediately after this
            // startTag. XmlSerializer rejects attributes once text or a child tag has been
            // written, and the IllegalStateException would turn the whole result into EMPTY_DATA.
            writer.startTag("", "item");

            /* id */
            value = valueForDlnaCtt(DlnaCdsStore.ID, cdsMetadataMap.get(DlnaCdsStore.ID));
            if (value != null) {
                writer.attribute("", "id", value);
            }

            /* parentID */
            value = valueForDlnaCtt(DlnaCdsStore.PARENT_ID,
                    cdsMetadataMap.get(DlnaCdsStore.PARENT_ID));
            if (value != null) {
                writer.attribute("", "parentID", value);
            }

            /* restricted */
            value = valueForDlnaCtt(DlnaCdsStore.RESTRICTED,
                    cdsMetadataMap.get(DlnaCdsStore.RESTRICTED));
            if (value != null) {
                writer.attribute("", "restricted", value);
            }

            /* dc:title */
            value = valueForDlnaCtt(DlnaCdsStore.TITLE, cdsMetadataMap.get(DlnaCdsStore.TITLE));
            if (value != null) {
                writer.startTag("", "dc:title");
                writer.text(value);
                writer.endTag("", "dc:title");
            }

            /* dc:date */
            value = valueForDlnaCtt(DlnaCdsStore.DATE, cdsMetadataMap.get(DlnaCdsStore.DATE));
            if (value != null) {
                writer.startTag("", "dc:date");
                writer.text(value);
                writer.endTag("", "dc:date");
            }

            /* upnp:class */
            String cdsClass = cdsMetadataMap.get(DlnaCdsStore.CLASS);
            value = valueForDlnaCtt(DlnaCdsStore.CLASS, cdsClass);
            if (value != null) {
                writer.startTag("", "upnp:class");
                writer.text(value);
                writer.endTag("", "upnp:class");
            }

            // If the metadata has no class, cdsClass is null and startsWith throws
            // NullPointerException. The catch below then returns EMPTY_DATA, even though the class
            // element was simply skipped above.
            boolean isAudio = cdsClass.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
            boolean isImage = cdsClass.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);

            // Artist, album and album art are emitted only for audio items; other classes ignore
            // those keys.
            if (isAudio) {
                /* upnp:artist + dc:creator */
                value = valueForDlnaCtt(DlnaCdsStore.ARTIST, cdsMetadataMap.get(DlnaCdsStore.ARTIST));
                if (value != null) {
                    writer.startTag("", "upnp:artist");
                    writer.text(value);
                    writer.endTag("", "upnp:artist");
                    // The same filtered artist value is written twice, once as upnp:artist and
                    // once as dc:creator.
                    writer.startTag("", "dc:creator");
                    writer.text(value);
                    writer.endTag("", "dc:creator");
                }

                /* upnp:album */
                value = valueForDlnaCtt(DlnaCdsStore.ALBUM, cdsMetadataMap.get(DlnaCdsStore.ALBUM));
                if (value != null) {
                    writer.startTag("", "upnp:album");
                    writer.text(value);
                    writer.endTag("", "upnp:album");
                }

                /* upnp:albumArtURI */
                String albumArt = valueForDlnaCtt(DlnaCdsStore.ALBUM_ART,
                        cdsMetadataMap.get(DlnaCdsStore.ALBUM_ART));
                if (albumArt != null) {
                    writer.startTag("", "upnp:albumArtURI");
                    // profileID
                    value = valueForDlnaCtt(DlnaCdsStore.PROFILE_ID,
                            cdsMetadataMap.get(DlnaCdsStore.PROFILE_ID));
                    // The profileID and xmlns:dlna attributes go before writer.text, for the same
                    // attribute-ordering rule as on the item tag.
                    if (value != null) {
                        writer.attribute("", "dlna:profileID", value);
                    }
                    writer.attribute("", "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
                    writer.text(albumArt);
                    writer.endTag("", "upnp:albumArtURI");
                }
            }

            /* res */
            Iterator<Map.Entry<String, String>> iter = resMap.entrySet().iterator();
            // One res element per map entry, in the map's own iteration order. An entry whose URI
            // is empty, null or too long is skipped entirely, together with its protocolInfo.
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String res = valueForDlnaCtt(DlnaCdsStore.RES, entry.getValue());
                if (res != null) {
                    writer.startTag("", "res");
                    // protocolInfo
                    String pinfo = valueForDlnaCtt(
                            DlnaCdsStore.PROTOCOLINFO, entry.getKey());
                    if (pinfo != null) {
                        writer.attribute("", "protocolInfo", pinfo);
                    }
                    //duration
                    value = valueForDlnaCtt(DlnaCdsStore.DURATION,
                            cdsMetadataMap.get(DlnaCdsStore.DURATION));
                    // The item's single duration is attached to every res element, not only to the
                    // first.
                    if (value != null) {
                        writer.attribute("", "duration", value);
                    }

                    writer.text(res);
                    writer.endTag("", "res");
                }
            }

            // A non-null bgmResMap marks an image item as a slideshow. av:slideShow is written
            // even when the map is empty.
            if (isImage && bgmResMap != null) {
                /* [XAV Extension] av:slideShow */
                writer.startTag("", "av:slideShow");
                writer.text("1");
                writer.endTag("", "av:slideShow");

                // Background-music entries are written as given: unlike the other values, they do
                // not pass through valueForDlnaCtt, so no length limits or null filtering apply.
                Iterator<Map.Entry<String, String>> iterat = bgmResMap.entrySet().iterator();
                while (iterat.hasNext()) {
                    Map.Entry<String, String> entry = iterat.next();
                    /* [XAV Extension] av:bgmURI */
                    writer.startTag("", "av:bgmURI");
                    writer.attribute("", "av:protocolInfo", entry.getKey());
                    writer.text(entry.getValue());
                    writer.endTag("", "av:bgmURI");
                }
            }

            writer.endTag("", "item");
            writer.endTag("", "DIDL-Lite");
            writer.endDocument();
        } catch (NullPointerException e) {
            if (DEBUG) {
                Log.e(TAG, "NullPointerException is thrown.");
            }
            return EMPTY_DATA;
        } catch (IllegalArgumentException e) {
            // This also covers NumberFormatException, thrown by valueForDlnaCtt when a
            // multi-character restricted value is not an integer. For example, "yes" makes the
            // whole item EMPTY_DATA.
            if (DEBUG) {
                Log.e(TAG, "IllegalArgumentException is thrown.");
            }
            return EMPTY_DATA;
        } catch (IllegalStateException e) {
            if (DEBUG) {
                Log.e(TAG, "IllegalStateException is thrown.");
            }
            return EMPTY_DATA;
        } catch (IOException e) {
            if (DEBUG) {
                Log.e(TAG, "IOException is thrown.");
            }
            return EMPTY_DATA;
        }

        // Reached only when endDocument succeeded, so the string holds the complete document.
        String returnData = stringWriter.toString();
        return returnData;
    }

    /*
     * Returns the value adjusted to the DLNA length limits for the given
     * property, or null if the value has to be ignored.
     */
    static String valueForDlnaCtt(String property, String value) {
        // Null or empty property names and values always yield null, so callers just test for null
        // to skip an element or attribute.
        String retValue = null;
        if (property != null && property.length() > 0
            && value != null && value.length() > 0) {

            // Both the trigger and the cut count UTF-8 bytes. For example, a 300-char ASCII title
            // becomes 256 chars, and a 200-char title of 3-byte characters (600 bytes) becomes
            // 85 chars.
            if (isProperty256Limitation(property)
                    && truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH).length() < value.length()) {
                value = truncateUTF8(value, MAXIMUM_PROPERTY_256_LENGTH);

                if (DEBUG) {
                    Log.d(TAG, "DLNA [7.3.17.3], [7.3.17.4]"
                        + " truncate this property: " + property + " : " + value);
                }
            }

            // The limit applies to the XML-escaped UTF-8 form. Every char outside 32..126 and
            // every <, & or > expands to a numeric reference, so, for example, 200 chars that each
            // escape to "&#12354;" (8 bytes) give 1600 bytes and are dropped.
            if (getXmlEncodeByteLength(value) > MAXIMUM_ELEMENT_VALUE_LENGTH) {
                if (DEBUG) {
                    Log.d(TAG, "DLNA [7.3.17.1]"
                        + " Ignore this property: " + property + " : " + value);
                }
            } else {
                // Multi-digit restricted values collapse to one digit: "00" gives "0", "01" or
                // "17" gives "1". Single-char values pass through unchanged, and a non-numeric
                // value throws NumberFormatException to the caller.
                if (property.equalsIgnoreCase(DlnaCdsStore.RESTRICTED)) {
                    if (value.length() > 1) {
                        if (Integer.valueOf(value).intValue() == 0) {
                            value = "0";
                        } else {
                            value = "1";
                        }
                        if (DEBUG) {
                            Log.d(TAG,
                                "DLNA [7.3.17.2]"
                                        + " truncate this property: " + property + " : " + value);
                        }
                    }
                } else if (property.equalsIgnoreCase("upnp:channelNr")) {
                    // Channel numbers longer than 11 chars are discarded rather than truncated, so
                    // retValue becomes null.
                    if (value.length() > 11) {
                        if (DEBUG) {
                            Log.d(TAG,
                                "DLNA [7.3.17.2]"
                                        + " Ignore this property: " + property + " : " + value);
                        }
                        value = null;
                    }
                }
                retValue = value;
            }
        }
        return retValue;
    }

    /**
     * True for title, class and every name in RECOMMENDED_PROPERTY_NAMES, compared ignoring case;
     * those are the values valueForDlnaCtt cuts to 256 bytes.
     */
    private static boolean isProperty256Limitation(String property) {

        if (DlnaCdsStore.TITLE.equalsIgnoreCase(property)
                || DlnaCdsStore.CLASS.equalsIgnoreCase(property)) {
            return true;
        }

        for (String mRecommendedProperty : RECOMMENDED_PROPERTY_NAMES) {
            if (mRecommendedProperty.equalsIgnoreCase(property)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the string adding each char's UTF-8 width, and cuts before the first char that would
     * overflow maxBytes, so multi-byte characters are never split. Example with maxBytes 4 and
     * "aé€": a gives 1, é gives 3, € would give 6, so the result is "aé".
     */
    static String truncateUTF8(String s, int maxBytes) {
        int b = 0;
        int len = s.length();
        Loop: for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int more;
            if (c >= 0x0 && c <= 0x7F) {
                more = 1;
            } else if (c >= 0x80 && c <= 0x7FF) {
                more = 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < len
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                more = 4;
            } else if (Character.isLowSurrogate(c) && i > 0
                    && Character.isHighSurrogate(s.charAt(i - 1))) {
                more = 0;
            } else if (c >= 0x800 && c <= 0xFFFF) {
                more = 3;
            } else if (c >= 0x10000 && c <= 0x1FFFFF) {
                more = 4;
            } else if (c >= 0x200000 && c <= 0x3FFFFFF) {
                more = 5;
            } else {
                more = 6;
            }
            // Strings that fit entirely are returned as the same instance, untouched.
            if (b + more <= maxBytes) {
                b += more;
            } else {
                s = s.substring(0, i);
                break Loop;
            }
        }
        return s;
    }

    /**
     * Measures the escaped form, so this is the size the value would take as XML text. For
     * example, "a<b" becomes "a&#60;b", which is 7 bytes. An encoding failure is logged and
     * reported as length 0.
     */
    private static int getXmlEncodeByteLength(String value) {
        int len = 0;
        try {
            String tmpStr = protectSpecialCharacters(value);
            if (tmpStr != null) {
                len = tmpStr.getBytes("UTF-8").length;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UTF-8 is not supporetd:", e);
        }

        return len;
    }

    /**
     * Protects XML special characters.
     * 
     * @param originalUnprotectedString original string to protect, may be
     *            <code>null</code>
     * @return protected string if original string was not empty and contained
     *         special characters or the original string if original string was
     *         empty or did not contain any special characters or
     *         <code>null</code> if original string was <code>null</code>
     */
    static String protectSpecialCharacters(String originalUnprotectedString) {

        if (originalUnprotectedString == null) {
            originalUnprotectedString = null;

        } else {

            boolean anyCharactersProtected = false;

            StringBuffer stringBuffer = new StringBuffer();
            boolean controlCharacter;
            boolean unicodeButNotAscii;
            boolean characterWithSpecialMeaningInXML;

            // Each char is tested on its own, so a supplementary character's two surrogates become
            // two separate numeric references.
            for (int i = 0; i < originalUnprotectedString.length(); i++) {
                char ch = originalUnprotectedString.charAt(i);

                controlCharacter = ch < 32;
                unicodeButNotAscii = ch > 126;
                characterWithSpecialMeaningInXML =
                        ch == '<' || ch == '&' || ch == '>';

                if (characterWithSpecialMeaningInXML || unicodeButNotAscii
                        || controlCharacter) {
                    // The reference uses the decimal char code, e.g. '&' becomes "&#38;" and 'é'
                    // becomes "&#233;". Quotes and apostrophes are left as they are.
                    stringBuffer.append("&#" + (int)ch + ";");
                    anyCharactersProtected = true;
                } else {
                    stringBuffer.append(ch);
                }
            }

            // The buffer's copy is used only if something changed; otherwise the caller gets back
            // its own string.
            if (anyCharactersProtected) {
                originalUnprotectedString = stringBuffer.toString();
            }
        }

        return originalUnprotectedString;
    }
}
