/*
 * Holds one ExecutionResult, which the setter can replace after construction.
 */
package torrotro.reports;

public class ExecutionSummary {

    private ExecutionResult result;
   

    public ExecutionSummary(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

}
