/*
 * Stand-in for the maker's SAS client, which no registry serves: instead of asking the SAS
 * secure-object server, it reads the secure object NAME from the file NAME.properties in a
 * local folder, one property an attribute.
 */
package org.welraria.sas.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.welraria.sas.schema.Attribute;
import org.welraria.sas.schema.Sas;

public class ObjectRequester {

    private final File folder;

    public ObjectRequester(File folder) {
        this.folder = folder;
    }

    public Sas getSecureObject(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, name + ".properties"))) {
            properties.load(in);
        }

        Map<String, Object> attributes = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            attributes.put(key, new Attribute(properties.getProperty(key)));
        }
        return new Sas(attributes);
    }
}
