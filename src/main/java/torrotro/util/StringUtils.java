package torrotro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import torrotro.ExitCode;
import torrotro.Main;

public class StringUtils {

    private static final float HYPHENATION_THRESHOLD = 0.5f;

    public static boolean nonBlank(String s) {
        if (s == null) {
            return false;
        }
        return !s.isBlank();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static String hyphenate(String src, int width, String newLine) {
        List<String> lines = hyphenate(src, width);

        return String.join(newLine, lines);
    }

    /**
     * Adds hyphens (-) to long strings so that each line in the result will not be longer then {width}.
     * @param src String to split
     * @param width maximum width in characters for a line
     * @return This string, split with hyphens to fit the desired width.
     */
    public static List<String> hyphenate(String src, int width) {
        // A source no longer than width is returned as one element, even if it contains newlines.
        if (src.length() <= width) {
            return List.of(src);
        }

        // start by the existing lines.
        List<String> initialList = List.of(src.split("\n"));

        return initialList.stream()
                .flatMap((line) -> hyphenateLine(line, width))
                .collect(Collectors.toList());
    }

    private static final Set<Character> hyphenatables = Set.of('-', '=', '!', ',', '/', ')', ']', '>', '*');

    /**
     * Hyphenates a single line (expects no newlines)
     * @param in String to split
     * @param width Desired size for each line.
     * @return Stream of line-width strings
     */
    private static Stream<String> hyphenateLine(String in, int width) {
        in = in.trim();

        if (in.length() <= width) {
            return Stream.of(in);
        }

        List<String> lines = new ArrayList<>();
        char[] chars = in.toCharArray();
        int curLineStart = 0;
        // With width 10, a break may fall no earlier than 5 characters into the line.
        int hyphenThreshold = (int) (width * HYPHENATION_THRESHOLD);

        // split the line to lines of width characters
        while (curLineStart < chars.length) {

            int breakPoint = curLineStart + width;
            if (breakPoint >= chars.length) {
                lines.add(new String(chars, curLineStart, chars.length - curLineStart).trim());
                // Pushes the start past the end so the loop ends after the last piece.
                curLineStart = Integer.MAX_VALUE;
                continue;
            }

            // we have more content than the allotted width:

            // character index in in which it's acceptable to hyphenate the string
            int hyphenPoint = curLineStart + hyphenThreshold;

            // in case we don't find a nice place to break, is the location in which breakPoint is going to end
            // we can break in any prior location so long as we are still within the threshold
            while (!Character.isWhitespace(chars[breakPoint])
                    && !hyphenatables.contains(chars[breakPoint])
                    && breakPoint > hyphenPoint) {
                // Searches back from the width limit for whitespace or a hyphenatable character,
                // stopping at the threshold.
                --breakPoint;
            }

            // This is also reached when the only break character sits exactly at the threshold;
            // the line is then hyphenated anyway.
            if (breakPoint == hyphenPoint) {
                // didn't find a good place to break, so we break in the default location and add a hyphen
                breakPoint = curLineStart + width - 1;
                // width - 1 characters plus the hyphen make exactly width. For width 10 starting
                // at 0, the line holds chars 0 to 8 and '-', and the next line starts at 9.
                StringBuilder sb = new StringBuilder();
                sb.append(chars, curLineStart, breakPoint - curLineStart);
                sb.append('-');
                lines.add(sb.toString().trim());
            } else {
                // The break character is left for the next line. A space there is removed by trim,
                // but a character such as ',' starts that line.
                lines.add(new String(chars, curLineStart, breakPoint - curLineStart).trim());
            }

            curLineStart = breakPoint;
        }

        return lines.stream();
    }

    /**
     * Converts a map to a string, in the format `{key: 'value', otherKey: 'otherValue'}`
     * @param map Map to convert
     * @return String that includes the map data.
     */
    public static String mapToString(Map<?, ?> map) {
        // Values are wrapped in single quotes without escaping, and entry order follows the map's
        // iteration order.
        return map.keySet().stream()
                .map(key -> key + ": '" + map.get(key) + "'")
                .collect(Collectors.joining(", ", "{", "}"));
    }

    /**
     * Converts a list of elements to a readable string
     * @param collection Collection of things to turn to string representation
     * @return Readable list of objects
     */
    public static String listToString(Collection<?> collection) {
        // String.valueOf prints null elements as "null".
        return collection
                .stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", ", "[", "]"));
    }


    /**
     * Sanitizes a string by replacing characters with their equivalent HTML
     * @param string String to sanitize
     * @param translateNewlines whether newlines become {@code <br/>} tags
     * @return The HTML-safe string
     */
    public static String htmlSanitize(String string, boolean translateNewlines) {
        StringBuilder escapedTxt = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char tmp = string.charAt(i);
            switch (tmp) {
                case '<':
                    escapedTxt.append("&lt;");
                    break;

                case '>':
                    escapedTxt.append("&gt;");
                    break;

                case '&':
                    escapedTxt.append("&amp;");
                    break;

                case '\n':
                    // With translation on, CRLF becomes two breaks: "<br/><br />".
                    escapedTxt.append(translateNewlines ? "<br/>" : "\n");
                    break;

                case '\r':
                    escapedTxt.append(translateNewlines ? "<br />" : "\r");
                    break;

                case '\t':
                    escapedTxt.append("&emsp;");
                    break;

                case '\b':
                    escapedTxt.append("&#9224;");
                    break;

                case '"':
                    escapedTxt.append("&quot;");
                    break;

                case '\'':
                    escapedTxt.append("&#x27;");
                    break;

                case '/':
                    escapedTxt.append("&#x2F;");
                    break;

                case ' ':
                    escapedTxt.append(tmp);
                    break;

                // Plain spaces were kept above. Any other whitespace not handled earlier, such as
                // a form feed, becomes &loz;.
                default:
                    if (Character.isWhitespace(tmp)) {
                        escapedTxt.append("&loz;");
                    } else {
                        escapedTxt.append(tmp);
                    }
            }
        }

        return escapedTxt.toString();
    }


    public static String cleanString(String string) {
        StringBuilder escapedTxt = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            String tmp = "" + string.charAt(i);
            // \w matches only ASCII letters, digits and underscore, so "a-b é" becomes "a_b__".
            // The output has one character per input char.
            if (!tmp.matches("\\w")) {
                escapedTxt.append("_");
            } else {
                escapedTxt.append(tmp);
            }
        }

        return escapedTxt.toString();
    }

    public static String removeHtml(String str) {
        if (str == null) {
            return null;
        }
        // &nbsp; is removed rather than turned into a space, so "a&nbsp;b" renders as "ab".
        Source htmlSource = new Source(str.replaceAll("&nbsp;", ""));
        Segment segment = new Segment(htmlSource, 0, htmlSource.length());
        Renderer htmlRender = new Renderer(segment).setNewLine("\n");
        return htmlRender.toString();
    }

    /**
     * Splits command to tokens, splits spaces but handles quotations: if one thing is quoted it needs to be unquoted.
     *
     * Examples:
     *
     * ```
     * abc xyz => [abc, xyz]
     * "abc xyz" => [abc xyz]
     * ```
     *
     * Matches:
     *
     * - "abc xy\"" => abc xy\"
     * - 'abc xy\'' => abc xy\'
     *
     * @param command command to tokenize
     * @return Array of command tokens
     */
    public static String[] splitCommandToTokens(String command) {
        final List<String> result = new ArrayList<>();
        StringBuilder currentArgument = new StringBuilder();


        boolean skip = false;
        char currentQuote = 'x';
        char[] commandChars = command.toCharArray();

        for (int i = 0; i < commandChars.length; i++) {
            char c = commandChars[i];
            // The remainder after this character is used to check that an opening quote has a
            // matching one later.
            String commandEnding = command.substring(i + 1);
            if (skip) {
                currentArgument.append(c);
                skip = false;
            } else if (c == '\\' && currentQuote != 'x') {
                skip = true;
                currentArgument.append(c);
            } else if (c == '"' && currentQuote != '\'') {
                // check if closing is inconsistent
                if (!commandEnding.contains("\"") && currentQuote == 'x') {
                    // An opening quote with no later quote of the same kind logs an error and
                    // calls Main.halt with ModelIntegrity.
                    Main.log.error(String.format("In cli command: \"%s\", missing closing %s (opening %s at %d).",
                            command, "\"", "\"", i));
                    Main.halt(ExitCode.ModelIntegrity);
                }
                if (currentQuote == 'x') {
                    currentQuote = '"';
                } else {
                    currentQuote = 'x';
                    // A closing quote ends the token even without a following space, so "a"b gives
                    // [a, b]. Empty quotes give no token.
                    addArgumentToList(result, currentArgument);
                }
            } else if (c == '\'' && currentQuote != '"') {
                // check if closing is inconsistent
                if (!commandEnding.contains("'") && currentQuote == 'x') {
                    Main.log.error(String.format("In cli command: \"%s\", missing closing %s (opening %s at %d).",
                            command, "'", "'", i));
                    Main.halt(ExitCode.ModelIntegrity);
                }
                if (currentQuote == 'x') {
                    currentQuote = '\'';
                } else {
                    currentQuote = 'x';
                    addArgumentToList(result, currentArgument);
                }
            } else if (c == ' ' && currentQuote == 'x') {
                addArgumentToList(result, currentArgument);
            } else {
                currentArgument.append(c);
            }
        }
        addArgumentToList(result, currentArgument);
        return result.toArray(String[]::new);
    }

    private static void addArgumentToList(List<String> result, StringBuilder currentArgument) {
        // Empty builders are skipped, which is why repeated separators and empty quotes add
        // nothing.
        if (currentArgument.length() > 0) {
            result.add(currentArgument.toString());
            currentArgument.setLength(0);
        }
    }

}
