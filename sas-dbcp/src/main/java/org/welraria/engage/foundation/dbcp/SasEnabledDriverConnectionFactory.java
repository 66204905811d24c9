package org.welraria.engage.foundation.dbcp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.welraria.sas.client.ObjectRequester;
import org.welraria.sas.schema.Attribute;
import org.welraria.sas.schema.Sas;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAS-Enabled Implementation of {@link ConnectionFactory} using
 * {@link DriverManager} to create database connections.
 *
 */
public class SasEnabledDriverConnectionFactory implements ConnectionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SasEnabledDriverConnectionFactory.class);

    static {
        // Make DriverManager load the available JDBC drivers.
        DriverManager.getDrivers();
    }

    private final ObjectRequester objectRequester;

    private final String sasObjectName;

    private final Driver driver;

    private final String url;

    private final Properties prototypeConnectionProperties = new Properties();

    /**
     * Create a new instance.
     *
     * @param objectRequester a SAS Object Requester
     * @param sasObjectName   the name of the SAS object that contains the DB credentials
     * @param url             a database url of the form <code> jdbc:subprotocol:subname
     *                        </code>
     * @param connectionProperties a list of arbitrary string tag/value pairs as
     *                             connection arguments; normally at least a
     *                             "user" and "password" property will be
     *                             included
     */
    public SasEnabledDriverConnectionFactory(final ObjectRequester objectRequester, final String sasObjectName,
            final String url, final Properties connectionProperties) {
        this.objectRequester = objectRequester;
        this.sasObjectName = sasObjectName;
        // The field keeps the caller's url even when blank, so each createConnection call then
        // reads the URL from SAS again; the resolved dbUrl below only serves the driver lookup.
        this.url = url;

        // get the JDBC url (unless one is explicitly provided)
        String dbUrl = url;
        // An explicit url wins; SAS is consulted only for a null, empty or whitespace-only url.
        if (StringUtils.isBlank(dbUrl)) {
            final Sas secureObject = getSecureObject();
            if (secureObject != null) {
                final Attribute urlAttribute = (Attribute) secureObject.getAttributes().get("fchDbConnectUrl");
                dbUrl = StringUtils.defaultString(urlAttribute.getSingleStringValue());
                LOGGER.info(String.format("JDBC URL set from SAS: [%s]", dbUrl));
            } else {
                LOGGER.error(String.format("JDBC URL not set from secure object [%s]", sasObjectName));
            }
        }

        // save whatever connection properties are provided
        if (connectionProperties != null && connectionProperties.size() > 0) {
            // A copy, so later changes to the caller's Properties do not affect this factory.
            this.prototypeConnectionProperties.putAll(connectionProperties);

            // Remove "user" and "password" so they don't "leak" into the
            // secured connections
            this.prototypeConnectionProperties.remove("user");
            this.prototypeConnectionProperties.remove("password");
        }

        // look up and cache the driver while we have all the info
        this.driver = getDriver(dbUrl);
    }

    /**
     * Create a new database {@link Connection} using the cached {@link Driver}
     * and the credentials from the SAS secure object.
     */
    @Override
    public Connection createConnection() throws SQLException {
        if (this.driver == null) {
            LOGGER.error(String.format("No JDBC driver for the secure object '%s'", sasObjectName));
        }

        // Take a copy of the prototype connection properties and add
        // the user and password properties that contain the JDBC credentials.
        final Properties info = new Properties();
        // A fresh copy per call keeps the SAS credentials out of the shared prototype, so one
        // connection's user and password never carry over to the next.
        info.putAll(this.prototypeConnectionProperties);

        // get the JDBC url, from SAS if it was not set explicitly
        String dbUrl = this.url;

        // get the credentials
        final Sas secureObject = getSecureObject();
        // When the secure object is unavailable, the connection is attempted with the prototype
        // properties only and the stored url.
        if (secureObject != null) {
            final Attribute userAttribute = (Attribute) secureObject.getAttributes().get("fchUser");
            final Attribute passwordAttribute = (Attribute) secureObject.getAttributes().get("fchPassword");
            // defaultString turns a null attribute value into an empty string, since Properties is
            // a Hashtable and would throw on a null value.
            info.put("user", StringUtils.defaultString(userAttribute.getSingleStringValue()));
            info.put("password", StringUtils.defaultString(passwordAttribute.getSingleStringValue()));

            if (StringUtils.isBlank(dbUrl)) {
                final Attribute urlAttribute = (Attribute) secureObject.getAttributes().get("fchDbConnectUrl");
                dbUrl = StringUtils.defaultString(urlAttribute.getSingleStringValue());
            }
        }

        return driver.connect(dbUrl, info);
    }

    /**
     * Convenience method to get the SAS Secure Object associated with this
     * instance.
     *
     * @return SAS Secure Object or <code>null</code> if there is an error
     */
    private Sas getSecureObject() {
        Sas secureObject = null;
        try {
            // IOException is logged and turned into null so callers only have to check for null.
            secureObject = this.objectRequester.getSecureObject(this.sasObjectName);
        } catch (final IOException exception) {
            LOGGER.error(String.format("Exception occurred requesting the secure object '%s'", this.sasObjectName),
                    exception);
        }

        return secureObject;
    }

    /**
     * Convenience method to look up the JDBC Driver for the URL passed in.
     *
     * @param url the JDBC URL
     * @return the driver, or <code>null</code> if none could be found
     */
    Driver getDriver(final String url) {
        Driver driver = null;
        try {
            // DriverManager throws SQLException when no registered driver accepts the URL,
            // including a blank one; that case yields null here.
            driver = DriverManager.getDriver(url);
        } catch (final SQLException exception) {
            LOGGER.error(String.format("Could not create the JDBC driver. [dataSourceUrl=%s]", url), exception);
        }

        return driver;
    }
}
