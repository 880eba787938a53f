/*
 * Base for the Selenium step actuators: subclasses fill session and selectors from the script's
 * NativeObject using the static readers here, then implement actuate. Shared helpers turn each
 * selector into a By, resolving runtime values and an optional "css::" or "xpath::" prefix.
 * Elements are looked up in selector order, and the selector that matched is remembered. After a
 * step, takePicture can capture a screenshot of the session, and toJson serializes the actuator's
 * bean properties.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.JSONPropertyIgnore;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SeleniumActuator;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public abstract class SeleniumEventActuator {
  /**
   * True with the no-argument constructor; QuitSession turns it off.
   */
  private boolean takePicture;
  protected String name;
  protected String session;
  protected List<String> selectors;
  /**
   * Set as a side effect of a successful lookup, so it holds the selector that actually matched,
   * not necessarily the first in the list.
   */
  protected String usedSelector;

  public SeleniumEventActuator(
      String name, String session, List<String> selectors, boolean takePicture) {
    this.name = name;
    this.takePicture = takePicture;
    this.session = session;
    // A null list becomes an empty list, so a lookup then fails with "No selector given" instead
    // of a NullPointerException.
    this.selectors = selectors != null ? selectors : List.of();
  }

  public SeleniumEventActuator() {
    // This constructor and the boolean one leave selectors null; subclasses that look up elements
    // assign it themselves.
    takePicture = true;
  }

  public SeleniumEventActuator(boolean takePicture) {
    this.takePicture = takePicture;
  }

  protected static Integer getTimeout(NativeObject data) {
    // Parsed through Double so a script number such as "1500.0" is accepted. The fraction is
    // truncated, so 2.9 becomes 2, and an absent timeout stays null.
    return Optional.ofNullable(data.get("timeout"))
        .map(String::valueOf)
        .map(Double::parseDouble)
        .map(Double::intValue)
        .orElse(null);
  }

  protected static String getSession(NativeObject data) {
    return Optional.ofNullable(data.get("session")).map(String::valueOf).orElse("");
  }

  protected List<String> getSelectors(NativeObject data) {
    // Each array entry is turned into a string. An absent key yields an empty mutable list, and
    // any value that is not a NativeArray fails the cast.
    return Optional.ofNullable(data.get("selectors"))
        .map(x -> Arrays.stream(((NativeArray) x).toArray()).map(String::valueOf).collect(Collectors.toList()))
        .orElse(new LinkedList<>());
  }

  public boolean getTakePicture() {
    return takePicture;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTakePicture(boolean takePicture) {
    this.takePicture = takePicture;
  }

  public String getSession() {
    return session;
  }

  public void setSession(String session) {
    this.session = session;
  }

  public List<String> getSelectors() {
    return selectors;
  }

  public void setSelectors(List<String> selectors) {
    this.selectors = selectors;
  }

  @JSONPropertyIgnore
  public Optional<String> getUsedSelector() {
    return Optional.ofNullable(usedSelector);
  }

  private void setUsedSelector(String usedSelector) {
    this.usedSelector = usedSelector;
  }

  public void setUsedSelectorBy(By by) {
    // Removes every "By." from Selenium's By text, so "By.cssSelector: #id" is stored as
    // "cssSelector: #id".
    setUsedSelector(by.toString().replaceAll("By\\.", ""));
  }

  public abstract ActuationSummary actuate(RunOptions runOptions);

  /**
   * The first selector that finds an element wins, and earlier failures are swallowed. If all
   * selectors fail, the last selector's exception is rethrown.
   */
  protected WebElement getElement(RemoteWebDriver driver, List<String> selectors) {
    WebDriverException lastException = null;
    for (String selector : selectors) {
      By by = getBy(selector);
      try {
        WebElement webElement = driver.findElement(by);
        setUsedSelectorBy(by);
        return webElement;
      } catch (WebDriverException webDriverException) {
        lastException = webDriverException;
      }
    }
    throw lastException != null ? lastException : new NoSuchElementException("No selector given");
  }

  /**
   * Unlike getElement, a miss never throws: the first non-empty match list is returned, or an
   * empty list when no selector matches.
   */
  protected List<WebElement> getElements(RemoteWebDriver driver, List<String> selectors) {
    for (String selector : selectors) {
      By by = getBy(selector);
      List<WebElement> webElements = driver.findElements(by);
      if (!webElements.isEmpty()) {
        setUsedSelectorBy(by);
        return webElements;
      }
    }
    return List.of();
  }

  protected void waitForElementToBeClickable(RemoteWebDriver driver, Integer timeout) {
    // Polls every 200 ms; when timeout is null, FluentWait's own default timeout applies.
    FluentWait<RemoteWebDriver> wait =
        new FluentWait<RemoteWebDriver>(driver).pollingEvery(Duration.ofMillis(200));
    if (timeout != null) {
      wait = wait.withTimeout(Duration.ofMillis(timeout));
    }
    // The element is located once before waiting, so only its clickability is polled, not its
    // appearance.
    ExpectedCondition<WebElement> webElementExpectedCondition =
        ExpectedConditions.elementToBeClickable(getElement(driver, selectors));
    wait.until(webElementExpectedCondition);
  }

  protected static By getBy(String identifier) {
    String runTimeIdentifier =
        RuntimeValuesManager.getCurrent().evaluateRtvToString(identifier);
    // The prefix test ignores case but the rest keeps its case: "CSS::#Main" gives
    // By.cssSelector("#Main"), while "xpath:://a" and a bare "//a" both give By.xpath("//a").
    String lowerIdentifier = runTimeIdentifier.toLowerCase();
    String cssPrefix = "css::";
    if (lowerIdentifier.startsWith(cssPrefix)) {
      runTimeIdentifier = runTimeIdentifier.substring(cssPrefix.length());
      return By.cssSelector(runTimeIdentifier);
    }
    String xpathPrefix = "xpath::";
    if (lowerIdentifier.startsWith(xpathPrefix)) {
      runTimeIdentifier = runTimeIdentifier.substring(xpathPrefix.length());
    }
    return By.xpath(runTimeIdentifier);
  }

  public Optional<byte[]> takePicture() {
    // Returns empty when pictures are disabled, the session is null, or switchToDialogIfPresent
    // reports true.
    if (takePicture && session != null) {
      RemoteWebDriver driver = SessionManager.getDriver(session);
      if (!SeleniumActuator.switchToDialogIfPresent(driver)) {
        byte[] res = driver.getScreenshotAs(OutputType.BYTES);
        return Optional.of(res);
      }
      return Optional.empty();
    }
    return Optional.empty();
  }

  public JSONObject toJson() {
    // Serializes through the public getters; getUsedSelector is left out by @JSONPropertyIgnore.
    return new JSONObject(this);
  }
}
