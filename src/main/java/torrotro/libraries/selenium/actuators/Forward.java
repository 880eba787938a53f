/*
 * Navigates the session's browser one step forward in its history and reports ok; it reads only
 * the session, and an unknown session makes SessionManager.getDriver throw a RuntimeException.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Forward extends SeleniumEventActuator {


    public Forward(NativeObject data) {
        session = getSession(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        driver.navigate().forward();
        return ActuationSummary.ok();

    }
}
