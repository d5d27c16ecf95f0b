/*
 * Serves user profile data over REST, GET only. Without a path parameter it lists the selectable
 * attribute names: IdProfile attributes not ending in "public" or "verifd" and not in the excluded
 * set, then extended person data types. With a user name in path parameter 0 it returns that
 * user's profile. An optional parameter 1 selects the mode: extended person data per type, the
 * differences between the CAS and stored profiles, the CAS profile itself, or the stored profile.
 * CAS data comes from two REST calls, one for the person and one for addresses, both using an
 * OAuth token requested with the configured user and password.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;

public class UserProfilePage extends RestRequestHandler {

	/** Lower-case names of profile attributes that are not listed as profile attributes. */
	private static HashSet<String> excludedAttributes = new HashSet<>();

	static {
		// Names are lower-cased here because buildProfileAttributes looks them up with lower-cased
		// attribute names.
		excludedAttributes.add("userIdId".toLowerCase());
		excludedAttributes.add("nobilityTitle".toLowerCase());
		excludedAttributes.add("signatureImage".toLowerCase());
		excludedAttributes.add("annotation".toLowerCase());
		excludedAttributes.add("bbsExportDate1".toLowerCase());
		excludedAttributes.add("bbsExportDate2".toLowerCase());
	}

	/**
	 * These are the info parameter names the request may carry. loadProfile checks "cas", "ldap"
	 * and "secsignid" among them.
	 */
	private static final String[] profileSourceNames = { "profile", "cas", "ldap", "secsignid" };

	@Override
	protected String[] getInfoParamNames() {
		return profileSourceNames;
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			String username = getParam(0);
			String secSignIdAttribute = null;
			// The second path parameter is optional; leaving it out keeps the mode null, which
			// selects the stored-profile path.
			if (getParamCount() > 1) {
				secSignIdAttribute = getParam(1);
			}
			Map<String, Object> dataMap = loadProfile(username, secSignIdAttribute, appContext, conn);
			resultMap = dataMap;
		} else {
			Map<String, Object> dataMap = buildProfileAttributes(appContext, conn);
			resultMap = dataMap;
		}
	}

	/**
	 * Each key equals its value as a qualified name, so an attribute "x" becomes "IdProfile.x".
	 * The LinkedHashMap keeps profile attributes first, followed by the extended types in sorted
	 * order.
	 */
	private Map<String, Object> buildProfileAttributes(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.UserProfile.getProfileAttributes", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get profile attributes.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		Map<String, Object> profileAttributes = new LinkedHashMap<>();
		IdProfile idProfile = new IdProfile();
		for (String attr : idProfile.defAttributes()) {
			String attrLC = attr.toLowerCase();
			// The test runs on the lower-cased name, so "emailPublic" and "emailpublic" are both
			// skipped.
			if (attrLC.endsWith("public") ||
					attrLC.endsWith("verifd") ||
					excludedAttributes.contains(attrLC)) {
				continue;
			}
			String attrCached = "IdProfile." + attr;
			profileAttributes.put(attrCached, attrCached);
		}
		PersonDataTypeDao ptDao = new PersonDataTypeDao(appContext, getAuthContext());
		// An empty example object is passed so the lookup is not narrowed by any field. The result
		// is copied into a new list before sorting.
		List<PersonDataType> personDataTypes = new ArrayList<>(ptDao.findByExample(new PersonDataType(), conn));
		if (!personDataTypes.isEmpty()) {
			Collections.sort(personDataTypes, new PersonDataTypeComparator());
			for (PersonDataType pt : personDataTypes) {
				// Types with ids below 11 are left out; loadProfile uses the same cutoff.
				if (pt.getId() < 11) {
					continue;
				}
				String attrCached = "ExtPersonData." + pt.getDescription();
				profileAttributes.put(attrCached, attrCached);
			}
		}
		return profileAttributes;
	}

	private Map<String, Object> loadProfile(String username, String secSignIdAttribute, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		// Users may always read their own profile, with the name compared without case. Reading
		// anyone else's profile needs one of the two permissions.
		if (!username.equalsIgnoreCase(session.getLoginName()) && !session.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetails", (ProviderSupplier) appContext, conn) && !session.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get (external) profile of a user.", HttpURLConnection.HTTP_FORBIDDEN);
		}
        
        Map<String, Object> profileAndSecsignIdAttributes = new LinkedHashMap<>();
        
        // return the person data individually
		if ("ExtPersonData".equalsIgnoreCase(secSignIdAttribute)) {
			// The lookup runs from user name to ID record to its person row, then to all extended
			// data rows of that person.
			Person personTable = getPersonTable(loadSecSignId(username, appContext, conn).getUserIdId(), appContext, conn);
			ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(appContext, getAuthContext());
			List<ExtPersonData> extPersonData = extPersonDataDao.findByPersonId(personTable.getId(), conn);
			Map<String, Object> personData = new HashMap<>();
			if (extPersonData != null) {
				// The forced attributes are the ExtPersonData defaults plus the two name fields,
				// so those fields appear in the filtered map.
				String[] forcedAttrs = ByteUtils.concatArrays(new ExtPersonData().defAttributes(), "ContentName", "PersonDataTypeName");
				for (ExtPersonData epd : extPersonData) {
					// ignore content that is blank
					if (StringUtils.isBlank(epd.getContent())) {
						continue;
					}

					Map<String, Object> dataMap = toDataMapFiltered(epd, forcedAttrs, false, true);
					// Rows are keyed by type name, so two rows of the same type leave only the
					// later one.
					personData.put(epd.getPersonDataTypeName(), dataMap);
				}
			}
			PersonDataTypeDao ptDao = new PersonDataTypeDao(appContext, getAuthContext());
			List<PersonDataType> personDataTypes = new ArrayList<>(ptDao.findByExample(new PersonDataType(), conn));
			Collections.sort(personDataTypes, new PersonDataTypeComparator());
			for (PersonDataType pt : personDataTypes) {
				if (pt.getId() < 11) {
					continue;
				}
				// Every type with id 11 or more gets a key, and the value is null when no
				// non-blank content of that type was found. The lookup uses the type's
				// description, so it matches only where that equals a row's type name.
				profileAndSecsignIdAttributes.put("ExtPersonData." + pt.getDescription(), personData.get(pt.getDescription()));
			}
			return profileAndSecsignIdAttributes;
		} else if ("CheckCASChanges".equalsIgnoreCase(secSignIdAttribute)) {
			// compare the CAS profile with the stored profile: emit only values that differ
			SecSignIdBL secSignIdDao = new SecSignIdBL(appContext, getAuthContext());
			String personIdStr = username;
			ExtPersonData extPersonData = null;
			try {
				// Loads the user's extended person data of type 14; its content serves as the CAS
				// person id.
				extPersonData = secSignIdDao.getExtPersonDataForSecSignId(personIdStr, getOrgId(), 14L, conn);
			} catch (BoException | SQLException exc) {
				throw new ErrorCodeException("Cannot load the external person id of SecSign ID '" + personIdStr + "' to load profile data from CAS.", HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
			}
			String externalPersonId = null;
			if (extPersonData != null) {
				externalPersonId = extPersonData.getContent();
			}
			IdProfile secSignIdProfile = loadIdProfile(personIdStr, false, appContext, conn);
			// A throwaway map is passed because only the returned profile is compared. A blank
			// external id makes loadCasProfile fail with 400.
			IdProfile casProfile = loadCasProfile(externalPersonId, new LinkedHashMap<String, Object>(), appContext, conn);
			// Only differing fields appear, each holding the CAS value. For example, equal first
			// names but different cities yield just "city". Null on both sides counts as equal.
			if (!Objects.equals(casProfile.getSalutation(), secSignIdProfile.getSalutation())) {
				profileAndSecsignIdAttributes.put("salutation", casProfile.getSalutation());
			}
			if (!Objects.equals(casProfile.getTitle(), secSignIdProfile.getTitle())) {
				profileAndSecsignIdAttributes.put("title", casProfile.getTitle());
			}
			if (!Objects.equals(casProfile.getFirstName(), secSignIdProfile.getFirstName())) {
				profileAndSecsignIdAttributes.put("firstname", casProfile.getFirstName());
			}
			if (!Objects.equals(casProfile.getLastName(), secSignIdProfile.getLastName())) {
				profileAndSecsignIdAttributes.put("lastname", casProfile.getLastName());
			}
			if (!Objects.equals(casProfile.getAddress1(), secSignIdProfile.getAddress1())) {
				profileAndSecsignIdAttributes.put("address1", casProfile.getAddress1());
			}
			if (!Objects.equals(casProfile.getAddress2(), secSignIdProfile.getAddress2())) {
				profileAndSecsignIdAttributes.put("address2", casProfile.getAddress2());
			}
			if (!Objects.equals(casProfile.getZipCode(), secSignIdProfile.getZipCode())) {
				profileAndSecsignIdAttributes.put("zip", casProfile.getZipCode());
			}
			if (!Objects.equals(casProfile.getCity(), secSignIdProfile.getCity())) {
				profileAndSecsignIdAttributes.put("city", casProfile.getCity());
			}
			if (!Objects.equals(casProfile.getCountry(), secSignIdProfile.getCountry())) {
				profileAndSecsignIdAttributes.put("country", casProfile.getCountry());
			}
			return profileAndSecsignIdAttributes;
		}
		
		// determine attributes to get
		boolean getCas = "CAS".equalsIgnoreCase(secSignIdAttribute) || containsInfoParam("cas");
		boolean getLdap = "LDAP".equalsIgnoreCase(secSignIdAttribute) || containsInfoParam("ldap");
		boolean getSecSignId = "SecSignId".equalsIgnoreCase(secSignIdAttribute) || containsInfoParam("secsignid");
		
		ServerOptions serverOptions = appContext.getServerOptions();
		// CAS mode requires a configured import URL, and this is checked before any remote call.
		if(getCas && serverOptions.getCasImportUrl() == null) {
			throw new ErrorCodeException("Cannot get profile from CAS system because no CAS import url was specified in properties.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		if (getCas) {
			// In CAS mode loadCasProfile adds the raw CAS fields to the result map, and the mapped
			// profile is nested under "profile".
			IdProfile casProfile = loadCasProfile(username, profileAndSecsignIdAttributes, appContext, conn);
			profileAndSecsignIdAttributes.put("profile", IdProfileDao.toMap(casProfile));
		} else {
			// Otherwise the stored profile's fields are merged at the top level. The flag passed
			// is true only when both LDAP and the ID source were requested, and a null profile
			// leaves the map empty.
			IdProfile idProfile = super.loadIdProfile(username, getLdap && getSecSignId, appContext, conn);
			if (idProfile != null) {
				Map<String, Object> idProfileMap = IdProfileDao.toMap(idProfile);
				profileAndSecsignIdAttributes.putAll(idProfileMap);
			}
		}
		
		return profileAndSecsignIdAttributes;
	}

	/**
	 * Loads a profile from the REST interface of the CAS system.
	 * The values found are also put into the given map.
	 * 
	 * @param externalPersonId identifier of the user in CAS
	 */
	private static IdProfile loadCasProfile(String externalPersonId, Map<String, Object> profileAndSecsignIdAttributes, AppContext appContext, Connection conn) throws StatusException, ErrorCodeException {
		Logger.logVerbose("Getting profile from CAS for person ID " + externalPersonId);
		if(StringUtils.isBlank(externalPersonId)) {
		    throw new ErrorCodeException("Cannot get CAS profile data. Person ID is null.", HttpURLConnection.HTTP_BAD_REQUEST);
		}

        ServerOptions serverOptions = appContext.getServerOptions();
        String user = serverOptions.getCasImportUser();
        String password = serverOptions.getCasImportPassword();
        String clientId = serverOptions.getCasImportClientId();
        
        // The token endpoint must be configured before a token is requested.
        if (StringUtils.isBlank(serverOptions.getOauthTokenEndpointUrl())) {
            throw internalError("Mobile Ext OAuth token URL is null or empty.");
        }
        
        OAuthClient oauthClient = new OAuthClient(appContext);
        String accessToken = oauthClient.requestPasswordToken(user, password, null, clientId);
        // The id is encoded once and used both as a path segment and as a query value.
        String encodedPersonId = encodeUrlComponent(externalPersonId);
        // Both calls share one token: the first fetches the person record, the second the address
        // list filtered by person id.
        JsonObject personDataJson = oauthClient.callRestEndpoint(serverOptions.getCasImportUrl() + "/api/public/v2/persons/" + encodedPersonId, null, accessToken, null);
        JsonObject addressResult = oauthClient.callRestEndpoint(serverOptions.getCasImportUrl() + "/api/public/v2/addresses?personId=" + encodedPersonId, null, accessToken, null);
        JsonObject addressDataJson = null;
        try {

            if (addressResult != null) {
                // a user can have multiple addresses:
                // if there's just one address, we use it,
                // otherwise the addressTypeId decides

                JsonArray addressesJson = addressResult.getJsonArray("array");

                if (addressesJson.size() == 1) {
                    Logger.logVerbose("Found one address for person id " + externalPersonId);
                    addressDataJson = addressesJson.getJsonObject(0);
                } else {
                    Logger.logVerbose("Found " + addressesJson.size() + " addresses for person id " + externalPersonId);
                    // Addresses are scanned in order, and the first one of type "1" wins at once.
                    // Failing that, the last one of type "1090" seen is used, so types
                    // ["1090","5","1090"] give index 2.
                    int index1090 = -1;
                    for (int i = 0; i < addressesJson.size(); i++) {
                        JsonObject addressType = addressesJson.getJsonObject(i);
                        if (addressType.getString("addressTypeId").equals("1")) {
                            Logger.logVerbose("Found one address with addressTypeId==1 for person id " + externalPersonId);
                            addressDataJson = addressesJson.getJsonObject(i);
                            break;
                        } else if (addressType.getString("addressTypeId").equals("1090")) {
                            index1090 = i;
                        }
                    }

                    // no address with addressTypeId == 1: fall back to an address with addressTypeId == 1090
                    if (addressDataJson == null) {
                        if (index1090 != -1) {
                            Logger.logVerbose("Found one address with addressTypeId==1090 for person id " + externalPersonId);
                            addressDataJson = addressesJson.getJsonObject(index1090);
                        } else {
                            Logger.logWarning("Could not find address with addressTypeId == 1 or addressTypeId == 1090. Addresses: " + addressesJson);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Parse errors are logged, not thrown, so the person data can still be returned
            // without an address.
            Logger.logException(ex);
            Logger.logWarning("Could not parse the JSON Address CAS result. It should by an array with at least one element. But it is actually: " + addressResult);
        }

        // Fields are filled only from responses that came back non-null, and missing parts stay
        // unset.
        IdProfile casProfile = new IdProfile();
        if (personDataJson != null) {
            String[] attributes = { "clientId", "id", "formOfAddress", "firstName", "surname", "language", "academicDegree", "furtherFirstNames", "dateOfBirth", "placeOfBirth" };
            for (String attr : attributes) {
                // Raw CAS values are copied under their CAS names into the caller's map; each
                // missing one is only logged.
                if (personDataJson.getString(attr) != null) {
                    profileAndSecsignIdAttributes.put(attr, personDataJson.getString(attr));
                } else {
                    Logger.logWarning(attr + " is missing in persons CAS result.");
                }
            }
            casProfile.setSalutation( personDataJson.getString("formOfAddress") );
            casProfile.setFirstName( personDataJson.getString("firstName") );
            casProfile.setLastName( personDataJson.getString("surname") );
            // The CAS language is mapped to a language code, and an empty result is stored as
            // null.
            casProfile.setLanguage( StringUtils.emptyToNull( LanguageDao.toLanguageCode( personDataJson.getString("language") ) ) );
            casProfile.setTitle( personDataJson.getString("academicDegree") );
            casProfile.setMiddleName( personDataJson.getString("furtherFirstNames") );
            try {
                // An unparsable birth date is logged and stored as null instead of failing the
                // request.
                casProfile.setBirthDate(DateUtils.parseDate(personDataJson.getString("dateOfBirth")));
            } catch (ParseException e) {
                Logger.logException(e);
                casProfile.setBirthDate( null );
            }
            casProfile.setBirthPlace( personDataJson.getString("placeOfBirth") );
            // only the first e-mail address is used
            try {
                String email = null;
                JsonArray emails = personDataJson.getJsonArray("emails");
                if (emails != null && emails.size() > 0) {
                    email = emails.getJsonObject(0).getString("emailAddress");
                }
                if (email != null) {
                    // Stored under "emails", although only the single first address string is
                    // kept.
                    profileAndSecsignIdAttributes.put("emails", email);
                    casProfile.setEmailAddress(email);
                } else {
                    Logger.logWarning("emailAddress is missing in persons CAS result.");
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.logWarning("emailAddress is missing in persons CAS result.");
            }
        } else {
            Logger.logWarning("Could not parse the JSON Person CAS result because it it null");
        }

        // Street goes to address1 and house number to address2, while the two additions get
        // attributes of their own.
        if (addressDataJson != null) {
            String[] attributes = {"addition1", "addition2", "street", "houseNumber", "postalCode", "city", "country"};
            for (String attr : attributes) {
                if (addressDataJson.getString(attr) != null) {
                    profileAndSecsignIdAttributes.put(attr, addressDataJson.getString(attr));
                } else {
                    Logger.logWarning(attr + " is missing in address CAS result.");
                }
            }
            casProfile.setAttrAddition1( addressDataJson.getString("addition1") );
            casProfile.setAttrAddition2( addressDataJson.getString("addition2") );
            casProfile.setAddress1( addressDataJson.getString("street") );
            casProfile.setAddress2( addressDataJson.getString("houseNumber") );
            casProfile.setZipCode( addressDataJson.getString("postalCode") );
            casProfile.setCity( addressDataJson.getString("city") );
            casProfile.setCountry( addressDataJson.getString("country") );
        }

        Logger.logVerbose("Result from CAS: " + profileAndSecsignIdAttributes);
		return casProfile;
	}

	private static String encodeUrlComponent(String value) {
		try {
			// URLEncoder uses form encoding, which turns spaces into "+"; replacing those with
			// "%20" keeps spaces correct in a URL path. Java always supports UTF-8, so the catch
			// is not expected to run.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Types with ids 17 and up are ordered by lower-cased description, where String.valueOf turns
	 * a null description into "null". Any pair involving a lower id is ordered by id, so ids 12
	 * and 20 compare by id while 18 and 25 compare by description.
	 */
	private class PersonDataTypeComparator implements Comparator<PersonDataType> {

		@Override
		public int compare(PersonDataType o1, PersonDataType o2) {
			if (o1.getId() >= 17 && o2.getId() >= 17) {
				return String.valueOf(o1.getDescription()).toLowerCase().compareTo(String.valueOf(o2.getDescription()).toLowerCase());
			} else {
				return o1.getId().compareTo(o2.getId());
			}
		}

	}

}
