/*
 * Holds a library made only of JavaScript resources: the name, the list of code resource paths and
 * the associate phrase given to the constructor are returned unchanged by the getters, preProcess
 * does nothing and no actuator is offered.
 */
package torrotro.libraries;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

public class JSOnlyTorrotroLibrary implements TorrotroLibrary {

    private final String name;
    private final String associatePhrase;
    private final List<String> resources;

    public JSOnlyTorrotroLibrary(String name, List<String> resources, String associatePhrase) {
        this.name = name;
        // The list reference is stored as given, so getCodeResources returns that same list
        // object.
        this.resources = resources;
        this.associatePhrase = associatePhrase;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getAssociatePhrase() {
        return associatePhrase;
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
        // Always empty, so this library contributes code resources but never an actuator.
        return Optional.empty();
    }

}
