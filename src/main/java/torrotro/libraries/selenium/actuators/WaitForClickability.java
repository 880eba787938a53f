/*
 * Waits until an element can be clicked in a session and then reports success; the waiting is done
 * by the inherited waitForElementToBeClickable.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WaitForClickability extends SeleniumEventActuator {

	private final Integer timeoutInMillis;

	public WaitForClickability(NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		// Null when the event gives no timeout; it is passed to the helper unchanged.
		this.timeoutInMillis = getTimeout(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		waitForElementToBeClickable(driver, this.timeoutInMillis);
		return ActuationSummary.ok();
	}
}
