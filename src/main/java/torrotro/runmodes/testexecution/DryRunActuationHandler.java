/*
 * Dry-run handler: each selected event is evaluated with the current runtime values and reported,
 * then its actuation is always reported as skipped without calling any actuator. The dry-mode
 * notice is logged once per handler instance.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import torrotro.Main;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

public class DryRunActuationHandler extends ActuationHandler {
    private boolean isDryModeMessagePrinted=false;

    public DryRunActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        super(suiteExecutionReporter);
    }


    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        // Evaluation still runs here, so the report records the evaluated event rather than the
        // raw one.
        bEvent = RuntimeValuesManager.getCurrent().evaluate(bEvent);
        this.getSuiteExecutionReporter().eventSelected(bProgram.getGlobalScope(),bEvent);
        if (!isDryModeMessagePrinted) {
            Main.log.info("Dry mode, skipping actuation");
            isDryModeMessagePrinted = true;
        }
        this.getSuiteExecutionReporter().actuationSkipped(bEvent);

    }
}
