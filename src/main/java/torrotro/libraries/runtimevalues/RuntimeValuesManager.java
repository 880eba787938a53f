/*
 * Holds the runtime values of a run in a scope of their own and expands @{...} placeholders
 * against it. A static current instance is shared with RuntimeValuesJsProxy. Values live in a
 * NativeObject whose parent scope is linked lazily to the BProgram's global scope, so expressions
 * see both runtime values and globals. Expansion is delegated to the evaluator, strict by default
 * or soft after setSoftMode(true).
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;

public class RuntimeValuesManager {

    private static RuntimeValuesManager current = null;
    private final Scriptable scope;

    private final Context context;
    private final BProgram torrotroBProgram;
    private RuntimeValuesEvaluator runtimeValueEvaluator;

    public static RuntimeValuesManager getCurrent() {
        return current;
    }

    public static void setCurrent(RuntimeValuesManager current) {
        RuntimeValuesManager.current = current;
    }

    /**
     * Contructor. Instantiates the RuntimeValues manager with the Rhino context, and given bprog
     *
     * @param context Rhino context
     * @param torrotroBProgram Bprog that provides the global scope.
     */
    public RuntimeValuesManager(Context context, BProgram torrotroBProgram) {
        this.context = context;
        this.torrotroBProgram = torrotroBProgram;
        scope = new NativeObject();
        runtimeValueEvaluator = new RuntimeValuesEvaluator();
    }

    /**
     * Links the parent on the first call and reuses it afterwards; the global scope is read from
     * the BProgram at that moment.
     */
    public Scriptable getScope() {
        if (scope.getParentScope() == null) {
            scope.setParentScope(torrotroBProgram.getGlobalScope());
        }
        return scope;
    }

    public Object evaluateRtvToObject(String text) {
        return runtimeValueEvaluator.evaluateRuntimeValues(text, context, getScope());
    }

    public String evaluateRtvToString(String text) {
        final Object runTimeValue = evaluateRtvToObject(text);
        return runTimeValue != null ? runTimeValue.toString() : null;
    }

    public ScriptableObject evaluateRtvFields(ScriptableObject object) {
        return runtimeValueEvaluator.evaluateRuntimeValues(object, context, getScope());
    }

    /**
     * Strings are expanded to strings, so even a lone placeholder's result becomes text,
     * scriptable objects to expanded copies, and lists and sets to new collections with each
     * element expanded.
     */
    public Object evaluateRtvToObject(Object in) {
        if (in == null) {
            return null;
        } else if (in instanceof String) {
            return evaluateRtvToString((String) in);
        } else if (in instanceof ScriptableObject) {
            return evaluateRtvFields((ScriptableObject) in);
        } else if (in instanceof List) {
            return ((List)in).stream().map(o->evaluateRtvToObject(o)).collect(Collectors.toList());
        } else if (in instanceof Set) {
            return ((Set)in).stream().map(o->evaluateRtvToObject(o)).collect(Collectors.toSet());
        } else {
            return in;
        }
    }

    /**
     * Name and data are expanded into a new BEvent; missing data, or data that expands to null,
     * gives null data.
     */
    public BEvent evaluate(BEvent anEvent) {
        // Only plain BEvent instances are evaluated; subclasses are returned as is.
        if (anEvent.getClass() == BEvent.class) {
            return new BEvent(this.evaluateRtvToString(anEvent.getName()),
                    anEvent.getDataField().map(o->evaluateRtvToObject(o)).orElse(null));
        } else {
            return anEvent;
        }
    }

    public void setRuntimeValue(String key, Object value) {
        Main.log.info(String.format("RTV: setting '%s' to '%s'", key, ScriptableUtils.stringify(value)));
        // The value goes on the runtime scope itself, not on the global scope behind it.
        getScope().put(key, scope, value);
    }

    public Object getRuntimeValue(String key) {
        // Rhino reports an absent property as NOT_FOUND, which is mapped to null here.
        Object value = getScope().get(key, scope);
        return value == Scriptable.NOT_FOUND ? null : value;
    }

    public void setSoftMode(boolean isSoft) {
        runtimeValueEvaluator = isSoft ? new SoftRuntimeValuesEvaluator() : new RuntimeValuesEvaluator();
    }
}
