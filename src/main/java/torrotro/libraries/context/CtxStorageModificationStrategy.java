package torrotro.libraries.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.MapProxy;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageConsolidationResult;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;

/**
 * Keeps the answers of the context's queries in the store in sync with its entities: after the
 * b-threads' store modifications of a step, every query is answered over the resulting store and
 * a changed answer is added to the modifications. Conflicting modifications are left to BPjs.
 */
public class CtxStorageModificationStrategy implements StorageModificationStrategy {

    private final ContextProxy proxy;

    public CtxStorageModificationStrategy(ContextProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public StorageConsolidationResult.Success incomingModifications(StorageConsolidationResult.Success modifications,
            BProgramSyncSnapshot snapshot, Set<BThreadSyncSnapshot> bthreads) {
        Map<String, Object> store = modifications.apply(snapshot.getDataStore());
        Map<String, MapProxy.Modification<Object>> updates = new HashMap<>(modifications.getUpdates());
        proxy.answerQueries(store).forEach((key, ids) -> {
            if (!ids.equals(store.get(key))) {
                updates.put(key, new MapProxy.PutValue<>(ids));
            }
        });
        return new StorageConsolidationResult.Success(updates);
    }

    @Override
    public StorageConsolidationResult resolve(StorageConsolidationResult.Conflict conflict,
            BProgramSyncSnapshot snapshot, Set<BThreadSyncSnapshot> bthreads) {
        return PASSTHROUGH.resolve(conflict, snapshot, bthreads);
    }
}
