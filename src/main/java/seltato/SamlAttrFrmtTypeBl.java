package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrFrmtType;

public class SamlAttrFrmtTypeBl extends BusinessLogic<SamlAttrFrmtType> {

	public SamlAttrFrmtTypeBl(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	/**
	 * Returns the attribute format type name of the given format type ID.
	 * 
	 * @param attrFormatId the attribute format ID to resolve
	 * @param conn         the database connection
	 * @return the attribute format type name for the given ID.
	 * @throws StatusException if the attribute format type could not be found
	 */
	public String getAttrFormatTypeName(Long attrFormatId, Connection conn) throws StatusException {
		final SamlAttrFrmtType boExample = new SamlAttrFrmtType();
		boExample.setId(attrFormatId);
		final List<SamlAttrFrmtType> boList;
		try {
			// SQL errors are wrapped in a StatusException that keeps the cause.
			boList = findByExample(boExample, conn);
		} catch (SQLException e) {
			throw new StatusException(
					"Could not query the SAML attribute format type having ID= " + attrFormatId + " from the database: "
							+ e.getMessage(),
					e);
		}
		// Zero or several matches both throw StatusException, so a name is returned only when
		// exactly one row has that ID.
		if (boList.isEmpty()) {
			throw new StatusException(
					"Did not find a SAML attribute format type having ID= " + attrFormatId + " in the database.");
		}
		if (boList.size() != 1) {
			throw new StatusException("Found " + boList.size()
					+ " SAML attribute format type having ID= " + attrFormatId + " in the database. Expected exactly one.");
		}
		final SamlAttrFrmtType samlAttrFrmtTypeBO = boList.get(0);
		return samlAttrFrmtTypeBO.getName();
	}

	@Override
	protected welroren.mobile.bo.SamlAttrFrmtType newBo() {
		return new SamlAttrFrmtType();
	}
}
