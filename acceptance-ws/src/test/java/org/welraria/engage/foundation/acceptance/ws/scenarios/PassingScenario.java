package org.welraria.engage.foundation.acceptance.ws.scenarios;

import org.testng.Reporter;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

public class PassingScenario {

  @Test
  @Parameters("baseUrl")
  public void reachesTheSystem(String baseUrl) throws InterruptedException {
    // Logs both sources so a report shows whether the suite parameter, the system property, or
    // both arrived.
    Reporter.log("baseUrl parameter " + baseUrl + ", property " + System.getProperty("baseUrl"));
    Thread.sleep(300); // long enough for a caller to see the run as RUNNING
  }
}
