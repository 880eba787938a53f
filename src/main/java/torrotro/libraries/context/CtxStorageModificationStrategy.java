// SKELETON
package torrotro.libraries.context;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageConsolidationResult;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;

import java.util.Set;

/**
 * Keeps the context library's data in sync with the b-program store modifications.
 */
public class CtxStorageModificationStrategy implements StorageModificationStrategy {

    private final ContextProxy proxy;

    public CtxStorageModificationStrategy(ContextProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public StorageConsolidationResult.Success incomingModifications(StorageConsolidationResult.Success modifications,
            BProgramSyncSnapshot snapshot, Set<BThreadSyncSnapshot> bthreads) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public StorageConsolidationResult resolve(StorageConsolidationResult.Conflict conflict,
            BProgramSyncSnapshot snapshot, Set<BThreadSyncSnapshot> bthreads) {
        throw new UnsupportedOperationException("not yet");
    }
}
