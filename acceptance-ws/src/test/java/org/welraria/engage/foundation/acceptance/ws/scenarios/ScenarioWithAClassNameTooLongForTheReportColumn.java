/*
 * An empty passing test whose class and method names are longer than the report's summary columns.
 */
package org.welraria.engage.foundation.acceptance.ws.scenarios;

import org.testng.annotations.Test;

public class ScenarioWithAClassNameTooLongForTheReportColumn {

  @Test
  public void methodWithANameTooLongForTheMethodColumnOfTheReport() {
  }
}
