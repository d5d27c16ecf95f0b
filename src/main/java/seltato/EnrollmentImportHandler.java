/*
 * Handles REST requests that import user enrollments from an uploaded CSV file or from an LDAP or
 * Active Directory. A POST with one path parameter selects invitationMapping, CSVImport or
 * LDAPImport. Without a "mapping" request parameter, the CSV and LDAP paths only describe the
 * source: field names, counts and suggested database-field mappings. With it, they turn the source
 * into rows of field name to string values and pass them to importUsers. That method derives a
 * user name per row, validates the rows, creates each SecSign ID, tracks progress and cancellation
 * in inherited fields, and finally sends invitation emails; results go into the inherited
 * resultMap that getTemplateBuilder renders.
 */
package seltato;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;

/**
 * The static tables hold only the fixed field mappings; per-request state (resultMap, progress,
 * progressMax, customPath, cancelled) is inherited from RestRequestHandler.
 */
public class EnrollmentImportHandler
	extends RestRequestHandler
{

	// fields which are listed first and mapped by default
	protected static ArrayList<String>	requiredDbFields		= new ArrayList<String>();
	// aliases for default fields
	protected static Map<String, String>	fieldAliases;

	/** The service that creates and checks the imported SecSign IDs. */
	private static AccountService getSecSignIdService()
	{
		// Looked up on each call rather than cached, so the service held by the AppContext
		// singleton at call time is used.
		return AppContext.getInstance().getAccountService();
	}

	/**
	 * Fills requiredDbFields in the display order used for "dbfields", and fieldAliases keyed by
	 * lower-case names, because mapFieldNames lower-cases each incoming name before the lookup.
	 */
	static
	{
		requiredDbFields.add("SecSignID.userName");
		requiredDbFields.add("IdProfile.emailAddress");
		requiredDbFields.add("IdProfile.firstName");
		requiredDbFields.add("IdProfile.lastName");
		fieldAliases = new HashMap<String, String>();
		// Mixed-case names are lower-cased here so the key matches the lowered lookup, e.g.
		// "sAMAccountName" is stored as "samaccountname".
		fieldAliases.put("sAMAccountName".toLowerCase(), "SecSignID.userName");
		fieldAliases.put("username", "SecSignID.userName");
		fieldAliases.put("secsignid", "SecSignID.userName");
		fieldAliases.put("userPrincipalName".toLowerCase(), "IdProfile.emailAddress");
		fieldAliases.put("email", "IdProfile.emailAddress");
		fieldAliases.put("mail", "IdProfile.emailAddress");
		fieldAliases.put("email address", "IdProfile.emailAddress");
		fieldAliases.put("mail address", "IdProfile.emailAddress");
		fieldAliases.put("e-mail", "IdProfile.emailAddress");
		fieldAliases.put("E-Mail-Adresse".toLowerCase(), "IdProfile.emailAddress");
		fieldAliases.put("E-Mail Adresse".toLowerCase(), "IdProfile.emailAddress");
		fieldAliases.put("firstname", "IdProfile.firstName");
		fieldAliases.put("first name", "IdProfile.firstName");
		fieldAliases.put("givenname", "IdProfile.firstName");
		fieldAliases.put("given name", "IdProfile.firstName");
		fieldAliases.put("Vorname".toLowerCase(), "IdProfile.firstName");
		// Several aliases share one target, so a source with both "mail" and "email" columns maps
		// both to IdProfile.emailAddress; the LinkedHashSet used for "dbfields" keeps such a
		// target only once.
		fieldAliases.put("lastname", "IdProfile.lastName");
		fieldAliases.put("last name", "IdProfile.lastName");
		fieldAliases.put("surname", "IdProfile.lastName");
		fieldAliases.put("sn", "IdProfile.lastName");
		fieldAliases.put("Nachname".toLowerCase(), "IdProfile.lastName");
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn)
		throws SQLException,
		StatusException,
		ErrorCodeException
	{
		// GET does no work beyond checks; when redirect is enabled it is rejected as a
		// parameter-count error.
		if (isRedirectEnabled())
		{
			throw wrongParameterCountError();
		}

		if ( ! AccessChecker.isAllowed(RestPermissions.enrollmentMethods, appContext, conn))
		{
			throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed " +
					"to get user enrollment configuration.", 403);
		}
		// No resultMap entries are set, so a permitted GET returns only what the base class
		// renders.
		return;
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection)
		throws SQLException,
		StatusException,
		ErrorCodeException
	{
		// Any other parameter count falls through with neither a result nor an error.
		if (this.getParamCount() == 1)
		{
			// Preview of an uploaded CSV that creates no users; without a csv_file part nothing is
			// written to resultMap.
			if ("invitationMapping".equalsIgnoreCase(this.getParam(0)))
			{
				HttpRequest3 request = getRequest();
				if (request.hasFile("csv_file"))
				{
					HttpResponse csvFile = request.getFile("csv_file");
					try
					{
						CsvData userData = CsvFileParser.parse(csvFile.getContent());
						this.resultMap = buildCsvImportResult(userData);
						if (userData.getRowCount() > 0)
						{
							// Added only for non-empty files, so an empty CSV returns the field
							// summary alone.
							Map<String, Map<String, List<String>>> fieldToValues = userData.getFieldToValues();
							resultMap.put("fieldToValues", fieldToValues);
						}
					}
					catch (Exception e)
					{
						String msg = "Cannot parse posted CSV formatted data : "+e.getMessage();
						throw new ErrorCodeException(msg, 400, e);
					}
				}
			}
			else if ("CSVImport".equalsIgnoreCase(this.getParam(0)))
			{
				importFromCsv( appContext, connection);
			}
			else if ("LDAPImport".equalsIgnoreCase(this.getParam(0)))
			{
				importFromLdap(appContext, connection);
			}
			else
			{
				throw unknownParameterError();
			}
		}
	}

	/**
	 * Returns one target per input, in input order, so index i of the result pairs with field i.
	 * Example: ["Mail","Dept"] with aliases gives ["IdProfile.emailAddress","ExtPersonData.Dept"];
	 * without aliases it gives ["ExtPersonData.Mail","ExtPersonData.Dept"]. Unknown names keep
	 * their original case. A null list yields an empty list.
	 */
	protected static List<String> mapFieldNames(List<String> fieldNames, boolean useAliases)
	{
		List<String> mappedFieldNames = new ArrayList<String>();
		if (fieldNames == null)
		{
			return mappedFieldNames;
		}

		if (useAliases)
		{
			for (String fieldName : fieldNames)
			{  // find every alias for default fields
				String alias = fieldName.toLowerCase();
				if (fieldAliases.containsKey(alias))
				{
					mappedFieldNames.add(fieldAliases.get(alias));
				}
				else
				{
					mappedFieldNames.add("ExtPersonData."+fieldName);
				}
			}
		}
		else
		{  // map custom attribute names
			for (String fieldName : fieldNames)
			{
				mappedFieldNames.add("ExtPersonData."+fieldName);
			}
		}

		return mappedFieldNames;
	}

	private final void importFromCsv(AppContext appContext, Connection connection)
		throws ErrorCodeException
	{
		if ( ! AccessChecker.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
				appContext, connection))
		{
			throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed " +
					"to import users from a csv file.", 403);
		}

		HttpRequest3 request = this.getRequest();
		try
		{
			HttpResponse csvFile = request.getFile("csv_file");
			CsvData userData = CsvFileParser.parse(csvFile.getContent());
			// Without a mapping the request is a dry run returning the same summary as
			// invitationMapping, minus fieldToValues.
			if ( ! this.hasParameter("mapping"))
			{
				this.resultMap = buildCsvImportResult(userData);
			}
			else
			{
				String fileName = csvFile.getFileName();
				// CSV rows go in with lineByLine false, which makes importUsers lower-case the
				// login pattern and label messages "CSV file"; the upload's file name is recorded
				// as the origin.
				importUsers(userData.getRows(), fileName, false, appContext, connection);
			}
		}
		catch (ErrorCodeException e)
		{
			// Rethrown unchanged so its own status, e.g. 422 on cancel, is kept instead of being
			// wrapped as 400.
			throw e;
		}
		catch (Exception e)
		{
			// Everything else, including SQL errors raised during the import, is reported as a CSV
			// parse error with status 400.
			String msg = "Cannot parse posted CSV formatted data : "+e.getMessage();
			throw new ErrorCodeException(msg, 400, e);
		}
	}

	/**
	 * Builds "dbfields" as required fields, then alias targets, then every name as ExtPersonData.
	 * Example: headers ["email","Dept"] give mappings [IdProfile.emailAddress, ExtPersonData.Dept]
	 * and dbfields [SecSignID.userName, IdProfile.emailAddress, IdProfile.firstName,
	 * IdProfile.lastName, ExtPersonData.Dept, ExtPersonData.email].
	 */
	protected static Map<String, Object> buildCsvImportResult(CsvData userData)
	{
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("numberOfFields", userData.getFieldCount());
		result.put("numberOfUsers", userData.getRowCount());
		// Arrays.asList gives a fixed-size list view over the returned array.
		List<String> fieldNames = Arrays.asList(userData.getFieldNames());
		List<String> fieldMappings = mapFieldNames(fieldNames, true);
		result.put("fieldnames", fieldNames);
		result.put("mappings", fieldMappings);
		Set<String> dbFields = new LinkedHashSet<String>(requiredDbFields); // required fields first
		dbFields.addAll(fieldMappings); // default dbfields second
		dbFields.addAll(mapFieldNames(fieldNames, false));
		result.put("dbfields", dbFields);
		return result;
	}

	private final void importFromLdap(AppContext appContext, Connection connection)
		throws SQLException,
		StatusException,
		ErrorCodeException
	{
		if ( ! AccessChecker.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
				appContext, connection))
		{
			throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed " +
					"to import users from a ldap or active directory.", 403);
		}

		String ldapId = this.getParameter("ldapdir");
		LdapDirService ldapService = new LdapDirService(appContext, getAuthContext());
		LdapConnector ldapConn;
		// Without an ldapdir id, the connector is built from request parameters, of which only
		// ldapurl is required; any stored directory matching that URL is passed along. With an id,
		// the stored configuration is loaded, and Long.valueOf needs a numeric id.
		if (StringUtils.isEmpty(ldapId))
		{
			String url = getRequiredParameter("ldapurl");
			String namingAttribute = this.getParameter("ldapusernamepatter");
			String userBaseDn = this.getParameter("usersbasedn");
			String groupBaseDn = this.getParameter("usergroupbasedn");
			String adminUser = this.getParameter("adminaccount");
			String adminPassword = this.getParameter("adminpwd");
			ExtLdapDir ldapDir = ldapService.getDirectoryByUrl(url, connection);
			ldapConn = new LdapConnector(getOrgId(), url,
					adminUser, adminPassword, userBaseDn, groupBaseDn,
					namingAttribute, false, ldapDir);
		}
		else
		{
			ldapConn = ldapService.getConnector(Long.valueOf(ldapId), getOrgId(), connection);
		}

		try
		{
			// Preview mode: reports schema attributes, user counts and group lists, and their
			// field mappings, without importing.
			if ( ! this.hasParameter("mapping"))
			{
				Map<String, Object> result = new HashMap<String, Object>();
				boolean withAttributeOptions = true;
				List<String> fieldNames = ldapConn.querySchemaAttributes(withAttributeOptions);
				int numFields = fieldNames.size();
				long numUsers = ldapConn.countUsers(true, false);
				// The two counts differ only in the second flag and fill numberOfUsers and
				// numberOfActiveUsers.
				long numActiveUsers = ldapConn.countUsers(true, true);
				List<String> orgUnits = ldapConn.listGroupNames(true);
				List<String> groupNames = ldapConn.listAllGroupNames();
				result.put("groupnames", orgUnits);
				result.put("ounames", groupNames);
				result.put("numberOfFields", numFields);
				result.put("numberOfUsers", numUsers);
				result.put("numberOfActiveUsers", numActiveUsers);
				List<String> fieldMappings = mapFieldNames(fieldNames, true);
				result.put("fieldnames", fieldNames);
				result.put("mappings", fieldMappings);
				Set<String> dbFields = new LinkedHashSet<String>(requiredDbFields); // required fields first
				dbFields.addAll(fieldMappings); // default dbfields second
				dbFields.addAll(mapFieldNames(fieldNames, false));
				result.put("dbfields", dbFields);
				this.resultMap = result;
			}
			else
			{
				boolean active = Boolean.parseBoolean(this.getParameter("active-users-only"));
				boolean status = Boolean.parseBoolean(this.getParameter("import-user-status"));
				boolean all = Boolean.parseBoolean(this.getParameter("all-users"));
				boolean allOu = Boolean.parseBoolean(this.getParameter("select-organizationalunit"));
				boolean allGroups = Boolean.parseBoolean(this.getParameter("select-usergroup"));
				List<String> orgUnits = this.getStringList("ou");
				List<String> groups = this.getStringList("groups");
				List<Map<String, List<byte[]>>> result;
				// Org units take precedence: if any are listed or select-organizationalunit is
				// true, only listed org units are queried and groups are ignored. Otherwise listed
				// groups are queried, and with neither, all users. A select flag with an empty
				// list yields no users and so the error below.
				if ( ! allOu && orgUnits.isEmpty())
				{
					if ( ! allGroups && groups.isEmpty())
					{
						result = ldapConn.queryAllUsers();
					}
					else
					{
						result = new ArrayList<Map<String, List<byte[]>>>();
						for (String group : groups)
						{
							// A user in two listed groups is added twice; importUsers rejects the
							// repeated name unless skip-dataset is set, in which case the later
							// row replaces the earlier.
							result.addAll(ldapConn.queryUsersInGroup(group));
						}
					}
				}
				else
				{
					result = new ArrayList<Map<String, List<byte[]>>>();
					for (String orgUnit : orgUnits)
					{
						result.addAll(ldapConn.queryUsersInOrgUnit(orgUnit));
					}
				}
				if (result == null || result.isEmpty())
				{
					throw new ErrorCodeException("Did not get any user from LDAP", 500);
				}
				// Converts each entry's byte values to UTF-8 strings, one array per attribute with
				// all values kept; attributes with a null value list are left out of the row.
				List<Map<String, String[]>> collector = new ArrayList<Map<String, String[]>>(result.size());
				for (Map<String, List<byte[]>> ldapResult : result)
				{
					Map<String, String[]> currentData = new HashMap<String, String[]>();
					for (Entry<String, List<byte[]>> entry : ldapResult.entrySet())
					{
						String ldapField = entry.getKey();
						List<byte[]> byteValues = entry.getValue();
						if (byteValues != null)
						{
							if (byteValues.size() == 1)
							{
								currentData.put(ldapField, (new String[]
								{new String(byteValues.get(0), StandardCharsets.UTF_8)}));
							}
							else
							{
								List<String> values = new ArrayList<String>(byteValues.size());
								for (byte[] byteValue : byteValues)
								{
									values.add(new String(byteValue, StandardCharsets.UTF_8));
								}
								currentData.put(ldapField, values.toArray(new String[values.size()]));
							}
						}
					}
					collector.add(currentData);
				}
				// lineByLine true keeps the login pattern's case and labels messages "LDAP"; the
				// directory URL becomes the recorded origin.
				this.importUsers(collector, ldapConn.getLdapUrl(), true, appContext, connection);
			}
		}
		catch (Exception e)
		{
			// Every failure in this block, including the 500 above and the 422 cancel from
			// importUsers, is reported as 400.
			String msg = "Cannot import user from ldap: "+e.getMessage();
			throw new ErrorCodeException(msg, 400, e);
		}
	}

	/**
	 * Works in two passes: the first derives and (unless skip-dataset) validates a user name per
	 * row, collecting rows keyed by name, so a rejected row stops the import before any account
	 * exists. The second creates the accounts. Afterwards it records counts in resultMap and sends
	 * invitations.
	 */
	private final void importUsers(List<Map<String, String[]>> data, String origin, boolean lineByLine,
			AppContext appContext, Connection activeConnection)
		throws ErrorCodeException,
		DatabaseException,
		SQLException
	{
		// The mapping goes from target field to source field, e.g. "SecSignID.userName" to "mail";
		// fieldAliases.get("secsignid") supplies that target key.
		Map<String, String> mapping = MapValues.getStringMap(this.getParameters(), "mapping");
		Object loginValue = mapping.get(fieldAliases.get("secsignid"));
		String loginPattern = loginValue == null ? null : String.valueOf(loginValue);

		if (loginPattern != null)
		{
			// A mapped source name is wrapped as a placeholder, e.g. "mail" becomes "%mail%", so
			// replacePlaceholders substitutes each row's value; an empty mapping counts as none.
			loginPattern = loginPattern.isEmpty() ? null : "%"+loginPattern+"%";
		}
		// An explicit username parameter overrides the mapping and is taken verbatim as the
		// pattern.
		if (loginPattern == null || this.getParameter("username") != null)
		{
			loginPattern = this.getParameter("username");
		}
		if (loginPattern == null)
		{
			String msg = "Cannot import users from CSV file because no field was specified to be used for the user name";
			throw new ErrorCodeException(msg, 400);
		}
		if ( ! lineByLine)
		{
			// For CSV the whole pattern, placeholder names included, is lower-cased before
			// substitution.
			loginPattern = loginPattern.toLowerCase();
		}

		String originName = (lineByLine ? "LDAP" : "CSV file");

		boolean ignoreInvalidEntries = Boolean.parseBoolean(this.getParameter("skip-dataset"));
		boolean sendInvitation = Boolean.parseBoolean(this.getParameter("email-notification"));
		boolean storeExtData = Boolean.parseBoolean(this.getParameter("save-extended-data"));
		boolean activateImportedUsers = Boolean.parseBoolean(this.getParameter("activate-imported-users"));
		// Fetched once and reused for every user-name validation in the first pass.
		PinTanAdmin tanAdmin = this.getSecSignIdService().getAdmin(this.getOrgId(),
				4, activeConnection);

		Map<String, Map<String, String[]>> usersWithLogin = new HashMap<>();
		Map<String, Map<String, String[]>> skippedData = new HashMap<>();
		Map<String, IdProfile> dataToNotify = new HashMap<>();
		Map<String, PersonDataType> personDataTypes = new HashMap<>();
		Set<String> unknownPersonDataTypes = new HashSet<>();

		for (Map<String, String[]> usersData : data)
		{
			// Only the first value of each field feeds the placeholders, so a multi-valued
			// attribute contributes just its first value to the user name.
			Map<String, String> flatData = usersData.entrySet().stream().collect(
					Collectors.toMap(Entry::getKey, entry -> entry.getValue()[0]));
			String userName = StringUtils.replacePlaceholders(new StringBuilder(loginPattern),
					HttpResponse.createPlaceholderMap(null, flatData, null)).toString();

			// With skip-dataset true none of these checks run: empty names pass and a repeated
			// name replaces the earlier row in usersWithLogin.
			if ( ! ignoreInvalidEntries)
			{
				if (userName.isEmpty())
				{
					skippedData.put(userName, usersData);
					String msg = "Cannot import users from "+originName+" because at least one "+
							"user name will be empty for data: "+usersData;
					throw new ErrorCodeException(msg, 400);
				}
				if (usersWithLogin.containsKey(userName))
				{
					skippedData.put(userName, usersData);
					String msg = "Cannot import users from "+originName+" because the user names will not be unique: "+
							"Found "+userName+" at least twice";
					throw new ErrorCodeException(msg, 400);
				}
				try
				{
					this.getSecSignIdService().validateUserName(userName, tanAdmin, getOrgId(), activeConnection);
				}
				catch (DatabaseException e)
				{
					Logger.logException(e);
					skippedData.put(userName, usersData);
					String msg = "Cannot import users from "+originName+" because at least one user name is not " +
							"compliant: "+e.getMessage();
					throw new ErrorCodeException(msg, 400, e);
				}
				for (String[] obj : usersData.values())
				{
					// Rejects a row if any value of any field exceeds 255 characters.
					if (obj != null && Arrays.stream(obj).anyMatch(v -> v != null && v.length() > 255))
					{
						skippedData.put(userName, usersData);
						String msg = "Cannot import users from "+originName+" because at least one value is " +
								"longer than 255 characters for data: "+usersData;
						throw new ErrorCodeException(msg, 400);
					}
				}
				// The email column is found through the mapping, so the check tests the row's
				// value in whichever source field was mapped to IdProfile.emailAddress.
				if (sendInvitation && StringUtils.isEmpty(flatData.get(mapping.get("IdProfile.emailAddress"))))
				{
					skippedData.put(userName, usersData);
					String msg = "Cannot import users from "+originName+" because at least " +
							"one user does not have an email address and cannot be informed as " +
							"requested: "+usersData;
					throw new ErrorCodeException(msg, 400);
				}
			}
			usersWithLogin.put(userName, usersData);
		}

		Long nameSpace = this.getSessionUserId();
		Long ouID = this.getOrgId();
		this.progress = 0;
		// progressMax counts distinct user names, so duplicates that were replaced are not
		// counted.
		this.progressMax = usersWithLogin.size();
		PersonDataTypeDao ptDao = new PersonDataTypeDao(appContext, getAuthContext());
		IdProfileService idProfileService = new IdProfileService(appContext, this.getAuthContext());
		// when invalid entries are skipped, every user is committed on its own connection
		Connection commitConnection = ignoreInvalidEntries ? appContext.openConnection() : null;
		// Every step of the second pass gets its connection here, so with skip-dataset each user's
		// work lands on the commit connection, otherwise on the caller's connection.
		Supplier<Connection> connectionSupplier = () -> (commitConnection != null ? commitConnection : activeConnection);
		long usersCreated = 0, usersFailed = 0;
		for (Entry<String, Map<String, String[]>> entry : usersWithLogin.entrySet())
		{
			String username = entry.getKey();
			Map<String, String[]> userData = entry.getValue();
			++this.progress;
			this.customPath = "Importing user '"+username+"'";
			// Checked once per user before any work; with skip-dataset, users committed earlier
			// stay created.
			if (this.cancelled)
			{
				if (commitConnection != null)
				{
					appContext.closeConnection(commitConnection);
				}
				throw new ErrorCodeException("The "+originName+" import was canceled.", 422);
			}

			// Maps target field to this row's values; targets with an empty source name or a
			// source field absent from the row are left out.
			Map<String, String[]> mappedValues = new HashMap<>(userData.size());
			for (Entry<String, String> mapEntry : mapping.entrySet())
			{
				String mappedValue = mapEntry.getValue();
				if (mappedValue != null && ! mappedValue.isEmpty())
				{
					String[] values = userData.get(mappedValue);
					if (values != null)
					{
						mappedValues.put(mapEntry.getKey(), values);
					}
				}
			}

			IdProfile idProfile = new IdProfile();
			Map<String, ExtPersonData> personData = null;
			// When extended data is not stored, personData stays null and applyMappedValues puts
			// ExtPersonData targets into a throwaway map, so they are dropped.
			if (storeExtData)
			{
				personData = new HashMap<String, ExtPersonData>();
			}
			applyMappedValues(idProfile, personData, mappedValues);

			try
			{
				if (personData != null)
				{
					for (ExtPersonData extData : personData.values())
					{
						String ptName = extData.getPersonDataTypeName();
						// Type lookups are cached across users: found types in personDataTypes,
						// misses in unknownPersonDataTypes, so each name is queried at most once
						// per import and unknown types are skipped.
						if (unknownPersonDataTypes.contains(ptName))
						{
							continue;
						}
						PersonDataType dataType = personDataTypes.get(ptName);
						if (dataType == null)
						{
							dataType = ptDao.findType(ptName, connectionSupplier.get());
							if (dataType == null)
							{
								unknownPersonDataTypes.add(ptName);
							}
							else
							{
								personDataTypes.put(ptName, dataType);
							}
						}
						validatePersonData(null, dataType, extData.getContent(), appContext, connectionSupplier.get());
					}
				}

				idProfileService.validateProfile(idProfile, null, ouID, connectionSupplier.get());
				importSecSignId(username, idProfile, personData, activateImportedUsers, origin,
						lineByLine, nameSpace, appContext, ouID, connectionSupplier.get());
				++usersCreated;
				// Only users created without error are queued for an invitation.
				if (sendInvitation)
				{
					dataToNotify.put(username, idProfile);
				}

				if (commitConnection != null)
				{
					// Commits each user on its own, so a later failure does not undo it.
					appContext.commit(commitConnection);
				}
			}
			catch (Exception e)
			{
				// With skip-dataset the failing user is rolled back, logged and counted, and the
				// loop continues; otherwise the import stops with 400, leaving earlier users to
				// whatever the caller does with its connection.
				skippedData.put(username, userData);
				++usersFailed;
				if (ignoreInvalidEntries)
				{
					if (commitConnection != null)
					{
						appContext.rollback(commitConnection, e);
					}
					Logger.logException(e);
				}
				else
				{
					String msg = "Cannot import user from "+originName+": "+e.getMessage();
					throw new ErrorCodeException(msg, 400, e);
				}
			}
		}
		if (commitConnection != null)
		{
			appContext.closeConnection(commitConnection);
		}
		// numOfSkippedUsers counts only second-pass failures, while skippedUsers also holds rows
		// that failed a first-pass check.
		this.resultMap.put("numOfImportedUsers", usersCreated);
		this.resultMap.put("numOfSkippedUsers", usersFailed);
		this.resultMap.put("skippedUsers", skippedData);
		// notify imported users (skipped data is absent in dataToNotify map)
		if (sendInvitation)
		{
			Map<String, IdProfile> failedInvitations = new HashMap<>();
			// Each queued user is reloaded and mailed; a failure for one is logged and the loop
			// moves on.
			for (Entry<String, IdProfile> entry : dataToNotify.entrySet())
			{
				String username = entry.getKey();
				SecSignID secSignId = loadSecSignId(username, appContext, activeConnection);
				IdProfile idProfile = entry.getValue();
				// Users whose email came out null are skipped with a warning rather than failing
				// the request.
				if (idProfile.getEmailAddress() == null)
				{
					Logger.logWarning("Cannot send an email notification to '"+username+"' "
							+ "because no email address was found in CSV file.");
					continue;
				}
				Map<String, String> keywordValueMap = new HashMap<>();
				keywordValueMap.put("SECSIGNID", username);
				keywordValueMap.put("USER_NAME", username);
				try
				{
					EmailPatterns.createPattern(13, ouID)
						.addSecSignIdRecipient(secSignId)
						.withPlaceholders(keywordValueMap)
						.send(activeConnection);
				}
				catch (Exception e)
				{
					Logger.logException(e);
					failedInvitations.put(username, idProfile);
				}
			}
		}
	}

	/**
	 * Adds a {@link SecSignID} including the given {@link IdProfile}
	 * and extended person data with given {@link Connection}.
	 * @param userName the value for SecSignID.userName
	 * @param idProfile values for the {@link IdProfile}
	 * @param extPersonData optional values for {@link ExtPersonData}
	 * @param activateImmediately activate this SecSign ID after creation.
	 * @param sFrom the origin of the imported data.
	 * @param fromDirectory true if the data was imported from a directory.
	 * @param actualUserId ID of the user who imports the SecSign ID(s).
	 * @param orgUnitId the context in which the SecSign ID is created.
	 * @param conn db connection which is valid and open during the operation.
	 * @throws ErrorCodeException if the SecSign ID cannot be created.
	 * @throws DatabaseException when the access to db failed.
	 */
	private static void importSecSignId(String userName, IdProfile idProfile,
			Map<String, ExtPersonData> extPersonData, boolean activateImmediately,
			String sFrom, boolean fromDirectory, Long actualUserId,
			AppContext appContext, Long orgUnitId, Connection conn)
		throws DatabaseException,
		ErrorCodeException
	{
		// Imported accounts are created without a password.
		String userPwd = null;
		Logger.logInfo("Import SecSign ID with username '"+userName+"'.");
		long t = System.currentTimeMillis();
		// Passed as null when extended data is not stored.
		ExtPersonData[] extData = (extPersonData == null ? null : extPersonData.values().toArray(
				new ExtPersonData[extPersonData.size()]));
		// Records in the login method who imported the ID and from which origin.
		LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.IMPORT,
				"Imported by ("+actualUserId+") from "+sFrom);
		getSecSignIdService().createSecSignId(userName, userPwd, idProfile, extData,
				activateImmediately, sFrom, fromDirectory, actualUserId, loginMethodRef,
				orgUnitId, conn);
		t = System.currentTimeMillis() - t;
		Logger.logDebug("Import SecSign ID with username '"+userName+"' took "+t+"ms");
	}

	/**
	 * Splits each key at its first dot: "IdProfile.firstName" calls setFirstName(String) by
	 * reflection, "ExtPersonData.Dept" creates person data of type Dept. Keys with any other
	 * prefix, such as SecSignID.userName, are ignored here since the user name comes from the
	 * login pattern.
	 */
	private final void applyMappedValues(IdProfile idProfile, Map<String, ExtPersonData> extPersonData,
			Map<String, String[]> mappedValues)
	{
		if (mappedValues == null || mappedValues.isEmpty())
		{
			return;
		}

		if (idProfile == null)
		{
			idProfile = new IdProfile();
		}
		if (extPersonData == null)
		{
			extPersonData = new HashMap<>();
		}
		Class<IdProfile> cIp = IdProfile.class;
		Date dateCreated = new Date();
		Long actualUserId = getSessionUserId();

		for (Entry<String, String[]> entry : mappedValues.entrySet())
		{
			String key = entry.getKey();
			String[] keySeg = key.split("\\.", 2);
			String[] values = entry.getValue();
			String valueString = null;
			if (values == null)
			{
				valueString = null;
			}
			else if (values.length == 1)
			{
				valueString = values[0];
			}
			else
			{
				// With several values valueString stays null, so the property is still set, to
				// null.
				Logger.logError("Could not set value for "+key+" on IdProfile because there are "+values.length+" values.");
			}
			if (keySeg[0].equals("IdProfile"))
			{  // call the matching setter of IdProfile
				// Upper-cases the first letter to form the setter name, e.g. "emailAddress" gives
				// "setEmailAddress".
				String property = keySeg[1].substring(0, 1).toUpperCase()+keySeg[1].substring(1);
				try
				{
					Method setter = cIp.getMethod("set"+property, String.class);
					setter.invoke(idProfile, valueString);
				}
				catch (Exception e)
				{
					// A missing or failing setter is only logged; the other fields are still
					// applied.
					Logger.logExceptionWithMessage(e, "Could not set value for "+property+" on IdProfile");
				}
			}
			else if (keySeg[0].equals("ExtPersonData"))
			{
				ExtPersonData extData = new ExtPersonData();
				extData.setPersonDataTypeName(keySeg[1]);
				extData.setCreatedBy(actualUserId);
				extData.setDateCreated(dateCreated);
				// Truncation matters when skip-dataset skipped the 255-character check; IdProfile
				// values are not truncated here.
				if (valueString != null && valueString.length() > 255)
				{
					valueString = valueString.substring(0, 255);
				}
				extData.setContent(valueString);
				// Keyed by type name, so one entry per type.
				extPersonData.put(keySeg[1], extData);
			}
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn)
		throws ErrorCodeException
	{
		// PUT is always rejected.
		throw methodNotAllowedError();
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Concatenates the enrollment page patterns into one template before substituting the
		// result values.
		StringBuilder pageXslt = getPatternText("pattern/pattern_enrollment_details.html");
		pageXslt.append(getPatternText("pattern/pattern_extdata_create_dialog.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_extpersondata.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_duplicate_check.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_userimport.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_signup_config.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_signup_invitation.html"));
		pageXslt.append(getPatternText("pattern/pattern_enrollment_details_signup_requests.html"));
		// fill the placeholders of the patterns with the values of the result map
		return StringUtils.replacePlaceholders(pageXslt, toStringMap(this.resultMap));
	}
}
