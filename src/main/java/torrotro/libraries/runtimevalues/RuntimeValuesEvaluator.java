/*
 * Expands @{expr} placeholders by running each expression as JavaScript in a Rhino context and
 * scope. Each public entry point stores the context and scope in fields and then either expands a
 * string or walks a copy of a scriptable object. String expansion splits the text into literal and
 * placeholder phrases, evaluates each placeholder through getSubstitute and evaluate, and joins
 * the results. Subclasses can override evaluate to change how failures are handled.
 */
package torrotro.libraries.runtimevalues;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;

/**
 * Evaluates the @{...} runtime value expressions found in strings and scriptable objects.
 * 
 */
class RuntimeValuesEvaluator {

    /**
     * Set by each public entry point and read by evaluate, so they hold the context of the latest
     * call.
     */
    protected Context context;
    protected Scriptable scope;

    public Object evaluateRuntimeValues(String sourceCode, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return evaluateRtvCode(sourceCode);
    }

    public ScriptableObject evaluateRuntimeValues(ScriptableObject so, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return rtvEvaluateScriptableObject(so);
    }

    /**
     * A text that is only one placeholder returns the raw result object, keeping its type, while
     * id-@{x} with x set to 5 splits into id- and @{x} and joins to the string id-5. Empty phrases
     * are dropped first so the single-placeholder case is found; a null text gives no phrases and
     * an empty string.
     */
    private Object evaluateRtvCode(String sourceCode) {

        final List<String> phrases = splitIntoPhrases(sourceCode).stream().filter(p -> !p.isEmpty()).collect(Collectors.toList());
        if (phrases.size() == 1 && phrases.get(0).startsWith("@{") && phrases.get(0).endsWith("}")) {
            final String phrase = phrases.get(0);
            final String substitute = phrase.substring(2, phrase.length() - 1);
            return getSubstitute(sourceCode, substitute);
        }

        final StringBuilder sb = new StringBuilder();
        for (final String phrase : phrases) {
            if (phrase.startsWith("@{") && phrase.endsWith("}")) {
                String substitute = phrase.substring(2, phrase.length() - 1);
                // StringBuilder.append goes through String.valueOf, so a null result is written as
                // the text null.
                sb.append(getSubstitute(sourceCode, substitute));
            } else {
                sb.append(phrase);
            }
        }
        return sb.toString();
    }

    /**
     * A null result leaves the copied value in place, as do values that are neither strings nor
     * scriptable objects.
     */
    private ScriptableObject rtvEvaluateScriptableObject(ScriptableObject original) {
        // evaluate a copy: the original (e.g. the data of an event selected again later) keeps its @{..} templates.
        final ScriptableObject scriptableObject = copyOf(original);
        final Object[] keys = scriptableObject.getAllIds();
        for (final Object key : keys) {
            final Object value = scriptableObject.get(key);

            // special handling for the length field of native arrays.
            if (scriptableObject instanceof NativeArray && "length".equals(key)) {
                continue;
            }

            Object evaluated = null;
            if (value instanceof CharSequence) {
                evaluated = evaluateRtvCode(value.toString());
            } else if (value instanceof ScriptableObject
                    // Functions shouldn't be wrapped by anything.
                    && !(value instanceof NativeFunction)) {
                evaluated = rtvEvaluateScriptableObject((ScriptableObject) value);
            }

            if (evaluated != null) {
                // Array elements are written back by index; any other key is redefined by name
                // with attribute flags 0, leaving it writable, enumerable and configurable.
                if (scriptableObject instanceof NativeArray && key instanceof Number) {
                    ((NativeArray) scriptableObject).put(((Number) key).intValue(), scriptableObject, evaluated);
                } else {
                    if (key != null) {
                        scriptableObject.defineProperty(key.toString(), evaluated, 0);
                    } else {
                        Main.log.warn("RTV Evaluation: Null key in scriptable object.");
                    }
                }
            }
        }
        return scriptableObject;
    }

    /**
     * Makes a one-level copy: arrays keep each integer id at its index, so holes stay null, and
     * plain objects copy every id. Nested objects are shared until the walk recurses into them.
     * Any other ScriptableObject type is returned itself, so its fields are rewritten in place.
     */
    private static ScriptableObject copyOf(ScriptableObject original) {
        final ScriptableObject copy;
        if (original instanceof NativeArray) {
            final Object[] elements = new Object[(int) ((NativeArray) original).getLength()];
            for (final Object id : original.getAllIds()) {
                if (id instanceof Integer) {
                    elements[(Integer) id] = original.get((Integer) id, original);
                }
            }
            copy = new NativeArray(elements);
        } else if (original instanceof NativeObject) {
            copy = new NativeObject();
            for (final Object id : original.getAllIds()) {
                if (id instanceof Integer) {
                    copy.put((Integer) id, copy, original.get((Integer) id, original));
                } else {
                    copy.put(id.toString(), copy, original.get(id.toString(), original));
                }
            }
        } else {
            return original;
        }
        // Keeps name lookups through the copy resolving as they did through the original.
        copy.setPrototype(original.getPrototype());
        copy.setParentScope(original.getParentScope());
        return copy;
    }

    protected Object getSubstitute(String fullPhrase, final String phrase) {
        if (phrase.trim().equals("")) {
            throw new RuntimeException("@{" + phrase + "} should contain a valid JavaScript expression.");
        } else {
            return evaluate(fullPhrase, phrase);
        }
    }

    protected Object evaluate(String fullPhrase, final String codePhrase) {
        try {
            // The function wrapper requires an expression, since it becomes a return value.
            String code = "output = function(){ return " + codePhrase + "; }();";
            return context.evaluateString(scope, code, "", 0, null);
        } catch (final Exception e) {
            // Unknown names are rethrown with the whole source text for context; all other
            // exceptions pass through unchanged.
            if (e.getMessage().contains(" is not defined")) {
                throw new RuntimeException("Error evaluating \"" + fullPhrase + "\": " + e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Cuts the text before each @{ and after its closing brace, e.g. a@{b}c gives a, @{b} and c.
     * Braces opened inside a placeholder are counted, so @{ {v:1}.v } closes only at its last
     * brace. An unclosed @{ stays in the final phrase.
     */
    private List<String> splitIntoPhrases(String text) {

        if (text == null) {
            return List.of();
        }

        final List<String> splitText = new ArrayList<>();

        int outCurlyBracketCount = 0;
        int inCurlyBracketCount = 0;
        boolean loadPhrase = false;
        boolean insidePhrase = false;
        Character lastChar = null;
        Character currentlyQuote = null;
        int lastIndex = 0;

        for (int i = 0; i < text.length(); i++) {

            final char currChar = text.charAt(i);
            // check whether inside quotes and if so, skip processing (except for the potentially ending quote).
            if (insidePhrase && (currentlyQuote = getQuotedCharacter(currentlyQuote, currChar, new Character[] { '"', '\'', '`' }, lastChar)) != null) {
                lastChar = currChar;
                continue;
            }
            if (Objects.equals('@', lastChar) && currChar == '{') {
                splitText.add(text.substring(lastIndex, i - 1));
                lastIndex = i - 1;
                loadPhrase = true;
                insidePhrase = true;
            } else if (currChar == '{' && loadPhrase) {
                inCurlyBracketCount++;
            } else if (currChar == '{') {
                outCurlyBracketCount++;
            } else if (currChar == '}' && loadPhrase && inCurlyBracketCount != 0) {
                inCurlyBracketCount--;
            } else if (currChar == '}' && !loadPhrase && outCurlyBracketCount != 0) {
                outCurlyBracketCount--;
            } else if (currChar == '}') {
                splitText.add(text.substring(lastIndex, i + 1));
                lastIndex = i + 1;
                insidePhrase = false;
            }
            lastChar = currChar;
        }

        splitText.add(text.substring(lastIndex));
        return splitText;
    }

    /**
     * A quote opens only when none is open and closes only on the same character, so ' inside a
     * double-quoted string is ignored; after a backslash the state is kept.
     */
    private Character getQuotedCharacter(Character currentlyQuote, Character currChar, Character[] quotes, Character previousChar) {
        if (Objects.equals(previousChar, '\\')) {
            return currentlyQuote;
        }
        for (final char quote : quotes) {
            if (Objects.equals(currChar, quote) && currentlyQuote == null) {
                return quote;
            } else if (Objects.equals(currChar, quote) && Objects.equals(currentlyQuote, quote)) {
                return null;
            }
        }
        return currentlyQuote;
    }
}
