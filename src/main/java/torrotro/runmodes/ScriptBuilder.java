package torrotro.runmodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import torrotro.ExitCode;
import torrotro.Main;

/**
 * A helper class for collecting script lines in an internal buffer,
 * while handling newlines.
 */
public class ScriptBuilder {
    /**
     * Header lines from prepend always precede body lines in lines(), whatever the call order.
     */
    private final List<String> headerLines = new ArrayList<>();
    private final List<String> body = new ArrayList<>();

    /**
     * The name of the script.
     */
    private String name;

    /**
     * The number of the script.
     */
    private final int scriptNumber;


    // The project path is used when running an 'include' directive.
    // Included files will be read relative to this path
    private final Path projectPath;


    /**
     * Constructor
     *
     * @param name A string to use as the name of the script.
     * @param scriptNumber The number of the script.
     * @param projectPath The path relative files are included from.
     */
    public ScriptBuilder(String name, int scriptNumber, Path projectPath) {
        this.name = name;
        this.scriptNumber = scriptNumber;
        this.projectPath = projectPath;
    }

    /**
     * Adds the given line of script to this builder's internal list
     * of lines.
     *
     * @param aLine The line to add. A newline character is added after it.
     * @return this (for chaining)
     */
    public ScriptBuilder append(CharSequence aLine) {
        return append(aLine, true);
    }

    /**
     * Adds the given line of script to this builder's internal list
     * of lines.
     *
     * @param aLine The line to add.
     * @param newLine whether to add a newline at the end of the line.
     *
     * @return this (for chaining)
     */
    public ScriptBuilder append(CharSequence aLine, boolean newLine) {
        String line = (newLine) ? aLine+"\n" : aLine.toString();
        body.add(line);
        return this;
    }

    public ScriptBuilder prepend(CharSequence aLine) {
        // Unlike append, no newline is added. Prepended lines keep their call order.
        headerLines.add(aLine.toString());
        return this;
    }

    public List<String> lines() {
        // Returns a new list, so changes to it do not affect the builder.
        ArrayList<String> retVal = new ArrayList<>(headerLines.size() + body.size());
        retVal.addAll(headerLines);
        retVal.addAll(body);
        return retVal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScriptNumber() {
        return scriptNumber;
    }

    /**
     * Adds all the lines from the given file. A relative path is resolved
     * against the project path of this builder.
     *
     * @param path The file to append lines from.
     */
    public void include(CharSequence path)  {
        Path p = Paths.get(path.toString());

        // A relative path is resolved against projectPath. An absolute path is used as is.
        if (!p.isAbsolute()) {
            p = projectPath.resolve(p);
        }

        if (!Files.exists(p)) {
            Main.log.error("Included file not found: "+p);
            // A missing include halts with ModelIntegrity, while a read failure halts with
            // IOError.
            Main.halt(ExitCode.ModelIntegrity);
        }

        try {
            // The whole file is read into memory, and each line is appended with a newline in
            // place of its original terminator.
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from " + p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }
}
