// SKELETON
package torrotro.libraries.tn5250;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Library for driving TN5250 (AS400) terminal sessions.
 */
public class Tn5250Library implements TorrotroLibrary {

    @Override
    public String getName() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public String getAssociatePhrase() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<String> getCodeResources() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        throw new UnsupportedOperationException("not yet");
    }
}
