/*
 * Aggregates a suite run for reporting: its id, start, duration and number of runs, a count per
 * result type, and an event count per run id. Counts are set directly or incremented, and lookups
 * of absent keys return 0 rather than null.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import torrotro.reports.ExecutionResult;

public class SuiteRunMetadata {
    private int id;
    private LocalDateTime start;
    private Duration duration;

    private int runCount;
    /**
     * EnumMap keeps result types in enum declaration order and rejects null keys.
     */
    private final Map<ExecutionResult.RESULT, Integer> results = new EnumMap<>(ExecutionResult.RESULT.class);
    private final Map<Integer, Integer> eventCountPerRun = new HashMap<>();

    public SuiteRunMetadata() {
    }

    public SuiteRunMetadata(int id, LocalDateTime start, Duration duration, int runCount) {
        this.id = id;
        this.start = start;
        this.duration = duration;
        this.runCount = runCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setResult(ExecutionResult.RESULT resType, int count) {
        results.put(resType, count);
    }

    public int getResult(ExecutionResult.RESULT resType) {
        return results.getOrDefault(resType, 0);
    }

    /**
     * The name is upper-cased and trimmed before lookup, so " terminated " finds the count stored
     * for TERMINATED.
     */
    public int getResult(String resTypeName) {
        return results.getOrDefault(ExecutionResult.RESULT.getEnum(resTypeName.toUpperCase().trim()), 0);
    }


    /**
     * Reads through getResult, so a first increment starts from 0: an absent type becomes 1, and a
     * count of 4 becomes 5.
     */
    public void incResult(ExecutionResult.RESULT resType) {
        results.put(resType, 1 + getResult(resType));
    }

    public void setEventCount(int runId, int count) {
        eventCountPerRun.put(runId, count);
    }

    public int getEventCount(int runId) {
        return eventCountPerRun.getOrDefault(runId, 0);
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }
}
