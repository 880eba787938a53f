package torrotro.libraries.tn5250.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import torrotro.reports.ActuationSummary;

/**
 * Abstract event that represents an assertion of some value read from the terminal compared to expected value.
 * The assertion can be modified with several modifiers, documented in the {@link Modifiers} enum.
 */
public abstract class TextAssertionEvent extends BEvent {
    
    /**
     * Definitions of modifiers that can be used to change the way the assertion is checked.
     */
    public static enum Modifiers {
        /** Invert the assertion result - <i>Assert Not</i> */
        Negate,
        /** Use regular expression instead of equality to check the assertion */
        Regex,
        /** Trim the actual string before checking with the expected */
        Trim,
        /** Remove all white space before checking the value */
        IgnoreWhiteSpace,
        /** Convert actual and expected strings to lower case before comparison */
        IgnoreCase,
        /** Check to see if the compared string <i>contains</i> the expected string, and not just equal it */
        Contains
    }
        
    private Set<Modifiers> modifiers;

    private String assertion;
    
    
    /**
     * Leaves modifiers and assertion null; performAssertion on such an instance returns an error
     * result.
     */
    protected TextAssertionEvent() {
        
    }
    
    /**
     * The event name joins both strings; e.g. "Text" and "OK" give "TN5250::assertText:OK".
     * Modifiers are not part of the name.
     */
    protected TextAssertionEvent(String whatIsBeingAsserted, String assertion, Modifiers... someModifiers) {
        // An empty EnumSet is passed as the event data; the next line reads it back, so the
        // modifiers added below are held in that same set.
        super("TN5250::assert" + whatIsBeingAsserted + ":" + assertion, EnumSet.noneOf(Modifiers.class));
        
        modifiers = (Set<Modifiers>) maybeData;
        
        modifiers.addAll(Arrays.asList(someModifiers));
        this.assertion = assertion;
    }

    public String getAssertion() {
        return assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    
    public Set<Modifiers> getModifiers() {
        return modifiers;
    }

    public void setModifiers(Set<Modifiers> modifiers) {
        this.modifiers = modifiers;
    }
    
    abstract String getActualValue();
    
    /**
     * Trim and IgnoreWhiteSpace change only the actual value, never the expected one. A failure
     * always reports the untransformed actual value. Any exception, such as a null actual or an
     * invalid pattern, becomes an error result.
     */
    public ActuationSummary performAssertion() {
        try {
            String originalActual = getActualValue();
            String actual = originalActual;
                
            if (modifiers.contains(Modifiers.Trim))
                actual = actual.trim();

            if (modifiers.contains(Modifiers.IgnoreWhiteSpace))
                actual = actual.replaceAll("\\s","");

            // In regex mode the whole string must match, and Contains has no effect.
            if (modifiers.contains(Modifiers.Regex)) {
                int flags = modifiers.contains(Modifiers.IgnoreCase)?Pattern.CASE_INSENSITIVE:0;

                Pattern pat = Pattern.compile(assertion, flags);

                // XOR with Negate: a match fails when negated, and a mismatch passes.
                if (pat.matcher(actual).matches() ^ modifiers.contains(Modifiers.Negate)) {
                    return ActuationSummary.ok();
                } else {
                    return ActuationSummary.fail(getAssertionString(), originalActual);
                }
                
            } else {
                String expected = assertion;
                if (modifiers.contains(Modifiers.IgnoreCase)) {
                    actual = actual.toLowerCase();
                    expected = assertion.toLowerCase();
                }

                // With no modifiers a null actual fails. With Contains it throws and becomes an
                // error.
                boolean assertionRes = modifiers.contains(Modifiers.Contains)
                        ? actual.contains(expected) : expected.equals(actual);

                if (assertionRes ^ modifiers.contains(Modifiers.Negate)) {
                    return ActuationSummary.ok();
                } else {
                    return ActuationSummary.fail(getAssertionString(), originalActual);
                }
            }                
        } catch (Exception e) {
           return ActuationSummary.error(e);
        }
    }

    /**
     * Hashes only the assertion, which equals also compares, so equal events share a hash.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.assertion);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextAssertionEvent)) {
            return false;
        }
        final TextAssertionEvent other = (TextAssertionEvent) obj;
        if (getClass() != obj.getClass() || !Objects.equals(getName(), other.getName())) {
            return false;
        }
        if (!Objects.equals(this.assertion, other.assertion)) {
            return false;
        }
        return Objects.equals(this.modifiers, other.modifiers);
    }

    private String getAssertionString() {
        return modifiers.contains(Modifiers.Negate)?"Not (" + assertion + ")":assertion;
    }

   
}
