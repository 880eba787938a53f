/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** A container attribute; its members are its nested attributes. */
public class XAttributeContainer extends XAttribute {
    public XAttributeContainer(String key, XExtension extension) {
        super(key, extension);
    }
}
