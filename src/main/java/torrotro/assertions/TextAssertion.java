/*
 * Checks an actual string against an expected one under a set of modifiers. The actual value is
 * first trimmed and then stripped of whitespace, as requested. It is then compared by whole-string
 * regex match, by containment or by equality, optionally ignoring case, and Negate flips the
 * result through XOR. Equality and hashing cover both the expected text and the modifier set.
 */
package torrotro.assertions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.util.StringUtils;

public class TextAssertion implements Serializable {

	public enum Modifier implements Serializable {

		/**
		 * Reverts the expected truth value to its opposite
		 */
		Negate,

		/**
		 * Treats the expected value as a regular expression that must match the whole actual value
		 */
		Regex,

		/**
		 * The actual value is trimmed before the comparison
		 */
		Trim,

		/**
		 * All whitespace is removed from the actual value before the comparison
		 */
		IgnoreWhiteSpace,

		/**
		 * The comparison is case-insensitive
		 */
		IgnoreCase,

		/**
		 * Checks that the actual value contains the expected value, instead of equality
		 */
		Contains;

		/**
		 * Matches the text against constant names ignoring case, so "ignorecase" gives IgnoreCase.
		 * Unknown text throws a RuntimeException that lists every valid value.
		 */
		public static Modifier getEnumIgnoreCase(String modifier) {
			return Arrays.stream(Modifier.values()).filter(val -> modifier.equalsIgnoreCase(val.toString()))
					.findAny()
					.orElseThrow(() -> new RuntimeException("Invalid Modifier value '" + modifier + "', possible values: " +
							StringUtils.listToString(Arrays.stream(Modifier.values()).collect(Collectors.toList()))));
		}
	}

	private final Set<Modifier> modifiers;
	private final String expected;

	public TextAssertion(String expected, Set<Modifier> modifiers) {
		super();
		this.modifiers = modifiers;
		this.expected = expected;
	}

	/**
	 * Starts from an empty, mutable EnumSet, so repeated modifiers collapse to one. The other
	 * constructor stores the given set as it is.
	 */
	public TextAssertion(String expected, Modifier... mdfs) {
		this(expected, EnumSet.noneOf(Modifier.class));
		modifiers.addAll(Arrays.asList(mdfs));
	}

	public boolean check(String actual) {
		// A null actual value passes only when expected is also null; no modifier applies, not
		// even Negate.
		if (actual == null) {
			return this.expected == null;
		}

		if (modifiers.contains(Modifier.Trim)) {
			actual = actual.trim();
		}

		if (modifiers.contains(Modifier.IgnoreWhiteSpace)) {
			// \p{Space} removes ASCII spaces, tabs, line breaks and form feeds.
			actual = actual.replaceAll("\\p{Space}", "");
		}

		// In regex mode Contains is ignored and matches() needs the whole string; for example,
		// "a.c" matches "abc" but not "xabc".
		if (modifiers.contains(Modifier.Regex)) {

			final int flags = modifiers.contains(Modifier.IgnoreCase) ? Pattern.CASE_INSENSITIVE : 0;

			final Pattern pat = Pattern.compile(this.expected, flags);

			return pat.matcher(actual).matches() ^ modifiers.contains(Modifier.Negate);
		}

		// IgnoreCase lowercases both sides. For example, Contains with IgnoreCase, expected "Foo"
		// and actual "a FOO b" gives true, and adding Negate turns it into false.
		String effExpected = expected;
		if (modifiers.contains(Modifier.IgnoreCase)) {
			actual = actual.toLowerCase();
			effExpected = this.expected.toLowerCase();
		}

		final boolean comparisonRes = modifiers.contains(Modifier.Contains) ?
				actual.contains(effExpected) :
				effExpected.equals(actual);

		return comparisonRes ^ modifiers.contains(Modifier.Negate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TextAssertion other = (TextAssertion) obj;
		if (!Objects.equals(this.expected, other.expected)) {
			return false;
		}
		return Objects.equals(this.modifiers, other.modifiers);
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 83 * hash + Objects.hashCode(this.modifiers);
		hash = 83 * hash + Objects.hashCode(this.expected);
		return hash;
	}

	@Override
	public String toString() {
		return "[TextAssertion modifiers=" + modifiers + ", expected=" + expected + "]";
	}


}
