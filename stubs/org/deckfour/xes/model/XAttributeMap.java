/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.model;

import java.util.LinkedHashMap;

/** Attributes by key, in insertion order. */
public class XAttributeMap extends LinkedHashMap<String, XAttribute> {
}
