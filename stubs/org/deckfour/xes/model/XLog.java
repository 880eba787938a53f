// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
package org.deckfour.xes.model;

import java.util.List;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

public interface XLog extends XAttributable, List<XTrace> {

    Set<XExtension> getExtensions();
}
