/*
 * Checks gen-book on ShopProject with its ensemble. The default HTML book must have one section
 * per test, and the qc-xls sheet, read back with Apache POI, must have a header row and then one
 * row per step. An unknown generator must give ModelIntegrity. A hand-written ensemble checks that
 * the header table keeps every value of a repeated tag and shows numeric COMBI values.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import torrotro.ExitCode;
import torrotro.TestProjects;

class GenBookModeTest {

	@Test
	void htmlBookHasASectionPerTestWithItsSteps() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-book", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		String html = Files.readString(project.resolve("products/test-book/ensemble.html"));
		// Splitting on the marker gives one piece more than its occurrences, so two sections give
		// 3 pieces.
		assertEquals(2, html.split("<section class=\"test\"").length - 1, html);
		assertTrue(html.contains("<span class=\"step-title\">Wrap</span>"), html);
		assertTrue(html.contains("<td>color</td><td>blue</td>"), html);
	}

	@Test
	void qcSheetHasARowPerStep() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-book", "-f", "qc-xls", "-o", "book.xls",
				project.toString());
		assertEquals(0, result.exitCode(), result.output());
		List<String> steps = new ArrayList<>();
		// HSSFWorkbook reads the binary .xls format, and try-with-resources closes both the stream
		// and the workbook.
		try (InputStream in = Files.newInputStream(project.resolve("book.xls")); var book = new HSSFWorkbook(in)) {
			for (Row row : book.getSheetAt(0)) {
				// Cells 1 and 3 hold the test name and the step name, as the header row "Test
				// Name: Step Name" shows.
				steps.add(row.getCell(1).getStringCellValue() + ": " + row.getCell(3).getStringCellValue());
			}
		}
		// the header, then 5 + 6 steps
		assertEquals(12, steps.size(), steps.toString());
		assertEquals("Test Name: Step Name", steps.get(0));
		// The Wrap step may belong to either test, so both are accepted.
		assertTrue(steps.contains("Test 2: Wrap") || steps.contains("Test 1: Wrap"), steps.toString());
	}

	@Test
	void missingBookGeneratorIsAModelIntegrityError() throws Exception {
		Path project = ShopProject.create(true);
		var result = TestProjects.run(project, "--batch-mode", "gen-book", "-g", "nope", project.toString());
		assertEquals(ExitCode.ModelIntegrity.getValue(), result.exitCode(), result.output());
	}

	@Test
	void headerTablesKeepEveryValueOfATagAndShowNumericCombiValues() throws Exception {
		// The project comes with its own one-run ensemble.json: two selections of the tag "size"
		// and a COMBI set of the field qty to the number 2, with ShopProject's meta-spec.
		Path project = TestProjects.create(Map.of("spec/js/order.js", """
				bthread("order", function () {
				    choose("size", "S");
				    choose("size", "L");
				    sync({request: Event("qty 2", {lib: "COMBI", combi: "order", action: "set", field: "qty", value: 2})});
				});
				""", "meta-spec/tools.js", ShopProject.META_SPEC, "products/run-source/ensemble.json", """
				[[{"name":"size: S","data":{"lib":"bp-base","type":"selection","name":"size","value":"S"}},
				  {"name":"size: L","data":{"lib":"bp-base","type":"selection","name":"size","value":"L"}},
				  {"name":"qty 2","data":{"lib":"COMBI","combi":"order","action":"set","field":"qty","value":2}}]]
				"""));
		var result = TestProjects.run(project, "--batch-mode", "gen-book", project.toString());
		assertEquals(0, result.exitCode(), result.output());
		String html = Files.readString(project.resolve("products/test-book/ensemble.html"));
		// Both values of the tag are kept in order and joined with '/': S then L gives "S/L".
		assertTrue(html.contains("<td>size</td><td>S/L</td>"), html);
		// The number 2 is shown as plain "2".
		assertTrue(html.contains("<td>qty</td><td>2</td>"), html);
	}
}
