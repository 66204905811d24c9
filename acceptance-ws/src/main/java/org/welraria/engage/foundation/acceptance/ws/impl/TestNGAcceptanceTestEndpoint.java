/*
 * Implements AcceptanceTestEndpoint by passing each call straight to one TestNGRunner, so status
 * and report always reflect that runner's latest run.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import org.welraria.engage.foundation.acceptance.ws.AcceptanceTestEndpoint;
import org.welraria.engage.foundation.acceptance.ws.TestNGRunner;

public class TestNGAcceptanceTestEndpoint implements AcceptanceTestEndpoint {

  private final TestNGRunner testNGRunner;

  public TestNGAcceptanceTestEndpoint(TestNGRunner testNGRunner) {
    this.testNGRunner = testNGRunner;
  }

  @Override
  public void start(String url, String config) {
    // Returns once the run is queued or skipped, not when the tests finish.
    testNGRunner.run(url, config);
  }

  @Override
  public String status() {
    return testNGRunner.getStatus();
  }

  @Override
  public String report() {
    return testNGRunner.getReport();
  }
}
