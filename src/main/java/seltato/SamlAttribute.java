/*
 * Holds one SAML attribute: name, optional name format, string value and a flag marking the value
 * as comma-separated multiple values. It has no setters after construction.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SamlAttribute {

    private String name;
    private String nameFormat;
    private String value;
    private Boolean multiValued;


    /**
     * Defaults multiValued to FALSE.
     */
    public SamlAttribute (String name, String nameFormat, String value) {
        this(name,nameFormat,value, Boolean.FALSE);
    }


    /**
     * A null name or value throws NullPointerException; nameFormat and multiValued may be null.
     */
    public SamlAttribute (@NotNull String name, String nameFormat,
                          @NotNull String value, Boolean multiValued) {
        Objects.requireNonNull(name, "SAML attribute name is null.");
        Objects.requireNonNull(value, "SAML attribute value is null.");

        this.name = name;
        this.nameFormat = nameFormat;
        this.value = value;
        this.multiValued = multiValued;
    }


    public String getName() {
        return name;
    }


    public String getNameFormat() {
        return nameFormat;
    }


    public String getValue() {
        return value;
    }


    /**
     * @return true if 'value' holds several values separated by commas
     */
    public Boolean getMultiValued() {
        return multiValued;
    }


    @Override
    public String toString() {
        // Example: name "mail", value "x" gives 'mail'='x', with " (NameFormat='...')" appended
        // only when a format is set.
        String ret = "'" + name + "'='" + value + "'";

        if(null != nameFormat) {
            ret += (" (NameFormat='" + nameFormat +"')");
        }

        return ret;
    }

}
