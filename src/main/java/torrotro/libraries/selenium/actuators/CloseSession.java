/*
 * Closes the session's current window and attaches a picture of the session taken before closing,
 * while the window still exists.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

public class CloseSession extends SeleniumEventActuator {


    public CloseSession(NativeObject data) {
        super(false);
        session = getSession(data);
        setTakePicture(false);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        ActuationSummary ok = ActuationSummary.ok();
        takePicture().ifPresent(image -> ok.add(new LoggerArtifact("session before closing", image, "image/png")));
        boolean lastSession = SessionManager.closeSession(session);
        // When the last window was closed, SessionManager has dropped the driver, so the session
        // name is cleared here too.
        if (lastSession) {
            session = null;
        }
        return ok;
    }
}
