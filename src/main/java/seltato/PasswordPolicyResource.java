/*
 * A REST resource that reads and writes per-organisation password policies, one per policy type.
 * GET dispatches on the path parameter count to a password check, a single policy, or the full
 * list, and POST with one parameter validates request parameters and writes a policy. Every branch
 * stores its answer in the inherited resultMap, which getTemplateBuilder later renders as either a
 * details page or a list page. Policy types are loaded through PolicyTypeDao and policy rows
 * through PinTanAdminDao, and both are scoped by getOrgId().
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;

public class PasswordPolicyResource extends RestRequestHandler
{
	/**
	 * Path parameter count selects the action: two means a password check, one or three means a
	 * single policy's details with parameter 0 as the type ID, and zero means the list. Any other
	 * count is rejected.
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		if (getParamCount() == 2)
		{
			String key = getParam(0);
			String value = getParam(1);
			// The key is compared case-insensitively, so "Password" also matches. Whatever
			// validatePassword returns is converted with String.valueOf and stored under
			// "password".
			if (key.equalsIgnoreCase("password"))
			{
		        String defaultPwPolicy = String.valueOf(getAccountService().validatePassword(value, null, null, null, 2, getOrgId(), conn));
				resultMap.put("password", defaultPwPolicy);
			}
			else
				throw invalidParameterError();
		}
		else if (getParamCount() == 1 || getParamCount() == 3)
		{
			// Read only for the access check in loadPolicyDetails. It may be null, and in that
			// case only the workflow right can grant access.
			String secSignId = getStringParam("SecSignId");
			resultMap = loadPolicyDetails(this.getParamLong(0), secSignId, appContext, conn);
		}
		else if (getParamCount() == 0)
		{
			resultMap = loadPolicyList(appContext, conn);
		}
		else
		{
			throw wrongParameterCountError();
		}
	}
	
	/**
	 * Because && binds tighter than ||, access is granted when (secSignId is non-null and allowed)
	 * or when the caller has the workflow right. The right is checked only if the first part is
	 * false. Otherwise the method throws 403.
	 */
	private final Map<String, Object> loadPolicyDetails(Long policyTypeId, String secSignId, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		// allowed for an accepted secsignid or with the workflow right
		if (secSignId != null && AccessChecker.isAllowedSecSignId(secSignId) || AccessChecker.hasWorkflowRight(
				"welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", (ProviderSupplier) appContext, conn))
		{
			// Called before the policy lookup so that an unknown type ID fails with 400 before any
			// policy row is read.
			PolicyType pt = loadPolicyType(policyTypeId, appContext, conn);
        	PinTanAdminDao pdao = new PinTanAdminDao(appContext, getDaoContext());
        	Long orgId = getOrgId();
			PinTanAdmin pta = pdao.findPolicy(conn, policyTypeId.intValue(), orgId);
			
			// The policy row and its type are merged into one map.
			return pinTanAdminToMap(pta, pt);
		}
		else
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get password policy details.", 403);
		}
	}
	
	/**
	 * The result is a LinkedHashMap keyed by policy type ID strings, each mapped to a policy map,
	 * plus a "policytypes" key that holds the raw PolicyType list. Insertion order is stored rows
	 * first, then "policytypes", then generated defaults.
	 */
	private final Map<String, Object> loadPolicyList(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException
	{
		if (!AccessChecker.hasWorkflowRight("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get password policy list.", 403);
		
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		Long orgId = getOrgId();
		
		// get all policy types and convert to map of policy type IDs to policy type data
		List<PolicyType> policyTypeList = new PolicyTypeDao(appContext, getDaoContext()).loadAll(conn);
		// The map is keyed by getTypeId() and looked up by getPolicyTypeId(), so a row only finds
		// its type when the two values are equal under equals. A row with no matching entry is
		// converted with a null PolicyType.
		Map<Object, PolicyType> policyTypeMap = new HashMap<>();
		for (PolicyType currentType : policyTypeList)
		{
			policyTypeMap.put(currentType.getTypeId(), currentType);
		}
			
		// Go through all entries in the database and check which ones have a policy
		// type that we know.
    	PinTanAdminDao pdao = new PinTanAdminDao(appContext, getDaoContext());
		// Only orgId is set on the filter, so find returns every stored policy of the current
		// organisation, whatever its type.
		PinTanAdmin ptaFilter = new PinTanAdmin();
		ptaFilter.setOrgId(orgId);

    	List<PinTanAdmin> ptaList = pdao.find(ptaFilter, conn);
    	
    	Iterator<PinTanAdmin> policyDataIterator = ptaList.iterator();
    	while (policyDataIterator.hasNext())
    	{
    		PinTanAdmin currentPolicyData = policyDataIterator.next();
    		PolicyType policyType = policyTypeMap.get(currentPolicyData.getPolicyTypeId());
    		Map<String, Object> currentResultMap = pinTanAdminToMap(currentPolicyData, policyType);
    		resultMap.put(currentPolicyData.getPolicyTypeId().toString(), currentResultMap);
    	}
    	
		// Added before the default loop so renderListPage can find the list. The loop only checks
		// type-ID keys, so this key never counts as a stored policy.
		resultMap.put("policytypes", policyTypeList);
		
		// create dummy entries for all policy types that have no data in the database
		for (PolicyType policyType : policyTypeList)
		{
			String currentPolicyTypeId = policyType.getTypeId().toString();
			// A type that already got an entry from the database loop is skipped, so stored values
			// always win over defaults. Example: if types 2, 3 and 4 exist and only 3 is stored,
			// entries for 2 and 4 come from createDefaultPolicy.
			if (resultMap.get(currentPolicyTypeId) == null)
			{
				PinTanAdmin dummyData = PinTanAdminDao.createDefaultPolicy(policyType.getTypeId().intValue(), orgId);
				Map<String, Object> dummyResultMap = pinTanAdminToMap(dummyData, policyType);
				resultMap.put(currentPolicyTypeId, dummyResultMap);
			}
		}

		return resultMap;
	}
	
	/**
	 * Builds a complete new PinTanAdmin from request parameters and validates each field as it
	 * goes. It then writes the policy and returns the written values merged with the policy type.
	 * Any ErrorCodeException passes through unchanged. A NumberFormatException from a non-numeric
	 * value becomes 400, and any other exception becomes 500.
	 */
	private final Map<String, Object> updatePolicy(Long policyTypeId, AppContext appContext, Connection conn) throws ErrorCodeException
	{
		if (!AccessChecker.hasWorkflowRight("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update password policy.", 403);
		
		try
		{
			// prepare new policy data
			PinTanAdmin pta = new PinTanAdmin();
			pta.setPolicyTypeId(policyTypeId);
        	pta.setOrgId(getOrgId());
        	
        	// This also ensures the the policy type exists in the db!
        	final PolicyType pt = loadPolicyType(policyTypeId, appContext, conn);
        	
			// minimum account length in characters
			final String minAccountLengthStr = getRequestParam(new String[] {"minaccountlength"});
			// An absent parameter defaults to 0. A present but non-numeric value throws
			// NumberFormatException, which the catch block turns into 400.
			final Integer minAccountLength = minAccountLengthStr != null ? Integer.valueOf(minAccountLengthStr) : Integer.valueOf(0);
			pta.setMinAccountLength(minAccountLength);
			
			if (pta.getMinAccountLength() < 0)
				throw new ErrorCodeException("Min account length cannot be smaller than 0", 400);
			
			// maximum account length in characters
			final String maxAccountLengthStr = getRequestParam(new String[] {"maxaccountlength"});
			// When the parameter is absent the maximum account length defaults to 4096. Zero and
			// negative values are rejected on the next check.
			final Integer maxAccountLength = maxAccountLengthStr != null ? Integer.valueOf(maxAccountLengthStr) : Integer.valueOf(4096);
			pta.setMaxAccountLength(maxAccountLength);
			
			if (pta.getMaxAccountLength() <= 0)
				throw new ErrorCodeException("Max account length cannot be smaller than 0", 400);
			
			// Example: minaccountlength 10 with maxaccountlength 8 is rejected with 400.
			if (pta.getMinAccountLength() > pta.getMaxAccountLength())
				throw new ErrorCodeException("Min account length cannot be longer than max account length", 400);
			
			// maximum number of failed logins/transactions before account will be locked
			final String lockLimitStr = getRequestParam(new String[] {"locklimit"});
			// Lock limits all default to 0 when absent and must not be negative.
			final Integer lockLimit = lockLimitStr != null ? Integer.valueOf(lockLimitStr) : Integer.valueOf(0);
			pta.setLockLimit(lockLimit);
			
			if (pta.getLockLimit() < 0)
				throw new ErrorCodeException("Lock limit cannot be smaller than 0", 400);
			
			// lock limit of the overall failed counter
			final String lockLimitOverallStr = getRequestParam(new String[] {"locklimitoverall"});
			final Integer lockLimitOverall = lockLimitOverallStr != null ? Integer.valueOf(lockLimitOverallStr) : Integer.valueOf(0);
			pta.setLockLimitOverall(lockLimitOverall);
			
			if (pta.getLockLimitOverall() < 0)
				throw new ErrorCodeException("Lock limit of overall failed counter cannot be smaller than 0", 400);
			
			final String lockLimitKeyExchangeStr = getRequestParam(new String[] {"locklimitkeyexchange"});
			final Integer lockLimitKeyExchange = lockLimitKeyExchangeStr != null ? Integer.valueOf(lockLimitKeyExchangeStr) : Integer.valueOf(0);
			pta.setLockLimitKeyExchange(lockLimitKeyExchange);
			
			if (pta.getLockLimitKeyExchange() < 0)
				throw new ErrorCodeException("Lock limit of key exchange cannot be smaller than 0", 400);
						
			// otp length (in character)
			final String otpLengthStr = getRequestParam(new String[] {"otplength"});
			// A non-empty otplength forces min and max length to the same value, and the minlength
			// and maxlength parameters are then ignored.
			if (StringUtils.isNotEmpty(otpLengthStr))
			{
				// If OTP length is given take this length for min and max length.
				final Integer otpLength = Integer.valueOf(otpLengthStr);
				pta.setMinLength(otpLength);
				pta.setMaxLength(otpLength);
			}
			else
			{
				// Otherwise the minimum and maximum length are given
				// in two separate parameters.
				final String minLengthStr = getRequestParam(new String[] {"minlength"});
				// Absent values default to 0, so a request without either parameter yields min and
				// max length 0.
				final Integer minLength = minLengthStr != null ? Integer.valueOf(minLengthStr) : Integer.valueOf(0);
				pta.setMinLength(minLength);
				
				if (pta.getMinLength() < 0)
					throw new ErrorCodeException("Min pin length cannot be smaller than 0", 400);
				
				final String maxLengthStr = getRequestParam(new String[] {"maxlength"});
				final Integer maxLength = maxLengthStr != null ? Integer.valueOf(maxLengthStr) : Integer.valueOf(0);
				pta.setMaxLength(maxLength);
				
				if (pta.getMaxLength() < 0)
					throw new ErrorCodeException("Max pin length cannot be smaller than 0", 400);
			}
			
			// This check runs for both branches, but after an otplength it can never fail because
			// min equals max.
			if (pta.getMinLength() > pta.getMaxLength())
				throw new ErrorCodeException("Min pin length cannot be longer than max pin length", 400);
			
			// allow digits (0-9)
			final String allowDigitsStr = getRequestParam(new String[] {"allowdigits"});
			// Each allow flag defaults to TRUE when absent or empty. A given value is true only
			// for "true" in any case, so "yes" or "1" turn the flag off.
			if (StringUtils.isNotEmpty(allowDigitsStr))
				pta.setAllowDigits(Boolean.valueOf(allowDigitsStr));
			else
				pta.setAllowDigits(Boolean.TRUE);
			
			// allow lower case characters
			final String allowLowerCaseStr = getRequestParam(new String[] {"allowlowercase"});
			if (StringUtils.isNotEmpty(allowLowerCaseStr))
				pta.setAllowLowerCase(Boolean.valueOf(allowLowerCaseStr));
			else
				pta.setAllowLowerCase(Boolean.TRUE);
			
			// allow upper case characters
			final String allowUpperCaseStr = getRequestParam(new String[] {"allowuppercase"});
			if (StringUtils.isNotEmpty(allowUpperCaseStr))
				pta.setAllowUpperCase(Boolean.valueOf(allowUpperCaseStr));
			else
				pta.setAllowUpperCase(Boolean.TRUE);
			
			// allow special characters
			final String allowSpecialCharsStr = getRequestParam(new String[] {"allowspecialchars"});
			if (StringUtils.isNotEmpty(allowSpecialCharsStr))
				pta.setAllowSpecialChars(Boolean.valueOf(allowSpecialCharsStr));
			else
				pta.setAllowSpecialChars(Boolean.TRUE);
			
			// At least one character class must stay allowed. Example: all four flags sent as
			// "false" gives 400.
			if (!(SoapRequestUtils.isExactlyTrue(pta.getAllowDigits()) || SoapRequestUtils.isExactlyTrue(pta.getAllowLowerCase()) ||
				SoapRequestUtils.isExactlyTrue(pta.getAllowUpperCase()) || SoapRequestUtils.isExactlyTrue(pta.getAllowSpecialChars())))
				throw new ErrorCodeException("Neither digits, lower case characters, upper case characters nor special characters are allowed",
						400);
			
			// minimum number of digits (0-9)
			final String minNumDigitsStr = getRequestParam(new String[] {"minnumdigits"});
			final Integer minNumDigits = minNumDigitsStr != null ? Integer.valueOf(minNumDigitsStr) : Integer.valueOf(0);
			pta.setMinNumDigits(minNumDigits);
			
			// Each minimum count must be between 0 and the max length set above. The combined
			// check comes after the four fields.
			if (pta.getMinNumDigits() < 0)
				throw new ErrorCodeException("Min number of digit characters cannot be smaller than 0", 400);
			else if (pta.getMinNumDigits() > pta.getMaxLength())
				throw new ErrorCodeException("Min number of digit characters cannot be bigger than max length", 400);
			
			// minimum number of lower case characters
			final String minNumLowerCaseStr = getRequestParam(new String[] {"minnumlowercase"});
			final Integer minNumLowerCase = minNumLowerCaseStr != null ? Integer.valueOf(minNumLowerCaseStr) : Integer.valueOf(0);
			pta.setMinNumLowerCase(minNumLowerCase);
			
			if (pta.getMinNumLowerCase() < 0)
				throw new ErrorCodeException("Min number of lower case characters cannot be smaller than 0", 400);
			else if (pta.getMinNumLowerCase() > pta.getMaxLength())
				throw new ErrorCodeException("Min number of lower case characters cannot be bigger than max length", 400);
			
			// minimum number of upper case characters
			final String minNumUpperCaseStr = getRequestParam(new String[] {"minnumuppercase"});
			final Integer minNumUpperCase = minNumUpperCaseStr != null ? Integer.valueOf(minNumUpperCaseStr) : Integer.valueOf(0);
			pta.setMinNumUpperCase(minNumUpperCase);
			
			if (pta.getMinNumUpperCase() < 0)
				throw new ErrorCodeException("Min number of upper case characters cannot be smaller than 0", 400);
			else if (pta.getMinNumUpperCase() > pta.getMaxLength())
				throw new ErrorCodeException("Min number of upper case characters cannot be bigger than max length", 400);
			
			// minimum number of special characters
			final String minNumSpecialCharStr = getRequestParam(new String[] {"minnumspecialchar"});
			final Integer minNumSpecialChar = minNumSpecialCharStr != null ? Integer.valueOf(minNumSpecialCharStr) : Integer.valueOf(0);
			pta.setMinNumSpecialChar(minNumSpecialChar);
			
			if (pta.getMinNumSpecialChar() < 0)
				throw new ErrorCodeException("Min number of special characters cannot be smaller than 0", 400);
			else if (pta.getMinNumSpecialChar() > pta.getMaxLength())
				throw new ErrorCodeException("Min number of special characters cannot be bigger than max length", 400);
			
			// partitioning check. min and max length have been checked before!
			int[] charPartitions = new int[] {pta.getMinNumDigits(), pta.getMinNumLowerCase(), pta.getMinNumUpperCase(), pta.getMinNumSpecialChar()};
			int sum = 0;
			for (int partition : charPartitions)
			{
				sum += partition;
				if (sum > pta.getMaxLength())
					throw new ErrorCodeException("Number of specified characters cannot be bigger than max length", 400);
			}
			
			// Names of attributes that must be written as null because their parameter was empty
			// or absent. The names are passed to setUpdateNullAttributes below.
			List<String> illegalAttributeList = new ArrayList<>();
			
			// allowed characters, an empty value is written as null
			final String allowedCharactersStr = getRequestParam(new String[] {"allowedchars"});
			if (StringUtils.isEmpty(allowedCharactersStr))
				illegalAttributeList.add("allowedCharacters");
			else
				pta.setAllowedCharacters(allowedCharactersStr);
			
			// forbidden characters
			final String forbiddenCharactersStr = getRequestParam(new String[] {"forbiddenchars"});
			if (StringUtils.isEmpty(forbiddenCharactersStr))
				illegalAttributeList.add("forbiddenChars");
			else
				pta.setForbiddenChars(forbiddenCharactersStr);
			
			if (!illegalAttributeList.isEmpty())
				pta.setUpdateNullAttributes(illegalAttributeList.toArray(new String[0]));
			
			// are names forbidden in the password
			final String forbidnames = getRequestParam(new String[] {"forbidnames"});
			// Boolean.valueOf(null) is false, so an absent forbidnames or numericpin parameter
			// turns the setting off. This differs from the allow flags, which default to TRUE.
			pta.setForbidNames(Boolean.valueOf(forbidnames));
			
			// must the pin be numeric
			final String numericpin = getRequestParam(new String[] {"numericpin"});
			pta.setNumericPin(Boolean.valueOf(numericpin));
			
			// key protection
			final String appKeyProtectionStr = getRequestParam(new String[] {"appkeyprotection"});
			// An absent appkeyprotection defaults to 1. A non-numeric value ends up as 400 through
			// the catch block.
			if (appKeyProtectionStr != null)
			{
				final long appKeyProtection = Long.valueOf(appKeyProtectionStr);
				pta.setAppKeyProtection(Long.valueOf(appKeyProtection));
			}
			else
				pta.setAppKeyProtection(Long.valueOf(1));
			
			// is a change of the key protection allowed
			final String allowKeyProtChangeStr = getRequestParam(new String[] {"allowkeyprotchange"});
			// Any present value other than "true" (case-insensitive) stores FALSE, and absence
			// stores TRUE.
			if (allowKeyProtChangeStr != null)
			{
				final boolean allowKeyProtChange = Boolean.valueOf(allowKeyProtChangeStr);
				pta.setAllowKeyProtChange(Boolean.valueOf(allowKeyProtChange));
			}
			else
				pta.setAllowKeyProtChange(Boolean.TRUE);
			
			// maximum pin age in minutes
			final String pinMaxAgeMinutesStr = getRequestParam(new String[] {"pinmaxagedays"});
			// The parameter is in days and is stored as minutes, using 1440 minutes per day.
			// Example: 30 days is stored as 43200. When the parameter is absent,
			// setPinMaxAgeMinutes is not called at all.
			if (pinMaxAgeMinutesStr != null)
			{        		
        		// the value is given in days, so we have to convert it.
        		long pinMaxAgeDays = Long.parseLong(pinMaxAgeMinutesStr);
        		if (pinMaxAgeDays < 0)
        			throw new ErrorCodeException("The maximum allowed PIN age cannot be less than 0", 400); 
				pta.setPinMaxAgeMinutes(Long.valueOf(pinMaxAgeDays * 1440L));
			}
			
			// The validity period of the otp code in seconds
			final String otpValidityStr = getRequestParam(new String[] {"otpvalidityseconds"});
			final Integer otpValiditySeconds = otpValidityStr != null ? Integer.valueOf(otpValidityStr) : Integer.valueOf(0);
			pta.setOtpValiditySeconds(otpValiditySeconds);
			
			if (pta.getOtpValiditySeconds() < 0)
				throw new ErrorCodeException("OTP validity period cannot be less than 0", 400);
			
			// otp e-mail renewal flag
			final String otpEmailRenewStr = getRequestParam(new String[] {"otpemailrenewalwys"});
			// An absent value defaults to TRUE. A present value is TRUE only for "true", in any
			// case.
			if (otpEmailRenewStr != null)
			{
				final boolean otpEmailRenew = Boolean.valueOf(otpEmailRenewStr);
				pta.setOtpEmailRenewAlways(Boolean.valueOf(otpEmailRenew));
			}
			else
				pta.setOtpEmailRenewAlways(Boolean.TRUE);
			
			WritePinTanAdminRequest wptar = new WritePinTanAdminRequest();
			wptar.setPinTanAdmin(pta);
			
			PinTanAdminDao pdao = new PinTanAdminDao(appContext, getDaoContext());
			// The write result goes through checkPkiResponse before the response map is built, so
			// a rejected write does not return the submitted values.
			checkPkiResponse(pdao.writePolicy(conn, wptar));
			
			return pinTanAdminToMap(pta, pt);
		}
		catch (Exception ex)
		{
			// ErrorCodeExceptions thrown by the validation steps above are rethrown unchanged so
			// they keep their 400 or 403 status instead of being rewrapped.
			if (ex instanceof ErrorCodeException)
				throw (ErrorCodeException) ex;
			if (ex instanceof NumberFormatException)
				throw new ErrorCodeException("Password policy cannot be updated. The given value is not a number: " + ex.getMessage(),
						400, ex);
			else
				throw new ErrorCodeException("Password policy cannot be updated: " + ex.getMessage(),
						500, ex);
		}
	}
	
	/**
	 * POST needs exactly one path parameter, which is the policy type ID to update.
	 */
	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// Update
		if (getParamCount() == 1)
		{
			resultMap = updatePolicy(this.getParamLong(0), appContext, conn);
		}
		else
			throw wrongParameterCountError();		
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
	
	/**
	 * isRedirectEnabled() selects the single-policy details page. Otherwise the list page is
	 * rendered from the map built by loadPolicyList.
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
		if (isRedirectEnabled())
			return renderDetailsPage();
		else
			return renderListPage();
	}

	/**
	 * The general details pattern comes first, then one type-specific pattern. Placeholders are
	 * replaced only after both are in the buffer, so those in the type-specific part are filled
	 * too.
	 */
	private final StringBuilder renderDetailsPage()
	{
		// Load the general pin policy template
		StringBuilder resultBuffer = loadPattern("pattern/pattern_passwordpolicy_details.html");
		
		// append specific pin policy template depending
		// on the type of the password policy
		Long policyTypeId = getLongFromMap("policytypeid", resultMap);
		// A missing policytypeid maps to 0 and falls through to the default pin and account
		// pattern, as does any ID not listed here.
		switch (policyTypeId != null ? policyTypeId.intValue() : 0)
		{
		// secsignid dashboard
		case 2:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_secsignid_dashboard.html"));
			break;
		// secsignid server
		case 3:
		case 7:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_secsignidserver.html"));
			break;
		// secsignid app
		case 4:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_secsignidapp.html"));
			break;
		// OTP
		case 5:
		case 6:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_otp.html"));
			break;
		// restore code
		case 8:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_restorecode.html"));
			break;
		// remote signing
		case 9:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_remotesig.html"));
			break;
		// pin and account
		default:
			resultBuffer.append(loadPattern("pattern/pattern_passwordpolicy_details_pinaccount.html"));
		}
		
		// replace all placeholders with values from the map
		StringUtils.replacePlaceholders(resultBuffer, this.toStringMap(resultMap));
		
		return resultBuffer;
	}

	/**
	 * Render password policy list page.
	 */
	private final StringBuilder renderListPage()
	{
		// Load the list page template
		StringBuilder resultBuffer = loadTemplateList("passwordpolicy");
		
		// This expects the list stored by loadPolicyList under "policytypes". If the key is
		// missing or the list is empty, only the empty-list pattern is appended.
		List<PolicyType> policyTypes = (List<PolicyType>) resultMap.get("policytypes");
		if (policyTypes != null && !policyTypes.isEmpty())
		{
			// sort types in ascending order
			policyTypes.sort(Comparator.comparingInt(t -> t.getTypeId().intValue()));
			
			StringBuilder listItemTempl = loadPattern("pattern/pattern_passwordpolicy_listitem.html"); 
			for (PolicyType policyType : policyTypes)
			{
				Map<String, Object> currentResultMap = (Map<String, Object>) resultMap.get(policyType.getTypeId().toString());
				Map<String, String> policyTypeMap = this.toStringMap(currentResultMap);
				
				// add access url
				policyTypeMap.put("%details_url%", getBasePath() + "/" + policyType.getTypeId());
				policyTypeMap.put("%itemresturl%", getBasePath() + "/" + policyType.getTypeId());
				
				// Each item is filled on a fresh copy so the shared template keeps its
				// placeholders for the next type.
				StringBuilder currentListItem = new StringBuilder(listItemTempl);
				StringUtils.replacePlaceholders(currentListItem, policyTypeMap);
				
				resultBuffer.append(currentListItem);
			}
		}
		else
		{
			resultBuffer.append(loadPattern("pattern/pattern_listview_empty.html"));
		}
		
		resultBuffer.append(loadPattern("pattern/pattern_listview_end.html"));
		
		return resultBuffer;
	}
	
	/**
	 * A missing type and a StatusException both give 400, while an SQLException gives 500. Callers
	 * can therefore rely on a non-null result.
	 */
	private final PolicyType loadPolicyType(Long policyTypeId, AppContext appContext, Connection conn) throws ErrorCodeException
	{
		PolicyTypeDao ptdao = new PolicyTypeDao(appContext, getDaoContext());
		
		try
		{
			PolicyType pt = ptdao.findById(policyTypeId, conn);
			if (pt == null)
				throw new ErrorCodeException("The policy type with ID '" + policyTypeId + "' could not be found.", 400);
			
			return pt;
		}
		catch (SQLException sqex)
		{
			throw new ErrorCodeException("The policy type with ID '" + policyTypeId + "' could not be loaded.", 500, sqex);
		}
		catch (StatusException stex)
		{
			throw new ErrorCodeException("The policy type with ID '" + policyTypeId + "' could not be found.", 400, stex);
		}
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return GET_POST_PUT_METHODS;
	}
}
