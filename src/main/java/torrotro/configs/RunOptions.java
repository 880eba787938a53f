/*
 * Builds one run configuration from several sources and derives project paths from it. configure
 * fills a single Config in a fixed order: command-line arguments first, then environment variables
 * with the PROVENGO_ prefix, then a YAML file unless the command is Create. The YAML keys are
 * flattened into dotted names and may be overlaid with a named profile and that profile's parent
 * chain. Once everything is loaded, enum-valued keys are checked, a deprecated key is mapped onto
 * its replacement, and dev mode forces session display. Callers read typed values through get and
 * getOptional, and build directories and output files through getLocation and the path helpers,
 * all rooted at the project path.
 */
package torrotro.configs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;

import org.yaml.snakeyaml.Yaml;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config.Keys;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.util.StringUtils;

public class RunOptions {
	/**
	 * Global configuration parameters
	 */
	
	public static final int DEFAULT_MAX_DEPTH = 60;

	/**
	 * Environment variables starting with this prefix become configuration keys: the prefix is
	 * dropped, the rest is lowercased and underscores turn into dots, so PROVENGO_SELENIUM_BROWSER
	 * sets selenium.browser.
	 */
	public static final String PROVENGO_ENV_PREFIX = "PROVENGO_";
	public static final String CONFIG_FILE_NAME = "provengo.yml";
    
    /**
     * Locations within the project directory. To find the path of location _loc_ use _runOpts.getLocation(loc)_.
     */
    public enum ProjectLocation{
        // Root of the project
        Root,
        ErrorFileLocation,
        // The directory containing configuration files
        Config,
        // The directory containing the user's specification
        Spec,

        MetaSpec,

        // The directory containing the files of the project's standard library
        Lib,

        // The data folder
        Data,
        // The directory where produced files are located
        Products,
        // The directory where internal files are stored
        Internal,
        // The directory of the run's source files
        RunSource,

        Reports,
        Junit,

        TestBook,

        // Holds the test scripts
        TestScript,
        // A directory for storing artifacts
        Artifacts,
        // The directory in which logs from scripts are saved
        ScriptsLogs,


        /**
         * Only these three constants carry a file suffix; every other location gets an empty
         * suffix from the no-argument constructor.
         */
        BpmnSourceFiles(".bpmn"), CombiesSourceFiles(".combi"), JsSourceFiles(".js");


        private final String suffix;
        ProjectLocation() {
            this.suffix = "";
        }
        ProjectLocation(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }

    }

	/**
	 * Holds the merged values from all sources; each call to configure replaces it with a new
	 * Config.
	 */
	private Config config;
	
	public RunOptions(String[] args) throws TorrotroException {
		// Uses non-lenient parsing and asks the parser to exit when the arguments fail to parse.
		configure(args, false, true);
	}

	public RunOptions(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
		configure(args, isLenient, exitOnFail);
	}
	
	/**
	 * The order of steps matters. The command line is read first because COMMAND decides whether
	 * YAML is read, CONFIG and PROJECT_PATH locate the file, and PROFILE selects the overlay.
	 * Validation and the derived keys come last so they see values from every source.
	 */
	protected void configure(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
		Main.log.pushStage("CONFIG");
		config = new Config();
		setCommandlineParameter(args, isLenient, exitOnFail);
		setEnvironmentVariable();
		// get throws IllegalStateException if COMMAND was never set; in Create mode no
		// configuration file is read.
		if(!get(Keys.COMMAND, RunModeOption.class).equals(RunModeOption.Create)) {
			readYamlConfigurationFile();
		}
		validateEnumAttributes();
		handleDeprecatedKeys();
		handleKeysByKeysDependency();
	}

	private void handleKeysByKeysDependency() {
		// Runs after all sources are merged, so dev mode set from any of them forces SHOW_SESSIONS
		// to true; a false or absent DEV_MODE leaves SHOW_SESSIONS unchanged.
		config.get(Keys.DEV_MODE, Boolean.class).ifPresent(devMode -> {
			if (devMode) {
				config.overwriteValue(Keys.SHOW_SESSIONS, true);
			}
		});
	}

	private void handleDeprecatedKeys() {
		if(config.get(Keys.DELETE_PREVIOUS, boolean.class).isEmpty()){
			return;
		}
		Main.log.warn(Keys.DELETE_PREVIOUS.getLabel() + " is deprecated. Please use --overwrite or sample.overwrite instead.");
		// A SAMPLE_OVERWRITE value the user set explicitly wins over the deprecated key; the
		// deprecated value replaces it only while it still holds its default.
		if(isDefaultValue(Keys.SAMPLE_OVERWRITE)) {
			config.overwriteValue(Keys.SAMPLE_OVERWRITE, config.get(Keys.DELETE_PREVIOUS, boolean.class).get());
		}
    }

	private void setCommandlineParameter(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
		ArgsParser argsParser = new ArgsParser();
		Namespace namespace = argsParser.parse(args, exitOnFail);
		// A null namespace means parsing failed without exiting, which is reported as
		// TorrotroException.
		if (namespace == null){
			throw new TorrotroException("Invalid arguments");
		}
		Map<String, Object> attributes = handleCustomValues(namespace.getAttrs());
		config.addValues(attributes);
	}

	/**
	 * Turns each custom entry of the form key=value into its own attribute and edits the given map
	 * in place. The split limit of 2 keeps further equals signs in the value, so "a.b=x=y" stores
	 * "x=y" under "a.b". Entries with no '=' are dropped, and the custom list is removed so it is
	 * not stored as a key itself.
	 */
	private Map<String, Object> handleCustomValues(Map<String, Object> attrs) {
		String custom = Keys.CUSTOM.getLabel();
		if(attrs.containsKey(custom) && attrs.get(custom)!=null) {
			List<String> customValues = (List<String>) attrs.get(custom);
			customValues.forEach(value-> {
				String[] keyValue = value.split("=", 2);
				if(keyValue.length == 2) {
					attrs.put(keyValue[0],keyValue[1]);
				}
			});
			attrs.remove(custom);
		}
		return attrs;
	}

	private void setEnvironmentVariable() {
		Map<String, String> environmentVariable = getSystemEnvironment();
		environmentVariable.forEach((key, value) ->{
			if (key.startsWith(PROVENGO_ENV_PREFIX)){
				String configKey = key.substring(PROVENGO_ENV_PREFIX.length());
				configKey = configKey.toLowerCase().replaceAll("_", ".");
				config.addValue(configKey, value);
			}
		});
	}

	/**
	 * Returns the process environment; a subclass can override it to supply a different
	 * environment.
	 */
	protected Map<String, String> getSystemEnvironment(){
		return System.getenv();
	}

	/**
	 * Maps each enum-valued key to the toString forms of its allowed constants;
	 * validateEnumAttributes checks configured values against this map.
	 */
	public static Map<Keys, String[]> getConfigEnumMap(){
		String[] reportTypeOptions = Arrays.stream(ReportTypeOption.values()).map(Object::toString).toArray(String[]::new);
		String[] seleniumBrowserTypes = Arrays.stream(SeleniumBrowserTypes.values()).map(Object::toString).toArray(String[]::new);
		String[] rankDir = Arrays.stream(GvGraph.RankDir.values()).map(Object::toString).toArray(String[]::new);
		return Map.of(
				Keys.REPORT_TYPE, reportTypeOptions,
				Keys.SELENIUM_BROWSER, seleniumBrowserTypes,
				Keys.LAYOUT, rankDir);
	}

	/**
	 * A config file that is missing or empty is skipped, and so is a document that loads as null.
	 * Errors from exists or size become BadConfigurationException, while read errors are only
	 * logged. A top-level value that is not a map, such as a list, causes a ClassCastException
	 * that is reported as an invalid dictionary. A BadConfigurationException raised while parsing
	 * gets the file name attached before it is rethrown.
	 */
	private void readYamlConfigurationFile() throws BadConfigurationException {
		Path configFilePath = getConfigPath();
		String fileName = configFilePath.getFileName().toString();
		try
		{
			if (Files.exists(configFilePath) && Files.size(configFilePath) > 0)
			{
				try (
					BufferedReader inputStream = Files.newBufferedReader(configFilePath, StandardCharsets.UTF_8))
				{
					Map<String, Object> yamlProperties = new Yaml().load(inputStream);
					if (yamlProperties != null) {
						config.addValues(getYamlProperties(yamlProperties));
					}
				}
				catch (IOException iox)
				{
					Main.log.error("Error reading config file " + configFilePath).logError(iox);
				}
				catch (BadConfigurationException bce){
					bce.setFilePath(fileName);
					throw bce;
				}
				catch (ClassCastException cce){
					throw new BadConfigurationException(fileName, fileName + " is not a valid YAML dictionary.");
				}
			}
		}catch (IOException e){
			throw new BadConfigurationException(fileName, e.getMessage());
		}
	}

    private Path getConfigPath(){
        // CONFIG must be set; a relative path is resolved against the project root.
        Path configPath = getOptional(Keys.CONFIG, String.class).map(Path::of).orElseThrow(() -> new RuntimeException("Configuration path not found."));
		if(!configPath.isAbsolute()){
			return getLocation(ProjectLocation.Root).resolve(configPath);
		}
        return configPath;
    }

	/**
	 * The version entry has to be present but its value is not used. version and profiles are
	 * removed before the rest is flattened. Profile values are written afterwards with putAll, so
	 * they override the base values: with sample: {overwrite: false} and profile ci containing
	 * sample: {overwrite: true}, selecting ci yields sample.overwrite=true.
	 */
	private Map<String, Object> getYamlProperties(Map<String, Object> yaml) throws BadConfigurationException {
		if(!yaml.containsKey("version")){
			throw new BadConfigurationException(null, "Configuration format version number is missing");
		}
		Map<String, Object> output = new HashMap<>(yaml);
		output.remove("version");
		output.remove("profiles");
		output = flattenYaml(output, "");
		Optional<String> profile = getOptional(Keys.PROFILE, String.class);
		if(profile.isPresent()){
			Map<String, Object> profileValues = getYamlProfile(yaml, profile.get(), new LinkedList<>());
			Map<String, Object> flattenProfileValues = flattenYaml(profileValues, "");
			output.putAll(flattenProfileValues);
		}
		return output;
	}

	private void validateEnumAttributes(){
		Map<Keys, String[]> enums = getConfigEnumMap();
		for (Keys keyEnum:enums.keySet() ) {
			String[] valuesOfEnum = enums.get(keyEnum);
			Object userInput = config.get(keyEnum, Object.class).orElse(null);
			// The configured object is compared with equals against strings, so only a String
			// equal to one of the allowed names passes; any other value logs the allowed options
			// and halts with BadRequest.
			if(userInput!=null && Arrays.stream(valuesOfEnum).noneMatch(userInput::equals)){
				String options = StringUtils.listToString(List.of(valuesOfEnum));
				Main.log.error("Invalid parameters, " + keyEnum.getLabel() + ": " + userInput  + ". please choose from this options: " + options);
				Main.halt(ExitCode.BadRequest);
			}
		}

	}

	/**
	 * Recursively turns nested maps into dotted keys, so {a: {b: 1, c: {d: 2}}} becomes a.b=1 and
	 * a.c.d=2; values that are not maps, including lists, are kept unchanged.
	 */
	private Map<String, Object> flattenYaml(Map<String, Object> originalMap, String keyPrefix){
		Map<String, Object> output = new HashMap<>();
		for (String key: originalMap.keySet()){
			Object value = originalMap.get(key);
			if (value instanceof Map<?,?>){
				output.putAll(flattenYaml((Map<String, Object>)value, keyPrefix + key + "."));
			}
			else{
				output.putIfAbsent(keyPrefix + key, value);
			}
		}
		return output;
	}

	/**
	 * Resolves a profile by first resolving its parent recursively and then applying the child's
	 * own properties on top, so the child overrides the parent. parents collects the chain walked
	 * so far for the cycle check. A missing profile throws. A profiles section, profile or parent
	 * value of the wrong type causes a ClassCastException that is reported as an invalid
	 * structure.
	 */
	private Map<String, Object> getYamlProfile(Map<String, Object> yaml, String profile, List<String> parents) throws BadConfigurationException
	{
		String parent = "parent";
		try{
			Map<String, Object> profiles = (Map<String, Object>)yaml.getOrDefault("profiles", Map.of());
			Map<String, Object> profileProperties = Optional.ofNullable((Map<String, Object>)profiles.get(profile)).orElseThrow(() -> new BadConfigurationException(null, "profile "+ profile +" is missing."));
			Map<String, Object> output;
			if (profileProperties.containsKey(parent))
			{
				// The current profile is recorded before its parent is checked. With ci whose
				// parent is base, and base whose parent is ci, parents becomes [ci, base] and then
				// ci is rejected as a cycle.
				parents.add(profile);
				String currentParent = (String)profileProperties.get(parent);
				validateNonCyclicParents(parents, currentParent);
				output = getYamlProfile(yaml, currentParent, parents);
				// Removing the parent key stops it from being copied into the merged result as a
				// setting.
				profileProperties.remove(parent);
				output.putAll(profileProperties);
			}
			else{
				output =profileProperties;
			}
			return output;
		}
		catch (ClassCastException e){
			throw new BadConfigurationException(null, "Profiles section structure is invalid");
		}
	}

	private void validateNonCyclicParents(List<String> parents, String currentParent) throws BadConfigurationException
	{
		if (parents.contains(currentParent)){
			throw new BadConfigurationException(null, String.format("Dependency cycle was detected. Parent %s was already in used, parents list :%s", currentParent, parents));
		}
	}

	public <T> Optional<T> getOptional(Keys key, Class<T> classType){
		return config.get(key.getLabel(), classType);
	}
	public <T> Optional<T> getOptional(String key, Class<T> classType){
		return config.get(key, classType);
	}

	public <T> T get(Keys key, Class<T> classType){
		return get(key.getLabel(), classType);
	}
	/**
	 * Returns the value of the given key; throws an IllegalStateException if it is not configured.
	 */
	public <T> T get(String key, Class<T> classType){
		// The error message shows underscores as dashes, so project_path is reported as
		// project-path.
		return config.get(key, classType).orElseThrow(
				() -> new IllegalStateException("Unspecified configuration parameter " + key.replaceAll("_", "-")));

	}

	public boolean isDefaultValue(Keys key) {
		return config.isDefaultValue(key);
	}

	public Set<String> getConfiguredKeys(){
		return config.getKeys();
	}

    public  Path getProjectPath(){
		Optional<File> file = config.get(Keys.PROJECT_PATH, File.class);
		// Relative paths become absolute against the working directory and are normalized; the
		// result is null when PROJECT_PATH is unset.
		return file.map(f -> f.toPath().toAbsolutePath().normalize()).orElse(null);
    }

    /**
     * Returns the path of the given location within the project.
     */
    public Path getLocation(ProjectLocation loc) {
        // Locations are built by resolving against other locations. For example, ScriptsLogs
        // resolves through Artifacts, Internal, Products and Root to
        // <project>/products/internal/artifacts/scripts-logs. Every location other than Root
        // therefore needs the project path to be set.
        switch (loc){
			case Root:          return getProjectPath();
            case Config:        return getLocation(ProjectLocation.Root).resolve("config");
            case Spec:          return getLocation(ProjectLocation.Root).resolve("spec");
            case MetaSpec:      return getLocation(ProjectLocation.Root).resolve("meta-spec");
            case Lib:           return getLocation(ProjectLocation.Root).resolve("lib");
            case Data:          return getLocation(ProjectLocation.Root).resolve("data");

            case Products:      return getLocation(ProjectLocation.Root).resolve("products");
            case ErrorFileLocation:      return getLocation(ProjectLocation.Root).resolve("error.log");

            case BpmnSourceFiles:   return getLocation(ProjectLocation.Spec).resolve("bpmn");
            case CombiesSourceFiles:   return getLocation(ProjectLocation.Spec).resolve("combies");
            case JsSourceFiles:   return getLocation(ProjectLocation.Spec).resolve("js");

            case Internal:          return getLocation(ProjectLocation.Products).resolve("internal");
            case RunSource:         return getLocation(ProjectLocation.Products).resolve("run-source");
            case Reports:           return getLocation(ProjectLocation.Products).resolve("reports");
            case Junit:           return getLocation(ProjectLocation.Reports).resolve("junit");
            case TestBook:          return getLocation(ProjectLocation.Products).resolve("test-book");
            case TestScript:        return getLocation(ProjectLocation.Products).resolve("test-scripts");

            case Artifacts:         return getLocation(ProjectLocation.Internal).resolve("artifacts");
            case ScriptsLogs:       return getLocation(ProjectLocation.Artifacts).resolve("scripts-logs");

        default:
                // Reached only for a constant that has no case above, so any new ProjectLocation
                // needs its own case here.
                throw new IllegalArgumentException("Unknown project location "+loc);
        }
    }

    public boolean isWaitForExternalEvents() {
        return false;
    }

    public Set<String> getOutputFormats(Keys format){
		Optional<String> raw = config.get(format, String.class);
		try{
			if (raw.isEmpty()){
				return Collections.emptySet();
			}
			// The value is lowercased, split on '+', and each part is trimmed into a set, so "PDF
			// + Html" gives {pdf, html}. The limit of -1 keeps empty trailing parts, so "pdf+"
			// gives {pdf, ""}.
			String[] comps = raw.get().toLowerCase().split("\\+", -1);
			return Arrays.stream(comps).map(String::trim).collect(Collectors.toSet());
		} catch (Exception e){
			throw new IllegalStateException("Illegal --format argument: " + raw.orElse("of raw"));
		}
    }

    public Optional<Path> getDestination() {
		Optional<File> file = config.get(Keys.OUTPUT_FILE, File.class);
		return file.map(File::toPath);
    }

    /**
     * Returns the configured destination, using the default file name for directories and resolving
     * relative paths against the project. Falls back to the given default path.
     */
    public Path getDestinationFilePath(Path defaultFilePath){
        // A relative destination is resolved against the project. A directory that already exists
        // gets the default file name added, while a path that does not exist is treated as a file.
        // With output "out" as an existing directory and a default of report.html, the result is
        // <project>/out/report.html. With no destination, the default path itself is returned,
        // normalized.
        String defaultFileName =  defaultFilePath.getFileName().toString();
        return getDestination()
			.map(p -> p.isAbsolute() ? p : getProjectPath().resolve(p))
            .map(p -> Files.isDirectory(p) ? p.resolve(defaultFileName) : p)
            .orElse(defaultFilePath)
			.normalize();
    }

    /**
     * Return a path directed at the project. If the path is relative
     * it is resolved against the project directory.
     * If the path is already absolute, just pass it through normalize.
     *
     */
    public Path adjustPathToProject(Path resPath) {
        if(!resPath.isAbsolute()){
            resPath = getProjectPath().resolve(resPath);
        }

        return resPath.normalize();
    }

    public Path getRunSourceFilePath(Keys key) {
		return getOptional(key, String.class)
			.map(Path::of)
			.map(p -> {
                if(isDefaultValue(key)){
                    return getLocation(ProjectLocation.RunSource).resolve(p);
                } else{
                    return adjustPathToProject(p);
                }
			})
			.orElse(null);
    }

    public Path getHighlightFileName() {
        // A relative name is resolved against the project path, while an absolute one is returned
        // as given by Path.resolve. The result is not normalized, and it is null when
        // HIGHLIGHT_FILE is unset.
        return config.get(Keys.HIGHLIGHT_FILE, String.class)
        .map(x->getProjectPath().resolve(x)).orElse(null);
    }


}
