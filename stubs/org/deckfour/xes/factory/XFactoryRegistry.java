/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.factory;

/** Holds the factory in use. */
public class XFactoryRegistry {
    private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();
    /**
     * This stub always returns one fixed factory, while OpenXES lets another default be set.
     */
    private final XFactory current = new XFactory();

    public static XFactoryRegistry instance() {
        return INSTANCE;
    }

    public XFactory currentDefault() {
        return current;
    }
}
