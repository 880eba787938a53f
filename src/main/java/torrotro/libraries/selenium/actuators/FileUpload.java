/*
 * Sends one or more file paths to the selected element, such as a file input. The constructor
 * reads the "files" array and rejects an empty one. actuate resolves runtime values in each path
 * and makes it absolute relative to the project. It then sends all the paths in one sendKeys call.
 */
package torrotro.libraries.selenium.actuators;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class FileUpload extends SeleniumEventActuator {


    private final String[] files;

    public FileUpload(NativeObject data) {
        session = getSession(data);
        selectors = getSelectors(data);
        // Anything other than a Rhino array, or no "files" at all, gives an empty array, which is
        // rejected just below when the event is built.
        files = (String[]) Optional.ofNullable(data.get("files"))
                .map(f -> {
                    if (f instanceof NativeArray) {
                        return ((NativeArray) f).stream().map(String::valueOf).toArray(String[]::new);
                    } else {
                        return new String[0];
                    }
                })
                .orElse(new String[0]);
        if (files.length == 0) {
            throw new IllegalArgumentException("No files to upload");
        }
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // Paths are joined with newlines, so ["a.txt", "b.txt"] becomes
        // "<project>/a.txt\n<project>/b.txt"; reduce always has a value because the constructor
        // refuses an empty list.
        Arrays.stream(files)
                .map(path -> RuntimeValuesManager.getCurrent().evaluateRtvToString(path))
                .map(path -> runOptions.adjustPathToProject(Paths.get(path)).toAbsolutePath().toString())
                .reduce((a, b) -> a + "\n" + b).ifPresent(fileString ->
                        getElement(driver, selectors).sendKeys(fileString)
                );
        return ActuationSummary.ok();
    }
}
