/*
 * Renders an HTML test-log report from stored suite and run records using FreeMarker templates.
 * startReport fixes the charset, one generation timestamp and the output root, and must run before
 * the other methods because all of them read these fields. Each suite and each run gets its own
 * index.html under root/suites, with a JSON file of decoded traces beside it and copied script and
 * artifact files in an artifact folder next to the page. endReport then writes the top-level
 * index.html that lists all suites and, outside batch mode, opens it.
 */
package torrotro.reports.testLog;

import static torrotro.Main.log;
import static torrotro.configs.Config.Keys.BATCH_MODE;
import static torrotro.configs.Config.Keys.CHARSET;
import static torrotro.configs.Config.Keys.LOGS_OFFLINE;
import static torrotro.configs.Config.Keys.SETUP;
import static torrotro.configs.Config.Keys.TEARDOWN;
import static torrotro.configs.Config.Keys.VIEWER_HTML;
import static torrotro.util.DateTimeUtils.DATE_TIME_FORMATTER;
import static torrotro.util.EnvironmentUtils.openFile;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.BPjs;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import torrotro.AdaptiveOut;
import torrotro.TorrotroException;
import torrotro.configs.Config.Keys;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.LoggedArtifactsEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.util.DateTimeUtils;
import torrotro.util.ResourceUtils;

public class HtmlTestLogCreator implements TestLogReportView {

    /**
     * Name of the folder, beside each generated page, into which referenced script and artifact
     * files are copied.
     */
    public static final String ARTIFACT = "artifact";

    private final Configuration ftlCfg;
    private final JsonTraceCodec jsonTraceCodec;
    /**
     * Shared BPjs scope: the trace codec is built on it and every decode in convertRunsToTraces
     * uses it, so both work against the same JavaScript scope.
     */
    private final ScriptableObject bPjsScope = BPjs.getBPjsScope();
    /**
     * These three fields are set only by startReport, so calling any other method first leaves
     * them null.
     */
    private Charset charset;
    private String timestamp;
    private Path root;

    public HtmlTestLogCreator() {
        ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");
        jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bPjsScope);
    }

    @Override
    public void startReport(Path baseOut, RunOptions options) {
        // The charset option must name a charset Java knows, since Charset.forName throws for an
        // unknown or unsupported name; every page file and the template output encoding use it.
        charset = Charset.forName(options.get(CHARSET, String.class));
        // One timestamp per report, so every page produced by this instance shows the same
        // generation time.
        timestamp = LocalDateTime.now().format(DATE_TIME_FORMATTER);
        root = baseOut;
    }

    @Override
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) {
        // For root /out and suite id 3 this is /out/suites/suite-3/index.html, and the sample file
        // is /out/suites/suite-3/suite-3-sample.json.
        Path pagePath = pathForSuitePage(suite);
        Path samplePath = pagePath.resolveSibling("suite-" + suite.getId() + "-sample.json");

        // If the suite folder can't be created the error is already logged, and the page, its
        // sample and its copied files are all skipped.
        if (!tryCreateDirectories(pagePath.getParent())) {
            return;
        }

        // Every run's events are decoded into a Scenario and written as one JSON file that the
        // page links to through the download variable; runs that fail to decode are left out of
        // it.
        List<Scenario> samples = convertRunsToTraces(runs);
        jsonTraceCodec.encode(samplePath, samples);

        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {
            // Setup and teardown records are picked by matching their headline to the pretty names
            // of the SETUP and TEARDOWN keys; either may be absent and then reaches the template
            // as null.
            ScriptRecordEntry setup = suite.getScriptsRecord().stream()
                    .filter(s -> SETUP.getPrettyName().equals(s.getHeadline()))
                    .findAny().orElse(null);
            ScriptRecordEntry teardown = suite.getScriptsRecord().stream()
                    .filter(s -> TEARDOWN.getPrettyName().equals(s.getHeadline()))
                    .findAny().orElse(null);

            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogSuitePage.ftl");
            Map<String, Object> variables = new HashMap<>();
            // Groups failed and errored runs by their result description, for example two FAIL
            // runs described timeout and one ERROR described bad input give timeout=2 and bad
            // input=1.
            Map<String, Integer> errorMap = getErrorsMap(runs);
            variables.put("charset", charset.name());
            variables.put("suite", suite);
            variables.put("suiteMd", suiteMd);
            variables.put("start", DateTimeUtils.format(suite.getStartTime()));
            variables.put("runCount", runs.size());
            variables.put("runs", runs);
            variables.put("errorMap", errorMap.entrySet());
            variables.put("setupScript", setup);
            variables.put("teardownScript", teardown);
            variables.put("timestamp", timestamp);
            variables.put("modelName", suite.getProjectName());
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.get(LOGS_OFFLINE, Boolean.class));

            // Building the environment explicitly lets the output encoding be set to the report
            // charset before the template is processed.
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            // Only the setup and teardown script outputs are copied for a suite; absent records
            // are dropped here before their paths are read.
            List<Path> scriptsRecordsOutput = Stream.of(setup, teardown).filter(Objects::nonNull)
                    .map(ScriptRecordEntry::getPath)
                    .collect(Collectors.toList());
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException iox) {
            // Errors are logged and not rethrown, so one broken suite page doesn't stop the caller
            // from going on to the remaining pages.
            log.error("Error writing file").logError(iox);
            log.log(AdaptiveOut.Level.Fine, iox);
        } catch (TemplateException ex) {
            log.error("Error processing test suite index scenario template").logError(ex);
            log.log(AdaptiveOut.Level.Fine, ex);
        }
    }

    /**
     * Only runs whose result is ERROR or FAIL and whose description is not null are counted, and
     * an empty run list gives an empty map. Keys are the exact description strings, so
     * descriptions differing in any character are counted apart.
     */
    private Map<String, Integer> getErrorsMap(List<SingleRunEntry> runs) {
        Map<String, Integer> output = new HashMap<>();
        for (SingleRunEntry entry : runs) {
            if ((entry.getResult().equals(ExecutionResult.RESULT.ERROR) || entry.getResult().equals(ExecutionResult.RESULT.FAIL))
                    && entry.getDescriptionResult() != null) {
                output.put(entry.getDescriptionResult(), output.getOrDefault(entry.getDescriptionResult(), 0) + 1);
            }
        }
        return output;
    }

    @Override
    public void processRunPage(RunOptions options, SingleRunEntry sre) {
        // For root /out, suite run id 3 and run id 17 this is
        // /out/suites/suite-3/runs/run-17/index.html, with run-17-sample.json beside it.
        Path pagePath = pathForRunPage(sre);
        Path samplePath = pagePath.resolveSibling("run-" + sre.getId() + "-sample.json");

        if (!tryCreateDirectories(pagePath.getParent())) {
            return;
        }

        // The single run is wrapped in a one-element list so it goes through the same decode path
        // as a suite; if its decode fails, the encoded list is empty.
        List<Scenario> samples = convertRunsToTraces(sre);
        log.fine("test id: " + sre.getId());
        jsonTraceCodec.encode(samplePath, samples);

        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {
            // The before-test record and the first record headed as after-success or after-failure
            // are passed to the template; either is null when the run has none.
            ScriptRecordEntry before = sre.getScriptsRecord().stream()
                    .filter(s -> Keys.BEFORE_TEST.getPrettyName().equals(s.getHeadline()))
                    .findFirst().orElse(null);

            ScriptRecordEntry after = sre.getScriptsRecord().stream()
                    .filter(s -> Keys.AFTER_SUCCESS.getPrettyName().equals(s.getHeadline())
                            || Keys.AFTER_FAILURE.getPrettyName().equals(s.getHeadline()))
                    .findFirst().orElse(null);

            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogRunPage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("run", sre);
            variables.put("beforeTest", before);
            variables.put("allEvents", sre.getEvents());
            variables.put("afterTest", after);
            variables.put("start", DateTimeUtils.format(sre.getStartTime()));
            variables.put("duration", DateTimeUtils.format(sre.getDuration()));
            variables.put("result", sre.getResult());
            variables.put("timestamp", timestamp);
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.get(LOGS_OFFLINE, Boolean.class));

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            // Collects the file path of every logged artifact across all actuations of all events,
            // skipping events without actuations and actuations without artifact entries.
            List<Path> artifacts = sre.getEvents().stream().filter(e -> e.getActuations() != null)
                    .flatMap(e -> e.getActuations().stream()).filter(a -> a.getArtifactsEntries() != null)
                    .flatMap(a -> a.getArtifactsEntries().stream()).map(LoggedArtifactsEntry::getPath)
                    .collect(Collectors.toList());
            copyArtifactsFiles(pagePath, artifacts);

            // Unlike the suite page, every script record of the run is copied, not only the before
            // and after ones.
            List<Path> scriptsRecordsOutput = sre.getScriptsRecord().stream()
                    .map(ScriptRecordEntry::getPath)
                    .collect(Collectors.toList());
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException iox) {
            log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            log.error("Error processing test suite index scenario template").logError(ex);
        }
    }

    /**
     * Creates the artifact folder beside the page only when there is something to copy, then
     * copies each non-null file while keeping its modification date. A failed copy throws
     * IOException, which the calling page method logs, and the files after it in the list are not
     * copied.
     */
    private static void copyArtifactsFiles(Path pagePath, List<Path> paths) throws IOException {
        if (!paths.isEmpty()) {
            Path scriptDir = pagePath.getParent().resolve(ARTIFACT);
            if (!Files.exists(scriptDir)) {
                Files.createDirectories(scriptDir);
            }
            for (Path path : paths) {
                if (path != null) {
                    FileUtils.copyFileToDirectory(path.toFile().getAbsoluteFile(), scriptDir.toFile(), true);
                }
            }
        }
    }

    private List<Scenario> convertRunsToTraces(SingleRunEntry runEntry) {
        List<SingleRunEntry> runEntries = new ArrayList<>();
        runEntries.add(runEntry);
        return convertRunsToTraces(runEntries);
    }

    /**
     * All runs are decoded within one Rhino context that the try block closes afterwards. A run
     * whose events fail to decode is logged by id and skipped, so the returned list can be shorter
     * than the input and no longer lines up with it by index.
     */
    private List<Scenario> convertRunsToTraces(List<SingleRunEntry> runEntries) {
        ArrayList<Scenario> runList = new ArrayList<>();
        try (Context context = BPjs.enterRhinoContext()) {
            runEntries.forEach(runEntry -> {
                try {
                    Scenario trace = DbTraceDecoder.convertToTrace(runEntry.getEvents(), bPjsScope);
                    runList.add(trace);
                } catch (TorrotroException e) {
                    log.error(String.format("Error creating single test run :%d sample.", runEntry.getId())).logError(e);
                }
            });
        }
        return runList;
    }

    @Override
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options) {
        Path indexPath = root.resolve("index.html");
        // Suites are sorted by id only for the JSON rows; the suites variable keeps the order the
        // caller passed.
        JSONArray suitesJson = new JSONArray(suites.stream()
                .sorted(Comparator.comparing(SuiteRunEntry::getId))
                .map(SuiteRunEntry::toJson)
                .toArray());
        HashMap<Object, Object> suiteMdStr = new HashMap<>();
        // Metadata keys are turned into strings, so suite 3's entry is stored under "3", since
        // FreeMarker looks up hash entries by string key.
        suiteMetadata.forEach((key, value) -> suiteMdStr.put(Integer.toString(key), value));

        // The project name comes from any suite; with no suites it falls back to the last folder
        // of the normalized project path, so /work/shop/. gives shop.
        String projectName = suites.stream().findAny()
                .map(SuiteRunEntry::getProjectName)
                .orElse(options.getProjectPath().normalize().getFileName().toString());
        try (Writer outWrt = Files.newBufferedWriter(indexPath, charset)) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogProjectPage.ftl");

            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("rowsJson", suitesJson);
            variables.put("suites", suites);
            variables.put("suiteMds", suiteMdStr);
            variables.put("timestamp", timestamp);
            variables.put("modelName", projectName);
            variables.put("modelPath", options.getProjectPath().toAbsolutePath().toString());
            variables.put("offline", options.get(LOGS_OFFLINE, Boolean.class));

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            log.info("Test Log Report is ready at: " + root.resolve("index.html").toAbsolutePath().normalize());
        } catch (IOException iox) {
            log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            log.error("Error processing test suite index scenario template").logError(ex);
        }

        // Outside batch mode the index is opened with the configured HTML viewer, or with null
        // passed to openFile when none is set; this step runs whether or not the write above
        // succeeded.
        boolean autoOpenFile = !options.get(BATCH_MODE, boolean.class);
        if (autoOpenFile) {
            String outputBrowser = options.getOptional(VIEWER_HTML, String.class).orElse(null);
            openFile(indexPath, outputBrowser);
        }
    }

    /**
     * A run page nests under its suite's folder, found by the run's suite run id, so runs of suite
     * 3 land in suite-3/runs/run-<id>.
     */
    Path pathForRunPage(SingleRunEntry sre) {
        return root.resolve("suites")
                .resolve("suite-" + sre.getSuiteRunId()).resolve("runs")
                .resolve("run-" + sre.getId()).resolve("index.html");
    }

    Path pathForSuitePage(SuiteRunEntry sre) {
        return root.resolve("suites").resolve("suite-" + sre.getId()).resolve("index.html");
    }

    /**
     * Returns true when the folder already exists or was created, and false after logging the
     * failure; both page methods skip their page on false.
     */
    private boolean tryCreateDirectories(Path p) {
        try {
            if (!Files.exists(p)) {
                Files.createDirectories(p);
            }
        } catch (IOException iox) {
            log.error("Error creating directory '" + p.toAbsolutePath() + "'").logError(iox);
            return false;
        }
        return true;
    }

}
