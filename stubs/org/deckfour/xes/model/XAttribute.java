/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** A keyed attribute; may itself carry (nested) attributes. */
public abstract class XAttribute implements XAttributable {
    private final String key;
    private final XExtension extension;
    private final XAttributeMap attributes = new XAttributeMap();

    protected XAttribute(String key, XExtension extension) {
        this.key = key;
        this.extension = extension;
    }

    public String getKey() {
        return key;
    }

    public XExtension getExtension() {
        return extension;
    }

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
