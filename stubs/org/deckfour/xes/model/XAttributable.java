/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

/** An element that carries attributes. */
public interface XAttributable {
    XAttributeMap getAttributes();
}
