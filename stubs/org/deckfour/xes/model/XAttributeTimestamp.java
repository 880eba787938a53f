/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** An attribute holding a java.util.Date value (XES element &lt;date&gt;). */
public class XAttributeTimestamp extends XAttribute {
    private final java.util.Date value;

    /**
     * In OpenXES, XAttributeTimestamp is an interface; its instances come from an implementing
     * class, not from this constructor.
     */
    public XAttributeTimestamp(String key, java.util.Date value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public java.util.Date getValue() {
        return value;
    }
}
