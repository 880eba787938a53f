package torrotro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: makes projects and runs the program on them, in a child JVM, as a user would.
 */
public final class TestProjects {

	public record Result(int exitCode, String output) {
	}

	private TestProjects() {
	}

	/** A new project: config/provengo.yml ("version: 1") plus the given files (relative path to content). */
	public static Path create(Map<String, String> files) throws IOException {
		Path dir = Files.createTempDirectory("torrotro-test").resolve("project");
		write(dir.resolve("config/provengo.yml"), "version: 1\n");
		for (var file : files.entrySet()) {
			write(dir.resolve(file.getKey()), file.getValue());
		}
		return dir;
	}

	public static Result run(Path workDir, String... args) throws IOException, InterruptedException {
		return runWithInput(workDir, "", args);
	}

	/** Runs torrotro.Main with the given arguments and standard input. */
	public static Result runWithInput(Path workDir, String stdin, String... args) throws IOException, InterruptedException {
		return run(workDir, List.of(), stdin, args);
	}

	/** Runs torrotro.Main with the given JVM options (e.g. -Dkey=value), arguments and standard input. */
	public static Result run(Path workDir, List<String> jvmOptions, String stdin, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "torrotro.Main"));
		command.addAll(List.of(args));
		Path outFile = Files.createTempFile("torrotro-test", ".out");
		Process process = new ProcessBuilder(command).directory(workDir.toFile())
				.redirectErrorStream(true).redirectOutput(outFile.toFile()).start();
		process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new AssertionError("Timed out: " + command + "\n" + Files.readString(outFile));
		}
		return new Result(process.exitValue(), Files.readString(outFile));
	}

	private static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}
}
