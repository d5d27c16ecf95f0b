package welroren.dave.bo;

import seltato.LookupException;
import seltato.AnnotationFieldException;
import seltato.BoException;
import seltato.Entity;
import seltato.QbePatternConditionException;

/**
 * A name attribute (e.g. the common name, OID 2.5.4.3) of a certificate or of its subject or
 * issuer name, with its value; the certificate is given by its serial number and issuer.
 */
public class UsrCrtNameAttr extends Entity {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 20250101001L;

    /** Operator code of "&gt;=" in the search conditions. */
    private static final int GREATER_OR_EQUAL = 7;

    private Long issuerId;
    private String serialNumber;
    private String oid;
    /**
     * Unlike the plain fields, this is not listed in attributeNames.
     */
    private UsrCrtNameAttr linkedAttr;
    private Long attrType;
    private Long nameTypeId;
    private String attrName;
    /**
     * This is not an attribute itself. Its non-null values take effect as conditions only when
     * activateLimits() is called.
     */
    private UsrCrtNameAttr lowerLimit;
    private Long type;
    private String value;

    /**
     * linkedAttr and lowerLimit are left out, so defAttributes() reports only plain values.
     */
    private static final String[] attributeNames = {"issuerId", "serialNumber", "oid", "attrType", "nameTypeId", "attrName", "type", "value"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the certificate key is required. The OID, name and value may stay null.
        checkRequired("serialNumber", serialNumber);
        checkRequired("issuerId", issuerId);
    }

    public Long getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(Long issuerId) {
        this.issuerId = issuerId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public UsrCrtNameAttr getLinkedAttr() {
        return linkedAttr;
    }

    public void setLinkedAttr(UsrCrtNameAttr linkedAttr) {
        this.linkedAttr = linkedAttr;
    }

    public Long getAttrType() {
        return attrType;
    }

    public void setAttrType(Long attrType) {
        this.attrType = attrType;
    }

    public Long getNameTypeId() {
        return nameTypeId;
    }

    public void setNameTypeId(Long nameTypeId) {
        this.nameTypeId = nameTypeId;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public UsrCrtNameAttr getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(UsrCrtNameAttr lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Applies the SQL function with the code (of {@link seltato.FilterCriteria}, e.g. 24) to the
     * attribute in the search condition.
     */
    public void setOrdering(String attributeName, int function) throws QbePatternConditionException {
        addWhereFunctionPattern(attributeName, function);
    }

    /**
     * Turns the attributes set in the lower limit (see {@link #setLowerLimit(UsrCrtNameAttr)}) into
     * "attribute &gt;= value" conditions of this search pattern. Without a lower limit nothing
     * changes.
     *
     * @throws IllegalStateException if a condition cannot be added
     */
    public void activateLimits() {
        // A missing lower limit is not an error, and no conditions are added.
        if (lowerLimit == null) {
            return;
        }
        try {
            addLowerLimit("issuerId", lowerLimit.getIssuerId());
            addLowerLimit("serialNumber", lowerLimit.getSerialNumber());
            addLowerLimit("oid", lowerLimit.getOid());
            addLowerLimit("attrType", lowerLimit.getAttrType());
            addLowerLimit("nameTypeId", lowerLimit.getNameTypeId());
            addLowerLimit("attrName", lowerLimit.getAttrName());
            addLowerLimit("type", lowerLimit.getType());
            addLowerLimit("value", lowerLimit.getValue());
        } catch (BoException e) {
            // the attribute names are this class's own, so the conditions are always valid
            throw new IllegalStateException(e);
        }
    }

    private void addLowerLimit(String attributeName, Object value)
            throws AnnotationFieldException, QbePatternConditionException, BoException {
        // A null value in the lower limit means no limit for that attribute, rather than a
        // condition against null.
        if (value != null) {
            addPatternCondition(attributeName, GREATER_OR_EQUAL, value);
        }
    }
}
