/*
 * Turns a command line into a behavioral-programming event that can run itself as an external
 * process pipeline. execute() first replaces runtime values in each argument and writes the
 * results back into the event's own command array. getSplittedCommands() then splits the arguments
 * on "|" and getProcess() starts the pieces as one pipeline in the project directory. The last
 * process's merged output goes both to a temp file and to the fine-level log. The exit code is
 * checked against the expected list, and the outcome comes back as an ActuationSummary with the
 * output file attached.
 */
package torrotro.libraries.cli.events;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.output.TeeOutputStream;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.util.StreamConnector;
import torrotro.util.StringUtils;

public class CLIEvent extends BEvent {

    private String[] command;
    private final String executionPath;
    private List<Double> expectedReturnCodes;
    private int waitForInMillis;

    /**
     * Passes an empty name to BEvent and sets only the execution path; command, expected codes and
     * timeout keep their defaults (null, null, 0) until the setters are called.
     */
    @SuppressWarnings("unused")
    private CLIEvent() {
        super("");
        executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
    }

    /**
     * The working directory is fixed when the event is built: the run options' project path,
     * normalized and made absolute.
     */
    public CLIEvent(String[] command, List<Double> expectedReturnCodes, int waitForInMillis) {
        this.command = command;
        this.executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
        this.expectedReturnCodes = expectedReturnCodes;
        this.waitForInMillis = waitForInMillis;
    }

    @Override
    public String getName() {
        // Arguments are joined with single spaces, so {"ls", "|", "wc"} gives "CLIEvent(ls | wc)".
        return String.format("CLIEvent(%s)", String.join(" ", command));
    }

    public ActuationSummary execute() {
        LoggerArtifact outputArtifact = null;
        String remarks;
        try {
            // The log shows the command before evaluation. The stream below writes into the same
            // command array, because its list has exactly the array's length, so after this call
            // the event's name, equality and hash use the evaluated arguments.
            Main.log.fine("Executing command: " + String.join(" ", command));
            // Evaluate runtime values in each command part, writing the results back into the command array
            Arrays
                    .stream(command)
                    .map(command -> RuntimeValuesManager.getCurrent().evaluateRtvToString(command))
                    .collect(Collectors.toList())
                    .toArray(command);

            // The artifact is created only after getProcess returns. If starting or waiting fails,
            // outputArtifact is still null when the catch block adds it.
            Path fileOutput = Files.createTempFile("cliOutput", ".txt");
            Process process = getProcess(fileOutput);
            outputArtifact = new LoggerArtifact("Cli Output", fileOutput, "text/plain");

            Main.log.fine("Exit value: " + process.exitValue());
            remarks = "expected: " + getReturnValue() + ", actual: " + process.exitValue();
            // Expected codes are Doubles, so the exit code is widened before the lookup: with
            // expected [0.0, 1.0], exit code 1 becomes 1.0 and counts as success.
            if (!expectedReturnCodes.contains((double) process.exitValue())) {
                ActuationSummary error = ActuationSummary.error(new RuntimeException(String.format("A CLI call returned the unexpected response code %d.", process.exitValue())));
                error.add(outputArtifact);
                error.setRemarks(remarks);
                return error;
            }
        } catch (Exception e) {
            // Every failure lands here, including the TimeoutException from getProcess, and no
            // remarks are set on this summary.
            ActuationSummary error = ActuationSummary.error(e);
            error.add(outputArtifact);
            return error;
        }
        ActuationSummary result = ActuationSummary.ok();
        result.add(outputArtifact);
        result.setRemarks(remarks);
        return result;
    }

    /**
     * A single expected code is printed as a plain integer ("0"). Several codes are turned into
     * integers and formatted by StringUtils.listToString.
     */
    private String getReturnValue() {
        if (expectedReturnCodes.size() == 1)
            return String.valueOf(expectedReturnCodes.get(0).intValue());
        else {
            List<Integer> listOfExpectedReturnCodes = expectedReturnCodes.stream().map(Double::intValue).collect(Collectors.toList());
            return StringUtils.listToString(listOfExpectedReturnCodes);
        }
    }

    /**
     * Builds one ProcessBuilder per pipeline segment, each with stderr merged into stdout and the
     * project directory as its working directory. startPipeline feeds each process's output into
     * the next one's input, so only the last process's output is captured.
     */
    private Process getProcess(Path fileOutput) throws IOException, InterruptedException, TimeoutException {
        List<List<String>> pipelineCommands = getSplittedCommands();

        List<ProcessBuilder> builders = pipelineCommands.stream()
                .map((List<String> cmd) -> new ProcessBuilder(cmd.toArray(new String[0])).redirectErrorStream(true).directory(new File(executionPath)))
                .collect(Collectors.toList());

        List<Process> processes = ProcessBuilder.startPipeline(builders);
        Process lastProcess = processes.get(processes.size() - 1);

        InputStream processStdOut = lastProcess.getInputStream();

        FileOutputStream fileOutputStream = new FileOutputStream(fileOutput.toFile());
        OutputStream loggingOut = new TeeOutputStream(fileOutputStream, Main.log.asStream(AdaptiveOut.Level.Fine));

        // The connector copies the last process's output into the tee. await is called only after
        // the process has ended in time, so copying can finish before the exit code is read and
        // the file is used as an artifact.
        StreamConnector streamConnector = new StreamConnector(processStdOut, loggingOut);
        streamConnector.start();
        if (lastProcess.waitFor(waitForInMillis, TimeUnit.MILLISECONDS)) {
            streamConnector.await();
        } else {
            // On timeout every process in the pipeline is killed, not just the last one, and the
            // exception names both the limit and the command.
            processes.forEach(Process::destroyForcibly);
            throw new TimeoutException("The command did not end within " + waitForInMillis + " ms: " + String.join(" ", command));
        }

        return lastProcess;
    }

    /**
     * "|" must be its own array element to split. {"cat", "f", "|", "grep", "x"} gives [[cat, f],
     * [grep, x]]. A leading or trailing "|" produces an empty segment, and an empty command gives
     * one empty list.
     */
    private List<List<String>> getSplittedCommands() {
        List<List<String>> pipelineCommands = new ArrayList<>();
        List<String> singleCommand = new ArrayList<>();
        for (String cm : command)
            if (cm.equals("|")) {
                pipelineCommands.add(singleCommand);
                singleCommand = new ArrayList<>();
            } else singleCommand.add(cm);

        pipelineCommands.add(singleCommand);
        return pipelineCommands;
    }

    public String[] getCommand() {
        return command;
    }

    public void setCommand(String[] command) {
        this.command = command;
    }

    public List<Double> getExpectedReturnCodes() {
        return expectedReturnCodes;
    }

    public void setExpectedReturnCodes(List<Double> expectedReturnCodes) {
        this.expectedReturnCodes = expectedReturnCodes;
    }

    public int getWaitForInMillis() {
        return waitForInMillis;
    }

    public void setWaitForInMillis(int waitForInMillis) {
        this.waitForInMillis = waitForInMillis;
    }

    /**
     * Only the command and the timeout feed the hash. The expected codes are left out, which still
     * agrees with equals, because equals also compares them.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Arrays.deepHashCode(this.command);
        hash = 59 * hash + this.waitForInMillis;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CLIEvent other = (CLIEvent) obj;
        if (waitForInMillis != other.waitForInMillis)
            return false;
        if (!Arrays.deepEquals(this.command, other.command))
            return false;
        // The expected-code lists are compared with the BPjs script-aware equality, not with
        // List.equals.
        return ScriptableUtils.jsEquals(expectedReturnCodes, other.expectedReturnCodes);
    }
}
