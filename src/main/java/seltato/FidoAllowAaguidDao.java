/*
 * Reads and replaces the allowed authenticator AAGUID strings kept per organization id. getAaguids
 * projects the matching rows to their AAGUID values. insertAaguids first deletes the
 * organization's rows and then writes one row per given string, so earlier entries for that org
 * are removed before the new ones go in. SQL failures surface as StatusException in both methods.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.FidoAllowAaguid;

public class FidoAllowAaguidDao extends BusinessLogic<FidoAllowAaguid> {

    public FidoAllowAaguidDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected FidoAllowAaguid newBo() {
        return new FidoAllowAaguid();
    }

    public List<String> getAaguids(Long secSignOrgId, Connection connection) throws StatusException {
        if (secSignOrgId == null) {
            throw new StatusException("Cannot get AAGUIDS for an orgid because orgid is null!");
        }

        FidoAllowAaguid fidoAllowAaguid = new FidoAllowAaguid();
        fidoAllowAaguid.setSecSignOrgId(secSignOrgId);

        List<FidoAllowAaguid> fidoAllowAaguids;
        try {
            fidoAllowAaguids = findByExample(fidoAllowAaguid, connection);

            // No rows gives an immutable empty list rather than a new ArrayList.
            if (fidoAllowAaguids.isEmpty())
                return Collections.emptyList();

            // The list is sized to the row count, and the AAGUIDs keep the order findByExample
            // returned.
            List<String> aaguids = new ArrayList<String>(fidoAllowAaguids.size());

            for (FidoAllowAaguid az : fidoAllowAaguids) {
                aaguids.add(az.getAaguid());
            }

            return aaguids;
        }
        catch (SQLException e) {
            throw new StatusException("Cannot get AAGUIDs: " + e.getMessage(), e);
        }

    }


    public void insertAaguids(Long secsignId, List<String> aaguids, Connection connection) throws StatusException {
        if (secsignId == null) {
            throw new StatusException("Cannot insert AAGUID for an orgid because orgid is null!");
        }

        FidoAllowAaguid fidoAllowAaguid = new FidoAllowAaguid();
        fidoAllowAaguid.setSecSignOrgId(secsignId);

        try {
            // The delete runs first with an example holding only the org id. Entries absent from
            // the new list are therefore gone afterwards, and an empty list leaves the org with no
            // entries.
            deleteBoCount(fidoAllowAaguid, connection);

            for (String aaguid : aaguids) {
                // The same example object is reused for every AAGUID; only its aaguid field
                // changes between upserts.
                fidoAllowAaguid.setAaguid(aaguid);

                upsertBo(fidoAllowAaguid, connection);
            }
        }
        catch (BoException | StatusException | SQLException e) {
            throw new StatusException("Cannot insert AAGUID: " + e.getMessage(), e);
        }


    }

}
