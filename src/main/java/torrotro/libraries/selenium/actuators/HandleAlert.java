/*
 * Waits for a browser alert in the named session and either accepts it, typing optional prompt
 * text first, or dismisses it. The script-facing constructor fills in defaults and delegates to
 * the explicit one. The prompt text is resolved against runtime values only when the step runs.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class HandleAlert extends SeleniumEventActuator {
  private final int timeoutMillis;
  private final AlertAction action;
  private final String promptText;

  public HandleAlert(NativeObject data) {
    // The action name is upper-cased before lookup, so "dismiss" maps to DISMISS. A missing action
    // means ACCEPT, and an unknown name makes valueOf throw IllegalArgumentException.
    this(
      getSession(data),
      Optional.ofNullable(data.get("action"))
          .map(a -> AlertAction.valueOf(String.valueOf(a).toUpperCase()))
          .orElse(AlertAction.ACCEPT),
      getTimeout(data),
      Optional.ofNullable(data.get("promptText")).map(String::valueOf).orElse(null));
  }

  public HandleAlert(String session, AlertAction action, int timeoutMillis, String promptText) {
    this.action = action;
    this.session = session;
    this.timeoutMillis = timeoutMillis;
    this.promptText = promptText;
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    // Blocks until an alert appears or timeoutMillis passes; on timeout WebDriverWait throws a
    // TimeoutException and nothing is clicked.
    Alert alert =
        new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
            .until(ExpectedConditions.alertIsPresent());
    if (action == AlertAction.ACCEPT) {
      // Prompt text is only sent on accept; a dismissed alert ignores it.
      if (promptText != null) {
        alert.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(promptText));
      }
      alert.accept();
    } else {
      alert.dismiss();
    }
    return ActuationSummary.ok();
  }

  public enum AlertAction {
    ACCEPT,
    DISMISS
  }
}
