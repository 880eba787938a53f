// Stand-in for OpenXES (org.deckfour.xes), which no registry serves: only the members torrotro's XesEncoder calls.
// SKELETON
package org.deckfour.xes.out;

import java.io.IOException;
import java.io.OutputStream;

import org.deckfour.xes.model.XLog;

public class XesXmlSerializer {

    public void serialize(XLog log, OutputStream out) throws IOException {
        throw new UnsupportedOperationException("not yet");
    }
}
