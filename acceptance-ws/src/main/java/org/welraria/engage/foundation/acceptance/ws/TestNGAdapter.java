/*
 * Wraps one TestNG instance and one XmlSuite. Callers add suite parameters and listeners, call
 * run, then read the outcome flags and the text report left in TestNG's output directory.
 */
package org.welraria.engage.foundation.acceptance.ws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.testng.IExecutionListener;
import org.testng.TestNG;
import org.testng.xml.XmlSuite;

public class TestNGAdapter {

  private static final int HAS_NO_TESTS = 8;
  private final TestNG testNG;
  private final XmlSuite xmlSuite;

  public TestNGAdapter(TestNG testNG, XmlSuite xmlSuite) {
    this.testNG = testNG;
    this.xmlSuite = xmlSuite;
  }

  public void addParameter(String key, String value) {
    Map<String, String> parameters = xmlSuite.getParameters();
    if (parameters == null) {
      parameters = new HashMap<>();
    }

    parameters.put(key, value);
    // Writing the map back keeps the change whether getParameters returned null or an existing
    // map.
    xmlSuite.setParameters(parameters);
  }

  public void addExecutionListener(IExecutionListener executionListener) {
    testNG.addExecutionListener(executionListener);
  }

  public boolean hasFailure() {
    return testNG.hasFailure();
  }

  public boolean hasSkip() {
    return testNG.hasSkip();
  }

  public boolean hasNoTests() {
    int status = testNG.getStatus();
    // True only when every bit of HAS_NO_TESTS is set in the status, whatever other bits are also
    // present.
    return (status & HAS_NO_TESTS) == HAS_NO_TESTS;
  }

  public String getAcceptanceReport() {
    String directory = testNG.getOutputDirectory();
    Reader reportReader;

    try {
      StringBuilder fileBuilder = new StringBuilder(directory);
      // This is the same file name that AcceptanceTestReporter.createWriter writes.
      fileBuilder.append(File.separator).append("acceptance-report.txt");
      reportReader = new FileReader(fileBuilder.toString());

      Scanner scanner = new Scanner(reportReader);
      StringBuilder reportBuilder = new StringBuilder();
      String newLine = System.getProperty("line.separator");

      try {
        while (scanner.hasNextLine()) {
          // Lines are re-joined with the platform line separator, so the result ends with one
          // separator.
          reportBuilder.append(scanner.nextLine())
                  .append(newLine);
        }

      } finally {
        scanner.close();
      }

      return reportBuilder.toString();

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  public void run() {
    List<XmlSuite> xmlSuites = new ArrayList<XmlSuite>();
    xmlSuites.add(xmlSuite);
    // Replaces any suites already set on the TestNG instance with just this one.
    testNG.setXmlSuites(xmlSuites);
    testNG.run();
  }
}
