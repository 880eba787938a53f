/*
 * Runs a suite of test scenarios against the behavioral program in one of three ways, chosen by
 * the run source: a random run of the model, a replay of a run stored in the SQLite database under
 * a run id, or a list of traces decoded from a JSON file. go checks the options, enters a Rhino
 * context and calls internalSetup to build the program, reporter and actuation handler. It then
 * wraps each test in optional before and after shell scripts and reports the start and completion
 * of each. The failReason reference is the state these methods share to mark the current test as
 * failed. The finally block of go turns the reporter's error and failure flags into the process
 * exit code.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.ExecutionSummary;
import torrotro.reports.ScriptSummary;
import torrotro.reports.junit.JUnitReporter;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runmodes.testexecution.ActuationEventHandler;
import torrotro.runmodes.testexecution.ActuationHandler;
import torrotro.runmodes.testexecution.DryRunActuationHandler;
import torrotro.runmodes.testexecution.ExecutionProgressPrinter;
import torrotro.runmodes.testexecution.LimitEventNumberListener;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.util.StreamConnector;

public class TestExecutionMode implements RunMode {

    /**
     * Name of the JavaScript constant that internalSetup binds to the configured metadata function
     * source, so handleMetaData can look it up in the global scope later.
     */
    public static final String PVG_META_DATA_FUNCTION = "__pvg_metaDataFunction";
    private TorrotroBProgram bprog;
    private ActuationHandler actuationHandler;
    private SuiteExecutionReporter reporter;

    /**
     * Why the current test failed, or null while it passes; cleared by internalSetup and by each
     * runSingleTest, set by failTest or on an exception, and read by runTrace and getRunResult.
     */
    protected final AtomicReference<ExecutionSummary> failReason = new AtomicReference<>();

    /**
     * Must run before any test. It builds the program, appends the metadata constant, picks the
     * reporter and actuation handler by the dry-run flag (a log-only reporter and a dry-run
     * handler when set), and then registers every actuator that an in-use library supplies.
     */
    protected void internalSetup(RunOptions options) throws TorrotroException {
        failReason.set(null);
        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        String addMetadataFunction = options.get(Config.Keys.METADATA_FUNCTION, String.class);
        bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
        // The option text is spliced in verbatim as the initializer, so an option value of
        // function(s){...} yields const __pvg_metaDataFunction =function(s){...}; and
        // handleMetaData halts later if that value is not a function.
        bprog.appendSource("const "+ PVG_META_DATA_FUNCTION +" ="+ addMetadataFunction +";");

        if (options.get(Config.Keys.DRY_RUN, Boolean.class)) {
            reporter = new LogReporter();
            actuationHandler = new DryRunActuationHandler(getReporter());
        } else {
            reporter = createReporter();
            actuationHandler = new ActuationEventHandler(getReporter(), this);
        }

        //Adding external actuators
        torrotroBProgramBuilder.getLibrariesInUse().stream()
                .map(library -> library.getActuator(options))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(actuator -> actuationHandler.addActuator(actuator));
    }

    /**
     * Builds the reporter for a real run: a MultiReporter that forwards to a LogReporter and a
     * StorageReporter, plus a JUnitReporter only when JUNIT_REPORT is present and true. It reads
     * the global Main.options, not the options passed to go.
     */
    private SuiteExecutionReporter createReporter() throws TorrotroException {
        // A reporter that distributes actions to all registered reporters
        MultiReporter multiReporter = new MultiReporter();

        // Everything is logged to a log-based reporter
        multiReporter.addReporter(new LogReporter());

        // Create a handles to other reporters
        StorageReporter storageReporter = new StorageReporter(Main.options);
        multiReporter.addReporter(storageReporter);

        // Register the add-ons
        Main.options.getOptional(Config.Keys.JUNIT_REPORT, Boolean.class).filter(x -> x).ifPresent(x -> {
            // The JUnit reporter both receives the reporter calls directly and listens to the
            // storage reporter.
            JUnitReporter jUnitReporter = new JUnitReporter(Main.options);
            multiReporter.addReporter(jUnitReporter);
            storageReporter.addListener(jUnitReporter);
        });

        return multiReporter;
    }

    /**
     * Checks the run id, runs the suite for the chosen source and then the teardown script. A
     * TorrotroException is logged and becomes ExitCode.ExecutionError instead of propagating.
     * Every path then reaches the finally block, which closes the database, completes and closes
     * the reporter, and halts with a non-zero code when anything went wrong.
     */
    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("RUN");
        Main.log.info("Preparing to run");

        // With no run source given, the model runs in random mode.
        String runSource = options.getOptional(Config.Keys.RUN_SOURCE, String.class).
                orElse(":random");
        Optional<Integer> runId = options.getOptional(Config.Keys.RUN_ID, Integer.class);
        String projectName = options.getProjectPath().getFileName().toString();
        StorageDriver db = null;
        boolean executionError = false;

        // -1 stands for "no id" and is only meaningful once the checks below have confirmed that
        // an id was given.
        int runIdValue = runId.orElse(-1);

        //Check for log run w/o id
        if (runId.isEmpty() && ":log".equals(runSource)) {
            // A database replay needs the id to know which stored run to load.
            Main.log.error("Run source :log requires specifying a run id, via --run-id");
            Main.halt(ExitCode.BadRequest);
        }

        //Check for illegal Id number
        if (runId.isPresent() && runIdValue <= 0){
            // For example, --run-id 0 halts here, because ids are 1-based for both stored runs and
            // positions in a trace file.
            Main.log.error("Run ids must be 1 or larger.");
            Main.halt(ExitCode.BadRequest);
        }

        // One Rhino context is held for the whole suite and passed to every test and metadata
        // call; try-with-resources closes it even on failure.
        try (Context context = BPjs.enterRhinoContext()) {
            internalSetup(options);
            switch (runSource) {
                case ":random":
                    startSuite(options, runSource, projectName);
                    Main.log.pushStage("random");
                    runRandomTest(options, context);
                    break;
                case ":log":
                    Main.log.pushStage("log:" + runIdValue);
                    // Assigned to the outer variable so that the finally block can close it.
                    db = new SqliteStorageDriver(options);
                    // An empty trace means nothing is stored under that id, and the check below
                    // rejects it before the suite starts.
                    List<EventSelectionEntry> eventsEntries = db.getRunTrace(runIdValue);

                    //Check for invalid Id number
                    if (eventsEntries.isEmpty())
                        throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));

                    startSuite(options, runSource, projectName);
                    // The program is set up before decoding because the stored entries are
                    // converted to events within its global scope.
                    getBprog().setup();

                    Scenario trace = DbTraceDecoder.convertToTrace(eventsEntries, getBprog().getGlobalScope());
                    runSingleTest(options, runIdValue, trace, context);
                    break;

                default:
                    Main.log.pushStage(runSource);
                    Path sourcePath = options.getRunSourceFilePath(Config.Keys.RUN_SOURCE);
                    // A missing or nonexistent path halts with BadRequest before the suite starts
                    // or any test runs.
                    if (sourcePath == null || !Files.exists(sourcePath)) {
                        String errorMessage = sourcePath == null ? "Missing Source File" :
                                "Source File Don't exists: " + sourcePath.toAbsolutePath().normalize();
                        Main.log.error(errorMessage);
                        Main.halt(ExitCode.BadRequest);
                    }
                    // getSourceBEvents sets the program up itself before decoding.
                    List<Scenario> tests = getSourceBEvents(sourcePath);
                    if (runId.isPresent()) {
                        //Check for illegal Id number if run id have specified
                        if (runIdValue > tests.size())
                            throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
                        // Keeps only the selected test: with --run-id 3 and five decoded tests,
                        // subList(2, 3) holds the third; an id of 6 is rejected just above.
                        tests = tests.subList(runIdValue - 1, runIdValue);
                    }

                    startSuite(options, runSource, projectName);
                    Main.log.info(String.format("Read %d tests from %s", tests.size(), options.getRunSourceFilePath(Config.Keys.RUN_SOURCE)));

                    runTestList(options, tests, context);
                    break;
            }
            // Pops the per-source stage pushed inside the switch.
            Main.log.popStage();
            // Teardown output is reported at suite level rather than against a single test.
            runIfSpecified(options, Config.Keys.TEARDOWN)
                    .ifPresent(script -> getReporter().suiteScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));

        } catch (TorrotroException ex) {
            Main.log.error("Error on Execution: " + ex.getMessage());
            // Recorded so the finally block reports ExecutionError no matter what the reporter's
            // flags say.
            executionError = true;
        } finally {
            // Execute cleanup code that does not depend on if we're in a try or catch block.
            if (db != null) {
                db.close();
            }

            // The reporter is still null when internalSetup threw before assigning it, so there
            // are no results to complete, and this counts as an execution error.
            if (getReporter() != null) {
                getReporter().suiteCompleted();
                internalTearDown(options);
                boolean hadErrors = getReporter().isHadErrors();
                boolean hadFailures = getReporter().isHadFailures();
                // The checks apply in order: executionError wins, errors together with failures
                // come next, then errors alone, then failures alone. With no errors and no
                // failures the result is AllGood and go returns normally without halting.
                ExitCode res = executionError ? ExitCode.ExecutionError :
                                    hadErrors && hadFailures? ExitCode.TestExecutionErrorsAndFailures:
                                    hadErrors? ExitCode.TestExecutionErrors:
                                        hadFailures? ExitCode.TestFailuresFound: ExitCode.AllGood;

                if (res != ExitCode.AllGood) {
                    Main.halt(res);
                }
            } else {
                Main.log.error("Error saving execution results.");
                Main.halt(ExitCode.ExecutionError);
            }
        }
    }

    /**
     * Signal the beginning of a suite (actual execution or replay).
     *
     * @param options
     * @throws TorrotroException
     */
    private void startSuite( RunOptions options, String runSource, String projectName) throws TorrotroException {
        getReporter().suiteStarted(projectName, LocalDateTime.now(), runSource);
        runIfSpecified(options, Config.Keys.SETUP).ifPresent(script -> {
            getReporter().suiteScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            // A failing setup script halts the whole process before any test runs; its result has
            // already been reported just above.
            if (script.getResult().notOk()) {
                Main.log.error(String.format("Due to the %s failure, this test is ending.", Config.Keys.SETUP.getPrettyName()));
                Main.halt(ExitCode.ExecutionError);
            }
        });
    }

    /**
     * Converts the given file to a list of test events lists. each list of test events is a single test to run
     *
     * @param path the file to convert
     * @return Events list lists
     */
    private List<Scenario> getSourceBEvents(Path path) throws TorrotroException {
        // Setup must come first because the codec is bound to the program's global scope.
        getBprog().setup();
        JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(getBprog().getGlobalScope());
        return jsonTraceCodec.decode(path);
    }

    /**
     * Records the reason the current test failed and puts the actuation handler into failed-test
     * mode; a later call overwrites an earlier reason.
     */
    public void failTest(ExecutionSummary reason) {
        failReason.set(reason);
        getActuationHandler().setFailedTestMode(true);
    }

    private void internalTearDown(RunOptions options) {
        if (getReporter() != null) {
            // Called only after suiteCompleted, so the reporter receives the completion before it
            // is closed.
            getReporter().close();
        }
    }

    /**
     * Runs one test in which BPjs selects the events itself. The runner is given a
     * LimitEventNumberListener built from MAX_DEPTH, a progress printer, the actuation handler and
     * an in-memory event log. After the run, the logged events become a Scenario, so metadata is
     * computed from the trace that actually ran.
     */
    protected void runRandomTest(RunOptions options, Context context) throws TorrotroException {
        int maxDepth = options.get(Config.Keys.MAX_DEPTH, Integer.class);
        BProgramRunner rnr = new BProgramRunner(getBprog());
        // Set up key components, like execution progress listening and the actuation event handler
        rnr.addListener(new LimitEventNumberListener(maxDepth, rnr));
        rnr.addListener(new ExecutionProgressPrinter());
        // Registering the handler as a runner listener means each selected event is actuated while
        // the run proceeds.
        rnr.addListener(getActuationHandler());
        InMemoryEventLoggingListener eventLogger = rnr.addListener(new InMemoryEventLoggingListener());

        LocalDateTime startTime = LocalDateTime.now();
        getReporter().testStarted(startTime);
        // The handler is set up before the before-test script, and a failing script marks the test
        // failed but does not stop the run.
        getActuationHandler().setup(options);
        runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(script -> {
            getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            if (script.getResult().notOk()) failTest(script);
        });
        // Installs a fresh current RuntimeValuesManager, bound to this context and program, before
        // the run starts.
        RuntimeValuesManager.setCurrent(new RuntimeValuesManager(context, getBprog()));
        try {
            rnr.run();
            Scenario scenario = new Scenario(eventLogger.getEvents());
            Scriptable scope = getBprog().getGlobalScope();
            handleMetaData(options, context, scenario, scope);

            // Chooses the after script by whether anything recorded a failure during the run,
            // including a failed before-test script.
            Config.Keys key = failReason.get() == null ? Config.Keys.AFTER_SUCCESS : Config.Keys.AFTER_FAILURE;
            runIfSpecified(options, key).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));

        } catch (Exception e) {
            Main.log.logError(e);
            // The error reason is stored before the after-failure script runs; failTest then
            // replaces it with an equivalent error summary and sets failed-test mode.
            failReason.set(new ActuationSummary(ExecutionResult.error(e)));
            runIfSpecified(options, Config.Keys.AFTER_FAILURE).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
            failTest(ActuationSummary.error(e));
        } finally {
            getActuationHandler().clean();
            // Placed in finally so that every testStarted is matched by a testCompleted, whose
            // result comes from failReason through getRunResult.
            getReporter().testCompleted(startTime, LocalDateTime.now(), getRunResult());
        }

    }

    /**
     * Converts the numeric test number to the text id that runTrace uses in its log messages.
     */
    protected void runSingleTest(RunOptions options, int runId, Scenario trace, Context context) throws TorrotroException {
        runSingleTest(options, Integer.toString(runId), trace, context);
    }

    /**
     * Replays one fixed trace. It reports the start with the trace, runs the metadata function on
     * the trace before any actuation, sets up the handler, clears failReason and runs the
     * before-test script. The outcome is runTrace's return value, not getRunResult, and it selects
     * the after-success or after-failure script.
     */
    protected void runSingleTest(RunOptions options, String runId, Scenario trace, Context context) throws TorrotroException {
        RuntimeValuesManager.setCurrent(new RuntimeValuesManager(context, getBprog()));
        LocalDateTime startTime = LocalDateTime.now();
        getReporter().testStarted(startTime, trace);

        Scriptable scope = getBprog().getGlobalScope();
        handleMetaData(options, context, trace, scope);

        getActuationHandler().setup(options);
        // Cleared here so that a reason left over from the previous test in a list does not carry
        // over.
        failReason.set(null);
        runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(script -> {
            getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            if (script.getResult().notOk()) failTest(script);
        });
        ExecutionResult result = runTrace(runId, trace);
        LocalDateTime endTime = LocalDateTime.now();
        if (result.notOk()) {
            runIfSpecified(options, Config.Keys.AFTER_FAILURE).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
        } else {
            runIfSpecified(options, Config.Keys.AFTER_SUCCESS).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
        }

        getActuationHandler().clean();
        getReporter().testCompleted(startTime, endTime, result);
    }

    /**
     * Calls the function bound to PVG_META_DATA_FUNCTION with the scenario as its only argument,
     * then passes the scenario's metadata on to the reporter. If the constant is absent, or is not
     * a callable Rhino Function, the process halts with ModelIntegrity, and the message quotes the
     * configured option text.
     */
    private void handleMetaData(RunOptions options, Context context, Scenario scenario, Scriptable scope) {
        String addMetadataFunction = options.get(Config.Keys.METADATA_FUNCTION, String.class);
        Optional<Object> metaDataFunction = Optional.ofNullable(scope.get(PVG_META_DATA_FUNCTION, scope));
        metaDataFunction.ifPresentOrElse(namingFunction -> {
            if (namingFunction instanceof Function) {
                ((Function) namingFunction).call(context, scope, scope, new Object[]{scenario});
                getReporter().updateScenarioMetadata(scenario);
            } else {
                Main.log.error("\"" + addMetadataFunction + "\" is not function, please make sure this is function before you execute again.");
                Main.halt(ExitCode.ModelIntegrity);
            }
        }, () -> {
            Main.log.error("\"" + addMetadataFunction + "\" is missing, please make sure this function exists before you execute again.");
            Main.halt(ExitCode.ModelIntegrity);
        });
    }

    /**
     * Sends each event of the trace, in order, to the actuation handler after resolving its
     * runtime values through the current manager. Once failReason is set, whether before the trace
     * or during actuation, the handler enters failed-test mode and that reason's result becomes
     * the return value, but the remaining events are still sent. Any exception ends the replay at
     * once with an error result.
     */
    protected ExecutionResult runTrace(String runId, Scenario trace) {
        ExecutionResult result = ExecutionResult.SUCCESS;
        RuntimeValuesManager rtm = RuntimeValuesManager.getCurrent();
        for (BEvent event : trace.getEvents()) {
            try {
                // evaluate may return a different event object, and the evaluated one is the one
                // actuated.
                event = rtm.evaluate(event);
                getActuationHandler().eventSelected(getBprog(), event);
                if (failReason.get() != null) {
                    getActuationHandler().setFailedTestMode(true);
                    ExecutionSummary reason = failReason.get();
                    result = reason.getResult();
                }

            } catch (Exception ex) {
                getActuationHandler().setFailedTestMode(true);
                Main.log.error("Fail running test id " + runId).logError(ex);
                return ExecutionResult.error(ex);
            }
        }
        return result;
    }

    /**
     * Run list of tests, Write reporting files at the end
     *
     * @param tests   a list of tests to run
     * @param options
     * @throws TorrotroException
     */
    protected void runTestList(RunOptions options, List<Scenario> tests, Context context) throws TorrotroException {
        for (int i = 0; i < tests.size(); i++) {
            int testNumber = i + 1 ;
            Main.log.swapStage("TEST-" + testNumber);
            // Logs progress for every test in verbose mode, and otherwise only when the integer
            // percentage is a multiple of 10. With 20 tests that is every even test number (10%,
            // 20%, and so on); with 3 tests (33, 66, 100) only test 3.
            int percentage = testNumber * 100 / tests.size();

            if (Main.isVerbose() || (percentage % 10 == 0)) {
                Main.log.info("Executing test number " + testNumber);
            }
            runSingleTest(options, testNumber, tests.get(i), context);
        }
    }

    /**
     * SUCCESS while no failure reason is recorded, otherwise that reason's result.
     */
    private ExecutionResult getRunResult() {
        ExecutionSummary whyFail = failReason.get();
        return whyFail == null ? ExecutionResult.SUCCESS : whyFail.getResult();
    }

    /**
     * Runs the specified command, if any, associated with the given key.
     *
     * @param options various customizations for the run
     * @param key     identifies the requested command type
     * @return a summary of the executed command and its results, or empty if no command ran.
     * @throws TorrotroException
     */
    protected Optional<ScriptSummary> runIfSpecified(RunOptions options, Config.Keys key) throws TorrotroException {
        // A dry run returns empty before the key is even checked.
        if (options.get(Config.Keys.DRY_RUN, boolean.class)) return Optional.empty(); //cancel script during dry run

        // Other keys throw an unchecked IllegalArgumentException, which go's TorrotroException
        // handler does not catch.
        if (!EnumSet.of(Config.Keys.BEFORE_TEST, Config.Keys.AFTER_FAILURE, Config.Keys.AFTER_SUCCESS, Config.Keys.SETUP, Config.Keys.TEARDOWN).contains(key))
            throw new IllegalArgumentException("Accepted keys are only for test-related scripts");

        Optional<String> specifiedScript = options.getOptional(key, String.class);
        return specifiedScript.map(s -> executeProcess(key.getPrettyName(), s));
    }

    /**
     * Runs an external command without a shell. The command string is split on whitespace, with
     * double quotes grouping, so cp "a b" c becomes the tokens cp, a b and c. Standard output and
     * standard error are each copied both into one shared buffer and to the log, at Fine and Error
     * level. A non-zero exit gives a fail result; an IOException or an interruption gives an error
     * result with exit code -1.
     */
    private ScriptSummary executeProcess(String commandTitle, String command) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int exitCode;
        ScriptSummary scriptSummary;
        try {
            Main.log.pushStage(commandTitle);
            Main.log.info("Running " + commandTitle + " command: " + command);
            OutputStream outputStreamErr = new TeeOutputStream(outputStream, Main.log.asStream(AdaptiveOut.Level.Error));
            OutputStream outputStreamFine = new TeeOutputStream(outputStream, Main.log.asStream(AdaptiveOut.Level.Fine));

            Process p = Runtime.getRuntime().exec(new StrTokenizer(command, StrMatcher.splitMatcher(), StrMatcher.doubleQuoteMatcher()).getTokenArray());
            StreamConnector errStreamGobbler = new StreamConnector(p.getErrorStream(), outputStreamErr);
            StreamConnector outStreamGobbler = new StreamConnector(p.getInputStream(), outputStreamFine);
            // kick them off
            outStreamGobbler.start();
            errStreamGobbler.start();
            // The process exit is awaited first, then both copiers, so the buffer holds all the
            // output before toByteArray reads it.
            exitCode = p.waitFor();
            outStreamGobbler.await();
            errStreamGobbler.await();
            Main.log.info("Done running " + commandTitle + " command: " + command);

            if (exitCode != 0) {
                String failMessage = "Running " + commandTitle + " exit with an error (exit code = " + exitCode + ")";
                scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode, ExecutionResult.fail(failMessage));
            } else {
                scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode, ExecutionResult.SUCCESS);
            }

        } catch (IOException | InterruptedException e) {
            Main.log.error(e.getMessage());
            byte[] scriptOutput;
            // With nothing captured, the output is just the exception message; otherwise the
            // message is appended after a blank line and an "Error:" header.
            if (outputStream.size() == 0) {
                scriptOutput = e.getMessage().getBytes();
            } else {
                String errorMessage = "\n\nError:\n" + e.getMessage();
                scriptOutput = ArrayUtils.addAll(outputStream.toByteArray(), errorMessage.getBytes());
            }
            scriptSummary = new ScriptSummary(commandTitle, command, scriptOutput, -1, ExecutionResult.error(e));
            return scriptSummary;
        } finally {
            // Pops the command's stage on both the normal and the failure path.
            Main.log.popStage();
        }
        return scriptSummary;
    }

    public ActuationHandler getActuationHandler() {
        return actuationHandler;
    }

    /**
     * Allows the handler chosen in internalSetup to be replaced.
     */
    public void setActuationHandler(ActuationHandler actuationHandler) { this.actuationHandler = actuationHandler; }

    protected TorrotroBProgram getBprog() { return bprog; }
    protected SuiteExecutionReporter getReporter() { return reporter; }
}
