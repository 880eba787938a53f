/*
 * Defines the storage contract for test results. Write calls record suites, runs, run titles and
 * tags, scripts, selected events, actuations and logged artifacts. Read calls return suites, runs,
 * traces, actuations and artifacts by id, and listeners for suite ids can be registered.
 */
package torrotro.reports.reporterV2.db;

import java.io.Closeable;
import java.util.List;

import torrotro.TorrotroException;
import torrotro.reports.LoggerArtifact;
import torrotro.reports.reporterV2.SuiteIdListener;

public interface StorageDriver extends Closeable {
    String getDbVersion();

    void createDatabase() throws TorrotroException;

    void addSuite(SuiteRunEntry suite);

    void addRun(SingleRunEntry run);


    /**
     * Takes no run id, so the implementation decides which run gets the title; updateRunTags
     * likewise identifies its target only by scenario path.
     */
    void updateRunTitle(String title);

    void updateRunTags(List<String> scenarioPath, String json);


    public void addSuiteScript(ScriptRecordEntry script);

    public void addSingleRunScript(ScriptRecordEntry script);

    public void addEvent(EventSelectionEntry event);

    public void actuationPerformed(ExecutionRecordEntry actuation);

    public void endRun(SingleRunEntry run);

    public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact);

    List<SuiteRunEntry> getAllSuites();

    List<SuiteRunEntry> getLastSuites(int numOfSuites);

    List<SuiteRunEntry> getSpecificSuites(List<Integer> suiteIds);

    List<SingleRunEntry> getAllRuns(int suiteRunId);

    SingleRunEntry getFullRun(int runId);

    SuiteRunMetadata getSuiteRunMd(int suiteRunId);

    List<EventSelectionEntry> getRunTrace(int runId);

    List<ExecutionRecordEntry> getAllActuations(int eventId);

    List<LoggedArtifactsEntry> getAllArtifacts(int suiteId, int runId, int eventId);

    void addListener(SuiteIdListener listener);

    /**
     * Redeclared without IOException, so callers, including try-with-resources blocks, need not
     * catch a checked exception.
     */
    @Override
    void close();

}
