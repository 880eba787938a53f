/*
 * Membership test that decides whether a given scenario belongs to a group.
 */
package torrotro.scenarios;

public interface ScenarioGroup {
	boolean contains(Scenario scenario);
}
