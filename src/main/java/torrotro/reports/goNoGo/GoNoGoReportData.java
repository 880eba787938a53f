/*
 * Builds a go/no-go report as JSON from test runs stored in the SQLite database. A report script
 * defines REPORT_ID and a ROWS array. Every stored run's event trace is replayed against the
 * script's initial snapshot, and a run belongs to a row when replay reaches a state rejected with
 * the accepting message. Each row counts its runs as passed, failed or error and keeps a
 * Beta-distribution interval for the pass rate. An extra row collects runs that matched no user
 * row, and a total row covers every run. createReportJSON must run first, because it sets the db
 * and bprog fields that getRuns reads.
 */
package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.BProgramSyncSnapshotCloner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.json.JSONObject;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.util.DateTimeUtils;

public class GoNoGoReportData {
    /**
     * Shared by all instances, so each report's executor gets its own name suffix ("GoNoGo-1",
     * "GoNoGo-2", ...).
     */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();
    private StorageDriver db;
    private TorrotroBProgram bprog;

    /**
     * Resolves the report file from the REPORT_CONF option relative to the project path, fails
     * early if it is missing or absent, and builds a b-program that loads only that file.
     */
    private static TorrotroBProgram setupBProgram(RunOptions options) throws TorrotroException {
        String reportString = options.getOptional(Config.Keys.REPORT_CONF, String.class).orElseThrow(() -> new TorrotroException("Missing --GoNoGo-config argument"));
        Path report = Path.of(options.getProjectPath().toString(), reportString);
        if (!Files.exists(report)) {
            throw new TorrotroException("Cannot find file: " + report);
        }
        TorrotroBProgramBuilder builder = new TorrotroBProgramBuilder(options);
        builder.addFile(report);
        return Main.setupBProgram(options, builder);
    }

    private List<Row> computeRowsData(AcceptingTestProxy proxy, BProgramSyncSnapshot init, Map[] rows, Map<SingleRunEntry, List<BEvent>> runs) throws TorrotroException {
        StorageModificationStrategy strategy = init.getBProgram().getStorageModificationStrategy();
        // The executor is created here and shut down in the finally block below, even when replay
        // is interrupted.
        ExecutorService execSvc = BPjs.getExecutorServiceMaker().makeWithName("GoNoGo-" + INSTANCE_COUNTER.incrementAndGet());
        List<Row> result = new LinkedList<>();
        try {
            // Starts the initial snapshot once. Every row, and every run within a row, then
            // replays from this same started snapshot.
            init = init.start(execSvc, strategy);
            for(Map row : rows){
                result.add(computeRowData(proxy, init, row, true, runs, strategy, execSvc));
            }

            // Collects the "id" of every run accepted by at least one user row. Runs whose
            // SingleRunEntry id is not in this set go into the extra catch-all row.
            Set<Integer> allAccepting = result.stream().flatMap(row -> row.accepting.stream()).map(r -> r.getInt("id")).collect(Collectors.toSet());
            Map<SingleRunEntry, List<BEvent>> notIncludedRuns = runs.entrySet().stream().filter(e -> !allAccepting.contains(e.getKey().getId())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Passes false, so every remaining run is counted in the catch-all row without
            // replaying it.
            result.add(computeRowData(proxy, init, Map.of("title", "Runs not included in user-defined rows", "description", "An automatically added row that includes all runs that where not included in the above rows"), false, notIncludedRuns, strategy, execSvc));
        } catch (InterruptedException e) {
            throw new TorrotroException("Error while executing report's program.", e);
        } finally {
            execSvc.shutdownNow();
        }
        return result;
    }

    /**
     * Sorts the runs accepted by this row into passed, failed and error lists. With
     * useIsAcceptingFunc false, every run is taken and isAccepting is skipped through
     * short-circuit evaluation, which is why the total row can pass null for the strategy and
     * executor.
     */
    private Row computeRowData(AcceptingTestProxy proxy, BProgramSyncSnapshot init, Map row, boolean useIsAcceptingFunc,
                                      Map<SingleRunEntry, List<BEvent>> runs, StorageModificationStrategy strategy, ExecutorService execSvc) throws TorrotroException {
        String title = (String) row.get("title");
        String desc = (String) row.get("description");

        Main.log.info("Computing row: "+title+"\n\t"+desc);

        List<JSONObject> accepting = new ArrayList<>();
        List<JSONObject> passed = new ArrayList<>();
        List<JSONObject> failed = new ArrayList<>();
        List<JSONObject> error_or_halted = new ArrayList<>();

        for (Map.Entry<SingleRunEntry, List<BEvent>> run : runs.entrySet()) {
            SingleRunEntry singleRunEntry = run.getKey();
            List<BEvent> bEvents = run.getValue();
            // Sets the current row title on the proxy before each replay, so the proxy holds the
            // row being evaluated while its program runs.
            proxy.setCurrentRowTitle(title);
            if (!useIsAcceptingFunc || isAccepting(init, bEvents, execSvc, strategy)) {
                accepting.add(singleRunEntry.toJson());
                if (singleRunEntry.getResult().equals(ExecutionResult.RESULT.FAIL)) {
                    failed.add(singleRunEntry.toJson());
                } else if (singleRunEntry.getResult().equals(ExecutionResult.RESULT.ERROR)) {
                    error_or_halted.add(singleRunEntry.toJson());
                } else if (singleRunEntry.getResult().equals(ExecutionResult.RESULT.OK) || singleRunEntry.getResult().equals(ExecutionResult.RESULT.SUCCESS)) {
                    passed.add(singleRunEntry.toJson());
                } else {
                    throw new TorrotroException("Unexpected run status - " + singleRunEntry.getResult());
                }
            }
        }
        return new Row(title, desc, accepting, passed, failed, error_or_halted);
    }

    private void addStatisticalInformation(List<Row> rows) {
    }

    /**
     * Accepting means the snapshot is invalid and its violation message equals
     * AcceptingTestProxy.ACCEPTED_MESSAGE. Any other violation counts as a rejection.
     */
    private static boolean isAcceptingState(BProgramSyncSnapshot s){
        return !s.isStateValid() && s.getViolationTag().getMessage().equals(AcceptingTestProxy.ACCEPTED_MESSAGE);
    }

    /**
     * Replays one trace event by event and returns true as soon as a state is accepting. It
     * returns false on the first state that is invalid but not accepting, and also false when the
     * trace ends without acceptance.
     */
    private static boolean isAccepting(BProgramSyncSnapshot init, List<BEvent> events, ExecutorService execSvc, StorageModificationStrategy strategy) throws TorrotroException {
        ArrayList<BProgramRunnerListener> listeners = new ArrayList<>();
        // Cloning keeps the shared initial snapshot unchanged, so each run replays from the same
        // start.
        BProgramSyncSnapshot state = BProgramSyncSnapshotCloner.clone(init);
        if(isAcceptingState(state)) return true;
        if(!state.isStateValid()) return false;
        try {
            for (BEvent e : events) {
                state = state.triggerEvent(e, execSvc, listeners, strategy);
                if (isAcceptingState(state))
                    return true;
                if (!state.isStateValid())
                    return false;
            }
            return false;
        } catch (InterruptedException e) {
            throw new TorrotroException("Error while executing report's program.", e);
        }
    }

    /**
     * Maps each run of the suite to its decoded event trace. A decode failure, or a duplicate key
     * in toMap, surfaces as a RuntimeException and is rethrown as TorrotroException.
     */
    private Map<SingleRunEntry, List<BEvent>> getRuns(int suiteId) throws TorrotroException {
        try {
            return db.getAllRuns(suiteId).stream().collect(Collectors.toMap(Function.identity(),
                run -> {
                    List<BEvent> trace = db.getRunTrace(run.getId()).stream().map(event -> {
                        // Events are decoded in the b-program's global scope, so bprog must
                        // already be set up.
                        try {return JsonTraceCodecUtils.jsonToEvent(new JSONObject(event.getbEvent()), bprog.getGlobalScope());
                        } catch (ClassNotFoundException | IOException ex) {throw new RuntimeException(ex);}
                    }).collect(Collectors.toList());
                    // Each trace ends with an extra EndOfReportEvent, which gives the row programs
                    // one more event after the last recorded one.
                    trace.add(new EndOfReportEvent());
                    return trace;
                }));
        } catch (RuntimeException e) {throw new TorrotroException("Failed to fetch previous runs from DB", e);}
    }

    public JSONObject createReportJSON(RunOptions opts) throws TorrotroException {
        this.db = new SqliteStorageDriver(opts);
        LocalDateTime time = LocalDateTime.now();

        bprog = setupBProgram(opts);
        AcceptingTestProxy proxy = new AcceptingTestProxy();
        // The proxy is placed in global scope as "test" before setup(), so the report script can
        // call test.accepting().
        bprog.putInGlobalScope("test", proxy);
        BProgramSyncSnapshot init = bprog.setup();
        String reportId = bprog.getFromGlobalScope("REPORT_ID", String.class).orElseThrow(
                () -> new TorrotroException("report file does not include the line:\nconst REPORT_ID = '<report name>';"));
        Map[] rows = bprog.getFromGlobalScope("ROWS", Map[].class).orElseThrow(() -> new TorrotroException("report file does not include " +
                "the array of rows:\n" +
                "const ROWS = [\n" +
                "  {\n" +
                "    title: '<row title>',\n" +
                "    description: '<row description>',\n" +
                "    func: function () {\n" +
                "      bthread(this.name + ': bt1', function () {\n" +
                "        sync({waitFor: <event-set>})\n" +
                "        test.accepting();>\n" +
                "      })\n" +
                "    }\n" +
                "  }"));
        // Titles are compared with distinct(). For example, two rows titled "login" give 1
        // distinct title for 2 rows and are rejected; two rows with no title (both null) are also
        // rejected.
        if (Arrays.stream(rows).map(row -> row.get("title")).distinct().count() != rows.length)
            throw new TorrotroException("Rows' titles must be unique");

        Stream<Integer> suites = db.getAllSuites().stream().map(SuiteRunEntry::getId);
        Map<SingleRunEntry, List<BEvent>> runs = new HashMap<>();
        // A suite whose runs cannot be loaded is logged at fine level and skipped, so the report
        // covers only the suites that load.
        suites.forEach(suiteId ->{
            try {
                Map<SingleRunEntry, List<BEvent>> suiteRuns = getRuns(suiteId);
                runs.putAll(suiteRuns);
            }catch (TorrotroException e){
                Main.log.fine("failed to get tests from suite: "+suiteId);
            }
        });
        // The user rows and the catch-all row are computed first; the total row then counts every
        // run without replay.
        List<Row> reportRows = computeRowsData(proxy, init, rows, runs);
        Row totalRow = computeRowData(proxy, init, Map.of("title", "Total report", "description", ""),
                false, runs, null, null);

        return new JSONObject().
                put("project", opts.getProjectPath().getFileName().toString()).
                put("report_id", reportId).
                put("report_date", DateTimeUtils.format(time)).
                put("total_runs", totalRow.accepting).
                put("total_runs_size", totalRow.accepting.size()).
                put("total_IntervalL", totalRow.intervalL * 100.0).
                put("total_IntervalH", (totalRow.intervalH - totalRow.intervalL) * 100.0).
                put("total_IntervalM", totalRow.intervalM * 100.0).
                put("rows", reportRows.stream().map(Row::toJson).collect(Collectors.toList()));
    }

    /**
     * One report row: its accepted runs split by outcome, plus a pass-rate estimate taken from a
     * Beta(passed, failed + error) distribution.
     */
    public static class Row {
        public final String title;
        public final String description;
        public final List<JSONObject> accepting;
        public final List<JSONObject> failed;
        public final List<JSONObject> error_or_halted;
        public final List<JSONObject> passed;
        public final double intervalL;
        public final double intervalH;
        public final double intervalM;
        /**
         * Tail probability on each side, so L and H are the 2.5% and 97.5% quantiles, which
         * together form a 95% interval.
         */
        private final static double confidence = 0.025;


        public Row(String title, String description, List<JSONObject> accepting, List<JSONObject> passed, List<JSONObject> failed,
                   List<JSONObject> error_or_halted) {
            this.title = title;
            this.description = description;
            this.accepting = accepting;
            this.failed = failed;
            this.error_or_halted = error_or_halted;
            this.passed = passed;

            BetaDistribution bd = new BetaDistribution(1.0 * passed.size(), 1.0 * (error_or_halted.size() + failed.size()));
            // When both passes and non-passes exist, the interval comes from quantiles. For
            // example, 3 passed and 1 failed give Beta(3,1) with mean 3/(3+1) = 0.75, written as
            // 75.
            if (this.error_or_halted.size() + this.failed.size() > 0 && this.passed.size() > 0) {
                this.intervalL = bd.inverseCumulativeProbability(confidence);
                this.intervalH = bd.inverseCumulativeProbability(1 - confidence);
                this.intervalM = bd.getNumericalMean();
            } else if (this.passed.size() > 0) {
                this.intervalL = 1;
                this.intervalH = 1;
                this.intervalM = 1;
            } else {
                this.intervalL = 0;
                this.intervalH = 0;
                this.intervalM = 0;
            }
        }

        /**
         * Keys match GoNoGoKeys. The interval values are multiplied by 100, and IntervalH holds
         * the width, not the upper bound.
         */
        public JSONObject toJson() {
            return new JSONObject()
                    .put("title", title)
                    .put("description", description)
                    .put("total", accepting)
                    .put("total_size", accepting.size())
                    .put("passed", passed)
                    .put("passed_size", passed.size())
                    .put("failed", failed)
                    .put("failed_size", failed.size())
                    .put("error", error_or_halted)
                    .put("error_size", error_or_halted.size())
                    .put("IntervalL", intervalL * 100.0)
                    .put("IntervalH", (intervalH - intervalL) * 100.0)
                    .put("IntervalM", intervalM * 100.0);
        }
    }

}
