/*
 * Replays a fixed Scenario as an event selection strategy. At each sync point it offers only the
 * scenario's next event, regardless of what the b-program requests, and selecting that event
 * advances the cursor.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import torrotro.scenarios.Scenario;

public class PlaybackESS implements EventSelectionStrategy{
    private final Scenario trace;
    /**
     * Index of the next event to replay; only select advances it, so selectableEvents can be
     * called any number of times between selections.
     */
    private int eventIdx = 0;

    public PlaybackESS(Scenario trace){
        this.trace = trace;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        return (eventIdx < trace.getSize()) ? Collections.singleton(trace.getEvents().get(eventIdx)) : Collections.emptySet();
    }

    @Override
    public Optional<EventSelectionResult> select(BProgramSyncSnapshot bpss, Set<BEvent> selectableEvents) {
        // The offered selectable events are ignored; once every scenario event has been replayed,
        // selection returns empty.
        return (eventIdx<trace.getSize()) ? Optional.of(new EventSelectionResult(trace.getEvents().get(eventIdx++), Collections.emptySet())) :Optional.empty();
    }
}
