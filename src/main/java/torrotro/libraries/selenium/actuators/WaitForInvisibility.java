/*
 * Waits for the element found by the selectors in a session to become invisible. It polls every
 * 200 ms, using the event's timeout or FluentWait's default when the event gives none.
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

public class WaitForInvisibility extends SeleniumEventActuator {

	private final Integer timeoutInMillis;

	public WaitForInvisibility(NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		this.timeoutInMillis = getTimeout(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
		if (this.timeoutInMillis != null) {
			wait = wait.withTimeout(Duration.ofMillis(this.timeoutInMillis));
		}
		// The element is looked up once before waiting, so that lookup must succeed first; the
		// wait then watches that same element and does not re-run the selectors.
		wait.until(ExpectedConditions.invisibilityOf(getElement(driver, this.selectors)));
		return ActuationSummary.ok();
	}

}
