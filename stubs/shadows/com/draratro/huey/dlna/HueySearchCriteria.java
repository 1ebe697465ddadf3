/*
 * Stand-in part: evaluates UPnP ContentDirectory search criteria for the huey stand-in's media
 * servers (HueyCds). Grammar: "*", or relational expressions "prop op \"value\"" (op: =, !=, <,
 * <=, >, >=, contains, doesNotContain, derivedfrom, startsWith) and "prop exists true|false",
 * joined by "and" / "or" ("and" binds tighter) with parentheses. String comparisons ignore case.
 */
package com.draratro.huey.dlna;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * parse turns the criteria into a tree of matchers by recursive descent over the token list. or()
 * calls and(), and() calls primary(), and each recurses on its right side, so chains group from
 * the right, and a parenthesis sends primary() back to or(). matches then walks that tree against
 * one item's property map; a missing property matches only != and doesNotContain. A null, blank or
 * "*" criterion matches everything, while leftover tokens or a malformed expression throw
 * IllegalArgumentException.
 */
@DoNotInstrument
abstract class HueySearchCriteria {
    abstract boolean matches(Map<String, String> props);

    static HueySearchCriteria parse(String criteria) {
        if (criteria == null || criteria.trim().equals("*") || criteria.trim().length() == 0) {
            return new HueySearchCriteria() {
                @Override
                boolean matches(Map<String, String> props) {
                    return true;
                }
            };
        }
        Parser p = new Parser(tokens(criteria));
        HueySearchCriteria c = p.or();
        if (p.pos != p.tokens.size()) {
            throw new IllegalArgumentException("unexpected " + p.tokens.get(p.pos));
        }
        return c;
    }

    private static List<String> tokens(String s) {
        List<String> l = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                l.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                i++;
                l.add(sb.toString());
            } else {
                int b = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '('
                        && s.charAt(i) != ')' && s.charAt(i) != '"') {
                    i++;
                }
                l.add(s.substring(b, i));
            }
        }
        return l;
    }

    private static final class Parser {
        final List<String> tokens;
        int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("criteria ends too early");
            }
            return tokens.get(pos++);
        }

        boolean peek(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        HueySearchCriteria or() {
            final HueySearchCriteria a = and();
            if (peek("or")) {
                pos++;
                final HueySearchCriteria b = or();
                return new HueySearchCriteria() {
                    @Override
                    boolean matches(Map<String, String> props) {
                        return a.matches(props) || b.matches(props);
                    }
                };
            }
            return a;
        }

        HueySearchCriteria and() {
            final HueySearchCriteria a = primary();
            if (peek("and")) {
                pos++;
                final HueySearchCriteria b = and();
                return new HueySearchCriteria() {
                    @Override
                    boolean matches(Map<String, String> props) {
                        return a.matches(props) && b.matches(props);
                    }
                };
            }
            return a;
        }

        HueySearchCriteria primary() {
            if (peek("(")) {
                pos++;
                HueySearchCriteria c = or();
                if (!next().equals(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return c;
            }
            final String prop = next();
            final String op = next();
            final String raw = next();
            if (op.equalsIgnoreCase("exists")) {
                final boolean want = raw.equalsIgnoreCase("true");
                if (!want && !raw.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("exists needs true or false");
                }
                return new HueySearchCriteria() {
                    @Override
                    boolean matches(Map<String, String> props) {
                        return props.containsKey(prop) == want;
                    }
                };
            }
            if (!raw.startsWith("\"")) {
                throw new IllegalArgumentException("value must be quoted: " + raw);
            }
            final String value = raw.substring(1).toLowerCase(Locale.ROOT);
            final String o = op.toLowerCase(Locale.ROOT);
            if (!(o.equals("=") || o.equals("!=") || o.equals("<") || o.equals("<=") || o.equals(">")
                    || o.equals(">=") || o.equals("contains") || o.equals("doesnotcontain")
                    || o.equals("derivedfrom") || o.equals("startswith"))) {
                throw new IllegalArgumentException("unknown operator " + op);
            }
            return new HueySearchCriteria() {
                @Override
                boolean matches(Map<String, String> props) {
                    String v = props.get(prop);
                    if (v == null) {
                        return o.equals("!=") || o.equals("doesnotcontain");
                    }
                    v = v.toLowerCase(Locale.ROOT);
                    switch (o) {
                    case "=": return v.equals(value);
                    case "!=": return !v.equals(value);
                    case "<": return v.compareTo(value) < 0;
                    case "<=": return v.compareTo(value) <= 0;
                    case ">": return v.compareTo(value) > 0;
                    case ">=": return v.compareTo(value) >= 0;
                    case "contains": return v.contains(value);
                    case "doesnotcontain": return !v.contains(value);
                    case "startswith": return v.startsWith(value);
                    default: return v.equals(value) || v.startsWith(value + ".");
                    }
                }
            };
        }
    }
}
