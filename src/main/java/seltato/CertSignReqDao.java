package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertSignReq;

/**
 * Business logic of the certificate signing requests waiting for authorisation (table
 * CertSignReq).
 */
public class CertSignReqDao extends BusinessLogic<CertSignReq> {

    public CertSignReqDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected CertSignReq newBo() {
        return new CertSignReq();
    }

    /**
     * The requests that match the set attributes and filters of the pattern.
     */
    @NotNull
    public List<CertSignReq> findAll(@NotNull CertSignReq pattern, Connection connection) throws SQLException {
        // The list from findByExample is returned as it is, with no copy.
        return findByExample(pattern, connection);
    }
}
