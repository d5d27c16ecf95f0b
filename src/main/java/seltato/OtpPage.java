/*
 * Sends or checks a one-time password for a signature portal signer, for either workflow step
 * access or signature approval, as the first path segment chooses. process works out the
 * portfolio, step, signer and access type, then calls one send helper or one verify helper. Each
 * send helper stores the new OTP through registerOtp, and each verify helper marks the entered
 * code through confirmOtp; both are keyed by purpose, portfolio ID and step ID. A Verify call
 * needs the access checker to already hold an OTP for that purpose, portfolio and step, which
 * registerOtp stores after a send.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class OtpPage extends SignaturePortalBasePage {

	/**
	 * Left empty: this page builds no page data, and all its work happens in process.
	 */
	@Override
	protected void loadPageData(final AppContext app, final Connection db) {
	}
	
	@Override
	protected void process(final AppContext app, final Connection db) throws SQLException, StatusException,
			ErrorCodeException {
		if (!hasAccess()) {
			throw accessDeniedException();
		}
		
		final Long portfolioId;
		final Long stepId;
		// An external session carries its own portfolio and step, and the request must repeat the
		// session secret; internal callers pass both IDs as the Portfolio and WorkflowStep
		// parameters.
		if (session instanceof PortalExternalSession2) {
			final PortalExternalSession2 session = (PortalExternalSession2)this.session;
			// check secret
			final String secret = getStringParam( "secret" );
			// A missing secret and a different secret both fail with status 400 before any
			// portfolio is loaded.
			if (secret == null)	{
				throw new ErrorCodeException("The secret of the external signature portal session must be sent as parameter 'secret'.",
					  400);
			}
			
			if  (!session.getSecret().equals(secret))	{
				throw new ErrorCodeException("The secret of the external signature portal session is different than the secret from the request.",
					  400);
			}
			
			portfolioId = session.getPortfolioId();
			stepId = session.getWorkflowStepId();
		} else {
			portfolioId = getLongParam("Portfolio");
			stepId = getLongParam("WorkflowStep");
		}
		
		final String purpose = getPathSegment( 0 );
		final WorkflPortfolio portfolio = loadPortfolio(portfolioId, app, db );
		final WorkflPfStep currentStep;
		WorkflStepSigner signer;
		Long accessTypeId = null;
		// With ordered signers or no step ID, no step is loaded: the signer is whoever is current
		// in the portfolio, and the access type comes from the Type parameter. Otherwise the
		// signer belongs to the given step, and the access type is read below from that step's
		// action option.
		if (SoapRequestUtils.isExactlyTrue(portfolio.getSignerAreOrdered()) || stepId == null) {
			currentStep = null;
			signer = findCurrentSigner(app, db);
			accessTypeId = getLongParam( "Type" );
		} else {
			currentStep = loadStep(stepId, app, db);
			signer = findStepSigner(portfolio, currentStep, false, app, db);
		}
		// Contact data are read once here and used by the SMS paths and by the email verify path;
		// the email send path reads the signer's address again itself.
		final String mobilPhoneNr = signer.getMobilePhoneNr();
		final String email = signer.getEmailAddress();
		
		final String otp;
		// The purpose decides which type the step's action option supplies and which stored OTP is
		// fetched; an unknown purpose fails before anything is sent. The fetched otp is null when
		// none is registered, which matters only for Verify.
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			if (currentStep != null) {
				final WflActionOptionRepository optionDao = new WflActionOptionRepository(app, null);
				accessTypeId = optionDao.getAccessTypeId(currentStep.getActionOptionId(), db);
			}
			otp = getAccessChecker().getWorkflowStepAccessOtp(portfolioId, stepId);
			
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			if (currentStep != null) {
				final WflActionOptionRepository optionDao = new WflActionOptionRepository(app, null);
				accessTypeId = optionDao.getSigApprovalTypeId(currentStep.getActionOptionId(), db);
			}
			otp = getAccessChecker().getSignatureApprovalOtp(portfolioId, stepId);
			
		} else {
			throw new ErrorCodeException( "Unknown OTP purpose " + purpose );
		}
		// This is reached with null when the ordered or stepless path got no Type parameter, or
		// when the repository returns null for the step's option; it fails with status 403.
		if (accessTypeId == null) {
			throw new ErrorCodeException( "No access type was specified.", 403 );
		}
		// Send and Verify dispatch on the same numeric access type, and any value other than 2 or
		// 3 fails with status 500 in either branch.
		if (hasAction("Send")) {
			// E-Mail-OTP=2,SMS-OTP=3
			if (accessTypeId.intValue() == 2) {
				// EMAIL OTP
				sendOtpByEmail(portfolioId, stepId, signer, app, db);
				
			} else if (accessTypeId.intValue() == 3) {
				// SMS OTP
				sendOtpBySms(portfolioId, currentStep, mobilPhoneNr, app, db );
				
			} else {
				throw new ErrorCodeException( "Unknown OTP send method '" + accessTypeId + "' was specified as access type.",
					500 );
			}
		} else if (hasAction("Verify")) {
			// Without a stored OTP, Verify fails with status 494. The stored value only serves as
			// this guard; the entered code itself is checked by the account service.
			if (otp == null) {
				throw new ErrorCodeException( "Cannot verify OTP. No OTP sent to user." , 494 );
			}
			final String code = getStringParam( "otp" );
			if (accessTypeId.intValue() == 2) {
				// EMAIL OTP
				verifyOtpByEmail(portfolioId, stepId, email, code, app, db);
				
			} else if (accessTypeId.intValue() == 3) {
				// SMS OTP
				verifyOtpBySms(portfolioId, stepId, mobilPhoneNr, code, app, db );
				
			} else {
				throw new ErrorCodeException( "Unknown OTP send method '" + accessTypeId + "' was specified as access type.",
					500 );
			}
		} else {
			throw unknownAction();
		}
	}
	
	/**
	 * Fails with status 500 before anything is sent when the signer has no email address. When
	 * signers are ordered, the step ID is dropped, so the OTP is registered with a null step.
	 */
	private final void sendOtpByEmail(final Long portfolioId, final Long workflowStepId,
			final WorkflStepSigner signer, final AppContext app, final Connection db)
					throws ErrorCodeException, SQLException {
		
		final WorkflPortfolio portfolio = loadPortfolio(portfolioId, app, db);
		if (StringUtils.isEmpty(signer.getEmailAddress())) {
			throw new ErrorCodeException("No email address set to send the OTP.", 500);
		}
		final Long stepId = SoapRequestUtils.isExactlyTrue(portfolio.getSignerAreOrdered()) ? null : workflowStepId;
		final String signatureEditorUrl;
		// An external session gets an editor link built from its secret; an internal one gets a
		// link naming the portfolio, the step and the signer.
		if (session instanceof PortalExternalSession2) {
			signatureEditorUrl = SignatureEditorPage.editorUrl(
					getOrgId(),
					((PortalExternalSession2)session).getSecret(),
					null);
			
		} else {
			signatureEditorUrl = SignatureEditorPage.editorUrlWithSubject(portfolio, stepId, signer.getSignerName());
		}
		
		try {
			// SECSIGNID and USER_NAME both carry the signer name, and both URL keys carry the same
			// editor link.
			final Map<String, String> placeholderValues = new HashMap<>();
			placeholderValues.put("SECSIGNID", signer.getSignerName());
			placeholderValues.put("USER_NAME", signer.getSignerName());
			placeholderValues.put("EMAIL_ADDRESS", signer.getEmailAddress());
			placeholderValues.put("FIRSTNAME", signer.getSignerFirstName());
			placeholderValues.put("LASTNAME", signer.getSignerLastName());
			placeholderValues.put("WORKFLOW_NAME", portfolio.getName());
			placeholderValues.put("EXTERN_SIGNATURE_URL", signatureEditorUrl);
			placeholderValues.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", signatureEditorUrl);
			
			// The account service creates and mails the OTP and returns it. Registration happens
			// only after a successful send; a CodedAuthException is wrapped before registerOtp is
			// reached.
			final String otp = getAccountService().sendMailOtp(
					signer.getEmailAddress(),
					22,
					placeholderValues,
					getOrgId(),
					db );
			
			registerOtp(otp, portfolioId, stepId);
		} catch ( final CodedAuthException e ) {
			throw wrapError("Cannot send OTP by email", e);
		}
	}
	
	/**
	 * Checks the entered code with the account service for this email address. An invalid code
	 * fails with status 495 and leaves the OTP unconfirmed; only a valid code goes to confirmOtp,
	 * with the step ID as process resolved it.
	 */
	private final void verifyOtpByEmail(final Long portfolioId, final Long workflowStepId,
			final String email, final String otp, final AppContext app, final Connection db)
					throws ErrorCodeException {
		
		final AccountService accountService = getAccountService();
		
		try {
			if (StringUtils.isEmpty(email)) {
				throw new ErrorCodeException("No email address set to verify the OTP.", 500);
			}
			
			if (!accountService.verifyMailOtp(email, otp, getOrgId(), db)) {
				throw new ErrorCodeException("OTP sent by email is not valid.", 495);
			}
			
			confirmOtp(otp, portfolioId, workflowStepId);
		} catch ( final CodedAuthException e ) {
			throw wrapError("Cannot verify OTP sent by email", e);
		}
	}
	
	/**
	 * Builds an SMS of at most 70 characters from a translated pattern, sends it with the OTP
	 * placeholder through the account service and registers the returned OTP. Document names come
	 * from all portfolio documents when signers are ordered or no step is given, otherwise only
	 * from those the step filter keeps. A failure while listing documents is logged and leaves
	 * docNames null for the join below.
	 */
	private final void sendOtpBySms(final Long portfolioId, final WorkflPfStep currentStep,
			final String phoneNumber, final AppContext app, final Connection db )
					throws SQLException, ErrorCodeException {
		
		final WorkflPortfolio portfolio = loadPortfolio( portfolioId, app, db );
		
		final WorkflDocumentDao2 portfolioDocDao = new WorkflDocumentDao2(app, getSessionContext());
		List<String> docNames = null;
		try {
			List portfolioDocuments = portfolioDocDao
					.listByPortfolio(portfolio.getId(), false, db);

			if (SoapRequestUtils.isExactlyTrue(portfolio.getSignerAreOrdered()) || currentStep == null) {
				docNames = PortfolioZipBuilder.collectDocumentNames( portfolioDocuments );

			} else {
				portfolioDocuments = PortfolioZipBuilder.filterDocuments(
						portfolioDocuments, portfolio, currentStep.getId(), true, true, app, db );
				docNames = PortfolioZipBuilder.collectDocumentNames( portfolioDocuments );
			}
		} catch ( final StatusException | SQLException e ) {
			Logger.logException( e );
		}

		// %workflowname%, %servicename%, %documentname%
		Map<String, String> otpSmsPlaceholders = new LinkedHashMap<>();
		// A LinkedHashMap keeps insertion order, and that order decides how the shortening loop
		// below hands out spare length: workflow name, then service name, then document names.
		otpSmsPlaceholders.put("%workflowname%", portfolio.getName() );
		final String serviceName = getServerName( getOrgId(), db );
		otpSmsPlaceholders.put( "%servicename%", serviceName );
		otpSmsPlaceholders.put("%documentname%", CollectionUtils.join(docNames, ", ") );
		
		if (StringUtils.isEmpty( phoneNumber ) ) {
			throw new ErrorCodeException("No phone number set to send the OTP.", 500);
		}
		
		final String otpPattern = "%otp%";
		final String PATTERN_ID_WORKFLOW = "80000610";
		final String PATTERN_ID_SIGNATURE = "80000611";
		final String purpose = getPathSegment( 0 );
		final String patternId;
		// The purpose picks the translated SMS pattern; registerOtp repeats the same purpose test
		// after sending.
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			patternId = PATTERN_ID_WORKFLOW;
			
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			patternId = PATTERN_ID_SIGNATURE;
			
		} else {
			throw new ErrorCodeException( "Cannot send OTP via SMS as the prupose is unknown: " + purpose );
		}
		final AccountService accountService = getAccountService();
		final PinTanAdmin minMaxSmsOtpPolicy;
		// A missing policy is wrapped as an error, so no SMS is sent without one.
		try {
			minMaxSmsOtpPolicy = accountService.findPinPolicy(
					getOrgId(),
					5,
					db );
		} catch ( final CodedAuthException e ) {
			throw wrapError(
					"Could not find a policy for SMS OTP. Create one in the password policies first.",
					e );
		}
		// default OTP length unless the policy defines a minimum length
		int suggestedPinLength = 6;
		if (minMaxSmsOtpPolicy.getMinPinLength() != null) {
			suggestedPinLength = minMaxSmsOtpPolicy.getMinPinLength().intValue();
		}
		// the SMS message may have at most 70 characters;
		// if exceeded, the placeholder values are shortened
		final int sendMaxPinLength = 70;
		
		final StringBuilder messageBuff = new StringBuilder(getTranslatedText(patternId));
		StringUtils.replacePlaceholders(messageBuff, otpSmsPlaceholders, false);
		String message = messageBuff.toString();
		
		try {
			// Shortening runs only when the filled message is longer than 70. exPatternLength is
			// the pattern length without the OTP placeholder and without each placeholder key it
			// contains, with each key counted once. Example: a 60-character pattern with %otp% and
			// all three keys gives 60-5-41=14, and a 6-digit OTP leaves the values 70-(14+6)=50
			// characters to share.
			if (message.length() > sendMaxPinLength) {
				String smsPattern = getTranslatedText(patternId);
				int exPatternLength = smsPattern.length();
				if (smsPattern.contains(otpPattern)) {
					exPatternLength -= otpPattern.length();
				}
				
				final Set<String> usedKeys = new LinkedHashSet<>();
				for (final String key : otpSmsPlaceholders.keySet()) {
					if (smsPattern.contains(key)) {
						exPatternLength -= key.length();
						usedKeys.add(key);
					}
				}
				
				// fill remaining length by sum of all gathered keys
				final int remainingKeyLength = sendMaxPinLength - (exPatternLength + suggestedPinLength);
				// A negative budget means the fixed text and the OTP alone exceed 70. The catch
				// below rethrows this only if it is an ErrorCodeException; anything else is
				// logged.
				if (remainingKeyLength < 0) {
					throw newServiceError("Cannot send OTP via SMS. The message with pattern id " + patternId + " is to long. SMS message can have a length of " + sendMaxPinLength + " characters only.");
				}
				if (!usedKeys.isEmpty()) {
					int keyCount = 1;
					// Each used key starts with an equal share. A short value passes its unused
					// room on, split over the keys still to come, and the last key takes all of
					// it. Continuing the example: the share starts at 50/3=16. A workflow name of
					// 8 leaves 8, so the limit grows by 8/2=4 to 20. A service name of 6 leaves
					// 14, all added for the last key, giving 34. A 40-character document list is
					// then cut to 31 characters plus '...'.
					int currentMaxLength = remainingKeyLength / usedKeys.size();
					
					// unused length of a value is passed on to the following values
					final Iterator<String> keyIter = usedKeys.iterator();
					while (keyIter.hasNext()) {
						final String key = keyIter.next();
						String origValue = otpSmsPlaceholders.get(key);
						if (origValue.length() > currentMaxLength) {
							// A value over the limit becomes exactly the limit long. With a limit
							// under 3, substring throws, and the catch below logs it and keeps the
							// unshortened message.
							origValue = origValue.substring(0, currentMaxLength - 3) + "...";
						} else {
							// more remaining space to be filled - or the last element
							final int unfilledL = currentMaxLength - origValue.length();
							final int addToNext;
							if (keyCount < usedKeys.size()) {
								addToNext = unfilledL / (usedKeys.size() - keyCount);
							} else { // last key
								addToNext = unfilledL;
							}
							currentMaxLength = currentMaxLength + addToNext;
						}
						otpSmsPlaceholders.put(key, origValue);
						
						keyCount++;
					}
				}
				
				// The message is rebuilt from the pattern with the shortened values.
				message = translateTextWithParams(patternId, otpSmsPlaceholders);
			}
		} catch (final Exception e) {
			// Only ErrorCodeExceptions leave this block; any other failure is logged, and the
			// message built so far is kept and cut below.
			if (e instanceof ErrorCodeException) {
				throw (ErrorCodeException) e;
			}
			Logger.logException( e );
		}
		
		// if the message is still too long, it is cut off
		if (message.length() > sendMaxPinLength) {
			// This is the last, hard cut: with a 6-character OTP the text is cut to
			// 70-(1+|6-5|)=68 characters, and with a 5-character OTP to 69.
			message = message.substring( 0, sendMaxPinLength - (1 + Math.abs(suggestedPinLength - otpPattern.length())) );
		}
		
		
		try {
			Long userIdId = null;
			// When the session has a user name, that user's ID must be found or sending fails;
			// otherwise the ID stays null. External sessions also pass the signer email.
			if (session.getUserName() != null) {
				final SecSignID userId = findSecSignId(session.getUserName(), false, app, db);
				if (userId == null) {
					Logger.logVerbose("No SecSignId could be found for the given username " + session.getUserName());
					throw newServiceError("Cannot send OTP via SMS");
				}
				userIdId = userId.getUserIdId();
			}
			
			String externalEmailAddr = null;
			if (AbstractServerSession.isExternalSession(session)) {
				externalEmailAddr = ((PortalExternalSession2) session).getSignerEmail();
			}
			
			// The request's organisation is used when present, otherwise the portfolio's.
			Long orgId = getOrgId();
			if (orgId == null) {
				orgId = portfolio.getOrgId();
			}
			
			// A number the formatter cannot parse is sent as an empty string rather than failing
			// here.
			final ChangeLine ph = PhoneNumberFormatter.parse(phoneNumber);
			final String otp = accountService.sendSmsOtp(
					(ph == null) ? "" : ph.formatShort(),
					message,
					otpPattern,
					userIdId,
					externalEmailAddr,
					portfolio,
					currentStep,
					orgId,
					db );
			
			// With ordered signers the OTP is registered without a step, as in the email path; a
			// null ordered flag counts as unordered.
			final Long stepId = SoapRequestUtils.isNullOrFalse(portfolio.getSignerAreOrdered()) ? (currentStep != null ? currentStep.getId() : null) : null;
			registerOtp(otp, portfolioId, stepId );
		} catch ( final CodedAuthException e ) {
			throw wrapError("Cannot send OTP via SMS", e);
		}
	}
	
	/**
	 * Follows verifyOtpByEmail for a phone number. An empty number fails with status 500 before
	 * the account service is asked, an unparsable one is checked as an empty string, and an
	 * invalid code fails with status 495 without being confirmed.
	 */
	private final void verifyOtpBySms(final Long portfolioId, final Long workflowStepId,
			final String phoneNumber, final String otp, final AppContext app, final Connection db)
					throws ErrorCodeException {
		
		final AccountService accountService = getAccountService();
		
		if (StringUtils.isEmpty(phoneNumber)) {
			throw new ErrorCodeException("No phone number set to verify the OTP.", 500);
		}
		
		try {
			final ChangeLine ph = PhoneNumberFormatter.parse(phoneNumber);
			if (!accountService.verifySmsOtp((ph == null) ? "" : ph.formatShort(), otp, getOrgId(), db)) {
				throw new ErrorCodeException("OTP sent via SMS is not valid.", 495);
			}
			
			confirmOtp(otp, portfolioId, workflowStepId);
		} catch ( final CodedAuthException e ) {
			throw wrapError("Cannot verify OTP sent via SMS", e);
		}
	}
	
	/**
	 * Stores a freshly sent OTP with the access checker under the purpose from the first path
	 * segment; process later reads it back through the matching getter.
	 */
	private final void registerOtp(final String otp, final Long portfolioId, final Long workflowStepId)
			throws ErrorCodeException {
		
		final String purpose = getPathSegment( 0 );
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			getAccessChecker().setWorkflowStepAccessOtp(otp, portfolioId, workflowStepId);
			
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			getAccessChecker().setSignatureApprovalOtp( otp, portfolioId, workflowStepId );
			
		} else {
			throw new ErrorCodeException( "Unknown OTP purpose " + purpose );
		}
	}
	
	/**
	 * Marks a verified code with the access checker, keyed like registerOtp. An unknown purpose
	 * throws here even though the account service has already accepted the code.
	 */
	private final void confirmOtp(final String otp, final Long portfolioId, final Long workflowStepId)
			throws ErrorCodeException {
		
		final String purpose = getPathSegment( 0 );
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			getAccessChecker().confirmWorkflowStepAccessOtp(otp, portfolioId, workflowStepId);
			
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			getAccessChecker().confirmSignatureApprovalOtp(otp, portfolioId, workflowStepId);
			
		} else {
			throw new ErrorCodeException("Unknown OTP purpose " + purpose);
		}
	}

	/**
	 * Every denied request fails with the unsupported exception.
	 */
	@Override
	protected void deny(final AppContext app, final Connection db ) throws ErrorCodeException {
		throw createUnsupportedException();
	}

	@Override
	protected Set<Integer> getSupportedIds() { return getAndPostActions; }

	/**
	 * OTP responses render through the default external page, whatever the session type.
	 */
	@Override
	public HtmlTemplatePage getRenderer( final Connection connection ) {
		return new SignaturePortalExternalDefaultPage( this, connection );
	}
}
