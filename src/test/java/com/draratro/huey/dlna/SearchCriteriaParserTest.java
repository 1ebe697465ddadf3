package com.draratro.huey.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How the phone's media server turns a control point's search criteria into its query. */
public class SearchCriteriaParserTest {

    /** A parenthesised OR stays one operand of the AND that follows it. */
    @Test
    public void parenthesesGroupTheirOperands() {
        SearchCriteriaParser parser = new SearchCriteriaParser();
        parser.parse("(dc:title = \"a\" or dc:title = \"b\") and upnp:artist = \"c\"");
        assertEquals("((dc:title = ?) OR (dc:title = ?)) AND (upnp:artist = ?)",
                parser.getSelection());
        assertArrayEquals(new String[] { "a", "b", "c" }, parser.getSelectionArgs());
    }

    /** An escaped character in a quoted value ends with its closing quote. */
    @Test
    public void anEscapedCharacterKeepsTheClosingQuote() {
        SearchCriteriaParser parser = new SearchCriteriaParser();
        parser.parse("dc:title contains \"100\\%\" and upnp:artist = \"x\"");
        assertEquals(2, parser.getSelectionArgs().length);
        assertEquals("x", parser.getSelectionArgs()[1]);
    }
}
