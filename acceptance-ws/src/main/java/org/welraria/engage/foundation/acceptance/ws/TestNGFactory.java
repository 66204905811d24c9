package org.welraria.engage.foundation.acceptance.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.welraria.engage.foundation.acceptance.ws.impl.AcceptanceTestReporter;
import org.welraria.qa.TestLogListener;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.xml.Parser;
import org.testng.xml.XmlSuite;
import org.xml.sax.SAXException;

public class TestNGFactory {

  /**
   * Builds a run for the classpath resource named by config. A missing resource or a parse error
   * leaves an empty suite, and errors are only printed.
   */
  public TestNGAdapter newInstance(String config) {
    // Default listeners are off, so the listeners added below are the ones that record results.
    TestNG testNG = new TestNG(false);
    testNG.addListener(new AcceptanceTestReporter());
    testNG.addListener(new TestLogListener());
    testNG.addListener(new TestListenerAdapter() {
      @Override
      public void onTestSkipped(ITestResult result) { // TestNG 6.11 flags a skip only after a failure
        testNG.setHasSkip(true);
      }
    });

    InputStream testNGStream = getClass().getClassLoader().getResourceAsStream(config);
    XmlSuite xmlSuite = new XmlSuite();

    if (testNGStream != null) {
      Parser parser = new Parser(testNGStream);
      try {
        List<XmlSuite> xmlSuites = parser.parseToList();
        // A file with no suites keeps the empty suite. With several suites, only the first is run.
        if ((xmlSuites != null) && !xmlSuites.isEmpty()) {
          xmlSuite = xmlSuites.get(0);
        }

      } catch (ParserConfigurationException e) {
        e.printStackTrace();
      } catch (SAXException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return new TestNGAdapter(testNG, xmlSuite);
  }

  public TestNGAdapter newInstance() {
    return newInstance("testng.xml");
  }
}
