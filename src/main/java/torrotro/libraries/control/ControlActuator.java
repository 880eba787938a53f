/*
 * Carries out "Ctrl" library events by reading a verb and a value from the event's script object:
 * sleep, pause, marker and placeholder. Every other event gets an empty result, leaving it to
 * other actuators. setup records batch mode, and in batch mode pause does not wait for input.
 */
package torrotro.libraries.control;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;
import java.util.Scanner;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;

@SuppressWarnings({"java:S106", "WeakerAccess"})
public class ControlActuator implements Actuator {

    // Set in setup; until then it is false, so a pause would block on standard input.
    private boolean isBatchMode;

    @Override
    public Optional<ActuationSummary> setup(RunOptions runOptions) {
        isBatchMode = runOptions.get(Config.Keys.BATCH_MODE, boolean.class);
        return Actuator.super.setup(runOptions);
    }

    // True only when BpHelper reports the library name "Ctrl" for the event.
    public static boolean isControlEvent(BEvent event){
        return BpHelper.getLibraryName(event)
                    .filter(libName -> libName.equals("Ctrl"))
                    .isPresent();
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (isControlEvent(event)){
            var data = (NativeObject) event.getData();
            var verb = data.get("verb");
            // A missing "value" field becomes null.
            var value = data.getOrDefault("value", null);
            ActuationSummary result;
            if ("sleep".equals(verb)) {
                try {
                    // A null value makes the pattern switch throw NullPointerException, which ends
                    // up as "millisecond is missing".
                    switch(value){
                        // Script numbers arrive as Double and are truncated, so 1500.7 sleeps 1500
                        // ms.
                        case Double milliSec -> {
                            Thread.sleep(milliSec.longValue());
                            result = ActuationSummary.ok();
                        }

                        case String strVal -> {
                            // The text is evaluated as a runtime expression, and only a Double
                            // result is accepted. A null result fails on getClass and is reported
                            // by the NullPointerException handler.
                            Object runTimeValue = RuntimeValuesManager.getCurrent().evaluateRtvToObject(value.toString());
                            if (runTimeValue instanceof Double){
                                Thread.sleep(((Double)runTimeValue).longValue());
                                result = ActuationSummary.ok();
                            }
                            else {
                                result = ActuationSummary.error(
                                        new ClassCastException("Sleep duration '" + runTimeValue + "' is not a number."),
                                        "Sleep duration must evluate to a number. It evaluated to a " + runTimeValue.getClass().getSimpleName() + " instead.");
                            }
                        }

                        // Any other type, for example a script object, is rejected with a message
                        // naming its class.
                        default -> result = ActuationSummary.error(
                                new ClassCastException("Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one."),
                                "Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one. Got a " + value.getClass().getSimpleName() + " instead."
                        );
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is reported as an error together with the value that
                    // was passed.
                    result = ActuationSummary.error(e, "Fail on Ctrl.sleep(" + value + ")");
                } catch (ClassCastException e) {
                    result = ActuationSummary.error(e, "millisecond is illegal type, it should be a numeric value");
                } catch (NullPointerException e) {
                    result = ActuationSummary.error(e, "millisecond is missing");
                }
            } else if ("pause".equals(verb)) {
                // In batch mode the optional message is skipped as well, and the pause succeeds at
                // once.
                if (!isBatchMode) {
                    var message = getStringFromJsObject(value);
                    if (message != null && !message.equals(""))
                        Main.log.info(AdaptiveOut.BoldOn+message+AdaptiveOut.BoldOff);
                    Main.log.info("Run paused, Press <enter> to continue.");
                    // Blocks until one line is read from standard input.
                    Scanner scanner = new Scanner(System.in);
                    scanner.nextLine();
                }
                result = ActuationSummary.ok();
            } else if ("marker".equals(verb)) {
                var markedValue = getStringFromJsObject(value);

                // The evaluated value, or "undefined" when it evaluates to null, is handed to the
                // log as a mark.
                Main.log.mark(markedValue);
                result = ActuationSummary.ok();
            } else if ("placeholder".equals(verb)) {
                var placeholder = getStringFromJsObject(value);
                Main.log.placeholder(placeholder);
                result = ActuationSummary.ok();
            } else {
                // An unknown verb is both logged as a warning and returned as an error.
                Main.log.warn("Ctrl: Unknown verb '" + verb + "'");
                result = ActuationSummary.error(new RuntimeException("Ctrl: Unknown verb '" + verb + "'"));
            }
            return Optional.of(result);
        }  else {
            return Optional.empty();
        }
    }

    // Holds no resources, so there is nothing to release.
    @Override
    public void clean() {

    }

    /**
     * For a JS object, evaluates the runtime values in its fields; for any other value, evaluates its
     * string form as a runtime expression. Returns "undefined" when the evaluation yields null.
     */
    private String getStringFromJsObject(Object value) {
        // A script object has the runtime values in its fields evaluated. Any other value, null
        // included, is turned into a string and evaluated as one runtime expression.
        var markedValue = value instanceof ScriptableObject?
                RuntimeValuesManager.getCurrent().evaluateRtvFields((ScriptableObject) value) :
                RuntimeValuesManager.getCurrent().evaluateRtvToObject(String.valueOf(value));
        return markedValue != null? markedValue.toString():"undefined";
    }

}
