/*
 * Checks how the servlet and TestNGRunner pick the suite file and which status a finished run
 * reports. It also provides run(), which the reporter test reuses to run a suite to the end.
 */
package org.welraria.engage.foundation.acceptance.ws;

import static org.testng.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.testng.annotations.Test;

public class TestNGRunnerTest {

  private static final String FS_SYSTEM_NAME_KEY = "acceptance.test.fsSystemName";

  @Test
  public void choosesTheSuite() {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("config", "testng-config.xml");
    parameters.put("testNGXml", "testng-xml.xml");
    // config wins over testNGXml while it has text; a blank config falls back to testNGXml.
    assertEquals(new AcceptanceTestServlet().resolveConfig(request(parameters)), "testng-config.xml");
    parameters.put("config", " ");
    assertEquals(new AcceptanceTestServlet().resolveConfig(request(parameters)), "testng-xml.xml");

    // A null executor is enough here, since this runner only resolves names.
    TestNGRunner runner = new TestNGRunner(null);
    runner.setFsSystemNameKey(FS_SYSTEM_NAME_KEY);
    System.setProperty(FS_SYSTEM_NAME_KEY, "billing");
    try {
      // Expected: an explicit name is trimmed, and a null name becomes testng-<property
      // value>.xml, here testng-billing.xml, from the property that the key names.
      assertEquals(runner.getModifiedTestConfig(" testng-config.xml "), "testng-config.xml");
      assertEquals(runner.getModifiedTestConfig(null), "testng-billing.xml");
    } finally {
      // Clearing in finally keeps the property from leaking into other tests, and the empty name
      // below then gives plain testng.xml.
      System.clearProperty(FS_SYSTEM_NAME_KEY);
    }
    assertEquals(runner.getModifiedTestConfig(""), "testng.xml");
  }

  @Test
  public void statusIsFinishedOnlyWhenAllTestsPassed() throws InterruptedException {
    assertEquals(run("testng-passing.xml").getStatus(), "FINISHED");
    assertEquals(run("testng-skipping.xml").getStatus(), "FAILED");
    // Only the all-passing suite gives FINISHED; the skipping suite and testng-missing.xml both
    // give FAILED.
    assertEquals(run("testng-missing.xml").getStatus(), "FAILED");
  }

  /** Runs the suite resource with a runner of its own and waits until it is done. */
  static TestNGRunner run(String config) throws InterruptedException {
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    TestNGRunner runner = new TestNGRunner(executorService);
    runner.run("http://localhost:9999/sut", config);
    // shutdown lets the run that was handed over finish, and awaitTermination then blocks for up
    // to a minute, so the runner's status and report are settled when it is returned.
    executorService.shutdown();
    executorService.awaitTermination(1, TimeUnit.MINUTES);
    return runner;
  }

  private HttpServletRequest request(Map<String, String> parameters) {
    // The proxy answers every request method with the map's value for its first argument, which is
    // what getParameter needs.
    return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> parameters.get(args[0]));
  }
}
