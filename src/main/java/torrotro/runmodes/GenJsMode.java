// SKELETON
package torrotro.runmodes;

import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

/**
 * Writes out the JavaScript code a b-program was built from.
 */
public class GenJsMode implements RunMode {

	private final TorrotroBProgram bprog;

	public GenJsMode(TorrotroBProgram bprog) {
		this.bprog = bprog;
	}

	@Override
	public void go(RunOptions options) throws TorrotroException {
		throw new UnsupportedOperationException("not yet");
	}
}
