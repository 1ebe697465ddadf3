/*
 * Turns a comma-separated sort criteria string into an SQL-style sort order, mapping each signed
 * property to a column through the map from setPropertyMap. That map must be set before parse,
 * since propertyToColumnName reads it on each item. getSortOrder returns the result of the last
 * parse.
 */
package com.draratro.huey.dlna;

import java.util.Map;
import java.util.StringTokenizer;

class SortCriteriaParser {
    private static final String DELIMITOR = ",";
    private static final String DESC = " DESC";

    private String mSortOrder;
    private Map<String, String> mMap;
    private String mClass;

    public void parse(String sortCriteria) {
        if ((sortCriteria == null) || (sortCriteria.trim().length() == 0)) {
            mSortOrder =  null;
            return;
        }

        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(sortCriteria, DELIMITOR);
        String property;

        while (st.hasMoreTokens()) {
            property = st.nextToken();
            // substring(1) drops the leading sign, and properties missing from the map come back
            // null and are skipped.
            String s = propertyToColumnName(property.substring(1));

            if (s != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // The tokenizer keeps spaces, so an item like " -dc:date" has ' ' as its sign and
                // throws. Example: "+dc:title,-dc:date" with both mapped gives "title, date DESC".
                switch (property.charAt(0)) {
                case '+' :
                    sb.append(s); /* +s is ASC by default */
                    break;
                case '-' :
                    sb.append(s);
                    sb.append(DESC);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal sign: " + property.charAt(0));
                }
            }
        }
        // Null, not an empty string, when no property mapped.
        mSortOrder = sb.length() == 0 ? null : sb.toString();
    }

    public void setPropertyMap(Map<String, String> map) {
        mMap = map;
    }

    public void setUpnpClass(String upnpclass) {
        mClass = upnpclass;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    private String propertyToColumnName(String property) {
        // A lone sign such as "+" leaves an empty property and throws.
        if ((property != null) && (property.trim().length() != 0)) {
            return mMap.get(property);
        }
        throw new IllegalArgumentException("Unsupported or invalid sort criteria: " + property);
    }
}
