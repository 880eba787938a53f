package torrotro.runmodes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;

/**
 * A sub-command of the tool.
 */
public interface RunMode {

	void go(RunOptions options) throws TorrotroException;

	/**
	 * Makes sure the directory of the output file exists.
	 *
	 * @param defaultOutputPath where the output goes by default
	 * @param outPath           where the output goes
	 */
	static void handleOutputDirectory(Path defaultOutputPath, Path outPath) throws TorrotroException {
		Path parent = (outPath != null ? outPath : defaultOutputPath).toAbsolutePath().getParent();
		try {
			Files.createDirectories(parent);
		} catch (IOException ex) {
			throw new TorrotroException("Cannot create output directory " + parent, ex);
		}
	}

	/** The run source (an ensemble, by default) named by the key. */
	static Path getEnsembleFilePath(RunOptions options, Config.Keys key) {
		return options.getRunSourceFilePath(key);
	}
}
