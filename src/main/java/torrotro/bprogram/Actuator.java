/*
 * Defines the contract for components that act on events the b-program selects. Setup returns an
 * OK summary by default, and actuate handles one event and can end the run by throwing
 * StopActuationException. The static helpers unwrap such an exception when it arrives wrapped by
 * the JavaScript engine, and build isolated scopes over a program's global scope.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

public interface Actuator {

	default Optional<ActuationSummary> setup(RunOptions runOptions) { return Optional.of(ActuationSummary.ok()); }

	Optional<ActuationSummary> actuate(BProgram bprogram, BEvent event) throws StopActuationException;
	void clean();


	/**
	 * Only a Rhino WrappedException around a StopActuationException is rethrown, after the logger
	 * artifact, when given, is added to its summary; any other exception returns normally, so
	 * callers must still handle it.
	 */
	static void handlePvgStopActuation(Exception e,LoggerArtifact loggerArtifact) throws StopActuationException {
		if(e instanceof WrappedException && ((WrappedException)e).getWrappedException() instanceof StopActuationException) {
			StopActuationException wrappedException = (StopActuationException) ((WrappedException) e).getWrappedException();
			if (loggerArtifact != null){
				wrappedException.getActuationSummary().add(loggerArtifact);
			}
			throw wrappedException;
		}
	}
	static void handlePvgStopActuation(Exception e) throws StopActuationException{
		handlePvgStopActuation(e,null);
	}

	/**
	 * Needs a Rhino Context entered on the calling thread. The new scope sees globals through its
	 * prototype but has no parent scope, so names defined in it stay local.
	 */
	static Scriptable getNewScope(BProgram bp){
			var retVal = Context.getCurrentContext().newObject(bp.getGlobalScope());
			retVal.setPrototype(bp.getGlobalScope());
			retVal.setParentScope(null);
			return retVal;
	}


}
