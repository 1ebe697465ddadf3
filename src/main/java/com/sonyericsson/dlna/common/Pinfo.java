/*
 * Parses a protocol-info string into exactly four colon-separated fields. It also reads named
 * KEY=VALUE parameters from the fourth field. getPinfo is the only way to build an instance from a
 * string, and it returns null instead of throwing when the input is not usable. The field array is
 * kept as split, and the accessors read from it on each call without caching.
 */
package com.sonyericsson.dlna.common;

/**
 * This class is holding information for the Protocol Info(Pinfo).
 */
public class Pinfo {

    public static final String SCHEME_VALUE_HTTP_GET = "http-get";

    public static final String CI_PARAM = "DLNA.ORG_CI";

    public static final String FLAGS_PARAM = "DLNA.ORG_FLAGS";

    public static final String OP_PARAM = "DLNA.ORG_OP";

    public static final String PN_PARAM = "DLNA.ORG_PN";
    
    public static final String SONY_PN_PARAM = "SONY.COM_PN";

    private static final int PARAM_KEY_INDEX = 0;

    private static final int PARAM_VALUE_INDEX = 1;

    private static final int PARAM_LENGTH = 2;

    /**
     * 1st field of Protocol Info.
     */
    public static final int FIELD_INDEX_1ST = 0;

    /**
     * 2nd field of Protocol Info.
     */
    public static final int FIELD_INDEX_2ND = 1;

    /**
     * 3rd field of Protocol Info.
     */
    public static final int FIELD_INDEX_3RD = 2;

    /**
     * 4th field of Protocol Info.
     */
    public static final int FIELD_INDEX_4TH = 3;

    /**
     * Number of fields of Protocol Info.
     */
    public static final int FIELD_LENGTH = 4;

    /**
     * A placeholder instance whose four fields are all null.
     */
    public static final Pinfo DUMMY_PINFO = new Pinfo(new String[4]);

    private String[] mFieldArray;

    /**
     * Any instance always holds exactly FIELD_LENGTH fields; null or a wrong count is rejected
     * with IllegalArgumentException.
     */
    private Pinfo(final String[] fieldArray) throws IllegalArgumentException {
        if (fieldArray == null) {
            throw new IllegalArgumentException();
        }

        if (fieldArray.length != FIELD_LENGTH) {
            throw new IllegalArgumentException();
        }

        mFieldArray = fieldArray;
    }

    /**
     * Construct an {@link Pinfo}.
     *
     * @param protocolInfo <protocolInfo> <colon> <network> <colon> <contentFormat>
     *                     <colon> <additonalInfo>
     *          e.g.
     *          mediaInfoBuilder.append(Pinfo.SCHEME_VALUE_HTTP_GET);<br>
     *          mediaInfoBuilder.append(':');<br>
     *          network contains "DLNA.ORG_CI"<br>
     *          mediaInfoBuilder.append("*");<br>
     *          mediaInfoBuilder.append(':');<br>
     *          content contains "DLNA.ORG_PN" or
     *          "DLNA.ORG_OP" : "DLNA.ORG_FLAGS" <br>
     *          mediaInfoBuilder.append(mimeType);<br>
     *          mediaInfoBuilder.append(':');<br>
     *          mediaInfoBuilder.append(DLNA.ORG_PN);<br>
     *          mediaInfoBuilder.append('=');<br>
     *          mediaInfoBuilder.append(param.first);<br>
     *          mediaInfoBuilder.append(";");<br>
     *          mediaInfoBuilder.append(DLNA.ORG_OP);<br>
     *          mediaInfoBuilder.append('=');<br>
     *          mediaInfoBuilder.append(param.first);<br>
     *          mediaInfoBuilder.append(";");<br>
     *          mediaInfoBuilder.append(DLNA.ORG_FLAGS);<br>
     *          mediaInfoBuilder.append('=');<br>
     *          mediaInfoBuilder.append(param.first);<br>
     *
     * @return PtotocolInfo instance. If construction of PtotocolInfo instance is failed,
     *         this function will return null.
     */
    public static Pinfo getPinfo(final String protocolInfo) {

        String[] fieldArray;
        Pinfo entry = null;

        try {
            // String.split drops trailing empty strings, so "http-get:*:image/jpeg:" yields three
            // fields and getPinfo returns null; a value that contains an extra colon gives five
            // fields and also returns null.
            fieldArray = protocolInfo.split(":");
            entry = new Pinfo(fieldArray);

        } catch (NullPointerException e) {
        } catch (IllegalArgumentException e) {
        }

        return entry;
    }

    /**
     * Retrieves a specified field value of the Protocol Info. For getting a
     * parameter of the 4th field, use
     * {@link Pinfo#get4thFieldParamValue(String)}.
     *
     * @param fieldIndex An index of the field which you want to get the value:
     *      {@link Pinfo#FIELD_INDEX_1ST}, {@link Pinfo#FIELD_INDEX_2ND},
     *      {@link Pinfo#FIELD_INDEX_3RD} or {@link Pinfo#FIELD_INDEX_4TH}.
     *
     * @return An String value for the specified field will be returned.
     * @throws IndexOutOfBoundsException The fieldIndex are thrown if
     *             the field index value was out of bounds(less than 0 or more than 3).
     */
    public String getFieldValue(final int fieldIndex) throws IndexOutOfBoundsException {

        // Valid indexes are 0 to 3, matching the FIELD_INDEX constants.
        if (fieldIndex < 0 || fieldIndex > 3) {
            throw new IndexOutOfBoundsException();
        }

        return mFieldArray[fieldIndex];
    }

    /**
     * Retrieves the specified parameter value from 4th field of Protocol Info,
     * whose parameters look like "KEY=VALUE;KEY=VALUE".
     *
     * @param paramKey Key of parameter, compared ignoring case.
     *
     * @return The value of the parameter, or null if "paramKey" was null or
     *         no matching parameter was found.
     */
    public String get4thFieldParamValue(final String paramKey) {

        if (paramKey == null) {
            return null;
        }

        String paramValue = null;
        String[] paramArray;
        String[] keyAndVal;


        // Parse params in the 4th section proto-info.
        paramArray = mFieldArray[FIELD_INDEX_4TH].split(";");

        // Parameters are separated by ";" and each must split on "=" into exactly two parts;
        // "KEY=", "KEY" and "A=b=c" are skipped because their part count is not two.
        for (int i = 0; i < paramArray.length; i++) {

            keyAndVal = paramArray[i].split("=");

            // Skip entries that are not a key=value pair.
            if (keyAndVal != null && (keyAndVal.length != PARAM_LENGTH)) {
                continue;
            }

            // The first key that matches, ignoring case, wins; for example
            // "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01" with key "dlna.org_op" returns "01".
            if (paramKey.equalsIgnoreCase(keyAndVal[PARAM_KEY_INDEX])) {
                paramValue = keyAndVal[PARAM_VALUE_INDEX];
                break;
            }
        }

        return paramValue;
    }
}
