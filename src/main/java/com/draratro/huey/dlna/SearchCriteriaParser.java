package com.draratro.huey.dlna;

import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

class SearchCriteriaParser {
    protected static final int MODE_TOSTRING = 0;
    protected static final int MODE_SELECTION = 1;
    protected static final int MODE_SELECTIONARGS = 2;

    private static final int TOKEN_INVALID = -1;

    private static final int TOKEN_WCHAR = 0;
    private static final int TOKEN_LPAREN = 1;
    private static final int TOKEN_RPAREN = 2;
    private static final int TOKEN_STRING = 3;
    private static final int TOKEN_DQUOTE = 4;
    private static final int TOKEN_BSLASH = 5;
    private static final int TOKEN_ASTERISK = 6;

    private static final int TOKEN_LOGOP_AND = 3000;
    private static final int TOKEN_LOGOP_OR = 3001;

    private static final int TOKEN_STRINGOP_CONTAINS = 2000;
    private static final int TOKEN_STRINGOP_NOTCONTAINS = 2001;
    private static final int TOKEN_STRINGOP_DERIVEDFROM = 2002;

    private static final int TOKEN_RELOP_EQ = 1000;
    private static final int TOKEN_RELOP_LT = 1001;
    private static final int TOKEN_RELOP_GT = 1002;
    private static final int TOKEN_RELOP_NE = 1003;
    private static final int TOKEN_RELOP_LE = 1004;
    private static final int TOKEN_RELOP_GE = 1005;

    private static final int TOKEN_EXISTSOP_EXISTS = 4000;

    private static final String DELIMITOR = " \\\"()\t\n\r\f\u000B" + '*';
    private int mDepth = 0;

    private Tree mTree = null;
    protected int sMode = MODE_TOSTRING;
    protected final LinkedList<String> sArgsList = new LinkedList<String>();

    private Map<String, String> mPropertyMap = null;
    private String mClass = null;

    private class OpTree extends BinTree<String, String> {
        public OpTree(int op, String property, String value) {
            super(op, property, value);
        }

        // "@refID exists true" becomes "0", "@refID exists false" becomes "1", any other @refID expression becomes "0"
        // "upnp:class derivedfrom <value>" becomes "1" if the value starts with mClass, "upnp:class exists true" becomes "1"
        // anything else becomes "0" (always false)
        private String specialPropertyExpression(String property) {
            String expression;
            if (property.equalsIgnoreCase("@refID")) {
                if (mOp == TOKEN_EXISTSOP_EXISTS) {
                    if (mRight.equalsIgnoreCase("true")) {
                        expression = FALSE;
                    } else {
                        expression = TRUE;
                    }
                } else {
                    expression = FALSE;
                }

            } else if (property.equalsIgnoreCase("upnp:class")) {
                if (mOp == TOKEN_STRINGOP_DERIVEDFROM) {
                    if (mClass == null) expression = FALSE;
                    else expression = mRight.startsWith(mClass)? TRUE: FALSE;
                } else if (mOp == TOKEN_EXISTSOP_EXISTS) {
                    expression = mRight.toString().equalsIgnoreCase("true")? TRUE: FALSE;
                } else {
                    expression = FALSE;
                }
            } else {
                expression = FALSE;
            }
            return expression;
        }

        private String specialIdExpression(String left) {
            String expression;
            switch (mOp) {
                case TOKEN_EXISTSOP_EXISTS:
                    expression = mRight.equalsIgnoreCase("true")? TRUE: FALSE;
                    break;
                case TOKEN_RELOP_EQ:
                    // Keeps only the number between '/' and ':' of the object id
                    expression = mRight.matches("^\\S+/(\\d+):\\S+$")?
                            mRight.replaceFirst("^\\S+/(\\d+):\\S+$", left + " = " + "$1"): FALSE;
                    break;
                default:
                    expression = FALSE;
                    break;
            }
            return expression;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            String left = mLeft.toString();
            if (mPropertyMap != null && mPropertyMap.containsKey(left)) {
                left = mPropertyMap.get(left);
                if (left == null) {
                    return specialPropertyExpression(mLeft.toLowerCase());
                } else if (mLeft.equalsIgnoreCase("@id")) {
                    // @id needs a special translation of the searched value
                    return specialIdExpression(left);
                }
            } else if (mClass != null) {
                return FALSE;   // All entries are blocked if the property is not allowed and mClass exists
            }

            sb.append(left);

            switch (mOp) {
                case TOKEN_RELOP_EQ:
                    sb.append(" = ");
                    break;
                case TOKEN_RELOP_LT:
                    sb.append(" < ");
                    break;
                case TOKEN_RELOP_GT:
                    sb.append(" > ");
                    break;
                case TOKEN_RELOP_NE:
                    sb.append(" != ");
                    break;
                case TOKEN_RELOP_LE:
                    sb.append(" <= ");
                    break;
                case TOKEN_RELOP_GE:
                    sb.append(" >= ");
                    break;
                case TOKEN_STRINGOP_CONTAINS:
                    sb.append(" LIKE ");
                    break;
                case TOKEN_STRINGOP_NOTCONTAINS:
                    sb.append(" NOT LIKE ");
                    break;
                case TOKEN_STRINGOP_DERIVEDFROM:
                    sb.append(" LIKE ");
                    break;
                case TOKEN_EXISTSOP_EXISTS:
                    break;
                default:
                    break;
            }

            if (mOp == TOKEN_EXISTSOP_EXISTS) {       // mRight is boolean string ("true" or "false")
                if ((mRight != null) && mRight.equalsIgnoreCase("true")) {
                    sb.append(" NOTNULL");
                } else {
                    sb.append(" ISNULL");
                }
            } else {
                switch (sMode) {
                    case MODE_SELECTION:
                        if (mLeft.equalsIgnoreCase("dc:date")) {        // Convert timestamp into seconds since Epoch for match operations
                            sb.append(convertTimeStringValue(mRight));
                        } else {
                            sb.append("?");
                        }
                        break;
                    case MODE_SELECTIONARGS:
                        if (!mLeft.equalsIgnoreCase("dc:date")) {   // dc:date becomes an expression, & shouldn't be put into ArgsList
                            sArgsList.add(convertStringValue(mOp, mLeft, mRight));
                        }
                        break;
                    case MODE_TOSTRING:
                        sb.append(convertStringValue(mOp, mLeft, mRight));
                        break;
                    default:
                        break;
                }
                switch (mOp) {
                    case TOKEN_STRINGOP_CONTAINS:
                    case TOKEN_STRINGOP_NOTCONTAINS:
                    case TOKEN_STRINGOP_DERIVEDFROM:
                        sb.append(" ESCAPE '\\'");
                        break;
                    default:
                        break;
                }
            }

            return sb.toString();
        }
    }

    private class LogOpTree extends BinTree<Tree, Tree> {
        public LogOpTree(int op, Tree left, Tree right) {
            super(op, left, right);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("(");
            sb.append(mLeft);
            sb.append(")");

            switch (mOp) {
                case TOKEN_LOGOP_AND:
                    sb.append(" AND ");
                    break;
                case TOKEN_LOGOP_OR:
                    sb.append(" OR ");
                    break;
                default:
                    sb.append(" UNKNOWN_OP ");
                    break;
            }

            sb.append("(");
            sb.append(mRight);
            sb.append(")");

            return sb.toString();
        }
    }

    private interface Tree {
        public int getOp();
        public Object getLeft();
        public Object getRight();
    }

    private static class BinTree<E1, E2> implements Tree {
        protected static final String TRUE = "1", FALSE = "0";

        protected int mOp;
        protected E1 mLeft;
        protected E2 mRight;

        public BinTree(int op, E1 left, E2 right) {
            mOp = op;
            mLeft = left;
            mRight = right;
        }

        public int getOp() { return mOp; }
        public E1 getLeft() { return mLeft; }
        public E2 getRight() { return mRight; }
    }

    //<CP_Filter_Name> <CP_Filter_Operator> <CP_Filter_Value> <CP_Search_Logical_Operator>
    //    <CP_Filter_Operator> ::= = | != | < | <= | > | >= | contains | doesNotContain | derivedfrom | exists
    //    <CP_Search_Logical_Operator> ::= and | or
    //    <CP_Filter_Name> ::= dc:title | upnp:artist | upnp:class | ... | @id | @refID
    //    <CP_Filter_Value> ::= A double quoted string | true or false | *
    //
    // Notes:
    // Filter names, operators and logical operators are case insensitive.

    private static class Token {
        private final String mName;
        private final int mType;

        public Token(String name, int type) {
            mName = name;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Token(" + mType + ", " + mName + ")";
        }
    }

    private String convertStringValue(int op, String property, String value) {
        if ((property != null) && property.equalsIgnoreCase("dc:date")) {   // Convert timestamp into seconds since Epoch for match operations
            value = convertTimeStringValue(value);
        } else if (isStringOp(op)) {
            String rval = "";
            if (op != TOKEN_STRINGOP_DERIVEDFROM) {
                rval += "%";
            }
            rval += value;
            rval += "%";
            value = rval;
        }
        return value;
    }

    private String convertTimeStringValue(String value) {
        if (value.matches(".*\\D.*")) {
            // Non-numeric values are converted to seconds since Epoch
            value = "strftime('%s', '" + value.replace("'", "''") + "')";
        }

        return value;
    }

    private static int getTokenType(String token) {
        int type;

        // token could be a wchar or string.
        if (token == null || token.length() == 0) type = TOKEN_INVALID;
        else {
            char t = token.charAt(0);
            switch (t) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                case 11:    // vertical tab
                    type = TOKEN_WCHAR;
                    break;
                case '\\':
                    type = TOKEN_BSLASH;
                    break;
                case '(':
                    type = TOKEN_LPAREN;
                    break;
                case ')':
                    type = TOKEN_RPAREN;
                    break;
                case '*':
                    type = TOKEN_ASTERISK;
                    break;
                case '"':
                    type = TOKEN_DQUOTE;
                    break;
                default:
                    type = getOpType(token);

                    // For all remaining cases, treat them as STRING
                    if (type < 0) type = TOKEN_STRING;
                    break;
            }
        }

        return type;
    }

    public void parse(String criteria) {
        StringTokenizer st = new StringTokenizer(criteria, DELIMITOR, true);

        synchronized (this) {
            mDepth = 0;
            mTree = parseSearchExp(getToken(st), st);
        }
    }

    //    <expR> <SearchExp> ::= <expR> | <expR> <CP_Search_Logical_Operator> <SearchExp>
    private Tree parseSearchExp(Token token, StringTokenizer st) {
        Tree rval;
        boolean grouped = false;
        int ttype = token.getType();

        switch (ttype) {
            case TOKEN_ASTERISK:  // 0 or more occurrence (case: *)
                return null;
            case TOKEN_LPAREN:    // TOKEN_LPAREN where TOKEN_STRING, TOKEN_DQOUTE is expected
                mDepth++;
                rval = parseSearchExp(getToken(st), st);
                grouped = true;
                break;
            default:
                rval = parseRelExp(token, st);
                break;
        }

        while (st.hasMoreElements()) {
            Token nt = getToken(st);
            ttype = nt.getType();

            switch (ttype) {
                case TOKEN_LOGOP_AND:
                    if (!grouped && rval.getOp() == TOKEN_LOGOP_OR) {   // AND binds tighter than OR
                        rval = new LogOpTree(TOKEN_LOGOP_OR,
                                (Tree)rval.getLeft(),
                                new LogOpTree(TOKEN_LOGOP_AND, (Tree)rval.getRight(), parseRelExp(getToken(st), st))
                                );
                    } else {
                        rval = new LogOpTree(TOKEN_LOGOP_AND,
                                rval,
                                parseRelExp(getToken(st), st)
                                );
                    }
                    grouped = false;
                    break;
                case TOKEN_LOGOP_OR:
                    rval = new LogOpTree(TOKEN_LOGOP_OR,
                            rval,
                            parseRelExp(getToken(st), st)
                            );
                    grouped = false;
                    break;
                case TOKEN_RPAREN:               // no more parsable field
                    --mDepth;
                    if (mDepth >= 0) return rval;
                    throw new IllegalArgumentException("Non matching right parenses");
                default:                        // Skip any other token
                    break;
            }
        }

        return rval;
    }

    //    <expR> <SearchExp> ::= <property> <CP_Filter_Operator> <CP_Filter_Value> | <p>
    private Tree parseRelExp(Token token, StringTokenizer st) {
        Tree rval = null;

        switch (token.getType()) {
            case TOKEN_ASTERISK:  // 0 or more occurence (case: *)
                return null;
            case TOKEN_LPAREN:    // TOKEN_LPAREN where TOKEN_STRING, TOKEN_DQOUTE is expected
                ++mDepth;
                rval = parseSearchExp(getToken(st), st);
                break;
            default:
                Token op = getToken(st);
                if (op.getType() < 0) throw new IllegalArgumentException("Illegal operator: " + op);

                if (isBinOp(op.getType())) {
                    Token dquote = getToken(st);
                    if (dquote.getType() != TOKEN_DQUOTE) {
                        throw new IllegalArgumentException("Double quote is required for quoted value");
                    }

                    String value = getEscapedQuote(st);
                    if (value == null) {
                        throw new IllegalArgumentException("Illegal escaped quote");
                    }
                    rval = new OpTree(op.getType(), token.getName(), value);
                } else if (op.getType() == TOKEN_EXISTSOP_EXISTS) {
                    Token bool = getToken(st);
                    if (bool.getType() != TOKEN_STRING
                            || (!bool.getName().equalsIgnoreCase("true")
                                    && !bool.getName().equalsIgnoreCase("false"))) {
                        throw new IllegalArgumentException("Bad boolean value: " + bool.getName());
                    }
                    rval = new OpTree(op.getType(), token.getName(), bool.getName());
                } else {
                    throw new IllegalArgumentException("Unsupported operator: " + op);
                }

                break;
        }

        return rval;
    }

    //  <CP_Filter_Operator> ::= = | != | < | <= | > | >= | contains | doesNotContain | derivedfrom | exists
    //  <CP_Search_Logical_Operator> ::= and | or
    private static int getOpType(String token) {
        // token must be one of the following:
        // <, <=, =, !=, >, >=, doesNotContain, contains, derivedfrom, exists
        // and, or

        int type = TOKEN_INVALID;

        // token is case-insensitive
        if (token != null) {
            switch (token.length()) {
                case 1:
                    char t = token.charAt(0);
                    switch (t) {
                        case '=':
                            type = TOKEN_RELOP_EQ;
                            break;
                        case '>':
                            type = TOKEN_RELOP_GT;
                            break;
                        case '<':
                            type = TOKEN_RELOP_LT;
                            break;
                        default:    // Previously set to -1
                            break;
                    }
                    break;
                case 2:
                    t = token.charAt(0);
                    switch(t) {
                        case '!':
                            if (token.equals("!="))
                                type = TOKEN_RELOP_NE;
                            break;
                        case '>':
                            if (token.equals(">="))
                                type = TOKEN_RELOP_GE;
                            break;
                        case '<':
                            if (token.equals("<="))
                                type = TOKEN_RELOP_LE;
                            break;
                        default:    // Previously set to -1
                            break;
                    }
                    if (token.equalsIgnoreCase("OR"))
                        type = TOKEN_LOGOP_OR;
                    break;
                case 3:
                    if (token.equalsIgnoreCase("AND"))
                        type = TOKEN_LOGOP_AND;
                    break;
                case 6:
                    if (token.equalsIgnoreCase("exists"))
                        type = TOKEN_EXISTSOP_EXISTS;
                    break;
                case 8:
                    if (token.equalsIgnoreCase("contains"))
                        type = TOKEN_STRINGOP_CONTAINS;
                    break;
                case 11:
                    if (token.equalsIgnoreCase("derivedfrom"))
                        type = TOKEN_STRINGOP_DERIVEDFROM;
                    break;
                default:
                    if (token.equalsIgnoreCase("doesNotContain"))
                        type = TOKEN_STRINGOP_NOTCONTAINS;
                    break;
            }
        }

        return type;
    }

    private static boolean isRelOp(int type) {
        return (type >= TOKEN_RELOP_EQ && type <= TOKEN_RELOP_GE);
    }

    private static boolean isStringOp(int type) {
        return (type >= TOKEN_STRINGOP_CONTAINS && type <= TOKEN_STRINGOP_DERIVEDFROM);
    }

    private static boolean isBinOp(int type) {
        return isRelOp(type) || isStringOp(type);
    }

    // Assumes a single '"' char has been consumed already
    private static String getEscapedQuote(StringTokenizer st) {
        StringBuilder sb = new StringBuilder();
        final String DELIMITORS = "%\"\\";
        String token;
        boolean prevToken = false;

        do {
            token = st.nextToken(DELIMITORS);

            int t = token.charAt(0);
            if (t == '"' && !prevToken) break;      // Stop at an unescaped double quote

            if (t == '%') {
                if (prevToken) {
                    // A backslash-escaped % replaces the backslash
                    sb.setCharAt(sb.length()-1, '%');
                    prevToken = false;
                    continue;
                }
                sb.append('\\');    // A bare % is escaped for LIKE
            }
            if (t == '\\' && !prevToken) {
                prevToken = true;
            } else {
                prevToken = false;
            }

            sb.append(token);
        } while (st.hasMoreTokens());
        return sb.toString();
    }

    private static Token getToken(StringTokenizer st) {
        String token;
        int type;

        do {
            if (st.hasMoreTokens()) {
                token = st.nextToken(DELIMITOR);
            } else {
                throw new IllegalArgumentException("Short search criteria");
            }

            type = getTokenType(token);
        } while (type == TOKEN_WCHAR); // skip wchars

        return new Token(token, type);
    }

    @Override
    public String toString() {
        synchronized(this) {      // Concurrent Modification
            if (mTree == null) {
                return "";
            }
            setMode(MODE_TOSTRING);
            return mTree.toString();
        }
    }

    private void setMode(int mode) {
        sMode = mode;
        sArgsList.clear();
    }

    public void setPropertyMap(Map<String, String> map) {
        mPropertyMap = map;
    }

    public void setUpnpClass(String upnpclass) {
        mClass = upnpclass;
    }

    public String getSelection() {
        synchronized(this) {      // Concurrent Modification
            if (mTree == null) {
                return "";
            }
            setMode(MODE_SELECTION);
            return mTree.toString();
        }
    }

    public String[] getSelectionArgs() {
        synchronized(this) {      // Concurrent Modification
            if (mTree == null) {
                return new String[0];
            }
            setMode(MODE_SELECTIONARGS);
            mTree.toString();   // fills sArgsList
            return sArgsList.toArray(new String[0]);
        }
    }

    private String findDerivedFromClass(Tree t) {
        String upnpclass = null;
        if (t != null) {
            switch (t.getOp()) {
            case TOKEN_STRINGOP_DERIVEDFROM:
                if (t.getLeft().toString().equalsIgnoreCase("upnp:class")) {
                    upnpclass = t.getRight().toString();
                }
                break;
            case TOKEN_LOGOP_AND:
                upnpclass = findDerivedFromClass((Tree) t.getLeft());
                if (upnpclass == null) upnpclass = findDerivedFromClass((Tree) t.getRight());
                break;
            default:
                break;
            }
        }
        return upnpclass;
    }

    //<CP_Filter_Names upnp:class
    //<CP_Filter_Operator> ::= derivedfrom
    //<CP_Search_Logical_Operator> ::= and
    public String getDerivedFromClass() {
        synchronized(this) {      // Concurrent Modification
            return findDerivedFromClass(mTree);
        }
    }
}
