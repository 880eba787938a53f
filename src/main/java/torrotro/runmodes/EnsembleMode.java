/*
 * Builds an ensemble, a chosen subset of sampled scenarios, and writes it as a JSON trace file. go
 * sets up the BProgram only to get its global scope, looks up the configured ranking function
 * there, and picks an optimizer. It then reads the sample file, sampling first when the default
 * source is missing, and works out the suite size. The optimizer gets rankATestSuite as its
 * scoring callback, so scope and rankFunc must be set in go before any ranking happens.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.coverage.BruteForceOptimizer;
import torrotro.coverage.GeneticOptimizer;
import torrotro.coverage.GoalsOptimizer;
import torrotro.coverage.OptimizerInterface;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

public class EnsembleMode implements RunMode {
	public static final String DEFAULT_OUTPUT_NAME = "ensemble.json";
	/**
	 * Taken when the instance is created, so the logged duration counts from construction, not
	 * from the start of go.
	 */
	Instant now = Instant.now();
	/**
	 * Static, so the cast warning appears at most once per process, across every instance.
	 */
	private static boolean warned = false;

	private Function rankFunc;
	private Scriptable scope;

	@Override
	public void go(RunOptions opt) throws TorrotroException {

		// create the bprogram (it will create the rankFunc)
		TorrotroBProgram program = Main.setupBProgram(opt);
		program.setup();
		scope = program.getGlobalScope();

		String rankingFunctionName = opt.get(Config.Keys.RANKING_FUNCTION, String.class);
		Object fct = scope.get(rankingFunctionName, scope);
		// When the name is undefined or not a function, rankFunc stays null; only the brute-force
		// and genetic branches check for this.
		if (fct instanceof Function) {
			rankFunc = (Function) fct;
		}

		Main.log.swapStage("ENSEMBLER");

		// Only the brute-force optimizer is given these statistics.
		BruteForceOptimizer.Statistics statistics = new BruteForceOptimizer.Statistics();

		// Choose Optimizer
		OptimizerInterface optimizer = null;
		String optimizerType = opt.get(Config.Keys.OPTIMIZER, String.class);
		boolean isRankable = false;
		switch (optimizerType) {
		case "goals":
			optimizer = new GoalsOptimizer(scope, opt);
			break;
		case "brute-force":
			if (rankFunc == null) { // didn't find any rank function
				Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
				Main.halt(ExitCode.BadRequest);
			}
			isRankable = true;
			optimizer = new BruteForceOptimizer(opt.get(Config.Keys.ITERATIONS, int.class), statistics);
			break;
		case "genetic":
			if (rankFunc == null) { // didn't find any rank function
				Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
				Main.halt(ExitCode.BadRequest);
			}
			isRankable = true;
			optimizer = new GeneticOptimizer(opt.get(Config.Keys.CROSSOVER_PROB, double.class),
					opt.get(Config.Keys.MUTATION_PROB, double.class),
					opt.get(Config.Keys.NUM_OF_GENERATIONS, int.class),
					opt.get(Config.Keys.MAX_PHENOTYPE_AGE, int.class));
			break;
		default:
			Main.log.error("Unknown optimizer: " + optimizerType);
			Main.halt(ExitCode.BadRequest);
		}
		JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(scope);
		Path sampleFile = getSampleFile(opt);
		Main.log.info(String.format("Reading samples file %s.", sampleFile));
		try (Context __ignored = BPjs.enterRhinoContext()) {
			// read sample file and pass to optimizer
			Set<Scenario> traces = new HashSet<>(jsonTraceCodec.decode(sampleFile));
			Main.log.info(String.format("Read %,d samples.", traces.size()));
			// With a default SUITE_SIZE, 50 distinct samples give min(30, ceil(20.0)) = 20.
			int suiteSize = getSuiteSize(opt, traces.size());
			if (suiteSize > traces.size()) {
				Main.log.error("Desired suite size is larger than the number of samples.");
				Main.halt(ExitCode.BadRequest);
			}
			TestPlan testPlan = optimizer.optimize(traces, suiteSize, this::rankATestSuite);

			Main.log.info(String.format("Ensemble created (duration %,d seconds).",
					Duration.between(now, Instant.now()).getSeconds()));
			// Skipped while the average is 0.0, which covers optimizers that never received the
			// statistics.
			if (statistics.average != 0.0) {
				Main.log.info(
						String.format("Average score of a random ensemble is %.3f.", statistics.average));
			}
			// Re-ranks the chosen traces to report their score; the goals optimizer may have no
			// rank function, so it is excluded.
			if (isRankable) {
				Main.log.info(String.format("%s generated an ensemble of size %d with rank %.3f.",
						optimizer.getClass().getSimpleName(), testPlan.getSize(),
						rankATestSuite(testPlan.getTraces())));
			}

			Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
			// An explicit destination overrides the default ensemble.json in the run-source
			// location.
			Path outFile = opt.getDestinationFilePath(defaultOutputPath);

			RunMode.handleOutputDirectory(defaultOutputPath, outFile);

			Main.log.info("Writing the generated ensemble to " + outFile.toAbsolutePath().normalize());
			jsonTraceCodec.encode(outFile, testPlan.getTraces());
		}
	}

	/**
	 * @return Default suite size is the lower of 30 or 40% of the sample size
	 */
	private static int getSuiteSize(RunOptions opt, int sampleSize) {
		if (opt.isDefaultValue(Config.Keys.SUITE_SIZE)) {
			// For example, 100 samples give ceil(40.0) = 40, capped to 30; 10 samples give
			// ceil(4.0) = 4.
			return Math.min(30, (int) Math.ceil(sampleSize * 0.4));
		}

		return opt.get(Config.Keys.SUITE_SIZE, int.class);
	}

	private static Path getSampleFile(RunOptions opt) throws TorrotroException {
		Path path = opt.getRunSourceFilePath(Config.Keys.ENSEMBLE_SOURCE);
		// Sampling only happens for the default source; a missing explicitly configured file is
		// returned unchanged.
		if (opt.isDefaultValue(Config.Keys.ENSEMBLE_SOURCE) && !Files.exists(path)) {
			SampleMode sampleMode = new SampleMode();
			// sample ten times the suite size
			int sampleSize = opt.get(Config.Keys.SUITE_SIZE, int.class) * 10;
			Main.log.info("Missing sample file, sampling now");
			// The pushed stage marks the nested sampling log lines and is popped once sampling
			// returns.
			Main.log.pushStage("-");
			sampleMode.createSampleFile(opt, sampleSize);
			Main.log.popStage();
		}
		return path;
	}

	public double rankATestSuite(Set<Scenario> testSuite) {
		// Paired with Context.exit in the finally block, so every call leaves the Rhino context it
		// entered.
		Context context = Context.enter();
		double rank;
		try {
			Object _rank = rankFunc.call(context, scope, scope,
					new Object[] { testSuite.stream().map(Scenario::getEvents).map(List::toArray).toArray() });
			// A JS number may come back as Integer or Double; any other type, such as a String,
			// fails the Double cast below.
			if (_rank instanceof Integer) {
				rank = ((Integer) _rank).doubleValue();
			} else {
				rank = (Double) _rank;
			}
		} catch (ClassCastException cce) {
			if (!warned) {
				warned = true;
				Main.log.warn("Some (possibly all) answers of ranking_function could not be casted to double. "
						+ "Assuming that the rank is 0 for these cases.");
			}

			rank = 0;
		} catch (RhinoException ecmaError) {
			Main.log.logError(ecmaError);
			Main.halt(ExitCode.JSError);
			rank = 0;
		} finally {
			Context.exit();
		}

		return rank;
	}
}
