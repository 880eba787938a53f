/*
 * Holds one RemoteWebDriver per session name in a static map shared by every actuator. Drivers are
 * stored with setDriver and fetched by name by later events. closeSession and quitSession drop an
 * entry once its browser is gone, and disposeAll quits and removes all of them. Getting, closing
 * or quitting an unknown name throws RuntimeException.
 */
package torrotro.libraries.selenium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SessionManager {

    /**
     * ConcurrentHashMap rejects null keys and values, so session names and drivers passed in must
     * be non-null.
     */
    private static final Map<String, RemoteWebDriver> DRIVERS = new ConcurrentHashMap<>();

    public static boolean checkIfDriverExists(String session) {
        return DRIVERS.containsKey(session);
    }

    public static RemoteWebDriver getDriver(String session) {
        RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
        if (remoteWebDriver == null) {
            throw new RuntimeException(String.format("Session %s does not exist", session));
        }
        return remoteWebDriver;
    }

    /**
     * Close the currently active window.
     *
     * @return true if sessions has been closed, false otherwise
     */
    public static boolean closeSession(String session) {
        RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
        if (remoteWebDriver == null) {
            throw new RuntimeException(String.format("Cannot close session %s since it does not exist", session));
        }
        // Counted before closing: with one window open, closing it ends the browser, so the entry
        // is removed and true is returned; with two open, one closes, the entry stays and false is
        // returned.
        boolean removeDriver = remoteWebDriver.getWindowHandles().size() == 1;
        remoteWebDriver.close();
        if (removeDriver) {
            DRIVERS.remove(session);
            return true;
        }
        return false;
    }

    public static void quitSession(String session) {
        RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
        if (remoteWebDriver == null) {
            throw new RuntimeException(String.format("Cannot quit session %s since it does not exist", session));
        }
        // If quit throws, the entry is not removed.
        remoteWebDriver.quit();
        DRIVERS.remove(session);
    }

    public static void disposeAll() {
        for (RemoteWebDriver driver : DRIVERS.values()) {
            try {
                // Errors from drivers whose session already ended are ignored, so each remaining
                // driver still gets its quit call.
                driver.quit();
            } catch (WebDriverException sessionAlreadyGone) {
            }
        }
        // Cleared after the loop, so the map is emptied even when some quits failed.
        DRIVERS.clear();
    }

    public static void setDriver(String session, RemoteWebDriver driver) {
        DRIVERS.put(session, driver);
    }
}
