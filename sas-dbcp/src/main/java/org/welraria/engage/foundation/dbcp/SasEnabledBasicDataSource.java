package org.welraria.engage.foundation.dbcp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.ConnectionFactory;
import org.welraria.sas.client.ObjectRequester;

/**
 * Extends {@link BasicDataSource} in order to use SAS
 * credentials instead of hard-coded or injected credentials.
 *
 */
public class SasEnabledBasicDataSource extends BasicDataSource {

    private ObjectRequester objectRequester;

    private String sasObjectName;

    public void setObjectRequester(final ObjectRequester objectRequester) {
        this.objectRequester = objectRequester;
    }

    public void setSasObjectName(final String sasObjectName) {
        this.sasObjectName = sasObjectName;
    }

    /**
     * Runs after the setters. It checks only for null, so an empty object name passes here.
     */
    @PostConstruct
    void initialize() {
        if (objectRequester == null) {
            throw new IllegalStateException("An instance of ObjectRequester is required.");
        }

        if (sasObjectName == null) {
            throw new IllegalStateException("A SAS object name is required.");
        }
    }

    /**
     * Create the {@link ConnectionFactory} used by this pool.
     *
     * @return the class that implements the connection factory
     * @throws java.sql.SQLException if unable to create the connection factory
     */
    @Override
    protected ConnectionFactory createConnectionFactory() throws SQLException {

        // Let the parent run its setup, but ignore the returned ConnectionFactory
        super.createConnectionFactory();

        // getUrl() may be null; the SAS factory then uses the URL stored in the secure object. The
        // pool's own username and password are never passed on.
        return doCreateConnectionFactory(objectRequester, sasObjectName, getUrl(), getConnectionProperties());
    }

    private Properties getConnectionProperties() {
        try {
            // The properties getter is not visible to this subclass, hence reflection. If the
            // lookup fails, IllegalStateException is thrown when the pool first builds its
            // connections.
            Method getConnectionPropertiesMethod = BasicDataSource.class.getDeclaredMethod("getConnectionProperties");
            getConnectionPropertiesMethod.setAccessible(true);
            return (Properties) getConnectionPropertiesMethod.invoke(this); // throws IllegalAccessException
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException throwable) {
            throw new IllegalStateException("could not get connection properties", throwable);
        }
    }

    ConnectionFactory doCreateConnectionFactory(final ObjectRequester objectRequester, final String sasObjectName,
            final String url, final Properties connectionProperties) {
        // a connection factory that takes the credentials from SAS instead of a configured username and password
        return new SasEnabledDriverConnectionFactory(objectRequester, sasObjectName, url, connectionProperties);
    }
}
