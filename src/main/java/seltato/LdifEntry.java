package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an LDIF file: its distinguished name and its attribute values in file order.
 */
public class LdifEntry {

    private final String dn;
    private final List<LdifAttribute> attributes = new ArrayList<>();

    public LdifEntry(String dn) {
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }

    public void addAttribute(LdifAttribute attribute) {
        attributes.add(attribute);
    }

    public List<LdifAttribute> getAttributes() {
        // This is the live list, not a copy, so adding to it changes the entry.
        return attributes;
    }

    /**
     * The first value of the named attribute. The name is compared ignoring case; a name without
     * options also finds the attribute with options, e.g. "userCertificate" finds
     * "userCertificate;binary" when there is no plain "userCertificate".
     *
     * @return the attribute value, or null when the entry has none
     */
    public LdifAttribute getAttribute(String name) {
        for (LdifAttribute attribute : attributes) {
            if (attribute.getName().equalsIgnoreCase(name)) {
                return attribute;
            }
        }
        // The option pass runs only after no exact match, so a plain attribute wins over one with
        // options. A name that itself has options is only matched exactly.
        if (name.indexOf(';') < 0) {
            for (LdifAttribute attribute : attributes) {
                String attributeName = attribute.getName();
                int options = attributeName.indexOf(';');
                // options > 0 skips a name starting with ";". E.g. "userCertificate;binary" has
                // options 15 and the prefix "userCertificate".
                if (options > 0 && attributeName.substring(0, options).equalsIgnoreCase(name)) {
                    return attribute;
                }
            }
        }
        return null;
    }
}
