package torrotro.testbooks;

import java.nio.file.Path;
import java.util.List;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Writes a test book in some format. Called once at the start, once per played-back scenario,
 * and once at the end.
 */
public interface TestBookCreator {

    void startBook(TestPlan ensemble, Path outFile, RunOptions options);

    void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options);

    void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options);

    /**
     * @return The file this creator writes the book to.
     */
    Path getTestBookPath();
}
