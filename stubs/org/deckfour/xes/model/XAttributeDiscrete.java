/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** An attribute holding a long value (XES element &lt;int&gt;). */
public class XAttributeDiscrete extends XAttribute {
    private final long value;

    public XAttributeDiscrete(String key, long value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
