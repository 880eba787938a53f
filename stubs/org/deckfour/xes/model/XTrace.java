/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import java.util.ArrayList;

/** A trace: a list of events, with attributes. */
public class XTrace extends ArrayList<XEvent> implements XAttributable {
    /**
     * OpenXES declares XTrace as an interface extending List; this stub is a concrete ArrayList.
     */
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
