/*
 * Reads and writes EMailGroupType records through the generic BusinessLogic base: newBo hands the
 * base class blank instances, listAll returns whatever loadAll yields, and insert picks its write
 * path by whether the record already carries an ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroupType;

public class EMailGroupTypeService extends BusinessLogic<EMailGroupType> {
    public EMailGroupTypeService(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected EMailGroupType newBo() {
        return new EMailGroupType();
    }
	
	@NotNull
	public List<EMailGroupType> listAll(Connection p_con) throws SQLException {
        return loadAll(p_con);
    }

	/**
	 * Each constant carries a fixed integer code, readable both from the public m_i field and from
	 * getCode.
	 */
	public enum EMailGroupTypeKind {
		SecSignID(2)
		, SignaturePortal(3)
	    ;

		public final int m_i;
		
		private EMailGroupTypeKind(int p_i) {
			m_i = p_i;
		}
		
		public int getCode() {
			return m_i;
		}
	};

    public void insert(@NotNull EMailGroupType p_mailGroupType, Connection p_con) throws SQLException, BoException, StatusException {
    	Objects.requireNonNull(p_mailGroupType, "Given mailGroupType must not be null.");

    	// Without an ID, upsertBo handles the write; with an ID, a probe entity holding only that
    	// ID is counted first, and any match aborts with StatusException before insertNewBo runs.
    	if (p_mailGroupType.getId() == null) {
            upsertBo(p_mailGroupType, p_con);
    	} else {
    		EMailGroupType entity = new EMailGroupType();
    		entity.setId(p_mailGroupType.getId());
    		long count = countRows(entity, p_con);
    		if (count > 0) {
    			throw new StatusException("EMailGroupType with ID " + p_mailGroupType.getId() + " already exists.");
    		}

    		insertNewBo(p_mailGroupType, p_con);
    	}
	}
}
