/*
 * Supported browsers. getEnum matches case-insensitively, so "Firefox" gives firefox, and it
 * throws on unknown names.
 */
package torrotro.configs;

import java.util.Arrays;

public enum SeleniumBrowserTypes {
	chrome, edge, firefox, safari;

	public static SeleniumBrowserTypes getEnum(String name) {
		return Arrays.stream(values()).filter(e -> e.name().equalsIgnoreCase(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown browser type: " + name));
	}
}
