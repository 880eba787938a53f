/*
 * Registers the CLI library: its JavaScript resource, the phrase that marks code using it, and a
 * new CLIActuator for each run; isCliEvent lets the actuator pick out the events it handles.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class CLILibrary implements TorrotroLibrary {
    public static final String JS_NAME = "CLI";

    @Override
    public String getName() {
        return JS_NAME;
    }

    @Override
    public String getAssociatePhrase() {
        return "CliSession(";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/cli.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        //NOOP
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new CLIActuator(runOptions));
    }

    public static boolean isCliEvent(BEvent event) {
        // An exact, case-sensitive match on the library name, and events that have no library name
        // are not CLI events.
        return BpHelper.getLibraryName(event).filter((libraryName) -> JS_NAME.equals(libraryName)).isPresent();
    }
}
