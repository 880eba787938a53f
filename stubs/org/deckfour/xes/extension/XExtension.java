/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.extension;

import java.net.URI;

/** An XES extension: a name, a key prefix and a definition URI. */
public class XExtension {
    private final String name;
    private final String prefix;
    private final URI uri;

    protected XExtension(String name, String prefix, URI uri) {
        this.name = name;
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public URI getUri() {
        return uri;
    }
}
