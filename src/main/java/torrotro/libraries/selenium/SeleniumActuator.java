/*
 * Turns Selenium-library events from a behavioral program into browser actions and reports each
 * outcome as an ActuationSummary. actuate reads the event's "type" field and may sleep for the
 * configured action delay. It then builds the matching SeleniumEventActuator through getActuator
 * and runs it with the run options. It adds the selector used and an after-action screenshot to
 * the result. Selenium failures become summaries rather than exceptions: a session that cannot be
 * created becomes an error that names the configured server, and other WebDriver errors carry a
 * screenshot and the full error text. Drivers are held in SessionManager, which clean empties.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.actuators.AssertNotEditable;
import torrotro.libraries.selenium.actuators.AssertText;
import torrotro.libraries.selenium.actuators.Back;
import torrotro.libraries.selenium.actuators.CheckNonExistence;
import torrotro.libraries.selenium.actuators.Clear;
import torrotro.libraries.selenium.actuators.Click;
import torrotro.libraries.selenium.actuators.CloseSession;
import torrotro.libraries.selenium.actuators.ContextClick;
import torrotro.libraries.selenium.actuators.DoubleClick;
import torrotro.libraries.selenium.actuators.FileUpload;
import torrotro.libraries.selenium.actuators.Forward;
import torrotro.libraries.selenium.actuators.HandleAlert;
import torrotro.libraries.selenium.actuators.MoveToElement;
import torrotro.libraries.selenium.actuators.PressShiftTabKey;
import torrotro.libraries.selenium.actuators.PutPropertyInDom;
import torrotro.libraries.selenium.actuators.QuitSession;
import torrotro.libraries.selenium.actuators.Refresh;
import torrotro.libraries.selenium.actuators.RunCode;
import torrotro.libraries.selenium.actuators.Scroll;
import torrotro.libraries.selenium.actuators.SelectByValue;
import torrotro.libraries.selenium.actuators.SelectByVisibleText;
import torrotro.libraries.selenium.actuators.SeleniumEventActuator;
import torrotro.libraries.selenium.actuators.Sleep;
import torrotro.libraries.selenium.actuators.StartSession;
import torrotro.libraries.selenium.actuators.Store;
import torrotro.libraries.selenium.actuators.SwitchFrame;
import torrotro.libraries.selenium.actuators.SwitchTab;
import torrotro.libraries.selenium.actuators.TakeScreenshot;
import torrotro.libraries.selenium.actuators.WaitForClickability;
import torrotro.libraries.selenium.actuators.WaitForInvisibility;
import torrotro.libraries.selenium.actuators.WaitForVisibility;
import torrotro.libraries.selenium.actuators.WriteText;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;

public class SeleniumActuator implements Actuator {

    /**
     * Run options passed to each event actuator, and also read here for the server address and the
     * browser name.
     */
    private final RunOptions config;
    /**
     * Pause applied before each action other than StartSession, and empty when ACTION_DELAY is not
     * configured; for example ACTION_DELAY 500 gives a 500 ms Duration, so every Click or
     * WriteText is preceded by a half-second sleep.
     */
    private final Optional<Duration> defaultDelay;

    public SeleniumActuator(RunOptions config) {
        this.config = config;
        // The option is looked up twice, once to test for it and once to read it, with the same
        // key and type.
        if (config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).isPresent()) {
            Integer delayInMs = config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).get();
            Main.log.fine(String.format("Adding implicit wait of %,d milliseconds before each Selenium action", delayInMs));
            defaultDelay = Optional.of(Duration.of(delayInMs, ChronoUnit.MILLIS));
        } else {
            defaultDelay = Optional.empty();
        }
    }

    /**
     * Returns empty for events whose library name is not Selenium, otherwise a summary for
     * success, assertion failure or WebDriver error; an unknown "type" makes getActuator throw
     * IllegalArgumentException, which is not caught here and leaves this method.
     */
    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (SeleniumLibrary.isSeleniumEvent(event)) {
            // Declared before the try so the WebDriverException handler can read the actuator's
            // session and selector.
            SeleniumEventActuator eventActuator = null;
            try {
                // Event data must be a Rhino NativeObject; a missing "type" becomes the empty
                // string, which matches no case in getActuator.
                NativeObject data = (NativeObject) event.getData();
                String type = Optional.ofNullable(data.get("type")).map(String::valueOf).orElse("");
                // The delay is skipped for StartSession events only; if the sleep is interrupted,
                // that is logged and the action still runs.
                defaultDelay.ifPresent(d -> {
                    if (!"StartSession".equals(type)) {
                        try {
                            Thread.sleep(d.toMillis());
                        } catch (InterruptedException ex) {
                            Main.log.error("Interrupted while waiting for Selenium delay").logError(ex);
                        }
                    }
                });
                eventActuator = getActuator(type, data);

                if (eventActuator != null) {
                    ActuationSummary record = eventActuator.actuate(config);
                    // Remarks name the selector that found the element, for actuators that report
                    // one.
                    eventActuator.getUsedSelector().ifPresent(selector -> record.setRemarks("Identified using " + selector));
                    // The screenshot taken after the action is attached under "After" followed by
                    // the event name.
                    eventActuator.takePicture().ifPresent(image ->
                            record.add(new LoggerArtifact("After " + event.getName(), image, "image/png"))
                    );
                    return Optional.of(record);
                }
            } catch (SessionNotCreatedException sessionNotCreatedException) {
                // This handler must come before the WebDriverException one, since
                // SessionNotCreatedException is a subclass of it; the failure becomes an error
                // summary with the raw message, plus a warning naming the configured server
                // address.
                final String serverAddress = config.get(Config.Keys.SELENIUM_SERVER, String.class);
                Main.log.boldLog(AdaptiveOut.Level.Warn,
                        String.format("Cannot connect to the Selenium Server at address %s. " +
                                "Please make sure that the Selenium server is running and that its address is reachable from this machine.", serverAddress));
                String failedMessage = sessionNotCreatedException.getRawMessage();
                ActuationSummary actuationSummary = new ActuationSummary(ExecutionResult.error(sessionNotCreatedException, failedMessage));
                return Optional.of(actuationSummary);
            } catch (WebDriverException wde) {

                ActuationSummary actuationSummary;

                // Timed-out visibility waits are reported as a test failure rather than an error;
                // any other WebDriver error becomes an error whose text adds the actuator's class
                // name and selector when one was used, e.g. "<raw message>. Selenium Event "Click"
                // used <selector>".
                if (wde.getMessage().contains("waiting for visibility of element")) {
                    actuationSummary = new ActuationSummary(ExecutionResult.fail(wde.getRawMessage()));
                } else {
                    String actuatorName = eventActuator.getClass().getSimpleName();
                    final String errorMessage = eventActuator
                            .getUsedSelector()
                            .map(usedSelector -> String.format("%s. Selenium Event \"%s\" used %s", wde.getRawMessage(), actuatorName, usedSelector))
                            .orElse(wde.getRawMessage());
                    actuationSummary = new ActuationSummary(ExecutionResult.error(wde, errorMessage));
                }
                // A screenshot is attempted only while the session still has a driver and no
                // dialog is open; switchToDialogIfPresent leaves the driver's focus on an open
                // dialog.
                if (SessionManager.checkIfDriverExists(eventActuator.getSession())) {
                    RemoteWebDriver driver = SessionManager.getDriver(eventActuator.getSession());
                    if (!switchToDialogIfPresent(driver)) {
                        byte[] res = driver.getScreenshotAs(OutputType.BYTES);
                        actuationSummary.add(new LoggerArtifact("Screen while the error occured", res, "image/png"));
                    }
                }
                // The full message is attached as plain text in both branches, even where the
                // summary text holds only the raw message.
                LoggerArtifact artifact = new LoggerArtifact("Full Selenium Error", wde.getMessage().getBytes(), "text/plain");
                actuationSummary.add(artifact);

                return Optional.of(actuationSummary);
            }
        }
        return Optional.empty();
    }

    /**
     * Maps the "type" string to a new actuator built from the same event data; matching is exact
     * and case-sensitive, and an unmatched type throws IllegalArgumentException.
     */
    private SeleniumEventActuator getActuator(String type, NativeObject data) {
        switch (type) {
            case "AssertNotEditable":
                return new AssertNotEditable(data);
            case "Click":
                return new Click(data);
            case "Forward":
                return new Forward(data);
            case "PutPropertyInDom":
                return new PutPropertyInDom(data);
            case "StartSession":
                // StartSession is the only actuator that also receives the configured browser
                // name.
                return new StartSession(config.get(Config.Keys.SELENIUM_BROWSER, String.class), data);
            case "WaitForClickability":
                return new WaitForClickability(data);
            case "AssertText":
                return new AssertText(data);
            case "CloseSession":
                return new CloseSession(data);
            case "HandleAlert":
                return new HandleAlert(data);
            case "QuitSession":
                return new QuitSession(data);
            case "SelectByValue":
                return new SelectByValue(data);
            case "Store":
                return new Store(data);
            case "WaitForInvisibility":
                return new WaitForInvisibility(data);
            case "Back":
                return new Back(data);
            case "ContextClick":
                return new ContextClick(data);
            case "MoveToElement":
                return new MoveToElement(data);
            case "Refresh":
                return new Refresh(data);
            case "SelectByVisibleText":
                return new SelectByVisibleText(data);
            case "SwitchFrame":
                return new SwitchFrame(data);
            case "WaitForVisibility":
                return new WaitForVisibility(data);
            case "CheckNonExistence":
                return new CheckNonExistence(data);
            case "DoubleClick":
                return new DoubleClick(data);
            case "RunCode":
                return new RunCode(data);
            case "SwitchTab":
                return new SwitchTab(data);
            case "WriteText":
                return new WriteText(data);
            case "Clear":
                return new Clear(data);
            case "FileUpload":
                return new FileUpload(data);
            case "PressShiftTabKey":
                return new PressShiftTabKey(data);
            case "Scroll":
                return new Scroll(data);
            case "Sleep":
                return new Sleep(data);
            case "TakeScreenshot":
                return new TakeScreenshot(data);
            default:
                throw new IllegalArgumentException("Unknown selenium event type: \"" + type + "\"");
        }
    }

    /**
     * return true if the dialog existed and has been switched to.
     */
    public static boolean switchToDialogIfPresent(RemoteWebDriver driver) {
        // Switching to the alert throws NoAlertPresentException when none is open, which becomes
        // false; when true, the driver's focus stays on the dialog.
        try {
            driver.switchTo().alert();
            return true;
        } catch (NoAlertPresentException Ex) {
            return false;
        }
    }

    /**
     * Quits every stored driver, across all sessions.
     */
    @Override
    public void clean() {
        SessionManager.disposeAll();
    }
}
