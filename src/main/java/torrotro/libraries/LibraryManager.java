/*
 * Keeps a process-wide registry that maps trimmed, lower-cased names to library objects, iterated
 * in registration order. The default set is loaded lazily: get and getAll register it on their
 * first call if the registry is still empty, and loadDefaults registers it on demand. Several
 * names can point to one library object, so getSummonName reports the first name registered for
 * it. resetLibraryStates calls reset on every value, so a library shared by two names is reset
 * twice.
 */
package torrotro.libraries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import torrotro.libraries.bpmn.BpmnLibrary;
import torrotro.libraries.cli.CLILibrary;
import torrotro.libraries.combies.CombiesLibrary;
import torrotro.libraries.context.ContextLibrary;
import torrotro.libraries.control.ControlLibrary;
import torrotro.libraries.email.EmailLibrary;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.libraries.runtimevalues.RuntimeValuesLibrary;
import torrotro.libraries.selenium.SeleniumLibrary;
import torrotro.libraries.tn5250.Tn5250Library;

public class LibraryManager {

    /**
     * Shared instance returned by instance(); the alias lookups in registerDefaultLibraries go
     * through it.
     */
    private static final LibraryManager INSTANCE = new LibraryManager();
    /**
     * LinkedHashMap keeps registration order, which getAll and getSummonName follow; keys are
     * already normalised by register.
     */
    private final Map<String, TorrotroLibrary> registry = new LinkedHashMap<>();

    public static LibraryManager instance() {
        return INSTANCE;
    }

    /**
     * Each alias is looked up after its target is put in; by then the registry is not empty, so
     * that get does not start another default registration when this runs on the shared instance.
     */
    private void registerDefaultLibraries() {

        register(new JSOnlyTorrotroLibrary("textAssertion", List.of("libs/textAssertions.js"), "TextAssertions."));

        register("rtv", new RuntimeValuesLibrary());

        register("TN5250", new Tn5250Library());
        // Must stay after the TN5250 entry; if the alias were registered first, get would return
        // null and null would be stored under "as400".
        register("AS400", LibraryManager.instance().get("TN5250")); // We use the same lib

        register("selenium", new SeleniumLibrary());

        register("context", new ContextLibrary());

        register("rest", new RESTLibrary());

        register("cli", new CLILibrary());

        register("email", new EmailLibrary());
        register("smtp", LibraryManager.instance().get("email")); // We use the same lib

        register(new JSOnlyTorrotroLibrary("constraints", List.of("libs/constraintsLib.js"), "Constraints."));

        register(new JSOnlyTorrotroLibrary("combi", List.of("libs/combinatorialsLib.js"), "Combi("));

        register(new JSOnlyTorrotroLibrary("StateMachines", List.of("libs/stateMachines.js"), "StateMachine("));

        register(new JSOnlyTorrotroLibrary("eventcategory", List.of("libs/EventCategory.js"), "EventCategory.create("));

        // Registered under whatever ControlLibrary reports as its name; the "control" alias at the
        // end looks it up as "ctrl".
        register(new ControlLibrary("ctrl", List.of("libs/controlLib.js")));

        register("combies", CombiesLibrary.instance());

        register("bpmn", BpmnLibrary.instance());
        register("control", LibraryManager.instance().get("ctrl"));  // We use the same lib
    }

    /**
     * Uses the library's own name, which the two-argument form normalises, and returns the same
     * object typed as R so callers keep its concrete type.
     */
    public <R extends TorrotroLibrary> R register(R aLibrary) {
        return register(aLibrary.getName(), aLibrary);
    }

    public <R extends TorrotroLibrary> R register(String aName, R aLibrary) {
        // " TN5250 " is stored as "tn5250"; registering the same normalised name again replaces
        // the value but keeps the key's original position in iteration order.
        registry.put(aName.trim().toLowerCase(), aLibrary);
        return aLibrary;
    }

    public TorrotroLibrary get(String aName) {
        // An empty registry means nothing was registered yet, so defaults are loaded here; if a
        // library was registered before the first get, the defaults are not loaded by this check.
        if (registry.isEmpty()) { // Supposedly... all the code calls the singleton instance via instance() (so only first get should do this)...
            registerDefaultLibraries();
        }
        // The lookup name is normalised the same way as on registration, so "Selenium" finds
        // "selenium"; unknown names give null.
        return registry.get(aName.trim().toLowerCase());
    }

    /**
     * Linear scan in registration order using Objects.equals; the TN5250 object, stored under
     * "tn5250" and "as400", yields "tn5250". Unlike get, it does not load defaults first.
     */
    public String getSummonName(TorrotroLibrary library) {
        for (Map.Entry<String, TorrotroLibrary> curLibrary : this.registry.entrySet()) {
            if (Objects.equals(curLibrary.getValue(), library)) {
                return curLibrary.getKey();
            }
        }
        // Returned for a library that is not registered under any name.
        return "";
    }

    /**
     * Runs the default registration whatever is already present, so calling it twice replaces the
     * default entries with the objects created by the second call.
     */
    public void loadDefaults() {
        registerDefaultLibraries();
    }

    /**
     * Returns the map's live values view, which contains a shared library once per name it is
     * registered under.
     */
    public Collection<TorrotroLibrary> getAll() {
        if (registry.isEmpty()) { // Supposedly... all the code calls the singleton instance via instance() (so only first get should do this)...
            registerDefaultLibraries();
        }
        return registry.values();
    }

    public void resetLibraryStates() {
        // Aliased libraries appear once per name, so reset must tolerate being called more than
        // once.
        registry.values().forEach(TorrotroLibrary::reset);
    }
}
