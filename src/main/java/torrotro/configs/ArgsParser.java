/*
 * Builds the tool's command-line grammar with argparse4j and parses argument arrays into a
 * Namespace. Global flags come first, then one subcommand per mode. Each subcommand sets a
 * "command" default to its RunModeOption, and every option's dest is a Config.Keys label, so
 * parsed values can be looked up under configuration key names. parse builds one static parser on
 * first use and reuses it. On a help request or a parse error it prints diagnostics and calls
 * Main.halt. Private helpers attach options that several subcommands share, such as output file,
 * run source and project path.
 */
package torrotro.configs;

import java.nio.file.Path;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.impl.action.VersionArgumentAction;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.util.EnvironmentUtils;

/**
 * Holds no per-instance state; all instances share the static parser below.
 */
public class ArgsParser {

    /**
     * Static, so every ArgsParser instance reuses the parser built by the first parse call. Values
     * computed inside buildParser, such as the project-path default taken from user.dir, are fixed
     * at that moment.
     */
    private static ArgumentParser parser;

    /**
     * Returns the parsed Namespace on success. It returns null when parsing fails and exitOnFail
     * is false, or if a Main.halt call returns instead of ending the process.
     */
    public Namespace parse(String[] args, boolean exitOnFail) {
        // Lazy, unsynchronized initialisation: the parser is built during the first parse call,
        // not when the class loads.
        if (parser == null) parser = buildParser();
        try {
            return parser.parseArgs(args);
        }
        catch (HelpScreenException ignored) {
            // argparse4j throws HelpScreenException after it has printed the help for -h/--help,
            // so a help request is treated as a successful run rather than a bad request.
            Main.halt(ExitCode.AllGood);
        }
        catch (ArgumentParserException e) {
            // On any parse error the logo and build info are printed first, so the user sees which
            // build rejected the arguments before the error text.
            var out = AdaptiveOut.get();
            out.printLogo();
            out.pushStage("VERSION");
            out.info(Main.getBuildInfo());
            out.popStage();

            // With an empty argument array, the required subcommand is missing. Instead of the
            // library's terse error, the full help and the Graphviz check are shown, and the
            // process halts before handleError is reached.
            if (args.length == 0) {
                parser.printHelp();

                out.pushStage("SYSTEM");
                // Reports whether Graphviz could be located, since the analyze subcommand offers a
                // 'pdf' format that its help says requires Graphviz.
                if (EnvironmentUtils.getGraphvizPath().isPresent())
                    out.info("Graphviz found successfully");
                else
                    out.info("Could not locate Graphviz. Full visualization capabilities will not be available.");

                Main.halt(ExitCode.BadRequest, false);
            }
            // handleError prints the usage line and the error message through the library. Whether
            // the process then stops depends on exitOnFail; otherwise control falls through to
            // return null.
            parser.handleError(e);
            if (exitOnFail) {
                Main.halt(ExitCode.BadRequest);
            }
        }
        return null;
    }

    private ArgumentParser buildParser() {
        // fromFilePrefix("@") makes the parser treat an argument such as @args.txt as a file whose
        // contents are read as further arguments.
        ArgumentParser retVal = ArgumentParsers.newFor("torrotro").fromFilePrefix("@").build()
                .description("Torrotro's unified spec/QA platform");

        // the version only appears in JAR file MANIFEST
        Package mainPackage = Main.class.getPackage();
        // getImplementationVersion reads the manifest of the JAR the package was loaded from. When
        // running from classes without such a manifest it is null, hence the "???" fallback shown
        // by --version.
        String version = mainPackage.getImplementationVersion();
        retVal.version(version != null? version : "???");

        // Flag pattern used throughout: storeTrue puts true in the namespace when the flag is
        // given. The explicit null default leaves null, not false, when it is absent, so an absent
        // flag can be told apart from one that was given.
        retVal.addArgument("--verbose")
                .dest(Config.Keys.VERBOSE.getLabel())
                .help("Print more data to stdout.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);

        retVal.addArgument("--batch-mode")
                .dest(Config.Keys.BATCH_MODE.getLabel())
                .help("Skip user interactions, for example do not open generated pdfs automatically.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);

        retVal.addArgument("--no-color")
                .dest(Config.Keys.NO_COLOR.getLabel())
                .help("Force usage of plain-text console output.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        
        // Only a path string is stored here; the file is not read or checked at parse time.
        retVal.addArgument("--config")
                .dest(Config.Keys.CONFIG.getLabel())
                .help("Configuration yaml path, relative to the project")
                .type(String.class);
        
        retVal.addArgument("-p","--profile")
                .dest(Config.Keys.PROFILE.getLabel())
                .help("Profile name, defined in the configuration file")
                .type(String.class);

        // Each -c occurrence appends to a list under the CUSTOM key, so repeating the option
        // collects several values. With nargs "?", a bare -c is accepted and appends the
        // argument's const value, for which none is set here.
        retVal.addArgument("-c","--custom")
                .dest(Config.Keys.CUSTOM.getLabel())
                .action(Arguments.append())
                .nargs("?")
                .help("custom values")
                .type(String.class);

        // VersionArgumentAction prints the version string set above through retVal.version.
        retVal.addArgument("-v", "--version")
                .action(new VersionArgumentAction());

        // argparse4j parses options of the main parser only before the subcommand name. For
        // example, "--verbose run" sets VERBOSE, while "run --verbose" is rejected because run
        // defines no --verbose.
        Subparsers subs = retVal.addSubparsers().description("action to perform");

        // The "command" default is set on each subparser, so after a successful parse the
        // namespace's "command" entry names the chosen mode. Here "run" yields
        // RunModeOption.Execute.
        Subparser runParser = subs.addParser("run").setDefault("command", RunModeOption.Execute);
        addDest(runParser, "Run result location");
        // Every subcommand that uses addSource gets the same -s/--run-source flag, but the value
        // lands under a different key. Here it is RUN_SOURCE; gen-scripts, ensemble and gen-book
        // each pass their own.
        addSource(runParser, Config.Keys.RUN_SOURCE, "Name of source of runs. A file, :random, or :log.");
        addRandomSeed(runParser);
        runParser.addArgument("--dry")
                .dest(Config.Keys.DRY_RUN.getLabel())
                .help("Do not actuate external systems")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        runParser.addArgument("--run-id")
                .dest(Config.Keys.RUN_ID.getLabel())
                .help("An ID of a specific run to execute from the run source. " +
                        "For :log it's the run id, for files it the 1-based index of the run.")
                .type(Integer.class);
        runParser.addArgument("--action-delay")
                .dest(Config.Keys.ACTION_DELAY.getLabel())
                .help("Default delay between Selenium actions, in milliseconds." )
                .type(Integer.class);
        runParser.addArgument("--selenium-server")
                .dest(Config.Keys.SELENIUM_SERVER.getLabel())
                .help("URL of a selenium server for driving web UIs.");
        // choices restricts the value to the collection stored for SELENIUM_BROWSER in RunOptions'
        // config enum map, so an unknown browser name fails at parse time.
        runParser.addArgument("--selenium-browser")
                .dest(Config.Keys.SELENIUM_BROWSER.getLabel())
                .help("Browser type for selenium server.")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.SELENIUM_BROWSER))
                .type(String.class);
        // No type is set, so argparse4j keeps the value as the raw string.
        runParser.addArgument("--tn5250")
                .dest(Config.Keys.TN5250.getLabel())
                .help("URL of a tn5250 Torrotro's terminal for driving AS400/IBM System I.");
        runParser.addArgument("--setup")
                .dest(Config.Keys.SETUP.getLabel())
                .help("A command to run before the tests start. Typically, used for bringing the test system up.")
                .type(String.class);
        runParser.addArgument("--before-test")
                .dest(Config.Keys.BEFORE_TEST.getLabel())
                .help("A command to run before each test.")
                .type(String.class);
        runParser.addArgument("--after-success")
                .dest(Config.Keys.AFTER_SUCCESS.getLabel())
                .help("A command to run after a successful test.")
                .type(String.class);
        runParser.addArgument("--after-failure")
                .dest(Config.Keys.AFTER_FAILURE.getLabel())
                .help("A command to run after a test failed test. Typically, cleans up and resets the test system.")
                .type(String.class);
        runParser.addArgument("--teardown")
                .dest(Config.Keys.TEARDOWN.getLabel())
                .help("A command to run after all tests are executed. Typically, cleans up and frees resources.")
                .type(String.class);
        runParser.addArgument("--show-sessions")
                .dest(Config.Keys.SHOW_SESSIONS.getLabel())
                .help("Show Selenium sessions. If this flag is not set we run in 'headless' mode.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        runParser.addArgument("--max-windows")
                .dest(Config.Keys.MAX_WINDOWS.getLabel())
                .help("Maximize browser windows when opened.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);

        runParser.addArgument("--dev-mode")
                .dest(Config.Keys.DEV_MODE.getLabel())
                .help("Dev Mode. don't fail the test on automation error," +
                        " will wait for your reaction and continue to the next step.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);

        runParser.addArgument("--junit-report")
                .dest(Config.Keys.JUNIT_REPORT.getLabel())
                .help("Create junit report")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);

        // run and sample both define --max-depth/-m writing MAX_DEPTH. analyze instead uses
        // addMaxDepth, which writes ANALYZE_MAX_DEPTH and has no -m alias.
        runParser.addArgument("--max-depth", "-m")
                .dest(Config.Keys.MAX_DEPTH.getLabel())
                .help("Maximum number of events in test, refer to random test.")
                .type(Integer.class);
        // Adds the optional positional project path that defaults to the working directory.
        addFileParam(runParser);

        Subparser analyzeParser =
                subs.addParser("analyze").setDefault("command", RunModeOption.Analyze);
        // The same -f/--format spelling is reused by report and gen-book with different keys and
        // choices. Here it writes ANALYZE_FORMAT and accepts only json, gv or pdf.
        analyzeParser.addArgument("-f", "--format")
                .dest(Config.Keys.ANALYZE_FORMAT.getLabel())
                .help("Format of generated test space map. Note: the 'pdf' option requires Graphviz")
                .choices("json", "gv", "pdf");
        analyzeParser.addArgument("--highlight")
                .dest(Config.Keys.HIGHLIGHT_FILE.getLabel())
                .help("Name of file containing test to be highlighted.")
                .type(String.class);
        // Allowed values come from the LAYOUT entry of RunOptions' enum map, like the other
        // map-driven choices.
        analyzeParser.addArgument("--layout")
                .dest(Config.Keys.LAYOUT.getLabel())
                .help("Horizontal or vertical graph")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.LAYOUT))
                .type(String.class);
        // Uses the same null-default flag pattern but has no help text, so the help screen lists
        // it without a description.
        analyzeParser.addArgument("--use-shallow-equals")
                .dest(Config.Keys.USE_SHALLOW_EQUALS.getLabel())
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        analyzeParser.addArgument("--style")
                .dest(Config.Keys.STYLE.getLabel())
                .type(String.class)
                .choices("raw", "styled", "full");
        // Helper calls add the shared options after the analyze-specific ones. All of them belong
        // to the analyze subparser, whatever their order.
        addDest(analyzeParser, "Location for the generated analysis file");
        addRandomSeed(analyzeParser);
        // Writes ANALYZE_MAX_DEPTH, not the MAX_DEPTH key used by run and sample.
        addMaxDepth(analyzeParser);
        addFileParam(analyzeParser);

        Subparser genScriptsParser = subs.addParser("gen-scripts").setDefault("command", RunModeOption.GenScripts);
        addDest(genScriptsParser, "Location for the generated scripts");
        genScriptsParser.addArgument("-x", "--suffix")
                .dest(Config.Keys.GEN_SCRIPTS_SUFFIX.getLabel())
                .help("Suffix for generated script files.")
                .type(String.class);
        genScriptsParser.addArgument("--single-file")
                .dest(Config.Keys.SINGLE_FILE.getLabel())
                .help("Generate one file output for all the runs, instead of one file per each run.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object) null);
        // --overwrite is spelled the same in sample but stores under SAMPLE_OVERWRITE; this one
        // writes GEN_SCRIPTS_OVERWRITE, so the two modes' settings stay separate.
        genScriptsParser.addArgument("--overwrite")
                .dest(Config.Keys.GEN_SCRIPTS_OVERWRITE.getLabel())
                .help("Overwrite existing output files, if exists.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        genScriptsParser.addArgument("--generator", "-g")
                .dest(Config.Keys.GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel())
                .help("Name of the function that generates the scripts.")
                .type(String.class);
        // Per its help, --generator-start and --generator-end apply only with --single-file. The
        // parser itself does not enforce that pairing; both are stored whenever given.
        genScriptsParser.addArgument("--generator-start")
                .dest(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel())
                .help("Name of the function that generates scripts file start (--single-file mode only).")
                .type(String.class);
        genScriptsParser.addArgument("--generator-end")
                .dest(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel())
                .help("Name of the function that generates scripts file end (--single-file mode only).")
                .type(String.class);
        genScriptsParser.addArgument("--generator-index")
                .dest(Config.Keys.GEN_SCRIPTS_INDEX_GENERATOR.getLabel())
                .help("Name of the function that generates index file.")
                .type(String.class);
        addSource(genScriptsParser, Config.Keys.GEN_SCRIPTS_SOURCE,"Name of file to read the test runs from.");
        addFileParam(genScriptsParser);

        Subparser reports =
                subs.addParser("report").setDefault("command", RunModeOption.Report);
        addDest(reports, "Location for the generated reports.");
        // Report types are limited to the REPORT_TYPE entry of RunOptions' enum map.
        reports.addArgument("-t", "--type")
                .dest(Config.Keys.REPORT_TYPE.getLabel())
                .help("type of report")
                .choices(RunOptions.getConfigEnumMap().get(Config.Keys.REPORT_TYPE))
                .type(String.class);
        reports.addArgument("-f", "--format")
                .dest(Config.Keys.REPORT_FORMAT.getLabel())
                .help("Report format, options are: \"html\", \"junit\"")
                .choices("html", "junit")
                .type(String.class);
        // The charset name is kept as a string; an unknown name is not detected here.
        reports.addArgument("--charset")
                .dest(Config.Keys.CHARSET.getLabel())
                .help("The report's charset, see https://www.ietf.org/rfc/rfc2278.txt for the complete list")
                .type(String.class);
        // The suite query is stored as an unparsed string, for example ':last-15' or '1,4,6';
        // interpreting it is left to whoever reads REPORT_SUITE_QUERY.
        reports.addArgument("--suites")
                .dest(Config.Keys.REPORT_SUITE_QUERY.getLabel())
                .help("Suites for report, example: ':all', ':last', ':last-15', '1,4,6'")
                .type(String.class);
        reports.addArgument("--offline")
                .dest(Config.Keys.LOGS_OFFLINE.getLabel())
                .help("Prevent logs from using on-line content (increases log size).")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        addFileParam(reports);

        Subparser sampleParser =
                subs.addParser("sample").setDefault("command", RunModeOption.Sample);
        sampleParser.addArgument("--algorithm", "-a")
                .dest(Config.Keys.SAMPLE_ALGORITHM.getLabel())
                .help("sample algorithm, could be full or random")
                .choices("full", "random");
        sampleParser.addArgument("--size")
                .dest(Config.Keys.SAMPLE_SIZE.getLabel())
                .help("Number of random path to sample from the model, total sample file amount")
                .type(Integer.class);
        sampleParser.addArgument("--p-wish")
                .dest(Config.Keys.WISH_PROB.getLabel())
                .help("Probability of choosing a wised-for event.")
                .type(Double.class);
        sampleParser.addArgument("--p-object")
                .dest(Config.Keys.OBJECT_PROB.getLabel())
                .help("Probability of respecting events that b-threads object for.")
                .type(Double.class);
        // Kept as its own key, DELETE_PREVIOUS, separate from SAMPLE_OVERWRITE, so both flags can
        // be given and read independently.
        sampleParser.addArgument("--delete-previous")
                .dest(Config.Keys.DELETE_PREVIOUS.getLabel())
                .help("*Deprecated*. Please use --overwrite")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        sampleParser.addArgument("--overwrite")
                .dest(Config.Keys.SAMPLE_OVERWRITE.getLabel())
                .help("Delete the content of the file and starts over.")
                .type(Boolean.class).action(Arguments.storeTrue())
                .setDefault((Object)null);
        sampleParser.addArgument("--not-growing-threshold")
                .dest(Config.Keys.NOT_GROWING_THRESHOLD.getLabel())
                .help("Number of non growing steps to allow before stopping the sampling process.")
                .type(Integer.class);
        // Same option and key as run's --max-depth/-m, both writing MAX_DEPTH.
        sampleParser.addArgument("--max-depth", "-m")
                .dest(Config.Keys.MAX_DEPTH.getLabel())
                .help("Maximum length of each sample")
                .type(Integer.class);
        addDest(sampleParser, "Name of the file to store the sampled scenarios in.");
        addFileParam(sampleParser);

        Subparser ensemblerParser =
                subs.addParser("ensemble").setDefault("command", RunModeOption.Ensembler);
        // In ensemble, -a/--algorithm writes OPTIMIZER with its own choices, while sample's
        // --algorithm writes SAMPLE_ALGORITHM.
        ensemblerParser.addArgument("-a", "--algorithm")
                .dest(Config.Keys.OPTIMIZER.getLabel())
                .help("optimizers type")
                .choices("brute-force", "genetic", "goals");
        ensemblerParser.addArgument("--size")
                .dest(Config.Keys.SUITE_SIZE.getLabel())
                .help("Number of required tests in the generated test suite")
                .type(Integer.class);
        ensemblerParser.addArgument("--iterations")
                .dest(Config.Keys.ITERATIONS.getLabel())
                .help("Number of iterations")
                .type(Integer.class);
        ensemblerParser.addArgument("--ranking-function")
                .dest(Config.Keys.RANKING_FUNCTION.getLabel())
                .help("Ranking function name")
                .type(String.class);
        // Values for these probability options are parsed as Double; no 0..1 range is enforced by
        // the parser.
        ensemblerParser.addArgument("--p-crossover")
                .dest(Config.Keys.CROSSOVER_PROB.getLabel())
                .help("Probability of executing a crossover combinator (genetic optimizer).")
                .type(Double.class);
        ensemblerParser.addArgument("--p-mutation")
                .dest(Config.Keys.MUTATION_PROB.getLabel())
                .help("Probability of executing a mutation mutator (genetic optimizer).")
                .type(Double.class);
        ensemblerParser.addArgument("--num-of-generations")
                .dest(Config.Keys.NUM_OF_GENERATIONS.getLabel())
                .help("Number of generations to execute (genetic optimizer).")
                .type(Integer.class);
        ensemblerParser.addArgument("--max-phenotype-age")
                .dest(Config.Keys.MAX_PHENOTYPE_AGE.getLabel())
                .help("Maximal phenotype age (genetic optimizer).")
                .type(Integer.class);
        addSource(ensemblerParser, Config.Keys.ENSEMBLE_SOURCE, "Name of file to read sampled runs from.");
        addDest(ensemblerParser, "Name of file to store the generated ensemble in.");
        addFileParam(ensemblerParser);

        Subparser testBookParser =
                subs.addParser("gen-book").setDefault("command", RunModeOption.GenTestBook);
        // Only the two listed formats pass parsing.
        testBookParser.addArgument("-f","--format")
                .dest(Config.Keys.TEST_BOOK_FORMAT.getLabel())
                .help("Format of generated test book.")
                .choices("html", "qc-xls");
        // No type is set, so the generator name is stored as the raw string.
        testBookParser.addArgument("--generator", "-g")
                .dest(Config.Keys.GEN_BOOK_GENERATOR.getLabel())
                .help("Name of book generator object.");
        addSource(testBookParser, Config.Keys.GEN_BOOK_SOURCE, "Name of file read the test runs from.");
        addDest(testBookParser, "Location for the generated test book.");
        addFileParam(testBookParser);
        
        Subparser genJsParser =
                subs.addParser("gen-js").setDefault("command", RunModeOption.GenJs);
        addDest(genJsParser, "Location for the generated JavaScript file.");
        addFileParam(genJsParser);

        Subparser createParser =
                subs.addParser("create").setDefault("command", RunModeOption.Create);
        // Unlike addFileParam, no default is given here, so an omitted path leaves null under
        // PROJECT_PATH.
        createParser.addArgument("project-path")
                .dest(Config.Keys.PROJECT_PATH.getLabel())
                .nargs("?")
                .help("optional parameter, if missing create project in the working directory.")
                .type(Arguments.fileType()).required(false);

        return retVal;
    }

    /**
     * Returns the same subparser it received, allowing chained calls.
     */
    private Subparser addMaxDepth(Subparser sp) {
        sp.addArgument("--max-depth")
                .dest(Config.Keys.ANALYZE_MAX_DEPTH.getLabel())
                .help("Maximal number of steps for a script")
                .type(Integer.class);
        return sp;
    }

    /**
     * Parsed as Integer, so a non-numeric seed is a parse error that goes through the catch block
     * in parse.
     */
    private Subparser addRandomSeed(Subparser sp) {
        sp.addArgument("--random-seed")
                .dest(Config.Keys.RANDOM_SEED.getLabel())
                .help("Seed number for random number generation")
                .type(Integer.class);
        return sp;
    }

    /**
     * Arguments.fileType converts the text to a java.io.File without checking that it exists. The
     * help text differs per subcommand, but the key is always OUTPUT_FILE.
     */
    private Subparser addDest(Subparser sp, String help) {
        sp.addArgument("-o", "--output-file")
                .dest(Config.Keys.OUTPUT_FILE.getLabel())
                .help(help)
                .type(Arguments.fileType());
        return sp;
    }

    /**
     * The key parameter decides where the run-source value is stored, letting one flag spelling
     * serve several subcommands with distinct config keys.
     */
    private Subparser addSource(Subparser sp, Config.Keys key, String help) {
        sp.addArgument("-s", "--run-source")
                .dest(key.getLabel())
                .help(help)
                .type(String.class);
        return sp;
    }

    /**
     * Adds an optional positional argument (nargs "?"), so it must come after a subcommand's
     * options. The default is the JVM's user.dir, resolved once while the shared parser is built;
     * later changes to that property do not affect it.
     */
    private Subparser addFileParam(Subparser sp) {
        sp.addArgument("project-path")
                .dest(Config.Keys.PROJECT_PATH.getLabel())
                .help("Path to project directory")
                .type(Arguments.fileType())
                .setDefault(Path.of(System.getProperty("user.dir")).toFile())
                .nargs("?");
        return sp;
    }

}
