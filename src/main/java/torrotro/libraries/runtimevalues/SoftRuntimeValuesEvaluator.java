/*
 * Evaluates placeholders leniently: the expression runs as a plain assignment, and on any
 * exception the placeholder text is returned unchanged.
 */
package torrotro.libraries.runtimevalues;

public class SoftRuntimeValuesEvaluator extends RuntimeValuesEvaluator {

    @Override
    protected Object evaluate(String fullPhrase, final String codePhrase) {
        try {
            String code = "output = " + codePhrase + ";";
            return context.evaluateString(scope, code, "", 0, null);
        } catch (final Exception e) {
            return "@{" + codePhrase + "}";
        }
    }
}
