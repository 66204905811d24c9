/*
 * setUp throws before any test runs, so it counts as a failed configuration, and prepare and
 * isSkipped are skipped.
 */
package org.welraria.engage.foundation.acceptance.ws.scenarios;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class SkippingScenario {

  @BeforeClass
  public void setUp() {
    throw new IllegalStateException("the system is not ready");
  }

  @BeforeMethod
  public void prepare() {
  }

  @Test
  public void isSkipped() {
  }
}
