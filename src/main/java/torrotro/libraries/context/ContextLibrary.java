/*
 * Adds the context script under the "ctx." phrase and, before each run, creates one ContextProxy.
 * That proxy both backs the program's storage-modification strategy and is exposed to scripts as
 * the global "ctx_proxy". No actuator is supplied.
 */
package torrotro.libraries.context;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class ContextLibrary implements TorrotroLibrary {

    @Override
    public String getName() {
        return "Context";
    }

    @Override
    public String getAssociatePhrase() {
        return "ctx.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/context.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        // The same proxy instance goes to the strategy and to the global scope, so both work on
        // one shared object.
        var proxy = new ContextProxy();
        aBProg.setStorageModificationStrategy(new CtxStorageModificationStrategy(proxy));
        aBProg.putInGlobalScope("ctx_proxy", proxy);
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.empty();
    }

}
