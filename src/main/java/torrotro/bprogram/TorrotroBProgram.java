package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A b-program built from a list of build stages, evaluated in order.
 */
public class TorrotroBProgram extends BProgram {

	private final List<TorrotroBProgramBuilder.BuildStage> stages;

	public TorrotroBProgram(List<TorrotroBProgramBuilder.BuildStage> stages, String name) {
		super(name);
		this.stages = stages;
	}

	/** The build stages the program is evaluated from, in order. */
	public List<TorrotroBProgramBuilder.BuildStage> getStages() {
		return stages;
	}

	@Override
	protected void setupProgramScope(Scriptable scope) {
		Context cx = Context.getCurrentContext();
		for (var stage : stages) {
			cx.evaluateString(scope, stage.getContentCache(), stage.getName(), 1, null);
		}
	}
}
