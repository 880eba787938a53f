/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.extension.std;

import java.net.URI;
import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XEvent;

/** The Time extension: event timestamps (time:timestamp). */
public class XTimeExtension extends XExtension {
    public static final String KEY_TIMESTAMP = "time:timestamp";
    private static final XTimeExtension INSTANCE = new XTimeExtension();

    private XTimeExtension() {
        super("Time", "time", URI.create("http://www.xes-standard.org/time.xesext"));
    }

    public static XTimeExtension instance() {
        return INSTANCE;
    }

    public void assignTimestamp(XEvent event, Date timestamp) {
        event.getAttributes().put(KEY_TIMESTAMP,
                XFactoryRegistry.instance().currentDefault().createAttributeTimestamp(KEY_TIMESTAMP, timestamp, this));
    }
}
