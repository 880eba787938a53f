// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XEvent;

public class XTimeExtension extends XExtension {

    public static XTimeExtension instance() {
        throw new UnsupportedOperationException("not yet");
    }

    public void assignTimestamp(XEvent event, Date timestamp) {
        throw new UnsupportedOperationException("not yet");
    }
}
