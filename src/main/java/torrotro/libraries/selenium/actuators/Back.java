/*
 * Navigates the session's browser one step back in its history and reports ok; it reads only the
 * session, and an unknown session makes getDriver throw.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Back extends SeleniumEventActuator {

    public Back(NativeObject data) {
        session = getSession(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        driver.navigate().back();
        return ActuationSummary.ok();

    }
}
