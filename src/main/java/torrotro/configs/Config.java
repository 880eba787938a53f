/*
 * Holds the settings of one run in a string-keyed map and falls back to a static table of defaults
 * when a key has no value there. Each Keys constant names one setting by a label, either given
 * explicitly or built from the constant's name. The get methods look in the instance map first,
 * then in the defaults, and turn text values into Boolean, Integer or Double when the caller asks
 * for that type. addValue keeps whatever a key already holds, while overwriteValue replaces it, so
 * the order in which sources are added decides which one wins.
 */
package torrotro.configs;

import static torrotro.configs.Config.Keys.*;
import static torrotro.configs.ReportTypeOption.TestLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;

import torrotro.spacegraph.graphviz.GvGraph;

public class Config {
	private final Map<String, Object> properties;
	/**
	 * Shared by every instance and filled once in the static block below; no instance method
	 * writes to it.
	 */
	private static final Map<String, Object> defaultProperties = new HashMap<>();

	static {
		// Entries are stored under getLabel(), so a constant without an explicit label, such as
		// CONFIG, is stored under "config".
		defaultProperties.put(SELENIUM_SERVER.getLabel(), "http://localhost:4444/wd/hub");
		defaultProperties.put(SELENIUM_BROWSER.getLabel(), "chrome");
		defaultProperties.put(TN5250.getLabel(), "http://localhost:8421/");
		defaultProperties.put(RANKING_FUNCTION.getLabel(), "rankingFunction");
		defaultProperties.put(GOALS_FUNCTION.getLabel(), "makeGoals");
		defaultProperties.put(GOALS_GENERATION_SELECTION_COUNT.getLabel(), 100);
		defaultProperties.put(GOALS_NON_MINIMAL_SUITE.getLabel(), 3);
		defaultProperties.put(SAMPLE_SIZE.getLabel(), 1500);
		defaultProperties.put(SAMPLE_ALGORITHM.getLabel(), "random");
		defaultProperties.put(WISH_PROB.getLabel(), 0.5);
		defaultProperties.put(OBJECT_PROB.getLabel(), 0.5);
		defaultProperties.put(NOT_GROWING_THRESHOLD.getLabel(), 100);
		defaultProperties.put(SUITE_SIZE.getLabel(), 10);
		defaultProperties.put(ITERATIONS.getLabel(), 50000);
		defaultProperties.put(CROSSOVER_PROB.getLabel(), 0.7);
		defaultProperties.put(MUTATION_PROB.getLabel(), 0.05);
		defaultProperties.put(NUM_OF_GENERATIONS.getLabel(), 3000);
		defaultProperties.put(MAX_PHENOTYPE_AGE.getLabel(), 5);
		defaultProperties.put(ANALYZE_MAX_DEPTH.getLabel(), 60);
		defaultProperties.put(MAX_DEPTH.getLabel(), 500);
		defaultProperties.put(GEN_SCRIPTS_SUFFIX.getLabel(), "py");
		defaultProperties.put(CHARSET.getLabel(), "UTF-8");
		defaultProperties.put(CONFIG.getLabel(), "config/provengo.yml");
		defaultProperties.put(OPTIMIZER.getLabel(), "genetic");
		// This default is a File object rather than text, so get returns it without the string
		// conversion.
		defaultProperties.put(PROJECT_PATH.getLabel(), new File(""));
		defaultProperties.put(GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel(), "generateScript");
		defaultProperties.put(GEN_SCRIPTS_INDEX_GENERATOR.getLabel(), "writeIndexFile");
		defaultProperties.put(GEN_SCRIPTS_INDEX_NAME.getLabel(), "index");
		defaultProperties.put(GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel(), "singleFileStart");
		defaultProperties.put(GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel(), "singleFileEnd");
		defaultProperties.put(SINGLE_FILE.getLabel(), false);
		defaultProperties.put(GEN_BOOK_GENERATOR.getLabel(), "TEST_BOOK");
		defaultProperties.put(GEN_SCRIPTS_OVERWRITE.getLabel(), false);
		// Stores the enum constant's name as text, so callers read it back with String.class.
		defaultProperties.put(LAYOUT.getLabel(), GvGraph.RankDir.vertical.name());
		defaultProperties.put(ENSEMBLE_SOURCE.getLabel(), "samples.json");
		defaultProperties.put(GEN_BOOK_SOURCE.getLabel(), "ensemble.json");
		defaultProperties.put(GEN_SCRIPTS_SOURCE.getLabel(), "ensemble.json");
		defaultProperties.put(GRAPH_ORDER.getLabel(), "lexicographic");
		defaultProperties.put(REPORT_SUITE_QUERY.getLabel(), ":last-15");
		defaultProperties.put(JUNIT_FILE.getLabel(), "junit.xml");
		// Stored as "testlog", the lowercase form produced by ReportTypeOption.toString.
		defaultProperties.put(REPORT_TYPE.getLabel(), TestLog.toString());
		defaultProperties.put(METADATA_FUNCTION.getLabel(), "ScenarioUtils.addMetadata");
		defaultProperties.put(ANALYZE_FORMAT.getLabel(), "json");
		defaultProperties.put(COMBI_FORMAT.getLabel(), "gv");
		defaultProperties.put(TEST_BOOK_FORMAT.getLabel(), "html");
		defaultProperties.put(REPORT_FORMAT.getLabel(), "html");
		defaultProperties.put(AUTO_SUMMON.getLabel(), true);
		defaultProperties.put(BATCH_MODE.getLabel(), false);
		defaultProperties.put(SAMPLE_OVERWRITE.getLabel(), false);
		defaultProperties.put(DRY_RUN.getLabel(), false);
		defaultProperties.put(MAX_WINDOWS.getLabel(), false);
		defaultProperties.put(NO_COLOR.getLabel(), false);
		defaultProperties.put(VERBOSE.getLabel(), false);
		defaultProperties.put(USE_SHALLOW_EQUALS.getLabel(), false);
		defaultProperties.put(SHOW_SESSIONS.getLabel(), false);
		defaultProperties.put(SINGLE_FILE.getLabel(), false);
		defaultProperties.put(GEN_SCRIPTS_OVERWRITE.getLabel(), false);
		defaultProperties.put(LOGS_OFFLINE.getLabel(), false);
		defaultProperties.put(DEV_MODE.getLabel(), false);
		defaultProperties.put(JUNIT_REPORT.getLabel(), false);
		defaultProperties.put(REST_API_VALIDATION.getLabel(), false);
	}

	/**
	 * Each constant names one setting; the label is the map key used in both property maps, and
	 * the pretty name is a display form.
	 */
	public enum Keys {
		ACTION_DELAY("selenium.action-delay"),
		AFTER_FAILURE("run.scripts.after-failure", "After Failure"),
		AFTER_SUCCESS("run.scripts.after-success", "After Success"),
		AUTO_SUMMON("auto-summon", "Auto Summon"),
		GRAPH_ORDER("visualization.order"),
		BATCH_MODE,
		BEFORE_TEST("run.scripts.before-test", "Before Test"),
		BPMN_AUTO_START("bpmn.auto-start"),
		COMMAND,
		CONFIG,
		CROSSOVER_PROB("ensemble.genetic.crossover-prob"),
		CUSTOM,
		SAMPLE_OVERWRITE("sample.overwrite"),
		DRY_RUN("run.dry"),
		DEV_MODE("run.dev-mode"),
		ENSEMBLE_SOURCE("ensemble.source"),
		ANALYZE_FORMAT("analyze.output.format"),
		COMBI_FORMAT("combi.output.format"),
		TEST_BOOK_FORMAT("gen-book.output.format"),
		HIGHLIGHT_FILE("source.highlight"),
		HALT_CONDITION_THRESHOLD("ensemble.goals.halt-condition.threshold"),
		HALT_CONDITION_TIMEOUT("ensemble.goals.halt-condition.timeout"),
		HALT_CONDITION_STABILITY("ensemble.goals.halt-condition.stability"),
		ITERATIONS("ensemble.iterations"),
		JUNIT_FILE,
		JUNIT_REPORT("report.junit"),
		LAYOUT("visualization.layout"),
		LOGS_OFFLINE("output.offline"),
		MAX_WINDOWS("selenium.max-windows"),
		ANALYZE_MAX_DEPTH("analyze.max-depth"),
		MAX_DEPTH("scenario.max-depth"),
		MAX_PHENOTYPE_AGE("ensemble.genetic.max-phenotype-age"),
		MUTATION_PROB("ensemble.genetic.mutation-prob"),
		NO_COLOR,
		NOT_GROWING_THRESHOLD("sample.not-growing-threshold"),
		NUM_OF_GENERATIONS("ensemble.genetic.generation-attempts"),
		NUM_TESTS,
		OBJECT_PROB("sample.object-prob"),
		OPTIMIZER("ensemble.optimizer"),
		OUTPUT_FILE("output.file"),
		VIEWER_HTML("viewer.html"),
		VIEWER_PDF("viewer.pdf"),
		PROFILE,
		PROJECT_PATH,
		RANDOM_SEED,
		RANKING_FUNCTION("ensemble.ranking-function"),
		RUN_SOURCE("run.source"),
		SAMPLE_ALGORITHM("sample.algorithm"),
		SAMPLE_SIZE("sample.size"),
		SELENIUM_BROWSER("selenium.browser"),
		SELENIUM_SERVER("selenium.server"),
		SELENIUM_IMPLICIT_WAIT("selenium.implicit-wait"),
		SETUP("run.scripts.setup", "Setup"),
		SHOW_SESSIONS("selenium.show-sessions"),
		STYLE("visualization.style"),
		SUITE_SIZE("ensemble.size"),
		TEARDOWN("run.scripts.teardown", "Teardown"),
		GEN_SCRIPTS_SUFFIX("gen-scripts.suffix"),
		GEN_BOOK_GENERATOR("gen-book.generator"),
		GEN_BOOK_SOURCE("gen-book.source"),
		GOALS_FUNCTION("ensemble.goals.function"),
		GOALS_GENERATION_SELECTION_COUNT("ensemble.goals.generation-attempts"),
		GOALS_NON_MINIMAL_SUITE("ensemble.goals.minimization-attempts"),
		TN5250("tn5250.server"),
		USE_SHALLOW_EQUALS,
		RUN_ID("source.run-id"),
		VERBOSE,
		WISH_PROB("sample.wish-prob"),
		CHARSET("report.charset"),
		REPORT_CONF("report.conf"),
		REPORT_TYPE("report.type"),
		REPORT_FORMAT("report.output.format"),
		REPORT_SUITE_QUERY("report.suite.query"),
		SINGLE_FILE("gen-scripts.single-file"),
		GEN_SCRIPTS_GENERATOR_FUNCTION("gen-scripts.generator"),
		GEN_SCRIPTS_INDEX_GENERATOR("gen-scripts.index-file.generator"),
		GEN_SCRIPTS_INDEX_NAME("gen-scripts.index-file.name"),
		GEN_SCRIPTS_OVERWRITE("gen-scripts.overwrite"),
		GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR("gen-scripts.start-generator"),
		GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR("gen-scripts.end-generator"),
		GEN_SCRIPTS_SOURCE("gen-scripts.source"),
		REST_API_VALIDATION("rest-api.ssl.validation"),
		METADATA_FUNCTION("scenario.generator.metadata"),
		DELETE_PREVIOUS("sample.delete-previous");

		/**
		 * Stays null for constants built with the no-argument constructor; getLabel then derives
		 * it.
		 */
		String label;
		String prettyName;

		Keys() {
		}

		Keys(String label) {
			this.label = label;
		}

		Keys(String label, String prettyName) {
			this.label = label;
			this.prettyName = prettyName;
		}

		public String getLabel() {
			// Derived labels lowercase the constant name and swap underscores for hyphens, so
			// BATCH_MODE becomes "batch-mode" and JUNIT_FILE becomes "junit-file".
			return label != null ? label : this.toString().toLowerCase().replaceAll("_", "-");
		}

		public String getPrettyName() {
			// Falls back to the label, so SETUP gives "Setup" but ACTION_DELAY gives
			// "selenium.action-delay".
			return prettyName != null ? prettyName : getLabel();
		}
	}

	public Config() {
		properties = new HashMap<>();
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so later addValue calls write into that
	 * map, and it must be mutable.
	 */
	public Config(Map<String, Object> properties) {
		this.properties = properties;
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> get(String key, Class<T> classType) {
		// A key missing from the instance map, or mapped to null there, falls through to the
		// default; a key in neither map leaves value null.
		Object value = Optional.ofNullable(this.properties.get(key)).orElse(defaultProperties.get(key));
		// Only text is converted; any other stored object goes through the unchecked cast
		// unchanged, so a type mismatch surfaces as a ClassCastException where the caller uses the
		// result.
		if (value instanceof String text) {
			// Maps primitive classes to wrappers so that a request for int.class converts like
			// Integer.class.
			Class<?> type = ClassUtils.primitiveToWrapper(classType);
			// For example, "200" requested as Integer gives 200, while "abc" makes Integer.valueOf
			// throw NumberFormatException; Boolean.valueOf gives true only for "true" in any case,
			// and other requested types get the text back unchanged.
			value = type == Boolean.class ? Boolean.valueOf(text) : type == Integer.class ? Integer.valueOf(text) : type == Double.class ? Double.valueOf(text) : text;
		}
		// Empty only when neither map supplies a value.
		return Optional.ofNullable((T) value);
	}

	public <T> Optional<T> get(Keys key, Class<T> classType) {
		return get(key.getLabel(), classType);
	}

	/**
	 * HashMap.putIfAbsent keeps an existing non-null value but does replace a value stored as
	 * null.
	 */
	public void addValue(String key, Object value) {
		this.properties.putIfAbsent(key, value);
	}

	public void addValue(Keys key, Object value) {
		addValue(key.getLabel(), value);
	}

	/**
	 * Unlike addValue, this replaces whatever the key held before.
	 */
	public void overwriteValue(Keys key, Object value) {
		this.properties.put(key.getLabel(), value);
	}

	/**
	 * Goes through addValue, so keys already set in this config keep their values and only new
	 * keys are taken from the argument.
	 */
	public void addValues(Map<String, Object> properties) {
		properties.forEach(this::addValue);
	}

	/**
	 * Returns the live key view of the instance map only; keys known only through defaults are not
	 * included.
	 */
	public Set<String> getKeys() {
		return properties.keySet();
	}

	public boolean isDefaultValue(Keys key) {
		// Gives false for a key that has no default, even when it is unset.
		return this.properties.get(key.getLabel()) == null && defaultProperties.containsKey(key.getLabel());
	}
}
