/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** An attribute holding a String value (XES element &lt;string&gt;). */
public class XAttributeLiteral extends XAttribute {
    private final String value;

    /**
     * In OpenXES, XAttributeLiteral is an interface; its instances come from an implementing
     * class, not from this constructor.
     */
    public XAttributeLiteral(String key, String value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
