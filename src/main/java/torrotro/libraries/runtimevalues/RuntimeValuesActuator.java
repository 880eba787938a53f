// SKELETON
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;

/**
 * Actuates runtime-value (RTV) events: stores, logs and checks runtime values.
 */
public class RuntimeValuesActuator implements Actuator {

    public static boolean isRtvEvent(BEvent event) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bprogram, BEvent event) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not yet");
    }
}
