package torrotro.testbooks;

import java.nio.file.Path;
import java.util.List;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Writes a test book (a human-readable description of the tests of an ensemble) in some format.
 */
public interface TestBookCreator {

    void startBook(TestPlan ensemble, Path outFile, RunOptions options);

    void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options);

    void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options);

    Path getTestBookPath();
}
