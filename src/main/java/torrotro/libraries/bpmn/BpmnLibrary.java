/*
 * Turns each .bpmn file in the project's BPMN source folder into generated JavaScript that the
 * program builder loads as string build stages. detectAndLoad finds the folder and reads the
 * auto-start setting, then hands both to getBuildStages. getBuildStages lists the folder, converts
 * every regular .bpmn file through loadBpmnFile, and puts a stage that summons the bpmn library in
 * front. loadBpmnFile parses the XML with the Activiti converter, takes a fresh JS variable name
 * from a shared static counter, and lets BpmnCompiler append the process code. The library
 * supplies no actuator, and its preprocessing and reset hooks do nothing.
 */
package torrotro.libraries.bpmn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.util.io.InputStreamSource;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.JsUtils;

public class BpmnLibrary implements TorrotroLibrary {

    public static final String BPMN_LIB = "bpmn";
    private static final BpmnLibrary INSTANCE = new BpmnLibrary();
    /**
     * Shared by all loads: each loaded file takes the next value, so the first file gets bpmn1 and
     * the second bpmn2, and reset() leaves it as it is.
     */
    private static int counter = 1;

    public static BpmnLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return BPMN_LIB;
    }

    @Override
    public String getAssociatePhrase() {
        return "Bpmn.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/bpmn.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        //Not used
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.empty();
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        Path bpmnPath = runOptions.getLocation(RunOptions.ProjectLocation.BpmnSourceFiles);

        // A project without the BPMN folder contributes no stages.
        if (!Files.exists(bpmnPath)){
            return List.of();
        }

        List<String> autoStartGraphs = getAutoStartGraphs(runOptions);

        return getBuildStages(bpmnPath, autoStartGraphs);
    }

    protected List<TorrotroBProgramBuilder.BuildStage> getBuildStages(Path bpmnPath, List<String> autoStartGraphs) {
        // Files.list is not recursive, so only .bpmn files directly inside the folder are loaded;
        // try-with-resources closes the directory stream.
        try (Stream<Path> dirFiles = Files.list(bpmnPath)) {
            List<TorrotroBProgramBuilder.BuildStage> bpmnBuildStage = dirFiles
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".bpmn"))
                    .filter(Files::isRegularFile)
                    .map(filePath -> {
                        try {
                            // Auto-start entries are full file names compared case-insensitively,
                            // so a setting of "Order.BPMN" matches the file order.bpmn.
                            boolean autoStart =  autoStartGraphs.stream().anyMatch(k -> k.equalsIgnoreCase(filePath.getFileName().toString()));
                            String compiledBpmnCode = loadBpmnFile(filePath, autoStart);

                            return new TorrotroBProgramBuilder.StringStage("generated bpmn source", compiledBpmnCode);
                        } catch (Throwable e) {
                            // Any failure, including one from the parser, is wrapped unchecked so
                            // that it can leave the stream lambda.
                            throw new RuntimeException("While loading BPMN file: " + e.getMessage(), e);
                        }
                    }).collect(Collectors.toList());

            // The summon directive is added only when at least one file was found, and it goes
            // first so the library is requested before the generated code that calls Bpmn(...).
            if (!bpmnBuildStage.isEmpty()) {
                bpmnBuildStage.add(0, new TorrotroBProgramBuilder.StringStage("add bpmn library", "/* @Provengo summon bpmn */"));
            }

            return bpmnBuildStage;
        } catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    private List<String> getAutoStartGraphs(RunOptions runOptions) {
        // Read as Object because the setting may be a single name or a list of names.
        Optional<Object> autoStart = runOptions.getOptional(Config.Keys.BPMN_AUTO_START, Object.class);

        if (autoStart.isPresent()){
            if (autoStart.get() instanceof String){
                return List.of((String) autoStart.get());
            } else if (autoStart.get() instanceof List){
                return (List<String>) autoStart.get();
            } else {
                Main.log.error(Config.Keys.BPMN_AUTO_START.getLabel() + " should be a list of names, or a single name. please update " + Config.Keys.BPMN_AUTO_START.getLabel() + " on conf/provengo.ml file.");
                Main.halt(ExitCode.ModelIntegrity);
            }
        }

        // With no setting, no graph starts on its own.
        return new ArrayList<>();
    }


    private String loadBpmnFile(Path path, boolean activateGraph) {
        // An empty file yields an empty stage without being parsed and without using a counter
        // value.
        if (path.toFile().length() == 0){
            return "";
        }

        String fileName = path.getFileName().toString();
        // files are matched case-insensitively, so the extension may be in any case
        String graphName = fileName.substring(0, fileName.toLowerCase().indexOf(".bpmn"));
        // Post-increment: the name uses the current value, then the counter advances.
        String graphJsVariableName = "bpmn" + counter++;
        // The generated code starts with a declaration such as const bpmn1 = Bpmn(...), with the
        // graph name passed as a quoted JS string.
        StringBuilder generatedCode = new StringBuilder("const ").append(graphJsVariableName).append(" = Bpmn(").append(JsUtils.quotedJsString(graphName)).append(");\n");

        List<org.activiti.bpmn.model.Process> processes = readBpmnFile(path);

        BpmnCompiler compiler = new BpmnCompiler();

        compiler.compileProcesses(graphJsVariableName, processes, generatedCode);

        // Only auto-start graphs get a doStart() call, and it comes after all their processes are
        // compiled.
        if (activateGraph){
            generatedCode.append("\n").append(graphJsVariableName).append(".doStart();\n");
        }

        generatedCode.append(graphJsVariableName).append(" = undefined;\n");

        return generatedCode.toString();
    }

    private List<org.activiti.bpmn.model.Process> readBpmnFile(Path path) {
        try (InputStream initialStream = Files.newInputStream(path)) {
            BpmnXMLConverter converter = new BpmnXMLConverter();
            // Every process in the file is returned, so a file holding several processes compiles
            // all of them under one graph variable.
            BpmnModel bpmnModel = converter.convertToBpmnModel(new InputStreamSource(initialStream), false, false);

            return bpmnModel.getProcesses();
        } catch (IOException e) {
            // On a read error the absolute, normalized path is logged and the run is halted with
            // ExitCode.IOError.
            Main.log.error("Error reading bpmn file " + path.toAbsolutePath().normalize()).logError(e);
            Main.halt(ExitCode.IOError);
            return List.of();
        }
    }

    @Override
    public void reset() {
        //Not used
    }
}
