/*
 * Turns stored suite and run records into JUnit output by replaying them into a JUnitReporter
 * rooted at a "junit" folder under the base output path. startReport must run first, because it
 * creates the reporter that every other method uses. Each suite page then sets the suite id and
 * reports the suite's start and completion with counts. Each run page sets the run id and reports
 * its completion, and endReport closes the reporter.
 */
package torrotro.reports.junit;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.reports.testLog.TestLogReportView;

public class JUnitLogView implements TestLogReportView {
    private JUnitReporter jUnitReporter;

    @Override
    public void startReport(Path baseOut, RunOptions options) {
        jUnitReporter = new JUnitReporter(options, baseOut.resolve("junit"));
    }

    @Override
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) {
        jUnitReporter.updateSuiteId(suite.getId());
        jUnitReporter.suiteStarted(suite.getProjectName(), suite.getStartTime(), suite.getRunSource());
        // Error, fail and skip counts come from the suite metadata, but the test total is the
        // number of runs passed in. Duration is in seconds with a fraction, so 1500 ms becomes
        // "1.5".
        jUnitReporter.suiteCompleted(count(suiteMd, ExecutionResult.RESULT.ERROR), count(suiteMd, ExecutionResult.RESULT.FAIL),
                count(suiteMd, ExecutionResult.RESULT.SKIP), String.valueOf(runs.size()), String.valueOf(suiteMd.getDuration().toMillis() / 1000.0));
    }

    private static String count(SuiteRunMetadata suiteMd, ExecutionResult.RESULT result) {
        return String.valueOf(suiteMd.getResult(result));
    }

    @Override
    public void processRunPage(RunOptions options, SingleRunEntry run) {
        jUnitReporter.updateRunId(run.getId());
        // toSeconds drops the fractional part, so a run of 2.7 s gets an end time 2 s after its
        // start.
        LocalDateTime endTime = run.getStartTime().plusSeconds(run.getDuration().toSeconds());
        jUnitReporter.testCompletedImpl(run.getStartTime(), endTime, getExecutionResult(run.getResult(), run.getDescriptionResult()));
    }

    @Override
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options) {
        jUnitReporter.close();
    }

    public static ExecutionResult getExecutionResult(ExecutionResult.RESULT res, String content) {
        switch (res) {
            case  SUCCESS:
                return ExecutionResult.SUCCESS;
            case FAIL:
                return ExecutionResult.fail(content);
            case ERROR:
                return ExecutionResult.error(new TorrotroException(content), content);
            // Any other result, such as SKIP, is reported as OK.
            default:
                return ExecutionResult.OK;
        }
    }
}
