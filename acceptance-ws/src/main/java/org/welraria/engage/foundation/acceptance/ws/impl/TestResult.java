/*
 * Reads one TestNG test run from its ITestContext and presents it for a report as plain values and
 * as results grouped by outcome, class and method. Every getter reads the context again, so it
 * gives the context's state at call time. All grouped views go through groupByClass, which builds
 * ClassResult objects that hold MethodResult lists.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.testng.IResultMap;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.collections.Lists;

class TestResult {
    private final ITestContext context;

    public TestResult(ITestContext context) {
        this.context = context;
    }

    public String getTestName() {
        return context.getName();
    }

    public long getStartDate() {
        return context.getStartDate().getTime();
    }

    public long getDuration() {
        // End minus start in milliseconds; for example, a start at 1000 and an end at 1350 give
        // 350.
        return context.getEndDate().getTime() - getStartDate();
    }

    public int getPassedTestCount() {
        return context.getPassedTests().size();
    }

    public int getSkippedTestCount() {
        return context.getSkippedTests().size();
    }

    public int getFailedTestCount() {
        return context.getFailedTests().size();
    }

    public String getIncludedGroups() {
        // Joins the groups in the context's order, so [smoke, slow] gives "smoke, slow" and no
        // groups give an empty string.
        return String.join(", ", context.getIncludedGroups());
    }

    public String getExcludedGroups() {
        return String.join(", ", context.getExcludedGroups());
    }

    public List<ClassResult> getFailedConfigurationResults() {
        return groupByClass(context.getFailedConfigurations());
    }

    public List<ClassResult> getFailedTestResults() {
        return groupByClass(context.getFailedTests());
    }

    public List<ClassResult> getSkippedConfigurationResults() {
        return groupByClass(context.getSkippedConfigurations());
    }

    public List<ClassResult> getSkippedTestResults() {
        return groupByClass(context.getSkippedTests());
    }

    public List<ClassResult> getPassedTestResults() {
        return groupByClass(context.getPassedTests());
    }

    /**
     * Groups the results by class name, then by method name, each method's results in the order they started.
     */
    private List<ClassResult> groupByClass(IResultMap resultMap) {
        // Copies the results into a new list, so sorting leaves the context's result map
        // untouched.
        List<ITestResult> results = Lists.newArrayList(resultMap.getAllResults());
        // Sorting comes before grouping, so each method's list, filled in iteration order, ends up
        // in start order; the sort is stable, so ties keep their set order.
        results.sort((a, b) -> Long.compare(a.getStartMillis(), b.getStartMillis()));

        // TreeMaps order classes by name, and methods by name within each class: classes B and A
        // come out as A, then B, whatever their start times.
        Map<String, Map<String, List<ITestResult>>> resultsByClass = new TreeMap<>();
        for (ITestResult result : results) {
            // The key is the bare method name, so overloaded methods share one group.
            resultsByClass.computeIfAbsent(result.getTestClass().getName(), name -> new TreeMap<>())
                    .computeIfAbsent(result.getMethod().getMethodName(), name -> Lists.newArrayList())
                    .add(result);
        }

        // Flattens the nested maps in that sorted order; an empty result map gives an empty list.
        List<ClassResult> classResults = Lists.newArrayList();
        for (Map.Entry<String, Map<String, List<ITestResult>>> entry : resultsByClass.entrySet()) {
            List<MethodResult> methodResults = Lists.newArrayList();
            for (List<ITestResult> resultsOfMethod : entry.getValue().values()) {
                methodResults.add(new MethodResult(resultsOfMethod));
            }
            classResults.add(new ClassResult(entry.getKey(), methodResults));
        }

        return classResults;
    }
}
