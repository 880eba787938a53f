/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** An ordered list attribute; its values are its nested attributes. */
public class XAttributeList extends XAttribute {
    /**
     * OpenXES declares XAttributeList as an interface, so it has no public constructor like this
     * one.
     */
    public XAttributeList(String key, XExtension extension) {
        super(key, extension);
    }
}
