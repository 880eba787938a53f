/*
 * Finds the selected element in the session's browser and clears its content, then reports ok; any
 * exception from the lookup or the clear propagates to the caller.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Clear extends SeleniumEventActuator {

    public Clear(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        getElement(driver, selectors).clear();
        return ActuationSummary.ok();

    }
}
