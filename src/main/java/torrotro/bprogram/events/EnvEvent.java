package torrotro.bprogram.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

/**
 * An event coming from the environment. It has the lowest priority.
 */
public class EnvEvent extends BEvent {

	public EnvEvent() {
		super();
	}

	public EnvEvent(String name, Object data) {
		super(name, data);
	}
}
