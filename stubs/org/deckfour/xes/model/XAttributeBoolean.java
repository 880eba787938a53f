/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** An attribute holding a boolean value (XES element &lt;boolean&gt;). */
public class XAttributeBoolean extends XAttribute {
    private final boolean value;

    public XAttributeBoolean(String key, boolean value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
