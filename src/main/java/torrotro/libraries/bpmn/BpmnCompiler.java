/*
 * Translates Activiti BPMN process models into JavaScript: each supported flow element becomes one
 * appended call such as addStartEvent or addParallelGateway on a named graph variable, written to
 * a caller-supplied StringBuilder. compileProcesses first walks backwards from every inclusive
 * gateway and records in elementsInclusiveMap which gateways each upstream node leads to; the
 * element handlers then read that map to emit an "inclusive" property next to the lane and the ids
 * of neighbouring nodes. The map is keyed by quoted JS id strings and is never cleared, so one
 * compiler reused for further calls keeps entries from earlier processes.
 */
package torrotro.libraries.bpmn;

import static torrotro.util.JsUtils.quotedJsString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.Lane;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.ThrowEvent;

public class BpmnCompiler {

    /**
     * Key is the quoted id of a node (as made by getElementId); value holds one record per
     * inclusive gateway reachable downstream of that node.
     */
    private final Map<String, Set<calcInclusiveElement>> elementsInclusiveMap = new HashMap<>();

    /**
     * Returns the live map, so changes by callers affect what the handlers emit.
     */
    public Map<String, Set<calcInclusiveElement>> getElementsInclusiveMap() {
        return elementsInclusiveMap;
    }

    /**
     * The inclusive map must be complete before any element is compiled, because every handler
     * except handleDoneEvent reads it. Elements are emitted in the order of each process's
     * flow-element list, not in graph order.
     */
    public void compileProcesses(String graphJsVariableName, List<Process> processes, StringBuilder generatedCode) {
        loadAllInclusiveGateways(processes); // calculate inclusive edges and fill `elementsInclusiveMap`

        // One set for all processes, so an element object met more than once is emitted only the
        // first time.
        var visitedElements = new HashSet<>();

        processes.stream()
                .map(Process::getFlowElements)
                .flatMap(Collection::stream)
                .forEach(element -> compileFlowElement(graphJsVariableName, element, visitedElements, generatedCode));
    }

    /**
     * Gathers the inclusive gateways of all processes and runs the backward walk for each, so a
     * node upstream of several gateways ends up with all of them.
     */
    private void loadAllInclusiveGateways(List<Process> processes) {

        processes.stream()
                .map(Process::getFlowElements)
                .flatMap(Collection::stream)
                .filter(flowElement -> flowElement instanceof InclusiveGateway)
                .map(e -> (InclusiveGateway)e)
                .collect(Collectors.toList())
                .forEach(this::detectBlockingNodes);
    }

    /**
     * Breadth-first walk over incoming sequence flows, with sequenceFlows as the queue. Example:
     * flows A→B→G and C→G with G inclusive start the queue as [B→G, C→G]; B is marked and gets G,
     * and A→B is queued; C gets G; then A gets G. The visited set is local to this gateway, so a
     * cycle ends the walk and each node is tagged once per gateway.
     */
    private void detectBlockingNodes(InclusiveGateway gateway) {

        // For the gateway:
        // 1. Take all incoming edges of the gateway
        // 2. Walk through the edges backwards
        // 3. Detect with which flow nodes the edges connect
        // 4. If a node is not visited yet, then add the gateway to its set in `elementsInclusiveMap` <Source Node, Set of Gateways>

        List<SequenceFlow> incomingSequenceFlows = gateway.getIncomingFlows();

        // A gateway with no incoming flows has no upstream nodes, so nothing is recorded.
        if (incomingSequenceFlows.isEmpty()) { // Should not happen...
            return;
        }

        // Traverse the graph back
        var visited = new HashSet<FlowNode>();
        // Copied so that removing and appending entries does not change the gateway's own
        // incoming-flow list.
        List<SequenceFlow> sequenceFlows = new ArrayList<>(incomingSequenceFlows);

        while (!sequenceFlows.isEmpty()) {

            // Always works on the head of the queue; it is removed only in the branches below.
            SequenceFlow incomingSequenceFlow = sequenceFlows.get(0);

            FlowElement source = incomingSequenceFlow.getSourceFlowElement();

            if (source instanceof FlowNode) {

                FlowNode flowNode = (FlowNode)source;

                // Already tagged for this gateway; drop the flow without re-queuing the node's
                // incoming flows, which stops cycles.
                if (visited.contains(flowNode)) {
                    sequenceFlows.remove(0);
                    continue;
                }
                visited.add(flowNode);

                // The same quoted form is used later by getInclusiveProperty to look nodes up, so
                // both must stay consistent.
                String sourceId = getElementId(flowNode);

                if (!getElementsInclusiveMap().containsKey(sourceId) ) {
                    getElementsInclusiveMap().put(sourceId, new HashSet<>());
                }

                // The set ignores duplicates, since records for the same gateway are equal by id,
                // name and type.
                getElementsInclusiveMap().get(sourceId).add(new calcInclusiveElement(gateway));

                sequenceFlows.remove(0);
                // Queue the node's own incoming flows so the walk continues upstream until it
                // reaches nodes with none, such as start events.
                sequenceFlows.addAll(flowNode.getIncomingFlows());
            }

        }

    }


    /**
     * Marks the element before dispatching on its type; elements of other types, such as sequence
     * flows, are marked but emit nothing. The branches are tested in the order written, so an
     * element matching several types is handled by the first match.
     */
    public void compileFlowElement(String graphJsVariableName, FlowElement flowElement, Set<Object> visitedElements, StringBuilder stringBuilder) {

        if (visitedElements.contains(flowElement)) { return; }

        visitedElements.add(flowElement);

        // Compile the node
        if (flowElement instanceof StartEvent) {
            handleStartEvent(graphJsVariableName, (StartEvent)flowElement, stringBuilder);
        } else if (flowElement instanceof Activity) {
            handleActivity(graphJsVariableName, (Activity)flowElement, stringBuilder);
        } else if (flowElement instanceof ParallelGateway) {
            handleParallelGateway(graphJsVariableName, (ParallelGateway)flowElement, stringBuilder);
        } else if (flowElement instanceof ExclusiveGateway) {
            handleExclusiveGateway(graphJsVariableName, (ExclusiveGateway)flowElement, stringBuilder);
        } else if (flowElement instanceof InclusiveGateway) {
            handleInclusiveGateway(graphJsVariableName, (InclusiveGateway)flowElement, stringBuilder);
        } else if (flowElement instanceof EndEvent) {
            handleDoneEvent(graphJsVariableName, (EndEvent)flowElement, stringBuilder);
        } else if (flowElement instanceof ThrowEvent) { // should be tested for `bpmn:boundaryEvent and bpmn:intermediateThrowEvent`
            handleThrowEvent(graphJsVariableName, (ThrowEvent)flowElement, stringBuilder);
        } else if (flowElement instanceof IntermediateCatchEvent) { // should be tested for `bpmn:boundaryEvent and bpmn:intermediateCatchEvent`
            handleIntermediateCatchEvent(graphJsVariableName, (IntermediateCatchEvent)flowElement, stringBuilder);
        }
    }


    /*

                     Handling of the flow elements

   */

    private void handleStartEvent(String graphJsVariableName, StartEvent startEvent, StringBuilder stringBuilder) {
        // bpmnGraph.addStartEvent(<id>, {xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(startEvent);
        // The name is passed through quotedJsString so it is embedded as a JS string literal.
        String elementName = quotedJsString(startEvent.getName());

        // Each optional part carries its own leading ", ", so when absent it leaves no stray
        // comma.
        String lane = getLane(startEvent)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String inclusive = getInclusiveProperty(startEvent)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        // With no lane and no inclusive entry this is just {xmlName:<name>}; start events get no
        // incomingEdges list.
        String eventProperties = String.format("{xmlName:%s%s%s}", elementName, inclusive, lane);

        String addStartEvent = String.format("%s.addStartEvent(%s, %s);\n", graphJsVariableName, id, eventProperties);
        stringBuilder.append(addStartEvent);
    }

    private void handleActivity(String graphJsVariableName, Activity activity, StringBuilder stringBuilder) {
        // bpmnGraph.addActivity(<id>, {incomingEdges: <incomingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(activity);
        String elementName = quotedJsString(activity.getName());

        String lane = getLane(activity)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        // Ids of the source elements of the incoming flows, as a JS array literal such as [<idA>,
        // <idB>].
        String incomingEdges = getIncomingEdgesStringList(activity);

        String inclusive = getInclusiveProperty(activity)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        // Same shape as the start event plus incomingEdges, which comes first.
        String activityProperties = String.format("{incomingEdges: %s, xmlName:%s%s%s}", incomingEdges, elementName, inclusive, lane);

        String addActivity = String.format("%s.addActivity(%s, %s);\n", graphJsVariableName, id, activityProperties);
        stringBuilder.append(addActivity);
    }

    private void handleThrowEvent(String graphJsVariableName, ThrowEvent throwEvent, StringBuilder stringBuilder) {
        // bpmnGraph.addThrowEvent(<id>, {incomingEdges: <incomingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(throwEvent);
        String elementName = quotedJsString(throwEvent.getName());

        String lane = getLane(throwEvent)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(throwEvent);

        String inclusive = getInclusiveProperty(throwEvent)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        String evtProperties = String.format("{incomingEdges: %s, xmlName:%s%s%s}", incomingEdges, elementName, inclusive, lane);

        // Same shape as the activity call, differing only in the method name.
        stringBuilder.append(String.format("%s.addThrowEvent(%s, %s);\n", graphJsVariableName, id, evtProperties));
    }

    private void handleIntermediateCatchEvent(String graphJsVariableName, IntermediateCatchEvent icEvent, StringBuilder stringBuilder) {
        // bpmnGraph.addIntermediateCatchEvent(<id>, {incomingEdges: <incomingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(icEvent);
        String elementName = quotedJsString(icEvent.getName());

        String lane = getLane(icEvent)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(icEvent);

        String inclusive = getInclusiveProperty(icEvent)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        String evtProperties = String.format("{incomingEdges: %s, xmlName:%s%s%s}", incomingEdges, elementName, inclusive, lane);

        // Same shape as the activity call, differing only in the method name.
        stringBuilder.append(String.format("%s.addIntermediateCatchEvent(%s, %s);\n", graphJsVariableName, id, evtProperties));
    }

    private void handleParallelGateway(String graphJsVariableName, ParallelGateway parallelGateway, StringBuilder stringBuilder) {
        // bpmnGraph.addParallelGateway(<id>, {incomingEdges: <incomingEdges>, outgoingEdges: <outgoingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(parallelGateway);
        String elementName = quotedJsString(parallelGateway.getName());

        String lane = getLane(parallelGateway)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(parallelGateway);
        // Ids of the target elements of the outgoing flows, in flow-list order.
        String outgoingEdges = getOutgoingEdgesStringList(parallelGateway);

        String inclusive = getInclusiveProperty(parallelGateway)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        // Gateways carry both neighbour lists so the graph can be built from either direction.
        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusive, lane);

        String addParallelGateway = String.format("%s.addParallelGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addParallelGateway);
    }

    private void handleExclusiveGateway(String graphJsVariableName, ExclusiveGateway exclusiveGateway, StringBuilder stringBuilder) {
        // bpmnGraph.addExclusiveGateway(<id>, {incomingEdges: <incomingEdges>, outgoingEdges: <outgoingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(exclusiveGateway);
        String elementName = quotedJsString(exclusiveGateway.getName());

        String lane = getLane(exclusiveGateway)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(exclusiveGateway);
        String outgoingEdges = getOutgoingEdgesStringList(exclusiveGateway);

        String inclusive = getInclusiveProperty(exclusiveGateway)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusive, lane);

        // Same shape as the parallel gateway call, differing only in the method name.
        String addExclusiveGateway = String.format("%s.addExclusiveGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addExclusiveGateway);
    }

    private void handleInclusiveGateway(String graphJsVariableName, InclusiveGateway inclusiveGateway, StringBuilder stringBuilder) {
        // bpmnGraph.addInclusiveGateway(<id>, {incomingEdges: <incomingEdges>, outgoingEdges: <outgoingEdges>, xmlName: <Element name>, inclusive: <inclusive>, lane: <lane>});
        String id = getElementId(inclusiveGateway);
        String elementName = quotedJsString(inclusiveGateway.getName());

        String lane = getLane(inclusiveGateway)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(inclusiveGateway);
        String outgoingEdges = getOutgoingEdgesStringList(inclusiveGateway);

        // An inclusive gateway on a path leading into another inclusive gateway, or into itself
        // through a loop, carries that gateway here.
        String inclusive = getInclusiveProperty(inclusiveGateway)
                .map(inclusiveList -> ", inclusive: " + inclusiveList)
                .orElse("");

        String gatewayProperties = String.format("{incomingEdges:%s, outgoingEdges:%s, xmlName:%s%s%s}", incomingEdges, outgoingEdges, elementName, inclusive, lane);

        String addInclusiveGateway = String.format("%s.addInclusiveGateway(%s, %s);\n", graphJsVariableName, id, gatewayProperties);
        stringBuilder.append(addInclusiveGateway);
    }

    private void handleDoneEvent(String graphJsVariableName, EndEvent endEvent, StringBuilder stringBuilder) {

        // `bpmnGraph.addDoneEvent(<id>, {incomingEdges: <incomingEdges>, xmlName: <Element name>, lane: <lane>});`
        String id = getElementId(endEvent);
        String elementName = quotedJsString(endEvent.getName());

        String lane = getLane(endEvent)
                .map(laneName -> ", lane: " + laneName)
                .orElse("");

        String incomingEdges = getIncomingEdgesStringList(endEvent);

        // Unlike the other handlers, no inclusive property is emitted for end events.
        String eventProperties = String.format("{incomingEdges:%s, xmlName:%s%s}", incomingEdges, elementName, lane);

        String addDoneEvent = String.format("%s.addDoneEvent(%s, %s);\n", graphJsVariableName, id, eventProperties);
        stringBuilder.append(addDoneEvent);
    }

    /*

                     Getters for flow nodes

     */


    public static String getElementId(FlowElement flowElement) {
        // A null element, such as a missing flow endpoint, becomes the bare JS word undefined
        // inside an edge array.
        return flowElement != null ? quotedJsString(flowElement.getId()) : "undefined";
    }

    private Optional<String> getLane(FlowElement flowElement) {
        // Takes the parent container to be a Process and keeps the lanes whose flow references
        // contain this element's id.
        List<Lane> lanes = ((Process)flowElement.getParentContainer()).getLanes().stream()
                .filter(p -> p.getFlowReferences().contains(flowElement.getId()))
                .collect(Collectors.toList());

        // A lane is reported only when exactly one lane lists the element; zero or several lanes
        // give no lane property.
        if (lanes.size() == 1) {
            return Optional.of(quotedJsString(lanes.get(0).getName()));
        }

        return Optional.empty();
    }

    /**
     * Builds a JS array of the gateway records stored for this node, e.g. [{ id: <G1>, xmlName:
     * <n1>, type: <t>}, { id: <G2>, ...}]. The set is a HashSet, so the order of entries is not
     * fixed.
     */
    private Optional<String> getInclusiveProperty(FlowNode flowNode) {

        // For each gateway in `elementsInclusiveMap`
        // create ids for inclusive gateways blocking the flowNode

        final String flowName = getElementId(flowNode);

        // Nodes not found by the backward walk get no inclusive property at all, not an empty
        // array.
        if (getElementsInclusiveMap().containsKey(flowName)) {

            String inclusiveList = getElementsInclusiveMap().get(flowName)
                    .stream()
                    .map(calcInclusiveElement::toString)
                    .collect(Collectors.joining(", ", "[", "]"));

            return Optional.of(inclusiveList);
        }

        return Optional.empty();
    }


    /*
                    Getters for edges
     */

    private static String getOutgoingEdgesStringList(FlowNode flowNode) {
        return flowNode.getOutgoingFlows().stream()
                .map(SequenceFlow::getTargetFlowElement)
                .map(BpmnCompiler::getElementId)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Sources are read from each flow's source element, so a flow with no source element
     * contributes undefined.
     */
    private static String getIncomingEdgesStringList(FlowNode flowNode) {
        return flowNode.getIncomingFlows().stream()
                .map(SequenceFlow::getSourceFlowElement)
                .map(BpmnCompiler::getElementId)
                .collect(Collectors.joining(", ", "[", "]"));
    }


        /**
         * Record of one inclusive gateway, stored against each node upstream of it. Equality and
         * hash use the id, the name and the shared type string, so two records built from the same
         * gateway collapse into one set entry.
         */
        static class calcInclusiveElement {

            private final String id;
            private final String xmlName;

            /**
             * Same value for every record; it is written into the JS output as the entry's type.
             */
            private static final String type = "inclusive calc";

            calcInclusiveElement(Gateway gateway) {
                this.id = gateway.getId();
                this.xmlName = gateway.getName();
            }

            public String getId() {
                return id;
            }

            public String getXmlName() {
                return xmlName;
            }

            public String getType() {
                return type;
            }


            @Override
            public int hashCode() { return this.id.hashCode() + Objects.hashCode(this.xmlName) + type.hashCode(); }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) { return true; }

                if (obj instanceof calcInclusiveElement) {
                    calcInclusiveElement basicBpmnElement = (calcInclusiveElement) obj;
                    return this.id.equals(basicBpmnElement.getId()) &&
                            Objects.equals(this.xmlName, basicBpmnElement.getXmlName()) &&
                            type.equals(basicBpmnElement.getType());
                }
                return false;
            }

            @Override
            public String toString() {
                // Renders the record as a JS object literal with each field quoted by
                // quotedJsString.
                return "{ id: " + quotedJsString(this.getId()) +
                ", xmlName: " + quotedJsString(this.getXmlName()) + ", type: " + quotedJsString(this.getType()) + "}";
            }
        }

}
