/*
 * Wraps an ISuite for the reporter, answering a null name and an empty test list when the suite or
 * its results are null.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import java.util.List;

import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.collections.Lists;

class SuiteResult {
    private final ISuite suite;

    public SuiteResult(ISuite suite) {
        this.suite = suite;
    }

    public String getSuiteName() {
        if (suite == null) {
            return null;
        }

        return suite.getName();
    }

    /**
     * Builds a new list of new TestResult wrappers on every call, one per ISuiteResult, in the
     * order of the suite's results map values.
     */
    public List<TestResult> getTestResults() {
        List<TestResult> testResults = Lists.newArrayList();
        if (suite != null && suite.getResults() != null) {
            for (ISuiteResult suiteResult : suite.getResults().values()) {
                testResults.add(new TestResult(suiteResult.getTestContext()));
            }
        }

        return testResults;
    }
}
