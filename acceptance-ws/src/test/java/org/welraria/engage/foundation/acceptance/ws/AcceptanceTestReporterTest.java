/*
 * Runs the scenario suite once before the tests and checks the text report that TestNGRunner
 * produces. Each check matches a regular expression against the report. The checks cover the
 * summary counts and Total row, sections ordered by outcome and then class, and the shortening of
 * long names.
 */
package org.welraria.engage.foundation.acceptance.ws;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.regex.Pattern;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class AcceptanceTestReporterTest {

  /**
   * A separator is exactly 128 dashes followed by a newline.
   */
  private static final String SEPARATOR = "-{128}\n";
  /**
   * Matches a class shortened to "..." plus the tail of its package up to the last dot, as in
   * "...ance.ws.scenarios.".
   */
  private static final String SHORTENED_CLASS = "\\.\\.\\.[\\w.]*\\.";
  /**
   * A row ends with padding, a bar and the duration, such as " | 305 ms".
   */
  private static final String ROW_END = " +\\| +\\d+ ms\n";

  private String report;

  @BeforeClass
  public void runScenarios() throws InterruptedException {
    report = TestNGRunnerTest.run("testng-scenarios.xml").getReport();
  }

  @Test
  public void summaryHasATotalRowOnlyForSeveralTests() throws InterruptedException {
    assertContains(report, "\nchecks +\\| +1 \\| +1 \\| +1 \\|");
    assertContains(report, "\nnames +\\| +1 \\| +0 \\| +0 \\|");
    assertContains(report, "\nTotal +\\| +2 \\| +1 \\| +1 \\|");

    // A suite with a single test must have no Total row.
    String passingReport = TestNGRunnerTest.run("testng-passing.xml").getReport();
    assertContains(passingReport, "\nchecks +\\| +1 \\| +0 \\| +0 \\|");
    assertFalse(passingReport.contains("Total"), passingReport);
  }

  @Test
  public void scenariosAreGroupedByKindThenClass() {
    assertSection("checks - failed \\(configuration methods\\)", "SkippingScenario +\\| setUp");
    assertSection("checks - failed", "FailingScenario +\\| fails");
    assertSection("checks - skipped \\(configuration methods\\)", "SkippingScenario +\\| prepare");
    assertSection("checks - skipped", "SkippingScenario +\\| isSkipped");
    assertSection("checks - passed", "PassingScenario +\\| reachesTheSystem");
  }

  @Test
  public void longNamesAreShortenedInTheSummaryOnly() {
    assertTrue(report.contains("\n...ance.ws.scenarios.ScenarioWithAClassNameTooLongForTheReportColumn"
        + " | methodWithANameTooL..odColumnOfTheReport |"), report);
    assertTrue(report.contains("\norg.welraria.engage.foundation.acceptance.ws.scenarios."
        + "ScenarioWithAClassNameTooLongForTheReportColumn:methodWithANameTooLongForTheMethodColumnOfTheReport\n"),
        report);
  }

  private void assertSection(String title, String row) {
    // A section is a title, a separator, exactly one row and a separator, so a second row in the
    // section fails the match.
    assertContains(report, "\n" + title + "\n" + SEPARATOR + SHORTENED_CLASS + row + ROW_END + SEPARATOR);
  }

  private void assertContains(String text, String regex) {
    assertTrue(Pattern.compile(regex).matcher(text).find(), text);
  }
}
