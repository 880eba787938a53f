/*
 * Builds a test-log report from the SQLite run store: it resolves the output folder, picks report
 * views from the format option and selects suites from a query string. Each view is then driven
 * through startReport, a suite page followed by that suite's run pages for every suite, and one
 * final endReport. The storage driver is held in a field and closed when createReport finishes, so
 * the helper methods work only while createReport is running.
 */
package torrotro.reports.testLog;

import static torrotro.ExitCode.IOError;
import static torrotro.Main.halt;
import static torrotro.Main.log;
import static torrotro.configs.Config.Keys.REPORT_FORMAT;
import static torrotro.configs.Config.Keys.REPORT_SUITE_QUERY;
import static torrotro.configs.RunOptions.ProjectLocation.Reports;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.ExitCode;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.junit.JUnitLogView;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

public class TestLogCreator {

    private StorageDriver storageDriver;

    public void createReport(RunOptions options) throws TorrotroException {
        storageDriver = new SqliteStorageDriver(options);
        try {
            Path defaultOutputFolder = options.getLocation(Reports);
            // An explicit destination wins over the project's reports location; normalizing turns
            // a path like out/./rep into out/rep.
            Path outDir = options.getDestination().orElse(defaultOutputFolder).normalize();
            log.info("Generating report in " + outDir.toAbsolutePath().normalize());

            // Creating the folder is the only step in this block that throws IOException; its
            // failure is logged and halts with the IO error exit code.
            Files.createDirectories(outDir);
            Set<TestLogReportView> tdc = createCreators(options);
            tdc.forEach(c -> c.startReport(outDir, options));

            generateSuitesPages(options, tdc);
            log.info("Done creating TestLog report");
        } catch (IOException ex) {
            log.error("Error creating report directory").logError(ex);
            halt(IOError);
        } finally {
            storageDriver.close();
        }
    }

    private void generateSuitesPages(RunOptions options, Set<TestLogReportView> tdc) {
        String reportId = options.get(REPORT_SUITE_QUERY, String.class);
        List<SuiteRunEntry> suites = getSuites(reportId);
        Map<Integer, SuiteRunMetadata> mdMap = new HashMap<>();
        for (SuiteRunEntry suite : suites) {
            SuiteRunMetadata md = storageDriver.getSuiteRunMd(suite.getId());
            // Each run listed for the suite is fetched again in full by its id, and only these
            // full entries are handed to the views, both for the suite page and for the run pages.
            List<SingleRunEntry> runsInSuite = storageDriver.getAllRuns(suite.getId()).stream()
                    .map(run -> storageDriver.getFullRun(run.getId()))
                    .collect(Collectors.toList());
            tdc.forEach(c -> c.processSuitePage(options, suite, md, runsInSuite));

            // Process each run entry in the suite for run page creation:
            generateRunsPages(options, tdc, runsInSuite);
            // Metadata is keyed by its own id and gathered over all suites so endReport receives
            // it in one map.
            mdMap.put(md.getId(), md);
        }
        // endReport runs once, after every suite and run page, with the full suite list in the
        // order storage returned it.
        tdc.forEach(c -> c.endReport(suites, mdMap, options));
    }

    private List<SuiteRunEntry> getSuites(String suitesId) {
        List<SuiteRunEntry> suites;
        // Prefix checks ignore case: anything starting with :all selects every suite, :last alone
        // selects one, and :last-N selects the last N. Since find is used, :last-5x still gives 5,
        // while :last-x or :lastfoo finds no digits and falls back to 15 after logging the error.
        if (suitesId.toLowerCase().startsWith(":all")) {
            suites = storageDriver.getAllSuites();
        } else if (suitesId.toLowerCase().startsWith(":last")) {
            if (suitesId.equalsIgnoreCase(":last")) {
                suites = storageDriver.getLastSuites(1);
            } else {
                String regex = ":last-(\\d+)";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(suitesId);
                int n;
                if (matcher.find()) {
                    n = Integer.parseInt(matcher.group(1));
                } else {
                    log.error("Wrong format: \"" + suitesId + "\"  should be :last-(number), for example :last-15. hence the suites will be the last 15 suites");
                    n = 15;
                }
                suites = storageDriver.getLastSuites(n);
            }
        } else {
            // suitesId is a comma seperated string of numbers
            String[] requestedTests = suitesId.split(",");
            List<Integer> testsIds = getTestsIds(requestedTests);
            suites = storageDriver.getSpecificSuites(testsIds);
        }
        return suites;
    }

    /**
     * Whitespace around each id is trimmed; entries that don't parse as an int are logged and
     * dropped, so the list may be empty.
     */
    private List<Integer> getTestsIds(String[] requestedTests) {
        List<Integer> ids = new ArrayList<>();
        for (String test : requestedTests) {
            try {
                ids.add(Integer.valueOf(test.trim()));
            } catch (NumberFormatException r) {
                log.error("fail evaluate this number: " + test);
            }
        }
        return ids;
    }

    private void generateRunsPages(RunOptions options, Set<TestLogReportView> tdc, List<SingleRunEntry> allSingleRuns) {
        for (SingleRunEntry run : allSingleRuns) {
            tdc.forEach(c -> c.processRunPage(options, run));
        }
    }

    private Set<TestLogReportView> createCreators(RunOptions options) {
        Set<TestLogReportView> retVal = new HashSet<>();
        // Lowercased, so HTML and html match. At most one view is ever added: pdf and the Excel
        // names only warn and return an empty set, so suites are still read from storage but no
        // pages are written, while an unknown name halts with BadRequest.
        String format = options.get(REPORT_FORMAT, String.class).toLowerCase();
        switch (format) {
            case "html":
                retVal.add(new HtmlTestLogCreator());
                break;
            case "pdf":
                log.warn("PDF format not supported yet");
                break;
            case "junit":
                retVal.add(new JUnitLogView());
                break;
            case "excel":
            case "xls":
            case "xlsx":
                log.warn("Excel format not supported yet");
                break;
            default:
                log.error("Unknown report format: '" + format + "'");
                halt(ExitCode.BadRequest);
        }
        return retVal;
    }

}
