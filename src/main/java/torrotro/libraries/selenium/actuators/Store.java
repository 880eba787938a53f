/*
 * Reads the visible text of the element matched by the selectors in a session and saves it as a
 * runtime value, under the event's "name" or "key" by default.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Store extends SeleniumEventActuator {

	private final String key;

	public Store(NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		this.key = Optional.ofNullable(data.get("name")).map(String::valueOf).orElse("key");
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RuntimeValuesManager runTimeValueManager = RuntimeValuesManager.getCurrent();
		// The name is itself evaluated for runtime values at actuation time, so a name built from
		// earlier values uses their current contents.
		String key = runTimeValueManager.evaluateRtvToString(this.key);

		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		WebElement element = getElement(driver, this.selectors);
		runTimeValueManager.setRuntimeValue(key, element.getText());

		return ActuationSummary.ok();
	}

}
