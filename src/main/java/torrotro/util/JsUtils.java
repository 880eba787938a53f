package torrotro.util;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;

import org.mozilla.javascript.RhinoException;

public class JsUtils {

    public static boolean isJSException(Throwable ex) {
        // Walks the whole cause chain, so a Rhino or BPjs exception wrapped inside other
        // exceptions still counts.
        for (; ex != null; ex = ex.getCause()) {
            if (ex instanceof RhinoException || ex instanceof BPjsException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a quoted JS string, correctly escaping internal quotes and polishing newlines.
     * @param string - string to quote
     * @return a quoted string, or "undefined" if the input is null.
     */
    public static String quotedJsString(String string) {
        if (string == null) return "undefined";
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again: a"b\ becomes "a\"b\\". Each CR or LF becomes one space, so
        // CRLF gives two spaces.
        String cleanString = string.replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("[\n\r]", " ");
        return ("\"" + cleanString + "\"");
    }

    /**
     * Replaces all characters in strings with spaces.
     * <p/>
     * Used for simple parsing, by removing content within strings from the parsed code itself.
     * @param source Array of characters, modified in place.
     * @return Array of character with all string content spaces. Note that the returned array is the source array.
     */
    public static char[] blankStrings(char[] source) {
        boolean inStr = false;
        char curStringDelim = 'x';
        boolean escaped = false;
        for (int idx = 0; idx < source.length; idx++) {
            char curChar = source[idx];
            if (inStr) {
                if (curChar == curStringDelim) {
                    // Found a string delimiter; it closes the string unless escaped.
                    if (!escaped) {
                        inStr = false;
                    }

                } else {
                    // Delimiters stay in place and only the contents are blanked, which keeps
                    // every index aligned with the original source.
                    source[idx] = ' ';
                }
                // A backslash escapes the next character only when it is not itself escaped, so in
                // \\" the quote still closes the string.
                escaped = !escaped && curChar == '\\';
            } else {
                switch (curChar) {
                    case '"':
                        curStringDelim = '"';
                        inStr = true;
                        break;

                    case '\'':
                        curStringDelim = '\'';
                        inStr = true;
                        break;

                    case '`':
                        curStringDelim = '`';
                        inStr = true;
                        break;
                }
            }
        }

        return source;
    }

    /**
     * Replaces all EOL comment characters with space.
     * Comments begin with "//" and end with a newline (or characters coming after are ignored)
     * @param source Array of characters.
     * @return The same array of characters.
     */
    public static char[] blankEolComments(char[] source) {
        boolean inComment = false;
        for (int idx = 0; idx < source.length; idx++) {
            char curChar = source[idx];

            if (inComment) {
                if (curChar == '\n') {
                    inComment = false;
                } else {
                    source[idx] = ' ';
                }
            } else if (curChar == '/' && idx > 0 && source[idx - 1] == '/') {
                inComment = true;
            }
        }

        return source;
    }

    /**
     * Replaces all block comments with whitespaces, keeping newlines.
     * <p/>
     * A block comment starts with ("/*") and ends with ("*&#47;").
     * @param source Array of characters, modified in place.
     * @return The same array of characters.
     */
    public static char[] blankBlockComments(char[] source) {
        boolean inComment = false;
        for (int idx = 0; idx < source.length; idx++) {
            char curChar = source[idx];

            if (inComment) {
                if (curChar == '/' && idx > 0 && source[idx - 1] == '*') {
                    inComment = false;
                } else if (source[idx] != '\n') {
                    if (source[idx] != '*' || idx == source.length - 1 || source[idx + 1] != '/') {
                        source[idx] = ' ';
                    }
                }
            } else if (curChar == '*' && idx > 0 && source[idx - 1] == '/') {
                inComment = true;
            }
        }
        return source;
    }

    /**
     * Replaces all non-code content with whitespace characters, in-place.
     * <p/>
     * The function removes any non-code content, namely:
     * <ul>
     * <li> String literals</li>
     * <li> EOL comments ("//...") </li>
     * <li> Block comments ("/*...*&#47;") </li>
     * </ul>
     * Thus, the returned character array won't contain any of these, but positions still match the original code.
     * Hence, it can be used to parse the code with regular expressions.
     */
    public static char[] blankNonCode(char[] source) {
        return blankBlockComments(blankEolComments(blankStrings(source)));
    }
}
