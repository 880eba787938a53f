/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.factory;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeBoolean;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Creates the elements of an XES log. */
public class XFactory {

    /**
     * In OpenXES, XFactory is an interface with implementations such as XFactoryNaiveImpl; this
     * stub is a concrete class whose create methods only call the model constructors.
     */
    public XLog createLog() {
        return new XLog();
    }

    public XTrace createTrace() {
        return new XTrace();
    }

    public XEvent createEvent() {
        return new XEvent();
    }

    public XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension) {
        return new XAttributeLiteral(key, value, extension);
    }

    public XAttributeBoolean createAttributeBoolean(String key, boolean value, XExtension extension) {
        return new XAttributeBoolean(key, value, extension);
    }

    public XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension) {
        return new XAttributeDiscrete(key, value, extension);
    }

    public XAttributeTimestamp createAttributeTimestamp(String key, Date value, XExtension extension) {
        return new XAttributeTimestamp(key, value, extension);
    }

    public XAttributeList createAttributeList(String key, XExtension extension) {
        return new XAttributeList(key, extension);
    }

    public XAttributeContainer createAttributeContainer(String key, XExtension extension) {
        return new XAttributeContainer(key, extension);
    }
}
