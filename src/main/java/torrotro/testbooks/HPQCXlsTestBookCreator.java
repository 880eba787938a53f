/*
 * Builds one .xls workbook over three calls. startBook sets the path and subject, creates the
 * workbook and writes the header row. processSingleScenario appends one row per step of each test.
 * endBook writes the workbook to disk and closes it. The fields are set only in startBook, so it
 * must come first, and a new book needs another startBook after endBook.
 */
package torrotro.testbooks;

import static torrotro.Main.log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Writes the test book as an Excel (.xls) sheet for importing into HP Quality Center (ALM):
 * one row per test step.
 */
public class HPQCXlsTestBookCreator implements TestBookCreator {

    /**
     * The header row; data rows fill the same five cell indexes, 0 to 4.
     */
    private static final String[] COLUMNS = {"Subject", "Test Name", "Description", "Step Name", "Step Description"};

    static {
        // POI logs through Log4j, which has no logging provider here; without this it prints an error on loading
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private HSSFWorkbook workbook;
    private Sheet sheet;
    private Path bookPath;
    private String subject;

    @Override
    public void startBook(TestPlan ensemble, Path outFile, RunOptions options) {
        // ".xls" is appended only when the file name has no dot, so "book" becomes "book.xls"
        // while "book.v2" is kept as it is.
        bookPath = outFile.getFileName().toString().contains(".") ? outFile : outFile.resolveSibling(outFile.getFileName() + ".xls");
        // The subject is the project directory's name; a project path of /work/shop/. gives
        // "shop", because normalize drops the ".".
        subject = options.getProjectPath().toAbsolutePath().normalize().getFileName().toString();
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet("Tests");
        Row header = sheet.createRow(0);
        for (int i = 0; i < COLUMNS.length; i++) {
            header.createCell(i).setCellValue(COLUMNS[i]);
        }
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options) {
        // Each tag becomes "key: value", with key and value parts joined by "/", or just the value
        // when the key is empty. The lines are sorted and joined by newlines; for example, key [a,
        // b] with value [x] gives "a/b: x".
        String description = scenario.getTagIndex().entrySet().stream()
                .map(e -> (e.getKey().isEmpty() ? "" : String.join("/", e.getKey()) + ": ") + String.join("/", e.getValue()))
                .sorted()
                .collect(Collectors.joining("\n"));
        // The violation goes on its own line, without a leading newline when there are no tags.
        if (scenario.getViolationMessage() != null) {
            description = description + (description.isEmpty() ? "" : "\n") + "Violation: " + scenario.getViolationMessage();
        }
        List<StepElement> steps = scenario.getElements();
        // A test with no steps still gets one row carrying its subject, title and description.
        int count = Math.max(1, steps.size());
        for (int i = 0; i < count; i++) {
            // The header is row 0, so the first test row is 1, and each row is appended after the
            // last one written.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            row.createCell(0).setCellValue(subject);
            row.createCell(1).setCellValue(scenario.getTitle());
            // The description is written only on a test's first row; its other rows leave that
            // cell empty.
            if (i == 0) {
                row.createCell(2).setCellValue(description);
            }
            // Skipped on the single placeholder row of a test that has no steps.
            if (i < steps.size()) {
                row.createCell(3).setCellValue(steps.get(i).getTitle());
                row.createCell(4).setCellValue(steps.get(i).getText());
            }
        }
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options) {
        // The try closes the workbook as well as the stream. A write error is logged rather than
        // thrown, so the run continues without the book.
        try (OutputStream out = Files.newOutputStream(bookPath); HSSFWorkbook wb = workbook) {
            wb.write(out);
        } catch (IOException iox) {
            log.error("Error writing test book " + bookPath).logError(iox);
        }
    }

    @Override
    public Path getTestBookPath() {
        // Null until startBook has been called.
        return bookPath;
    }
}
