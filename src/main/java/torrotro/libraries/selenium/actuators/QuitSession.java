/*
 * Ends the named browser session through SessionManager and clears the session field.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class QuitSession extends SeleniumEventActuator {
  public QuitSession(NativeObject data) {
    session = getSession(data);
    // Screenshots are turned off because their session is being closed; the null session left
    // after actuate also makes takePicture return empty.
    setTakePicture(false);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    SessionManager.quitSession(session);
    session = null;
    return ActuationSummary.ok();
  }
}
