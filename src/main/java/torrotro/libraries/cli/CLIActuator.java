/*
 * Runs the command-line steps that CLI library events ask for, where the event data gives the
 * command, a timeout in milliseconds, an optional working directory, environment variables and a
 * callback. actuate reads these fields. getProcessObject runs the command as a pipeline and copies
 * the last stage's merged output both to a temp file and to the fine log. A CliOutputObject wraps
 * the exit code and a reader over that file and is passed to the JavaScript callback, whose return
 * value decides the summary. Exceptions become an error summary that carries any captured output
 * file as its artifact.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.output.TeeOutputStream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.RunOptions;
import torrotro.libraries.PvgJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.util.StreamConnector;
import torrotro.util.StringUtils;

public class CLIActuator implements Actuator {
    /**
     * Supplies the project path used as the working directory when the event gives none.
     */
    private final RunOptions runOptions;

    public CLIActuator(RunOptions runOptions) {
        this.runOptions = runOptions;
    }


    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) throws StopActuationException {
        // Stays empty for non-CLI events, and also when the event has no callback and nothing
        // failed.
        Optional<ActuationSummary> result = Optional.empty();

        if (CLILibrary.isCliEvent(event)) {
            // Declared outside the try so the catch block can attach whatever output was captured;
            // it is still null if the failure came before the command finished.
            LoggerArtifact outputArtifact = null;
            Optional<String> workingDirOptional = Optional.empty();
            try {
                NativeObject data = (NativeObject) event.getData();
                String command = getCommand(data);
                // The cast expects a Double, and any fraction is truncated, so 1500.9 becomes 1500
                // ms.
                int waitForInMilliseconds = ((Double) data.get("waitForInMilliseconds")).intValue();
                workingDirOptional = data.containsKey("workingDir")
                        ? Optional.of(data.get("workingDir").toString())
                        : Optional.empty();
                Path workingDir = workingDirOptional.map(Path::of).orElse(runOptions.getProjectPath());
                Optional<Object> environmentVariablesOptional = data.containsKey("environmentVariables")
                        ? Optional.of(data.get("environmentVariables"))
                        : Optional.empty();

                // Only a JS object is copied key by key, and any other value gives an empty map;
                // the values are turned into strings later, when they are put into each process
                // environment.
                Map<String, Object> environmentVariables = environmentVariablesOptional.map(envs -> {
                            Map<String, Object> variables = new HashMap<>();
                            if (envs instanceof NativeObject) {
                                NativeObject nativeObject = (NativeObject) envs;
                                nativeObject.forEach((key, value) -> variables.put(String.valueOf(key), value));
                            }
                            return variables;
                        }
                ).orElse(Map.of());

                Main.log.fine("Executing command: " + command);
                // Each actuation writes to a fresh temp file, which is attached as the artifact
                // afterwards.
                Path fileOutput = Files.createTempFile("cliOutput", ".txt");

                CliOutputObject cliOutputObject = getProcessObject(fileOutput, command, waitForInMilliseconds, workingDir, environmentVariables);
                // The artifact is created only after the command finished, so a timeout leaves
                // outputArtifact null.
                outputArtifact = new LoggerArtifact("Cli Output", fileOutput, "text/plain");

                Main.log.fine("Exit value: " + cliOutputObject.getExitCode());

                Object callback = data.get("callback");

                if (callback != null) {
                    NativeFunction callbackFunction = (NativeFunction) callback;
                    // The callback runs in a fresh scope that exposes pvg and chains to the
                    // callback's own scope, so it still sees its closure variables while its
                    // parent is swapped in for the call.
                    Scriptable scope = Actuator.getNewScope(bp);
                    scope.put("pvg", scope, new PvgJsProxy());
                    Scriptable callbackScope = callbackFunction.getParentScope();
                    scope.setParentScope(callbackScope);
                    callbackFunction.setParentScope(scope);

                    Object callbackValue;
                    try {
                        callbackValue = callbackFunction.call(Context.getCurrentContext(), scope, callbackFunction, new Object[]{cliOutputObject});
                    } finally {
                        // Restoring the parent in finally keeps the callback's own scope chain
                        // intact even when it throws.
                        callbackFunction.setParentScope(callbackScope);
                    }

                    // No return value gives ok, true gives success, false gives a failure, and any
                    // other value, such as a string or a number, also gives ok.
                    if (callbackValue == null) {
                        ActuationSummary okResult = ActuationSummary.ok();
                        okResult.add(outputArtifact);
                        result = Optional.of(okResult);
                    } else if (callbackValue instanceof Boolean) {
                        if ((boolean) callbackValue) {
                            ActuationSummary successResult = ActuationSummary.success();
                            successResult.add(outputArtifact);
                            result = Optional.of(successResult);
                        } else {
                            ActuationSummary fail = ActuationSummary.fail("Commandline validation callback returned false.");
                            fail.add(outputArtifact);
                            result = Optional.of(fail);
                        }
                    } else {
                        ActuationSummary okResult = ActuationSummary.ok();
                        okResult.add(outputArtifact);
                        result = Optional.of(okResult);
                    }
                }
                // Closes the reader over the output file once the callback has had its chance to
                // read it.
                cliOutputObject.close();
            } catch (Exception e) {
                // Gets the exception and any captured output before the generic error summary is
                // built.
                Actuator.handlePvgStopActuation(e, outputArtifact);
                ActuationSummary error = ActuationSummary.error(e);
                error.add(outputArtifact);
                result = Optional.of(error);
            }

            // The working directory remark is added only when a directory was given explicitly.
            if (workingDirOptional.isPresent() && result.isPresent()) {
                result.get().setRemarks("working directory: " + workingDirOptional.get());
            }
        }

        return result;
    }

    private static String getCommand(NativeObject data) {
        Object commandObject = data.get("command");
        // Any CharSequence, such as a JavaScript string value, is accepted, while other types such
        // as numbers are rejected.
        if (commandObject instanceof CharSequence) {
            CharSequence command = (CharSequence) commandObject;
            return String.valueOf(command);
        }
        throw new IllegalArgumentException("Command should be string");
    }

    @Override
    public void clean() {
        //Not used
    }

    private CliOutputObject getProcessObject(Path fileOutput, String command, int waitForInMillis, Path workingDirectory, Map<String, Object> environmentVariables) throws IOException, InterruptedException, StopActuationException, TimeoutException {
        // Every '|' starts a new pipeline stage, so "ls -l | grep x" gives two processes, and each
        // stage is split into tokens separately.
        String[] pipelineCommands = command.split("\\|");
        List<ProcessBuilder> builders = new LinkedList<>();
        for (String cmd : pipelineCommands) {
            String[] splitString = StringUtils.splitCommandToTokens(cmd);
            // stderr is merged into stdout for every stage, so errors travel down the pipe and,
            // from the last stage, into the captured output.
            ProcessBuilder processBuilder = new ProcessBuilder(splitString).redirectErrorStream(true).directory(workingDirectory.toFile());
            Map<String, String> environment = processBuilder.environment();
            environmentVariables.forEach((key, value) -> environment.put(key, String.valueOf(value)));
            builders.add(processBuilder);
        }
        // startPipeline connects each process's stdout to the next one's stdin.
        List<Process> processes = ProcessBuilder.startPipeline(builders);
        Process lastProcess = processes.get(processes.size() - 1);
        // Only the last process's output is read, because the earlier stages feed into the next
        // stage.
        InputStream processStdOut = lastProcess.getInputStream();
        FileOutputStream fileOutputStream = new FileOutputStream(fileOutput.toFile());
        // Each byte is written both to the temp file and to the fine-level log.
        OutputStream loggingOut = new TeeOutputStream(fileOutputStream, Main.log.asStream(AdaptiveOut.Level.Fine));
        StreamConnector streamConnector = new StreamConnector(processStdOut, loggingOut);

        streamConnector.start();

        // Only the last process is waited on, and after it ends the connector is awaited so the
        // file is complete before the stream is closed and the file is read.
        if (lastProcess.waitFor(waitForInMillis, TimeUnit.MILLISECONDS)) {
            streamConnector.await();
            fileOutputStream.close();
        } else {
            // On timeout every stage is killed and a TimeoutException reports the limit and the
            // command.
            processes.forEach(Process::destroyForcibly);
            throw new TimeoutException("The command did not end within " + waitForInMillis + " ms: " + command);
        }

        // The exit code comes from the last process only.
        return new CliOutputObject(lastProcess, fileOutput);
    }

    /**
     * Handed to the JS callback as the command result. nextLine, nextLines and hasNextLine share
     * one reader, so nextLines returns only what earlier nextLine calls left unread.
     */
    public static class CliOutputObject implements Closeable {
        private final int exitCode;

        private final BufferedReader reader;

        public CliOutputObject(Process process, Path path) throws StopActuationException {
            // exitValue needs the process to have ended, which getProcessObject makes sure of
            // before it builds this object.
            exitCode = process.exitValue();
            try {
                this.reader = new BufferedReader(new FileReader(path.toFile()));
            } catch (FileNotFoundException e) {
                Main.log.error("Fail read cli output from file: " + path.toAbsolutePath().normalize());
                ActuationSummary summary = ActuationSummary.error(e);
                // A missing output file stops actuation with an error summary.
                throw new StopActuationException(summary);
            }
        }

        public int getExitCode() {
            return exitCode;
        }

        public String nextLines() {
            if (reader == null) {
                return null;
            }
            // Joins the remaining lines with \n without a trailing line break, so an empty file
            // gives an empty string.
            return this.reader.lines().collect(Collectors.joining("\n"));
        }

        public String nextLine() {
            try {
                // Returns null at end of file, or after logging a read error.
                return reader.readLine();
            } catch (IOException e) {
                Main.log.warn("Error while reading line because: " + e.getMessage()).logError(e);
                return null;
            }
        }

        public boolean hasNextLine() {
            try {
                // ready() is used as the has-more test, reporting whether unread data remains in
                // the buffer or the file.
                return reader.ready();
            } catch (IOException e) {
                Main.log.warn("Error while verifying there is more line because: " + e.getMessage()).logError(e);
                return false;
            }
        }

        @Override
        public void close() throws IOException {
            this.reader.close();
        }
    }
}
