/*
 * Turns an ensemble JSON file into test book documents by replaying each scenario through a
 * BProgram. go resolves input and output paths and builds a BProgram with the test-book connector
 * script and the configured generator. It decodes the traces and starts every book creator. Each
 * trace is then replayed on a freshly built BProgram with an appended end event, while listeners
 * record violations and runtime values into a TestBookScenario. Creators process each finished
 * scenario, then endBook receives all of them. Missing-generator reference errors, JS evaluation
 * errors and read failures halt with distinct exit codes.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.PlaybackESS;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.testbooks.HPQCXlsTestBookCreator;
import torrotro.testbooks.HtmlTestBookCreator;
import torrotro.testbooks.StepElement;
import torrotro.testbooks.TestBookCreator;
import torrotro.testbooks.TestBookScenario;
import torrotro.testbooks.TestBookUtils;

/**
 * Test Book generator mode.
 */
public class GenBookMode implements RunMode {

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("GEN-BOOK");

		Path runSourcePath = RunMode.getEnsembleFilePath(options, Config.Keys.GEN_BOOK_SOURCE);

		String outputFileName = runSourcePath.getFileName().toString();
		// Case-insensitive, so "ensemble.JSON" becomes "ensemble"; other extensions are kept in
		// the name.
		if (outputFileName.toLowerCase().endsWith(".json")) {
			outputFileName = outputFileName.substring(0, outputFileName.length() - 5);
		}
		final Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestBook).resolve(outputFileName);
		final Path outFile = options.getDestinationFilePath(defaultOutputPath);

		Main.log.info("Generating test docs in " + outFile.toAbsolutePath());

		RunMode.handleOutputDirectory(defaultOutputPath, outFile);

		String testBookFunction = options.get(Config.Keys.GEN_BOOK_GENERATOR, String.class);

		try (Context rhinoCtxt = BPjs.enterRhinoContext()) {
			TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
			tbpBuilder.setRunMode(RunModeOption.GenTestBook);
			tbpBuilder.setBProgramName(options.getProjectPath().normalize().getFileName().toString());
			tbpBuilder.setProjectDirectory(options.getProjectPath());
			tbpBuilder.addResource("freeMarkerTemplates/testBooks/test-book-connect.js");
			// The configured value is inserted verbatim as JS source, so it must be a valid
			// expression, such as a function name.
			tbpBuilder.addString("const __pvg_testBookFunction =" + testBookFunction + ";");

			// This first program only supplies the global scope for the codec; every trace below
			// is played on a new build.
			TorrotroBProgram bprog = tbpBuilder.build();
			bprog.setup();
			JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
			Main.log.info("Reading run source " + runSourcePath.toAbsolutePath()
					.normalize());

			List<Scenario> ensembleTraces = jsonTraceCodec.decode(runSourcePath);
			TestPlan ensemble = new TestPlan(ensembleTraces);
			Main.log.info("read " + ensemble.getSize() + " scenarios");

			Set<TestBookCreator> bookCreators = createCreators(options);
			// Creators are called in a fixed order: startBook first, then processSingleScenario
			// per trace, then endBook.
			bookCreators.forEach(c -> c.startBook(ensemble, outFile, options));
			// A single event instance is shared by all traces and exposed to the JS code as
			// TEST_BOOK_END_EVENT.
			final BEvent testDocEndEvent = new BEvent("TEST_BOOK_END_EVENT");

			// play back each trace and collect its scenario for the book
			int counter = 1;
			List<TestBookScenario> scenarios = new ArrayList<>(ensemble.getSize());
			for (Scenario trace : ensemble.getTraces()) {
				// Rebuilt for every trace so no JS state carries over from one playback to the
				// next.
				bprog = tbpBuilder.build();
				bprog.putInGlobalScope("TEST_BOOK_END_EVENT", testDocEndEvent);

				// when created, test traces do not have an end event
				// this is only used by GEN-BOOK,
				// so it is automatically added to the scenario.
				Scenario terminatedTrace = getTerminatedTrace(testDocEndEvent, trace);

				// Makes the run select exactly the terminated trace's events, in order.
				PlaybackESS ess = new PlaybackESS(terminatedTrace);
				bprog.setEventSelectionStrategy(ess);
				TestBookScenario curScenario = new TestBookScenario();
				curScenario.setTitle("Test " + counter);
				bprog.putInGlobalScope("TEST_SCENARIO", curScenario);

				// runner
				BProgramRunner rnr = new BProgramRunner(bprog);
				// listen to state errors
				AtomicReference<TorrotroException> tRef = new AtomicReference<>();
				rnr.addListener(new BProgramRunnerListenerAdapter() {
					@Override
					public void error(BProgram bp, Exception ex) {
						tRef.set(new TorrotroException("Error in book creation logic: " + ex.getLocalizedMessage(), ex));
					}

					@Override
					public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
						// catch Violation during playback to record it in the scenario
						curScenario.setViolationMessage(theFailedAssertion.getMessage());
						curScenario.addTag("Violation");
						curScenario.addElement(new StepElement("Violation", theFailedAssertion.getMessage()));
						rnr.halt();
					}
				});

				// Replaced for each trace, so the actuator below works against the current
				// program.
				RuntimeValuesManager.setCurrent(new RuntimeValuesManager(rhinoCtxt, bprog));

				rnr.addListener(new BProgramRunnerListenerAdapter() {
					// this will update the runTimeValues during playback
					final RuntimeValuesActuator rtv = new RuntimeValuesActuator();

					@Override
					public void eventSelected(BProgram bp, BEvent theEvent) {
						rtv.actuate(bp, theEvent);
					}
				});

				// when actuation value is not found, leave the template string as is
				RuntimeValuesManager.getCurrent().setSoftMode(true);

				rnr.run(); // during this step we generate the events and the string representation

				if (tRef.get() != null) {
					throw tRef.get();
				}

				// Uses the original trace, without the end event; each field becomes a tag named
				// "combination/field".
				TestBookUtils.combiToMaps(trace).forEach((combi, fields) -> fields.forEach((field, value) -> curScenario.addTag(combi + "/" + field, value)));
				curScenario.generateHeaderTablesFromTags();
				bookCreators.forEach(c -> c.processSingleScenario(curScenario, trace, options));

				scenarios.add(curScenario);

				counter++;
				// counter has already moved past this test, so after the 20th test it is 21 and
				// the log says "20 tests created."
				if ((counter - 1) % 20 == 0) {
					Main.log.info((counter - 1) + " tests created.");
				}
			}

			bookCreators.forEach(c -> c.endBook(scenarios, ensemble, options));

			// Taken from any one creator; if none was created, for example when only "pdf" was
			// requested, outFile is reported.
			String testBookPath = bookCreators.stream()
					.findAny()
					.map(TestBookCreator::getTestBookPath)
					.orElse(outFile)
					.toAbsolutePath()
					.normalize()
					.toString();
			// counter - 1 equals the number of traces played.
			Main.log.info(String.format("Done creating %,d tests.\nTest book is ready at %s", counter - 1,
					testBookPath));

		} catch (IOException ex) {
			Main.log.error("Error reading ensemble")
					.logError(ex);
			Main.halt(ExitCode.IOError);
		} catch (BPjsCodeEvaluationException ex) {
			Main.log.error("js error:")
					.logError(ex);
			Main.halt(ExitCode.ExecutionError);
		} catch (EcmaError ecmaError) {
			// the error will be "ReferenceError: "test_book_generator_function" is not
			// defined" if testBookFunctionName is not defined in the model
			if (ecmaError.getMessage()
					.startsWith("ReferenceError: \"" + testBookFunction + "\" is not defined")) {
				Main.log.error("\"" + testBookFunction + "\" function of "
						+ "test book generation is missing, for more "
						+ "information https://docs.torrotro.example/main/"
						+ "site/cli/0.9.5/subcommands/gen-book."
						+ "html#_description");
				Main.halt(ExitCode.ModelIntegrity);
			} else {
				throw ecmaError;
			}
		}
	}

	private static Scenario getTerminatedTrace(final BEvent testDocEndEvent,
	                                           Scenario trace) {
		// Sized for the trace's events plus the end event.
		List<BEvent> terminatedTraceEvents = new ArrayList<>(trace.getSize() + 1);
		terminatedTraceEvents.addAll(trace.getEvents());

		terminatedTraceEvents.add(testDocEndEvent);

		return new Scenario(terminatedTraceEvents);
	}

	private Set<TestBookCreator> createCreators(RunOptions options) {
		// With no formats configured, HTML is the only book produced.
		if (options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT)
				.isEmpty()) {
			return Collections.singleton(new HtmlTestBookCreator());
		}

		Set<TestBookCreator> retVal = new HashSet<>();
		for (String format : options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT)) {
			// Lowercased so "HTML" or "QC-XLS" match; unknown formats are ignored without a
			// warning.
			format = format.toLowerCase();
			switch (format) {
				case "excel":
				case "xls":
				case "xlsx":
					Main.log.warn("Excel format not supported yet");
					break;
				case "qc-xls":
					retVal.add(new HPQCXlsTestBookCreator());
					break;
				case "pdf":
					Main.log.warn("PDF format not supported yet");
					break;
				case "html":
					retVal.add(new HtmlTestBookCreator());
					break;
				default:
					break;
			}
		}
		return retVal;
	}
}
