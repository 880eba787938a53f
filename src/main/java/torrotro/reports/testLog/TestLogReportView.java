/*
 * Contract through which TestLogCreator drives each view: startReport once, then processSuitePage
 * for a suite followed by processRunPage for each of its runs, repeated per suite, and endReport
 * once with all suites and their metadata keyed by id.
 */
package torrotro.reports.testLog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Defines an interface for different loggers for the same data
 */
public interface TestLogReportView {

    void startReport(Path baseOut, RunOptions options);

    void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs);

    void processRunPage(RunOptions options, SingleRunEntry sre);

    void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options);

}
