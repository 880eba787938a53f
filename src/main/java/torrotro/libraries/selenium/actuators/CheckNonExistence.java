/*
 * Checks that every selected element is absent or hidden, polling every 200 ms. Selectors are
 * checked in order. The first one that stays visible past the wait, or that raises any other
 * exception, ends the check with a failure naming that selector.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class CheckNonExistence extends SeleniumEventActuator {

    private final Integer timeoutInMillis;

    public CheckNonExistence(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
        timeoutInMillis = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
        // Without a "timeout" value, FluentWait's own default timeout applies.
        if (timeoutInMillis != null) {
            wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
        }
        for (String selector : selectors) {
            try {
                // invisibilityOfElementLocated is also satisfied when nothing matches the locator,
                // so a missing element passes.
                wait.until(ExpectedConditions.invisibilityOfElementLocated(getBy(selector)));
            } catch (Exception e) {
                return ActuationSummary.fail(selector, e.getMessage());
            }
        }
        return ActuationSummary.ok();
    }
}
