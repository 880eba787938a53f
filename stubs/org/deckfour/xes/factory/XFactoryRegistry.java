// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.factory;

public class XFactoryRegistry {

    public static XFactoryRegistry instance() {
        throw new UnsupportedOperationException("not yet");
    }

    public XFactory currentDefault() {
        throw new UnsupportedOperationException("not yet");
    }
}
