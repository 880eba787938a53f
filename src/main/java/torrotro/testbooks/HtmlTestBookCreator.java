// SKELETON
package torrotro.testbooks;

import java.nio.file.Path;
import java.util.List;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Writes the test book as an HTML file.
 */
public class HtmlTestBookCreator implements TestBookCreator {

    @Override
    public void startBook(TestPlan ensemble, Path outFile, RunOptions options) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Path getTestBookPath() {
        throw new UnsupportedOperationException("not yet");
    }
}
