package torrotro.bprogram;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import torrotro.util.ResourceUtils;

/**
 * Loads the source of each build stage into its content cache. Stages already
 * loaded are left as they are.
 */
public class ProgramLoader implements TorrotroBProgramBuilder.BuildStageVisitor {

	private final List<String> errors;

	public ProgramLoader(List<String> errors) {
		this.errors = errors;
	}

	@Override
	public void visit(TorrotroBProgramBuilder.StringStage stage) {
		// Content is given at construction.
	}

	@Override
	public void visit(TorrotroBProgramBuilder.ResourceStage stage) {
		if (stage.getContentCache() != null) return;
		try {
			stage.setContentCache(ResourceUtils.readString(stage.getName()));
		} catch (RuntimeException ex) {
			errors.add("Cannot load resource " + stage.getName() + ": " + ex.getMessage());
			stage.setContentCache("");
		}
	}

	@Override
	public void visit(TorrotroBProgramBuilder.PathStage stage) {
		if (stage.getContentCache() != null) return;
		try {
			stage.setContentCache(Files.readString(stage.path, StandardCharsets.UTF_8));
		} catch (IOException ex) {
			errors.add("Cannot read file " + stage.path + ": " + ex.getMessage());
			stage.setContentCache("");
		}
	}
}
