/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.extension.std;

import java.net.URI;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XEvent;

/** The Organizational extension: the resource that executed an event (org:resource). */
public class XOrganizationalExtension extends XExtension {
    public static final String KEY_RESOURCE = "org:resource";
    private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

    private XOrganizationalExtension() {
        super("Organizational", "org", URI.create("http://www.xes-standard.org/org.xesext"));
    }

    public static XOrganizationalExtension instance() {
        return INSTANCE;
    }

    public void assignResource(XEvent event, String resource) {
        event.getAttributes().put(KEY_RESOURCE,
                XFactoryRegistry.instance().currentDefault().createAttributeLiteral(KEY_RESOURCE, resource, this));
    }
}
