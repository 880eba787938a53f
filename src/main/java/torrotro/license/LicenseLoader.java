package torrotro.license;

import torrotro.configs.RunOptions;

/**
 * Loads the licence the tool runs under.
 */
public class LicenseLoader {

	public LicenseLoader(RunOptions options) {
	}

	public License getLicenses() {
		return new License();
	}
}
