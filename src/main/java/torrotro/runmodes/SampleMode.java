/*
 * Samples execution traces from a behavioral program and writes them to one output file, choosing
 * XES or JSON by the file name. `go` fixes the output path in the `outPath` field, and every later
 * step reads that field, so it must be set before any handler runs. Random sampling re-creates and
 * runs the program repeatedly, keeping distinct traces in a set until enough are new or too many
 * consecutive runs repeat an earlier trace. Full sampling instead runs a depth-first verifier
 * whose finished traces flow through a bounded queue to a separate writer thread.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.ForgetfulVisitedStateStore;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.FiniteTracesInspection;
import torrotro.runmodes.testexecution.LimitEventNumberListener;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.runsourceio.XesEncoder;
import torrotro.scenarios.Scenario;
import torrotro.util.EquialiableJsonObject;

/**
 * This mode samples execution traces from the model and writes them to a JSON or XES file.
 * Random sampling stops once the sample size is reached or no new trace was found
 * for a configured number of consecutive runs.
 */
public class SampleMode implements RunMode {
    /**
     * Used as the fallback output name under the run-source location and as the file that
     * `createSampleFile` always writes to.
     */
    public static final String DEFAULT_OUTPUT_NAME = "samples.json";
    /**
     * Set by `go` or `createSampleFile` and then read by every handler and by
     * `readExistSampleFile`; it stays null until one of those two runs.
     */
    private Path outPath;

    /**
     * Copies the event's script-object data into a plain `HashMap` so the XES encoder gets Java
     * maps; `NativeObject` implements `Map`, which makes the copy constructor work.
     */
    private static BEvent mapDataFieldToHashMap(BEvent event) {

        try {
            return new BEvent(event.name, new HashMap<>((NativeObject) event.getData()));
        } catch (Exception ex) {
            // Any failure, such as null data (the `HashMap` copy throws) or data that is not a
            // `NativeObject`, leaves the event unchanged rather than dropping it.
            return event;
        }
    }


    @Override
    public void go(RunOptions opt) throws TorrotroException {
        // Resolved first because `writeSamplesToFile` and both handlers read the field, not a
        // parameter.
        outPath = getOutPath(opt);
        Main.log.swapStage("SAMPLER");
        Instant start = Instant.now();
        writeSamplesToFile(opt);
        Main.log.info(String.format("Duration: %,d seconds.", Duration.between(start, Instant.now()).getSeconds()));
        Main.log.info("Sample file: " + outPath);
    }

    public void writeSamplesToFile(RunOptions opt) {
        try {

            // When true, an existing file at `outPath` is neither read nor appended to;
            // `readExistSampleFile` applies the same flag.
            boolean deletePrevSamples = opt.get(Config.Keys.SAMPLE_OVERWRITE, boolean.class);

            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                    .resolve(DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);

            Main.log.fine(String.format("Writing scenarios to %s.", outPath));
            if (deletePrevSamples) {
                Main.log.info(String.format("The content of %s has been overridden due to the --overwrite flag.", outPath));
            } else {
                Main.log.fine(String.format("Adding new scenarios to %s. Run with --overwrite flag if you wish to delete the old scenarios.", outPath));
            }

            int sampleSize = opt.get(Config.Keys.SAMPLE_SIZE, int.class);
            // The check is a plain suffix test with no dot, so `samples.xes` goes to XES, and
            // every other name, including `samples.json`, goes to JSON.
            if (outPath.getFileName().toString().endsWith("xes")) {
                handleXesFile(opt, sampleSize);
            } else {
                handleJsonFile(opt, sampleSize);
            }
        } catch (TorrotroException | IOException | UncheckedIOException | RhinoException | ClassNotFoundException e) {
            // Any of these failures is logged and then ends the process with an execution-error
            // exit code rather than being rethrown.
            Main.log.error("Error during sampling")
                    .logError(e);
            Main.halt(ExitCode.ExecutionError);
        }
    }

    /**
     * Samples the model into a JSON file, using the given sample size.
     */
    public void createSampleFile(RunOptions opt, int sampleSize) throws TorrotroException {
        // Ignores any destination option and always uses the default file, so the output-directory
        // call below receives the same path twice.
        outPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
        Main.log.swapStage("SAMPLER");
        try {
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                    .resolve(DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);

            // Passes the caller's size instead of the configured `SAMPLE_SIZE`, but still reads
            // the algorithm from the options.
            handleJsonFile(opt, sampleSize);
        } catch (IOException | ClassNotFoundException e) {
            Main.log.error("Error during sampling")
                    .logError(e);
            Main.halt(ExitCode.ExecutionError);
        }
    }

    private void handleJsonFile(RunOptions opt, int sampleSize) throws TorrotroException, IOException, ClassNotFoundException {
        String algorithm = opt.get(Config.Keys.SAMPLE_ALGORITHM, String.class);
        switch (algorithm) {
            case "random":
                // In random mode the returned set already contains any traces loaded from an
                // existing file, so the whole set is written back and the logged count includes
                // the old ones.
                Set<List<EquialiableJsonObject>> samples = extractRandomPathsFromTheModel(opt, sampleSize);
                JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec();
                jsonTraceCodec.writeJsonEvents(outPath, new ArrayList<>(samples));
                Main.log.info(String.format("Wrote %,d samples to file.", samples.size()));
                break;
            case "full":
                // The full algorithm writes the file itself on a consumer thread and returns only
                // how many traces it queued.
                int size = extractDfsPathsFromTheModel(opt);
                Main.log.info(String.format("Wrote %,d samples to file.", size));
                break;
            default:
                throw new TorrotroException(String.format("sample algorithm is wrong: '%s', algorithm options are: random, full.", algorithm));
        }
    }

    private void handleXesFile(RunOptions opt, int sampleSize) throws TorrotroException {
        // XES output cannot be appended to, so an existing file without the overwrite flag stops
        // the run with a bad-request exit code.
        if (readExistSampleFile(opt)) {
            Main.log.info(String.format("The file %s already exists but adding records of XES file is not supported.\n" +
                    "Use the --delete-previous for deleting this file. Stopping.", this.outPath));
            Main.halt(ExitCode.BadRequest);
        }
        Set<Scenario> samples = extractPathsFromTheModelXes(opt, sampleSize);
        // Converts every event's data to a `HashMap` and rebuilds each scenario; collecting into a
        // set can merge scenarios that become equal after conversion.
        Set<Scenario> updatedSamplesXes = samples.stream()
                .map(test -> test.getEvents().stream()
                        .map(SampleMode::mapDataFieldToHashMap)
                        .collect(Collectors.toList()))
                .map(Scenario::new)
                .collect(Collectors.toSet());
        XesEncoder.writeEnsemble(outPath, updatedSamplesXes);
    }

    private Set<Scenario> extractPathsFromTheModelXes(RunOptions options, int sampleSize) {
        Main.log.fine(String.format("Sampling %,d random paths", sampleSize));
        Set<Scenario> samples = new HashSet<>();

        // Keeps track of how many times we have done the random walk without
        // the tests set growing.
        int notGrowingCounter = 0;
        // Counts consecutive runs that produce no new trace; for a threshold of 3, the sequence
        // duplicate, duplicate, new resets the counter to 0, and three duplicates in a row end the
        // loop.
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
        int maxDepth = options.get(Config.Keys.MAX_DEPTH.getLabel(), Integer.class);

        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        try (Context ctxt = BPjs.enterRhinoContext()) {
            while (samples.size() < sampleSize && notGrowingCounter < notGrowingThreshold) {
                // The `firstRun` flag is true only on the first iteration, so setup can tell the
                // first program build from later ones.
                TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                firstRun = false;
                BProgramRunner runner = new BProgramRunner(bprog);
                InMemoryEventLoggingListener eventLogger = runner.addListener(createEventSampler());
                // Zero or a negative depth means runs are not cut short by event count.
                if (maxDepth > 0) {
                    runner.addListener(new LimitEventNumberListener(maxDepth, runner));
                }
                runner.run();
                // Because `Scenario` values are kept in a `HashSet`, a trace equal to one already
                // sampled returns false here and counts toward the not-growing limit.
                boolean newTraceAdded = samples.add(new Scenario(eventLogger.getEvents()));
                if (newTraceAdded) {
                    notGrowingCounter = 0;
                } else {
                    notGrowingCounter++;
                }

            }
        }
        return samples;
    }

    /**
     * Randomly samples the model.
     *
     * @return The sampled scenarios, each as a list of JSON events.
     */

    public Set<List<EquialiableJsonObject>> extractRandomPathsFromTheModel(RunOptions options, int sampleSize) {
        Main.log.info(String.format("Sampling %d random paths", sampleSize));
        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        Set<List<EquialiableJsonObject>> jsonBEvents = new HashSet<>();
        // Traces already in the output file seed the set so that repeats of them count as
        // duplicates; a program is set up before the file is read.
        if (this.readExistSampleFile(options)) {
            TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
            bprog.setup();
            jsonBEvents = JsonTraceCodec.getJsonEvents(outPath);
        }

        long rounds = 0L;
        int notGrowingCounter = 0;
        // Counts only traces new in this call, so traces loaded from the file do not count toward
        // `sampleSize`.
        int scenariosAddedThisRound = 0;
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
        int maxDepth = options.get(Config.Keys.MAX_DEPTH.getLabel(), Integer.class);
        try (Context ctxt = BPjs.enterRhinoContext()) {
            while (scenariosAddedThisRound < sampleSize && notGrowingCounter < notGrowingThreshold) {
                TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                if (bprog != null) {
                    bprog.setLogLevel(BpLog.LogLevel.Off);
                }
                firstRun = false;
                BProgramRunner runner = new BProgramRunner(bprog);
                InMemoryEventLoggingListener eventLogger = runner.addListener(new InMemoryEventLoggingListener());
                if (maxDepth > 0) {
                    LimitEventNumberListener maxLengthListener = new LimitEventNumberListener(maxDepth, runner);
                    runner.addListener(maxLengthListener);
                }
                runner.run();
                // The scope is read after the run so that event data can be converted to JSON
                // against that program's globals.
                Scriptable scope = bprog.getGlobalScope();
                boolean isNewTrace = jsonBEvents.add(eventLogger.getEvents().stream()
                        .map(event -> new EquialiableJsonObject(JsonTraceCodecUtils.eventToJson(event, scope)))
                        .collect(Collectors.toList()));
                if (isNewTrace) {
                    notGrowingCounter = 0;
                    scenariosAddedThisRound++;
                } else {
                    notGrowingCounter++;
                }
                rounds++;

                // Progress is logged once every 100 runs, whether or not those runs added traces.
                if (rounds%100==0){
                    Main.log.info(String.format("%,d scenarios added.",scenariosAddedThisRound));
                    Main.log.fine(String.format(" No-grow count: %,d",notGrowingCounter));
                }
            }
        }
        return jsonBEvents;
    }


    public int extractDfsPathsFromTheModel(RunOptions options) {
        Main.log.info("Sampling all paths");
        // Bounded handoff between the verifier, which produces traces, and the file-writing
        // thread, which consumes them; capacity is 1024 traces.
        BlockingQueue<Scenario> blockingQueue = new ArrayBlockingQueue<>(1024);
        AtomicInteger counter = new AtomicInteger();
        // Without a configured `MAX_DEPTH`, traces are limited to 1000 events; both the inspection
        // and the verifier use one more than this, so a depth of 20 gives a limit of 21.
        int maxLen = options.getOptional(Config.Keys.MAX_DEPTH, Integer.class).orElse(1000);
        TraceEnqueuer outputEnqueuer = new TraceEnqueuer(counter, blockingQueue);
        ExecutionTraceInspection tracesInspection = new FiniteTracesInspection("full trace", maxLen + 1) {
            @Override
            protected void finiteTraceFound(ExecutionTrace et) {
                outputEnqueuer.enqueue(et);
                if (counter.get() % 100 == 0) {
                    Main.log.info(String.format("%d samples generated", (counter.get())));
                }
            }
        };
        try {

            TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
            TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
            // The consumer writes queued traces to `outPath` using this program; it is started
            // before verification so traces are drained while the search runs.
            FileConsumer fileConsumer = new FileConsumer(blockingQueue, bprog, outPath);
            Thread consumerThread = new Thread(fileConsumer);
            consumerThread.start();

            DfsBProgramVerifier vfr = new DfsBProgramVerifier(bprog);
            vfr.addInspection(tracesInspection);
            // A forgetful store does not remember visited states, so the search explores every
            // path instead of skipping states it has seen before.
            vfr.setVisitedStateStore(new ForgetfulVisitedStateStore());

            vfr.setMaxTraceLength(maxLen + 1);
            vfr.setProgressListener(new DfsBProgramVerifier.ProgressListener() {

                @Override
                public void started(DfsBProgramVerifier vfr) {
                }

                @Override
                public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) {
                }

                @Override
                public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {
                    outputEnqueuer.enqueue(aTrace);
                    if (counter.get() % 100 == 0) {
                        Main.log.info(String.format("%d samples generated", (counter.get())));
                    }
                }

                @Override
                public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
                    // Returning true lets the search keep going after a violation instead of
                    // stopping.
                    return true;
                }

                @Override
                public void done(DfsBProgramVerifier vfr) {

                }
            });

            vfr.verify(bprog);
            // The poison trace signals the consumer that no more traces will come, and `join`
            // waits until everything queued is written before the count is returned.
            blockingQueue.put(FileConsumer.POISON_TRACE);
            consumerThread.join();
            return counter.get();
        } catch (Exception e) {
            // All failures here, including interruption while waiting on the queue or thread, are
            // wrapped unchecked, so the caller's checked-exception handler does not see them by
            // their original type.
            throw new RuntimeException(e);
        }
    }

    private Path getOutPath(RunOptions opt) {
        Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                .resolve(DEFAULT_OUTPUT_NAME);
        // The path is made absolute and normalized, so the logged path and the existence checks
        // use the same resolved form.
        return opt.getDestinationFilePath(defaultOutputPath).toAbsolutePath().normalize();
    }

    private boolean readExistSampleFile(RunOptions opt){

        boolean deletePrevSamples = opt.get(Config.Keys.SAMPLE_OVERWRITE, boolean.class);

        // True only when the overwrite flag is off and the output file already exists; either
        // condition failing means samples start from an empty set.
        return !deletePrevSamples && Files.exists(outPath);
    }

    private static InMemoryEventLoggingListener createEventSampler() {
        // A logging listener whose only change is that runtime errors of a sampled run are
        // reported through the application log.
        return new InMemoryEventLoggingListener() {
            @Override
            public void error(BProgram bp, Exception ex) {
                Main.log.error("Failure sampling scenario").logError(ex);
            }
        };
    }


}
