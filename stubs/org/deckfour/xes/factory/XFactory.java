// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
package org.deckfour.xes.factory;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeBoolean;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

public interface XFactory {

    XLog createLog();

    XTrace createTrace();

    XEvent createEvent();

    XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension);

    XAttributeBoolean createAttributeBoolean(String key, boolean value, XExtension extension);

    XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension);

    XAttributeList createAttributeList(String key, XExtension extension);

    XAttributeContainer createAttributeContainer(String key, XExtension extension);
}
