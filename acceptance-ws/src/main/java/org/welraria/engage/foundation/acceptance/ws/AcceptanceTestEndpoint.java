/*
 * Contract for starting an acceptance run, then polling its status and its report text.
 */
package org.welraria.engage.foundation.acceptance.ws;

public interface AcceptanceTestEndpoint {

    void start(String url, String config);

    String status();

    String report();
}
