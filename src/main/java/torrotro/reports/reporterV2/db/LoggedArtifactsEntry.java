/*
 * Describes one artifact logged during an execution: its title, MIME type and file path, tied to
 * an execution record and a single run. The path is not a constructor argument. It must be
 * assigned with setPath before toJson, which normalizes it without a null check, while toString
 * accepts a missing path.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

public class LoggedArtifactsEntry implements DbEntry {
    private int id;
    private int executionRecordId;
    /**
     * Boxed Integer, but both constructors and setSingleRunId take an int. It is therefore
     * non-null once constructed, and getSingleRunId never returns null.
     */
    private Integer singleRunId;
    private String title;
    private String mimeType;
    private Path path;

    public LoggedArtifactsEntry(int id, int executionRecordId, int singleRunId, String title, String mimeType) {
        this.id = id;
        this.executionRecordId = executionRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    /**
     * For a new artifact, id stays 0 until setId assigns it.
     */
    public LoggedArtifactsEntry(int executionRecordId, int singleRunId, String title, String mimeType) {
        this.executionRecordId = executionRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getExecutionRecordId() {
        return executionRecordId;
    }

    public void setExecutionRecordId(int executionRecordId) {
        this.executionRecordId = executionRecordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Integer getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    /**
     * Normalizing removes redundant segments, so a path such as logs/./run/../a.png is exported as
     * logs/a.png.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("executionRecordId", getExecutionRecordId())
                .put("singleRunId", getSingleRunId())
                .put("title", getTitle())
                .put("path", getPath().normalize())
                .put("mimeType", getMimeType());
    }

    @Override
    public String toString() {
        return "LoggedArtifactsEntry{" +
                "id=" + id +
                ", executionRecordId=" + executionRecordId +
                ", singleRunId=" + singleRunId +
                ", title=" + title +
                ", mimeType=" + mimeType +
                ", path=" + path +
                '}';
    }
}
