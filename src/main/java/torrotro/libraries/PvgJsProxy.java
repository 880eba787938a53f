/*
 * Gives script code access to the runtime-values proxy and the log, and ends an actuation by
 * throwing StopActuationException carrying an ActuationSummary: success with optional remarks,
 * fail with a message, or error wrapping a new TorrotroException. The result methods never return
 * normally, so code after such a call does not run.
 */
package torrotro.libraries;

import java.io.Serializable;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.StopActuationException;
import torrotro.libraries.runtimevalues.RuntimeValuesJsProxy;
import torrotro.reports.ActuationSummary;

public class PvgJsProxy implements Serializable {
    public RuntimeValuesJsProxy getRtv() {return RuntimeValuesJsProxy.INSTANCE;}
    //set result information...
    public void success() throws StopActuationException {
        throw new StopActuationException(ActuationSummary.success());
    }
    public void success(String message) throws StopActuationException {
        var actuationSummary = ActuationSummary.success();
        // The message becomes the summary's remarks.
        actuationSummary.setRemarks(message);
        throw new StopActuationException(actuationSummary);
    }
    public void fail(String message) throws StopActuationException {
        throw new StopActuationException(ActuationSummary.fail(message));
    }
    public void error(String message) throws StopActuationException {
        throw new StopActuationException(ActuationSummary.error(new TorrotroException(message), message));
    }
    public AdaptiveOut getLog() {
        return Main.log;
    }
}
