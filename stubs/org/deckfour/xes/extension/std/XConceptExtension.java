// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;

public class XConceptExtension extends XExtension {

    public static XConceptExtension instance() {
        throw new UnsupportedOperationException("not yet");
    }

    public void assignName(XAttributable element, String name) {
        throw new UnsupportedOperationException("not yet");
    }
}
