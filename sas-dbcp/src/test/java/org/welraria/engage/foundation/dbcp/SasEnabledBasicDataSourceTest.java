/*
 * Checks that SasEnabledBasicDataSource and its connection factory log in with the user and
 * password from a secure object, not with the pool's own. The URL must come from that object when
 * none is set, and initialize must refuse to run without a requester and an object name. A
 * class-level setup creates an in-memory H2 database with user APP. It also writes the secure
 * object db as a properties file in a temp folder, where ObjectRequester reads it.
 */
package org.welraria.engage.foundation.dbcp;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.welraria.sas.client.ObjectRequester;

public class SasEnabledBasicDataSourceTest {

    /**
     * A named in-memory H2 database, shared by every connection in this JVM while at least one
     * stays open.
     */
    private static final String URL = "jdbc:h2:mem:sas";

    private Connection adminConnection;
    private ObjectRequester objectRequester;

    @BeforeClass
    public void createDatabaseAndSecureObject() throws SQLException, IOException {
        // the database lives as long as this connection; APP is the user that SAS names
        adminConnection = DriverManager.getConnection(URL, "sa", "");
        // APP's password matches the one written to db.properties next.
        adminConnection.createStatement().execute("CREATE USER APP PASSWORD 'secret' ADMIN");

        Path folder = Files.createTempDirectory("sas");
        // The file db.properties is the secure object named db; its three keys are read as the
        // object's attributes.
        Files.write(folder.resolve("db.properties"),
                Arrays.asList("fchUser=APP", "fchPassword=secret", "fchDbConnectUrl=" + URL));
        objectRequester = new ObjectRequester(folder.toFile());
    }

    @AfterClass(alwaysRun = true)
    public void dropDatabase() throws SQLException {
        // Closing the last connection to the mem database lets H2 drop it.
        adminConnection.close();
    }

    @Test
    public void connectsAsTheUserFromSas() throws SQLException {
        SasEnabledBasicDataSource dataSource = dataSource("db");
        dataSource.setUrl(URL);
        dataSource.setUsername("sa"); // the pool's own credentials are not used
        dataSource.setPassword("");

        assertEquals(userOf(dataSource), "APP");
    }

    @Test
    public void takesTheUrlFromSasWhenNoneIsSet() throws SQLException {
        // Built directly from the requester and the object name db, with null for the other two
        // arguments, the factory still connects as APP.
        try (Connection connection = new SasEnabledDriverConnectionFactory(objectRequester, "db", null, null)
                .createConnection()) {
            assertEquals(connection.getMetaData().getUserName(), "APP");
        }

        SasEnabledBasicDataSource dataSource = dataSource("db");
        // Only a driver is set and no URL, so the URL has to come from the secure object.
        dataSource.setDriver(new org.h2.Driver());
        assertEquals(userOf(dataSource), "APP");
    }

    @Test
    public void initializeRequiresARequesterAndAnObjectName() {
        SasEnabledBasicDataSource withoutRequester = new SasEnabledBasicDataSource();
        withoutRequester.setSasObjectName("db");
        // Each case lacks one of the two settings, first the requester and then the name; both
        // must throw IllegalStateException.
        expectThrows(IllegalStateException.class, withoutRequester::initialize);

        SasEnabledBasicDataSource withoutName = new SasEnabledBasicDataSource();
        withoutName.setObjectRequester(objectRequester);
        expectThrows(IllegalStateException.class, withoutName::initialize);
    }

    @Test
    public void unreadableSecureObjectGivesNoCredentials() throws SQLException {
        SasEnabledBasicDataSource dataSource = dataSource("missing");
        dataSource.setUrl(URL);
        dataSource.setUsername("sa"); // valid, but it must not leak into the connection
        dataSource.setPassword("");

        try {
            // No missing.properties exists, so reading the object fails; the test expects an
            // SQLException rather than a connection as sa.
            expectThrows(SQLException.class, dataSource::getConnection);
        } finally {
            dataSource.close();
        }
    }

    /**
     * initialize runs here, before the callers set a URL, credentials or driver.
     */
    private SasEnabledBasicDataSource dataSource(String sasObjectName) {
        SasEnabledBasicDataSource dataSource = new SasEnabledBasicDataSource();
        dataSource.setObjectRequester(objectRequester);
        dataSource.setSasObjectName(sasObjectName);
        dataSource.initialize();
        return dataSource;
    }

    private String userOf(SasEnabledBasicDataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getUserName();
        } finally {
            // Closes the pool even when getConnection throws, so no test leaves a pool open.
            dataSource.close();
        }
    }
}
