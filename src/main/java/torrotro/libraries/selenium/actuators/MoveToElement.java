/*
 * Hovers the pointer over the first element the configured selectors find in the named session,
 * using a Selenium Actions chain that is built and performed within one actuation.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class MoveToElement extends SeleniumEventActuator {
  public MoveToElement(NativeObject data) {
    session = getSession(data);
    selectors = getSelectors(data);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    Actions actions = new Actions(driver);
    // getElement tries the selectors in order and throws if none matches, so no move is attempted
    // then.
    WebElement target = getElement(driver, selectors);
    actions.moveToElement(target).perform();
    return ActuationSummary.ok();
  }
}
