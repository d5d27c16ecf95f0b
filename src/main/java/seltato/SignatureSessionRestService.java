/*
 * Starts and reports signing sessions through the REST layer. POST checks its parameters, turns
 * each hex hash into a SHA-256 signing task, and loads the user, who must have a mobile device. It
 * then builds subject and body texts in the user's language and creates an auth session whose id
 * is returned. A later GET with "Result" and that id returns the session state, its description
 * and, in state 3, the signatures.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;

public class SignatureSessionRestService extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getAndPostMethods;
	}

	@Override
	protected void executeGet(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		// The path must be exactly the action and the session id, as in Result/42, which reads
		// session 42.
		if (getParamCount() != 2) {
			throw wrongParameterCountError();
		}
		String action = getParam(0);
		if ("Result".equals(action)) {
			Long sessionId = getParamLong(1);

			// Get status of AuthSession
			int authSessionState;
			AccountService accountService = this.getAccountService();
			AuthSession2 authSession;
			try {
				// The state code and the full session are both read under the session org; any
				// database error becomes a 500.
				authSessionState = accountService.getSessionState(sessionId, getSessionOrgId()).getStateCode();
				authSession = accountService.getAuthSession(sessionId, getSessionOrgId());
			} catch (DatabaseException e) {
				throw new ErrorCodeException(e.getMessage(),  500, e);
			}

			//Set the Result message
			resultMap.put("authsessionstate", (long) authSessionState);
			String resultMessage;
			resultMessage = MessageNames.getSessionStateDescription(authSessionState);
			resultMap.put("authsessionstatemsg", resultMessage);
			// Signatures are only listed in state 3; any other state returns just the code and its
			// description.
			if (authSessionState == 3) {
				//get the signatures
				List<AuthSessionAction> actions = authSession.getActions();
				//Get the signatures from the actions
				List<Object> signatures = new ArrayList<>();
				for (AuthSessionAction authSessionAction : actions) {
					//Only signing tasks carry a signature
					if (authSessionAction instanceof SignDocumentTask) {
						Map<String, Object> signatureMap = new HashMap<>();
						SignDocumentTask signTaskAction = (SignDocumentTask) authSessionAction;
						// The hash posted as hex is returned as hex, and the signature bytes go
						// out Base64-encoded.
						signatureMap.put("originalHash", HexUtil.encode(signTaskAction.getDocument()));

						signatureMap.put("signature", Base64.getEncoder().encodeToString(signTaskAction.getSignature()));
						signatures.add(signatureMap);
					}
				}
				//Put the resulting signatures to the response
				resultMap.put("signatures", signatures);
			}
		} else {
			throw unknownParameterError();
		}
	}

	/**
	 * All three mandatory values are only checked for null, so an empty string passes and is
	 * processed.
	 */
	@Override
	protected void executePost(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		//params: sbdkennung, description, hashesToSign[], metadata[label,  text]

		//Get the sbdkennung from the request
		String sbdkennung = getStringValue("sbdkennung");
		if (sbdkennung == null) {
			throw new ErrorCodeException("Mandatory parameter 'sbdkennung' is not set.", 400);
		}

		//Get the description from the request
		String description = getStringValue("description");
		if (description == null) {
			throw new ErrorCodeException("Mandatory parameter 'description' is not set.", 400);
		}

		// Check for hashesToSign
		String hashesToSignAsString = getStringValue("hashesToSign");
		if (hashesToSignAsString == null) {
			throw new ErrorCodeException("Mandatory parameter 'hashesToSign' is not set.", 400);
		}

		String signAlgName = "SHA-256";
		List<AuthSessionAction> hashesToSign = new ArrayList<>();
		// The hashes are read as a multi-valued parameter; two hex values give two
		// SignDocumentTask entries, each hex-decoded and marked SHA-256.
		String[] hashesToSignArray = getParameterValues("hashesToSign");
		for (String hashToSign : hashesToSignArray) {
			hashesToSign.add(new SignDocumentTask(HexUtil.decode(hashToSign), signAlgName));
		}

		//Handle the metadata
		List<String[]> metadataList = new ArrayList<>();
		//Get metadata as a List of Maps
		List<Map<String, Object>> metadataMap = MapValues.getMapList(this.getParameters(), "metadata");
		if (metadataMap != null) {
			// Each metadata entry must carry non-null label and text, because toString is called
			// on both.
			metadataList = metadataMap.stream().map(entry -> new String[] { entry.get("label").toString(), entry.get("text").toString()}).collect(Collectors.toList());
		}
		
		//Load the SecSignIDObject
		SecSignID user = loadSecSignId(sbdkennung, edir, con);
		
		AccountService accountService = this.getAccountService();
		boolean hasMobileDevices;
		try {
			hasMobileDevices = accountService.hasMobileDevices(user, con);
		} catch (DatabaseException e) {
			throw new ErrorCodeException("Database error during hasMobileDevices call", 500, e);
		}
		// Without a registered device the request ends with 404 before any texts are loaded.
		if (!hasMobileDevices) {
			throw new ErrorCodeException("User is not eligible for this action, as there is no device registered to confirm the action", 404);
		}
		
		String subjectPattern;
		String bodyPattern;

		/*
		 * Load the email messages for SUBJECT and BODY
		 */

		//Fetch the personalised texts in the user's language
		IdProfileDao idProfileDao = new IdProfileDao(edir, getAuthContext());
		int usedLanguage;
		try {
			// The language code from the user's ID profile picks the language of both email
			// patterns.
			usedLanguage = LanguageDao.codeToId(idProfileDao.getById(user.getUserIdId(), con).getLanguage());
			
			// The same default group id serves for the subject and the body pattern.
			Long defaultGroupId = DefaultEmailGroup.getDefaultGroupId(72, this.getSessionOrgId(), con);

			UserTO userTO = EmailPatterns.loadPatternTo(71, defaultGroupId, 
					usedLanguage, 
					this.getSessionOrgId(), 
					edir, 
					con);
			
			// Each pattern's text is held as bytes in the certificate field and decoded as UTF-8.
			subjectPattern = new String(userTO.getCertificate(),StandardCharsets.UTF_8);

			UserTO bodyPatternTO = EmailPatterns.loadPatternTo(72, defaultGroupId, 
					usedLanguage, 
					this.getSessionOrgId(), 
					edir, 
					con);
			bodyPattern = new String(bodyPatternTO.getCertificate(),StandardCharsets.UTF_8);
		} catch (StatusException | DatabaseException e) {
			throw new ErrorCodeException("Error during fetching of email patterns",e);
		}

		//assemble the new bodyPattern
		bodyPattern += "\n" + description;
		// The description is appended on a new line after the body pattern, and the metadata pairs
		// go along with the subject and body.
		LocalizedStrings localizedStrings = new LocalizedStrings(subjectPattern, bodyPattern, metadataList);
		//Use the method to create the AuthSession
		AuthSession2 authSession = createAuthSession(
				sbdkennung, 
				"Signaturbasisdienst",
				OrgConfigDao.getBaseUrl(getEffectiveOrgId()),
				"Signaturbasisdienst REST",
				"Signaturbasisdienst",
				false, 
				true, 
				false, 
				localizedStrings, 
				0, 
				null,
				hashesToSign, 
				con);

		//Add the sessionId to the result
		resultMap.put("authSession", authSession.getSessionId());
	}

	/**
	 * PUT is refused; GET and POST are the only supported methods.
	 */
	@Override
	protected void executePut(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}
}
