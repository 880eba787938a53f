// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
package org.deckfour.xes.model;

public interface XAttributeContainer extends XAttribute {
}
