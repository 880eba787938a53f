/*
 * Callback for receiving integer suite ids and run ids.
 */
package torrotro.reports.reporterV2;

public interface SuiteIdListener {
    void updateSuiteId(int suiteId);
    void updateRunId(int runId);
}
