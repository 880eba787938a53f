/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

/** An event of a trace. */
public class XEvent implements XAttributable {
    /**
     * OpenXES declares XEvent as an interface; this stub is a concrete class.
     */
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
