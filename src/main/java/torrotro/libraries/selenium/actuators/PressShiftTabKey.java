/*
 * Sends Shift+Tab to the first element the selectors find in the named session, which moves
 * keyboard focus backwards from that element.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class PressShiftTabKey extends SeleniumEventActuator {
  public PressShiftTabKey(NativeObject data) {
    session = getSession(data);
    selectors = getSelectors(data);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    WebElement element = getElement(driver, selectors);
    // Both keys go in one sendKeys call, so the shift modifier is still held when Tab is typed.
    element.sendKeys(Keys.LEFT_SHIFT, Keys.TAB);
    return ActuationSummary.ok();
  }
}
