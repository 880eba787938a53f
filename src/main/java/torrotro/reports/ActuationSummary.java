/*
 * Wraps an ExecutionResult with free-text remarks and a list of logger artifacts, so an actuation
 * can return one object. Each static factory builds the matching ExecutionResult through that
 * class's own factories and wraps it. For example, ok() carries the shared OK instance, and
 * fail(expected, actual) carries a new AssertionFail. isOk and notOk only delegate to the wrapped
 * result.
 */
package torrotro.reports;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActuationSummary extends ExecutionSummary{
   
    String remarks;
    ArrayList<LoggerArtifact> artifacts = new ArrayList<>();

    public ActuationSummary(ExecutionResult result) {
        super(result);
    }
    
    public List<LoggerArtifact> getArtifacts() {
        return artifacts;
    }

    /**
     * Null artifacts are dropped, so this method never adds a null entry to the list.
     */
    public void add(LoggerArtifact newArtifacts) {
        if (newArtifacts != null) {
            artifacts.add(newArtifacts);
        }
    }

    public boolean isOk() {
        return getResult().isOk();
    }

    public boolean notOk() {
        return !isOk();
    }

  
    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }


    public static ActuationSummary ok() {
        return new ActuationSummary(ExecutionResult.OK);
    }
    
    public static ActuationSummary success() {
        return new ActuationSummary(ExecutionResult.SUCCESS);
    }

    public static ActuationSummary fail(String message) {
        return new ActuationSummary(ExecutionResult.fail(message));
    }
    
    public static ActuationSummary fail(Object expected, Object actual) {
        return new ActuationSummary(ExecutionResult.fail(expected, actual));
    }

    public static ActuationSummary error(Exception exception) {
        return new ActuationSummary(ExecutionResult.error(exception));
    }
    
    public static ActuationSummary error(Exception exception, String message) {
        return new ActuationSummary(ExecutionResult.error(exception, message));
    }
    
    
    /**
     * Remarks take no part in equality or hashing. Two summaries are equal when their results and
     * artifact lists are equal, and only when both are exactly this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActuationSummary record = (ActuationSummary) o;

        return  getResult().equals(record.getResult()) && 
                getArtifacts().equals(record.getArtifacts());
    }

    @Override
    public int hashCode() {
        return Objects.hash( getResult(), getArtifacts());
    }
    

}
