/*
 * Types text into the element found by the selectors in a session, optionally clearing its content
 * first. The text defaults to empty and is evaluated for runtime values only when actuated, so
 * values set by earlier steps are used.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.apache.commons.exec.OS;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WriteText extends SeleniumEventActuator {

	private final String text;
	private final boolean clearBeforeWrite;

	public WriteText(NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		this.text = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
		// The value is cast straight to boolean, so the event must give a boolean here; a missing
		// value means false.
		this.clearBeforeWrite = Optional.ofNullable(data.get("clearBeforeWrite")).map(clear -> (boolean) clear).orElse(false);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		WebElement element = getElement(driver, this.selectors);
		if (this.clearBeforeWrite) {
			// Select all and delete, using the platform's modifier key
			if (OS.isFamilyMac()) {
				element.sendKeys(Keys.chord(Keys.COMMAND, "a", Keys.DELETE));
			} else {
				element.sendKeys(Keys.chord(Keys.CONTROL, "a", Keys.DELETE));
			}
		}
		// Without the clear step the typed text is added to whatever the field already holds.
		element.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(this.text));

		return ActuationSummary.ok();
	}

}
