package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SigDocOverHash;

/**
 * Data access for SigDocOverHash rows; newBo supplies blank instances to the base.
 */
public class SigDocOverHashDao extends BusinessLogic<SigDocOverHash> {

    public SigDocOverHashDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigDocOverHash newBo() {
        return new SigDocOverHash();
    }

    /**
     * The number of nodes matching the pattern; the dummy row (see {@link SigDocOverHash#DUMMY_ID})
     * is no node and is not counted.
     */
    @Override
    public long countAll(SigDocOverHash pattern, Connection connection) throws SQLException {
        return super.countAll(withoutDummy(pattern), connection);
    }

    /**
     * All nodes, without the dummy row.
     */
    @Override
    public List<SigDocOverHash> loadAll(Connection connection) throws SQLException {
        return findByExample(withoutDummy(newBo()), connection);
    }

    private static SigDocOverHash withoutDummy(SigDocOverHash pattern) {
        // operator 11: "<>"
        pattern.setAttribute("id", 11, SigDocOverHash.DUMMY_ID);
        return pattern;
    }
}
