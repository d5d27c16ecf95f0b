/*
 * Reads and inserts EMailPttrnType records: listAll returns what loadAll yields, and insert writes
 * a new type only when it carries an ID not yet present.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPttrnType;

public class EMailPatternTypeService  extends BusinessLogic<EMailPttrnType> {
	public EMailPatternTypeService (AppContext p_oAppContext, SecAppServerThread p_oCallingThread) {
        super(p_oAppContext, p_oCallingThread);
    }


    @NotNull
	public List<EMailPttrnType> listAll(Connection p_con) throws SQLException {
        return loadAll(p_con);
    }

    public void insert(@NotNull EMailPttrnType emailPatternType, Connection conn) throws SQLException, StatusException, LookupException {
        Objects.requireNonNull(emailPatternType, "Cannot insert EMailPttrnType. Given type must not be null.");

        EMailPttrnType toCheck = new EMailPttrnType();
        toCheck.setTypeId(emailPatternType.getTypeId());
        // With a null ID the count is forced to 0, so the existence branch is skipped and the
        // null-ID branch throws LookupException. For example, ID 4 already stored gives
        // StatusException, while ID 4 absent reaches insertNewBo.
        final long existingCount = (emailPatternType.getTypeId() == null) ? 0 : countRows(toCheck, conn);

        if (existingCount > 0) {
            throw new StatusException("Cannot insert EMailPttrnType. Given type already exists.");
        } else if (emailPatternType.getTypeId() == null) {
            throw new LookupException(emailPatternType, "Cannot insert EMailPttrnType. Given type must have an ID.");
        } else {
            insertNewBo(emailPatternType, conn);
        }
    }

	@Override
	protected EMailPttrnType newBo() {
		return new EMailPttrnType();
	}
}
