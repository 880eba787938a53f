/*
 * Decorates the state graph for COMBI library events. For each node, the visitor gathers the COMBI
 * events on its incoming edges and derives two flags, start and done, along with a sorted set of
 * labels. The flags choose the node's shape and fill, and the labels are appended to any label the
 * node already has. The edge visitor separately builds each COMBI edge's label from the event's
 * action, field and value. Both visitors use the state space given to the constructor to find a
 * node's incoming edges.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * <p>
 * This styler draws the COMBI library events over the state-graph.
 * </p><p>
 * In addition:
 * <ul>
 *  <li>Nodes reached by a combi start event are filled yellow and labeled with
 *  the event's field (or combi) name.</li>
 *  <li>Nodes reached by a combi done event are drawn as points.</li>
 *  <li>Combi edges are labeled with their event data.</li>
 * </ul>
 * </p>
 */
public class CombiStyler implements Styler {
	
	/**
	 * Shape given to nodes reached only by a start event; the node visitor rotates it to match the
	 * graph's rank direction.
	 */
	public final static GvNode.Shape START_VERTICAL = GvNode.Shape.invhouse;
	
	
	public final BProgramStateSpace stateSpace;
	/**
	 * Rank direction of the rendered graph; it sets the rotation of start nodes so the shape's
	 * point follows the flow.
	 */
	public final GvGraph.RankDir rankDir;
	
	public CombiStyler(BProgramStateSpace stateSpace, GvGraph.RankDir rankDir) {
		this.stateSpace = stateSpace;
		this.rankDir = rankDir;
	}
	
	@Override
	public void style(GvGraph stateSpaceAttributes) {
		// no op
	}
	
	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(BpssNode dfsNode) {
				// Collects COMBI events from every incoming edge of the node into one flat list,
				// so a node entered by several edges considers all of them.
				List<BEvent> combiEventList = stateSpace.getInEdges(dfsNode).stream()
						.flatMap(edge -> edge.filterEvents(CombiStyler::isCombiEvent).stream())
						.collect(Collectors.toList());
				
				// A node with no COMBI event on any incoming edge keeps its attributes untouched.
				if (combiEventList.isEmpty()) {
					return;
				}
				
				// Atomic holders let the forEach lambda set these flags, since locals captured by
				// a lambda must be effectively final.
				AtomicBoolean hasStartCombi = new AtomicBoolean(false);
				AtomicBoolean hasDoneCombi = new AtomicBoolean(false);
				
				// A TreeSet drops duplicate labels, so two edges carrying the same start event add
				// one line.
				Set<String> labels = new TreeSet<>();
				
				combiEventList.forEach(inEdgeEvent -> {
					NodeMode mode = NodeMode.forEvent(inEdgeEvent);
					
					boolean labelNeeded = false;
					
					if (mode == NodeMode.Start) {
						hasStartCombi.set(true);
						labelNeeded = true;
					} else if (mode == NodeMode.Done) {
						hasDoneCombi.set(true);
						labelNeeded = false;
					}
					
					if (labelNeeded) {
						nodeAttributes.fillColor("yellow").style(GvNode.Style.filled);
						Map<String, Object> dataMap = (Map) BpHelper.getEventData(inEdgeEvent).get();
						// Prefers the event's "field" entry and falls back to its "combi" entry;
						// if neither key is present, the following toString call throws.
						String labelKey = dataMap.containsKey("field") ? "field" : "combi";
						String labelValue = dataMap.get(labelKey).toString();
						if (labelKey.equals("combi")) {
							if (hasStartCombi.get()) {
								// A combi-name label gets a leading line, so "order" becomes
								// "start:" followed by "order".
								labelValue = "start:\n" + labelValue;
							} else {
								labelValue = labelValue + "\nend";
							}
						}
						
						labels.add(eventDataToHtml(labelValue, 20));
					}
				});
				
				// A node reached by both start and done events gets Mdiamond; start alone gets
				// START_VERTICAL; done alone becomes a small yellow point.
				if (hasStartCombi.get() && hasDoneCombi.get()) {
					nodeAttributes.shape(GvNode.Shape.Mdiamond);
				} else if (hasStartCombi.get()) {
					nodeAttributes.shape(START_VERTICAL);
					// A vertical rank direction leaves the default orientation; horizontal turns
					// the shape 90 degrees, reversed horizontal 270 and reversed vertical 180.
					if (rankDir.equals(GvGraph.RankDir.horizontal)) {
						nodeAttributes.orientation(90);
					} else if (rankDir.equals(GvGraph.RankDir.r_horizontal)) {
						nodeAttributes.orientation(270);
					} else if (rankDir.equals(GvGraph.RankDir.r_vertical)) {
						nodeAttributes.orientation(180);
					}
				} else if (hasDoneCombi.get()) {
					nodeAttributes.shape(GvNode.Shape.point);
					nodeAttributes.fillColor("yellow");
				}
				
				if (!labels.isEmpty()) {
					if (StringUtils.nonBlank(nodeAttributes.getLabel())) {
						String curLbl = nodeAttributes.getLabel();
						// An HTML label such as "<a<br/>b>" has its outer angle brackets removed,
						// so the existing text and the new lines can be joined inside a single new
						// pair of brackets.
						if (curLbl.startsWith("<")) {
							curLbl = curLbl.substring(1, curLbl.length() - 1);
						}
						nodeAttributes.label(Stream.concat(Stream.of(curLbl), labels.stream().sorted())
								.collect(Collectors.joining("<br/>", "<", ">")));
					} else {
						nodeAttributes.label(labels.stream().sorted().collect(Collectors.joining("<br/>", "<", ">")));
					}
				}
				
			}
			
			@Override
			public void visit(BpssListNode dfsListNode) {
				throw new UnsupportedOperationException("missing implementation exception");
			}
		};
	}
	
	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		// Only COMBI edges get a label; other edges keep whatever attributes they already have.
		return bEventEdge -> {
			final BEvent edgeBEvent = bEventEdge.getBEvent();
			if (isCombiEvent(edgeBEvent)) {
				String eventLabel = getEventLabel(edgeBEvent);
				attributes.label(eventLabel);
			}
		};
	}
	
	/**
	 * True only when the event's data is present and its "lib" entry equals "COMBI"; an event with
	 * no data yields false.
	 */
	static boolean isCombiEvent(BEvent bEvent) {
		return BpHelper.getEventData(bEvent)
				.map(data -> data.get("lib")).filter(lib -> "COMBI".equals(lib)).isPresent();
	}
	
	boolean isSetEvent(BEvent bEvent) {
		return BpHelper.getEventData(bEvent)
				.map(data -> data.get("action")).filter(action -> "set".equals(action)).isPresent();
	}
	
	/**
	 * Edges whose action is one of these get an empty label, because the node shapes already mark
	 * start and done.
	 */
	private static final Set<String> EMPTY_EVENT_LABELS = Set.of("start", "done");
	
	private String getEventLabel(BEvent evt) {
		Map<String, Object> data = (Map) BpHelper.getEventData(evt).get();
		
		Object action = data.get("action");
		if (action == null) {
			// A COMBI event with no action is labelled with its event name.
			return eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
		}
		if ("set".equals(action)) {
			Object value = data.get("value");
			if (value instanceof Double) {
				Double dVal = (Double) value;
				// Whole doubles lose their fraction and others keep three decimals: 3.0 becomes
				// "3" and 2.5 becomes "2.500".
				value = String.format(dVal.intValue() == dVal.doubleValue() ? "%.0f" : "%.3f", dVal);
			}
			// Shows only the field name and the value of the set event, as html.
			StringBuilder sb = new StringBuilder();
			String fieldName = data.get("field").toString();
			// The field name appears as a small grey line, or "[empty fieldname]" if it is blank;
			// the value goes on a blue line below it, and only when the value is present and
			// renders non-blank.
			sb.append("<<font point-size='9' color='#888899'>")
					.append(eventDataToHtml(
							StringUtils.nonBlank(fieldName) ? fieldName.trim() : "[empty fieldname]", Styler.EDGE_TEXT_MAX_WIDTH))
					.append("</font>");
			if (value != null) {
				String valueHtml = eventDataToHtml(value, Styler.EDGE_TEXT_MAX_WIDTH);
				if (StringUtils.nonBlank(valueHtml)) {
					sb.append("<br/><font color='#000088'>").append(valueHtml).append("</font>");
				}
			}
			return sb.append(">").toString();
		} else if (EMPTY_EVENT_LABELS.contains((String) action)) {
			return "";
		} else {
			return eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
		}
	}
	
	/**
	 * Classifies an event by its COMBI action; null events, non-COMBI events and unknown actions
	 * all map to Default.
	 */
	private enum NodeMode {
		Start,
		Done,
		Default;
		
		static NodeMode forEvent(BEvent event) {
			if (event == null) {
				return Default;
			}
			if (!isCombiEvent(event)) {
				return Default;
			}
			
			Map<String, Object> data = (Map) BpHelper.getEventData(event).get();
			Object action = data.get("action");
			if (action == null) {
				return Default;
			} else if ("start".equals(action)) {
				return Start;
			} else if ("done".equals(action)) {
				return Done;
			}
			return Default;
		}
	}
	
	
}
