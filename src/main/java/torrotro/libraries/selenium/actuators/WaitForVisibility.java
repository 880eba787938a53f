/*
 * Waits until any of the event's selectors locates an element in a session, then records the
 * selector that matched through setUsedSelectorBy. Each selector gets its own condition object,
 * which checks presence with findElement, not visibility, and remembers whether its lookup
 * succeeded. ExpectedConditions.or polls them together, and the first one to return an element
 * ends the wait.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WaitForVisibility extends SeleniumEventActuator {

	private final Integer timeoutInMillis;

	public WaitForVisibility(NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		this.timeoutInMillis = getTimeout(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// NoSuchElementException is ignored, so a selector with no match yet just leads to another
		// poll instead of failing the wait.
		FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).ignoring(NoSuchElementException.class);
		if (timeoutInMillis != null) {
			wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
		}

		List<ExpectedConditionMemory> conditions = new ArrayList<>();
		for (String selector : selectors) {
			conditions.add(new ExpectedConditionMemory(getBy(selector)));
		}

		wait.until(ExpectedConditions.or(conditions.toArray(new ExpectedCondition[0])));
		// Remember which selector actually matched
		Optional<By> usedSelector = conditions.stream()
			.filter(ExpectedConditionMemory::found)
			.map(ExpectedConditionMemory::getSelector)
			.findAny();
		// Nothing is recorded when no condition has its flag set.
		usedSelector.ifPresent(this::setUsedSelectorBy);

		return ActuationSummary.ok();
	}

	/**
	 * A presence condition that remembers whether its lookup ever succeeded, so the caller can
	 * tell afterwards which selector matched.
	 */
	static class ExpectedConditionMemory implements ExpectedCondition<WebElement> {

		private final By selector;
		/**
		 * Set only after findElement returns; a failed lookup throws first and leaves the flag
		 * false.
		 */
		private boolean elementFound;

		public ExpectedConditionMemory(By selector) {
			this.selector = selector;
			this.elementFound = false;
		}

		public boolean found() {
			return elementFound;
		}

		public By getSelector() {
			return selector;
		}

		@Override
		public WebElement apply(WebDriver driver) {
			WebElement webElement = driver.findElement(this.selector);
			this.elementFound = true;
			return webElement;
		}

		@Override
		public String toString() {
			return "presence of element located by: " + this.getSelector().toString();
		}
	}

}
