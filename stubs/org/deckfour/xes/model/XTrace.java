// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
package org.deckfour.xes.model;

import java.util.List;

public interface XTrace extends XAttributable, List<XEvent> {
}
