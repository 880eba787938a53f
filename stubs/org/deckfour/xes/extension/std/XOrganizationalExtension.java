// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XEvent;

public class XOrganizationalExtension extends XExtension {

    public static XOrganizationalExtension instance() {
        throw new UnsupportedOperationException("not yet");
    }

    public void assignResource(XEvent event, String resource) {
        throw new UnsupportedOperationException("not yet");
    }
}
