/*
 * Compares an element's content against an expected text that may contain runtime-value
 * placeholders. The constructor reads the session, selectors, the "text" template and the
 * assertion modifiers. actuate resolves the template and reads the element's "value" attribute, or
 * its visible text when that attribute is absent. It then checks that content with a TextAssertion
 * built from the modifiers.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class AssertText extends SeleniumEventActuator {

    Set<TextAssertion.Modifier> modifiers;
    String expectedValueTemplate; // Could include placeholders for runtime value

    public AssertText(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
        // A missing "text" becomes the empty string.
        expectedValueTemplate = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
        modifiers = evalModifiers(data);
    }

    private Set<TextAssertion.Modifier> evalModifiers(NativeObject data) {
        // Missing "modifiers" gives an empty set; each entry may already be a Modifier or be a
        // name matched ignoring case, and duplicates collapse in the set.
        NativeArray someModifiers = Optional.ofNullable(data.get("modifiers")).map(m -> (NativeArray) m).orElse(new NativeArray(0));
        return (Set<TextAssertion.Modifier>) someModifiers.stream().map(m -> {
            TextAssertion.Modifier res;
            if (m instanceof TextAssertion.Modifier) res = (TextAssertion.Modifier) m;
            else res = TextAssertion.Modifier.getEnumIgnoreCase(String.valueOf(m));

            return res;
        }).collect(Collectors.toSet());
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Resolved at each actuation rather than in the constructor, so runtime values stored by
        // earlier events are used.
        String expectedValue = RuntimeValuesManager.getCurrent().evaluateRtvToString(expectedValueTemplate);
        if (expectedValue == null) {
            if (expectedValueTemplate != null) {
                return ActuationSummary.error(new Exception(String.format("Expected value \"%s\" evaluated to null", expectedValueTemplate)));
            } else {
                return ActuationSummary.error(new Exception("Expected test assertion value cannot be null"));
            }
        }
        TextAssertion te = new TextAssertion(expectedValue, modifiers);
        // Form fields hold their content in "value"; elements without that attribute fall back to
        // their visible text.
        String valueAttr = element.getAttribute("value");
        String actualValue = (valueAttr == null) ? element.getText() : valueAttr;
        if (te.check(actualValue)) {
            return ActuationSummary.success();
        } else {
            // The failure carries both the expected and the actual string for the report.
            return ActuationSummary.fail(expectedValue, actualValue);
        }
    }
}
