package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

/**
 * Ends every run replayed by a go/no-go report row program.
 */
public class EndOfReportEvent extends BEvent {
    public static final String NAME = "EndOfReport";

    public EndOfReportEvent() {
        super(NAME);
    }
}
