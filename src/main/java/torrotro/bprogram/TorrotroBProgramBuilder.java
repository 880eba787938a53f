package torrotro.bprogram;

import static java.lang.String.format;
import static torrotro.Main.halt;
import static torrotro.Main.log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.configs.RunOptions.ProjectLocation;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;

/**
 * A utility to build TorrotroBProgram instances. A builder can be used multiple
 * times to build multiple b-programs, to allow programmatic manipulation of
 * program sources.
 */
public class TorrotroBProgramBuilder {
    public static final String TORROTRO_ANNOTATION = "@torrotro";
    public static final String PROVENGO_ANNOTATION = "@provengo";
    /**
     * Shared by all builders, so unnamed programs get increasing names across the whole run, e.g.
     * "ProvengoBProgram-1", then "-2".
     */
    private static int BPROG_COUNT = 0;

    /**
     * Valid Domain Specific Languages that work directly on the source, and
     * require no user intervention. Storylines is out-of-the-box, and
     * state-machines is a library.
     */
    public static enum DSL {
        // Every DSL should have a list of accepted names, and a resource path from
        // which to load it.
        Storylines("dsls/storylines.js", "story.js", "plotlines.js"),
        /**
         * Suffixes are matched against the lower-cased file name, e.g. "login.story.js" selects
         * Storylines.
         */
        StateMachines("libs/stateMachines.js", "states.js", "stateMachines.js");
        final Set<String> suffixes;
        final String path;
        private DSL(String path, String... someSuffixes) {
            // Set.of throws if a DSL lists the same suffix twice.
            suffixes = Set.of(someSuffixes);
            this.path = path;
        }
        public String getPath() {
            return path;
        }
    }

    /** The build pipeline, thus far */
    private final  List<BuildStage> buildStages = new ArrayList<>();
    /** The content of the program, to be turned into build stages */
    private final List<BuildStage> userSource = new ArrayList<>();

    /** The DSLs in use by the program */
    private final Set<DSL> dslsInUse = EnumSet.noneOf(DSL.class);

    /** The torrotro libraries in use by the program */
    private final Set<TorrotroLibrary> librariesInUse = new HashSet<>();

    /** The name of this BProgram */
    private String bprogramName;

    /** Helper to create unique names for string-sources */
    private int addedCnt = 0;

    /** Execution mode */
    private RunModeOption runMode;

    /** Helper to access the various locations of source types */
    private final RunOptions runOptions;

    public TorrotroBProgramBuilder(RunOptions someOptions) {
        runOptions = someOptions;
    }

    public TorrotroBProgramBuilder() {
        this(Main.getRunOptions());
    }

    /**
     * Add an individual JS file. Note that DSLs (such as story-lines) are
     * automatically included if their files end in a registered suffix.
     * 
     * @param aPath The path to the file.
     */
    public TorrotroBProgramBuilder addFile(Path aPath) throws TorrotroException {
        if (!Files.exists(aPath))
            throw new TorrotroException("File " + aPath.toAbsolutePath() + " does not exist");
        if (!Files.isReadable(aPath))
            throw new TorrotroException(
                    "File " + aPath.toAbsolutePath() + " is not readable (might be a permission issue)");
        // The stage is added before DSL detection, and the first matching suffix stops the search,
        // so a file enables at most one DSL.
        userSource.add(new PathStage(aPath));
        var name = aPath.getFileName().toString().toLowerCase();
        for (var dsl : DSL.values()) {
            for (var suffix : dsl.suffixes) {
                if (name.endsWith(suffix)) {
                    dslsInUse.add(dsl);
                    return this;
                }
            }
        }
        return this;
    }

    /**
     * Load the project's sources: whatever the libraries detect, and the JS
     * files (non-recursively) in the project's lib, data and source folders,
     * and in the meta-spec folder unless executing or sampling. The given path
     * is only used in error messages.
     */
    public TorrotroBProgramBuilder setProjectDirectory(Path aPath) throws TorrotroException, IOException {
        // Automatically summoning all libraries:
        for (var library : LibraryManager.instance().getAll())
            userSource.addAll(library.detectAndLoad(runOptions));

        // Load libs, if any:
        var lib = runOptions.getLocation(ProjectLocation.Lib);
        // Load order is lib, data, sources, then meta-spec, after whatever the libraries detected.
        // User stages keep this order in the build.
        List<String> messages = loadAllFilesInPath(lib,false);

        // Load data, if any:
        var data = runOptions.getLocation(ProjectLocation.Data);
        messages.addAll(loadAllFilesInPath(data,false));

        // Load project related source files
        var source = runOptions.getLocation(ProjectLocation.JsSourceFiles);
        messages.addAll(loadAllFilesInPath(source,Files.exists(source)));

        // Reads the run mode, so setRunMode must be called before this method.
        if (loadMetaSpec()) {
            var metaSpec = runOptions.getLocation(ProjectLocation.MetaSpec);
            messages.addAll(loadAllFilesInPath(metaSpec,false));
        }

        // Every folder is attempted before failing, so all load errors are reported together.
        // Stages added before the failure stay in the builder.
        if (!messages.isEmpty())
            throw new TorrotroException("Errors loading " + aPath + ":\n" + String.join(",", messages));

        return this;
    }

    private boolean loadMetaSpec(){
        return !getRunMode().equals(RunModeOption.Execute)
                && !getRunMode().equals(RunModeOption.Sample);
    }

    /**
     * Helper method for setProjectDirectory, that adds all JS files in a directory
     * (non recursively).
     *
     * @param aPath The path of the directory to load.
     * @param isMandatory Whether to list the directory even if it does not exist.
     * @return The error messages of files that could not be added.
     * @throws IOException If the directory cannot be accessed.
     */
    private List<String> loadAllFilesInPath(Path aPath,boolean isMandatory) throws IOException {
        List<String> messages = new ArrayList<>();
        // When isMandatory is true for a missing directory, Files.list throws an IOException
        // instead of returning no messages.
        if((isMandatory) || (Files.exists(aPath))) {
            try (var dirFiles = Files.list(aPath)) {
                // Only regular files ending in ".js" (any case) are taken. They are sorted by file
                // name because Files.list gives no defined order. The comparison is
                // case-sensitive, so "B.js" comes before "a.js".
                messages = dirFiles.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".js"))
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString())).map(p -> {
                            try {
                                addFile(p);
                                // An empty string marks success and is filtered out below.
                                return "";
                            } catch (TorrotroException te) {
                                return te.getMessage();
                            }
                        }).filter(s -> s.length() > 0).collect(Collectors.toList());
            }
        }
        return messages;
    }

    /**
     * Verify that the directory structure is in order, that is:
     *     - The project path exists and is a directory
     *     - There is no provengo.yml file at its top level
     *     - There is a provengo.yml file in the config folder
     *     - There are source files in one of the source folders
     *
     * @param runOptions The runOptions of this project
     * @throws TorrotroException If there are no source files; the other failures are logged and halt the run
     */
    public static void verifyDirStructure(RunOptions runOptions) throws TorrotroException {
        var aPath = runOptions.getProjectPath();
        if (!Files.exists(aPath)) {
            log.error("Directory " + aPath.toAbsolutePath() + " does not exist");
            halt(ExitCode.BadRequest);
        }
        if (!Files.isDirectory(aPath)) {
            log.error("Path " + aPath.toAbsolutePath() + " does not point to a directory");
            halt(ExitCode.BadRequest);
        }
        // A provengo.yml at the top level is rejected; it is expected only in the config folder.
        var oldYmlPath = aPath.resolve("provengo.yml");
        if (Files.exists(oldYmlPath)) {
            log.error("provengo.yml file was detected at the top level of the project folder: " + oldYmlPath.toAbsolutePath() +
                    ".\nThis probably means the project uses an outdated structure, and needs to be updated.\nPlease refer to the documentation for further details. http://docs.example/main/site/Cli/0.9.5/project-structure.html");
            halt(ExitCode.BadRequest);
        }
        var ymlPath = runOptions.getLocation(ProjectLocation.Config).resolve("provengo.yml");
        if (!Files.exists(ymlPath)) {
            log.error("Missing provengo.yml file in path: " + ymlPath.getParent().toAbsolutePath() + ", please check again if this is Provengo project folder.");
            halt(ExitCode.BadRequest);
        }
        // Unlike the checks above, a missing-sources failure is thrown rather than logged and
        // halted.
        if (!sourceFoldersContainsSourceFiles(runOptions)) {
            throw new MissingSourceFilesException(aPath.toAbsolutePath().toString());
        }
    }

    /**
     * Add a build stage.
     *
     * @param aStage The stage to add.
     */
    public TorrotroBProgramBuilder add(BuildStage aStage) {
        userSource.add(aStage);
        return this;
    }

    /**
     * Add a source string as a build stage, under a generated unique name.
     *
     * @param source The JavaScript source to add. This can be a full JavaScript
     *               source, a code snippet, or a DSL snippet (i.e. a storyline).
     */
    public TorrotroBProgramBuilder addString(String source) {
        // Pre-increment, so this builder's names start at "Added source #1".
        userSource.add(new StringStage("Added source #" + ++addedCnt, source));
        return this;
    }

    /**
     * Add a resource to the build. This can be used to add additional
     * functions, libraries, or DSLs
     *
     * @param resourceName The name of the resource, e.g., "dsls/storylines.js".
     */
    public TorrotroBProgramBuilder addResource(String resourceName) {
        userSource.add(new ResourceStage(resourceName));
        return this;
    }

    /**
     * This is the main attraction: Build a program from the set of stages.
     *
     * @return A new BProgram (every time called).
     */
    public TorrotroBProgram build() throws TorrotroException {
        // Build the main loader if this is the first build
        if (firstBuild())
            loadAllStages();
        // Stages are loaded only on the first build. Sources, DSLs and libraries added after it
        // never reach later programs, which reuse the same stage list.
        var product = new TorrotroBProgram(buildStages, bprogramName == null ? "ProvengoBProgram-" + (++BPROG_COUNT) : bprogramName);

        // Every program shares the same prioritized strategy instance.
        product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());

        // Allow libraries to do pre-processing on the program:
        librariesInUse.forEach(l -> l.preProcess(product));

        return product;
    }

    /**
     * The first load always adds the base resources, so this is false after any load attempt, even
     * one that ended in errors.
     */
    public boolean firstBuild() {
        return buildStages.isEmpty();
    }

    private void loadAllStages() throws TorrotroException {
        List<String> errors = new ArrayList<>();
        var programloader = new ProgramLoader(errors);
        List.of(programloader, new PragmaScanner(errors)).forEach(op -> userSource.forEach(s -> s.accept(op)));
        orderBuildStages();
        // User sources are visited by the loader a second time here, now in final build order
        // together with the resource stages.
        buildStages.forEach(bs -> bs.accept(programloader));
        // Errors from both passes are collected so they are reported at once. By now buildStages
        // is filled, so a later build() will not retry loading.
        if (!errors.isEmpty())
            throw new TorrotroException("Errors during build: " + String.join("\n", errors));
    }

    /**
     * Final order is bp-base, scenarioUtils, library resources, DSL resources, then user sources.
     * Library order follows HashSet iteration and is unspecified; DSLs come in declaration order.
     */
    private void orderBuildStages(){
        buildStages.add(new ResourceStage("dsls/bp-base.js"));
        buildStages.add(new ResourceStage("dsls/scenarioUtils.js"));

        for(var library : librariesInUse){
            library.getCodeResources().stream()
                    .map(ResourceStage::new)
                    .forEach(this::addBuildStage);
        }
        for(var dsl : dslsInUse){
            addBuildStage(new ResourceStage(dsl.getPath()));
        }
        // User sources are added without the name check, so duplicates among them are kept.
        buildStages.addAll(userSource);
    }

    private void addBuildStage(ResourceStage resourceStage) {
        // Skips a resource whose name is already present, e.g. one listed by two libraries, or one
        // matching a base resource.
        if (buildStages.stream().noneMatch(x -> x.getName().equals(resourceStage.getName()))) {
            buildStages.add(resourceStage);
        }
    }

    private static final EnumMap<ProjectLocation, String> sourcesLocations = new EnumMap<>(ProjectLocation.class);

    /**
     * Refills the static map on every call; the puts are idempotent.
     */
    private static void loadSourceLocation(){
        sourcesLocations.put(ProjectLocation.JsSourceFiles, ".js");
        sourcesLocations.put(ProjectLocation.BpmnSourceFiles, ".bpmn");
        sourcesLocations.put(ProjectLocation.CombiesSourceFiles, ".combi");
    }

    private static boolean sourceFoldersContainsSourceFiles(RunOptions runOptions) {
        loadSourceLocation();
        return sourcesLocations.keySet().stream()
                .anyMatch(source ->
                {
                    var suffix = sourcesLocations.get(source);
                    Path sourcePath = runOptions.getLocation(source);
                    try {
                        return isAnySourceFilesExist(sourcePath, suffix);
                    } catch (IOException e) {
                        // An unreadable folder counts as having no sources, so the remaining
                        // folders are still checked.
                        log.warn(String.format("An error occurred while trying to verify that there are source files on %s path because: %s", sourcePath.toAbsolutePath().normalize(), e.getMessage()));
                        return false;
                    }
                });
    }

    private static boolean isAnySourceFilesExist(Path jsPath,String suffix) throws IOException {
        if (Files.exists(jsPath)) {
            try (var jsFolderContent = Files.list(jsPath)) {
                // Non-recursive, with a case-insensitive suffix check. Entries are not checked to
                // be regular files, so a directory named "x.js" counts.
                return jsFolderContent.anyMatch(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix));
            }
        }
        return false;
    }

    /**
     * Add a library to the libraries in use.
     */
    public TorrotroBProgramBuilder add(TorrotroLibrary aLibrary) {
        librariesInUse.add(aLibrary);
        return this;
    }

    /**
     * Add a DSL to the DSLs in use.
     */
    public TorrotroBProgramBuilder add(DSL aDsl) {
        dslsInUse.add(aDsl);
        return this;
    }

    public String getBProgramName() {
        return bprogramName;
    }

    /** Sets the name that will be given to the BProgram. */
    public TorrotroBProgramBuilder setBProgramName(String bprogramName) {
        this.bprogramName = bprogramName;
        return this;
    }

    public RunModeOption getRunMode() {
        return runMode;
    }

    /** Sets the execution mode. */
    public TorrotroBProgramBuilder setRunMode(RunModeOption runMode) {
        this.runMode = runMode;
        return this;
    }

    /**
     * Returns the live set, so changes made through it affect the next first build.
     */
    public Set<DSL> getDslsInUse() {
        return dslsInUse;
    }

    public Set<TorrotroLibrary> getLibrariesInUse() {
        return librariesInUse;
    }



    public interface BuildStageVisitor {
        void visit(StringStage stage);
        void visit(ResourceStage stage);
        void visit(PathStage stage);
    }

    /**
     * Generic source interface. This is for when there is no need for a more
     * detailed structure.
     */
    public static abstract class BuildStage {
        private final String name;

        /**
         * Null until a stage's content is set.
         */
        private String contentCache;
        public BuildStage(String name) {
            this.name = name;
        }
        abstract void accept(BuildStageVisitor visitor);

        public String getName() {
            return name;
        }

        public String getContentCache(){
            return contentCache;
        }

        final public void setContentCache(String contentCache) {
            this.contentCache = contentCache;
        }
    }

    /** A stage based on a given JS/DSL source string */
    public static class StringStage extends BuildStage {
        public StringStage(final String name, String source) {
            super(name);
            setContentCache(source);
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }


    }

    /** A stage based on a resource, e.g. "dsls/storylines.js" */
    public static class ResourceStage extends BuildStage {
        public ResourceStage(final String name) {
            super(name);
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }
    }

    /** A stage based on a file path. */
    public static class PathStage extends BuildStage {
        public final Path path;

        public PathStage(Path aPath) {
            // The path string serves as the stage name, which addBuildStage compares against.
            super(aPath.toString());
            path = aPath;
        }

        @Override
        public void accept(BuildStageVisitor v) {
            v.visit(this);
        }
    }

    /**
     * Scans the build stages for summon directives, and adds the libraries
     * they (or, when enabled, auto-summoning) require.
     */
    class PragmaScanner implements BuildStageVisitor {

        private final List<String> errorList;

        public PragmaScanner(List<String> errorList) {
            this.errorList = errorList;
        }

        @Override
        public void visit(StringStage sts) {
            scanForDirectives(sts.getContentCache());
        }

        @Override
        public void visit(ResourceStage rss) {
            scanForDirectives(rss.getContentCache());
        }

        @Override
        public void visit(PathStage ps) {
            // Passes the file name so auto-summon messages can point at the file.
            scanForDirectives(ps.getContentCache(), ps.path.getFileName());
        }

        void scanForDirectives(String input) { scanForDirectives(input, null);}

        /**
         * Explicit summon directives are always processed. Auto-summon runs only when the config
         * key is true, and never when runOptions is null.
         */
        void scanForDirectives(String input, Path path) {
            userSummon(input);
            if (runOptions != null && runOptions.getOptional(Config.Keys.AUTO_SUMMON, boolean.class).orElse(false)) {
                autoSummon(input, path);
            }
        }

        private void autoSummon(String input, Path path) {
            // Libraries already in use are skipped, so each one is auto-summoned and reported at
            // most once per builder.
            LibraryManager.instance().getAll().stream()
                    .filter(library -> !librariesInUse.contains(library))
                    .forEach(library -> {
                                // A plain substring match anywhere in the source, including
                                // comments and strings.
                                if (input.contains(library.getAssociatePhrase())) {
                                    add(library);
                                    log.fine(library.getName() + " library was imported.");
                                    String userInfo;
                                    if (path == null) {
                                        userInfo = format("Library '%s' summoned automatically. Add \"//@provengo summon %s\" to the top of the file to explicitly summon it. Set the auto-summon configuration key to false to disable this behavior", library.getName(), LibraryManager.instance().getSummonName(library));
                                    } else {
                                        String pathStr = path.normalize().toString();
                                        userInfo = format("%s: Library '%s' summoned automatically. Add \"//@provengo summon %s\" to the top of the file to explicitly summon it. Set the auto-summon configuration key to false to disable this behavior", pathStr, library.getName(), LibraryManager.instance().getSummonName(library));
                                    }
                                    log.info(userInfo);
                                }
                            }
                    );
        }

        private void userSummon(String input) {
            try (var lineMaker = new Scanner(input).useDelimiter("\n")) {
                while (lineMaker.hasNext()) {
                    var line = lineMaker.next().trim();
                    if ((line.startsWith("//") || line.startsWith("/*"))) {
                        // This is using @torrotro tag or @provengo tag (both of them supported).
                        if (line.toLowerCase().contains(TORROTRO_ANNOTATION + " ")) {
                            log.info(TORROTRO_ANNOTATION + " is deprecated, please change to " + PROVENGO_ANNOTATION);
                            directiveFound(line, TORROTRO_ANNOTATION);
                        }
                        if (line.toLowerCase().contains(PROVENGO_ANNOTATION + " ")) {
                            directiveFound(line,PROVENGO_ANNOTATION);
                        }
                    }
                }
            }
        }

        private void directiveFound(String line, String annotation) {
            int loc = line.toLowerCase().indexOf(annotation);
            line = line.substring(loc);
            int endOfCmt = line.indexOf("*/");
            if (endOfCmt > -1) {
                line = line.substring(0, endOfCmt);
            }
            var directiveScn = new Scanner(line);
            // Skips the annotation token. The next token is the directive, and the rest of the
            // line, trimmed, is the library name, e.g. "//@provengo summon foo bar" gives "foo
            // bar".
            directiveScn.next();
            // A bare annotation gives an empty directive and is reported as unknown.
            var directive = directiveScn.hasNext() ? directiveScn.next() : "";
            var args = directiveScn.hasNext() ? directiveScn.nextLine().trim() : "";

            if ("summon".equalsIgnoreCase(directive)) {
                TorrotroLibrary lib = LibraryManager.instance().get(args);

                if (lib == null) {
                    // Recorded rather than thrown, so every bad directive is reported when the
                    // build fails.
                    errorList.add("Cannot find library '" + args + "'");
                } else {
                    add(lib);
                }
            } else {
                errorList.add("Invalid summon, unknown directive: '" + directive + "' in: " + line);
            }
        }
    }
}
