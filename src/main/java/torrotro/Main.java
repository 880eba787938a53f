/*
 * Command-line entry point: main reads the run options, installs a default uncaught-exception
 * handler and loads the license and watermark. It then sets up logging, verbose output and the
 * random seed, and hands the options to one run-mode object chosen by the configured command.
 * Analyze and GenJs also receive a b-program from setupBProgram. Errors are logged through the
 * shared static log and end in halt, which exits the JVM with an ExitCode unless isTest is set.
 * The static options, verbose and log fields are set in main and read by the other static methods,
 * so main must run first; until then verbose is null, and unboxing it in setupBProgram or
 * isVerbose throws NullPointerException.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;

import torrotro.bprogram.MissingSourceFilesException;
import torrotro.bprogram.PlannedHaltViolation;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.TorrotroPrioritizedEss;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.license.License;
import torrotro.license.LicenseLoader;
import torrotro.runmodes.AnalysisMode;
import torrotro.runmodes.CreateMode;
import torrotro.runmodes.EnsembleMode;
import torrotro.runmodes.GenBookMode;
import torrotro.runmodes.GenJsMode;
import torrotro.runmodes.GenScriptsMode;
import torrotro.runmodes.ReportMode;
import torrotro.runmodes.SampleMode;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.JsUtils;
import torrotro.watermark.Watermark;

public class Main {

	public static final String APP_NAME = "provengo";
	/**
	 * Starts as plain output so that early errors can be printed; main replaces it with
	 * AdaptiveOut.get(options) once the options are known.
	 */
	public static AdaptiveOut log = new AdaptiveOut.PlainOut();
	/**
	 * Shared random generator; setRandomSeed reseeds it.
	 */
	public static Random rndGen = new Random();
	// When set, halt() does not exit the JVM (used by tests).
	public static boolean isTest = false;
	private static License license;
	private static Watermark signature;
	/**
	 * Cached value of the verbose option.
	 */
	private static Boolean verbose;
	/**
	 * Set once in main from the command-line arguments; getRunOptions and the uncaught-exception
	 * handler read it from here.
	 */
	public static RunOptions options;

	public static License getLicense() {
		return license;
	}

	public static Watermark getSignature() {
		return signature;
	}

	/**
	 * Initialize (or not) the random generator's seed value.
	 * @param seed input seed to be used if non zero
	 */
	public static void setRandomSeed(int seed) {
		// Zero means "no seed given": a seed is drawn from rndGen itself, logged, and then
		// applied, so the run can be repeated by passing that value. A user seed of 42 is logged
		// and applied as setSeed(42) directly.
		if (seed != 0) {
			log.info("User provided seed: " + seed);
		} else {
			seed = rndGen.nextInt();
			log.info("Random seed: " + seed);
		}
		rndGen.setSeed(seed);
	}

	public static void main(String[] args) throws TorrotroException, IOException {
		// Only BadConfigurationException is handled here, and halt is called with printError false
		// because the problem and file path have already been printed.
		try {
			// 1. Read options //////////////////////////////////////////////////////////////
			options = new RunOptions(args);
			// Installed right after the options are read, because the handler reads
			// getRunOptions() to find the error-file location.
			defineUncaughtExceptionHandler();

			// 2. License setup /////////////////////////////////////////////////////////////
			license = new LicenseLoader(options).getLicenses();
			signature = new Watermark();
		} catch (BadConfigurationException bce) {
			// The global log is not yet configured from the options at this point, so a default
			// AdaptiveOut is fetched instead.
			final AdaptiveOut out = AdaptiveOut.get();
			out.pushStage("CONFIG");
			out.error("Error reading configuration file: " + bce.getProblem());
			out.error("Configuration file: " + bce.getFilePath());

			halt(ExitCode.ModelIntegrity, false);
		}

		// Cached before the log is reconfigured; setupBProgram and the verbose branches below read
		// this field rather than the options.
		verbose = options.get(Config.Keys.VERBOSE, boolean.class);

		// Set global AdaptiveOut to appropriate level
		log = AdaptiveOut.get(options);

		// 3. Provide user with crucial information /////////////////////////////////////////
		log.pushStage("SETUP");

		// Raises the log level to Fine so the fine() messages below are printed whatever level the
		// options chose.
		if (verbose) {
			log.setLevel(AdaptiveOut.Level.Fine);
		}

		log.printLogo();
		log.info("We'd love to hear from you! hello@vendor.example or https://vendor.example/feedback/");

		if (verbose) {
			final Package mainPackage = Main.class.getPackage();
			final String version = mainPackage.getImplementationVersion();

			log.fine("Version: " + ((version != null) ? version : "???"));
			log.fine(getBuildInfo());
			// Lists the configured keys in sorted order, skipping those whose value is absent, as
			// tab-separated key/value pairs.
			if (!options.getConfiguredKeys().isEmpty()) {
				log.fine("Configured Keys:");
				options.getConfiguredKeys().stream().sorted()
						.filter(k -> options.getOptional(k, Object.class).isPresent())
						.forEach(k -> log.fine(String.format(" %s\t%s", k, options.get(k, Object.class).toString())));
			}
		}

		//Establish randomization
		final Optional<Integer> randomSeed = options.getOptional(Config.Keys.RANDOM_SEED, Integer.class);
		// The generator is reseeded only when the option is present; otherwise rndGen keeps its
		// default seeding.
		randomSeed.ifPresent(Main::setRandomSeed);

		final RunModeOption runMode = options.get(Config.Keys.COMMAND, RunModeOption.class);

		// Create mode skips the input-path log and the directory-structure check. Every other mode
		// needs the structure and halts with ModelIntegrity if it is missing.
		if (!runMode.equals(RunModeOption.Create)) {
			log.info("Input path: " + options.getProjectPath().toAbsolutePath().normalize());

			//Check minimal dir structure
			try {
				TorrotroBProgramBuilder.verifyDirStructure(options);
			} catch (MissingSourceFilesException msfe) {
				log.error(msfe.getMessage());
				halt(ExitCode.ModelIntegrity);
			}
		}

		if (verbose) {
			log.fine("Run mode: " + runMode);
			randomSeed.ifPresent(seed -> log.fine("Random seed: " + seed));
		}

		/////////////////////////////////////////////////////////////////////////////////////
		// Main work area /////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////
		try {
			// Only Analyze and GenJs get a prebuilt b-program; the other modes receive just the
			// options.
			switch (runMode) {
				case Execute:
					new TestExecutionMode().go(options);
					break;

				case Analyze:
					new AnalysisMode(Main.setupBProgram(options)).go(options);
					break;

				case GenScripts:
					new GenScriptsMode().go(options);
					break;

				case GenJs:
					new GenJsMode(Main.setupBProgram(options)).go(options);
					break;

				case Ensembler:
					new EnsembleMode().go(options);
					break;

				case Sample:
					new SampleMode().go(options);
					break;

				case Report:
					new ReportMode().go(options);
					break;

				case GenTestBook:
					new GenBookMode().go(options);
					break;

				case Create:
					new CreateMode().go(options);
					break;

				default:
					log.error("Unknown run mode " + runMode + ".");
					halt(ExitCode.BadRequest);
			}
		} catch(TorrotroException ex){
			log.error("/!\\ Error: " + ex.getMessage());
			log.logError(ex);
			if (!verbose) {
				log.error("(run with --verbose to get the full stack trace)");
			}

			if (JsUtils.isJSException(ex)) {
				halt(ExitCode.JSError);
			} else {
				halt(ExitCode.ExecutionError);
			}
		} catch (EcmaError ecmaError) {
			log.error(ecmaError.getErrorMessage() + "\n" + ecmaError.getScriptStackTrace());
			halt(ExitCode.JSError);
		} catch (EvaluatorException eje){
			log.error(eje.getMessage());
			halt(ExitCode.JSError);
		}
	}

	private static void defineUncaughtExceptionHandler() {
		// Logs the message, then writes the Error-level stack trace to the error file.
		// FileOutputStream without append truncates any earlier content. A failure to write is
		// only logged.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			log.error(e.getMessage());
			final Path errorFile = getRunOptions().getLocation(RunOptions.ProjectLocation.ErrorFileLocation);

			if (e.getStackTrace() != null) {
				try (FileOutputStream outputStream = new FileOutputStream(errorFile.toFile())) {
					final String stackTrace =
							AdaptiveOut.getStackTrace(AdaptiveOut.Level.Error, e);
					outputStream.write(stackTrace.getBytes());
				} catch (IOException ex) {
					log.error("fail writing error stack trace because: " + ex.getMessage());
				}
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Static Helpers ///////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Build a BProgram with sensible defaults.
	 *
	 * @param options the run options
	 */
	public static TorrotroBProgram setupBProgram(RunOptions options) {
		// After the build, verbose mode also raises the b-program's own log level to Fine.
		TorrotroBProgram bprog = setupBProgram(options, new TorrotroBProgramBuilder(options));

		if (verbose) {
			bprog.setLogLevel(BpLog.LogLevel.Fine);
		}

		return bprog;
	}

	/**
	 * Setup the b-program for execution
	 */
	public static TorrotroBProgram setupBProgram(RunOptions options, TorrotroBProgramBuilder builder) {
		return setupBProgram(options, builder, true);
	}

	public static TorrotroBProgram setupBProgram(RunOptions options, TorrotroBProgramBuilder builder,
						boolean printLibrariesLogs) {
		try {
			log.pushStage("BUILD");
			// Name, run mode and project directory are set only on the builder's first build;
			// later builds reuse the builder's existing settings.
			if (builder.firstBuild()) {
				log.fine("Initial BProgram loading.");
				builder
						.setBProgramName(options.getProjectPath().getFileName().toString())
						.setRunMode(options.get(Config.Keys.COMMAND, RunModeOption.class))
						.setProjectDirectory(options.getProjectPath());
			}

			TorrotroBProgram product = builder.build();

			// When false, the library list and the "Loading completed." message are suppressed.
			if (printLibrariesLogs) {
				if (builder.getLibrariesInUse().isEmpty()) {
					log.fine("No libraries in use");
				} else {
					if (verbose) {
						log.fine("Libraries in use:");
						builder.getLibrariesInUse().forEach(l -> log.fine(" - " + l.getName()));
					}
				}

				log.fine("Loading completed.");
			}

			// The b-program's log output is routed into AdaptiveOut at Info level.
			product.setLoggerOutputStreamer(log.asStream(AdaptiveOut.Level.Info));

			// setup the prioritized event selection strategy
			product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());

			return product;
		} catch (IOException ex) {
			log.error("IO Error while reading BProgram: " + ex.getMessage());
			log.fine(ex);
		} catch (MissingSourceFilesException te) {
			log.error(te.getMessage());
		} catch (TorrotroException te) {
			log.error("Error setting up the b-program:" + te.getMessage());
			log.fine(te);
		} finally {
			// Pops the BUILD stage pushed above on every path, including the error paths.
			log.popStage();
		}
		// Reached only after one of the caught exceptions. Normally halt exits here; when isTest
		// is set, null is returned to the caller instead.
		halt(ExitCode.ModelIntegrity);

		return null;
	}

	public static RunOptions getRunOptions() {
		return options;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// JVM-related ///////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	public static void halt(ExitCode ex) {
		halt(ex, true);
	}

	public static void halt(ExitCode ex, boolean printError) {
		// The termination banner is printed only for exit codes above
		// TestExecutionErrorsAndFailures; lower codes exit without it.
		if (printError && ex.getValue() > ExitCode.TestExecutionErrorsAndFailures.getValue()) {
			log.swapStage("Main");
			log.error("Terminating because of previous errors. See logs.");
			log.error(ex.getValue() + " " + ex.name());
		}

		// When isTest is set, halt returns and the caller keeps running past the call.
		if (!isTest) {
			System.exit(ex.getValue());
		}
	}

	public static boolean isVerbose() {
		return verbose;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Build and run information ///////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the "build-" entries of the manifest, joined by '/'.
	 */
	public static String getBuildInfo() {
		// Properties accepts "key: value" lines, so the manifest's attributes load as properties.
		// Values of keys starting with "build-" are joined by "/" in keySet iteration order, not
		// manifest order; for example, build-a=x and build-b=y give "x/y" or "y/x". With no such
		// keys the result is an empty string.
		InputStream strm = Main.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
		if (strm != null) {
			try {
				Properties prop = new Properties();
				prop.load(strm);
				strm.close();

				List<String> buildData = new ArrayList<>(3);

				for (Object k : prop.keySet()) {
					String key = k.toString();
					if (key.startsWith("build-")) {
						buildData.add(prop.get(k).toString());
					}
				}

				return buildData.stream().collect(Collectors.joining("/"));
			} catch (IOException e) {
				log.fine(e);
				return "«Error reading build info: " + e.getMessage() + "»";
			}
		} else {
			return "«Build info not found»";
		}
	}

	////////////////////////////////////////////////////////
	///// Nested helper classes ///////////////////////////
	////////////////////////////////////////////////////////

	/////
	///// DFS progress printer
	/////
	/**
	 * This class facilitates progress tracking during
	 * the DFS verification process.
	 *
	 */
	public static class DfsProgressPrinter implements DfsBProgramVerifier.ProgressListener {

		/**
		 * Counts traces that exceed the maximum depth during one verification. The first hit gives
		 * a warning, and done reports the total if there was more than one.
		 */
		long maxTraceHitCount = 0;

		@Override
		public void started(DfsBProgramVerifier vfr) {
			log.fine("DFS started");
		}

		@Override
		public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) {
			log.info(String.format("%,d iterations, %,d states hit", count, statesHit));
		}

		@Override
		public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {
			maxTraceHitCount++;

			// We get this event for every trace that goes over the limit;
			// we only warn at the first time
			if (maxTraceHitCount == 1) {
				log.warn("Max trace length hit. Consider increasing using the --max-depth parameter or the "
						+ Config.Keys.ANALYZE_MAX_DEPTH.getLabel() + " configuration key.");
			}
		}

		@Override
		public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
			// BPjs treats a false return as a request to stop the verification. A planned halt
			// therefore ends the search without a warning, while any other violation is logged and
			// the search continues.
			if (aViolation instanceof PlannedHaltViolation) {
				//When the user requests to stop at a specific location
				return false;
			}

			log.warn("Violation found: " + aViolation.decsribe());
			return true;
		}

		@Override
		public void done(DfsBProgramVerifier vfr) {
			if (maxTraceHitCount > 1) {
				log.warn(String.format("Max trace length hit %,d times", maxTraceHitCount));
			}
			log.fine("DFS done");
		}

	}

}
