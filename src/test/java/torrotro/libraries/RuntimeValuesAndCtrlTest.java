/*
 * Runs a model that uses the rtv and Ctrl libraries through the program in a child JVM. Every step
 * passes up to a last, deliberate assertion that fails, and the test checks the exit code and the
 * log lines written on the way.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import torrotro.TestProjects;

/** rtv (runtimeValues.js, RuntimeValuesActuator) and Ctrl (controlLib.js) through run. */
class RuntimeValuesAndCtrlTest {

	@Test
	void storeAssertRunAndLogThenAFailingAssertion() throws Exception {
		// Count is 3, so eq 3, lt 4, le 3 and the predicate 3 > 2 all hold; since unset was never
		// stored, name becomes one; show then logs name=one, and then name=two after the store;
		// the final eq against three fails.
		Path project = TestProjects.create(Map.of("spec/js/model.js", """
				//@provengo summon rtv
				//@provengo summon ctrl
				bthread("steps", function () {
				    rtv.store("count", 3);
				    Ctrl.sleep("@{count}");
				    Ctrl.marker("count is @{count}");
				    rtv.eq("@{count}", 3);
				    rtv.lt("@{count}", 4);
				    rtv.le("@{count}", 3);
				    rtv.predicate("@{count}", 2, function (a, b) { return a > b; });
				    rtv.run(function () { pvg.rtv.set("name", pvg.rtv.get("unset") == null ? "one" : "unset is set"); });
				    // the same event twice: each selection sees the value of its time
				    const show = bp.Event("show", {lib: "RTV", type: "log", log: "name=@{name}"});
				    sync({request: show});
				    rtv.store("name", "two");
				    sync({request: show});
				    rtv.eq("@{name}", "three");
				});
				"""));
		var result = TestProjects.run(project, "--batch-mode", "run", project.toString());
		// every step before the last passes: a failure would put the test in fail mode and skip the last one
		assertEquals(1, result.exitCode(), result.output());
		String out = result.output();
		assertTrue(out.contains("count is 3") && out.contains("name=one") && out.contains("name=two"), out);
		// The failed comparison's message must mention the expected value three.
		assertTrue(out.contains("three"), out);
	}
}
