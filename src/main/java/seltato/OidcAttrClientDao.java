package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;

/**
 * Persistence of the token attributes an OpenID Connect client receives.
 */
public class OidcAttrClientDao extends BusinessLogic<OidcAttrClient> {

	public OidcAttrClientDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected OidcAttrClient newBo() {
		return new OidcAttrClient();
	}

	/**
	 * Lists the rows that match the set attributes of the example.
	 */
	public List<OidcAttrClient> list(OidcAttrClient example, Connection connection) throws SQLException {
		return findByExample(example, connection);
	}

	public void insert(OidcAttrClient attrClient, Connection connection) throws StatusException, SQLException, AccessException {
		insertNewBo(attrClient, connection);
	}

	/**
	 * Deletes the rows that match the set attributes of the example.
	 * @return The number of deleted rows.
	 */
	public long delete(OidcAttrClient example, Connection connection) throws StatusException, SQLException {
		return deleteBoCount(example, connection);
	}

	public long deleteMatching(OidcAttrClient example, Connection connection) throws StatusException, SQLException {
		return delete(example, connection);
	}
}
