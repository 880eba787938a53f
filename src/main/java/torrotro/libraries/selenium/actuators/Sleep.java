/*
 * Pauses the run for the timeout read from the event data, then reports success.
 */
package torrotro.libraries.selenium.actuators;

import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;

public class Sleep extends SeleniumEventActuator {

	private final int milliseconds;

	public Sleep(NativeObject data) {
		super();
		this.session = getSession(data);
		this.milliseconds = getTimeout(data);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		try {
			TimeUnit.MILLISECONDS.sleep(milliseconds);
		} catch (InterruptedException e) {
			// An interrupt ends the pause early and is reported as an error instead of a success.
			return ActuationSummary.error(e);
		}
		return ActuationSummary.ok();
	}

}
