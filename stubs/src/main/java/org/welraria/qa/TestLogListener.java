/*
 * Stand-in for the maker's QA library (org.welraria.qa), which no registry serves:
 * a TestNG listener that logs the start and the outcome of each test.
 */
package org.welraria.qa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;

public class TestLogListener extends TestListenerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestLogListener.class);

    @Override
    public void onTestStart(ITestResult result) {
        super.onTestStart(result);
        LOGGER.info("Started {}", name(result));
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        super.onTestSuccess(result);
        LOGGER.info("Passed {}", name(result));
    }

    @Override
    public void onTestFailure(ITestResult result) {
        super.onTestFailure(result);
        LOGGER.error("Failed " + name(result), result.getThrowable());
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        super.onTestSkipped(result);
        LOGGER.warn("Skipped {}", name(result));
    }

    private String name(ITestResult result) {
        return result.getTestClass().getName() + "." + result.getMethod().getMethodName();
    }
}
