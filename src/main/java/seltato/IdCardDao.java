package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdCard;

/**
 * Data access for IdCard rows, with a lookup by owning person.
 */
public class IdCardDao extends BusinessLogic<IdCard>
{
	public IdCardDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected IdCard newBo()
	{
		return new IdCard();
	}
	
	/**
	 * Search for all {@link IdCard IDCard} objects having a certain personId.
	 * 
	 * @param personId id of person
	 * @param conn opened and active JDBC connection
	 * @return list of IdCard objects, might be empty, never null
	 */
	@NotNull
	public List<IdCard> findByPersonId(Long personId, Connection conn) throws SQLException, StatusException 
	{
		// Matches on the PERSONID column; no matches give an empty list.
		return findListByIdAndAttr(personId, "PERSONID", conn);
	}
}
