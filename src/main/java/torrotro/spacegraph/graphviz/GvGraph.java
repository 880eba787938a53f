/*
 * Builds a Graphviz digraph description. Fluent setters add graph attributes, and addStartNode
 * creates the single start node. dotStart writes the header, the attributes, the start node and
 * the default node and edge statements, and dotEnd closes the brace. dotStart dereferences the
 * start node, so addStartNode must be called before it.
 */
package torrotro.spacegraph.graphviz;

import java.util.Map;

public class GvGraph extends GvObject<GvGraph> {
    public static enum Style {
        Solid, Dashed, Dotted, Bold, Invis;
    }

    public static enum LabelLoc {
        Top("t"), Center("c"), Bottom("b");

        public final String dotValue;

        LabelLoc(String aDotValue) {
            dotValue = aDotValue;
        }
    }

    /**
     * - TB, top to bottom. The default value. - LR, left to right. - BT, bottom to top. RL, right to left.
     */
    public static enum RankDir {
        /**
         * Constant names map to DOT rankdir codes through label; for example, horizontal gives
         * "LR".
         */
        horizontal("LR"), vertical("TB"), r_vertical("BT"), r_horizontal("RL");

        public final String label;

        RankDir(String lbl) {
            label = lbl;
        }

        public static RankDir getRank(String rank) {
            // Example: "R-Vertical" becomes "r_vertical" and yields r_vertical; a name with no
            // match makes valueOf throw IllegalArgumentException.
            return valueOf(rank.toLowerCase().replaceAll("-", "_"));
        }

        public String toString() {
            // Reverses getRank's mapping, so r_vertical prints as "r-vertical".
            return name().replace("_", "-");
        }
    }

    /**
     * Graph-wide defaults: defaultEdge overrides its element code to "edge", and stylers set
     * attributes on both before dotStart writes them.
     */
    private final GvNode defaultNode = new GvNode("node ");
    private final GvEdge defaultEdge = new GvEdge("", "") {
        protected String dotElementCode() {
            return "edge";
        }
    };
    private final String name;

    private GvNode startNode;

    public GvGraph(String aName) {
        name = aName;
    }

    public static GvGraph stateSpace(String title) {
        return new GvGraph(title);
    }

    public GvNode addStartNode(String id) {
        // Only the first call creates the node; ids passed later are ignored and the existing node
        // is returned.
        if (startNode == null) {
            startNode = new GvNode(id).label("start");
        }

        return startNode;
    }
    
    public GvNode getDefaultNode() {
        return defaultNode;
    }
    
    public GvEdge getDefaultEdge() {
        return defaultEdge;
    }

    public GvGraph style(Style aStyle) {
        // Example: Dashed is written as "dashed".
        return add("style", aStyle.name().toLowerCase());
    }

    public GvGraph concentrate(boolean concentrate) {
        return add("concentrate", Boolean.toString(concentrate));
    }

    public GvGraph labelloc(LabelLoc aLoc) {
        return add("labelloc", aLoc.dotValue);
    }

    public GvGraph rankdir(RankDir rankdirLocation) {
        return add("rankdir", rankdirLocation.label);
    }

    public GvGraph ordering(String ordering) {
        return add("ordering", ordering);
    }

    @Override
    protected String dotElementCode() {
        return GVUtils.sanitizeString(name);
    }

    public String dotStart() {
        StringBuilder sb = new StringBuilder();

        // TODO: is this the correct sanitization method for graph names?
        sb.append("digraph ").append(GVUtils.sanitizeId(getName())).append("{\n");
        if (!atts.isEmpty()) {
            for (Map.Entry<String, String> e : atts.entrySet()) {
                sb.append(e.getKey()).append("=");
                // HTML-like labels are written without surrounding quotes
                if ("label".equals(e.getKey()) && e.getValue().startsWith("<")) {
                    sb.append(GVUtils.sanitizeHtml(e.getValue())).append(";");
                }
                else {
                    // Other values are trimmed, sanitized and quoted; for example, rankdir LR
                    // becomes rankdir="LR". Each assignment ends with ";".
                    sb.append("\"").append(GVUtils.sanitizeString(e.getValue().trim())).append("\";");
                }
            }
        }
        sb.append("\n").append(startNode.toDot()).append("\n");
        sb.append(defaultNode.toDot()).append("\n");
        sb.append(defaultEdge.toDot()).append("\n");

        return sb.toString();
    }

    public String dotEnd() {
        return "\n}";
    }

    public GvNode getStartNode() {
        return startNode;
    }

    public String getName() {
        return name;
    }

}
