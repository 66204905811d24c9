/*
 * A test that always fails with a fixed message, giving the report its failed case.
 */
package org.welraria.engage.foundation.acceptance.ws.scenarios;

import org.testng.Assert;
import org.testng.annotations.Test;

public class FailingScenario {

  @Test
  public void fails() {
    Assert.fail("the system answered wrongly");
  }
}
