/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

/** A log: a list of traces, with attributes and the extensions it uses. */
public class XLog extends ArrayList<XTrace> implements XAttributable {
    /**
     * OpenXES declares XLog as an interface extending List; this stub is a concrete ArrayList.
     */
    private final XAttributeMap attributes = new XAttributeMap();
    private final Set<XExtension> extensions = new LinkedHashSet<>();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }

    public Set<XExtension> getExtensions() {
        return extensions;
    }
}
