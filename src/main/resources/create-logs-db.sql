-- The runs database of torrotro (products/internal/runs-db.db).
-- Run on every open of the database, so every statement must be safe to repeat.
CREATE TABLE IF NOT EXISTS Metadata (
    property    TEXT PRIMARY KEY,
    value       TEXT
);

CREATE TABLE IF NOT EXISTS SuiteRun (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    projectName TEXT,
    startTime   TEXT,
    runSource   TEXT
);

CREATE TABLE IF NOT EXISTS SingleRun (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    suiteRunId        INTEGER,
    startTime         TEXT,
    duration          TEXT,
    result            TEXT,
    descriptionResult TEXT,
    title             TEXT,
    tags              TEXT,
    FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id)
);

CREATE TABLE IF NOT EXISTS ScriptRecord (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    suiteRunId    INTEGER,
    singleRunId   INTEGER,
    headline      TEXT NOT NULL,
    script        TEXT,
    exitCode      INTEGER,
    result        TEXT CHECK( result IN ('OK','FAIL','ERROR', 'SUCCESS', 'SKIP') ) NOT NULL,
    FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id),
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);

CREATE TABLE IF NOT EXISTS EventSelection (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    singleRunId INTEGER,
    eventName   TEXT,
    eventData   TEXT,
    bEvent      TEXT,
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);

CREATE TABLE IF NOT EXISTS ExecutionRecord (
    id                          INTEGER PRIMARY KEY AUTOINCREMENT,
    eventSelectionId            INTEGER,
    actuatorName                TEXT,
    result                      TEXT,
    remarks                     TEXT,
    executionProblemDescription TEXT,
    FOREIGN KEY(eventSelectionId) REFERENCES EventSelection(id)
);

CREATE TABLE IF NOT EXISTS LoggedArtifacts (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    executionRecordId INTEGER,
    singleRunId       INTEGER,
    title             TEXT,
    mimeType          TEXT,
    FOREIGN KEY(executionRecordId) REFERENCES ExecutionRecord(id),
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);

CREATE TABLE IF NOT EXISTS tags (
    id       INTEGER PRIMARY KEY AUTOINCREMENT,
    TagName  TEXT,
    TagValue TEXT
);

CREATE TABLE IF NOT EXISTS scenarioTags (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    singleRunId INTEGER,
    tagId       INTEGER,
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id),
    FOREIGN KEY(tagId) REFERENCES tags(id)
);
