/*
 * Finds .combi files in the project's combies source location and feeds their contents to the
 * script side. detectAndLoad reads every matching file into combiFileMap under generated names. It
 * returns one string build stage that summons the combies library, passes each name to
 * Combies.register, and then sets that name to undefined. preProcess later places each file's text
 * in the program's global scope under the same name, so the generated code can resolve it;
 * detectAndLoad must therefore run first. reset clears the map.
 */
package torrotro.libraries.combies;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * A library that loads .combi files from the project and registers them with the Combies code.
 */
public class CombiesLibrary implements TorrotroLibrary {
    private static final String NAME = "combies";
    /**
     * combiFileMap belongs to this shared instance, so loaded files stay in it until reset is
     * called.
     */
    private static final CombiesLibrary INSTANCE = new CombiesLibrary();

    public static CombiesLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getAssociatePhrase() {
        return "Combies.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/combiesLib.js");
    }

    /**
     * Maps each generated global name to that file's full text. It stays null until detectAndLoad
     * finds at least one file.
     */
    public Map<String, String> combiFileMap;

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        // With no loaded files, preprocessing adds nothing to the global scope.
        if (combiFileMap==null)
            return;
        combiFileMap.forEach((fileName, fileContent) -> {aBProg.putInGlobalScope(fileName,fileContent);});
    }

	@Override
	public Optional<Actuator> getActuator(RunOptions runOptions) {
		return Optional.empty();
	}

    /**
     * Checks that at least one combies file exists in the given path.
     * @param aPath Path where to look for .combi files
     * @return true if at least one file ends with the extension .combi
     */
    private boolean hasCombiFilesInPath(Path aPath) throws IOException{
        // A missing directory returns false, so Files.list is never called on it. Only direct
        // children are checked, and the extension match ignores case, so "A.COMBI" counts.
        if ( ! Files.exists(aPath) ) return false;
        try ( Stream<Path> dirFiles = Files.list(aPath) ) {
            return dirFiles
                    .filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".combi"))
                    .findAny().isPresent();
        }
    }

    /**
     * Uses the same filter as hasCombiFilesInPath. An IOException while listing becomes an
     * unchecked RuntimeException.
     */
    private List<Path> getAllCombiFiles(Path aPath){
        try ( Stream<Path> dirFiles = Files.list(aPath) ) {
            List<Path> combiFiles = dirFiles
                                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".combi"))
                                        .filter(file -> Files.isRegularFile(file))
                                        .collect(Collectors.toList());

            return combiFiles;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
        Path combies = runOptions.getLocation(RunOptions.ProjectLocation.CombiesSourceFiles);

        if (hasCombiFilesInPath(combies)){
            List<Path> filesNames = getAllCombiFiles(combies);
            combiFileMap=new HashMap<String,String>();

            // Names come from list positions, so two files become "___combi__0___" and
            // "___combi__1___". A file that cannot be read stops the whole load.
            for(int i = 0; i<filesNames.size();i++){
                Path filePath = filesNames.get(i);
                try{
                    String fileContent = Files.readString(filePath);
                    String indexedName = "___combi__"+i+"___";
                    combiFileMap.put(indexedName,fileContent);
                }
                catch( IOException e )
                {
                    throw new RuntimeException(e);
                }
            }

            // Registration lines follow HashMap iteration order, which may differ from the index
            // order of the names.
            StringBuilder generatedCode = new StringBuilder("// @provengo summon combies \n");
            generatedCode.append("// @provengo summon combi \n");
            combiFileMap.forEach((fileName, fileContent)->{
                generatedCode.append("Combies.register(").append(fileName).append(");\n");
                // Each global is set to undefined in the script right after it is registered.
                generatedCode.append(fileName+" = undefined; \n");
            });
           
            return List.of(new TorrotroBProgramBuilder.StringStage("generated combi source", generatedCode.toString()));
        }

        // With no .combi files there are no build stages, and combiFileMap is left as it was.
        return Collections.emptyList();
    }

    /**
     * Yields one stage per .combi file, but every stage carries only the same summon line; the
     * file contents are never read here.
     */
    protected List<TorrotroBProgramBuilder.BuildStage> getBuildStages(Path combiesPath) {
        try ( Stream<Path> dirFiles = Files.list(combiesPath) ) {
            List<TorrotroBProgramBuilder.BuildStage> combiesBuildStage = dirFiles
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".combi"))
                    .filter(file -> Files.isRegularFile(file))
                    .map(filePath -> {
                        try {
                            return new TorrotroBProgramBuilder.StringStage("generated combi source", "//@provengo summon combies");
                        } catch ( Throwable e ) {
                            throw new RuntimeException("While loading .combi file: "+e.getMessage(),e);
                        }
                    })
                    .collect(Collectors.toList());

            return combiesBuildStage;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void reset() {
        // After reset, preProcess does nothing until detectAndLoad loads files again.
        combiFileMap=null;
    }
}
