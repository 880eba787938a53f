/*
 * Declares a library whose name and script resources are supplied by the caller. It answers to the
 * "Ctrl." phrase, does no preprocessing, and provides a ControlActuator to carry out its events.
 */
package torrotro.libraries.control;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class ControlLibrary implements TorrotroLibrary {

     private final String name;
     private final List<String> resources;

    public ControlLibrary(String name, List<String> resources) {
        this.name = name;
        this.resources = resources;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAssociatePhrase() {
        return "Ctrl.";
    }

    @Override
    public List<String> getCodeResources() {
        return resources;
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {

    }

	@Override
	public Optional<Actuator> getActuator(RunOptions runOptions) {
        // Each call returns a new actuator, so batch-mode state set in one actuator's setup is not
        // shared with another.
        return Optional.of(new ControlActuator());
	}
    
}
