/*
 * Runs the report stage: it marks the log stage, picks a report type from the run options and
 * passes those options to the matching report creator, halting with BadRequest for any type
 * without a case.
 */
package torrotro.runmodes;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.ReportTypeOption;
import torrotro.configs.RunOptions;
import torrotro.reports.testLog.TestLogCreator;

public class ReportMode implements RunMode {

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("REPORT");

        // When the report type key is absent, the run falls back to the TestLog report.
        ReportTypeOption reportType = options.getOptional(Config.Keys.REPORT_TYPE, String.class)
                .map(ReportTypeOption::getEnum).orElse(ReportTypeOption.TestLog);

        switch (reportType) {
            case TestLog:
                new TestLogCreator().createReport(options);
                break;
            default:
                Main.log.error("Unknown report type " + reportType + ". Options are: GoNoGo, TestLog");
                Main.halt(ExitCode.BadRequest);
        }
    }
}
