/*
 * Holds one test method's results, which TestResult orders by start time; the list is kept as
 * passed, not copied.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import java.util.List;

import org.testng.ITestResult;

class MethodResult {
    private final List<ITestResult> results;

    public MethodResult(List<ITestResult> results) {
        this.results = results;
    }

    public List<ITestResult> getResults() {
        return results;
    }
}
