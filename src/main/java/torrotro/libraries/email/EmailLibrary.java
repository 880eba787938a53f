/*
 * Registers the email library: its name constant, the associate phrase "EmailSession(", one script
 * resource and an actuator factory. Loading and reset defer to the interface defaults, and
 * pre-processing does nothing. The static event check is what EmailActuator uses to claim events.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class EmailLibrary implements TorrotroLibrary {

    public static final String LIB_NAME = "email";

    @Override
    public String getName() {
        return LIB_NAME;
    }

    @Override
    public String getAssociatePhrase() {
        return "EmailSession(";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/email.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // A new actuator on each call; the run options are not consulted.
        return Optional.of(new EmailActuator());
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
        return TorrotroLibrary.super.detectAndLoad(runOptions);
    }

    @Override
    public void reset() {
        TorrotroLibrary.super.reset();
    }

    /**
     * True only when BpHelper yields a library name for the event and it equals LIB_NAME. An event
     * with no library name gives false.
     */
    public static boolean isEmailEvent(BEvent event) {
        return BpHelper.getLibraryName(event).filter(libraryName -> LIB_NAME.equals(libraryName))
                .isPresent();
    }
}
