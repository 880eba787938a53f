package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Writes a b-program state space to a text output.
 */
public interface BProgramStateSpaceWriter {

    void write(BProgramStateSpace space, BufferedWriter out) throws IOException;
}
