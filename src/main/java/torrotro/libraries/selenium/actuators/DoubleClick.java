/*
 * Double-clicks the selected element through a Selenium Actions sequence on the session's driver.
 * When the event gives a timeout, it first waits for the element to become clickable; without one,
 * it looks the element up directly.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class DoubleClick extends SeleniumEventActuator {
    Integer timeout;

    public DoubleClick(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
        timeout = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        if (timeout != null) {
            waitForElementToBeClickable(driver, timeout);
        }
        WebElement element = getElement(driver, selectors);
        Actions actions = new Actions(driver);
        // perform builds and runs the double-click in a single call.
        actions.doubleClick(element).perform();
        return ActuationSummary.ok();
    }
}
