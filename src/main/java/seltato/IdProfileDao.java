package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.workflow.bo.WorkflStepSigner;

public class IdProfileDao extends BusinessLogic<IdProfile>
{
	/**
	 * A null user gives an empty profile rather than null.
	 */
	@NotNull
	public static IdProfile fromExternalUser(ExternalUser user)
	{
		IdProfile profile = new IdProfile();
		
		if (user != null)
		{
			profile.setTitle(user.getTitle());
			profile.setFirstName(user.getFirstName());
			profile.setLastName(user.getLastName());
			profile.setMobilPhoneNr(user.getMobilePhoneNr());
			profile.setCompanyName(user.getCompanyName());
			profile.setEmailAddress(user.getEmailAddress());
		}
		
		return profile;
	}
	
	/**
	 * Copies no mobile number, unlike the other converters; a null person gives an empty profile.
	 */
	public static IdProfile fromPerson(Person person) 
	{
		IdProfile ip = new IdProfile();
		
		if(person != null)
		{
			ip.setTitle(person.getTitle());
			ip.setFirstName(person.getFirstName());
			ip.setLastName(person.getLastName());
			ip.setCompanyName(person.getOrganizationName());
			ip.setEmailAddress(person.getEmail());
		}  
		return ip;
	}
	
	/**
	 * Uses the signer's effective e-mail address; a null signer gives an empty profile.
	 */
	public static IdProfile fromSigner(WorkflStepSigner workflStepSigner)
	{
		IdProfile profile = new IdProfile();
		
		if (workflStepSigner != null)
		{
			profile.setTitle(workflStepSigner.getSignerTitle());
			profile.setFirstName(workflStepSigner.getSignerFirstName());
			profile.setLastName(workflStepSigner.getSignerLastName());
			profile.setMobilPhoneNr(workflStepSigner.getMobilePhoneNr());
			profile.setCompanyName(workflStepSigner.getSignerCompany());
			profile.setEmailAddress(workflStepSigner.getEffectiveEmailAddress());
		}
		
		return profile;
	}

	/**
	 * Conversion of an {@link IdProfile} to {@link Map}.
	 *
	 * @param profile user profile
	 * @return id profile
	 */
	public static Map<String, Object> toMap(IdProfile profile)
	{
		Map<String, Object> map = boToMap(profile);
		map.put("language", profile.getLanguage());
		map.put("title", profile.getTitle());
		map.put("nobilitytitle", profile.getNobilityTitle());
		map.put("firstname", profile.getFirstName());
		map.put("middlename", profile.getMiddleName());
		map.put("lastname", profile.getLastName());
		map.put("email", profile.getEmailAddress());
		map.put("emailverified", profile.getEmailAddressVerifd());
		map.put("birthplace", profile.getBirthPlace());
		map.put("birthcountry", profile.getBirthCountry());
		// Both birthdate keys are always present, null when no birth date is set.
		map.put("birthdate", null);
		map.put("birthdateiso", null);
		if (profile.getBirthDate() != null)
		{
			map.put("birthdate", profile.getBirthDate());
			// A new formatter on every call because SimpleDateFormat is not thread-safe. It uses
			// the JVM default time zone and writes the offset without a colon, e.g. +0100.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			map.put("birthdateiso", df.format(profile.getBirthDate()));
		}
		putPhoneNumber(profile.getMobilPhoneNr(), "mobilephonenr", map);
		map.put("mobilephonenrverified", profile.getMobilPhoneNrVerifd());
		putPhoneNumber(profile.getLandlineNr(), "landlinenr", map);
		map.put("landlinenrverified", profile.getLandlineNrVerifd());
		map.put("address1", profile.getAddress1());
		map.put("address2", profile.getAddress2());
		map.put("salutation", profile.getSalutation());
		map.put("mailsalutation", profile.getMailSalutation());
		map.put("co", profile.getCo());
		map.put("attraddition1", profile.getAttrAddition1());
		map.put("attraddition2", profile.getAttrAddition2());
		map.put("position", profile.getPosition());
		map.put("department", profile.getDepartment());
		map.put("company", profile.getCompanyName());
		map.put("city", profile.getCity());
		map.put("zip", profile.getZipCode());
		map.put("state", profile.getState());
		map.put("country", profile.getCountry());
		map.put("useridid", profile.getUserIdId());
		map.put("secsignid", profile.getSecSignId());
		map.put("upn", profile.getUserPrincipalName());
		map.put("adguid", profile.getAdObjectGUID());
		map.put("adsid", profile.getAdObjectSid());
		return map;
	}

	/**
	 * Always writes the same six keys, derived from tag, e.g. tag "landlinenr" gives
	 * "landlinenrformatted". A blank number sets all six to null.
	 */
	public static void putPhoneNumber(String phoneNumber, String tag, Map<String, Object> map)
	{
		if(StringUtils.isBlank(phoneNumber))
		{
			map.put(tag, null);
			map.put(tag + "formatted", null);
			map.put(tag + "countrycode", null);
			map.put(tag + "countrycodewithplus", null);
			map.put(tag + "trailing", null);
			map.put(tag + "regioncode", null);
		}
		else
		{
			ChangeLine encoded = PhoneNumberFormatter.parse(phoneNumber);

			if (encoded == null)
			{
				// An unparseable number still fills all six keys, from this fallback value.
				encoded = new ChangeLine("0", 0, "0", "0");
			}
			map.put(tag, encoded.formatWithLabel());
			map.put(tag + "formatted", encoded.formatShort());
			map.put(tag + "countrycode", encoded.getDelta());
			map.put(tag + "countrycodewithplus", "+" + encoded.getDelta());
			map.put(tag + "trailing", encoded.getLabel());
			map.put(tag + "regioncode", encoded.getLowerNote());
		}
	}
	
	public IdProfileDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected IdProfile newBo()
	{
		return new IdProfile();
	}
	
	/**
	 * Change the ID profile with the given search attributes (normally idProfileId or secSignId/userIdId).
	 * If the mobilephonenumber has changed, a new line is added to profile_change.
	 * 
	 * @param profileContainer id profile with value to change
	 * @param searchByAttrs search by profile, typically only idProfileId or secSignId set
	 * @param conn opened and active JDBC connection
	 * @return number of modified ID profiles
	 * @throws StatusException StatusException
	 * @throws SQLException SQLException
	 * @throws BoException BoException
	 * @throws LookupException LookupException
	 */
	@Override
	public long replaceBo(@NotNull IdProfile profileContainer, @NotNull IdProfile searchByAttrs, Connection conn)
			throws StatusException, SQLException, BoException, LookupException
	{

		// do log entries in create profile history?
		boolean profileHistory = false;

		// The change history is written only when a SecSignID can be determined and change logging
		// is enabled for its org.
		SecSignID secSignId = findSecSignId(searchByAttrs, conn);

		if (secSignId != null)
		{
			try
			{
				profileHistory = SecPkiSessionRegistry.getInstance().getUserConfigService()
						.isProfileChangeHistoryEnabled(secSignId.getOrgId());
			}
			catch (ErrorCodeException ugrcEx)
			{
				throw new StatusException("Could not get UserConfigService: " + ugrcEx.getMessage(), ugrcEx);
			}
		}

		List<IdProfile> profiles = null;
		if (profileHistory)
		{
			Logger.logDebug("Changes to the IdProfile are logged to the db.");
			
			// get the profiles before the update
			profiles = findByExample(searchByAttrs, conn);
		}

		long rowsounted = super.replaceBo(profileContainer, searchByAttrs, conn);

		if (profileHistory)
		{
			// A change is logged only when exactly one row was updated, so the single old profile
			// can be compared with the new one.
			if (rowsounted == 1)
			{
				// log changes only if exactly one IdProfile was updated
				
				ProfileChangeDao profileChangeBl = new ProfileChangeDao(context, this.session);

				IdProfile oldProfileObject = profiles.get(0);

				// check for mobile number changes and log them in db if found
				final String newMobilePhoneNr = profileContainer.getMobilPhoneNr();
				final String oldMobilePhoneNr = oldProfileObject.getMobilPhoneNr();
				// A null new number counts as a change only when mobilPhoneNr is listed as an
				// attribute to write as null; otherwise null means the field is left as it is.
				if (!Objects.equals(newMobilePhoneNr, oldMobilePhoneNr)
						&& (newMobilePhoneNr != null
								|| StringUtils.containsAttribute(profileContainer.getUpdateNullAttributes(), "mobilPhoneNr",
										true)))
				{
					Logger.logDebug("Mobile Phone Number was changed. Will add entry to profile change history");
					profileChangeBl.addChange(secSignId.getUserIdId(), Long.valueOf(1L),
							oldProfileObject.getMobilPhoneNr(), newMobilePhoneNr, null, null, conn);
				}
			}
			else
			{
				Logger.logWarning("There were " + rowsounted 
							+ " IdProfiles updated. Won't log the changes to the db.");
			}
		}

		return rowsounted;
	}

	/**
	 * Find the {@link SecSignID} belonging to the given search attributes.
	 * @param searchByAttrs values to search for
	 * @param conn opened and active JDBC connection
	 * @return the SecSignID, or null if none can be determined
	 */
	private final SecSignID findSecSignId(IdProfile searchByAttrs, Connection conn) throws SQLException
	{
		// A SecSignID on the search object takes precedence; otherwise it is looked up by
		// userIdId. If neither is set, the result is null.
		if (searchByAttrs.getSecSignId() != null)
		{
			return searchByAttrs.getSecSignId();
		}
		else if	(searchByAttrs.getUserIdId() != null)
		{
			// provide SecSignID from search by attributes
			SecSignIdBL secSignDao = new SecSignIdBL(context, this.session);
			return secSignDao.getByUserIdId(searchByAttrs.getUserIdId(), conn);
		}
		
		return null;
	}
	
	/**
	 * Look up for {@link IdProfile} of the user identified by argument <code>secSignId</code>.
	 * 
	 * @param secSignId the SecSignID which is used to look up the corresponding user's {@link IdProfile}
	 * @param dbConn opened and active JDBC connection
	 * @return IdProfile corresponding to the id
	 * @throws StatusException StatusException
	 */
	@NotNull
	public IdProfile getBySecSignId(SecSignID secSignId, Connection dbConn) throws StatusException
	{
		// Throws StatusException when no profile exists. The SecSignID is attached so the profile
		// carries the org id.
		Objects.requireNonNull(secSignId, "Cannot get idProfile for user. SecSignId is null.");
		
		IdProfile idProfile = getByUserIdId(secSignId.getUserIdId(), dbConn);
		
		// set reference to provide organization id
		idProfile.setSecSignId(secSignId);
		
		return idProfile;
	}
	
	/** Same as {@link #getBySecSignId(SecSignID, Connection)}. */
	public IdProfile findSecSignId(SecSignID secSignId, Connection conn) throws StatusException
	{
		return getBySecSignId(secSignId, conn);
	}

	/** Same as {@link #getByUserIdId(Long, Connection)}. */
	public IdProfile getIdProfileByUserId(Long userIdId, Connection conn) throws StatusException
	{
		return getByUserIdId(userIdId, conn);
	}

	/** Same as {@link #getByUserIdId(Long, Connection)}. */
	public IdProfile getById(Long userIdId, Connection conn) throws StatusException
	{
		return getByUserIdId(userIdId, conn);
	}
	
	/**
	 * Find all {@link IdProfile} objects associated to some given list of {@link SecSignID} objects.
	 * 
	 * @param secSignIds given SecSignID objects
	 * @return id profiles found for the provided list of SecSignIDs
	 */
	@NotNull
	public List<IdProfile> findBySecSignIds(List<SecSignID> secSignIds, Connection conn) throws SQLException, BoException
	{
		// Null or empty input returns an empty list without querying the database.
		if (CollectionUtils.isNullOrEmpty(secSignIds))
		{
			// nothing to find
			
			return Collections.emptyList();
		}
		
		// find list of userids
		List<Long> userIdIds = secSignIds.stream().map(SecSignID::getUserIdId).collect(Collectors.toList());
		
		// construct pattern query container
		IdProfile searchByPatternCondition = new IdProfile();
		
		// set nested select for pattern
		searchByPatternCondition.setTableNameForNestedSelect("IdProfile");
		searchByPatternCondition.addPatternCondition(
			"useridid", Types.VARCHAR, userIdIds
		);

		// find by pattern condition
		return findByExample(searchByPatternCondition, conn);
	}
	
	/**
	 * Map the user name of each {@link SecSignID} to its found idProfile.
	 * 
	 * @param secSignIds SecSignID entries
	 * @return map: key is the {@link SecSignID#getUserName()}, value is found corresponding idProfile
	 */
	@NotNull
	public Map<String, IdProfile> mapBySecSignIds(List<SecSignID> secSignIds, Connection conn)
			throws SQLException, BoException
	{
		// Every SecSignID needs a profile and a unique user name. Collectors.toMap throws
		// NullPointerException for a null value and IllegalStateException for a duplicate key.
		if (CollectionUtils.isNullOrEmpty(secSignIds))
		{
			return Collections.emptyMap();
		}

		// find profiles
		List<IdProfile> idProfiles = findBySecSignIds(secSignIds, conn);
		
		// create map of userIdId - idProfile
		Map<Long, IdProfile> idProfileMap = idProfiles.stream().collect(
			Collectors.toMap(IdProfile::getUserIdId, Function.identity())
		);
		
		// map user name - idProfile
		Map<String, IdProfile> emailProfileMap = secSignIds.stream().collect(
			Collectors.toMap(SecSignID::getUserName, secSignId -> idProfileMap.get(secSignId.getUserIdId()))
		);
		
		return emailProfileMap;
	}
	
	/**
	 * Look for id profile of user identified by argument <code>userIdId</code>. The profiles
	 * returned by this function do not have an assigned {@link SecSignID}. If this is needed,
	 * {@link #getBySecSignId(SecSignID, Connection)} can be used.
	 * 
	 * @param userIdId id of user of interest
	 * @param conn opened and active JDBC connection
	 * @return found profile object
	 * @throws StatusException StatusException
	 */
	@NotNull
	public IdProfile getByUserIdId(Long userIdId, Connection conn) throws StatusException
	{
		return lookupByUserIdId(userIdId, true, conn);
	}
	
	/**
	 * See {@link #getByUserIdId(Long, Connection)}, with the difference that, here,
	 * it is allowed to return null without throwing an exception.
	 * 
	 * @param userIdId id of the user which ID profile to use
	 * @param errorIfNotFound return an error if the query profile could not be found, otherwise log
	     a warning message and return null
	 * @param conn opened and active JDBC connection
	 * @return found profile object
	 * @throws StatusException StatusException
	 */
	public IdProfile lookupByUserIdId(Long userIdId, boolean errorIfNotFound, Connection conn) throws StatusException
	{
		// The null check sits outside the try, so it throws NullPointerException rather than a
		// wrapped StatusException.
		Objects.requireNonNull(userIdId, "Cannot get idProfile for user. UserIdId is null.");

		try
		{
			List<IdProfile> idProfileList = findByExample(createQueryProfile(userIdId), conn);

			if(CollectionUtils.isNullOrEmpty(idProfileList))
			{
				String errMsg = "No ID profile found for the userIdId " + userIdId + " in the database.";
				
				if (errorIfNotFound)
				{
					throw new StatusException(errMsg);
				}
				else
				{
					Logger.logWarning(errMsg);
					return null;
				}
			}
			else
			{
				if (idProfileList.size() == 1)
				{
					return idProfileList.get(0);
				}
				else
				{
					// More than one profile is always an error, even when errorIfNotFound is
					// false.
					throw new StatusException("There are " + idProfileList.size()
							+ " ID profiles instead of 1 for the userIdId " + userIdId + " in the database.");
				}
			}
		}
		catch (Exception ex)
		{
			throw new StatusException("Could not look up the ID profile of the userIdId " + userIdId + " from the database.",
					ex);
		}
	}
	
	/**
	 * Check if there is only one id-profile for the given user id id.
	 * 
	 * @param userIdId the user id id to search for the id-profile
	 * @param conn opened and active JDBC connection
	 * @return true if only one id-profile found
	 * @throws StatusException 
	 */
	public boolean existsByUserIdId(Long userIdId, Connection conn) throws StatusException
	{
		// True for exactly one profile, false for none; more than one throws StatusException.
		Objects.requireNonNull(userIdId, "Cannot get idProfile for user. UserIdId is null.");
		
		try
		{
			List<IdProfile> idProfileList = findByExample(createQueryProfile(userIdId), conn);
			
			if (CollectionUtils.isNullOrEmpty(idProfileList))
			{
				return false;
			}
			else
			{
				if (idProfileList.size() == 1)
				{
					return true;
				}
				else
				{
					throw new StatusException("There are " + idProfileList.size()
							+ " ID profiles instead of 1 for the userIdId " + userIdId + " in the database.");
				}
			}
		}
		catch (Exception ex)
		{
			throw new StatusException("Could not look up the ID profile of the userIdId " + userIdId + " from the database.",
					ex);
		}
	}
	
	/**
	 * Creates the query profile that really needs to contain nothing than the userIdId as profile
	 * container for DB query.
	 * 
	 * @param userIdId the user id to search for
	 * @return a new id profile
	 */
	private final IdProfile createQueryProfile(Long userIdId)
	{
		IdProfile queryContainer = new IdProfile();
		queryContainer.setUserIdId(userIdId);
		return queryContainer;
	}

    /**
     * Throws StatusException when the user has no profile. Fields that are null in the profile are
     * left unset on the contact.
     */
    public DistinguishedName toContact(long id, Connection conn) throws StatusException
    {
        IdProfile idProfile = getByUserIdId(id, conn);

        String cn = null;

        String firstname = idProfile.getFirstName();
        String middlename = idProfile.getMiddleName();
        String lastname = idProfile.getLastName();
        // The middle name is used only when first and last name are both present. First "A",
        // middle null, last "B" gives "A B".
        if (firstname != null && middlename != null && lastname != null)
        {
            cn = firstname + " " + middlename + " " + lastname;
        }
        else if (firstname != null && lastname != null)
        {
            cn = firstname + " " + lastname;
        }
        else if (lastname != null)
        {
            cn = lastname;
        }
        else if (firstname != null)
        {
            cn = firstname;
        }

        String street = null;

        String address1 = idProfile.getAddress1();
        String address2 = idProfile.getAddress2();
        // An empty address2 is left out; address2 is ignored without address1. "Main St 1" and
        // "Floor 2" give "Main St 1, Floor 2".
        if (address1 != null && address2 != null)
        {
            if (!address2.isEmpty())
            {
                street = address1 + ", " + address2;
            }
            else
            {
                street = address1;
            }
        }
        else if (address1 != null)
        {
            street = address1;
        }

        DistinguishedName contact = new DistinguishedName();
        if (cn != null) contact.setCommonName(cn);
        if (idProfile.getCountry() != null) contact.setCountry(idProfile.getCountry());
        if (idProfile.getEmailAddress() != null) contact.setDomainComponent(idProfile.getEmailAddress());
        if (idProfile.getCity() != null) contact.setLocality(idProfile.getCity());
        if (idProfile.getZipCode() != null) contact.setUserId(idProfile.getZipCode());
        if (idProfile.getCompanyName() != null) contact.setOrganization(idProfile.getCompanyName());
        if (idProfile.getState() != null) contact.setState(idProfile.getState());
        if (idProfile.getTitle() != null) contact.setTitle(idProfile.getTitle());
        if (street != null) contact.setStreet(street);
        if (idProfile.getLastName() != null) contact.setSurname(idProfile.getLastName());
        if (idProfile.getFirstName() != null) contact.setGivenName(idProfile.getFirstName());

        return contact;
    }

	/**
	 * Writes the set values of profileValues into the profiles matching searchByAttrs and returns
	 * their number; the same as {@link #replaceBo(IdProfile, IdProfile, Connection)}.
	 */
	public long updateProfile(@NotNull IdProfile profileValues, @NotNull IdProfile searchByAttrs, Connection conn)
			throws StatusException, SQLException, BoException
	{
		return replaceBo(profileValues, searchByAttrs, conn);
	}
}
