/*
 * Supplies one shared prioritized event selection strategy. Environment events rank lowest at 0.
 * Otherwise an explicit eventPriority in a JavaScript object's data wins. Failing that, lib
 * "bp-base" gets 1000, "story-lines" 900, and anything else 100.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Objects;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.events.EnvEvent;

public class TorrotroPrioritizedEss extends PrioritizedEventsESS {
	private static PrioritizedEventsESS INSTANCE = null;

	/**
	 * Force priority of built-in Torrotro events
	 */
	public static int BP_BASE_PRIO = 1000;
	public static int DEFAULT_PRIO = 100;

    private TorrotroPrioritizedEss(){

    }
	public static EventSelectionStrategy get() {
		// Built on first call and reused afterwards. It is a plain PrioritizedEventsESS, so this
		// class itself is never instantiated.
		if (INSTANCE == null) {
			INSTANCE = new PrioritizedEventsESS();
			// The prioritizer reads BP_BASE_PRIO and DEFAULT_PRIO on every call, so changing these
			// public static fields shifts later priorities.
			INSTANCE.setPrioritizer(e -> {
				if ( e == null ) {
					throw new IllegalArgumentException("Event e cannot be null");
				}
				if ( e instanceof EnvEvent ) {
					return 0;
				}
				if ( e.getData() != null ) {
					var data = e.getData();
					if (data instanceof NativeObject ) {
						var priority = ((NativeObject) data).get("eventPriority");
						if ( priority != null ) {
							// The value is converted by Rhino and then cast to int, so 2.7 becomes
							// 2; an eventPriority overrides any lib-based priority.
							return (int) Context.toNumber(priority);
						}
						Object libObj = ((NativeObject) data).get("lib");
						String libName = (libObj != null ) ? libObj.toString() : null;
						if ( Objects.equals(libName, "bp-base") ) {
							return BP_BASE_PRIO;
						} else if ( Objects.equals(libName, "story-lines") ) {
							return (BP_BASE_PRIO - 100);
						}
					}
				}
				return DEFAULT_PRIO;
			});
		}
		return INSTANCE;
	}
}
