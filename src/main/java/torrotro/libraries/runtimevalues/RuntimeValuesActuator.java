/*
 * Carries out runtime-values events. It evaluates the event's fields through the current
 * RuntimeValuesManager and then, by the type field, stores a value, logs text, compares two
 * values, runs a model predicate or runs a model function. Comparisons give success or fail
 * summaries. Errors, including unknown types, become error summaries rather than exceptions. Model
 * functions run through callWithPvg, which gives them a pvg object in scope.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.WrappedException;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.libraries.PvgJsProxy;
import torrotro.reports.ActuationSummary;

/**
 * Carries out the events of runtimeValues.js ({lib:"RTV", type:...}): stores, logs and asserts runtime values.
 * The event may arrive unevaluated (gen-scripts, gen-book), so the fields are evaluated here.
 */
public class RuntimeValuesActuator implements Actuator {

    public static boolean isRtvEvent(BEvent event) {
        return RuntimeValuesLibrary.isRuntimeValuesEvent(event);
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        // Returning empty leaves the event to other actuators.
        if (!isRtvEvent(event)) {
            return Optional.empty();
        }
        var data = (NativeObject) event.getData();
        var rtvs = RuntimeValuesManager.getCurrent();
        try {
            // v1 and v2 are evaluated for every type, store and log included, so a bad reference
            // there fails the event as an error.
            Object v1 = evaluate(data.get("v1"));
            Object v2 = evaluate(data.get("v2"));
            switch (String.valueOf(data.get("type"))) {
                case "store":
                    // Both the name and the value may contain runtime-value references. The name
                    // is resolved to a string and the value to an object.
                    rtvs.setRuntimeValue(rtvs.evaluateRtvToString(String.valueOf(data.get("name"))), evaluate(data.get("value")));
                    return Optional.of(ActuationSummary.ok());
                case "log":
                    String text = String.valueOf(evaluate(data.get("log")));
                    // A missing or unknown logLevel logs at Info.
                    switch (String.valueOf(data.get("logLevel"))) {
                        case "fine" -> Main.log.fine(text);
                        case "warn" -> Main.log.warn(text);
                        case "error" -> Main.log.error(text);
                        default -> Main.log.info(text);
                    }
                    return Optional.of(ActuationSummary.ok());
                case "Eq":
                    // ScriptRuntime.eq applies JavaScript loose equality, so the string "1" equals
                    // the number 1.
                    return Optional.of(ScriptRuntime.eq(v1, v2) ? ActuationSummary.success() : ActuationSummary.fail(v2, v1));
                case "Lt":
                    // Uses JavaScript relational semantics, including its conversion of strings
                    // and numbers.
                    return Optional.of(ScriptRuntime.compare(v1, v2, Token.LT) ? ActuationSummary.success()
                            : ActuationSummary.fail(String.format("Expected %s < %s", v1, v2)));
                case "Le":
                    return Optional.of(ScriptRuntime.compare(v1, v2, Token.LE) ? ActuationSummary.success()
                            : ActuationSummary.fail(String.format("Expected %s <= %s", v1, v2)));
                case "predicate":
                    Object result = callWithPvg(bp, (NativeFunction) data.get("predicate"), v1, v2);
                    return Optional.of(ScriptRuntime.toBoolean(result) ? ActuationSummary.success()
                            : ActuationSummary.fail(String.format("Predicate on %s and %s is false", v1, v2)));
                case "run":
                    callWithPvg(bp, (NativeFunction) data.get("run"));
                    return Optional.of(ActuationSummary.ok());
                default:
                    return Optional.of(ActuationSummary.error(new IllegalArgumentException("Unknown runtime values event type: " + data.get("type"))));
            }
        } catch (WrappedException e) {
            // Rhino wraps Java exceptions thrown inside model code. A StopActuationException
            // carries its own summary, which is returned as is.
            if (e.getWrappedException() instanceof StopActuationException stop) {
                return Optional.of(stop.getActuationSummary());
            }
            return Optional.of(ActuationSummary.error(e));
        } catch (RuntimeException e) {
            return Optional.of(ActuationSummary.error(e));
        }
    }

    private Object evaluate(Object value) {
        // Any CharSequence, such as a Rhino concatenated string, is turned into a String so it is
        // evaluated as text.
        return (value instanceof CharSequence) ? RuntimeValuesManager.getCurrent().evaluateRtvToObject(value.toString())
                : RuntimeValuesManager.getCurrent().evaluateRtvToObject(value);
    }

    /** Calls a model function with {@code pvg} in its scope, as the CLI and REST callbacks are called. */
    private Object callWithPvg(BProgram bp, NativeFunction function, Object... args) {
        // A fresh scope holding pvg is made the function's parent, with the function's own scope
        // behind it. So pvg resolves first and other free names fall through as before.
        try (var context = BPjs.enterRhinoContext()) {
            Scriptable scope = Actuator.getNewScope(bp);
            scope.put("pvg", scope, new PvgJsProxy());
            Scriptable functionScope = function.getParentScope();
            scope.setParentScope(functionScope);
            function.setParentScope(scope);
            try {
                return function.call(context, scope, function, args);
            } finally {
                // Restores the original parent even when the call throws, so the function's scope
                // is not left altered.
                function.setParentScope(functionScope);
            }
        }
    }

    @Override
    public void clean() {
    }
}
