/*
 * Right-clicks the selected element by building a Selenium Actions sequence on the session's
 * driver and performing it, then reports ok. Unlike Click and DoubleClick it reads no timeout, so
 * the element is looked up without any clickability wait.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class ContextClick extends SeleniumEventActuator {

    public ContextClick(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement ele = getElement(driver, selectors);
        Actions actions = new Actions(driver);
        actions.contextClick(ele).perform();
        return ActuationSummary.ok();

    }
}
