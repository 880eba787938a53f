/*
 * Checks JsUtils: Rhino evaluates the output of quotedJsString back to the original text, and
 * blankStrings turns literal contents into spaces while keeping length, delimiters and escaped
 * quotes, so "a\"b" becomes "  " ".
 */
package torrotro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

class JsUtilsTest {

	@Test
	void quotedStringsReadBackAsTheirTextAndEscapedQuotesStayInTheirString() {
		String text = "C:\\temp\\ says \\\"hi\\";
		try (Context cx = Context.enter()) {
			assertEquals(text, cx.evaluateString(cx.initStandardObjects(), JsUtils.quotedJsString(text), "", 1, null));
		}
		assertEquals("f(\"  \" \", '  ' '); g()", new String(JsUtils.blankStrings("f(\"a\\\"b\", 'c\\'d'); g()".toCharArray())));
	}
}
