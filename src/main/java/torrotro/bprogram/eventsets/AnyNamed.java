/*
 * An event set that matches by name only. Equality and hashing also follow the name, so two sets
 * for the same name are interchangeable.
 */
package torrotro.bprogram.eventsets;

import java.util.Objects;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

/**
 * All the events with a given name, whatever their data.
 */
public class AnyNamed implements EventSet {
	private final String name;

	public AnyNamed(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean contains(BEvent event) {
		// A null event is never contained.
		return event != null && name.equals(event.getName());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AnyNamed other && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Mixing in the class keeps the hash in line with equals, which only accepts AnyNamed.
		return Objects.hash(AnyNamed.class, name);
	}

	@Override
	public String toString() {
		return "AnyNamed[" + name + "]";
	}
}
