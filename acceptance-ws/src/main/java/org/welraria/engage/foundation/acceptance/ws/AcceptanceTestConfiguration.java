/*
 * Builds a TestNGRunner whose background runs execute one at a time on a single-thread executor.
 */
package org.welraria.engage.foundation.acceptance.ws;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AcceptanceTestConfiguration {

  public TestNGRunner testNGRunner() {
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    return new TestNGRunner(executorService);
  }
}
