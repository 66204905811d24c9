package org.welraria.engage.foundation.dbcp;

import java.io.File;
import java.sql.Connection;

import org.welraria.sas.client.ObjectRequester;

/**
 * Connects to the H2 database that a secure object names, as the user it names.
 * Arguments: the folder of the secure-object files, the name of the secure object.
 */
public class SasDataSourceExample {

    public static void main(String[] args) throws Exception {
        SasEnabledBasicDataSource dataSource = new SasEnabledBasicDataSource();
        dataSource.setObjectRequester(new ObjectRequester(new File(args[0])));
        dataSource.setSasObjectName(args[1]);
        dataSource.setDriver(new org.h2.Driver()); // no URL is set: it comes from the secure object
        // No container runs @PostConstruct here, so initialize is called by hand before the first
        // connection.
        dataSource.initialize();

        try (Connection connection = dataSource.getConnection()) {
            System.out.println("Connected as " + connection.getMetaData().getUserName());
        } finally {
            // Closing the pool, not just the connection, releases the connections it holds.
            dataSource.close();
        }
    }
}
