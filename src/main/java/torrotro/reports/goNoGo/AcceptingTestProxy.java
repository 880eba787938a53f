package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.execution.tasks.FailedAssertionException;

import java.io.Serializable;

/**
 * The {@code test} object of a go/no-go report row program. {@code test.accepting()}
 * marks the current state as accepting the run.
 */
public class AcceptingTestProxy implements Serializable {
    public static final String ACCEPTED_MESSAGE = "Test is accepted by criterion";

    private String currentRowTitle;

    public void setCurrentRowTitle(String currentRowTitle) {
        this.currentRowTitle = currentRowTitle;
    }

    public void accepting() {
        throw new FailedAssertionException(ACCEPTED_MESSAGE);
    }
}
