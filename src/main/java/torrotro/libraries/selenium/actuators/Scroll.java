/*
 * Scrolls the page of the named session in one of five ways chosen by the "target" field: to the
 * top or bottom with window.scrollTo, by a wheel delta, from an origin, or until an element is in
 * view. The selectors pick the element. A selector equal to "viewport" makes the viewport the
 * origin instead.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Scroll extends SeleniumEventActuator {
  public enum Type {
    TOP,
    BOTTOM,
    TO_ELEMENT,
    BY_AMOUNT,
    FROM_ORIGIN
  }

  private final Type type;
  private final int deltaX;
  private final int deltaY;
  private final int offsetX;
  private final int offsetY;

  public Scroll(NativeObject data) {
    session = getSession(data);
    selectors = getSelectors(data);
    type =
        Optional.ofNullable(data.get("target")).map(t -> Type.valueOf((String) t)).orElse(Type.TOP);

    // Each number is read through its string form, and any absent field is 0.
    deltaX = Optional.ofNullable(data.get("deltaX")).map(String::valueOf).map(Integer::valueOf).orElse(0);

    deltaY = Optional.ofNullable(data.get("deltaY")).map(String::valueOf).map(Integer::valueOf).orElse(0);

    offsetX = Optional.ofNullable(data.get("offsetX")).map(String::valueOf).map(Integer::valueOf).orElse(0);

    offsetY = Optional.ofNullable(data.get("offsetY")).map(String::valueOf).map(Integer::valueOf).orElse(0);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    // Lookup is skipped when there are no selectors or one of them is "viewport", leaving element
    // null. Otherwise getElement throws if nothing matches, even for TOP and BOTTOM.
    WebElement element = (selectors.isEmpty() || selectors.stream().anyMatch(selector -> "viewport".equals(selector))) ? null : getElement(driver, selectors);
    switch (type) {
      case TOP:
        driver.executeScript("window.scrollTo(0, 0)");
        break;
      case BOTTOM:
        driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
        break;
      case BY_AMOUNT:
        new Actions(driver).scrollByAmount(deltaX, deltaY).perform();
        break;
      case FROM_ORIGIN:
        if (selectors.stream().anyMatch(selector -> "viewport".equals(selector))) {
          // The offsets place the wheel origin relative to the viewport here, or to the element
          // below, and deltaX and deltaY are scrolled from that point.
          new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(offsetX, offsetY), deltaX, deltaY).perform();
        } else {
          new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(element, offsetX, offsetY), deltaX, deltaY).perform();
        }
        break;
      case TO_ELEMENT:
        new Actions(driver).scrollToElement(element).perform();
        break;
    }
    return ActuationSummary.ok();
  }
}
