/*
 * Writes the JavaScript of every build stage of the b-program, in the order getStages returns
 * them, into one .js file, with a header comment line before each stage's cached content. The file
 * goes to the destination the run options resolve, with Products/<program name>.js as the default,
 * and its directory is created first.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * Writes the JavaScript the b-program is built from: every build stage, in build order,
 * including the code the libraries generate (e.g. from BPMN and combies files).
 */
public class GenJsMode implements RunMode {

	private final TorrotroBProgram bprog;

	public GenJsMode(TorrotroBProgram bprog) {
		this.bprog = bprog;
	}

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("GEN-JS");
		// For a program named "shop" the default is <Products location>/shop.js; the options may
		// resolve a different destination from it.
		Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.Products).resolve(bprog.getName() + ".js");
		Path outFile = options.getDestinationFilePath(defaultOutputPath);
		// Creates the parent directory of outFile, or of the default path when outFile is null, so
		// that newBufferedWriter below does not fail on a missing directory.
		RunMode.handleOutputDirectory(defaultOutputPath, outFile);

		try (Writer out = Files.newBufferedWriter(outFile)) {
			for (TorrotroBProgramBuilder.BuildStage stage : bprog.getStages()) {
				// Each stage becomes a block like "// ---- name ----", then its content, then a
				// blank line.
				out.write("// ---- " + stage.getName() + " ----\n");
				out.write(stage.getContentCache());
				out.write("\n\n");
			}
		} catch (IOException ex) {
			// A write error is logged and the run halts with the IOError exit code.
			Main.log.error("Error writing " + outFile).logError(ex);
			Main.halt(ExitCode.IOError);
		}
		Main.log.info("Program JavaScript written to " + outFile.toAbsolutePath().normalize());
	}
}
