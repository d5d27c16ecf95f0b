/*
 * Reads the evidence record bytes of a cached entry by its id on the caller's connection, and
 * supplies empty EvidRecCache objects through newBo.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EvidRecCache;

public class EvidRecCacheDao extends BusinessLogic<EvidRecCache> {
    
    public EvidRecCacheDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EvidRecCache newBo() {
        return new EvidRecCache();
    }

    public byte[] getCachedData(Long erCacheId, Connection c) throws SQLException, StatusException {
        // A null id is rejected before any lookup, so this message then reads "null" where the id
        // would be.
        if (erCacheId == null) {
            throw new SQLException("ID for cached evidence record " + erCacheId + " could not be found.");
        }
        EvidRecCache evidRecCache = findById(erCacheId, c);
        if (evidRecCache == null) {
            throw new SQLException("Cached evidence record " + erCacheId + " could not be found.");
        }

        return evidRecCache.getEvidenceRecord();
    }

}
