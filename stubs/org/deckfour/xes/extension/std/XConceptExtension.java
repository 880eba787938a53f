/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.extension.std;

import java.net.URI;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttributable;

/** The Concept extension: names of traces and events (concept:name). */
public class XConceptExtension extends XExtension {
    public static final String KEY_NAME = "concept:name";
    private static final XConceptExtension INSTANCE = new XConceptExtension();

    private XConceptExtension() {
        super("Concept", "concept", URI.create("http://www.xes-standard.org/concept.xesext"));
    }

    public static XConceptExtension instance() {
        return INSTANCE;
    }

    public void assignName(XAttributable element, String name) {
        element.getAttributes().put(KEY_NAME,
                XFactoryRegistry.instance().currentDefault().createAttributeLiteral(KEY_NAME, name, this));
    }
}
