package torrotro.runmodes;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import torrotro.ExitCode;
import torrotro.Main;

/**
 * Like {@link ScriptBuilder}, but writes lines directly to a file to save memory.
 * <code>anOutput</code> is the file to write the script to.
 */
public class SingleScriptBuilder implements Closeable {
    private final Path projectPath;
    /**
     * The number of the script.
     */
    private int scriptNumber;

    private final BufferedWriter writer;

    /**
     * Constructor
     *
     * @param anOutput     The path of the file to write the entire script to.
     * @param aProjectPath The root project path
     */
    public SingleScriptBuilder(Path anOutput, Path aProjectPath) throws IOException {
        // An existing file is emptied, so earlier content is never kept.
        this.writer = Files.newBufferedWriter(anOutput, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        this.projectPath = aProjectPath;
    }


    public int getScriptNumber() {
        return scriptNumber;
    }

    public void updateScriptNumber(int scriptNumber) {
        this.scriptNumber = scriptNumber;
    }

    /**
     * Adds the given line of script to the writer stream to be written to a file.
     *
     * @param aLine The line to add. A newline character is added after it.
     * @return this (for chaining)
     */
    public SingleScriptBuilder append(CharSequence aLine) {
        return append(aLine, true);
    }

    /**
     * Adds the given line of script to the writer stream to be written to a file.
     *
     * @param aLine   The line to add.
     * @param newLine whether to add a newline at the end of the line.
     * @return this (for chaining)
     */
    public SingleScriptBuilder append(CharSequence aLine, boolean newLine) {
        try {
            // Lines are buffered, so they may not reach the file until close.
            this.writer.append(aLine);
            if (newLine) {
                this.writer.append("\n");
            }
        } catch (IOException e) {
            Main.log.error("fail to write line: " + aLine);
            Main.log.logError(e);
            // Any write failure halts with IOError instead of throwing.
            Main.halt(ExitCode.IOError);
        }

        return this;
    }


    /**
     * Adds all the lines from the given file. A relative path is resolved
     * against the project path of this builder.
     *
     * @param path The file to append lines from.
     */
    public void include(CharSequence path) {
        Path p = Paths.get(path.toString());

        // A relative path is resolved against projectPath.
        if (!p.isAbsolute()) {
            p = projectPath.resolve(p);
        }

        if (!Files.exists(p)) {
            Main.log.error("Included file not found: " + p);
            Main.halt(ExitCode.ModelIntegrity);
        }

        try {
            // Included lines pass through append, each ending with a newline.
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from " + p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing flushes buffered lines. Without it the file may stay incomplete.
        this.writer.close();
    }
}
