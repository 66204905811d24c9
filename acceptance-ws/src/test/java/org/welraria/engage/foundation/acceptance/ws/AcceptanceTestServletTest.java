/*
 * Deploys the servlet through src/main/webapp in an embedded Jetty on a free port and drives it
 * over HTTP. The run tests depend on each other in a chain: status before any run, a POST that
 * starts the scenario suite, polling until the run ends, then the report of that run. They read
 * state from the same deployed servlet, which lives for the whole class. A separate test checks
 * that other methods and paths are refused.
 */
package org.welraria.engage.foundation.acceptance.ws;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The service's jobs over HTTP, with the servlet deployed by its web.xml in Jetty.
 */
public class AcceptanceTestServletTest {

  /**
   * Only passed to the suite as the url parameter; the report test expects it to appear as both
   * the baseUrl parameter and the baseUrl property.
   */
  private static final String SUT = "http://localhost:9999/sut";

  private Server server;
  private String serviceUrl;

  @BeforeClass
  public void startService() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back after start.
    server = new Server(new InetSocketAddress("localhost", 0));
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    // The real port is known only after start, from the connector that the address constructor
    // created.
    serviceUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * alwaysRun stops the server even when a test failed or was skipped.
   */
  @AfterClass(alwaysRun = true)
  public void stopService() throws Exception {
    server.stop();
  }

  @Test
  public void statusIsNotStartedBeforeAnyRun() throws IOException {
    assertEquals(call("GET", "/test"), "200 NOTSTARTED");
  }

  @Test(dependsOnMethods = "statusIsNotStartedBeforeAnyRun")
  public void postStartsTheSuiteInTheBackgroundAndStatusFollowsIt() throws Exception {
    // Expects 204 with no body at once, while the suite keeps running in the background.
    assertEquals(call("POST", "/test?url=" + SUT + "&config=testng-scenarios.xml"), "204 ");

    Set<String> seen = new HashSet<>();
    String status = call("GET", "/test");
    // Polls every 50 ms, for at most 200 tries or about 10 s, while the status is NOTSTARTED or
    // RUNNING; the 300 ms sleep in PassingScenario gives the loop time to see RUNNING.
    for (int i = 0; i < 200 && status.matches("200 (NOTSTARTED|RUNNING)"); i++) {
      seen.add(status);
      Thread.sleep(50);
      status = call("GET", "/test");
    }
    assertTrue(seen.contains("200 RUNNING"), "seen " + seen);
    // The scenarios include a failing test, so the finished run must report FAILED.
    assertEquals(status, "200 FAILED");
  }

  @Test(dependsOnMethods = "postStartsTheSuiteInTheBackgroundAndStatusFollowsIt")
  public void reportIsTheAcceptanceReportOfTheRun() throws IOException {
    String report = call("GET", "/report");

    assertTrue(report.startsWith("200 \nTest Report"), report);
    assertTrue(report.contains("scenarios Summary"), report);
    assertTrue(report.contains("baseUrl parameter " + SUT + ", property " + SUT), report);
    assertTrue(report.contains("java.lang.AssertionError: the system answered wrongly"), report);
  }

  @Test
  public void otherRequestsAreRefused() throws IOException {
    assertTrue(call("POST", "/report").startsWith("405 "));
    assertTrue(call("GET", "/other").startsWith("404 "));
    assertTrue(call("POST", "/other").startsWith("404 "));
  }

  /** Answers the response's status code, a space and its body. */
  private String call(String method, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
    connection.setRequestMethod(method);
    int code = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream for codes 400 and up, so the body of those
    // responses is read from the error stream.
    InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    // With the \A delimiter, next() returns the whole body as one token; an empty body leaves just
    // the code and a space, as in "204 ".
    try (Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A")) {
      return code + " " + (scanner.hasNext() ? scanner.next() : "");
    }
  }
}
