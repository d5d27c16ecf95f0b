/*
 * Grants and revokes an organization's access to trusted CAs, stored as rows that pair a trusted
 * CA id with an org id. updateTrustedCAAccesses applies a bulk request by calling
 * removeTrustedCAAccess and addTrustedCAAccess for each id on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCAAccess;

public class TrustedCAAccessService extends BusinessLogic<TrustedCAAccess> {

    public TrustedCAAccessService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected TrustedCAAccess newBo() {
        return new TrustedCAAccess();
    }


    public StatusResponse2 updateTrustedCAAccesses(BulkIdRequest request, Long orgId, Connection conn) throws SQLException, StatusException {
        StatusResponse2 response = new StatusResponse2();

        // Deletions run before additions, so an id present in both arrays ends up granted. A null
        // array is skipped, but a null element throws at longValue.
        Integer[] toBeDeleted = request.getIdsToDelete();
        if (toBeDeleted != null) {
            for (Integer trustedCAId : toBeDeleted) {
                removeTrustedCAAccess(trustedCAId.longValue(), orgId, conn);
            }
        }

        Integer[] toBeAdded = request.getIdsToAdd();
        if (toBeAdded != null) {
            for (Integer trustedCAId : toBeAdded) {
                addTrustedCAAccess(trustedCAId.longValue(), orgId, conn);
            }
        }

        // The response is always code 0 and OK, because any failure leaves as an exception
        // instead. Changes made before that failure are not undone here.
        response.setStatusCode(0);
        response.setStatusMsg("OK");

        return response;
    }


    public void addTrustedCAAccessIfMissing(Long trustedCAId, Long orgId, Connection conn) throws StatusException, SQLException {

        TrustedCAAccess bo = new TrustedCAAccess();
        bo.setTrustedCAId(trustedCAId);
        bo.setOrgId(orgId);

        // Rows are counted by org and CA id first, so an existing pair is left alone. Unlike
        // addTrustedCAAccess, this method does not check for nulls.
        if (this.countRows(bo, conn) == 0) {

            try {
                this.upsertBo(bo, conn, false);
            }
            catch (LookupException e) {
                throw new StatusException("Could not insert the trusted CA access.", e);
            }
        }
    }

    public void addTrustedCAAccess(Long trustedCAId, Long orgId, Connection conn) throws StatusException, SQLException {

        Objects.requireNonNull(trustedCAId, "Cannot add trusted CA access. TrustedCAId is null.");
        Objects.requireNonNull(orgId, "Cannot add trusted CA access. OrgId is null.");

        TrustedCAAccess dbo = new TrustedCAAccess();
        dbo.setTrustedCAId(trustedCAId);
        dbo.setOrgId(orgId);

        try {
            // There is no existence check: the pair goes straight to upsertBo, and a
            // LookupException becomes a StatusException.
            this.upsertBo(dbo, conn, false);
        }
        catch (LookupException e) {
            throw new StatusException("Could not insert the trusted CA access.", e);
        }
    }

    public void removeTrustedCAAccess(@NotNull Long trustedCAId, @NotNull Long orgId, Connection conn) throws StatusException, SQLException {

        Objects.requireNonNull(trustedCAId, "Cannot delete trusted CA access. TrustedCAId is null.");
        Objects.requireNonNull(orgId, "Cannot delete trusted CA access. OrgId is null.");

        TrustedCAAccess bo = new TrustedCAAccess();
        bo.setTrustedCAId(trustedCAId);
        bo.setOrgId(orgId);

        // Deletes by example on both ids, so only this pairing is removed and other orgs keep
        // their access to the same CA.
        this.deleteBo(bo, conn);
    }

    public List<TrustedCAAccess> listTrustedCAAccesses(@NotNull Long orgId, Connection conn) throws SQLException {

        Objects.requireNonNull(orgId, "Cannot get list of trusted CA access. OrgId is null.");

        TrustedCAAccess bo = new TrustedCAAccess();
        bo.setOrgId(orgId);

        return this.findByExample(bo, conn);
    }

}
