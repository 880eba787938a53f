/*
 * Builds the book over three calls. startBook picks the path and charset and empties the section
 * list. processSingleScenario renders each test through testBookScenario.ftl into a string kept in
 * memory. endBook renders testBook.ftl with those sections and the scenario list into the file.
 * Template errors are logged and never thrown, so one failing test leaves its section out while
 * the book is still written.
 */
package torrotro.testbooks;

import static torrotro.Main.log;
import static torrotro.configs.Config.Keys.CHARSET;
import static torrotro.util.DateTimeUtils.DATE_TIME_FORMATTER;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;
import torrotro.util.ResourceUtils;

/**
 * Writes the test book as a single HTML file, with a section for each test.
 */
public class HtmlTestBookCreator implements TestBookCreator {

    /**
     * Templates are loaded from the freeMarkerTemplates/testBooks location.
     */
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("freeMarkerTemplates/testBooks");
    private final List<String> sections = new ArrayList<>();
    private Path bookPath;
    private Charset charset;

    @Override
    public void startBook(TestPlan ensemble, Path outFile, RunOptions options) {
        // ".html" is appended only when the file name has no dot.
        bookPath = outFile.getFileName().toString().contains(".") ? outFile : outFile.resolveSibling(outFile.getFileName() + ".html");
        // Charset.forName throws if the configured CHARSET names an unsupported charset.
        charset = Charset.forName(options.get(CHARSET, String.class));
        // Clearing the list lets a reused creator start empty, with numbering again starting at 1.
        sections.clear();
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("scenario", scenario);
        // The index starts at 1 for the first section. Because it counts only sections that
        // rendered, a test after a failed one takes the failed one's number.
        variables.put("index", sections.size() + 1);
        StringWriter section = new StringWriter();
        // Output from a failed render is dropped rather than kept half-written.
        if (render("testBookScenario.ftl", variables, section)) {
            sections.add(section.toString());
        }
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("charset", charset.name());
        variables.put("projectName", options.getProjectPath().toAbsolutePath().normalize().getFileName().toString());
        // The timestamp records when endBook runs, not when the book was started.
        variables.put("timestamp", LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // The full scenario list and the rendered sections can differ in length when a section
        // failed to render.
        variables.put("scenarios", scenarios);
        variables.put("sections", sections);
        // The file is written in the same charset whose name is passed to the template as
        // "charset".
        try (Writer out = Files.newBufferedWriter(bookPath, charset)) {
            // A failure here is logged inside render and leaves a file that may be partial or
            // empty.
            render("testBook.ftl", variables, out);
        } catch (IOException iox) {
            log.error("Error writing test book " + bookPath).logError(iox);
        }
    }

    private boolean render(String templateName, Map<String, Object> variables, Writer out) {
        try {
            // The template is looked up on each call, so each test renders through the same
            // configuration.
            ftlCfg.getTemplate(templateName).process(variables, out);
            return true;
        } catch (IOException | TemplateException ex) {
            log.error("Error processing test book template " + templateName).logError(ex);
            return false;
        }
    }

    @Override
    public Path getTestBookPath() {
        return bookPath;
    }
}
