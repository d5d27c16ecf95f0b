package seltato;

import java.io.Serializable;

/**
 * One transform filter of an XML signature (XPath Filter 2.0): which nodes of the document the
 * signature covers, given by an XPath expression and how it combines with the nodes selected so
 * far (intersect, subtract or union).
 */
public class SignatureStamp implements Serializable {

    /**
     * Instances are serialised, so changing the fields breaks reading earlier serialised stamps
     * unless this number changes with them.
     */
    private static final long serialVersionUID = 1L;

    public static final String INTERSECT = "intersect";

    public static final String SUBTRACT = "subtract";

    public static final String UNION = "union";

    /**
     * Not checked against INTERSECT, SUBTRACT or UNION: any string, or null, can be set.
     */
    private String filter;

    private String xpath;

    public SignatureStamp() {
    }

    public SignatureStamp(String filter, String xpath) {
        this.filter = filter;
        this.xpath = xpath;
    }

    /** intersect, subtract or union */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    @Override
    public String toString() {
        // For example "subtract:/a/b"; a null filter or xpath prints as "null".
        return filter + ":" + xpath;
    }
}
