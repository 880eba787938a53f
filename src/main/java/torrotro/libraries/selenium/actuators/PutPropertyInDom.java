/*
 * Runs a setAttribute script on every element the selectors match, for the attribute named by
 * "property". It first waits up to 15 seconds for the first match to be clickable. It then fetches
 * the full match list with the same selectors and logs each element with the attribute's current
 * value before running the script on it.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class PutPropertyInDom extends SeleniumEventActuator {
  private final String property;

  public PutPropertyInDom(NativeObject data) {
    session = getSession(data);
    // A missing "property" becomes the empty string.
    property = Optional.ofNullable(data.get("property")).map(String::valueOf).orElse("");
    selectors = getSelectors(data);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    // getElement runs before the wait starts, so an element absent at that moment throws at once
    // instead of being waited for.
    ExpectedCondition<WebElement> cond = ExpectedConditions.elementToBeClickable(getElement(driver, selectors));
    new WebDriverWait(driver, Duration.ofSeconds(15)).until(cond);
    List<WebElement> elements = getElements(driver, selectors);
    for (WebElement e : elements) {
      // The script receives the element, the attribute name and the value as arguments[0],
      // arguments[1] and arguments[2].
      String cmd = "arguments[0].setAttribute(arguments[1], arguments[2])";
      Main.log.info(String.format("Setting property %s.%s in DOM to %s.", e, property, e.getAttribute(property)));
      driver.executeScript(cmd, e, property, e.getAttribute(property));
    }
    return ActuationSummary.ok();
  }
}
