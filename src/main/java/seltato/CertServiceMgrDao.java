package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.CertServiceMgr;

/**
 * A Data Access Object (DAO) for the certificate service managers of an organization: the
 * external services that issue certificates for the sign units of its users.
 */
public class CertServiceMgrDao extends BusinessLogic<CertServiceMgr> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public CertServiceMgrDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected CertServiceMgr newBo() {
        return new CertServiceMgr();
    }

    /**
     * @param id the ID of the manager.
     * @param connection the connection to use.
     * @return the manager.
     */
    public CertServiceMgr getById(Long id, Connection connection) throws SQLException, StatusException {
        return findById(id, connection);
    }

    /**
     * Lists the managers of an organization.
     *
     * @param orgId the organization.
     * @param activeOnly true to list the active managers only.
     * @param connection the connection to use.
     * @return the managers.
     */
    public ArrayList<CertServiceMgr> listByOrg(Long orgId, Boolean activeOnly, Connection connection) throws SQLException {
        CertServiceMgr example = new CertServiceMgr();
        example.setOrgId(orgId);
        // A null or false activeOnly lists both active and inactive managers; only TRUE narrows
        // the list.
        if (Boolean.TRUE.equals(activeOnly)) {
            example.setActive(Boolean.TRUE);
        }
        // The result is copied into a new ArrayList to match the declared return type.
        return new ArrayList<>(findByExample(example, connection));
    }

    /**
     * Lists the managers of an organization with the given active flag.
     *
     * @param orgId the organization.
     * @param active the active flag of the managers to list.
     * @param connection the connection to use.
     * @return the managers.
     */
    public List<CertServiceMgr> listActive(Long orgId, boolean active, Connection connection) throws SQLException {
        CertServiceMgr example = new CertServiceMgr();
        example.setOrgId(orgId);
        // Unlike listByOrg, this always filters: false lists only the inactive managers.
        example.setActive(Boolean.valueOf(active));
        return findByExample(example, connection);
    }

    /**
     * Deletes the managers that match the filter.
     *
     * @return the number of deleted rows.
     */
    public long delete(CertServiceMgr filter, Connection connection) throws StatusException, SQLException {
        return deleteBoCount(filter, connection);
    }

    /**
     * Inserts a new manager; its ID is set afterwards.
     */
    public void insert(CertServiceMgr manager, Connection connection) throws StatusException, SQLException, BoException {
        insertBo(manager, connection);
    }

    /**
     * Writes the values of {@code values} into the rows that match {@code where}.
     *
     * @return the number of updated rows.
     */
    public long update(CertServiceMgr values, CertServiceMgr where, Connection connection)
            throws StatusException, SQLException, LookupException, BoException {
        // values and where are separate objects, so the filter is not changed by the new values.
        return replaceBo(values, where, connection);
    }
}
