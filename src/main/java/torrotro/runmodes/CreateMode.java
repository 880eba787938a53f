/*
 * Scaffolds a new project folder from FreeMarker templates. go settles the project name and the
 * .gitignore and AI-file choices, prompting on standard input unless batch mode is on, then
 * creates the folder tree and renders each file through generateFtlPage. createFolder treats any
 * existing folder as an error, which fixes the order of steps: each folder must be created exactly
 * once and before anything is written into it. The timestamp field is set at the start of go and
 * read when the README is rendered.
 */
package torrotro.runmodes;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.ResourceUtils;

public class CreateMode implements RunMode {

	/**
	 * Every template name used below is looked up in this configuration, built for
	 * templates/create.
	 */
	private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("templates/create");
	private final Charset charset = StandardCharsets.UTF_8;
	/**
	 * Set by go before any file is written and rendered as the README date.
	 */
	private String timestamp;
	/**
	 * One scanner over System.in is shared by all prompts so their lines are read in sequence.
	 */
	private final Scanner scanner = new Scanner(System.in);

	@Override
	public void go(RunOptions options) throws TorrotroException {
		timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
		Path destination = options.getProjectPath();
		String userName = System.getProperty("user.name");
		boolean batchMode = options.get(Config.Keys.BATCH_MODE, boolean.class);
		// In batch mode the project is named after the last segment of the project path, and both
		// optional file sets are created.
		String projectName = destination.getFileName().toString();
		boolean createGitIgnore = true;
		boolean createAIFiles = true;
		if (!batchMode) {
			projectName = getProjectName(destination);
			createGitIgnore = promptCreateGitIgnore();
			createAIFiles = promptCreateAIFiles();
		}
		// Only when the project path was left at its default is a subfolder named after the
		// project added, e.g. default path /work and name demo give /work/demo; an explicit path
		// is used as the project folder itself.
		if (options.isDefaultValue(Config.Keys.PROJECT_PATH)) {
			destination = destination.resolve(projectName);
		}
		createFolder(destination);
		Main.log.info("Project folder: " + destination.toAbsolutePath());
		createReadMeFile(destination, projectName, userName, createAIFiles);
		if (createGitIgnore) {
			createGitIgnoreFile(destination);
		}
		// config must be created here, before createAIFiles creates config/ai, since otherwise
		// createFolder would find config already existing.
		createConfigFolder(destination);
		if (createAIFiles) {
			createAIFiles(destination);
		}
		createSpecFolder(destination);
		createMetaSpecSpecFolder(destination);
		createFolder(destination.resolve("lib"));
		createDataFolder(destination);
	}

	/**
	 * Asks until the answer is y, yes, n, no or blank, ignoring case and surrounding spaces; blank
	 * counts as yes, so pressing Enter accepts the [Y/n] default.
	 */
	private boolean promptCreateGitIgnore() {
		System.out.print("Create .gitignore file? [Y/n] ");
		String createGitIgnore = scanner.nextLine();
		while (!validBoolean(createGitIgnore)) {
			System.out.println("Create .gitignore file? please write y/yes for yes or n/no for no.");
			createGitIgnore = scanner.nextLine();
		}
		createGitIgnore = createGitIgnore.trim();
		return Stream.of("yes", "y", "").anyMatch(createGitIgnore::equalsIgnoreCase);
	}

	/**
	 * Same answer rules as promptCreateGitIgnore: " NO " is accepted and gives false, an empty
	 * line gives true.
	 */
	private boolean promptCreateAIFiles() {
		System.out.print("Create assistance files for AI code completion? [Y/n] ");
		String createAIFiles = scanner.nextLine();
		while (!validBoolean(createAIFiles)) {
			System.out.println("Create assistance files for AI code completion? please write y/yes for yes or n/no for no.");
			createAIFiles = scanner.nextLine();
		}
		createAIFiles = createAIFiles.trim();
		return Stream.of("yes", "y", "").anyMatch(createAIFiles::equalsIgnoreCase);
	}

	/**
	 * Reads a name until validProjectName accepts it; an empty line falls back to the
	 * destination's last path segment, e.g. a destination ending in demo yields demo.
	 */
	private String getProjectName(Path destination) {
		System.out.printf("Please type Project Name[%s]:", destination.getFileName());
		String projectName = scanner.nextLine();
		while (!validProjectName(projectName)) {
			System.out.println("Project name can contain a-z, A-Z,0-9, -, _ and spaces only, Please insert Project name again");
			projectName = scanner.nextLine();
		}
		if (projectName.equals("")) {
			projectName = destination.getFileName().toString();
			System.out.println("Project name will be: " + projectName);
		}
		return projectName;
	}

	/**
	 * An existing folder is logged as an error and Main.halt is called with BadRequest; otherwise
	 * the folder and any missing parents are created. IO failures become a TorrotroException
	 * naming the path.
	 */
	private static void createFolder(Path destination) throws TorrotroException {
		try {
			if (Files.exists(destination)) {
				Main.log.error(destination.toAbsolutePath().normalize() +
						" Folder already exist. delete the existing folder or create new project with new name.");
				Main.halt(ExitCode.BadRequest);
			}
			Files.createDirectories(destination);
		} catch (IOException ex) {
			throw new TorrotroException("Error creating directories: " + destination + ", because: " + ex.getMessage(), ex);
		}
	}

	private void createReadMeFile(Path destination, String projectName, String userName, boolean createAIFiles) {
		// When AI files are off, the ai variable is a single space instead of the section text.
		String ai = createAIFiles ? "## AI code completion\n" +
				"To enable AI code completion, please use a code completion plugin " +
				"(e.g., [GitHub Copilot](https://github.com/features/copilot)) " +
				"and keep open the files inside the [config/ai](config/ai) folder.\n" : " ";
		Path filePath = destination.resolve("README.md");
		Map<String, Object> variables = new HashMap<>();
		variables.put("projectName", projectName);
		variables.put("date", timestamp);
		variables.put("username", userName);
		variables.put("ai", ai);
		variables.put("path", destination.toAbsolutePath());
		generateFtlPage("README.ftl", filePath, variables);
		Main.log.fine("README.md generated.");
	}

	private void createGitIgnoreFile(Path destination) {
		Path filePath = destination.resolve(".gitignore");
		generateFtlPage("gitignore.ftl", filePath, new HashMap<>());
		Main.log.fine(".gitignore generated.");
	}

	/**
	 * Renders ai-combi.ftl, ai-constraints.ftl and ai-bp-base.ftl into config/ai as combi.js,
	 * constraints.js and bp-base.js.
	 */
	private void createAIFiles(Path destination) throws TorrotroException {
		Path folder = destination.resolve("config").resolve("ai");
		createFolder(folder);
		for (String item : List.of("combi", "constraints", "bp-base")) {
			Path destPath = folder.resolve(item + ".js");
			String ftlName = "ai-" + item + ".ftl";
			generateFtlPage(ftlName, destPath, Map.of());
			Main.log.fine(destPath.getFileName() + " generated.");
		}
	}

	private void createConfigFolder(Path destination) throws TorrotroException {
		Path folder = destination.resolve("config");
		createFolder(folder);
		createProvengoYmlFile(folder);
		try {
			// Unlike createFolder this throws on an existing hooks folder, and it needs config to
			// exist already.
			Files.createDirectory(folder.resolve("hooks"));
		} catch (FileAlreadyExistsException ex) {
			throw new TorrotroException("File already exists, failed to create hooks folder: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new TorrotroException("Failed to create hooks folder: " + ex.getMessage(), ex);
		}
	}

	private void createProvengoYmlFile(Path destination) {
		Path filePath = destination.resolve("provengo.yml");
		Map<String, Object> variables = new HashMap<>();
		generateFtlPage("provengoYaml.ftl", filePath, variables);
		Main.log.fine("provengo.yml generated.");
	}

	private void createSpecFolder(Path destination) throws TorrotroException {
		Path folder = destination.resolve("spec");
		Path jsFolder = folder.resolve("js");
		// spec is made before its js subfolder, because the nested call would otherwise create
		// spec too and the first createFolder would then find it existing.
		createFolder(folder);
		createFolder(jsFolder);
		Map<String, Object> variables = new HashMap<>();
		generateFtlPage("hello-world.ftl", jsFolder.resolve("hello-world.js"), variables);
		Main.log.fine("spec folder generated.");
	}

	private void createMetaSpecSpecFolder(Path destination) throws TorrotroException {
		Path folder = destination.resolve("meta-spec");
		createFolder(folder);
		Map<String, Object> variables = new HashMap<>();
		generateFtlPage("ensemble-code.ftl", folder.resolve("ensemble-code.js"), variables);
		generateFtlPage("script-writer.ftl", folder.resolve("script-writer.js"), variables);
		generateFtlPage("book-writer.ftl", folder.resolve("book-writer.js"), variables);
		Main.log.fine("meta spec folder generated.");
	}

	private void createDataFolder(Path destination) throws TorrotroException {
		Path folder = destination.resolve("data");
		createFolder(folder);
		Map<String, Object> variables = new HashMap<>();
		generateFtlPage("data.ftl", folder.resolve("data.js"), variables);
	}

	/**
	 * Accepts up to 30 word characters, spaces and hyphens, the empty string included: "my app_2"
	 * passes, "a.b" fails on the dot and a 31-character name fails on length.
	 */
	private boolean validProjectName(String projectName) {
		String regexProjectName = "[\\w -]{0,30}";
		return projectName.matches(regexProjectName) || projectName.equals("");
	}

	private boolean validBoolean(String input) {
		input = input.trim();
		return Stream.of("yes", "y", "no", "n", "").anyMatch(input::equalsIgnoreCase);
	}

	/**
	 * Renders one template into filePath with the given variables, UTF-8 encoded. The target file
	 * is opened before the template is fetched, and IO or template errors are logged rather than
	 * thrown, so project creation goes on after a file fails.
	 */
	private void generateFtlPage(String ftlPage, Path filePath, Map<String, Object> variables) {
		try (Writer out = Files.newBufferedWriter(filePath, charset)) {
			Template template = ftlCfg.getTemplate(ftlPage);
			Environment env = template.createProcessingEnvironment(variables, out);
			env.setOutputEncoding(charset.name());
			env.process();
		} catch (IOException ioEx) {
			Main.log.error("Error writing file").logError(ioEx);
		} catch (TemplateException ex) {
			Main.log.error("Error processing test suite index scenario template: ").logError(ex);
		}
	}
}
