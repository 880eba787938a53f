/*
 * Gives scripts static set and get calls that route through the RuntimeValuesManager stored as
 * current, which must be set before either is called.
 */
package torrotro.libraries.runtimevalues;

import org.mozilla.javascript.ScriptableObject;

public class RuntimeValuesJsProxy {
    public static final RuntimeValuesJsProxy INSTANCE = new RuntimeValuesJsProxy();

    private RuntimeValuesJsProxy() {}

    /**
     * Key and string values are expanded to strings, scriptable values to expanded copies; other
     * values are stored as given.
     */
    public static void set(String key, Object value) {
        final String evaluatedKey = RuntimeValuesManager.getCurrent().evaluateRtvToString(key);
        final Object evaluatedValue = value instanceof String ? RuntimeValuesManager.getCurrent().evaluateRtvToString((String) value)
                : value instanceof ScriptableObject ? RuntimeValuesManager.getCurrent().evaluateRtvFields((ScriptableObject) value)
                        : value;
        RuntimeValuesManager.getCurrent().setRuntimeValue(evaluatedKey, evaluatedValue);
    }

    public static Object get(String key) {
        return RuntimeValuesManager.getCurrent().getRuntimeValue(key);
    }
}
