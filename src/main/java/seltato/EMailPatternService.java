/*
 * Manages EMailPattern rows, each tied to an org, email group, pattern type and language.
 * insertForOrg, updateForOrg and deleteForOrg first check the pattern's org against the caller's
 * org where a pattern is given, then probe for existence with an ID-and-org example before calling
 * the base class. The overridden replaceBo and updateBos set the modified flag on the search
 * objects before delegating. The read methods build an example EMailPattern from their arguments
 * for findByExample; getByGroup, getPatternsByGroup and getPatternsByGroupAndType all funnel into
 * queryPatterns.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPattern;

public class EMailPatternService extends BusinessLogic<EMailPattern> {
	public EMailPatternService(AppContext p_oAppContext, SecAppServerThread p_oCallingThread) {
        super(p_oAppContext, p_oCallingThread);
    }

	@Override
    protected EMailPattern newBo() {
        return new EMailPattern();
    }
	
	/**
	 * Marks the search object as modified before delegating; updateForOrg routes through this
	 * override, so it gets the same flag set.
	 */
	@Override
	public long replaceBo(@NotNull EMailPattern p_eMailPattern_search, @NotNull
			   EMailPattern p_eMailPattern_update, Connection p_con) throws StatusException, SQLException, BoException, LookupException {
		p_eMailPattern_search.setModified(true);
		return super.replaceBo(p_eMailPattern_search, p_eMailPattern_update, p_con);
	}

	/**
	 * Drains the caller's search iterator into a list, flagging each element as modified, and
	 * passes a fresh iterator over that list to the base method. The caller's iterator is
	 * exhausted afterwards, while the update iterator is forwarded untouched.
	 */
	@Override
	public void updateBos(Iterator<EMailPattern> p_rproxy_eMailPattern_search, Iterator<EMailPattern> p_rproxy_eMailPattern_update,
						  Connection p_con) throws LookupException, StatusException, SQLException {

		List<EMailPattern> eMailPatterns = new ArrayList<>();
		while(p_rproxy_eMailPattern_search.hasNext()){
			EMailPattern eMailPattern = p_rproxy_eMailPattern_search.next();
			eMailPattern.setModified(true);
			eMailPatterns.add(eMailPattern);
		}
		super.updateBos(eMailPatterns.iterator(), p_rproxy_eMailPattern_update, p_con);
	}

	public void insertForOrg(@NotNull EMailPattern p_eMailPattern, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException, BoException {
		Objects.requireNonNull(p_eMailPattern, "Cannot insert EMailPattern. Given EMailPattern must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot insert EMailPattern. Given orgID must not be null.");

		// getOrgId is dereferenced directly, so the pattern must carry an org ID; a pattern naming
		// org 4 while the caller passes 7 is refused here.
		if (!p_eMailPattern.getOrgId().equals(p_orgID)) {
			throw new StatusException("OrgID "
					+ p_eMailPattern.getOrgId() + " of given EMailPattern doesn't match currently active OrgID "
					+ p_orgID + ". Insert process aborted.");
		}

		EMailPattern entity = new EMailPattern();
		entity.setId(p_eMailPattern.getId());
		entity.setOrgId(p_orgID);

		// The probe matches on both ID and org; with no ID the probe is skipped and the count
		// stays 0.
		long count = (p_eMailPattern.getId() == null) ? 0L : countRows(entity, p_con);

		if (count > 0) {
			throw new StatusException("Cannot insert EMailPattern. EMailPattern with ID "
					+ p_eMailPattern.getId() + " and orgID " + p_orgID + " already exists.");
		} else {
			// A pattern without an ID goes through upsertBo; one whose ID was not found in this
			// org goes through insertNewBo.
			if (p_eMailPattern.getId() == null) {
				upsertBo(p_eMailPattern, p_con);
			} else {
				insertNewBo(p_eMailPattern, p_con);
			}
		}
	}

	public void updateForOrg(@NotNull EMailPattern p_eMailPattern, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException, BoException {
		Objects.requireNonNull(p_eMailPattern, "Cannot update EMailPattern. Given EMailPattern must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot update EMailPattern. Given orgID must not be null.");

		if (!p_eMailPattern.getOrgId().equals(p_orgID)) {
			throw new StatusException("OrgID "
					+ p_eMailPattern.getOrgId() + " of given EMailPattern doesn't match currently active OrgID "
					+ p_orgID + ". Update process aborted.");
		}

		EMailPattern entity = new EMailPattern();
		entity.setId(p_eMailPattern.getId());
		entity.setOrgId(p_orgID);

		// Same ID-and-org probe as insertForOrg, but here a missing ID also yields 0 and is
		// therefore rejected as not found.
		long count = (p_eMailPattern.getId() == null) ? 0L : countRows(entity, p_con);

		if (count == 0) {
			throw new StatusException("Cannot update EMailPattern. No EMailPattern with ID "
					+ p_eMailPattern.getId() + " found for org with ID " + p_orgID + '.');
		} else {
			// The caller's pattern goes in as the first (search) argument and the ID/org probe as
			// the second, through this class's replaceBo override.
			this.replaceBo(p_eMailPattern, entity, p_con);
		}
	}

	public void deleteForOrg(@NotNull Long p_patternID, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException {
		Objects.requireNonNull(p_patternID, "Cannot delete EMailPattern. Given patternID must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot delete EMailPattern. Given orgID must not be null.");

		EMailPattern entity = new EMailPattern();
		entity.setId(p_patternID);
		entity.setOrgId(p_orgID);

		// The existence check makes deleting a nonexistent or other-org pattern fail with
		// StatusException instead of passing silently; the same ID/org example then drives
		// deleteBo.
		long count = countRows(entity, p_con);

		if (count == 0) {
			throw new StatusException("Cannot delete EMailPattern. No EMailPattern with ID " + p_patternID
					+ " found for org with ID " + p_orgID + '.');
		}

		deleteBo(entity, p_con);
	}

	/**
	 * Unlike getByTypeLanguageAndGroup, no match yields null here; only more than one match
	 * throws.
	 */
	public EMailPattern getByIdForOrg(Long p_emailPatternID, Long p_orgID, Connection p_con) throws StatusException, SQLException {
		if(p_emailPatternID == null) {
			throw new StatusException("Cannot get email pattern for email pattern id. EmailPatternId is null.");
		}

		if(p_orgID == null) {
			throw new StatusException("Cannot get email pattern for email pattern id. OrgID is null.");
		}

		EMailPattern entity = new EMailPattern();
		entity.setOrgId(p_orgID);
		entity.setId(p_emailPatternID);

		List<EMailPattern> lst = findByExample(entity, p_con);
		if(lst.isEmpty()) {
			return null;
		}
		else if (lst.size() > 1) {
			throw new StatusException("Found " + lst.size() + " entries for email pattern with ID '" + p_emailPatternID + "' in org with ID '" + p_orgID + "'. Must be exactly 1!");
		}

		return lst.get(0);
	}
	
	/**
	 * Returns every pattern of the org; a null orgID raises NullPointerException rather than
	 * StatusException.
	 */
	public List<EMailPattern> getByOrg(@NotNull Long orgID, Connection p_con)
			throws SQLException {
		Objects.requireNonNull(orgID, "Cannot get EMailPatterns. Given orgID must not be null.");
		
		EMailPattern bo = new EMailPattern();
		bo.setOrgId(orgID);
		return findByExample(bo, p_con);
	}

	/**
	 * The type is a primitive int, so it is always part of the filter; only the org can be
	 * missing, and an empty result is returned as is.
	 */
	public List<EMailPattern> getByType(int p_patternTypeID, Long p_orgID, Connection p_con) throws StatusException, SQLException {
		if(p_orgID == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. OrgID is null.");
		}
		EMailPattern entity = new EMailPattern();
		entity.setOrgId(p_orgID);
		entity.setPatternTypeId(p_patternTypeID);

		return findByExample(entity, p_con);
	}

	/**
	 * Narrows getByType to one email group; both Long keys are required.
	 */
	public List<EMailPattern> getByTypeAndGroup(int p_patternTypeID, Long p_groupID, Long p_orgID, Connection p_con) throws StatusException, SQLException {
		if(p_orgID == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. OrgID is null.");
		}
		if(p_groupID == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. EMailGroupId is null.");
		}

		EMailPattern entity = new EMailPattern();
		entity.setOrgId(p_orgID);
		entity.setEMailGroupId(p_groupID);
		entity.setPatternTypeId(p_patternTypeID);

		return findByExample(entity, p_con);
	}

	/**
	 * Returns the first email pattern of the given type in the given org, or null if there is none.
	 */
	public EMailPattern getFirstByType(int p_nPatternType, Long p_nOrgid, Connection p_con) throws StatusException, SQLException {
		if (p_nOrgid == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. OrgID is null.");
		}
		EMailPattern entity = new EMailPattern();
		entity.setOrgId(p_nOrgid);
		entity.setPatternTypeId(p_nPatternType);
		
		// The first element is whatever findByExample returns first; unlike getByIdForOrg, further
		// matches are not treated as an error.
		List<EMailPattern> eMailPatterns = findByExample(entity, p_con);
		if (!eMailPatterns.isEmpty()) {
			return eMailPatterns.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Requires exactly one match: none throws StatusException with code 2, and two or more throw
	 * with code 115, so callers can tell the cases apart by code. The int language is widened to
	 * Long for the example.
	 */
	public EMailPattern getByTypeLanguageAndGroup(int p_patternTypeID, int p_languageID, Long p_groupID, Long p_orgID, Connection p_con) throws StatusException, SQLException {
		if(p_orgID == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. OrgId is null.");
		}
		if(p_groupID == null) {
			throw new StatusException("Cannot get email pattern for email pattern type. EMailGroupId is null.");
		}

		EMailPattern entity = new EMailPattern();
		entity.setOrgId(p_orgID);
		entity.setEMailGroupId(p_groupID);
		entity.setPatternTypeId(p_patternTypeID);
		entity.setLanguageId((long)p_languageID);

		List<EMailPattern> resSet = findByExample(entity, p_con);

		if(resSet.isEmpty()) {
			throw new StatusException(2, "Could not find instance of email pattern with email pattern type ID '" + p_patternTypeID + "' and language ID '" + p_languageID + "' for email group ID '" + p_groupID + "' in database.");
		}
		else if (resSet.size() != 1) {
			throw new StatusException(115, "Found " + resSet.size() + " entries of email pattern in database for email pattern type ID '" + p_patternTypeID + "' and language ID '" + p_languageID + "' for email group ID '" + p_groupID + "'.");
		}

		return resSet.get(0);
	}
	/**
	 * Shortcut to queryPatterns with no type or language filter and the neutral-tenant flag set to
	 * true, so no select-list pattern is attached.
	 */
	public List<EMailPattern> getByGroup(Long p_groupID, Long p_orgID, Connection p_con) throws SQLException, StatusException {
		return getPatternsByGroup(p_groupID, null, true, p_orgID, p_con);
	}

	public List<EMailPattern> getPatternsByGroup(Long p_groupID, Long p_optPatternTypeID, boolean p_optNeutralTenantMappingEnabled, Long p_orgID, Connection p_con) throws SQLException, StatusException {
		return queryPatterns(p_orgID, p_groupID, p_optPatternTypeID, null, p_optNeutralTenantMappingEnabled, p_con);
	}

	/**
	 * The int language is boxed to Long, so it is never null and always filters; for example,
	 * language 3 matches only patterns with language ID 3.
	 */
	public List<EMailPattern> getPatternsByGroupAndType(Long p_groupID, Long p_patternTypeID, int p_optLanguageID, boolean p_optNeutralTenantMappingEnabled, Long p_orgID, Connection p_con) throws SQLException, StatusException {
		return queryPatterns(p_orgID,p_groupID, p_patternTypeID, (long) p_optLanguageID, p_optNeutralTenantMappingEnabled, p_con);
	}

	/**
	 * Org and group are mandatory. Language and type narrow the example only when non-null, and
	 * the type is converted from Long to Integer via intValue.
	 */
	private final List<EMailPattern> queryPatterns(
			Long p_orgID,
			Long p_groupID,
			Long p_optPatternTypeID,
			Long p_optLanguageID,
			boolean p_optNeutralTenantMappingEnabled,
			Connection p_con) throws SQLException, StatusException {

		if(p_orgID == null) {
			throw new StatusException("Cannot get email pattern of email group. OrgID is null.");
		}
		if(p_groupID == null) {
			throw new StatusException("Cannot get email pattern of email group. EMailGroupId is null.");
		}

		EMailPattern selector = new EMailPattern();
		selector.setOrgId(p_orgID);
		selector.setEMailGroupId(p_groupID);

		if(p_optLanguageID != null) {
			selector.setLanguageId(p_optLanguageID);
		}
		if(p_optPatternTypeID != null) {
			selector.setPatternTypeId(Integer.valueOf(p_optPatternTypeID.intValue()));
		}

		// With the flag false, a second EMailPattern with every field populated is attached to the
		// selector through setSelectListPattern before the search; with true, the selector is sent
		// alone.
		if(!p_optNeutralTenantMappingEnabled) {
			EMailPattern domainSelector = new EMailPattern();
			domainSelector.setOrgId(1L);
			domainSelector.setId(1L);
			domainSelector.setEMailGroupId(1L);
			domainSelector.setPatternTypeId(1);
			domainSelector.setSubject("");
			domainSelector.setContent("");
			domainSelector.setLanguageId(1L);
			domainSelector.setEnabled(false);

			selector.setSelectListPattern(domainSelector);
		}

		return findByExample(selector, p_con);
	}
}
