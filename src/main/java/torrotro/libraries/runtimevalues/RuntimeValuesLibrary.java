/*
 * Plugs runtime values into the library framework through the TorrotroLibrary callbacks, supplying
 * one script resource and a new actuator for each getActuator call.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class RuntimeValuesLibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "Runtime Values";
    }

    @Override
    public String getAssociatePhrase() {
        return "rtv.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/runtimeValues.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new RuntimeValuesActuator());
    }

    /**
     * True only when the library name found for the event is exactly RTV; an event with no library
     * name gives false.
     */
    public static boolean isRuntimeValuesEvent(BEvent event) {
        return BpHelper.getLibraryName(event)
                .filter(name -> "RTV".equals(name))
                .isPresent();
    }
}
