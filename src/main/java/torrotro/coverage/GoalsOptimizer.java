/*
 * Finds a small test plan in which every goal group returned by a JavaScript function in the model
 * is covered by at least one sampled trace. optimize tags the traces with the groups they satisfy,
 * filling the shared maps that all later steps read. createPlans then draws random covering plans
 * and minimizes each on a thread pool by recursively dropping traces that no goal depends on
 * alone. All tasks compete for one shared best plan, and the search stops on a size threshold, a
 * stability count, a timeout or interruption.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.PresenceTraceGroup;
import torrotro.bprogram.TestPlan;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.scenarios.Scenario;
import torrotro.util.FullTimeUnit;

public class GoalsOptimizer implements OptimizerInterface {
    private final Scriptable scope;
    /**
     * Guards the compare-and-replace of the shared best plan in updateBestTestPlan.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Counts plans, across all tasks, that reached a state where no trace could be removed; read
     * only for periodic logging.
     */
    private final AtomicInteger evaluatedNumber = new AtomicInteger();
    private final AtomicBoolean firstImprovement = new AtomicBoolean(true);
    private final RunOptions opt;
    private final Predicate<CurrentStatus> halter;
    // here the keys are the ensemble goals
    Map<PresenceTraceGroup, List<Scenario>> taggedGoals;
    // map from a trace to all goals that it is a part of.
    Map<Scenario, List<PresenceTraceGroup>> taggedTraces;

    public GoalsOptimizer(Scriptable scope, RunOptions opt) {
        this.scope = scope;
        this.opt = opt;
        taggedGoals = new HashMap<>();
        taggedTraces = new HashMap<>();
        halter = createHaltPredicate(opt);
    }

    /**
     * Combines two optional halt rules with OR; an unset key contributes a rule that is never
     * true. With threshold 5, the search halts once the best plan has 5 traces or fewer; with
     * stability 3, a task halts once it has reached the current best size 3 times without beating
     * it.
     */
    private static Predicate<CurrentStatus> createHaltPredicate(RunOptions opt) {
        Optional<Integer> optionalThreshold = opt.getOptional(Config.Keys.HALT_CONDITION_THRESHOLD, Integer.class);
        Optional<Integer> optionalStability = opt.getOptional(Config.Keys.HALT_CONDITION_STABILITY, Integer.class);

        Predicate<CurrentStatus> thresholdPredicate = optionalThreshold
                .<Predicate<CurrentStatus>>map(threshold -> o -> threshold >= o.getAggregator().get().getSize())
                .orElseGet(() -> o -> false);
        Predicate<CurrentStatus> stabilityCounterPredicate = optionalStability
                .<Predicate<CurrentStatus>>map(stability -> o -> stability <= o.getStabilityCounter().get())
                .orElseGet(() -> o -> false);
        return thresholdPredicate.or(stabilityCounterPredicate);
    }

    /**
     * Records, in both directions, which sample traces each model goal group contains. Groups that
     * no trace matches never become keys of taggedGoals, so later steps only try to cover
     * reachable goals. The maps end up unmodifiable, so a second call that finds any match throws
     * UnsupportedOperationException.
     */
    void tagAllPaths(Set<Scenario> allTraces, Scriptable scope, Context context) {
        List<List<EventSet>> goalsList = getGoalsList(scope, context);
        for (List<EventSet> currGoals : goalsList) {
            PresenceTraceGroup goals = new PresenceTraceGroup(new HashSet<>(currGoals));
            for (Scenario trace : allTraces) {
                if (goals.contains(trace)) {
                    taggedGoals.putIfAbsent(goals, new ArrayList<>());
                    taggedGoals.get(goals).add(trace);

                    taggedTraces.putIfAbsent(trace, new ArrayList<>());
                    taggedTraces.get(trace).add(goals);
                }
            }

        }
        // make the maps unmodifiable.
        taggedTraces = Collections.unmodifiableMap(taggedTraces);
        taggedGoals = Collections.unmodifiableMap(taggedGoals);

    }


    /**
     * Calls the no-argument model function named under GOALS_FUNCTION and converts its result,
     * e.g. [[e1, e2], [e1, e3]], into two EventSet lists in the same order. Any other shape is
     * logged with its Java type and JSON form and passed to Main.halt with a model-integrity code.
     */
    protected List<List<EventSet>> getGoalsList(Scriptable scope, Context ctxt) {
        List<List<EventSet>> output = new ArrayList<>();

        String ensembleGoalsFunction = opt.get(Config.Keys.GOALS_FUNCTION, String.class);
        // get the ensemble definition from the javascript model file.
        Object goalsFunctionObj = scope.get(ensembleGoalsFunction, scope);

        // if the function exist, it should return an array of array of eventSet
        if (goalsFunctionObj instanceof NativeFunction) {
            NativeFunction goalsFunction = (NativeFunction) goalsFunctionObj;
            Object ensembleGoals = goalsFunction.call(ctxt, scope, goalsFunction, new Object[0]);
            // if array of goals is correct
            if (ensembleGoals instanceof NativeArray) {
                NativeArray ensembleGoalsOutLayer = (NativeArray) ensembleGoals;
                for (Object list : ensembleGoalsOutLayer) {
                    List<EventSet> eventSetList = new ArrayList<>();
                    // if current goal is a list of eventSet
                    if (list instanceof NativeArray) {
                        NativeArray ensembleGoalsInnerLayer = (NativeArray) list;
                        for (Object eventSet : ensembleGoalsInnerLayer) {
                            // if d element in the inner list is a eventSet
                            if (eventSet instanceof EventSet) {
                                eventSetList.add(((EventSet) eventSet));
                            } else {
                                Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). Instead of eventSet got(" + getType(eventSet) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(eventSet));
                                Main.halt(ExitCode.ModelIntegrity);
                            }
                        }
                    } else {
                        Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). Instead of array of eventSet got(" + getType(list) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(list));
                        Main.halt(ExitCode.ModelIntegrity);
                    }
                    output.add(eventSetList);
                }
            } else {
                Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). Instead array of eventSet arrays got(" + getType(ensembleGoals) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(ensembleGoals));
                Main.halt(ExitCode.ModelIntegrity);
            }
        } else {
            Main.log.error("Expected an Function that returns an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). Instead of function got(" + getType(goalsFunctionObj) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(goalsFunctionObj));
            Main.halt(ExitCode.ModelIntegrity);
        }
        return output;
    }

    private static String getType(Object object) {
        return object != null ? object.getClass().getSimpleName() : "null";
    }

    /**
     * Keeps one random plan as the starting best, then submits GOALS_GENERATION_SELECTION_COUNT
     * minus one more random plans for minimization, so a count of 1 returns an unminimized random
     * plan. The parallel stream only builds plans and submits tasks. After shutdown the call waits
     * up to the timeout, shutdownNow then interrupts any task still running, and whatever plan is
     * best at that moment is returned.
     */
    public TestPlan createPlans(Set<PresenceTraceGroup> goals, FullTimeUnit timeout) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        AtomicReference<TestPlan> bestPlan = new AtomicReference<>(getRandomTestPlan(goals));
        Integer testPlanNumber = opt.get(Config.Keys.GOALS_GENERATION_SELECTION_COUNT, Integer.class);
        IntStream.range(1, testPlanNumber)
                .parallel()
                .forEach(
                        i -> {
                            TestPlan p = getRandomTestPlan(goals);
                            minimizePlan(p, goals, bestPlan, executorService);
                        }
                );
        executorService.shutdown();
        try {
            executorService.awaitTermination(timeout.getTime(), timeout.getTimeUnit());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            executorService.shutdownNow();
        }
        return bestPlan.get();
    }

    /**
     * Loops once per goal: each pass picks an uncovered goal at random, marks only that goal as
     * covered and adds a random trace from its list, so a trace may be added even though its goals
     * were already covered by earlier picks. Every goal passed in must be a key of taggedGoals, or
     * the null list throws NullPointerException.
     */
    private TestPlan getRandomTestPlan(Set<PresenceTraceGroup> goals) {
        TestPlan testPlan = new TestPlan();
        Random random = ThreadLocalRandom.current();
        Set<PresenceTraceGroup> coveredGoals = new HashSet<>();
        while (coveredGoals.size() < goals.size()) {
            // get a goal that is not yet covered
            List<PresenceTraceGroup> uncoveredGoals = goals.stream().filter(x -> !coveredGoals.contains(x)).collect(Collectors.toList());
            PresenceTraceGroup nextGoal = uncoveredGoals.get(random.nextInt(uncoveredGoals.size()));
            coveredGoals.add(nextGoal);
            //select random trace that covers the goal.
            List<Scenario> tracesOfNextGoal = taggedGoals.get(nextGoal);
            Scenario traceCoveringGoal = tracesOfNextGoal.get(random.nextInt(tracesOfNextGoal.size()));
            testPlan.addTrace(traceCoveringGoal);
        }
        return testPlan;
    }

    /**
     * Runs one plan's minimization as a pool task, using a goal map restricted to the plan's
     * traces and a stability counter of its own; the best plan is shared by all tasks.
     */
    @SuppressWarnings("CodeBlock2Expr")
    private void minimizePlan(TestPlan p, Set<PresenceTraceGroup> goals, AtomicReference<TestPlan> bestPlan, ExecutorService executorService) {
        executorService.submit(() -> {

            Map<PresenceTraceGroup, List<Scenario>> currentTaggedGoals = customTaggedGoals(goals, p.getTraces());
            AtomicInteger stabilityCounter = new AtomicInteger(0);
            minimizePlan(p, currentTaggedGoals, new CurrentStatus(bestPlan, stabilityCounter));
        });
    }

    /**
     * Depth-first search over removals. A trace that is the only remaining coverer of some goal
     * must stay. Any other trace can be dropped without uncovering a goal, because each goal it
     * covers still has another trace. When nothing is removable, the plan is offered as the best.
     * Otherwise up to GOALS_NON_MINIMAL_SUITE removals are tried, each on a fresh copy; with 5
     * removable traces and a setting of 2, two branches are explored.
     */
    private void minimizePlan(TestPlan p, Map<PresenceTraceGroup, List<Scenario>> currentTaggedGoals, CurrentStatus status) {
        // The interrupt check here is what lets shutdownNow cut the recursion short.
        if (halter.test(status) || Thread.currentThread().isInterrupted()) {
            return;
        }
        Set<Scenario> cannotRemove = currentTaggedGoals.values().stream().filter(traces -> traces.size() == 1)
                .map(traces -> traces.get(0)).collect(Collectors.toSet());
        Stream<Scenario> traceStream = p.getTraces().stream().filter(trace -> !cannotRemove.contains(trace));
        Object[] removable = traceStream.toArray();
        if (removable.length == 0) {
            this.progressLog();
            this.updateBestTestPlan(p, status);
        } else {
            Random random = new Random();
            Integer roundNumber = opt.get(Config.Keys.GOALS_NON_MINIMAL_SUITE, Integer.class);
            int rounds = Math.min(roundNumber, removable.length);
            for (int i = 0; i < rounds; i++) {
                Scenario toRemove = getRemoveableTrace(removable, random, i);
                TestPlan newPlan = newTestPlan(p, toRemove);
                Map<PresenceTraceGroup, List<Scenario>> filteredTaggedGoals = customTaggedGoals(currentTaggedGoals.keySet(), newPlan.getTraces());
                minimizePlan(newPlan, filteredTaggedGoals, status);
            }
        }
    }

    /**
     * With three or fewer candidates, rounds never exceed the array length, so indexing by round
     * tries distinct traces in order; above that, picks are random and can repeat.
     */
    private static Scenario getRemoveableTrace(Object[] removable, Random random, int index) {
        if (removable.length <= 3) {
            return (Scenario) removable[index];
        }
        return ((Scenario) removable[random.nextInt(removable.length)]);
    }

    /**
     * Compares under the read lock and moves to the write lock only for a strictly smaller plan.
     * The read lock is released first, because ReentrantReadWriteLock cannot upgrade a held read
     * lock and the thread would block.
     */
    private void updateBestTestPlan(TestPlan p, CurrentStatus status) {
        this.lock.readLock().lock();
        if (p.getSize() == status.getAggregator().get().getSize()) {
            status.getStabilityCounter().incrementAndGet();
        }
        if (p.getSize() < status.getAggregator().get().getSize()) {
            this.lock.readLock().unlock();
            this.lock.writeLock().lock();

            // Rechecked under the write lock, since another task may have stored a smaller plan
            // between releasing the read lock and acquiring the write lock.
            int previousSize = status.getAggregator().get().getSize();
            if (p.getSize() < previousSize) {
                // Only this task's counter is reset; other tasks keep their counts.
                status.getStabilityCounter().set(0);
                status.getAggregator().set(p);
                if (firstImprovement.get()) {
                    Main.log.fine(String.format("Improved test plan from size %d to size %d", previousSize, p.getSize()));
                    firstImprovement.set(false);
                } else {
                    Main.log.fine("Found a better Test Plan! size: " + p.getSize());
                }
            }

            this.lock.writeLock().unlock();
        } else {
            this.lock.readLock().unlock();
        }
    }

    private void progressLog() {
        int currentEvaluated = this.evaluatedNumber.incrementAndGet();
        // Logs every 10000th minimal plan, counted across all tasks.
        if (currentEvaluated % 10000 == 0) {
            Main.log.fine("test suite evaluated " + (currentEvaluated));
        }
    }

    /**
     * Rebuilds the goal map for a shrunken plan: each goal keeps, in taggedGoals order, only the
     * traces still in the plan. Every goal must be a key of taggedGoals.
     */
    private Map<PresenceTraceGroup, List<Scenario>> customTaggedGoals(Set<PresenceTraceGroup> goals, Set<Scenario> tracesList) {
        Map<PresenceTraceGroup, List<Scenario>> goalsMap = new HashMap<>();
        for (PresenceTraceGroup goal : goals) {
            List<Scenario> originalTrace = taggedGoals.get(goal);
            List<Scenario> filterTrace = originalTrace.stream()
                    .filter(tracesList::contains)
                    .collect(Collectors.toList());
            goalsMap.put(goal, filterTrace);
        }
        return goalsMap;
    }

    /**
     * Returns a copy without the trace and leaves the original intact, so sibling removal branches
     * start from the same plan.
     */
    private TestPlan newTestPlan(TestPlan originalPlan, Scenario toRemove) {
        Set<Scenario> traces = originalPlan.getTraces().stream().filter(x -> !x.equals(toRemove)).collect(Collectors.toSet());
        return new TestPlan(traces);
    }

    /**
     * Tags the sample inside a Rhino context that try-with-resources closes after planning. The
     * timeout string, or null when HALT_CONDITION_TIMEOUT is unset, is passed on together with a
     * value of 10 minutes.
     */
    @Override
    public TestPlan optimize(Set<Scenario> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        try (Context ctxt = BPjs.enterRhinoContext()) {
            tagAllPaths(sample, scope, ctxt);
            String timeout = opt.getOptional(Config.Keys.HALT_CONDITION_TIMEOUT, String.class).orElse(null);
            return createPlans(taggedGoals.keySet(), new FullTimeUnit(timeout, 10, TimeUnit.MINUTES));
        }
    }



    /**
     * Bundles the plan reference shared by every task with one task's stability counter; the halt
     * predicate inspects this pair.
     */
    class CurrentStatus {
        AtomicReference<TestPlan> aggregator;
        AtomicInteger stabilityCounter;

        public CurrentStatus(AtomicReference<TestPlan> aggregator, AtomicInteger stabilityCounter) {
            this.aggregator = aggregator;
            this.stabilityCounter = stabilityCounter;
        }

        public AtomicReference<TestPlan> getAggregator() {
            return aggregator;
        }

        public AtomicInteger getStabilityCounter() {
            return stabilityCounter;
        }

    }

}
