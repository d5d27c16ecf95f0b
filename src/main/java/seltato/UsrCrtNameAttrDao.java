package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.dave.bo.UsrCrtNameAttr;

/**
 * A Data Access Object (DAO) for the name attributes of the certificates in the certificate and
 * OCSP response registry, by which certificates are searched. Each row holds one component of the
 * subject or issuer name (or one extension) of the certificate named by issuer ID and serial
 * number; the attribute type tells which name it belongs to.
 */
public class UsrCrtNameAttrDao extends BusinessLogic<UsrCrtNameAttr> {

    /**
     * The name components that are stored: OID, short name and how to read the value.
     */
    private static final String[][] COMPONENTS = {
        {"2.5.4.3", "CN"}, {"2.5.4.6", "C"}, {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}, {"2.5.4.9", "STREET"},
        {"2.5.4.10", "O"}, {"2.5.4.11", "OU"}, {"0.9.2342.19200300.100.1.1", "UID"},
        {"0.9.2342.19200300.100.1.25", "DC"}, {"2.5.4.42", "GN"}, {"2.5.4.4", "SN"}, {"2.5.4.65", "PSEUDONYM"},
        {"2.5.4.12", "T"}, {"2.5.4.13", "DESCRIPTION"}, {"2.5.4.5", "SERIALNUMBER"}, {"2.5.4.17", "POSTALCODE"},
        {"1.2.840.113549.1.9.1", "E"}
    };

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public UsrCrtNameAttrDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UsrCrtNameAttr newBo() {
        return new UsrCrtNameAttr();
    }

    /**
     * Inserts one attribute row.
     */
    public void insert(UsrCrtNameAttr attribute, Connection connection) throws StatusException, SQLException, BoException {
        insertBo(attribute, connection);
    }

    /**
     * Deletes the rows that match the filter.
     *
     * @return the number of deleted rows.
     */
    public long delete(UsrCrtNameAttr filter, Connection connection) throws StatusException, SQLException {
        // The count is 0 when no row matches the filter.
        return deleteBoCount(filter, connection);
    }

    /** Same as {@link #delete}. */
    public long deleteByExample(UsrCrtNameAttr filter, Connection connection) throws StatusException, SQLException {
        return delete(filter, connection);
    }

    /**
     * Stores one row for each component of a name.
     *
     * @param name the subject or issuer name.
     * @param issuerId the ID of the issuer of the certificate.
     * @param serialNumber the serial number of the certificate, stored in decimal.
     * @param attrType which name the components belong to, e.g. 1 subject, 2 issuer.
     * @param connection the connection to use.
     */
    public void insertNameAttributes(DistinguishedName name, Long issuerId, BigInteger serialNumber, int attrType,
            Connection connection) throws StatusException, SQLException, BoException {
        // A null name stores no rows and raises no error.
        if (name == null) {
            return;
        }
        // Rows are inserted in the order of COMPONENTS. A name with only CN and O set yields two
        // rows.
        for (String[] component : COMPONENTS) {
            // A short name that valueOf has no case for gives null, so that component gets no row.
            String value = valueOf(name, component[1]);
            // Missing and empty components get no row.
            if (value == null || value.isEmpty()) {
                continue;
            }
            UsrCrtNameAttr row = new UsrCrtNameAttr();
            row.setIssuerId(issuerId);
            // A null serial number throws here, but only once some component has a value. Decimal
            // text is stored, e.g. 255 as "255".
            row.setSerialNumber(serialNumber.toString(10));
            row.setAttrType(Long.valueOf(attrType));
            row.setOid(component[0]);
            row.setAttrName(component[1]);
            row.setValue(value);
            // Each row is inserted on its own. If one insert throws, the rows already inserted
            // stay in the connection's transaction.
            insertBo(row, connection);
        }
    }

    /** Same as {@link #insertNameAttributes}. */
    public void storeNameComponents(DistinguishedName name, Long issuerId, BigInteger serialNumber, int attrType,
            Connection connection) throws StatusException, SQLException, BoException {
        insertNameAttributes(name, issuerId, serialNumber, attrType, connection);
    }

    /**
     * Needs a case for each short name in COMPONENTS, otherwise that component is skipped without
     * notice.
     */
    private static String valueOf(DistinguishedName name, String shortName) {
        switch (shortName) {
            case "CN": return name.getCommonName();
            case "C": return name.getCountry();
            case "L": return name.getLocality();
            case "ST": return name.getState();
            case "STREET": return name.getStreet();
            case "O": return name.getOrganization();
            case "OU": return name.getOrganizationalUnit();
            case "UID": return name.getUserId();
            case "DC": return name.getDomainComponent();
            case "GN": return name.getGivenName();
            case "SN": return name.getSurname();
            case "PSEUDONYM": return name.getPseudonym();
            case "T": return name.getTitle();
            case "DESCRIPTION": return name.getDescription();
            case "SERIALNUMBER": return name.getSerialNumber();
            case "POSTALCODE": return name.getPostalCode();
            case "E": return name.getEmailAddress();
            default: return null;
        }
    }
}
