/*
 * Models the outcome of a run as a small class hierarchy. Four shared singletons cover results
 * with no payload. FailedAssertion subclasses carry a message, plus either the expected and actual
 * values for failures or the caught exception for errors. Callers get failure results through the
 * static error and fail factories and classify any result through isOk and getType. getMessage
 * falls back to toString, which FailedAssertion replaces with its stored message.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.Objects;

/**
 * Storage for a result of a Test or Action execution. For each execution, a result is calculated
 * for the entire execution. A result can be of any of these types:
 *
 * <ul>
 * <li>{@link #OK} - no-information execution. Used when there's no real value or significance
 * to the execution result
 * <li>{@link #SUCCESS} - the execution was successful.
 * <li>{@link AssertionFail} - the execution completed, but the main assertion that validates what
 * the test should test failed. See {@link FailedAssertion} for more detailed information.
 * <li>{@link AssertionError} - the execution failed due to an exception that was caught. Contains
 * the exception that failed
 * the execution
 * <li>{@link #TERMINATED} - the execution was terminated.
 * <li>{@link #SKIPPED} - the execution was not performed.
 * </ul>
 */
public abstract class ExecutionResult {
    
    /**
     * The singletons do not override equals, so each one compares equal only to itself.
     */
    public static final ExecutionResult TERMINATED = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return false;
        }
        
        @Override
        public RESULT getType() {
            return RESULT.TERMINATED;
        }

        @Override
        public String toString() {
            return "Actuation:Terminated";
        }
    };   
    
    public static final ExecutionResult OK = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return true;
        }
        
        @Override
        public RESULT getType() {
            return RESULT.OK;
        }

        @Override
        public String toString() {
            return "Actuation:OK";
        }
    };    
    
    public static final ExecutionResult SUCCESS = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return true;
        }
        
        @Override
        public RESULT getType() {
            return RESULT.SUCCESS;
        }

        @Override
        public String toString() {
            return "Actuation:PASS";
        }
    };    

    
    /**
     * Skipped counts as ok, so isOk alone cannot tell a skipped run from a passed one; getType
     * returns SKIP for it.
     */
    public static final ExecutionResult SKIPPED = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return true;
        }
        
        @Override
        public RESULT getType() {
            return RESULT.SKIP;
        }

        @Override
        public String toString() {
            return "Actuation:SKIP";
        }
    };    

    
    public enum RESULT {

        OK, SUCCESS, FAIL, ERROR, TERMINATED,SKIP;
        
        /**
         * Matches case-insensitively against the constant names, so "fail" and "FAIL" both give
         * FAIL, while "SKIPPED" matches nothing because the constant is SKIP. A name matching no
         * constant throws IllegalArgumentException, and a null name throws NullPointerException at
         * the equalsIgnoreCase call.
         */
        public static RESULT getEnum(String name) {
            return Arrays.stream(RESULT.values())
                    .filter(e -> name.equalsIgnoreCase(e.toString()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(name + " is not valid result"));
        }
    }
    
    public static AssertionError error(Exception exception) {
        return new AssertionError(exception);
    }

    public static AssertionError error(Exception exception, String message) {
        return new AssertionError(exception, message);
    }

    public static AssertionFail fail(String message) {
        return new AssertionFail(message);
    }
    
    public static AssertionFail fail(Object expected, Object actual) {
        return new AssertionFail(expected, actual);
    }    
    
    public abstract boolean isOk();
    
    public boolean notOk() {
        return !isOk();
    }

    /**
     * Gives the default text for results without a message, e.g. "Actuation:OK" for OK.
     * FailedAssertion overrides this to return its stored message instead.
     */
    public String getMessage() {
        return toString();
    }

    
    public abstract RESULT getType();

    public static abstract class FailedAssertion extends ExecutionResult {

        private final String message;

        public FailedAssertion(String message) {
            this.message = message;
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Inside this class, and wherever it is imported by simple name, this nested type shadows
     * java.lang.AssertionError, so the platform error must be referenced by its full name there.
     */
    public static class AssertionError extends FailedAssertion {
        
        Exception exception;
        

        /**
         * Takes its message from the exception. A null exception throws NullPointerException here,
         * and an exception without a message yields a null message.
         */
        public AssertionError(Exception exception) {
            super(exception.getMessage());
            this.exception = exception;
        }

        public AssertionError(Exception exception, String message) {
            super(message);
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "[Error: " + getMessage() + "]";
        }

        /**
         * Equality looks only at the message, not at the wrapped exception, so two errors from
         * different exceptions with the same text are equal. hashCode also uses only the message,
         * which keeps the two consistent.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj != null)
                    && ((obj == this)
                    || (obj.getClass().equals(getClass())
                    && Objects.equals(((AssertionError) obj).getMessage(), this.getMessage())));
        }

        @Override
        public int hashCode() {
            return 37 * Objects.hashCode(getMessage());
        }
        
        @Override
        public RESULT getType() {
            return RESULT.ERROR;
        }

        public Exception getException() {
            return exception;
        }
        
    }

    public static class AssertionFail extends FailedAssertion {

        private final Object expected;
        private final Object actual;

        /**
         * The message-only form leaves expected and actual null; equals treats these as matching
         * other null values.
         */
        public AssertionFail(String message) {
            super(message);
            this.actual = null;
            this.expected = null;
        }
        
        public AssertionFail(Object anExpected, Object anActual) {
            // Builds the message from both values. For example, fail("a", "b") gives Expected:
            // 'a', Actual:'b', and toString then shows [AssertionFail: Expected: 'a', Actual:'b'].
            super("Expected: '" + anExpected + "', Actual:'" + anActual + "'");
            this.expected = anExpected;
            this.actual = anActual;
        }

        public Object getExpected() {
            return expected;
        }

        public Object getActual() {
            return actual;
        }

        @Override
        public String toString() {
            return "[AssertionFail: " + getMessage() + "]";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (obj.getClass() == this.getClass()) {
                AssertionFail other = (AssertionFail) obj;
                return Objects.equals(other.getActual(), this.getActual())
                        && Objects.equals(other.getExpected(), this.getExpected())
                        && Objects.equals(other.getMessage(), this.getMessage());
            } else {
                return false;
            }
        }

        /**
         * Hashing uses only the message, while equals also compares expected and actual. Equal
         * failures always share a message, so equal objects still hash alike.
         */
        @Override
        public int hashCode() {
            return 31 * Objects.hashCode(getMessage());
        }

        @Override
        public RESULT getType() {
            return RESULT.FAIL;
        }



    }

    
}
