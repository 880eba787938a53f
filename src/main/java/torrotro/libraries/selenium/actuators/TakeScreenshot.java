/*
 * Captures a PNG screenshot of a session's current page and attaches it to a successful summary as
 * an artifact labelled with the session key.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

@SuppressWarnings("removal")
public class TakeScreenshot extends SeleniumEventActuator {

	public TakeScreenshot(NativeObject data) {
		this.session = getSession(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(this.session);
		// The image is taken as raw bytes in memory and handed straight to the artifact.
		byte[] src = driver.getScreenshotAs(OutputType.BYTES);
		ActuationSummary record = ActuationSummary.ok();
		record.add(new LoggerArtifact("Session " + this.session, src, "image/png"));

		return record;
	}
}
