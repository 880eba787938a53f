/*
 * Registers the TN5250 library with the tool: its JavaScript resource, no preprocessing, and an
 * actuator aimed at the server in the TN5250 run option. isTn5250Event is how that actuator picks
 * out its own events.
 */
package torrotro.libraries.tn5250;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class Tn5250Library implements TorrotroLibrary {

    public static final String LIB_NAME = "TN5250";

    @Override
    public String getName() {
        return LIB_NAME;
    }

    @Override
    public String getAssociatePhrase() {
        return "Tn5250Session(";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/tn5250.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // The server address comes from the TN5250 run option.
        return Optional.of(new Tn5250Actuator(runOptions.get(Config.Keys.TN5250, String.class)));
    }

    public static boolean isTn5250Event(BEvent event) {
        // True only when the event's library name is exactly "TN5250". An event with no library
        // name gives false.
        return BpHelper.getLibraryName(event).filter(libraryName -> LIB_NAME.equals(libraryName)).isPresent();
    }
}
