/*
 * Passes when the selected element cannot be obtained: a TimeoutException from getElement counts
 * as success. Finding the element reports a failure saying the field is editable. Any other
 * exception from the lookup propagates out of actuate.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class AssertNotEditable extends SeleniumEventActuator {

    public AssertNotEditable(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        try {
            getElement(driver, selectors);
        } catch (TimeoutException ex){
            return ActuationSummary.success();
        }
        return ActuationSummary.fail("Verification error[ field is editable ]");
    }
}
