package torrotro.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import torrotro.Main;

public class EnvironmentUtils {

    /** The Graphviz {@code dot} program, if it is on the PATH. */
    public static Optional<Path> getGraphvizPath() {
        String pathVar = System.getenv("PATH");
        if (pathVar == null) return Optional.empty();
        String[] names = System.getProperty("os.name").toLowerCase().contains("win")
                ? new String[]{"dot.exe"} : new String[]{"dot"};
        return Arrays.stream(pathVar.split(File.pathSeparator))
                .flatMap(dir -> Arrays.stream(names).map(n -> Path.of(dir, n)))
                .filter(Files::isExecutable)
                .findFirst();
    }

    /**
     * Opens a file with the given viewer program or, if none, with the desktop's default.
     * Where neither is possible, only says so.
     */
    public static void openFile(Path file, String viewer) {
        try {
            if (viewer != null) {
                new ProcessBuilder(viewer, file.toAbsolutePath().toString()).start();
            } else if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file.toFile());
            } else {
                Main.log.info("Cannot open " + file.toAbsolutePath() + " here: open it yourself.");
            }
        } catch (IOException | UnsupportedOperationException ex) {
            Main.log.warn("Cannot open " + file.toAbsolutePath() + ": " + ex.getMessage());
        }
    }
}
