package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.file.PathUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

/**
 * A run mode for generating test scripts according to ensembles
 */
public class GenScriptsMode implements RunMode {

    private String suffix;
    private Scriptable scope;

    @Override
    public void go(RunOptions options) throws TorrotroException {
        TorrotroBProgram program = Main.setupBProgram(options);
        program.setup();
        scope = program.getGlobalScope();
        Main.log.swapStage("GEN-SCRIPT");
        suffix = options.get(Config.Keys.GEN_SCRIPTS_SUFFIX, String.class);

        // Getting the run source file path
        Path runSourcePath = RunMode.getEnsembleFilePath(options, Config.Keys.GEN_SCRIPTS_SOURCE);
        if (!Files.exists(runSourcePath)) {
            Main.log.error("Run source file not exist: " + runSourcePath.normalize().toAbsolutePath());
            Main.halt(ExitCode.BadRequest);
        }
        String runSourceName = runSourcePath.getFileName().toString();
        // Case-insensitive, so "runs.JSON" also becomes "runs"; 5 is the length of ".json".
        if (runSourceName.toLowerCase().endsWith(".json")) {
            runSourceName = runSourceName.substring(0, runSourceName.length() - 5);
        }

        // Creating the output directory
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(runSourceName);
        Path outDirectory = options.getDestinationFilePath(defaultOutputPath);
        if (options.get(Config.Keys.SINGLE_FILE, boolean.class) && options.getDestination().isPresent()) {
            // with --single-file, the destination is the script file: write it and the index beside each other
            outDirectory = outDirectory.getParent();
        }
        Main.log.info("Generating test scripts in " + outDirectory.toAbsolutePath());
        try {
            Files.createDirectories(outDirectory.toAbsolutePath().normalize());
        } catch (IOException ex) {
            Logger.getLogger(GenScriptsMode.class.getName()).log(Level.SEVERE, null, ex);
            Main.halt(ExitCode.IOError);
        }

        // The Rhino context closes when this block ends, so every JavaScript call and
        // runtime-value evaluation must happen inside it.
        try (Context ctxt = BPjs.enterRhinoContext()) {
            final JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(this.scope);

            // Reading the runs from the source file
            Main.log.info("Reading test scenarios from " + runSourceName);
            List<Scenario> runs = jsonTraceCodec.decode(runSourcePath);
            Main.log.info(String.format("Read %,d scenarios", runs.size()));

            // Reading the test scripts program
            Main.log.info("Setting up test model");
            TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
            tbpBuilder.setRunMode(RunModeOption.GenScripts);
            tbpBuilder.setBProgramName(options.getProjectPath().getFileName().toString());
            tbpBuilder.setProjectDirectory(options.getProjectPath());
            TorrotroBProgram bprog = tbpBuilder.build();
            bprog.setup();

            // Creating and running the script files
            int counter = 0;

            // Gather script maker function
            String indexFileName = options.get(Config.Keys.GEN_SCRIPTS_INDEX_NAME, String.class);
            String indexFileFunctionName = options.get(Config.Keys.GEN_SCRIPTS_INDEX_GENERATOR, String.class);
            Optional<NativeFunction> indexFileFunction = bprog.getFromGlobalScope(indexFileFunctionName,
                    NativeFunction.class);
            // A missing index function is an error only when its name was set explicitly; if the
            // default name is not defined, no index file is written.
            if (indexFileFunction.isEmpty() && !options.isDefaultValue(Config.Keys.GEN_SCRIPTS_INDEX_GENERATOR)) {
                Main.log.error("Specified index file generation function, '" + indexFileFunctionName
                        + "', is missing.");
                Main.halt(ExitCode.ModelIntegrity);
            }
            // Same rule as for script files: an index name without a dot gets the configured
            // suffix.
            if (!indexFileName.contains(".")) {
                indexFileName = indexFileName + "." + this.suffix;
            }
            String defaultCreatorFunctionName = options.get(Config.Keys.GEN_SCRIPTS_GENERATOR_FUNCTION, String.class);
            Optional<NativeFunction> scriptMakerOpt = bprog.getFromGlobalScope(defaultCreatorFunctionName,
                    NativeFunction.class);
            String singleFileStartFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR, String.class);
            Optional<NativeFunction> singleFileStart
                    = bprog.getFromGlobalScope(singleFileStartFunctionName, NativeFunction.class);
            String singleFileEndFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR, String.class);
            Optional<NativeFunction> singleFileEnd
                    = bprog.getFromGlobalScope(singleFileEndFunctionName, NativeFunction.class);
            // Unlike the index and single-file start and end functions, the script maker is
            // required.
            if (scriptMakerOpt.isEmpty()) {
                Main.log.error(
                        String.format("Cannot find script maker function '%s'", defaultCreatorFunctionName));
                Main.halt(ExitCode.ModelIntegrity);
            }
            NativeFunction scriptMaker = scriptMakerOpt.get();

            // Built from the total run count, so every per-scenario file name has the same number
            // of digits.
            String scriptNameTemplate = makeFilenameTemplate(runs.size());

            boolean generateSingleFile = options.get(Config.Keys.SINGLE_FILE, boolean.class);
            boolean overwriteFile = options.get(Config.Keys.GEN_SCRIPTS_OVERWRITE, boolean.class);

            if (generateSingleFile) {
                Main.log.info("Generating a single script file.");

                // Create index file
                createIndexFile(options, outDirectory, ctxt, runs, bprog, indexFileName, indexFileFunction);

                Path defaultOutputFile = outDirectory.resolve(runSourceName + "-script");
                String scriptOutput = options.getDestinationFilePath(defaultOutputFile)
                        .normalize().toAbsolutePath().toString();
                // scriptOutput is already absolute, so resolveSibling returns it unchanged and
                // outDirectory has no effect here.
                Path outFile = outDirectory.resolveSibling(scriptOutput);
                // The suffix is added only when the file name has no dot; a name that already has
                // any extension is kept as given.
                if (!outFile.getFileName().toString().contains(".")) {
                    outFile = outDirectory.resolveSibling(scriptOutput + "." + this.suffix);
                }
                // Verify that file not exist and that the user does not want to overwrite it.
                validateOverwriteFile(overwriteFile,
                        outFile, String.format("The content of %s will been overwritten due to the --overwrite flag.", outFile));
                try (SingleScriptBuilder scriptFile = new SingleScriptBuilder(outFile, options.getProjectPath())) {
                    // Run the single-file start function, if defined
                    singleFileStart.ifPresent(startFunction
                            -> startFunction.call(ctxt, bprog.getGlobalScope(),
                                    scriptMaker, new Object[]{runs, scriptFile})
                    );

                    // Calculate the runs and write them to the script
                    for (Scenario run : runs) {
                        counter++;
                        // The number is set before the maker runs, so it sees 1 for the first
                        // scenario, 2 for the second, and so on.
                        scriptFile.updateScriptNumber(counter);
                        scriptMaker.call(ctxt, bprog.getGlobalScope(),
                                scriptMaker, new Object[]{evaluateRtvs(run,
                                    bprog, ctxt), scriptFile});
                    }

                    singleFileEnd.ifPresent(endFunction
                            -> endFunction.call(ctxt, bprog.getGlobalScope(),
                                    scriptMaker, new Object[]{runs, scriptFile})
                    );
                }
                Main.log.info("Done creating script: " + outFile.normalize().toAbsolutePath());
            } else {
                Main.log.info("Generating one script file for each test scenario");
                createIndexFile(options, outDirectory, ctxt, runs, bprog, indexFileName, indexFileFunction);
                String overwriteMessage = "The content of all files will overwritten due to the --overwrite flag.";
                for (Scenario run : runs) { // for each run execution
                    counter++; // increase run counter
                    ScriptBuilder scriptFile = new ScriptBuilder(
                            String.format(scriptNameTemplate, counter),
                            counter, options.getProjectPath()); // Creating a test script builder
                    scriptMaker.call(ctxt, bprog.getGlobalScope(),
                            scriptMaker, new Object[]{evaluateRtvs(run,
                                bprog, ctxt), scriptFile});
                    // The path is checked only after the maker has filled the builder, so an
                    // existing file without --overwrite halts once that scenario has been
                    // generated.
                    Path outFile = outDirectory.resolve(scriptFile.getName()); // Output file location
                    // Validate that the user either does not wants to overwrite the output script or the file
                    // do not exist
                    validateOverwriteFile(overwriteFile, outFile, overwriteMessage);
                    // Writing the generated test script to the output file
                    try (OutputStream outputStream = Files.newOutputStream(outFile)) {
                        // Nothing is written between lines, so any line breaks must already be in
                        // the strings the builder holds.
                        for (String line : scriptFile.lines()) {
                            outputStream.write(line.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Cleared after the first scenario, so the overwrite notice is logged at most
                    // once, and only if the first file already existed.
                    overwriteMessage = null;
                }
                Main.log.info(String.format("Done creating %,d test scripts.", counter));
            }
        } catch (IOException ex) {
            // Input Output exception
            Main.log.error("Error reading run source").logError(ex);
            Main.halt(ExitCode.IOError);
        }
        try {
            // If the created folder is empty, delete the folder
            if (Files.exists(outDirectory) && PathUtils.isEmpty(outDirectory)) {
                Files.delete(outDirectory);
            }
        } catch (IOException e) {
            throw new TorrotroException("Failed to get folder info: " + outDirectory, e);
        }
    }

    /**
     * Create an index file that maps tests to the code location in the script
     *
     * @param options Options of the run
     * @param outDirectory The output directory for the index file
     * @param ctxt A JavaScript context that is shared between the calls for this method
     * @param runs The runs to index
     * @param bprog The BProgram
     * @param indexFileName The name of the index file
     * @param indexFileFunction The index-file generator function, if any
     *
     * @throws IOException Thrown by SingleScriptBuilder
     */
    private static void createIndexFile(RunOptions options, Path outDirectory, Context ctxt, List<Scenario> runs,
            TorrotroBProgram bprog, String indexFileName, Optional<NativeFunction> indexFileFunction)
            throws IOException {
        // Nothing is written unless an index generator function was found.
        Path indexOutputPath = outDirectory.resolve(indexFileName);
        if (indexFileFunction.isPresent()) {
            try (SingleScriptBuilder scriptFile = new SingleScriptBuilder(indexOutputPath, options.getProjectPath())) {
                NativeFunction scriptIndexFileFunction = indexFileFunction.get();
                scriptIndexFileFunction.call(ctxt, bprog.getGlobalScope(),
                        scriptIndexFileFunction, new Object[]{runs, scriptFile});
            }
        }
    }

    /**
     * Maps a scenario to its events with runtime values evaluated, using a new manager for each
     * scenario set as the current one in soft mode. Events are actuated and then evaluated one by
     * one, in scenario order.
     */
    private List<BEvent> evaluateRtvs(Scenario run, BProgram bprog, Context ctx) {
        RuntimeValuesManager rtvMgr = new RuntimeValuesManager(ctx, bprog);
        RuntimeValuesManager.setCurrent(rtvMgr);
        RuntimeValuesManager.getCurrent().setSoftMode(true);
        RuntimeValuesActuator rtvAct = new RuntimeValuesActuator();

        // Output keeps one evaluated event per input event, in the same order.
        List<BEvent> out = new ArrayList<>(run.getSize());

        for (BEvent e : run.getEvents()) {
            rtvAct.actuate(bprog, e);
            out.add(rtvMgr.evaluate(e));
        }

        return out;
    }

    /**
     * Verify if the user can write to the given output file, according to both the overwrite flag and the file's
     * existence.
     *
     * @param overwriteFile The overwrite flag that indicates if the user wants to overwrite the
     * file contents
     * @param out The output file
     * @param overwriteMessage The message that will be printed in case the user decided to overwrite the file
     */
    private static void validateOverwriteFile(boolean overwriteFile, Path out, String overwriteMessage) {
        // An existing file without --overwrite stops the run before anything is written to it.
        if (Files.exists(out) && !overwriteFile) {
            Main.log.error(String.format(
                    "File '%s' already exists. Please delete this file or run provengo again using the --overwrite flag.",
                    out.normalize().toAbsolutePath()));
            Main.halt(ExitCode.BadRequest);
        }
        if (Files.exists(out) && overwriteFile) {
            if (overwriteMessage != null) {
                Main.log.fine(overwriteMessage);
            }
            // Truncates the existing file to zero length so the new script replaces its content.
            try {
                (new FileWriter(out.toFile(), false)).close();
            } catch (IOException e) {
                Main.log.error(String.format(
                        "Fail to write script to file: '%s'",
                        out.normalize().toAbsolutePath()));
                Main.halt(ExitCode.ExecutionError);
            }
        }
    }

    /**
     * Returns the template string to be used for forming file names. It
     * supplies the file name with enough padded zeroes to sort correctly in a
     * directory listing.
     *
     * @param fileCount The number of files to match
     * @return A template string for forming file names "%04d", and the appropriate number of digits,
     * for example.
     */
    private String makeFilenameTemplate(int fileCount) {
        // Digits needed to write fileCount, so names sort correctly in a listing: 100 runs gives
        // ceil(log10(101)) = 3, "test_%03d.js" for a "js" suffix, test_001 to test_100; 9 runs
        // gives 1 digit; no runs falls back to 4.
        int digitCount = fileCount > 0 ? (int) Math.ceil(Math.log10(fileCount + 1)) : 4;
        return "test_%0" + digitCount + "d." + suffix;
    }
}
