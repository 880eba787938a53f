/*
 * Builds a throwaway project for run-mode tests from three fixed texts: a shop model in the
 * b-thread script language, a meta-spec of JavaScript hook functions, and a stored two-test
 * ensemble. create hands a map of relative path to file text to TestProjects.create and returns
 * the project path it gets back.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import torrotro.TestProjects;

/** A project with 18 runs (3 colors x 3 sizes x gift wrap or not) and a meta-spec for every gen job. */
final class ShopProject {

	/**
	 * A run starts with Start and picks a color, then a size. Only when the gift-wrap answer is
	 * yes does it request a Wrap event carrying lib "shop" before Checkout; the second test in
	 * ENSEMBLE shows that order.
	 */
	static final String MODEL = """
			bthread("shop", function () {
			    sync({request: Event("Start")});
			    choose("color", "red", "green", "blue");
			    choose("size", "S", "M", "L");
			    if (maybe("gift wrap")) {
			        sync({request: Event("Wrap", {lib: "shop", what: "paper"})});
			    }
			    sync({request: Event("Checkout")});
			});
			""";

	/**
	 * rankingFunction scores an ensemble by its number of distinct event names, so ENSEMBLE scores
	 * 9: Start, Checkout, red, blue, S, L, both gift-wrap answers and Wrap. makeGoals gives three
	 * goals, each pairing one color with gift wrap yes. TEST_BOOK tags only selection events, so
	 * the maybe answers become steps but not tags.
	 */
	static final String META_SPEC = """
			function rankingFunction(ensemble) {
			    const covered = {};
			    for (let i = 0; i < ensemble.length; i++) {
			        for (let j = 0; j < ensemble[i].length; j++) {
			            covered[String(ensemble[i][j].name)] = true;
			        }
			    }
			    return Object.keys(covered).length;
			}
			function makeGoals() {
			    return ["red", "green", "blue"].map(c => [anyNamed("color: " + c), anyNamed("gift wrap?: yes")]);
			}
			function generateScript(events, script) {
			    script.append("# test " + script.getScriptNumber());
			    for (let i = 0; i < events.length; i++) {
			        script.append("step(" + JSON.stringify(String(events[i].name)) + ")");
			    }
			}
			function writeIndexFile(runs, script) {
			    script.append("# " + runs.size() + " tests");
			}
			function TEST_BOOK(event, test) {
			    if (event.data && event.data.type === "selection") {
			        test.addTag(String(event.data.name), String(event.data.value));
			    }
			    test.addStep(String(event.name), event.data ? JSON.stringify(event.data) : "");
			}
			""";

	/** Two tests of the shop: red/S without and blue/L with gift wrap. */
	static final String ENSEMBLE = """
			[[{"name":"Start","data":null},
			  {"name":"color: red","data":{"lib":"bp-base","type":"selection","name":"color","value":"red"}},
			  {"name":"size: S","data":{"lib":"bp-base","type":"selection","name":"size","value":"S"}},
			  {"name":"gift wrap?: no","data":{"lib":"bp-base","type":"maybe","name":"gift wrap","value":false}},
			  {"name":"Checkout","data":null}],
			 [{"name":"Start","data":null},
			  {"name":"color: blue","data":{"lib":"bp-base","type":"selection","name":"color","value":"blue"}},
			  {"name":"size: L","data":{"lib":"bp-base","type":"selection","name":"size","value":"L"}},
			  {"name":"gift wrap?: yes","data":{"lib":"bp-base","type":"maybe","name":"gift wrap","value":true}},
			  {"name":"Wrap","data":{"lib":"shop","what":"paper"}},
			  {"name":"Checkout","data":null}]]
			""";

	private ShopProject() {
	}

	/**
	 * Both branches write the same model and meta-spec paths; withEnsemble only adds ENSEMBLE at
	 * products/run-source/ensemble.json, so a test can start with or without that file.
	 */
	static Path create(boolean withEnsemble) throws IOException {
		return withEnsemble
				? TestProjects.create(Map.of("spec/js/shop.js", MODEL, "meta-spec/tools.js", META_SPEC,
						"products/run-source/ensemble.json", ENSEMBLE))
				: TestProjects.create(Map.of("spec/js/shop.js", MODEL, "meta-spec/tools.js", META_SPEC));
	}
}
