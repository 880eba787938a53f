package torrotro.libraries.runtimevalues;

import org.mozilla.javascript.ScriptableObject;

public class RuntimeValuesJsProxy {
    public static final RuntimeValuesJsProxy INSTANCE = new RuntimeValuesJsProxy();

    private RuntimeValuesJsProxy() {}

    public static void set(String key, Object value1) {
        final String key1 = RuntimeValuesManager.getCurrent().evaluateRtvToString(key);
        final Object value = value1 instanceof String ? RuntimeValuesManager.getCurrent().evaluateRtvToString((String) value1)
                : value1 instanceof ScriptableObject ? RuntimeValuesManager.getCurrent().evaluateRtvFields((ScriptableObject) value1)
                        : value1;
        RuntimeValuesManager.getCurrent().setRuntimeValue(key1, value);
    }

    public static Object get(String key) {
        return RuntimeValuesManager.getCurrent().getRuntimeValue(key);
    }
}
