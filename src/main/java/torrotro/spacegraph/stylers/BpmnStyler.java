/*
 * Adds BPMN-specific styling. Edges whose event data has lib "bpmn" get a label naming the
 * diagram, the event and its type. Nodes entered by BPMN events are checked for a "done" event,
 * which turns the node into a thick-outlined circle labelled with that event. Graph-level style
 * does nothing. The node visitor reads incoming edges from the state space given to the
 * constructor.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

/**
 * Styles the graphviz AST with BPMN lib specific styling. Edges of BPMN events get their labels
 * based on the BPMN event data.
 */
public class BpmnStyler implements Styler {

    public final BProgramStateSpace stateSpace;

    public BpmnStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            /**
             * Nodes reached by a BPMN 'done' event are marked as done states.
             */
            @Override
            public void visit(BpssNode bpssNode) {
                // Gathers the BPMN events of every incoming edge, using each edge's filterEvents
                // with isBpmnEvent.
                List<BEvent> bpmnEvents = stateSpace.getInEdges(bpssNode)
                        .stream()
                        .flatMap(edge -> edge.filterEvents(BpmnStyler::isBpmnEvent)
                                .stream())
                        .collect(Collectors.toList());

                // Nodes with no BPMN event on any incoming edge keep their attributes, label
                // included.
                if (bpmnEvents.isEmpty()) {
                    return;
                }

                StringBuilder label = new StringBuilder();
                // findFirst stops the stream at the first done event, so peek runs once: only that
                // event's name is appended, and the shape is applied once. Example: done events d1
                // and d2 give the label "Done:\nd1".
                bpmnEvents.stream()
                        .filter(e -> isDoneEvent(e))
                        .peek(e -> {
                            label.append("\n").append(e.name);
                            nodeAttributes.shape(GvNode.Shape.circle)
                                    .peripheries(1)
                                    .penwidth(3.);
                        })
                        .findFirst()
                        .ifPresent(x -> label.insert(0, "Done:"));

                // When BPMN events exist but none is done, the label is set to the empty string.
                nodeAttributes.label(label.toString());
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }

    private boolean isDoneEvent(BEvent bEvent) {
        // Matches only when the event data has a type entry equal to "done"; events without data
        // give false.
        return BpHelper.getEventData(bEvent).map(data -> data.get("type"))
                .filter(type -> "done".equals(type))
                .isPresent();
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return (bEventEdge) -> {
            BEvent evt = bEventEdge.getBEvent();

            if (isBpmnEvent(evt)) {
                String lbl = getBpmnEventName(evt);
                // Edges whose event has no name keep their attributes.
                if (lbl != null) {
                    Optional<String> diagram = BpHelper.getEventDataFieldAsString(evt, "bpmn");
                    Optional<String> type = BpHelper.getEventDataFieldAsString(evt, "type");
                    StringBuilder lblBuilder = new StringBuilder();
                    // Example: diagram "order" and type "task" on event "Pay" give a grey
                    // "BPMN/order" line, then Pay, then a grey "task" line.
                    lblBuilder.append("<<font color=\"#444455\" point-size=\"9\">BPMN");
                    diagram.ifPresent(d -> lblBuilder.append("/").append(StringUtils.htmlSanitize(d, true)));
                    lblBuilder.append("</font><br/>");
                    lblBuilder.append(StringUtils.htmlSanitize(lbl, true));
                    type.ifPresent(d -> lblBuilder.append("<br/><font color=\"#444455\" point-size=\"9\">").append(d)
                            .append("</font>"));
                    lblBuilder.append(">");
                    attributes.label(lblBuilder.toString());
                }
            }
        };
    }

    static boolean isBpmnEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib"))
                .filter(lib -> "bpmn".equals(lib))
                .isPresent();
    }

    private String getBpmnEventName(BEvent evt) {
        return evt.getName();
    }

}
