package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.SoftSignUserGrp;

/** Class providing methods to access the data of soft sign units in the database.
 */
public class SoftSignUnitManager extends BusinessLogic <SoftSignUnit> {
	
	/** Constructor creating an instance of this class for a certain application context and thread.
	 *
	 * @param context the application context
	 * @param session the session details of the current thread
	 */

	public SoftSignUnitManager (AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	// creates and returns an empty instance of the SoftSignUnit class
	@Override
	protected SoftSignUnit newBo() {
		return new SoftSignUnit();
	}

	/** Returns all or selected SoftSignUnits assigned to a User or User Group from the database.
	 * <p>
	 * If neither {@code all}, {@code userIdId} nor {@code userGroupId} is specified and {@code useSeal} is not
	 * true, this method returns null.
	 * <p>
	 * If {@code checkCertificate} is true, soft sign units whose certificate is not valid at the current moment
	 * are removed from the returned list until the first soft sign unit with a valid certificate is found.
	 * 
	 * @param all if true, the method may be called without a UserIdId or UserGroupId
	 * @param 	userIdId optional ID of the user to whom the soft sign units have to be assigned
	 * @param	userGroupId optional ID of a user group; only soft sign units assigned to users of this group are
	 * 		returned. This parameter must remain null if {@code userIdId} is not null.
	 * @param 	orgId		organization ID to which the returned softsign units have to be assigned in the database
	 * @param	active	value of the active flag used in the database query
	 * @param	checkCertificate if true, the list of soft sign units will be filtered by the validity of their
	 * 		certificates
	 * @param	useSeal		value of the seal flag used in the database query
	 * @param	connection		database connection on which the database query will be executed
	 * @return The method returns a list of soft sign units matching the specific search criteria or null if
	 * 		no selection criteria were given.
	 * 
	 *@throws StatusException	if both user ID and user group ID are given, the organisation ID is null or the
	 * 		search pattern could not be set
	 */
	
	public List <SoftSignUnit> findSoftSignUnits (boolean all, Long userIdId, Long userGroupId, Long orgId,
			boolean active, boolean checkCertificate, Boolean useSeal, Connection connection) 
							throws SQLException, StatusException {

		// Without any selector the query would only filter by org, active flag and seal flag, so
		// it is refused. A non-null true useSeal counts as a selector because seals are not bound
		// to a user.
		if (! all && userIdId == null && userGroupId == null && (useSeal == null || ! useSeal)) {
			Logger.logInfo("No soft sign unit will be returned from the database since no UserIdId was specified. "
					+ "useSeal=" + useSeal);
			return null;
		}
		
		if (userIdId != null && userGroupId != null)
			throw new StatusException("UserIdId and userGroupId cannot be specified both at the same time to " +
																	"find SoftSignUnits.");
		// Query-by-example pattern: only the attributes set below become conditions. useSeal left
		// null applies no seal filter, which findForOrgAndGroup relies on to get all unit types.
		SoftSignUnit softSignUnitExample = new SoftSignUnit();
		
		if (null != userGroupId) {

			// Only soft sign units belonging to the users of the given user group shall be returned
			UserRole patternInUserRole = new UserRole();
			patternInUserRole.setUserGroupId(userGroupId);
			UserRole selectInUserRole = new UserRole();
			selectInUserRole.setUserIdId(1L);
			patternInUserRole.setTableNameForNestedSelect("UserRole");
			patternInUserRole.setSelectListPattern(selectInUserRole);
			try {
				// 12 selects an IN condition
				softSignUnitExample.setPatternCondition("useridid", 12, patternInUserRole);
			} catch (DatabaseException2 dbe) {
				throw new StatusException("Cannot set pattern IN condition for userIdId to find SoftSignUnits" +
						" for userGroupId '" + userGroupId + "': " + dbe.getMessage(), dbe);
			}
		} else if (null != userIdId)
			softSignUnitExample.setUserIdId(userIdId);
		
		// Checked after the user and group checks, so a call with neither selector returns null
		// even when orgId is null.
		if (orgId == null) 
			throw new StatusException("Cannot get softsignunit. OrgID is null.");
	
		softSignUnitExample.setOrgId(orgId);
		
		softSignUnitExample.setActive(active);
		
		softSignUnitExample.setUseSeal(useSeal);
		
		// Copied into an ArrayList so the iterator below can remove elements whatever list type
		// findByExample returns.
		List <SoftSignUnit> units = new ArrayList<>(findByExample(softSignUnitExample, connection));
		
		if (checkCertificate && ! units.isEmpty()) {
			// check if the certificates of at least one soft sign unit are not expired
			Date now = new Date ();
			
			// Only leading units are filtered. Units with an invalid certificate are removed until
			// the first valid one, and the loop stops there, so later units stay unchecked. Units
			// without a certificate blob or with an unparsable one are kept.
			for (Iterator <SoftSignUnit> it = units.iterator(); it.hasNext();) {
				SoftSignUnit unit = it.next();
				byte [] certData = unit.getCertificate();
				
				if (null == certData) {
					Logger.logWarning("SoftSignUnit " + unit.getId() + " does not contain a certificate blob. "
							+ "Cannot check if the certificate is expired.");
					continue;
				} 
				
				try {
					X509CertImpl cert = new X509CertImpl(certData);
					
					// Both bounds are strict: a certificate whose notBefore or notAfter equals now
					// counts as not valid.
					if (cert.getNotAfter().after(now) && cert.getNotBefore().before(now)) {
						Logger.logVerbose("The certificate of SoftSignUnit " + unit.getId() + " is suitable for the userID "
								+ userIdId + " since it will expiry only on " + cert.getNotAfter());
						break;
					}
					it.remove();
				} catch (Exception e) {
					Logger.logException(e, "The certificate of SoftSignUnit " + unit.getId() +
							" cannot be parsed. Cannot check if the certificate is suitable");
				}
			}
		}
		
		return units;
	}

	/** Returns a list of seals available in the database. 
	 * 
	 * @param orgId		Organisation for which the seals shall be queried. 
	 * @param checkCertificate	if true, only active seals are returned
	 * @return The method returns a list of seals which are available for the corresponding organisation. 
	 * Otherwise the method returns an empty list
	 */
	
	public List <SoftSignUnit> findSeals(Long orgId, boolean checkCertificate, 
			Connection connection) {

		SoftSignUnit sealExample = new SoftSignUnit();
		
		sealExample.setOrgId(orgId);
		sealExample.setUseSeal(true); // use this seal for sealing 
		if (checkCertificate) {
			sealExample.setActive(true);
		}
		
		// An SQL failure is only logged, so callers cannot tell a query error from an organisation
		// without seals.
		try {
			return findByExample(sealExample, connection);
		} catch (SQLException sqle) {
			Logger.logError("Error while retrieving seals from DB: " + sqle.getMessage());
		}
		
		return Collections.emptyList();
	}
	
	/** Returns the information about a specific SoftSignUnit from the database. 
	 * 
	 * @param id ID of the SoftSignUnit to be queried
	 * @param connection database connection
	 * 
	 * @return The method returns the SoftSignUnit with the specified ID
	 * @throws StatusException
	 * @throws SQLException
	 */
	
	public SoftSignUnit findSoftSignUnitById(Long id, Connection connection) throws SQLException, StatusException { 
		
		return findById(id, connection);
	}

	/** Returns the soft sign units matching the given example. */
	public List <SoftSignUnit> findUnits(SoftSignUnit example, Connection connection) throws SQLException {
		return findByExample(example, connection);
	}
	
	/** Returns the soft sign units with the given holder name. Optionally, soft sign units without an assigned
	 * userIdId get the userIdId of the user matching their signature certificate assigned in the database.
	 * 
	 * @param orgId			organisation ID to which the returned soft sign units have to belong
	 * @param userName		holder name of the soft sign units
	 * @param assignUserIds	Defines whether or not the userIdId of the soft sign units should be set within the
	 * 				DB if a user matching the certificate of the soft sign unit is found.
	 * @param connection	database connection used to access the database
	 * @return	soft sign units having the given user name in their holder name column
	 *
	 * @throws StatusException thrown if the database could not be read or updated
	 * @throws SQLException		thrown if access to SQL database fails
	 */
	
	public List<SoftSignUnit> assignUserIdsToHolder(Long orgId, String userName, boolean assignUserIds,
			Connection connection) throws StatusException, SQLException {
		
		if (orgId == null)
			throw new StatusException("Cannot get list of signunits for holder. Org ID is null.");
		
		SoftSignUnit signUnitExample = new SoftSignUnit();
		
		signUnitExample.setHolderName(userName);
		signUnitExample.setOrgId(orgId);
		
		// Units that already have a userIdId are left unchanged. For the others the id found
		// through the certificate is set on the returned object even when it is null, before any
		// database update.
		List <SoftSignUnit> signUnits = findByExample(signUnitExample, connection);
		
		if (!signUnits.isEmpty() && assignUserIds) {
			UserIdService2 userIdService = new UserIdService2(context, session);

			for (SoftSignUnit softSignUnit : signUnits) {
				if (softSignUnit.getUserIdId() != null) {
					Logger.logVerbose("The userIdId " + softSignUnit.getUserIdId() + " belonging to the SoftSignUnit " +
							softSignUnit.getId() + " was assigned in the database already.");
					continue;
				}
				
				// A unit without a certificate makes findUserIdIdByCertificate throw
				// NullPointerException. The generic catch below wraps it, aborting the whole loop.
				try {
					
					Long userIdId = findUserIdIdByCertificate(softSignUnit, connection);
					
					softSignUnit.setUserIdId(userIdId);
					
					Logger.logVerbose("The userIdId " + userIdId + " belongs to the SoftSignUnit " +
							softSignUnit.getId() + " according to the matching signature certificate.");

					if (null != userIdId) {
						Logger.logVerbose("Assigning the SoftSignUnit to UserId '" + userIdId + "' in the database.");

						UserId user = userIdService.findById(userIdId, connection);

						if (null == user)
							throw new StatusException("Could not assign the SoftSignUnit to the UserId '" + userIdId +
									"' since the UserID cannot be found in the database.");

						// The lookup searched the session's organisation. This guard keeps a unit
						// from being assigned to a user of another organisation than the one
						// requested.
						if (!orgId.equals(user.getOrgId()))
							throw new StatusException("Could not assign the SoftSignUnit to the UserId '" + userIdId +
									"' User org ID is different from given org ID (" + user.getOrgId() + " != " +
									orgId + ").");
						
						// replaceBo writes the attributes set in the new BO into the rows matching
						// the old BO. Here that is only userIdId, for the row with this id.
						SoftSignUnit oldSoftSignUnit = new SoftSignUnit();
						oldSoftSignUnit.setId(softSignUnit.getId());

						SoftSignUnit newSoftSignUnit = new SoftSignUnit();
						newSoftSignUnit.setUserIdId(userIdId);

						long rowsUpdated = replaceBo (newSoftSignUnit, oldSoftSignUnit, connection);
						
						if (1 != rowsUpdated) 
							throw new StatusException("Could not assign the SoftSignUnit to the UserId '" + userIdId +
									"' since the update in the database has changed " + rowsUpdated +
									" rows instead of 1.");
					}
				} catch (StatusException se) {
					
					// Status 1013 is treated as "no matching user" and logged. The unit stays
					// unassigned and the loop continues. Every other StatusException aborts the
					// remaining units.
					if (se.getStatus() == 1013) { 
						Logger.logInfo("There is no UserID matching the signature certificates of signature unit " +
								softSignUnit +	" in the database.");
					} else {
						throw se;
					}

				} catch (Exception e) {
					throw new StatusException("The look-up of the userID of signature unit " + softSignUnit + " failed: " + 
								e.getMessage(), e);
				}
			}
		}
		
		return signUnits;	
	}

	/** Deletes the soft sign units matching the given BO and their soft sign user group links in the database. 
	 *
	 * @param bo	The bo describing the soft sign units to be deleted in the database
	 * 
	 * @return The method returns the number of deleted entries in the database.
	 * @throws SQLException if the database access failed
	 * @throws StatusException if the deletion failed
	 */
	
	public long deleteUnit(@NotNull SoftSignUnit bo, Connection connection) throws SQLException, StatusException {			

		Objects.requireNonNull(bo, "Cannot delete SoftSignUnit. Given BO is null.");
    
		// The matching units are read first so their group links can be deleted before the units
		// themselves. An empty match deletes no links and deleteBoCount then reports 0.
		List <SoftSignUnit> softSignUnitList = findByExample(bo, connection);
		
		/* first delete the soft key user link in the database */
		
		SoftSignUserGrpDao softsignuserDao = new SoftSignUserGrpDao(context, session);
		
		for (SoftSignUnit softSignUnit : softSignUnitList) {
			SoftSignUserGrp softuserBo = new SoftSignUserGrp();
			
			softuserBo.setSoftSignUnitId(softSignUnit.getId());
			
			softsignuserDao. deleteGroup(softuserBo, connection);
		}

		long numberOfDeletedEntries = deleteBoCount(bo, connection);

		return numberOfDeletedEntries;
	}	
	
	
	/** Returns the userIdId of the user matching the certificate located in the given soft sign unit.
	 *
	 * @param bo 	SoftSignUnit bo containing the certificate
	 * @param connection	SQL connection 
	 * 
	 * @return The method returns the userIdId of the single matching user or null if no user matches.
	 * @throws ParseException	This exception is thrown if the certificate within the softsign unit could not be read.
	 * @throws IOException	This exception is thrown if the certificate within the softsign unit could not be read.
	 * @throws StatusException if more than one user matches the certificate
	 */
	
	public Long findUserIdIdByCertificate (@NotNull SoftSignUnit bo, Connection connection) throws StatusException,
																					ParseException, IOException  {
		Objects.requireNonNull(bo,"There is no soft sign unit given to find userIdId.");
		
		byte [] cert = bo.getCertificate();
		
		Objects.requireNonNull(cert, "There is no certificate for soft sign unit " + bo + " in the database.");
			
		X509CertImpl cer = new X509CertImpl (cert);

		UserCertificateManager userManager = new UserCertificateManager (context, session);
		
		// The search uses the session's organisation, not the unit's orgId.
		Long [] ids = userManager.findUserIdIds (cer, bo.toString(), session.getSessionOrgId(), connection);
		
		// Resulting rule: 0 matches give null, exactly 1 gives that id, 2 or more throw
		// StatusException.
		int num = ids == null ? 0 : ids.length;
		
		if (num == 1) 
			return ids[0];
		else if (num > 1)
			throw new StatusException("Found " + num + " user IDs for org " + session.getSessionOrgId() + 
					" for the signature certificate of soft sign unit " + bo + " instead of the expected exactly one.");
		
		return null;	
	}

	public List <SoftSignUnit> findForOrgAndGroup(Long userIdId, Long orgId, 
												  Connection connection) 
							throws SQLException, StatusException {
		
		return findSoftSignUnits(false /*all soft sign units */, userIdId /*userIdId */, 
								 null /*userGroupId*/, orgId /*orgId */, true /* active */, 
								 true /*check Certificate*/, null /*all types of soft sign units*/, 
								 connection);
	}
	
	public void saveUnit(SoftSignUnit unit, Connection connection) 
														throws ProcessException, StatusException, 
														DatabaseException2, SQLException {
        // A unit saved without an organisation gets getUserNumber() as its orgId.
        if (unit.getOrgId() == null)
        	unit.setOrgId(getUserNumber());
	
		upsertBo(unit, connection);
	}

	// updates attributes assigned to a soft sign unit in the database
	public void updateUnit(SoftSignUnit unit, Connection connection) 
														throws ProcessException, StatusException, 
														DatabaseException2, SQLException {

		if (null == AppContext.getInstance().getSoftSignManager())
			throw new ProcessException(false, "Cannot update the soft sign unit since the SecSignApi is null.");
		
        Long id = unit.getId();
        
        if (null == id)
			throw new ProcessException(false, "Cannot update the soft sign unit since its ID is null.");

		// The certificate is parsed before anything is read or written, so an unparsable
		// certificate aborts the update with no change to the database.
		X509CertImpl cert;
		try {
			cert = new X509CertImpl (unit.getCertificate()); // parse the new certificate of the softkeyunit

		} catch (Exception e) {
			throw new ProcessException(false, "Cannot update the soft sign unit since the new certificate cannot " +
						"be parsed: " + e.getMessage(), e);
		}

        SoftSignUnit oldSoftSignUnit = findById(id, connection);

        // only the following fields are updated
		SoftSignUnit pattern = new SoftSignUnit();
		pattern.setId(id);

		SoftSignUnit newValues = new SoftSignUnit();
		newValues.setHolderName(unit.getHolderName());
		newValues.setCertificate(unit.getCertificate());
		// The seal flag is never taken from unit. It always follows the QC limit found in the new
		// certificate.
		newValues.setUseSeal(cert.hasQcLimit());

		newValues.setDisplayName(unit.getDisplayName());
		newValues.setUnitType(unit.getUnitType());

		newValues.setKeyReference(unit.getKeyReference());
		// The activation date copied from unit is replaced by applyActivationDate when the active
		// state changes.
		newValues.setActivationDate(unit.getActivationDate());
		
		Boolean activate = unit.getActive();
		newValues.setActive(activate);

		// A unit that cannot be found, or is stored as inactive, counts as currently inactive.
		// Activating it then sets a new activation date.
		applyActivationDate(newValues, Boolean.TRUE.equals(activate),
				null != oldSoftSignUnit  &&  oldSoftSignUnit.getActive());

		replaceBo(newValues, pattern, connection);
	}

	/**
	 * Sets the activation date of the soft sign unit if the soft sign unit will be activated.
	 * Deletes the activation date of the soft sign unit if the soft sign unit will be deactivated.
	 *
	 * @param bo                  BO of the soft sign unit to be activated or deactivated
	 * @param activate       true if the soft sign unit shall be active after the update
	 * @param isCurrentlyActivated Activation status of the current soft sign unit in the database.
	 */
	public void applyActivationDate (SoftSignUnit bo, boolean activate, boolean isCurrentlyActivated) {
		if (bo == null) {
			return;
		}

		// Only transitions change the date. Inactive to active stamps now, active to inactive
		// clears it, and an unchanged state keeps the value copied from unit.
		if (activate  &&  !isCurrentlyActivated) {
			bo.setActivationDate(new Date());
		} else if (!activate  &&  isCurrentlyActivated) {
			// Setting the field to null alone would leave the stored date untouched. Naming
			// ActivationDate as a null attribute makes the update write NULL.
			bo.setActivationDate((Date) null);
			bo.setNullAttributes(activationDateAttr);
		}
	}
	/**
	 * Shared by every call. It must not be modified, since the BO may keep the array reference.
	 */
	private final String[] activationDateAttr = new String[]{"ActivationDate"};

	/** Delete a soft sign unit from the database. 
	 * 
	 * @param id ID of the softsignunit that should be deleted in the database
	 * @param connection Database connection
	 * 
	 * @throws ProcessException
	 * @throws StatusException
	 * @throws DatabaseException2
	 * @throws SQLException
	 * @throws ErrorCodeException
	 */

	public void deleteSignUnitById(long id, Connection connection) 
			throws ProcessException, StatusException, 
			DatabaseException2, SQLException, ErrorCodeException {

		// check, if id is referenced in the RemoteSigProv with the softkeyID (-> deletion is not allowed in this case)
		List <RemoteSigProv> remoteSigProv;

		// Deletion is refused while a remote signature provider references this unit. This check
		// runs first, so a refusal leaves every reference and row intact.
		try {
			SecPkiSessionRegistry serviceLocator2 = SecPkiSessionRegistry.getInstance();
			RemoteSigProvService2 remoteSigProvService = serviceLocator2.resolve(RemoteSigProvService2.class);
		
			remoteSigProv = remoteSigProvService.listProvsById (id);
		} catch (SQLException | ErrorCodeException se) {
			throw new StatusException("Cannot get the remote signature provider for the signunit id '" + id 
					+ "': " + se.getMessage(), se);
		}

		if (!remoteSigProv.isEmpty()) {
			StringBuilder lostSigProv = new StringBuilder();

			for ( RemoteSigProv bo : remoteSigProv ) 
			{
				lostSigProv.append("'" + bo.getName() + "' (ID=" + bo.getId() + "), ");
			}
			throw new StatusException("Cannot delete the SoftSignUnit with ID " + id +
					" since it is referenced by the remote signature provider(s): " +
					lostSigProv);
		}

		// set all sign unit references in ActiveSoftSign to null
		ActiveSoftSignDao activeSoftSignDao = new ActiveSoftSignDao(context, session);
		// Each of the six ActiveSoftSign reference columns that point at this id is set to NULL
		// before the row goes, so none keeps a dangling id. Each update may change 0 or 1 rows.
		// More than 1 aborts, and rows updated before that point stay changed on this connection.
		ActiveSoftSign oldActiveSoftSign;
		ActiveSoftSign activeSoftSignNew;

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setRootSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"rootSignUnit"});
		long numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, 
				connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the rootSignUnit reference "  +
					"to null has changed " + numberOfDeletedEntries + " rows.");

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setCrlSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"crlSignUnit"});
		numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the crlSignUnit reference " + 
					"to null has changed " + numberOfDeletedEntries + " rows.");

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setTrustListSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"trustListSignUnit"});
		numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the trustListSignUnit " +
					"reference to null has changed " + numberOfDeletedEntries + " rows.");

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setOcspSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"ocspSignUnit"});
		numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the ocspSignUnit " +
					"reference to null has changed " + numberOfDeletedEntries + " rows.");

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setTimestampSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"timestampSignUnit"});
		numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the timestampSignUnit " +
					"reference to null has changed " + numberOfDeletedEntries + " rows.");

		oldActiveSoftSign = new ActiveSoftSign();
		oldActiveSoftSign.setCertExportSignUnit(id);
		activeSoftSignNew = new ActiveSoftSign();
		activeSoftSignNew.setNullAttributes(new String[] {"certExportSignUnit"});
		numberOfDeletedEntries = activeSoftSignDao.replaceBo(activeSoftSignNew, oldActiveSoftSign, connection);

		if (1 < numberOfDeletedEntries)
			throw new StatusException("The update in table ActiveSoftSign to set the certExportSignUnit " +
					"reference to null has changed " + numberOfDeletedEntries + " rows.");

		// look up the softsignunit with the selected id
		SoftSignUnit signUnit = new SoftSignUnit();
		signUnit.setId(id);

		List<SoftSignUnit> signUnits = findByExample(signUnit, connection);

		// numberOfDeletedEntries is reused here as the row count of the lookup, not as a deletion
		// count.
		numberOfDeletedEntries = signUnits.size();

		if (1 < numberOfDeletedEntries)
			throw new StatusException("There are " + numberOfDeletedEntries + 
					" database rows in the SoftSignUnit table having the ID " + id + ".");
		// The organisation of the found unit scopes the SAML provider lookup. When no row has this
		// id, the SAML step is skipped.
		if (0 != numberOfDeletedEntries) {
			// Remove all references to the soft key from the SAML Service Providers
			SamlIdpConfigManager samlIdpConfigManager = SecPkiSessionRegistry.getInstance().
					resolve(SamlIdpConfigManager.class);
			List<SamlServiceProv> sp = samlIdpConfigManager.getSamlServiceProvsByUnit(id, signUnits.get(0).getOrgId());
			// One shared pattern clears SignUnitId on every provider that used this unit. The null
			// attribute list is what makes the update write NULL.
			SamlServiceProv spPattern = new SamlServiceProv();
			spPattern.setSignUnitId(null);

			spPattern.setNullAttributes(new String[] {"SignUnitId"});
			for (SamlServiceProv spObj : sp) {
				samlIdpConfigManager.updateSamlServiceProv(spPattern, 
						spObj.getId(), spObj.getOrgId());
			}
			Logger.logInfo("Set softkeyID for all SAML service provider that used the softkey from '" + 
					id + "' to null.");
		}
		
		// First delete all entries in the SoftSignUnitHist table that are related to id

		SoftSignUnitHistDao softkeyhistory = new SoftSignUnitHistDao(context, session);
		SoftSignUnitHist bo = new SoftSignUnitHist();
		
		bo.setSoftSignUnitId(id);
		
		// History rows are removed before the unit row, following the order used throughout this
		// method: dependent rows first, unit last.
		softkeyhistory. deleteBoCount(bo, connection);

		signUnit = new SoftSignUnit();
		signUnit.setId(id);
		
		numberOfDeletedEntries = deleteBoCount(signUnit, connection);
	}
	
	/** Returns a hash created from the signature password of a user to store it in the database. 
	 * The hash is created via PBKDF2 with HMAC, a random 16 byte salt, 2048 iterations and a key length of 32 bytes.
	 *
	 * @param password	signature password chosen by the user
	 * @return The method returns a base64 encoding of the salt followed by the password hash created by PBKDF2.
	 */
	
	public static String hashPassword(String password) {
		// Output layout is salt (16 bytes) followed by the PBKDF2-HMAC-SHA256 key (32 bytes), 48
		// bytes in total before base64. verifySignaturePassword splits at these offsets and uses
		// the same 2048 iterations, so all three values must change together.
		BlumBlumShubRandom random = AppContext.getRandom();
		byte [] salt = new byte [16]; // 128 bit salt
		
		random.nextBytes (salt);
		
		Sha256Digest digest = new Sha256Digest();
		Hmac hmac = new Hmac(digest);
		
		// desired key length is the same as the digest length
		byte[] intermediateKey = KeyDerivation.deriveKey(hmac, password.getBytes(StandardCharsets.UTF_8), salt, 2048, 32);

		byte [] encodedFinalKey = new byte[salt.length + intermediateKey.length];
		
		System.arraycopy(salt, 0, encodedFinalKey, 0, salt.length);
		System.arraycopy(intermediateKey, 0, encodedFinalKey, salt.length, intermediateKey.length);
		
		// Encoding 48 bytes gives 64 base64 characters without padding, since 48 is divisible by
		// 3.
		return new String(Base64Codec.encode(encodedFinalKey, false), StandardCharsets.UTF_8);
	}

	/** Send an e-mail to the requestor of a PKCS#10 CSR with the initial password of the private key
	 * that has been created on the HSM. 
	 * 
	 * @param emailAddress	The requestor's e-mail address
	 * @param userProfile	User ID of the requestor
	 * @param lastName	last name of the requestor
	 * @param surName	subject surname of the requestor
	 * @param password	initial password
	 * @param authProvider	certificate profile used to find the e-mail template group
	 * @param patternId ID of the e-mail pattern
	 * @param connection database connection
	 * 
	 * @throws StatusException is thrown if the e-mail could not be sent to the certificate requestor
	 * @throws DatabaseException 
	 */

	public void sendInitialPasswordMail(String emailAddress, UserId userProfile, String lastName,
										String surName, String password, Long authProvider, Long patternId, Connection connection) throws StatusException, DatabaseException {

		// variables to replace in the stored HTML e-mail patterns
		Map <String, String> variables = new HashMap<>();

		// set the variables
		variables. put ("SUBJECT_SURNAME", surName);
		variables. put ("LASTNAME", lastName);
		variables. put ("INITIAL_PASSWORD", password);

		// The e-mail template group is found through the registration authority mapping of the
		// certificate profile, not from the user.
		Long raId = new RegAuthProfileMapper(context, session).
				getEmailGroupId(authProvider, connection);

		Logger.logTrace("Will use the e-mail template group with ID " + raId + " as selected in a " +
				"registration authority that can use the certificate profile " + authProvider + " to send the initial" +
				" password of the generated private key to the request submitter.");

		// Send the e-mail now
		boolean mailSequenceSuccess = EmailPatterns.createPattern(14, patternId).
				withTemplateGroup(raId).withPlaceholders(variables).addUserRecipientAt(userProfile, emailAddress).send(connection);

		if (!mailSequenceSuccess)
			throw new StatusException("The SecSign ID Server could not send an e-mail with the initial password " +
					"of the new remote signature key in the HSM to " + emailAddress + ".");
	}

	/**
	 * Sends the initial password of a new soft key to its owner with the e-mail pattern of initial
	 * passwords (14) of the organization.
	 *
	 * @throws StatusException if the e-mail could not be sent
	 */
	public void sendInitialPasswordMail(String emailAddress, String initialPassword, String ownerName, String ownerFirstName,
			String certProfileName, String procedureName, Long orgId, Connection connection) throws StatusException, DatabaseException {
		Map <String, String> variables = new HashMap<>();
		variables.put("SUBJECT_SURNAME", ownerName);
		variables.put("LASTNAME", ownerName);
		variables.put("FIRSTNAME", ownerFirstName);
		variables.put("INITIAL_PASSWORD", initialPassword);
		variables.put("CERT_PROFILE", certProfileName);
		variables.put("PROCEDURE_NAME", procedureName);
		if (!EmailPatterns.createPattern(14, orgId).withPlaceholders(variables).addUserRecipientAt((UserId) null, emailAddress).send(connection))
			throw new StatusException("The initial password of the new soft key could not be sent to " + emailAddress + ".");
	}

	/**
	 * Informs the registration authorities about a pending CSR of the SecSign ID, see
	 * {@link #notifyRegistrationAuthorities(Long, String, String, String, String, String, String, Long, Connection)}.
	 */
	public void notifyRegistrationAuthorities(Long authProvId, SecSignID secSignId, String emailAddress,
							 String subject, String csrContent, String errorMessage,
							 String errorDetails, Long patternId, Connection connection) throws StatusException, DatabaseException {
		notifyRegistrationAuthorities(authProvId, null == secSignId ? null : secSignId.getUserName(), emailAddress, subject,
				csrContent, errorMessage, errorDetails, patternId, connection);
	}

	/** This method informs registration authorities that can access the given certificate profile about a
	 * pending CSR by sending an e-mail notification to the RAs' e-mail addresses.
	 * 
	 * @param authProvId ID of the certificate profile
	 * @param userName	User name of the certificate holder
	 * @param emailAddress	E-mail address of the certificate holder
	 * @param subject	certificate profile shown in the e-mail
	 * @param csrContent	content of the certificate request
	 * @param errorMessage	problems of the certificate request
	 * @param errorDetails	violation reason of the certificate request
	 * @param patternId ID of the e-mail pattern
	 * @param connection database connection
	 * @throws StatusException if the registration authorities could not be looked up from the database or the
	 * 		e-mail to an RA could not be successfully sent
	 * @throws DatabaseException 
	 */

	public void notifyRegistrationAuthorities(Long authProvId, String userName, String emailAddress,
							 String subject, String csrContent, String errorMessage,
							 String errorDetails, Long patternId, Connection connection) throws StatusException, DatabaseException {

		// 1. Query all registration authorities from the database that can access the certificate profile
		RegAuthCrtProf profileRaExample = new RegAuthCrtProf();
		// The nested select over RegAuthCrtProf, filtered by certificate profile, supplies the
		// registAuthId values for the IN condition. That yields every RA linked to the profile.
		profileRaExample.setRegistAuthId(0L);

		RegAuthCrtProf pattern = new RegAuthCrtProf();
		pattern.setCertProfileId(authProvId);

		pattern.setSelectPattern(profileRaExample);
		pattern.setNestedSelectTableName("RegAuthCrtProf");

		RegistAuth registrationAuthority = new RegistAuth();
		try {
			// 12 selects an IN condition
			registrationAuthority.setPatternCondition("registAuthId", 12, pattern);
		} catch (DatabaseException2 dbe) {
			throw new StatusException("Cannot set pattern IN condition for registAuthId to find registration " + 
					"authorities that can access the certificate profile " +
					authProvId + ": " + dbe.getMessage(), dbe);
		}

		RegistAuthDao dao = new RegistAuthDao(context, session);

		List<RegistAuth> raList;
		try {
			raList = dao.findByExample(registrationAuthority, connection);
		} catch (Exception e1) 
		{
			throw new StatusException("Cannot query the registration authorities that can access the certificate " +
					"profile " + authProvId + " to send them a notification about a pending CSR: " + e1.getMessage(), e1);
		}

		// Having no RA for the profile is only logged. The pending CSR is then reported to no one
		// and the method returns normally.
		if (raList.isEmpty()) {
 			Logger.logWarning("Cannot inform any registration authority about the pending CSR since no RA can" +
 								" access the certificate profile " + authProvId + ".");
		} else {	
			// RAs without an e-mail address are skipped. The first failed send throws, so RAs
			// later in the list are not notified.
			for ( RegistAuth ra : raList ) 
			{
				String raEmailAddress = ra.getEmailAddress();
				
				if (null == raEmailAddress) {
					Logger.logWarning("Cannot inform the registration authority with ID " + ra.getId() +
							" about the pending CSR since this RA has no e-mail address assigned.");
					continue;
				}
				
				Logger.logInfo("Will send an e-mail to the registration authority '" + ra.getName() + 
						"' at '" + raEmailAddress + "' to inform them about the pending CSR.");

				Map<String, String> placeholder = new HashMap<>();
				placeholder.put("USER_NAME", userName);
				placeholder.put("EMAIL_ADDRESS", emailAddress);
				placeholder.put("CERT_PROFILE", subject);
				placeholder.put("CERT_REQUEST_CONTENT", csrContent);
				placeholder.put("CERT_REQUEST_PROBLEMS", errorMessage);
				placeholder.put("CERT_REQUEST_VIOLATION_REASON", errorDetails);

				boolean mailSequenceSuccess = EmailPatterns.createPattern(65, 
										patternId).addEmailRecipient(raEmailAddress).withPlaceholders(placeholder).send(connection);

				if (!mailSequenceSuccess)
					throw new StatusException("The SecSign ID Server could not send an e-mail with a notification about a pending" +
							" certificate signing request to " + raEmailAddress + ".");
			}
		}
	}
	
	/** Verifies if the given signature password matches the stored PBKDF2 hash.
	 * 
	 * @param storedHash	Stored base64 encoded salt and PIN hash
	 * @param pinDate Date of the PIN hash
	 * @param validationObject optional maximum age of the PIN in minutes
	 * @param pin	Given password to check
	 * @param forcePinChange false if the PIN still has its initial value and must be changed
	 * @param avoidexpiry if true, an initial PIN is rejected
	 * @throws ProcessException This exception will be thrown, if the verification of the password has been failed
	 */

	public static void verifySignaturePassword (String storedHash, Date pinDate, Long validationObject, 
			String pin, boolean forcePinChange, boolean avoidexpiry) throws ProcessException {
		// the stored hash contains the base64 encoded salt and password hash which was generated using PBKDF2
		
		byte [] hashedPin;
		
		if (null == storedHash)
			throw new ProcessException(2002, false, "The specified " + 
					"signature password cannot be checked since no authentication password " + 
					"has been stored in the database.");			

		// The decoded value must hold at least 16 salt bytes plus 32 hash bytes (48). A shorter
		// value makes the array copies throw IndexOutOfBoundsException.
		hashedPin = Base64Codec.decode(storedHash);
		
		int saltLength = 16;

		byte [] salt = new byte[saltLength];
		
		System.arraycopy(hashedPin, 0, salt, 0, saltLength);
		
		// This check runs before the password comparison, so an initial PIN is rejected with
		// status 611 whether or not the given PIN matches.
		if (avoidexpiry && !forcePinChange) {
			throw new ProcessException(611, false, "The signature password"
					+ " still has its initial value. The user needs to replace it with an own "
					+ "password before first.");
		}
		
		// 32 is the digest length of SHA-256 
		byte[] rawDeriverFinalKeyParams = new byte[32];
		int finalKeyLength = rawDeriverFinalKeyParams.length;

		System.arraycopy(hashedPin, saltLength, rawDeriverFinalKeyParams, 0, finalKeyLength);

		Sha256Digest digest = new Sha256Digest();
		Hmac hmac = new Hmac(digest);
		
		// derive the hash of the given PIN with the stored salt
		byte[] intermediateKey = KeyDerivation.deriveKey(hmac, pin.getBytes(StandardCharsets.UTF_8), 
															salt, 2048, 32);

		// A mismatch and a missing stored hash both report status 2002, so callers cannot
		// distinguish them.
		if (!Arrays.equals(intermediateKey, rawDeriverFinalKeyParams)) {
			throw new ProcessException(2002, false, 
									   "The specified signature password is not correct.");
		}
		
		// The age check runs only after a correct PIN and only when both a maximum age and a PIN
		// date exist.
		if (null != validationObject && null != pinDate) {
			// Converts the difference in the unit milliseconds to the unit minutes (60s * 1000)
			long timeInUnits = (System.currentTimeMillis() - pinDate.getTime()) / 60000L;

			Logger.logVerbose("The signature PIN is " + timeInUnits + " minutes old. " +
					  "The PIN policy allows a maximum age of " + validationObject + " minutes.");

			// The limit itself still passes: with a maximum of 60, a 60-minute-old PIN is accepted
			// and a 61-minute-old one throws 618.
			if (timeInUnits > validationObject)
				throw new ProcessException(618, false, 
											"The specified signature password is has expired and must be changed.");
		}
	}

	/** Sends an e-mail with a softkey download code to the owner of a soft sign unit.
	 *
	 * @param signUnitId ID of the soft sign unit, for which the download link should be sent
	 * @param appContext Application context
	 * @param patternId Pattern ID to choose the desired pattern for the respective mail
	 * 
	 * @param connection SQL connection
	 * @throws ErrorCodeException 
	 */ 

	public void sendDownloadLink(Long signUnitId, AppContext appContext, Long patternId, Connection connection) throws ErrorCodeException {
		Logger.logInfo("Sending a download link e-mail to the owner of the SoftSignUnit with ID " + 
				signUnitId + ".");
		
		SoftSignUnit signUnitObj = new SoftSignUnit();
		signUnitObj.setId(signUnitId);

		
		List<SoftSignUnit> softkeylist;

		try {
			softkeylist = findByExample(signUnitObj, connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Cannot look up the SoftSignUnit with ID '" + signUnitId + "' from the database to send a download link: "
					 + e.getMessage(), 500, e);
		}
		
		int n = softkeylist.size();
		
		// Zero rows and duplicate rows are both reported as 404.
		if (n != 1)
			throw new ErrorCodeException("Found " + n + " instances of the SoftSignUnit with ID '" + signUnitId + 
					"' in the database to send a download link.", 404);
		
		SoftSignUnit softkeyObj = softkeylist.get(0);

		SecSignIdBL secSignIdBl = new SecSignIdBL(appContext, null);
		SecSignID userIDObj;
		try {
			userIDObj = secSignIdBl.getByUserIdId(softkeyObj.getUserIdId(), connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Could not look up the SecSign ID of the SoftSignUnit with ID '" + signUnitId + 
					"' from the database to send a download link: " + e.getMessage(), 500, e);
		}

		IdProfileDao ipdao = new IdProfileDao(appContext, null);
		List <IdProfile> idProfileList;
		try {
			IdProfile idpexample = new IdProfile();
			idpexample. setUserIdId(softkeyObj.getUserIdId());
		
			idProfileList = ipdao.findByExample(idpexample, connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Could not look up the ID profile of the smartcard owner's userIdId " + softkeyObj.getUserIdId() + " from the database to send a renewal invitation.", 500, e);
		}

		n = idProfileList.size();
		
		// The e-mail address and language come from the user's single ID profile. No profile, or
		// more than one, aborts before any ticket is written.
		if (1 != n) {
			throw new ErrorCodeException("There are " + n + " ID profiles instead of 1 for the userIdId " + softkeyObj.getUserIdId() + 
					" in the database. Hence, cannot look-up the user's e-mail address for the softkey download invitation.", 500);
		}
		
		IdProfile idp = idProfileList.get(0);
		
		String language = idp. getLanguage();
		String emailAddress = idp. getEmailAddress();
		boolean emailVerified = idp. getEmailAddressVerifd();
		
		// The download code is sent only to a verified address.
		if (! emailVerified)
			throw new ErrorCodeException("The e-mail address of the userIdId " + softkeyObj.getUserIdId() + " in the database has not been verified yet. Hence, cannot send the softkey download invitation.", 500);
		
		// Without a language in the profile, the application's default locale is used.
		language = null != language ? language : AppContext.getInstance().getDefaultLocale().getLanguage();

		// generate unique id now
		String downloadCodeHex = SoftkeyDownloadTicketStore.generateTicketId();
		
		String downloadCode = StringUtils.toAuthCode(downloadCodeHex);
		
		SoftSignUnit newSoftkey = new SoftSignUnit();
		
		newSoftkey.setLastDownloadDate(new Date()); // set date of last download activities
		newSoftkey.setDownloadTicket(downloadCodeHex); // set download ticket id

		SoftSignUnit fkObj = new SoftSignUnit();
		fkObj.setId(signUnitId);

		long updatedRows;

		// The ticket and download date are saved before the mail is sent. If sending fails, the
		// new ticket stays stored and replaces any earlier one.
		try {
			 updatedRows = replaceBo(newSoftkey, fkObj, connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Could not save the download ticket of the SoftSignUnit with ID '" + signUnitId + 
					"' in the database to send a download invitation: " + e.getMessage(), 500, e);
		}
		
		if (updatedRows != 1) {
			throw new ErrorCodeException("Changed " + updatedRows + " instances of the SoftSignUnit with ID '" + 
					signUnitId + "' in the database instead of 1. Cannot send a download invitation.", 500);
		}
		
		boolean mailSent;
		try {
			Map<String, String> placeholders = new HashMap<>();
			placeholders.put ("USER_NAME", userIDObj.getIdName());
			placeholders.put ("SOFTKEY_DOWNLOAD_AUTH_CODE", downloadCode);
			
			// create and send e-mail now
			mailSent = EmailPatterns.createPattern(66, patternId).
				withPlaceholders (placeholders).addSecSignIdRecipient (userIDObj).setLanguage(language).send(connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Could not send an e-mail invitation to download softkey and PIN letter: " + 
					e.getMessage(), 500, e);
		}

		if (!mailSent)
			throw new ErrorCodeException("Could not send an e-mail invitation to download softkey and PIN letter " +
					"for the SoftSignUnit with ID '" + signUnitId + "'.", 500);
	}

	/**
	 * @param remoteSigProv the remote signature provider
	 * @return The method returns the sign unit of the TLS authentication certificate of the provider
	 * @throws StatusException If the soft sign unit could not be selected from the database
	 */
	public SignUnit2 createAuthSignUnit (@NotNull RemoteSigProv remoteSigProv, Connection connection) throws StatusException, SQLException, ProcessException {
		Objects.requireNonNull(remoteSigProv, "Cannot create authentication sign unit. Remoite signature provider is null.");

		Long id = remoteSigProv.getTlsAuthSignUnitId();
		
		// A provider without a TLS authentication unit cannot authenticate, so the missing
		// configuration is reported instead of querying with a null id.
		if (null == id) {
			throw new StatusException("Cannot connect to SwissCom AIS or authenticate seal-me requests since no " +
					"authentication certificate is configured for the selected remote signature provider with" +
					" ID " + remoteSigProv.getId() + ".");
		}

		return createAuthSignUnitById (id, connection);
		
	}

	/**
	 * @param id the softkey id
	 * @return The method returns the sign unit of the soft sign unit with the given ID
	 * @throws StatusException If the soft sign unit could not be selected from the database
	 */
	public SignUnit2 createAuthSignUnitById(@NotNull Long id, Connection connection) throws StatusException, SQLException, ProcessException {
		Objects.requireNonNull(id, "Cannot create authentication sign unit. TLS auth sign unit id is null.");
		
		SoftSignUnit codeSignObj = new SoftSignUnit();
		
		codeSignObj.setId(id);
		
		List <SoftSignUnit> codeSignKey = findByExample(codeSignObj, connection);
		
		// Exactly one row must match. Zero rows are reported the same way as duplicates.
		if (codeSignKey.size() != 1)
			throw new StatusException("Cannot connect to SwissCom AIS or to seal-me since " +
					codeSignKey.size() + " TLS client authentication certificates with the configured ID " +
					id + " were found.");
		
		return context.getSoftSignManager().createSignUnit (codeSignKey.get(0), false, connection
		); 
	}
}
