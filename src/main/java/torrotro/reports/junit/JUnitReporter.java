package torrotro.reports.junit;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.SuiteIdListener;
import torrotro.scenarios.Scenario;
import torrotro.util.DateTimeUtils;

/**
 * Holds one testsuites document in memory; nothing reaches disk until close. Suite and run ids
 * arrive through SuiteIdListener and name the elements.
 */
public class JUnitReporter extends SuiteExecutionReporter implements SuiteIdListener {
    private final Document dom;
    private final Element root;
    private final Element properties;

    private final Path outPath;
    private Element lastTestsuite;
    private LocalDateTime startTime;
    private int assertion = 0;
    private int testsCount = 0;

    private int currentSuiteId;
    private int currentRunId;
    private Element lastTest;
    private String lastTitle;

    public JUnitReporter(RunOptions options) {
        this(options, options.getLocation(RunOptions.ProjectLocation.Junit));
    }

    public JUnitReporter(RunOptions options, Path reportPath) {
        dom = DocumentHelper.createDocument();
        root = dom.addElement("testsuites");
        properties = root.addElement("properties");

        try {
            // A failure here is only logged, so the later write in close fails instead and throws
            // there.
            Files.createDirectories(reportPath);
        } catch (IOException e) {
            Main.log.error(String.format("fail create directory '%s' because %s", reportPath.normalize().toAbsolutePath(), e.getMessage()));
        }
        // The file name comes from the JUNIT_FILE setting, resolved inside the report directory.
        outPath = reportPath.resolve(options.get(Config.Keys.JUNIT_FILE, String.class)).toAbsolutePath();
    }


    /**
     * Write the xml content to provided output stream
     */
    public void write(OutputStream out) throws IOException {
        new XMLWriter(out).write(dom);
        printReportPath();
    }

    /**
     * @param newLine Whether newlines should be written between the xml elements
     */
    public void write(OutputStream out, boolean newLine) throws IOException {
        new XMLWriter(out, new OutputFormat(null, newLine)).write(dom);
        printReportPath();
    }

    /**
     * @param encoding Specifies the encoding of the document when you call {@link XMLWriter#write(Document)}
     **/
    public void write(OutputStream out, boolean newLine, String encoding) throws IOException {
        new XMLWriter(out, new OutputFormat(null, newLine, encoding)).write(dom);
        printReportPath();
    }

    private void printReportPath() {
        Path path = getOutPath().toAbsolutePath().normalize();
        Main.log.info("Junit Log Report is ready at: " + path);
    }

    public void addProperty(String name, String value) {
        properties.addElement("property")
                .addAttribute("name", name)
                .addAttribute("value", value);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        // Reset per suite, so the tests and assertions attributes describe only this suite.
        testsCount = 0;
        assertion = 0;

        // Uses the id from the latest updateSuiteId call, so that call must come first or the
        // previous suite's id is reused.
        String name = "suite-" + getSuiteId();
        lastTestsuite =  root.addElement("testsuite")
                .addAttribute("name", name)
                .addAttribute("timestamp", startTime.format(DateTimeUtils.DATE_TIME_FORMATTER));
        this.startTime = startTime;
    }

    @Override public void testStarted(LocalDateTime startTime) {
    }

    @Override public void testStarted(LocalDateTime startTime, Scenario scenario) {
    }

    @Override public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
    }

    @Override public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
    }

    @Override public void eventSelected(Scriptable scope, BEvent bEvent) {
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        // Skipped actuations are not counted as assertions.
        if (!actuationSummary.getResult().getType().equals(ExecutionResult.RESULT.SKIP)) {
            assertion++;
        }
    }

    @Override public void actuationSkipped(BEvent bEvent) {

    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // Only not-OK results carry a message; a null message adds no failure element.
        Optional<String> resultMessage = (result.notOk()) ? Optional.ofNullable(result.getMessage()) : Optional.empty();
        testCompletedImpl( getRunId(),  Duration.between(startTime, endTime), resultMessage);
    }

    private void testCompletedImpl(int runId, Duration duration, Optional<String> resultMessage) {
        testsCount++;

        // The title set by updateScenarioMetadata is used once and cleared, so the next test falls
        // back to "test-<runId>".
        String name = lastTitle != null ? lastTitle : "test-" + runId;
        lastTitle = null;
        lastTest = lastTestsuite.addElement("testcase")
                .addAttribute("name", name)
                .addAttribute("time", String.valueOf(duration.toMillis() / 1000.0));
        resultMessage.ifPresent(message -> lastTest.addElement("failure").addAttribute("message", message));
    }

    @Override
    public void suiteCompleted() {
        // These counts are LogReporter's static totals, which suiteStarted does not reset, unlike
        // tests and assertions.
        String error = getResultCount(ExecutionResult.RESULT.ERROR);
        String failures = getResultCount(ExecutionResult.RESULT.FAIL);
        String skipped = getResultCount(ExecutionResult.RESULT.SKIP);
        String tests = String.valueOf(testsCount);
        // Requires suiteStarted first; startTime is null until then.
        String duration = String.valueOf(Duration.between(startTime, LocalDateTime.now()).toMillis() / 1000.0);

        suiteCompleted(error, failures, skipped, tests, duration);
    }

    public void suiteCompleted(String error, String failures, String skipped, String tests, String duration) {
        // Attributes go on the most recently started testsuite element.
        lastTestsuite.addAttribute("errors", error)
                .addAttribute("failures", failures)
                .addAttribute("skipped", skipped)
                .addAttribute("tests", tests)
                .addAttribute("assertions", String.valueOf(assertion))
                .addAttribute("time", duration);
    }

    protected String getResultCount(ExecutionResult.RESULT result) {
        return String.valueOf(LogReporter.getResultCount(result));
    }

    @Override public void close() {
        // Writes the whole document, replacing any existing file. IOException is rethrown
        // unchecked because close declares none.
        try (OutputStream out = Files.newOutputStream(outPath)) {
            write(out, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void updateScenarioMetadata(String title) {
        lastTitle = title; // the run name, set when the test completes
    }

    @Override
    protected void updateCurrentTestTags(List<String> tagName, String tagValue) {
        // Tags are not included in the JUnit report
    }

    public Path getOutPath() {
        return outPath;
    }

    @Override
    public void updateSuiteId(int suiteId) {
        this.currentSuiteId = suiteId;
    }

    @Override
    public void updateRunId(int runId) {
        this.currentRunId = runId;
    }

    public int getSuiteId() {
        return currentSuiteId;
    }

    public int getRunId() {
        return currentRunId;
    }
}
