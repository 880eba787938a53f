/*
 * TextAssertions: the modifiers of a text assertion (e.g. a Selenium assertText), as strings.
 *
 *  TextAssertions.Negate            - the assertion passes when the text does NOT match.
 *  TextAssertions.Regex             - the expected text is a regular expression matching the whole text.
 *  TextAssertions.Trim              - the actual text is trimmed first.
 *  TextAssertions.IgnoreWhiteSpace  - all white space is removed from the actual text first.
 *  TextAssertions.IgnoreCase        - case-insensitive comparison.
 *  TextAssertions.Contains          - the actual text contains the expected text.
 *
 * Pass them as an array, e.g. [TextAssertions.IgnoreCase, TextAssertions.Contains].
 */
var TextAssertions = {};
Packages.torrotro.assertions.TextAssertion.Modifier.values().forEach(function (modifier) {
    TextAssertions[modifier.name()] = String(modifier.name());
});
