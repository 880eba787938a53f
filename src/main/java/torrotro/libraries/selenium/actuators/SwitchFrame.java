/*
 * Moves a session's driver into the frame element found by the selectors, or back to the top-level
 * document when any selector equals "Main Frame".
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SwitchFrame extends SeleniumEventActuator {

	public SwitchFrame(NativeObject data) {
		this.session = getSession(data);
		this.selectors = getSelectors(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);

		// The literal "Main Frame" wins over every other selector in the list, and no element
		// lookup is made in that case.
		if (this.selectors.stream().anyMatch(selector -> "Main Frame".equals(selector))) {
			driver.switchTo().defaultContent();
		} else {
			WebElement element = getElement(driver, this.selectors);
			driver.switchTo().frame(element);
		}

		return ActuationSummary.ok();
	}

}
