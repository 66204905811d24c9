/*
 * Writes a fixed-width plain-text report to acceptance-report.txt once TestNG calls
 * generateReport. That method wraps each suite as a SuiteResult, then writes in order a header,
 * the earliest start time, one summary table per suite, and scenario lists grouped by outcome. It
 * finishes with per-method details holding reporter output and stack traces. The writer and
 * suiteResults fields are reset on each call and are read by every write method, so those methods
 * only work during generateReport.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.testng.IReporter;
import org.testng.ISuite;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.collections.Lists;
import org.testng.internal.Utils;
import org.testng.log4testng.Logger;
import org.testng.xml.XmlSuite;

public class AcceptanceTestReporter implements IReporter {

    private static final String EMPTY = "";

    private static final Logger LOG = Logger.getLogger(AcceptanceTestReporter.class);
    private static final int WIDTH = 128;
    /**
     * Builds the format "%0128d", formats 0 as 128 zeros and turns each zero into a dash, giving a
     * 128-character rule.
     */
    private static final String SEPARATOR =
            String.format(String.format("%%0%dd", WIDTH), 0).replace("0", "-");

    /**
     * Header and data rows share column widths: a 25-character left-aligned test name, four
     * right-aligned 10-wide numbers, then two left-aligned 20-wide group columns.
     */
    private static final String SUITE_SUMMARY_HEADER_FORMAT =
            "%1$-25s | %2$10s | %3$10s | %4$10s | %5$10s | %6$-20s | %7$-20s%n";
    private static final String SUITE_SUMMARY_DATA_FORMAT =
            "%1$-25s | %2$10d | %3$10d | %4$10d | %5$10d | %6$-20s | %7$-20s%n";

    /**
     * 128 - 5 - 40 - 15 leaves 68 characters for the class name column.
     */
    private static final int CLASSNAME_DATA_WIDTH = WIDTH - 5 - 40 - 15;
    private static final int METHOD_NAME_DATA_WIDTH = 40;
    /**
     * Expands to "%1$-68s | %2$-40s | %3$10d ms%n": class name, method name, then the duration
     * right-aligned in 10 places.
     */
    private static final String SCENARIO_DATA_FORMAT =
            String.format("%%1$-%ds | %%2$-%ds | %%3$10d ms%%n",
                    CLASSNAME_DATA_WIDTH, METHOD_NAME_DATA_WIDTH);
    private static final String ELLIPSES = "...";
    private static final int ELLIPSES_LENGTH = ELLIPSES.length();

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    protected PrintWriter writer;
    /**
     * Filled from the suites passed to each generateReport call.
     */
    protected List<SuiteResult> suiteResults = Lists.newArrayList();


    @Override
    public void generateReport(List<XmlSuite> xmlSuites,
                               List<ISuite> suites,
                               String outputDirectory) {

        try {
            // When the file cannot be opened, the error is logged and nothing is written;
            // suiteResults keeps whatever the previous call left.
            writer = createWriter(outputDirectory);
        } catch (IOException e) {
            LOG.error("Unable to create output file", e);
            return;
        }

        // Cleared so a reporter used for several runs does not repeat earlier suites.
        suiteResults.clear();
        for (ISuite suite : suites) {
            suiteResults.add(new SuiteResult(suite));
        }

        writer.println();
        writeHeader();
        writeStartDate();
        writeSuiteSummary();

        writer.println();
        writer.println();
        writeScenarioSummary();

        writer.println();
        writer.println();
        writeScenarioDetails();

        // Closing flushes the buffered writer; without it the file could be left empty or cut
        // short.
        writer.close();
    }

    protected PrintWriter createWriter(String outdir) throws IOException {
        File outputDirectory = new File(outdir);
        // The result of mkdirs is ignored, so a directory that cannot be created shows up as the
        // IOException from FileWriter.
        outputDirectory.mkdirs();
        // The same file name is read back by TestNGAdapter.getAcceptanceReport; an existing file
        // is overwritten, not appended to.
        return new PrintWriter(new BufferedWriter(
                new FileWriter(new File(outputDirectory, "acceptance-report.txt"))));
    }

    protected void writeHeader() {
        writer.println("Test Report");
        writer.println();
    }

    private void writeStartDate() {
        long earliest = findEarliestStartDate();

        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        writer.println("Start date/time: " + format.format(earliest));
        writer.println();
    }

    private long findEarliestStartDate() {
        // Starts from the current time, so with no test results the report shows the moment it was
        // written.
        long earliest = new Date().getTime();

        for (SuiteResult suiteResult : suiteResults) {
            for (TestResult testResult : suiteResult.getTestResults()) {
                long startDate = testResult.getStartDate();
                // Keeps the smallest start time across all tests of all suites.
                if (startDate < earliest) {
                    earliest = startDate;
                }
            }
        }

        return earliest;
    }

    /* An example of Suite Summary:
    -
    src/main/resources/testng-test-e2e.xml test-e2e Summary
    ---------------------------------------------------------------------------------------------------
    Test                      |     Passed |    Skipped |     Failed |  Time (ms) | Included Groups      | Excluded Groups
    ---------------------------------------------------------------------------------------------------
    default                   |          2 |          1 |          1 |       2060 | e2e                  |
    ---------------------------------------------------------------------------------------------------
    */
    protected void writeSuiteSummary() {
        // These totals span every suite, not just the one being printed.
        int totalPassedTests = 0;
        int totalSkippedTests = 0;
        int totalFailedTests = 0;
        long totalDuration = 0;
        int testIndex = 0;

        for (SuiteResult suiteResult : suiteResults) {
            writer.println();
            // Each suite gets its own table, headed by its name and the column titles.
            writer.println(suiteResult.getSuiteName() + " Summary");
            writer.println(SEPARATOR);
            writer.printf(SUITE_SUMMARY_HEADER_FORMAT,
                    "Test", "Passed", "Skipped", "Failed", "Time (ms)", "Included Groups", "Excluded Groups");

            writer.println(SEPARATOR);
            for (TestResult testResult : suiteResult.getTestResults()) {
                int passedTests = testResult.getPassedTestCount();
                int skippedTests = testResult.getSkippedTestCount();
                int failedTests = testResult.getFailedTestCount();
                long duration = testResult.getDuration();

                writer.format(SUITE_SUMMARY_DATA_FORMAT,
                        testResult.getTestName(),
                        passedTests,
                        skippedTests,
                        failedTests,
                        duration,
                        testResult.getIncludedGroups(),
                        testResult.getExcludedGroups());

                totalPassedTests += passedTests;
                totalSkippedTests += skippedTests;
                totalFailedTests += failedTests;
                totalDuration += duration;
                testIndex++;
            }
        }

        // testIndex counts data rows across all suites, and a Total row appears only with two or
        // more. For example, tests A with 2 passed and B with 1 failed add a Total row of 2
        // passed, 0 skipped, 1 failed.
        if (testIndex > 1) {
            writer.println(SEPARATOR);
            writer.printf(SUITE_SUMMARY_DATA_FORMAT,
                    "Total",
                    totalPassedTests,
                    totalSkippedTests,
                    totalFailedTests,
                    totalDuration,
                    EMPTY,
                    EMPTY);
        }
        writer.println(SEPARATOR);
        writer.println();
    }

    /**
     * Writes out the scenario summary.
     */
    protected void writeScenarioSummary() {
        // scenarioIndex runs on across all tests and suites; each call adds the number of rows it
        // wrote.
        int scenarioIndex = 0;
        for (SuiteResult suiteResult : suiteResults) {
            writer.println(suiteResult.getSuiteName() + " Scenarios");
            writer.println(SEPARATOR);

            for (TestResult testResult : suiteResult.getTestResults()) {
                String testName = testResult.getTestName();

                // For each test the groups appear in this order: failed configuration, failed,
                // skipped configuration, skipped, passed. Empty groups print nothing.
                scenarioIndex += writeScenarioSummary(testName + " - failed (configuration methods)",
                        testResult.getFailedConfigurationResults(), scenarioIndex);

                scenarioIndex += writeScenarioSummary(testName + " - failed",
                        testResult.getFailedTestResults(), scenarioIndex);

                scenarioIndex += writeScenarioSummary(testName + " - skipped (configuration methods)",
                        testResult.getSkippedConfigurationResults(), scenarioIndex);

                scenarioIndex += writeScenarioSummary(testName + " - skipped",
                        testResult.getSkippedTestResults(), scenarioIndex);

                scenarioIndex += writeScenarioSummary(testName + " - passed",
                        testResult.getPassedTestResults(), scenarioIndex);
            }
        }
    }

    /*
    Ex:
    default - failed (configuration methods)
    ---------------------------------------------------------------------------------------------------
    com.fs.engage.selenium.ApplicationSampleTest                             | multiSetup             |       1004 ms
    ---------------------------------------------------------------------------------------------------
     */
    private int writeScenarioSummary(String description, List<ClassResult> classResults, int startingScenarioIndex) {
        // Returns 0 for an empty list, since then neither the title nor any rows are written.
        int scenarioCount = 0;
        if (!classResults.isEmpty()) {
            writer.println(description);
            writer.println(SEPARATOR);

            int scenarioIndex = startingScenarioIndex;
            for (ClassResult classResult : classResults) {
                for (MethodResult methodResult : classResult.getMethodResults()) {
                    List<ITestResult> results = methodResult.getResults();
                    int resultsCount = results.size();
                    // Each method result is expected to hold at least one ITestResult, because
                    // next() below needs one.
                    assert resultsCount > 0;

                    // Only the first invocation of a method is used, so a method run several times
                    // shows one row with the first run's duration.
                    ITestResult firstResult = results.iterator().next();
                    String methodName = firstResult.getMethod().getMethodName();
                    long start = firstResult.getStartMillis();
                    // Duration is end minus start in milliseconds; for example, start 1000 and end
                    // 2004 give 1004 ms.
                    long duration = firstResult.getEndMillis() - start;
                    scenarioIndex++;

                    writer.printf(SCENARIO_DATA_FORMAT,
                            abbreviate(classResult.getClassName(), CLASSNAME_DATA_WIDTH),
                            abbreviateMiddle(methodName, "..", METHOD_NAME_DATA_WIDTH), duration);
                }
            }
            writer.println(SEPARATOR);
            writer.println();

            // Subtract previous index from current index to get the difference
            scenarioCount = scenarioIndex - startingScenarioIndex;
        }

        return scenarioCount;
    }

    protected void writeScenarioDetails() {
        for (SuiteResult suiteResult : suiteResults) {
            for (TestResult testResult : suiteResult.getTestResults()) {
                // Details are written per test, in the same outcome order as the scenario summary.
                writer.println(testResult.getTestName() + " Suite Details");
                writer.println();

                writeScenarioDetails(testResult.getFailedConfigurationResults());
                writeScenarioDetails(testResult.getFailedTestResults());
                writeScenarioDetails(testResult.getSkippedConfigurationResults());
                writeScenarioDetails(testResult.getSkippedTestResults());
                writeScenarioDetails(testResult.getPassedTestResults());
            }
        }
    }

    private void writeScenarioDetails(List<ClassResult> classResults) {
        for (ClassResult classResult : classResults) {
            String className = classResult.getClassName();

            for (MethodResult methodResult : classResult.getMethodResults()) {
                List<ITestResult> results = methodResult.getResults();
                // Same precondition as in the summary: the label below reads the first result.
                assert !results.isEmpty();

                // The label comes from the first result, and then every invocation is written
                // under it, so a method run three times appears three times.
                String label = className + ":" +
                        results.iterator().next().getMethod().getMethodName();

                for (ITestResult result : results) {
                    writeScenario(label, result);
                }
            }
        }
    }

    private void writeScenario(String label, ITestResult result) {
        writer.println(label);
        writer.println(SEPARATOR);

        // Messages logged through TestNG's Reporter for this result come first, followed by a
        // blank line.
        List<String> reporterMessages = Reporter.getOutput(result);
        if (!reporterMessages.isEmpty()) {
            writeReporterMessages(reporterMessages);
        }

        Throwable throwable = result.getThrowable();
        if (throwable != null) {
            // A throwable on a passing result is one the test expected, so it is labelled
            // "Expected Exception"; any other status gets "Exception".
            writer.println(result.getStatus() == ITestResult.SUCCESS
                    ? "Expected Exception" : "Exception");
            writeStackTrace(throwable);
        }
    }

    protected void writeReporterMessages(List<String> reporterMessages) {
        for (String reporterMessage : reporterMessages) {
            writer.println(reporterMessage);
        }

        writer.println();
    }

    protected void writeStackTrace(Throwable throwable) {
        // Prints only the first string of the array that Utils.stackTrace returns.
        writer.println(Utils.stackTrace(throwable, false)[0]);
        writer.println();
    }

    /**
     * Abbreviates a String using leading ellipses, keeping its end.
     * <p>
     * Specifically:
     * </p>
     * <ul>
     * <li>If str is null, return null.</li>
     * <li>If str is at most maxWidth characters long, return it.</li>
     * <li>Else abbreviate it to ("..." + the last maxWidth-3 characters of str).</li>
     * </ul>
     */
    private String abbreviate(String str, int maxWidth) {
        if (str == null) {
            return null;
        }

        if (str.length() <= maxWidth) {
            return str;
        }

        // Example: with maxWidth 68 and an 80-character name, the result is "..." plus the last 65
        // characters, 68 in all.
        return ELLIPSES + str.substring(str.length() - (maxWidth - ELLIPSES_LENGTH));
    }

    /**
     * <p>Abbreviates a String to the length passed, replacing the
     * middle characters with the supplied replacement String.</p>
     * <p/>
     * <p>This abbreviation only occurs if the following criteria is met:</p>
     * <ul>
     * <li>Neither the String for abbreviation nor the replacement String are null or empty </li>
     * <li>The length to truncate to is less than the length of the supplied String</li>
     * <li>The length to truncate to is greater than 0</li>
     * <li>The abbreviated String will have enough room for the length supplied replacement String
     * and the first and last characters of the supplied String for abbreviation</li>
     * </ul>
     * <p>Otherwise, the returned String will be the same as the supplied String for abbreviation.
     * </p>
     */
    private String abbreviateMiddle(String str, String middle, int length) {
        if (isEmpty(str) || isEmpty(middle)) {
            return str;
        }

        // The string is returned unchanged if it already fits, or if the target cannot hold the
        // middle plus one character from each end, e.g. length 3 with "..".
        if (length >= str.length() || length < middle.length() + 2) {
            return str;
        }

        int targetLength = length - middle.length();
        // Any odd character goes to the front. Example: a 50-character name with middle ".." and
        // length 41 gives targetLength 39 and keeps the first 20 and last 19 characters; length 40
        // keeps 19 and 19.
        int startOffset = targetLength / 2 + targetLength % 2;
        int endOffset = str.length() - targetLength / 2;

        StringBuilder builder = new StringBuilder(length);
        builder.append(str.substring(0, startOffset));
        builder.append(middle);
        builder.append(str.substring(endOffset));

        return builder.toString();
    }

    private boolean isEmpty(String str) {
        return (str == null) || (str.length() == 0);
    }
}
