package torrotro.libraries;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * LibraryManager stores a library under getName, trimmed and lower-cased, unless it is registered
 * with an explicit name.
 */
public interface TorrotroLibrary {

    String getName();
    String getAssociatePhrase();

    List<String> getCodeResources(); // JS code which is part of the library

    void preProcess(TorrotroBProgram aBProg); // perhaps JS code which should be run in the b-program (like observer, test, activation code?)

    Optional<Actuator> getActuator(RunOptions runOptions);

    /**
     * By default a library adds no build stages.
     */
    default List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
        return Collections.emptyList();
    }

    default void reset() {
        // Do nothing per default. Override to place your code.
    }
}
