/*
 * Opens a remote browser session and stores its driver in SessionManager under the event's session
 * key, so later actuators can find it by that key. The browser comes from the event, or from the
 * run options when the event gives none. Browser-specific options add headless flags unless
 * sessions are shown. The driver then gets an implicit wait, loads the first URL that works from
 * the selectors and is maximized by default, and only after that is it registered.
 */
package torrotro.libraries.selenium.actuators;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariOptions;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.configs.SeleniumBrowserTypes;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class StartSession extends SeleniumEventActuator {

	/**
	 * Null when the constructor got no browser; actuate fills it from the run options, and later
	 * calls on the same instance keep that value.
	 */
	private SeleniumBrowserTypes browser;

	public StartSession(String browserType, NativeObject data) {
		super();
		this.session = getSession(data);
		this.selectors = getSelectors(data);
		// The strings "undefined" and "null" are treated like a missing value, so the browser is
		// resolved later from the run options.
		if ("undefined".equals(browserType) || "null".equals(browserType)) {
			browserType = null;
		}
		this.browser = browserType == null ? null : SeleniumBrowserTypes.getEnum(browserType);
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		// A session key that is already in use is reported as an error before any browser is
		// started.
		if (SessionManager.checkIfDriverExists(this.session)) {
			return ActuationSummary.error(new RuntimeException("Session key '" + this.session + "' already exists"));
		}
		if (this.browser == null) {
			this.browser = SeleniumBrowserTypes.getEnum(runOptions.get(Config.Keys.SELENIUM_BROWSER, String.class));
		}
		try {
			boolean showSession = runOptions.getOptional(Config.Keys.SHOW_SESSIONS, Boolean.class).orElse(false);
			AbstractDriverOptions<?> options;

			switch (browser) {
				case edge:
				case chrome:
					// Chrome and Edge share the Chromium option type, so one branch builds either
					// one and applies the same headless, sandbox and GPU flags.
					ChromiumOptions<? extends ChromiumOptions<?>> chromiumOptions = browser == SeleniumBrowserTypes.chrome ? new ChromeOptions() : new EdgeOptions();
					if (!showSession) {
						chromiumOptions.addArguments("--headless=new");
						chromiumOptions.addArguments("--no-sandbox");
						chromiumOptions.addArguments("--disable-gpu");
					}
					options = chromiumOptions;
					break;
					
				case firefox:
					FirefoxOptions firefoxOptions = new FirefoxOptions();
					if (!showSession) {
						firefoxOptions.addArguments("-headless");
					}
					options = firefoxOptions;
					break;
					
				case safari:
					SafariOptions safariOptions = new SafariOptions();
					if (!showSession) {
						Main.log.info("Safari does not support headless mode, switching to regular mode.");
					}
					options = safariOptions;
					break;
					
				default:
					return ActuationSummary.error(new RuntimeException("Browser type '" + browser + "' is not supported"));
			}

			// The server string is turned into a URI and then a URL; a URI that cannot become a
			// URL raises MalformedURLException, which is caught below.
			RemoteWebDriver driver = new RemoteWebDriver(URI.create(runOptions.get(Config.Keys.SELENIUM_SERVER, String.class)).toURL(),
				options
			);

			try {
				// With the option unset the wait is Duration.ofMillis(5000), applied to every
				// element lookup on this driver.
				Duration implicitWaitDuration = Duration.ofMillis(
					runOptions.getOptional(Config.Keys.SELENIUM_IMPLICIT_WAIT, Integer.class)
							.orElse(5000)
				);
				driver.manage().timeouts().implicitlyWait(implicitWaitDuration);

				openBrowserWindow(driver, selectors);
				if (runOptions.getOptional(Config.Keys.MAX_WINDOWS, Boolean.class).orElse(true)) {
					driver.manage().window().maximize();
				}
			} catch (RuntimeException e) {
				// If setup fails after the driver exists, the driver is quit before the error is
				// rethrown, so no browser keeps running without being registered.
				driver.quit();
				throw e;
			}
			SessionManager.setDriver(this.session, driver);
		} catch (MalformedURLException e) {
			return ActuationSummary.error(new RuntimeException(String.format(
				"Malformed URL '%s'",
				runOptions.get(Config.Keys.SELENIUM_SERVER, String.class)
			)));
		}
		return ActuationSummary.ok();
	}

	/**
	 * An empty selector list halts the run with BadRequest; otherwise each URL is evaluated for
	 * runtime values just before navigation.
	 */
	private void openBrowserWindow(RemoteWebDriver driver, List<String> selectors) {

		if (selectors.isEmpty()) {
			Main.log.error("No URLs supplied");
			Main.halt(ExitCode.BadRequest);
		}

		// Open the first URL that loads; failing ones are skipped, and if none loads the last failure is thrown
		WebDriverException lastException = null;
		for (String url : selectors) {
			try {
				driver.get(RuntimeValuesManager.getCurrent().evaluateRtvToString(url));
				return;
			} catch (WebDriverException e) {
				lastException = e;
			}
		}
		throw lastException;
	}
}
