/*
 * Clicks the selected element, first waiting for it to become clickable when the event gives a
 * timeout.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Click extends SeleniumEventActuator {
    Integer timeout;

    public Click(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
        timeout = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // With no timeout, the element is looked up and clicked directly, without the extra
        // clickability wait.
        if (timeout != null) {
            waitForElementToBeClickable(driver, timeout);
        }
        getElement(driver, selectors).click();
        return ActuationSummary.ok();
    }
}
