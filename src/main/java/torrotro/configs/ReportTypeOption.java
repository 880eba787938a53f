/*
 * Lists report types; their text form is the lowercase name, and unknown names resolve to TestLog.
 */
package torrotro.configs;

import java.util.Arrays;

public enum ReportTypeOption {
	TestLog;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

	public static ReportTypeOption getEnum(String name) {
		return Arrays.stream(values()).filter(e -> name.equalsIgnoreCase(e.toString())).findFirst().orElse(TestLog);
	}
}
