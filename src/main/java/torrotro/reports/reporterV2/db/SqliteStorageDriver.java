/*
 * Stores test-run reports in a SQLite file and reads them back as entry objects. The driver keeps
 * the ids of the last suite, run, event and execution record it inserted, and each write uses
 * those ids. Calls must therefore follow the order addSuite, addRun, addEvent, actuationPerformed,
 * addLoggedArtifacts, and a record is tied to whatever rows came before it. Script outputs and
 * artifacts are written as files under the artifacts location and named after their database row
 * id. Readers rebuild the same paths from the ids. Opening the driver creates the schema, then
 * brings an older stored schema version up to DB_VERSION.
 */
package torrotro.reports.reporterV2.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.LoggerArtifact;
import torrotro.reports.reporterV2.SuiteIdListener;
import torrotro.util.DateTimeUtils;
import torrotro.util.FileUtils;
import torrotro.util.ResourceUtils;

public class SqliteStorageDriver implements StorageDriver {
    /**
     * File name of the database, created inside the project's internal location.
     */
    public static final String DB_NAME = "runs-db.db";
    /**
     * Stored in the Metadata table and compared with the stored value on open to decide which
     * migration steps run.
     */
    private static final String DB_VERSION = "2.1.6";
    private static final String DB_CREATION_SCRIPT = "create-logs-db.sql";
    private Connection connection;
    private final List<SuiteIdListener> listeners = new ArrayList<>();
    private final RunOptions opts;
    /**
     * Current-row ids, null until the matching add call runs; they hold -1 when the insert failed,
     * because executeSqlCommand returns -1 on error.
     */
    private Integer suiteRunId;
    private Integer singleRunId;
    private Integer eventSelectionId;
    private Integer executionRecordId;

    /**
     * Only a SQLException from opening or migrating is wrapped here; a TorrotroException from
     * directory creation or a version mismatch propagates unchanged.
     */
    public SqliteStorageDriver(RunOptions opts) throws TorrotroException {
        this.opts = opts;
        try {
            Path baseDir = opts.getLocation(RunOptions.ProjectLocation.Internal);
            createConnection(baseDir);
        } catch (SQLException e) {
            throw new TorrotroException("Exception while opening report database", e);
        }
    }

    private void createConnection(Path baseDir) throws TorrotroException, SQLException {
        if (!Files.exists(baseDir)) {
            try {
                Files.createDirectories(baseDir);
            } catch (IOException e) {
                throw new TorrotroException("Failed to create directory " + baseDir);
            }
        }
        // SQLite creates the file at this path if it does not exist yet.
        Path dbPath = baseDir.resolve(DB_NAME);
        String connectionString = "jdbc:sqlite:" + dbPath;
        this.connection = DriverManager.getConnection(connectionString);

        if (connection != null) {
            connection.getMetaData();
            // Runs the creation script on every open, before the version is read, so a fresh file
            // gets its schema before Metadata is queried; any failure is only logged by
            // executeSqlCommand.
            createDatabase();
        }

        // An empty string means either no version row or a failed query; in both cases the current
        // version is stamped and no migration runs.
        String dbValue = getDbVersion();
        if (dbValue.equals("")) {
            setDbVersion();
        } else if (!dbValue.equals(DB_VERSION)) {
            // An unlisted version cannot be migrated, so the connection is closed before aborting,
            // leaving no open handle on the file.
            if(!isValidVersion(dbValue)){
                connection.close();
                throw new TorrotroException("Runs DB version is different from " + DB_VERSION + ". Please delete directory " + baseDir);
            }
            // Steps cascade, and strings are compared lexicographically. Example: stored "2.1.3"
            // skips the first three steps, because it compares greater than "2.0.1", "2.0.2" and
            // "2.1.2". It then runs the 2.1.3, 2.1.4 and 2.1.5 steps in that order. Later steps
            // rely on the table and column names set by earlier ones.
            if(dbValue.compareTo("2.0.1") <= 0){
                addRemarksToActuationRecord();
            }
            if(dbValue.compareTo("2.0.2") <= 0){
                addScriptTable();
            }
            if(dbValue.compareTo("2.1.2") <= 0){
                updateActuationTable();
            }
            if(dbValue.compareTo("2.1.3") <= 0){
                updateActuationTableName();
            }
            if(dbValue.compareTo("2.1.4") <= 0){
                updateSingleRunEntryTable();
            }
            if(dbValue.compareTo("2.1.5") <= 0){
                updateSingleRunEntryTableScenario();
            }
            // Stamps DB_VERSION only after all applicable steps have run, so an interrupted open
            // repeats the migration next time.
            setDbVersion();
        }
    }

    /**
     * Adds the run title and tag columns for the scenario-tagging schema.
     */
    private void updateSingleRunEntryTableScenario() {
        executeSqlCommand("ALTER TABLE SingleRun ADD COLUMN title TEXT");
        executeSqlCommand("ALTER TABLE SingleRun ADD COLUMN tags TEXT");
        executeSqlCommand("ALTER TABLE SingleRun ADD tagIndex title TEXT");
        // Backfills existing rows so every run has a title, using its own row id.
        executeSqlCommand("UPDATE SingleRun SET title=id WHERE title is NULL");
    }

    private void updateSingleRunEntryTable() {
        executeSqlCommand("ALTER TABLE SingleRun ADD COLUMN descriptionResult TEXT");
    }

    /**
     * Drops any existing ExecutionRecord table first, because the rename that follows would fail
     * if the target name were already taken.
     */
    private void updateActuationTableName(){
        executeSqlCommand("DROP TABLE ExecutionRecord;");
        executeSqlCommand("ALTER TABLE ActuationRecord RENAME TO ExecutionRecord;");
        executeSqlCommand("ALTER TABLE ExecutionRecord RENAME COLUMN actuationProblemDescription TO executionProblemDescription;");
        executeSqlCommand("ALTER TABLE LoggedArtifacts RENAME COLUMN actuationRecordId TO executionRecordId;");
    }

    /**
     * Changes the column's storage type through a temporary column: rename, re-add as TEXT, copy
     * the cast values, drop the temporary column.
     */
    private void updateActuationTable(){
        executeSqlCommand("ALTER TABLE ActuationRecord RENAME COLUMN actuatorName to tmp");
        executeSqlCommand("ALTER TABLE ActuationRecord ADD COLUMN actuatorName TEXT");
        executeSqlCommand("UPDATE ActuationRecord SET actuatorName = CAST(tmp as TEXT)");
        executeSqlCommand("ALTER TABLE ActuationRecord DROP COLUMN tmp");
        // Empty names become NULL, so "no actuator" has a single representation.
        executeSqlCommand("UPDATE ActuationRecord SET actuatorName=NULL WHERE actuatorName = \"\"");
    }


    private void addRemarksToActuationRecord() {
        executeSqlCommand("ALTER TABLE ActuationRecord ADD remarks TEXT");
    }

    /**
     * Lists the versions the migration chain in createConnection knows how to upgrade, including
     * the current one.
     */
    private boolean isValidVersion(String dbValue) {
        return List.of("2.0.1", "2.0.2", "2.1.2", "2.1.3", "2.1.4", "2.1.5", "2.1.6").contains(dbValue);
    }

    /**
     * In this table, suite-level scripts leave singleRunId unset and run-level scripts fill it.
     */
    private void addScriptTable() {
        String addTable = """
                CREATE TABLE IF NOT EXISTS ScriptRecord (
                id            INTEGER PRIMARY KEY AUTOINCREMENT,
                suiteRunId    INTEGER,
                singleRunId   INTEGER,
                headline      TEXT NOT NULL,
                script        TEXT,
                exitCode      INTEGER,
                result        TEXT CHECK( result IN ('OK','FAIL','ERROR', 'SUCCESS', 'SKIP') ) NOT NULL,
                FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id)
                FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
                );""";
        executeSqlCommand(addTable);
    }

    private void setDbVersion() {
        // The version is passed as a bound parameter; this runs both for a new database and after
        // a migration.
        executeSqlCommand("INSERT OR REPLACE INTO Metadata (property, value) VALUES ('version',?)", DB_VERSION);

    }

    /**
     * Returns "" when there is no version row or the query fails; the failure is logged only at
     * fine level.
     */
    public String getDbVersion() {
        try (PreparedStatement pstmt = this.connection.prepareStatement("SELECT value from Metadata WHERE property = 'version'")) {
            ResultSet rs = pstmt.executeQuery();
            if(rs.next()){
               return rs.getString("value");
            }
        } catch (SQLException e) {
            Main.log.fine("Failed to get the sqlite Database version");
        }
        return "";
    }

    /**
     * The script is read from the application's resources and executed as one command.
     */
    public void createDatabase() {
        String createString = ResourceUtils.readString(DB_CREATION_SCRIPT);
        executeSqlCommand(createString);
    }

    /**
     * Returns the connection's last inserted row id, or -1 on failure. Errors are logged and never
     * thrown, so callers must treat -1 as failure. After an UPDATE, the returned id refers to the
     * last INSERT, not to the updated row.
     */
    private int executeSqlCommand(String sql, Object... args) {
        if (args.length == 0) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(sql);
                return lastInsertedEntry();
            } catch (SQLException e) {
                Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
            }
        } else {
            try (PreparedStatement pstmt = this.connection.prepareStatement(sql)) {
                // JDBC parameters are 1-based, so args[0] binds to the first placeholder. A null
                // argument matches no branch, so this loop sets no value for its placeholder.
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    if (arg instanceof Integer) {
                        pstmt.setInt(i + 1, (Integer) arg);
                    } else if (arg instanceof Long) {
                        pstmt.setLong(i + 1, (Long) arg);
                    } else if (arg instanceof LocalDateTime) {
                        // Timestamps are stored as text in DateTimeUtils.DATE_TIME_FORMATTER form;
                        // the readers parse them back with the same formatter.
                        pstmt.setString(i + 1, DateTimeUtils.DATE_TIME_FORMATTER.format((LocalDateTime) arg));
                    } else if (arg instanceof String) {
                        pstmt.setString(i + 1, (String) arg);
                    }
                }
                pstmt.executeUpdate();
                return lastInsertedEntry();
            } catch (SQLException e) {
                Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
            }
        }
        return -1;
    }

    /**
     * last_insert_rowid() is scoped to this connection, so it reports the row just inserted by
     * executeSqlCommand on the same connection.
     */
    private Integer lastInsertedEntry() {
        String sqlCommand = "SELECT last_insert_rowid()";
        try (Statement statement = connection.createStatement())
               {
            statement.execute(sqlCommand);
            ResultSet result = statement.getResultSet();
            return result.next() ? result.getInt("last_insert_rowid()") : -1;
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Starts a new suite: later runs and suite scripts attach to this id, and listeners learn it
     * right after the insert.
     */
    public void addSuite(SuiteRunEntry suiteRunEntry) {
        suiteRunId = executeSqlCommand("INSERT INTO SuiteRun (projectName, startTime, runSource) VALUES (?,?,?)",
                suiteRunEntry.getProjectName(), suiteRunEntry.getStartTime(), suiteRunEntry.getRunSource());
        listeners.forEach(l -> l.updateSuiteId(suiteRunId));
    }

    /**
     * Links the run to the current suiteRunId, so addSuite must come first; later events, run
     * scripts, tags and artifacts attach to this run.
     */
    public void addRun(SingleRunEntry singleRunEntry) {
        singleRunId = executeSqlCommand("INSERT INTO SingleRun (suiteRunId, startTime) VALUES (?,?)", suiteRunId,
                singleRunEntry.getStartTime());
        listeners.forEach(l -> l.updateRunId(singleRunId));
    }

    @Override
    public void updateRunTitle(String title) {
        // Matching on both ids limits the update to the current run of the current suite.
        executeSqlCommand("UPDATE SingleRun SET title = ? WHERE id = ? AND suiteRunId = ?", title, singleRunId, suiteRunId);
    }

    @Override
    public void updateRunTags(List<String> tagName, String tagValue) {
        // Tag.nameForDb flattens the name list into one column value; getTagsMap turns it back
        // into a list with Tag.nameToList.
        String name = Tag.nameForDb(tagName);
        int tagId = -1;

        String sqlQuery = "SELECT id FROM tags WHERE TagName=? AND TagValue=?";

        try (PreparedStatement stmt = this.connection.prepareStatement(sqlQuery)) {
            stmt.setString(1, name);
            stmt.setString(2, tagValue);
            ResultSet rs = stmt.executeQuery();
            // When several rows match, the last id read wins.
            while (rs.next()) {
                tagId = rs.getInt("id");
            }
        } catch (SQLException ex) {
            Main.log.warn(String.format("Cannot write artifact: %s, of run: %d", ex.getMessage(), singleRunId));
        }

        // -1 here means no existing tag matched, or the lookup failed; either way a new tag row is
        // inserted.
        if(tagId == -1) {
            tagId = executeSqlCommand("INSERT INTO tags (TagName, TagValue) VALUES (?, ?)", name, tagValue);
        }

        // Links the tag, whether found or newly created, to the current run.
        executeSqlCommand("INSERT INTO scenarioTags (singleRunId, tagId) VALUES (?, ?)", singleRunId, tagId);
    }

    /**
     * Suite-level script: the row has no singleRunId. Its output file goes directly in the suite
     * directory, named script-<row id> with the suffix for text/plain. loadScriptTrace rebuilds
     * exactly this path.
     */
    public void addSuiteScript(ScriptRecordEntry scriptRecordEntry) {
        if (suiteRunId == null) {
            throw new RuntimeException(String.format("fail save script before starting new test. Script info: key:%s, script:%s", scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript()));
        }
        int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?)",
                suiteRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());
        Path scriptPath = pathForArtifact(suiteRunId, null, "script-" + scriptRecordId, "text/plain");
        createDirectories(scriptPath);
        try {
            Files.write(scriptPath, scriptRecordEntry.getOutput());
        } catch (IOException ex) {
            Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", ex.getMessage(), singleRunId));
        }
    }

    /**
     * Run-level script: same as addSuiteScript, but the row carries the current singleRunId and
     * the output file sits in that run's subdirectory.
     */
    public void addSingleRunScript(ScriptRecordEntry scriptRecordEntry) {
        if (singleRunId == null) {
            throw new RuntimeException(String.format("call save script before starting new test. Script info: key:%s, script:%s", scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript()));
        }
        int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, singleRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?,?)",
                suiteRunId, singleRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());
        Path scriptPath = pathForArtifact(suiteRunId, singleRunId, "script-" + scriptRecordId, "text/plain");
        createDirectories(scriptPath);
        try {
            Files.write(scriptPath, scriptRecordEntry.getOutput());
        } catch (IOException ex) {
            Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", ex.getMessage(), singleRunId));
        }
    }

    /**
     * The new id becomes the parent for following actuationPerformed calls, so events must be
     * added before their actuations.
     */
    public void addEvent(EventSelectionEntry event) {
        eventSelectionId = executeSqlCommand("INSERT INTO EventSelection (singleRunId, eventName, eventData, bEvent) VALUES (?,?,?,?)",
                singleRunId, event.getEventName(), event.getEventData(), event.getbEvent());
    }

    /**
     * Attaches the record to the most recent event; its id becomes the parent for following
     * addLoggedArtifacts calls.
     */
    public void actuationPerformed(ExecutionRecordEntry record) {
        executionRecordId = executeSqlCommand("INSERT INTO ExecutionRecord (eventSelectionId, actuatorName, result, remarks, executionProblemDescription) VALUES (?,?,?,?,?)",
                eventSelectionId, record.getActuatorName(), record.getResult().toString(), record.getRemarks(), record.getExecutionProblemDescription());
    }

    /**
     * Duration is stored with Duration.toString (ISO-8601, e.g. PT2.5S), which the readers parse
     * back with Duration.parse. descriptionResult is written only when non-null, so a null value
     * leaves the column untouched.
     */
    public void endRun(SingleRunEntry singleRun) {
        if(singleRun.getDescriptionResult() != null) {
            executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ?, descriptionResult = ? WHERE id = ? AND suiteRunId = ?",
                    singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRun.getDescriptionResult() , singleRunId, suiteRunId);
        }else{
            executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ? WHERE id = ? AND suiteRunId = ?",
                singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRunId, suiteRunId);
        }
        // Fallback title: a run that never got one is titled with its own id, matching the
        // migration backfill.
        executeSqlCommand("UPDATE SingleRun SET title = ? WHERE id = ? AND suiteRunId = ? AND title is NULL", singleRunId, singleRunId, suiteRunId);
    }

    /**
     * The returned entry carries the new row id. The file is stored under <suite>/<run>/<id> plus
     * a MIME suffix, the same path getAllArtifacts computes when reading.
     */
    public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact) {
        LoggedArtifactsEntry retVal = new LoggedArtifactsEntry(executionRecordId, singleRunId, artifact.getArtifactsTitle(), artifact.getMimeType());
        int artifactId = executeSqlCommand("INSERT INTO LoggedArtifacts (executionRecordId, singleRunId, title, mimeType) VALUES (?,?,?,?)",
                executionRecordId, singleRunId, retVal.getTitle(), retVal.getMimeType());
        retVal.setId(artifactId);
        Path artifactPath = pathForArtifact(suiteRunId, singleRunId, String.valueOf(artifactId), artifact.getMimeType());
        createDirectories(artifactPath);
        writeArtifact(artifact, artifactPath);
        return retVal;
    }

    /**
     * A file artifact is copied, overwriting any existing file, and then repointed at the stored
     * copy. Other artifacts have their in-memory content written. I/O errors are logged and not
     * thrown.
     */
    private void writeArtifact(LoggerArtifact artifact, Path artifactPath) {
        try {
            if (artifact.isFileArtifact()) {
                Files.copy(artifact.getPath().get(), artifactPath, StandardCopyOption.REPLACE_EXISTING);
                artifact.setPath(artifactPath);
            } else {
                Files.write(artifactPath, artifact.getContent());
            }
        } catch (IOException ex) {
            Main.log.warn(String.format("Cannot write artifact: %s, of run: %d", ex.getMessage(), singleRunId));
        }
    }

    /**
     * Failure is only logged, so the write that follows fails and is logged by its own caller.
     */
    private static void createDirectories(Path filePath) {
        Path parent = filePath.getParent();
        if (!Files.exists(parent)) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ex) {
                Main.log.error("Failed to create artifact directory: " + parent.toAbsolutePath().normalize()).logError(ex);
            }
        }
    }

    public List<SuiteRunEntry> getAllSuites() {
        return getSuiteRunEntries("SELECT * FROM SuiteRun ORDER BY startTime DESC");
    }

    /**
     * n is inserted into the SQL text as the LIMIT, so at most the n most recently started suites
     * are returned.
     */
    public List<SuiteRunEntry> getLastSuites(int n) {
        return getSuiteRunEntries("SELECT * FROM SuiteRun ORDER BY startTime DESC limit " + n);
    }

    @Override
    public List<SuiteRunEntry> getSpecificSuites(List<Integer> suitesId) {
        // Example: ids [4, 7] produce "(4, 7)", giving "... WHERE id in(4, 7) ...".
        String ids = suitesId.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
        String sqlQuery = "SELECT * FROM SuiteRun WHERE id in" + ids + " ORDER BY startTime DESC";
        return getSuiteRunEntries(sqlQuery);
    }

    /**
     * Each suite also gets its suite-level script records. Any SQL error discards rows already
     * read and returns an empty list.
     */
    private List<SuiteRunEntry> getSuiteRunEntries(String sqlQuery) {
        List<SuiteRunEntry> result = new ArrayList<>();

        try (Statement stmt = this.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                SuiteRunEntry suiteRunEntry = new SuiteRunEntry(rs.getInt("id"), rs.getString("projectName"),
                        LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), rs.getString("runSource"));
                // The script load uses its own Statement, so this ResultSet stays open while it
                // runs.
                suiteRunEntry.setScriptsRecord(loadSuiteScriptTrace(suiteRunEntry.getId()));
                result.add(suiteRunEntry);
            }
        } catch (SQLException e) {
            return new ArrayList<>();
        }
        return result;
    }

    public List<SingleRunEntry> getAllRuns(int suiteId) {
        List<SingleRunEntry> result = new ArrayList<>();
        try (Statement stmt = this.connection.createStatement()) {
            String sqlQuery = "SELECT * FROM SingleRun WHERE suiteRunId=" + suiteId;
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                // A run without a stored duration, such as one never ended with endRun, reports
                // Duration.ZERO.
                Duration duration = Optional.ofNullable(rs.getString("duration")).map(Duration::parse).orElse(Duration.ZERO);
                SingleRunEntry runEntry = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"), rs.getString("descriptionResult"), rs.getString("title"));
                result.add(runEntry);
            }
        } catch (Exception e) {
            Main.log.fine("failed to read run from test suite: " + suiteId + " because: " + e.getMessage());
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Returns null when no run has this id. Otherwise the run gets its events (each with
     * actuations and artifacts), its run-level scripts and its tag map.
     */
    public SingleRunEntry getFullRun(int singleRunId) {
        SingleRunEntry retVal = null;
        try (Statement stmt = this.connection.createStatement()) {
            String sqlQuery = "SELECT * FROM SingleRun WHERE id=" + singleRunId;
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                Duration duration = Optional.ofNullable(rs.getString("duration")).map(Duration::parse).orElse(Duration.ZERO);
                retVal = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"), rs.getString("descriptionResult"), rs.getString("title"));
                retVal.setEvents(loadRunTrace(retVal.getSuiteRunId(), retVal.getId(),true));
                retVal.setScriptsRecord(loadRunScriptTrace(retVal.getId()));
                retVal.setTagIndex(getTagsMap(retVal.getId()));
            }
        } catch (SQLException e) {
            Main.log.log(AdaptiveOut.Level.Fine, e);
        }
        return retVal;
    }
    /**
     * Works in two steps: first the link rows for the run, then the tag rows they point to. Values
     * are grouped by name list; e.g. tags (env, prod) and (env, qa) give {[env]: [prod, qa]}.
     */
    public Map<List<String>, List<String>> getTagsMap(final int singleRunId){
        Map<List<String>, List<String>> tags = new HashMap<>();
        List<ScenarioTag> scenarioTags = new LinkedList<>();

        try (Statement stmt = this.connection.createStatement()) {
            String sqlQuery = "SELECT * FROM scenarioTags WHERE singleRunId=" + singleRunId;
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ScenarioTag scenarioTag = new ScenarioTag(rs.getInt("id"),rs.getInt("singleRunId"), rs.getInt("tagId"));
                scenarioTags.add(scenarioTag);
            }

            String ids = scenarioTags.stream().map(ScenarioTag::getTagId).map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
            sqlQuery = "SELECT * FROM tags WHERE id in " + ids ;

            // Reusing the Statement closes the first ResultSet, which has already been fully read.
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                Tag tag = new Tag(rs.getInt("id"),rs.getString("TagName"),rs.getString("TagValue"));
                List<String> keys = Tag.nameToList(tag.getName());
                tags.putIfAbsent(keys, new ArrayList<>());
                tags.get(keys).add(tag.getValue());
            }
        } catch (SQLException e) {
            Main.log.log(AdaptiveOut.Level.Fine, e);
        }

        return tags;
    }

    /**
     * Light load: events only, without actuations; suiteId is null because it is only needed to
     * build artifact paths.
     */
    public List<EventSelectionEntry> getRunTrace(int singleRunId) {
        return loadRunTrace(null,singleRunId, false);
    }

    /**
     * suiteId and runId only shape the returned file paths; the query filters by executionRecordId
     * alone.
     */
    @Override
    public List<LoggedArtifactsEntry> getAllArtifacts(int suiteId, int runId, int executionRecordId) {
        List<LoggedArtifactsEntry> result = new ArrayList<>();
        try (Statement stmt = this.connection.createStatement()) {

            String sqlQuery = "SELECT * FROM LoggedArtifacts WHERE executionRecordId=" + executionRecordId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                LoggedArtifactsEntry lie = new LoggedArtifactsEntry(rs.getInt("id"),
                        rs.getInt("executionRecordId"), rs.getInt("singleRunId"), rs.getString("title"), rs.getString("mimeType"));
                lie.setPath(pathForArtifact(suiteId, runId, String.valueOf(lie.getId()), lie.getMimeType()));
                result.add(lie);
            }
        } catch (SQLException e) {
            Main.log.fine("Error getting artifact list from DB: " + e.getMessage());
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Listeners are called on every addSuite and addRun with the new id.
     */
    public void addListener(SuiteIdListener suiteIdListener) {
        listeners.add(suiteIdListener);
    }

    @Override
    public void close() {
        try {
            // Checking isClosed makes repeated close calls harmless.
            if (connection != null && !connection.isClosed()) {
                this.connection.close();
            }
        } catch (SQLException e) {
            Main.log.warn(String.format("Failed to close database connection for database : %s", DB_NAME));
        }
    }

    @Override
    public SuiteRunMetadata getSuiteRunMd(int suiteId) {
        // Builds the summary from the suite row's start time, the number of runs, the sum of their
        // durations and a tally of their results.
        SuiteRunMetadata retVal = new SuiteRunMetadata();
        retVal.setId(suiteId);
        getSpecificSuites(List.of(suiteId)).forEach(suite -> retVal.setStart(suite.getStartTime()));
        List<SingleRunEntry> runs = getAllRuns(suiteId);
        retVal.setRunCount(runs.size());
        retVal.setDuration(runs.stream().map(SingleRunEntry::getDuration).reduce(Duration.ZERO, Duration::plus));
        runs.stream().map(SingleRunEntry::getResult).forEach(retVal::incResult);

        // The inner join means runs with no events never get an event count.
        try (Statement stmt = this.connection.createStatement();
             ResultSet rs = stmt.executeQuery("select sr.id as id, count(*) as count from SingleRun sr inner join EventSelection es on sr.id=es.singleRunId where sr.suiteRunId=" + suiteId + " group by sr.id;")) {
            while (rs.next()) {
                retVal.setEventCount(rs.getInt("id"), rs.getInt("count"));
            }
        } catch (SQLException se) {
            Main.log.logError(se);
        }
        return retVal;
    }

    /**
     * @param isFullLoad also loads the actuations of each event, with their artifacts
     */
    private List<EventSelectionEntry> loadRunTrace(Integer suiteId, Integer singleRunId, boolean isFullLoad) {
        // With isFullLoad, each event also loads its actuations and their artifacts, which uses
        // suiteId and singleRunId for artifact paths.
        List<EventSelectionEntry> result = new ArrayList<>();
        try (Statement stmt = this.connection.createStatement()) {
            String sqlQuery = "SELECT * FROM EventSelection WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                EventSelectionEntry ese = new EventSelectionEntry(rs.getInt("id"),
                        rs.getInt("singleRunId"), rs.getString("eventName"), rs.getString("eventData"), rs.getString("bEvent"));
                if (isFullLoad) {
                    ese.setActuations(getAllActuation(suiteId, singleRunId, ese.getId(), true));
                }
                result.add(ese);
            }
        } catch (SQLException e) {
           // Any SQL error returns an empty list, dropping events already read.
           return new ArrayList<>();
        }
        return result;
    }

    private List<ScriptRecordEntry> loadSuiteScriptTrace(Integer suiteRunId) {
        String sqlQuery = "SELECT * FROM ScriptRecord WHERE suiteRunId=" + suiteRunId + " ORDER BY id ASC";
        return loadScriptTrace(sqlQuery);
    }

    private List<ScriptRecordEntry> loadRunScriptTrace(Integer singleRunId) {
        String sqlQuery = "SELECT * FROM ScriptRecord WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
        return loadScriptTrace(sqlQuery);
    }

    private List<ScriptRecordEntry> loadScriptTrace(String sqlQuery) {
        List<ScriptRecordEntry> result = new ArrayList<>();
        try (Statement stmt = this.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                // getInt returns 0 for SQL NULL, so 0 is mapped back to null, which marks a
                // suite-level script. pathForArtifact then leaves out the run directory.
                Integer singleRunId = rs.getInt("singleRunId") != 0 ? rs.getInt("singleRunId") : null;
                ScriptRecordEntry sre = new ScriptRecordEntry(rs.getInt("id"),
                        rs.getInt("suiteRunId"), singleRunId,
                        rs.getString("headline"), rs.getString("script"),
                        rs.getInt("exitCode"), rs.getString("result"));
                sre.setPath(pathForArtifact(sre.getSuiteRunId(), singleRunId, "script-" + sre.getId(), "text/plain"));
                result.add(sre);
            }
        } catch (SQLException e) {
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Light load: returns actuations without their artifacts.
     */
    public List<ExecutionRecordEntry> getAllActuations(int eventId) {
        return getAllActuation(null,null, eventId, false);
    }

    private List<ExecutionRecordEntry> getAllActuation(Integer suiteId, Integer runId, int eventId, boolean isFullLoad) {
        List<ExecutionRecordEntry> result = new ArrayList<>();
        try (Statement stmt = this.connection.createStatement()) {
            String sqlQuery = "SELECT * FROM ExecutionRecord WHERE eventSelectionId=" + eventId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ExecutionRecordEntry are = new ExecutionRecordEntry(rs.getInt("id"),
                        rs.getInt("eventSelectionId"), rs.getString("actuatorName"), rs.getString("result"), rs.getString("remarks"), rs.getString("executionProblemDescription"));
                // Artifacts are loaded through a separate Statement, so this ResultSet stays open.
                if (isFullLoad) {
                    are.setArtifactsEntries(getAllArtifacts(suiteId, runId, are.getId()));
                }
                result.add(are);
            }
        } catch (SQLException e) {
            return new ArrayList<>();
        }
        return result;
    }

    /*
     Layout: <artifacts dir>/<suite id>[/<run id>]/<filename><suffix for mime type>
     */
    private Path pathForArtifact(Integer suite, Integer runId, String filename, String mimeType) {
        // Example: suite 3, run 12, file "5" gives <artifacts>/3/12/5 plus the suffix FileUtils
        // maps the MIME type to; a null runId gives <artifacts>/3/5 plus suffix.
        Path path = opts.getLocation(RunOptions.ProjectLocation.Artifacts).resolve(Integer.toString(suite));
        if (runId != null) {
            path = path.resolve(Integer.toString(runId));
        }
        return path.resolve(String.format("%s%s", filename, FileUtils.mimeTypeToSuffix(mimeType)));
    }
}
