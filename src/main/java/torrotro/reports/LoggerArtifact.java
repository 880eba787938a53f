/*
 * Holds one named output item with a MIME type. Its body is either an in-memory byte array or a
 * file path, and the chosen constructor sets exactly one of the two. The setters for content and
 * title return this, so calls can be chained. Equality compares every field.
 */
package torrotro.reports;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class LoggerArtifact {

    private String artifactsTitle;
    private String mimeType;
    private byte[] content;
    private Path path;


    /**
     * Builds an in-memory artifact; the path stays null until setPath is called.
     */
    public LoggerArtifact(String artifactsTitle, byte[] content, String aMimeType) {
        this.artifactsTitle = artifactsTitle;
        this.content = content;
        this.mimeType = aMimeType;
    }

    /**
     * Builds a file-backed artifact; the content stays null.
     */
    public LoggerArtifact(String artifactsTitle, Path tmpFilePath, String aMimeType) {
        this.artifactsTitle = artifactsTitle;
        this.path = tmpFilePath;
        this.mimeType = aMimeType;
    }

    /**
     * Shortcut for an in-memory artifact with the "text/plain" MIME type.
     */
    public static LoggerArtifact getTextMime(String artifactsTitle, byte[] content) {
        return new LoggerArtifact(artifactsTitle, content, "text/plain");
    }

    public byte[] getContent() {

        return content;
    }

    public LoggerArtifact setContent(byte[] content) {
        this.content = content;
        return this;
    }

    public String getArtifactsTitle() {
        return artifactsTitle;
    }

    public LoggerArtifact setArtifactsTitle(String artifactsTitle) {
        this.artifactsTitle = artifactsTitle;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(Path aPath) {
        this.path = aPath;
    }

    /**
     * Wraps the nullable field, so content-only artifacts return an empty Optional.
     */
    public Optional<Path> getPath() {
        return Optional.ofNullable(path);
    }

    /**
     * True only when there are no bytes and a path is set. An artifact given both, for example
     * through setContent after the path constructor, counts as in-memory.
     */
    public boolean isFileArtifact(){
        return (this.getContent()==null && this.getPath().isPresent());
    }


    @Override
    public int hashCode() {
        // Hashes only the title and MIME type. This fits equals, because objects it treats as
        // equal always share those two fields. For example, the result is 71*(71*3 + hash(title))
        // + hash(mime).
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.artifactsTitle);
        hash = 71 * hash + Objects.hashCode(this.mimeType);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LoggerArtifact other = (LoggerArtifact) obj;
        if (!Objects.equals(this.artifactsTitle, other.artifactsTitle)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.mimeType, other.mimeType)) {
            return false;
        }
        // Arrays.equals compares the bytes element by element, so two distinct arrays with the
        // same bytes are equal; two null contents are also equal.
        return Arrays.equals(this.content, other.content);
    }
}
