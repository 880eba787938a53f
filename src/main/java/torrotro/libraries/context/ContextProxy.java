package torrotro.libraries.context;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;

import il.ac.bgu.cs.bp.bpjs.BPjs;

/**
 * The Java side of the context library (libs/context.js, global {@code ctx_proxy}): holds the queries
 * the model registers, and answers them over the entities kept in the b-program store.
 */
public class ContextProxy implements Serializable {

    public static final String ENTITY_PREFIX = "CTX.Entity: ";
    public static final String QUERY_PREFIX = "CTX.Query: ";

    private final Map<String, Function> queries = new LinkedHashMap<>();

    public void registerQuery(String name, Function predicate) {
        queries.put(name, predicate);
    }

    /**
     * @param store the b-program store
     * @return store key of each query -> the sorted ids of the entities it selects
     */
    public Map<String, List<String>> answerQueries(Map<String, Object> store) {
        Map<String, List<String>> answers = new LinkedHashMap<>();
        if (queries.isEmpty()) {
            return answers;
        }
        try (Context cx = BPjs.enterRhinoContext()) {
            queries.forEach((name, predicate) -> answers.put(QUERY_PREFIX + name, store.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(ENTITY_PREFIX))
                    .filter(e -> Context.toBoolean(predicate.call(cx, predicate.getParentScope(), predicate.getParentScope(), new Object[]{e.getValue()})))
                    .map(e -> e.getKey().substring(ENTITY_PREFIX.length()))
                    .sorted()
                    .collect(Collectors.toList())));
        }
        return answers;
    }
}
