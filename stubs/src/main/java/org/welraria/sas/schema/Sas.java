/*
 * Stand-in for the maker's SAS schema, which no registry serves: a secure object, its attributes by name.
 */
package org.welraria.sas.schema;

import java.util.Map;

public class Sas {

    private final Map<String, Object> attributes;

    public Sas(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
