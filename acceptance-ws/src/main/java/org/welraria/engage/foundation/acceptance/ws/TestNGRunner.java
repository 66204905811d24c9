/*
 * Runs TestNG suites in the background and keeps the latest status and report for polling. run
 * resolves the base URL and config name, gets a TestNGAdapter from TestNGFactory and hands it to
 * the executor. The executor's task moves status to RUNNING, then to FINISHED or FAILED, and
 * stores the report. status and report are shared between request threads and the executor thread.
 */
package org.welraria.engage.foundation.acceptance.ws;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNGRunner {
  private static final Logger LOGGER = LoggerFactory.getLogger(TestNGRunner.class);

  private final ExecutorService executorService;
  private static final String FS_SYSTEM_NAME = "FS_SYSTEM_NAME";
  private String fsSystemNameKey;
  private Status status;
  private String report;

  /**
   * Status starts as NOTSTARTED; getStatus returns the constant's name, e.g. "RUNNING".
   */
  public enum Status { NOTSTARTED, RUNNING, FINISHED, FAILED }

  public TestNGRunner(ExecutorService executorService) {
    this.executorService = executorService;
    setStatus(Status.NOTSTARTED);
  }

  public synchronized void run(String url, String config) {
    // A null or blank url becomes "not_specified", which is still passed on as baseUrl.
    String modifiedUrl = ((url != null) && (url.trim().length() > 0)) ? url : "not_specified";
    String modifiedTestConfig = getModifiedTestConfig(config);
    TestNGFactory testNGFactory = createTestNGFactory();
    TestNGAdapter testNGAdapter = testNGFactory.newInstance(modifiedTestConfig);
    runWithAdapter(modifiedUrl, testNGAdapter);
  }

  protected void runWithAdapter(String url, TestNGAdapter testNGAdapter) {
    setReport(null);

    // While a run is in progress no new one is queued, though the report was already cleared
    // above.
    if (this.getStatusRaw() == Status.RUNNING) {
      return;
    }

    // The URL goes both to a JVM-wide system property and to the suite parameter baseUrl, so tests
    // can read either.
    System.setProperty("baseUrl", url);
    testNGAdapter.addParameter("baseUrl", url);
    executeWithAdapter(testNGAdapter);
  }

  protected void executeWithAdapter(final TestNGAdapter testNGAdapter) {
    executorService.execute(new Runnable() { // asynchronously run TestNG and store the result
      @Override
      public void run() {
        try {
          setStatus(Status.RUNNING);
          testNGAdapter.run();
          report = testNGAdapter.getAcceptanceReport();
          setStatus(Status.FINISHED);
          // FINISHED is set first and becomes FAILED when any test failed, any was skipped or none
          // ran, so a poller can briefly see FINISHED for a failed run.
          if (testNGAdapter.hasFailure() || testNGAdapter.hasSkip() || testNGAdapter.hasNoTests()) {
            setStatus(Status.FAILED);
          }

        } catch (Exception e) {
          LOGGER.error("Failed to execute tests.", e);
          // On any exception the report holds the stack trace text instead of the acceptance
          // report.
          setReport(stackToString(e));
          setStatus(Status.FAILED);
        }
      }
    });
  }

  private String nullValidateAndTrim(String value) {
    if (value != null) {
      return value.trim();

    } else {
      return "";
    }
  }

  /**
   * See if the config parameter has set the config location.
   *
   * @return the config resource name
   */
  protected String getModifiedTestConfig(String config) {
    config = nullValidateAndTrim(config);

    // Example: " my.xml " returns "my.xml"; null or blank input falls through to the system name
    // lookup.
    if (config.length() > 0) {
      return config;
    }

    // Fall back to a config named after the FS_SYSTEM_NAME system property or environment variable.
    String fsSystemName = getSystemValue(getFsSystemNameKey());
    fsSystemName = nullValidateAndTrim(fsSystemName);

    if (fsSystemName.length() > 0) {
      // Example: FS_SYSTEM_NAME set to "qa" gives "testng-qa.xml".
      return "testng-" + fsSystemName + ".xml";
    }

    LOGGER.warn("Not using the config URL parameter nor the " +
            FS_SYSTEM_NAME + " to generate the config. Defaulting to testng.xml.");
    return "testng.xml";
  }

  protected String getSystemValue(String key) {
    // A system property wins over an environment variable of the same name.
    String val = System.getProperty(key);

    if (val != null) {
      return val;
    }

    return System.getenv(key);
  }

  private String getFsSystemNameKey() {
    // Setting the key back to null through setFsSystemNameKey restores the FS_SYSTEM_NAME default.
    if (fsSystemNameKey == null) {
      return FS_SYSTEM_NAME;
    }

    return fsSystemNameKey;
  }

  protected void setFsSystemNameKey(String key) {
    fsSystemNameKey = key;
  }

  private String stackToString(Throwable e) {
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);

    e.printStackTrace(printWriter);
    printWriter.flush();

    return writer.toString();
  }

  TestNGFactory createTestNGFactory() {
    return new TestNGFactory();
  }

  public synchronized String getStatus() {
    return status.toString();
  }

  protected synchronized Status getStatusRaw() {
    return status;
  }

  protected synchronized void setStatus(Status status) {
    this.status = status;
  }

  public synchronized String getReport() {
    return report;
  }

  protected synchronized void setReport(String report) {
    this.report = report;
  }
}
