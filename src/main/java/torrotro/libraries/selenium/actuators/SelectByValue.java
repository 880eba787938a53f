/*
 * Picks the option whose value attribute matches the configured value, in the first select element
 * the selectors find, using Selenium's Select helper.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.Select;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SelectByValue extends SeleniumEventActuator {
  private final String value;

  public SelectByValue(NativeObject data) {
    session = getSession(data);
    selectors = getSelectors(data);
    value = Optional.ofNullable(data.get("value")).map(String::valueOf).orElse("");
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    WebElement element = getElement(driver, selectors);
    new Select(element)
        .selectByValue(RuntimeValuesManager.getCurrent().evaluateRtvToString(value));
    return ActuationSummary.ok();
  }
}
