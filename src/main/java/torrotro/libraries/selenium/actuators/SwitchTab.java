/*
 * Switches a session to the window at a zero-based index. It first polls every 200 ms until more
 * windows exist than that index. The timeout comes from the event, and FluentWait's own default
 * applies when the event gives none.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SwitchTab extends SeleniumEventActuator {

	private final int tabIndex;
	private final Integer timeoutInMillis;

	public SwitchTab(NativeObject data) {
		super();
		this.session = getSession(data);
		this.timeoutInMillis = getTimeout(data);
		// A numeric script value such as 1.0 is parsed as a double and truncated, e.g. "2.7"
		// becomes 2; a missing value gives 0.
		this.tabIndex = Optional.ofNullable(data.get("tabIndex")).map(String::valueOf).map(Double::parseDouble).map(Double::intValue).orElse(0);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
		if (this.timeoutInMillis != null) {
			wait = wait.withTimeout(Duration.ofMillis(this.timeoutInMillis));
		}
		Function windowCountCondition = numberOfWindowsMustBeAtLeast(this.tabIndex);
		wait.until(windowCountCondition);

		// The index follows the iteration order of the handle set, e.g. index 1 picks the second
		// handle returned.
		driver.switchTo().window((String) driver.getWindowHandles().toArray()[this.tabIndex]);
		return ActuationSummary.ok();
	}

	private static ExpectedCondition<Boolean> numberOfWindowsMustBeAtLeast(final int expectedNumberOfWindows) {
		return new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(final WebDriver driver) {
				try {
					// The comparison is strict, so index 1 needs at least two windows; driver
					// errors count as not yet met and polling continues.
					return driver.getWindowHandles().size() > expectedNumberOfWindows;
				} catch (final WebDriverException e) {
					return false;
				}
			}

			@Override
			public String toString() {
				return "number of open windows/tabs should be at least " + expectedNumberOfWindows;
			}
		};
	}

}
