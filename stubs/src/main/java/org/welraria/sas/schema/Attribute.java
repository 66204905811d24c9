/*
 * Stand-in for the maker's SAS schema, which no registry serves: one attribute of a secure object.
 */
package org.welraria.sas.schema;

public class Attribute {

    private final String value;

    public Attribute(String value) {
        this.value = value;
    }

    public String getSingleStringValue() {
        return value;
    }
}
