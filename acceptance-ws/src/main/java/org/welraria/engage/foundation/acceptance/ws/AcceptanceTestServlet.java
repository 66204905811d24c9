/*
 * Exposes the acceptance runner over HTTP: POST /test starts a run, GET /test returns its status
 * and GET /report returns its report as plain text. init builds the endpoint around one
 * TestNGRunner, and each handler only delegates to it, so the run state is shared by all requests.
 */
package org.welraria.engage.foundation.acceptance.ws;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welraria.engage.foundation.acceptance.ws.impl.TestNGAcceptanceTestEndpoint;

public class AcceptanceTestServlet extends HttpServlet {

  private TestNGAcceptanceTestEndpoint endpoint;

  @Override
  public void init() throws ServletException {
    // Runs once before any request, so every request uses this one runner and its executor.
    TestNGRunner testNGRunner = new AcceptanceTestConfiguration().testNGRunner();
    endpoint = new TestNGAcceptanceTestEndpoint(testNGRunner);
  }

  void setEndpoint(TestNGAcceptanceTestEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    String requestUri = req.getRequestURI();
    // The full request URI is compared, context path included, so only a URI exactly equal to
    // /test matches here.
    if ("/test".equals(requestUri)) {
      String status = endpoint.status();
      setContent(status, resp);
    } else if ("/report".equals(requestUri)) {
      String report = endpoint.report();
      setContent(report, resp);
    } else {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String requestUri = req.getRequestURI();
    if ("/test".equals(requestUri)) {
      String baseUrl = req.getParameter("url");
      String config = resolveConfig(req);
      // start returns once the run is handed off, so the 204 is sent before the tests finish and
      // clients poll GET /test.
      endpoint.start(baseUrl, config);
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    } else if ("/report".equals(requestUri)) {
      resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    } else {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  protected String resolveConfig(HttpServletRequest req) {
    String config = req.getParameter("config");
    // A blank config such as "  " counts as absent; the fallback testNGXml parameter may itself be
    // null.
    if (config == null || config.trim().length() == 0) {
      config = req.getParameter("testNGXml");
    }
    return config;
  }

  protected void setContent(String content, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();
    out.print(content);
    out.close();
  }
}
