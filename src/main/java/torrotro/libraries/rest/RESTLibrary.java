package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Exposes the REST library to programs and supplies the actuator for its events.
 */
public class RESTLibrary implements TorrotroLibrary {

    public static final String JS_NAME = "REST";

    @Override
    public String getName() {
        return JS_NAME;
    }

    @Override
    public String getAssociatePhrase() {
        return "new RESTSession(";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/rest.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {

    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // Each call creates a new actuator, whose SSL handling comes from the given run options.
        return Optional.of(new RESTActuator(runOptions));
    }

    public static boolean isRestEvent(BEvent event) {
        // Matches only the exact name "REST"; an event with no library name is not a REST event.
        return BpHelper.getLibraryName(event).filter(name -> JS_NAME.equals(name)).isPresent();
    }
}
