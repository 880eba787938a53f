// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.extension;

public abstract class XExtension {
}
