/*
 * Reads and changes the steps of workflow templates and portfolios over REST. GET picks one of
 * five loaders from the Portfolio, Workflow and SPWorkflowStep params; each checks a permission,
 * then turns steps into maps. POST dispatches on the first action param present (Delegate,
 * Placeholder, Remind, Inform, Create, Message). An external portal session replaces the portfolio
 * and step ids taken from the URL. Creating or setting a step locks the portfolio first, and
 * changes are written to the portfolio history.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowStepResource extends BaseWorkflowProtocolResource {

	@Override
	protected Set<Integer> getAllowedIds() {
		return allowedIds;
	}
    
	@Override
	protected void doGet(AppContext dbSession, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		Long portfolioId = getLongParam("Portfolio");
		Long workflowId = getLongParam("Workflow");
		Long stepId = getLongParam("SPWorkflowStep");

		// At least one of the three ids is needed, else the unknown-parameter error.
		if (portfolioId == null && workflowId == null && stepId == null) { // neither workflowId nor portfolioId nor stepId
			throw unknownParameterError();
		}
		// Portfolio and Workflow exclude each other; a step id may come with either one.
		if (portfolioId != null && workflowId != null) { // both worklowId and portfolioId
			throw wrongParameterCountError();
		}

		if (stepId == null) { // fetch the list of steps
			if(workflowId != null) {
				resultMap = loadWorkflowSteps(workflowId, dbSession, connection);
			} else if(portfolioId != null) {
				resultMap = loadPortfolioSteps(portfolioId, dbSession, connection);
			}
		} else { // fetch details one specific step
			if(workflowId != null) {
				resultMap = loadWorkflowStepDetails(workflowId, stepId, dbSession, connection);
			} else if(portfolioId != null) {
				resultMap = loadPortfolioStepDetails(portfolioId, stepId, dbSession, connection);
			} else {
				// Only a step id was given: the step is loaded by id and its portfolio is derived
				// from the step.
				resultMap = loadPortfolioStep(stepId, dbSession, connection);
			}
		}
	}

	/**
	 * Requires the list permission, then maps every step of the template, keyed by step id; a
	 * template without steps is a 500 error.
	 */
	private final Map<String, Object> loadWorkflowSteps(Long workflowId, AppContext dbSession, Connection connection) throws ErrorCodeException, StatusException, SQLException {
		checkPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
				dbSession, connection);

		List<WorkflowStep> steps = new WorkflowStepDao(dbSession, getDaoContext()).findByTemplate( workflowId, connection );
		if(steps.isEmpty()) {
			throw new ErrorCodeException("Workflow with ID '" + workflowId + "' has no workflow steps.", 500);
		}

		final Map<String, Object> stepsMap = new HashMap<>();
		for (WorkflowStep step : steps) {
			stepsMap.put(String.valueOf(step.getWorkflowStepId()), workflowStepToMap(step, dbSession, connection));
		}
		return stepsMap;
	}
    
	/**
	 * Unlike the template list, permission is checked against the loaded portfolio. An empty step
	 * list is only acceptable for a draft portfolio, which yields an empty map; any other
	 * portfolio without steps is a 500 error.
	 */
	private final Map<String, Object> loadPortfolioSteps(Long portfolioId, AppContext dbSession, Connection connection) throws ErrorCodeException, StatusException, SQLException {
		WorkflPortfolio pf = loadPortfolio(portfolioId, dbSession, connection);
		
		checkPortfolioPermission(pf, null,
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
				false, true, dbSession, connection);
		
		final List<WorkflPfStep> steps = new WorkflPfStepDao2(dbSession, getDaoContext()).findOrderedByPortfolio(portfolioId, connection);
		if(steps.isEmpty()) {
			if(PortfolioCleanupService.isStateDraft( pf )) {
				return Collections.emptyMap();
			}
			throw new ErrorCodeException("Portfolio with ID '" + portfolioId + "' has no workflow portfolio steps.", 500);
		}

		final Map<String, Object> stepsMap = new HashMap<>();
		for (WorkflPfStep step : steps) {
			stepsMap.put(String.valueOf(step.getPfStepId()), pfStepToMap(step, pf, dbSession, connection));
		}

		return stepsMap;
	}

	private final Map<String, Object> loadWorkflowStepDetails(Long workflowId, Long stepId, AppContext dbSession, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		checkPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
				dbSession, connection);

		List<WorkflowStep> steps = new WorkflowStepDao(dbSession, getDaoContext()).findByTemplate( workflowId, connection );
		if(steps.isEmpty()) {
			throw new ErrorCodeException("Workflow with ID '" + workflowId + "' has no workflow steps.", 500);
		}

		// All template steps are loaded only to prove that stepId belongs to workflowId; the step
		// itself then comes from the step service, and a foreign id gives 404.
		if( steps.stream().anyMatch( s -> s.getWorkflowStepId().equals(stepId) ) ) {
			WorkflowStep step = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getWorkflowStep( stepId );
			return workflowStepToMap(step, dbSession, connection);
		}

		throw new ErrorCodeException("Workflow step with ID '" + stepId + "' does not exists in workflow with ID '" + workflowId +"'.", 404);
	}
    
	private final Map<String, Object> loadPortfolioStepDetails(Long portfolioId, Long stepId, AppContext dbSession, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		checkPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
				dbSession, connection);

		List<WorkflPfStep> steps = new WorkflPfStepDao2(dbSession, getDaoContext()).findOrderedByPortfolio(portfolioId, connection);
		if(steps.isEmpty()) {
			throw new ErrorCodeException("Portfolio with ID '" + portfolioId + "' has no workflow portfolio steps.", 500);
		}

		// The same membership check for portfolio steps: a step of another portfolio gives 404,
		// not its details.
		if( steps.stream().anyMatch( s -> s.getPfStepId().equals(stepId) ) ) {
			WorkflPfStep step = loadStep( stepId, dbSession, connection );
			return pfStepToMap(step, loadPortfolio(portfolioId, dbSession, connection), dbSession, connection);
		}

		throw new ErrorCodeException("Workflow portfolio step with ID '" + stepId + "' does not exists in portfolio with ID '" + portfolioId +"'.", 404);
	}
    
	private final Map<String, Object> loadPortfolioStep(Long stepId, AppContext dbSession, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		checkPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
				dbSession, connection);

		WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(dbSession, getDaoContext());
		final WorkflPfStep step = stepDao.loadById( stepId, connection );
		// An unknown step id becomes the item-not-found error before any portfolio is loaded.
		if(step == null) {
			throw itemNotFoundError("WorkflPfStep", stepId);
		}

		final WorkflPortfolio pf = loadPortfolio( step.getParentPortfolioId(), dbSession, connection );
		return pfStepToMap( step, pf, dbSession, connection);
	}

	@Override
	protected void doPost(AppContext dbSession, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		Long portfolioId = getLongParam( "Portfolio" );
		// WorkflowStep takes precedence; SPWorkflowStep is only read when it is absent.
		Long stepId = getLongParam( "WorkflowStep" );
		if(stepId == null) {
			stepId = getLongParam( "SPWorkflowStep" );
		}

		// get ids from external portal session
		if( accessChecker instanceof PortalExternalSession2 ) {
			// Both ids are overwritten unconditionally, so for an external session the URL values
			// are ignored, even when the session holds null.
			PortalExternalSession2 externalSession = (PortalExternalSession2) accessChecker;
			portfolioId = externalSession.getPortfolioId();
			stepId = externalSession.getWorkflowStepId();
		}

		// Only the first matching branch runs, in this order: a request with both Delegate and
		// Remind only delegates.
		if( hasAnyParam( new String[]{"Delegate"} )) {
			if( stepId == null || portfolioId == null ) {
				throw unknownParameterError();
			}

			delegateStep(portfolioId, stepId, getRequestBody(), dbSession, connection);
		} else if( hasAnyParam( new String[]{"Placeholder"} )){

			if( stepId == null || portfolioId == null ) {
				throw unknownParameterError();
			}

			setPlaceholder(portfolioId, stepId, dbSession, connection);
				
		} else if( hasAnyParam( new String[]{"Remind"} ) || isRemindAction() ) {
			// Remind needs only the step id; the portfolio comes from the step itself.
			if( stepId == null ) {
				throw unknownParameterError();
			}

			WorkflPfStep step = loadStep( stepId, dbSession, connection );
				
			// Boolean.TRUE.equals treats a null processed flag as not processed.
			if(Boolean.TRUE.equals(step.getProcessed())) {
				throw new StatusException("Error while reminding signers of workflow step: step was already processed");
			}
				
			remindSigners( step, dbSession, connection );
		} else if( hasAnyParam( new String[]{"Inform"} ) || isInformAction() ) {
			if( stepId == null ) {
				throw unknownParameterError();
			}

			WorkflPfStep step = loadStep( stepId, dbSession, connection );
				
			if(Boolean.TRUE.equals(step.getProcessed())) {
				throw new StatusException("Error while informing signers of workflow step: step was already processed");
			}

			informSigners( step, dbSession, connection );
		} else if( hasAnyParam( new String[]{"Create"} ) ) {
			// Create needs a body; the portfolio id is the one from the URL or the external
			// session.
			Map<String, Object> requestMap = getRequestBody();
			if(requestMap == null) {
				throw new StatusException("Missing expected request body of schema 'SPWorkflowStep'");
			}
			
			final WorkflPfStep step;
			// With Index the step goes to that position; without it, appendPortfolioStep places it
			// after the highest index.
			if( hasAnyParam( new String[]{"Index"} ) ) {
				Long stepIndex = getLongParam("Index");
				if(stepIndex == null) {
					throw new StatusException("Missing expected url param 'Index'");
				}
				
				step = insertPortfolioStep(portfolioId, stepIndex, requestMap, dbSession, connection);
			} else {
				step = appendPortfolioStep(portfolioId, requestMap, dbSession, connection);
			}
			// The answer is the short summary map of the new step.
			resultMap = pfStepToSummaryMap(step);
		} else if( hasAnyParam( new String[]{"Message"} )){
			Map<String, Object> message = getRequestBody();
			// A body carrying workflpfmessageid is not stored; any other body becomes a new
			// comment.
			addStepComment(portfolioId, stepId, message, dbSession, connection);
			
		} else {
			throw unknownParameterError();
		}
	}
	
	/**
	 * Reads the highest step index and inserts one above it, e.g. highest 3 gives index 4. A null
	 * maximum is reported as a missing portfolio; database errors are wrapped in a
	 * StatusException.
	 */
	private final WorkflPfStep appendPortfolioStep(Long portfolioId, Map<String, Object> requestMap, AppContext dbSession, Connection connection) throws StatusException, ErrorCodeException, SQLException {
		WorkflPfStepDao2 pfStepDao = new WorkflPfStepDao2(dbSession, getDaoContext());
		
		Long stepIndex;
		try {
			stepIndex = pfStepDao.getMaxIndex(portfolioId, connection);
		} catch( SQLException e ) {
			throw new StatusException("Error while determining the highest workflow index for portfolio " + portfolioId, e);
		}
		
		if(stepIndex == null) {
			throw new StatusException("Portfolio not found " + portfolioId);
		}
		stepIndex += 1L;
		
		return insertPortfolioStep(portfolioId, stepIndex, requestMap, dbSession, connection);
	}


	/**
	 * Order matters: load and permission check, refuse non-PDF-only portfolios and those with a
	 * workflow context, lock, validate the index, shift indexes, create the step. If the index
	 * equals the current step's index, the portfolio is transferred to the new step and signers
	 * are notified. Finally the change is logged.
	 */
	private final WorkflPfStep insertPortfolioStep(Long portfolioId, Long stepIndex, Map<String, Object> requestMap, AppContext dbSession, Connection connection) throws StatusException, ErrorCodeException, SQLException {
		Logger.logVerbose("Trying to insert workflow step to portfolio " + portfolioId + " at index " + stepIndex);
		final WorkflPortfolio pf = loadPortfolio(portfolioId, dbSession, connection);
		
		checkPortfolioPermission(pf, null,
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
				false, true, dbSession, connection);
		
		if(!pf.getPdfOnly()) {
			throw new StatusException("Inserting new steps into unordered portfolios is not supported yet");
		}
		if( pf.getWorkflowContextId() != null ) {
			throw new StatusException("Inserting new steps into portfolios with workflow context is not supported yet");
		}
		
		// The lock is taken before the index is read and the indexes are shifted.
		SecPkiSessionRegistry.getInstance().getPortfolioLockManager().lock(pf, actor, null);
		final WorkflPfStep currentStep = loadStep( pf.getWorkflPfStepId(), dbSession, connection );
		// Must run before shiftIndexes, since it compares against the maximum and current indexes
		// as they were before the shift. It returns true only when the new step lands on the
		// current step's index.
		final boolean movePortoflio = isStepIndexValid(portfolioId, stepIndex, currentStep, dbSession, connection);
		
		new WorkflPfStepDao2(dbSession, getDaoContext()).shiftIndexes(portfolioId, stepIndex, connection);
		
		final WorkflPfStep newStep;
		try {
			final Map<String, Long> existingDocuments = new WorkflDocumentDao2(dbSession, getDaoContext()).nameToIdMap(portfolioId, connection);

			// The forms list is empty, so createPfStep skips form creation even though withForms
			// is true.
			newStep = createPfStep(pf, requestMap, stepIndex.intValue(), existingDocuments, Collections.emptyMap(),
					Collections.emptyList(), Collections.emptyMap(), true, dbSession, connection );
		} catch( SQLException sqle ) {
			throw new StatusException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + pf.getWorkflPortfolioId() + " Reason: " + sqle.getLocalizedMessage(), sqle);
		}

		// The new step takes the current step's position, so the portfolio is moved onto it.
		if(movePortoflio) {
			try {
				new PortfolioCleanupService(dbSession, getDaoContext())
					.transferPortfolio(portfolioId, newStep.getPfStepId(), connection);
				
				// Notifications go out only when the old current step had signers. Its signers get
				// SealStepSigner entries and the new step's signers get PlainStepSigner entries,
				// all sent in one call.
				final List<WflPfStepSigner> transferSigners = getStepSigners( currentStep, portfolioId, dbSession, connection );
				if( !transferSigners.isEmpty() ) {
					final StepHolder config = new StepHolder();
					config.setPortfolio(pf);
					config.setStep(newStep);
					
					final List sealSteps = new ArrayList<>();
					for (WflPfStepSigner signer : transferSigners) {
						sealSteps.add(new SealStepSigner( signer, pf, config));
					}

					final List<WflPfStepSigner> signers = getStepSigners( newStep, portfolioId, dbSession, connection );
					for(WflPfStepSigner signer : signers) {
						sealSteps.add( new PlainStepSigner( signer, pf ));
					}
					SecPkiSessionRegistry.getInstance().getNotificationService().send(getTenantId(), sealSteps);
				}
			} catch (DatabaseException2 | SQLException e) {
				throw new StatusException("Error while updating the current step of the portfolio", e);
			}
		}
		
		// The history pair runs from the previous current step to the new step, logged with event
		// code 29.
		final StepPair updatePair = new StepPair();
		updatePair.setFromStep(currentStep);
		updatePair.setToStep(newStep);
		
		logPortfolioEvent(pf, currentStep, updatePair, PortfolioEvent2.forCode(29), null);
		return newStep;
	}

	@Override
	protected void doDelete(AppContext dbSession, Connection connection)
			throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * A body carrying workflpfmessageid goes to ignoreStepComment, which does nothing and leaves
	 * resultMap unchanged.
	 */
	private final void addStepComment(Long portfolioId, Long stepId, Map<String, Object> messageMap, AppContext dbSession, Connection connection) throws ErrorCodeException {
		if(messageMap.containsKey("workflpfmessageid")) { // ignore workflpfmessageid
			ignoreStepComment(portfolioId, stepId, messageMap, dbSession, connection);
		} else {
			insertStepComment(stepId, portfolioId, messageMap, dbSession, connection);
		}
	}
	
	private final void insertStepComment(Long workflPfStepId, Long workflPortfolioId, Map<String, Object> stepComment, AppContext dbSession, Connection connection) throws ErrorCodeException {
		final StepMessageDao messageDao = new StepMessageDao(dbSession, getDaoContext());

		final WorkflPfMessage message = new WorkflPfMessage();
		message.setWorkflPfStepId(workflPfStepId);
		message.setWorkflPortfolioId(workflPortfolioId);

		// Created and modified share one timestamp; the author is the session user.
		final Date now = new Date();
		message.setUserId(getSessionUserId());
		message.setCreated(now);
		message.setModified(now);
		// The body must hold a String under messagebody; another type fails the cast.
		message.setMessageBody((String) stepComment.get("messagebody"));

		try {
			messageDao.insert(message, connection);
		} catch (BoException | StatusException | SQLException e) {
			throw new ErrorCodeException("Error while inserting comment for workflowstep " + workflPfStepId + " Reason: " + e.getLocalizedMessage(), e);
		}

		// On success the stored message, mapped, becomes the answer.
		resultMap = messageToMap(message, dbSession, connection);
	}
	
	private final void ignoreStepComment(Long workflowId, Long workflowStepId, Map<String, Object> newMessage, AppContext dbSession, Connection connection) {
		// existing messages are left unchanged
	}

	/**
	 * With highest index 3 and current index 2: index 4 is allowed (append), 5 throws, 1 throws, 2
	 * returns true, 3 returns false. Negative indexes are refused first.
	 */
	private final boolean isStepIndexValid(Long portfolioId, Long stepIndex, WorkflPfStep currentStep, AppContext dbSession, Connection connection) throws StatusException {
		if( stepIndex < 0 ) {
			throw new StatusException("Step index must start at zero");
		}
		
		WorkflPfStepDao2 pfStepDao = new WorkflPfStepDao2(dbSession, getDaoContext());
		Long lastIndex;
		try {
			lastIndex = pfStepDao.getMaxIndex(portfolioId, connection);
		} catch( SQLException e ) {
			throw new StatusException("Error while determining the highest workflow index for portfolio " + portfolioId, e);
		}
		if(stepIndex > lastIndex + 1) {
			throw new StatusException("Step index is above maximum step index " + lastIndex);
		}
		
		Long currentIndex = currentStep.getWorkflowIndex();
		if(stepIndex < currentIndex) {
			throw new StatusException("Step index is lower than the current step's index " + currentIndex);
		}
		return stepIndex.longValue() == currentIndex.longValue();
	}

	private final boolean isInformAction() {
		// The action value must equal inform exactly, in lower case.
		return hasParam( "action" ) && getParam( new String[]{"action"} ).equals( "inform" );
	}
	
	private final boolean isRemindAction() {
		return hasParam( "action" ) && getParam( new String[]{"action"} ).equals( "remind" );
	}
	
	/**
	 * Sends a reminder to every signer of the given workflow portfolio step.
	 */
	private final void remindSigners(WorkflPfStep step, AppContext dbSession, Connection connection) throws StatusException {
		try {
			final WorkflPortfolio pf = loadPortfolio( step.getParentPortfolioId(), dbSession, connection );
			final List<WflPfStepSigner> signers = getStepSigners( step, pf.getWorkflPortfolioId(), dbSession, connection );
			// This StatusException is not caught by the catch below and leaves the method
			// unwrapped.
			if(signers.isEmpty()) {
				throw new StatusException("Error while reminding signers of workflow portfolio step " + step.getPfStepId() + " no signers in step");
			}

			final List<SimpleStepSigner> mailer = new ArrayList<>();
			for (WflPfStepSigner signer : signers) {
				mailer.add( new SimpleStepSigner( signer, pf ) );
			}
			SecPkiSessionRegistry.getInstance().getNotificationService().send(getTenantId(), mailer);

			// Adds a status to the existing result map rather than replacing it.
			resultMap.put("status", "reminded");
		} catch( SQLException | ErrorCodeException sqle ) {
			throw new StatusException("Error while reminding participants of WorkflPortfolio for workflowPortfolioId " + step.getParentPortfolioId() + " Reason: " + sqle.getLocalizedMessage(), sqle);
		}
	}

	/**
	 * Sends every signer of the step the mail that asks for the signature.
	 */
	private final void informSigners(WorkflPfStep step, AppContext dbSession, Connection connection) throws StatusException {
		try {
			final WorkflPortfolio pf = loadPortfolio( step.getParentPortfolioId(), dbSession, connection );
			// Unlike remindSigners, each signer is mailed directly through the mail service, one
			// call per signer.
			final List<WflPfStepSigner> signers = getStepSigners( step, pf.getWorkflPortfolioId(), dbSession, connection );
			if(signers.isEmpty()) {
				throw new StatusException("Error while informing signers of workflow portfolio step " + step.getPfStepId() + " no signers in step");
			}

			final WorkflowMailService mailService = SecPkiSessionRegistry.getInstance().getWorkflowMailService();
			for (WflPfStepSigner signer : signers) {
				mailService.informSignerAboutSigning(signer, pf);
			}

			// Like remindSigners, only a status entry is added to the result map.
			resultMap.put("status", "informed");
		} catch( SQLException | ErrorCodeException sqle ) {
			throw new StatusException("Error while informing participants of WorkflPortfolio for workflowPortfolioId " + step.getParentPortfolioId() + " Reason: " + sqle.getLocalizedMessage(), sqle);
		}
	}

	/**
	 * Writes the event into the workflow history of the portfolio for the change the holder
	 * describes, with the client of the request; preferredStep overrides the logged access type
	 * when it is given.
	 */
	private final void logPortfolioEvent(final WorkflPortfolio portfolio, final WorkflPfStep step, final PortfolioHolder target,
			final PortfolioEvent2 event, final Integer preferredStep) throws StatusException, SQLException, ErrorCodeException {
		SecPkiSessionRegistry.getInstance().getWorkflowHistoryService().updateWorkflowHistory(portfolio, step, target, event,
				preferredStep, getUserAgent(), getClientInetAddress());
	}

	private final void setPlaceholder(Long portfolioId, Long stepId, AppContext dbSession, Connection connection)
			throws StatusException, ErrorCodeException, SQLException {
		
		// Both ids are required; missing ones give a 400 error.
		if( portfolioId == null || stepId == null ) {
			throw new ErrorCodeException("Either portfolio ID is null or the workflow step ID is null. Both are required to add a placeholder. (portfolioId=" + portfolioId + ", workflowStepId="+stepId+").", 400);
		}
		
		WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(dbSession, getDaoContext());
		
		WorkflPortfolio portfolio = loadPortfolio( portfolioId, dbSession, connection );
		WorkflPfStep workflowStep = loadStep( stepId, dbSession, connection );
		checkPortfolioPermission(portfolio, workflowStep.getPfStepId(),
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				false, true, dbSession, connection);
		// The lock is taken only after the permission check passes.
		SecPkiSessionRegistry.getInstance().getPortfolioLockManager().lock(portfolio, actor, null);
		
		// A step that is not a deprecated default and already has a non-default signer cannot be
		// set again.
		if(!workflowStep.isDeprecatedDefault() && signerDao.hasNonDefaultSigners( workflowStep, connection )) {
			throw new StatusException("Placeholder step was already set to a signer and cannot be set again. Try editing the signer via PATCH /SPWorkflowStepSigner/{wflStepSignerId}");
		}

		final Map<String, Object> properties = getRequestBody();
		// The validator runs on the raw body before any field is read from it.
		SecPkiSessionRegistry.getInstance().getPlaceholderValidator().validate(getTenantId(), workflowStep, properties);

		final String placeholderName = (String) properties.get("placeholder_name");
		final String signerType = (String) properties.get("signer_type");
		String name = (String) properties.get("name");
		final String firstName = (String) properties.get("firstname");
		final String lastName = (String) properties.get("lastname");
		final String title = (String) properties.get("title");
		String email = getEmailAddress( properties );
		String mobilePhone = getMobilePhoneNr(properties);

		// An external signer is only allowed when the step's action type passes
		// isNotLocalSignature, else error 491. Without an e-mail address, the name is used as the
		// address.
		if(new SignerType(signerType).isExternal()) {
			Long wflActionOptionId = workflowStep.getWorkflowActionId();
			Long actionTypeId = new WflActionOptionRepository(dbSession, null).getActionTypeId(wflActionOptionId, connection);
			if( !WorkflowActionTypeDao.isNotLocalSignature(actionTypeId.intValue()) ) {
				throw new ErrorCodeException("Cannot set placeholder in workflow step as the workflow step action '" + WorkflowActionTypeDao.getTypeName(actionTypeId.intValue()) + "' is not allowed for an external signer.", 491);
			}
			
			if(email == null) {
				email = name;
			}
		}

		final UserProfileData profile = new UserProfileData();
		// The profile only carries values to addStepSigner: street holds the placeholder name,
		// city the signer type, and login name the name.
		profile.setStreet(placeholderName);
		profile.setLoginName(name);
		profile.setCity(signerType);
		profile.setTitle(title);
		profile.setFirstName(firstName);
		profile.setLastName(lastName);
		profile.setEmailAddress(email);
		profile.setMobilePhoneNr(mobilePhone);
		
		// The present external signer is read before the new one is saved, so the history pair has
		// both.
		final WflPfStepSigner oldSigner = signerDao.findExternalByStep( workflowStep, connection );
		WorkflStepSigner postInfo = addStepSigner( workflowStep, portfolioId, profile, dbSession, connection );
		
		SecPkiSessionRegistry.getInstance().getStepUpdateService().onSignerChanged(portfolioId, workflowStep.getPfStepId(), getTenantId());

		final StepSignerPair updatePair = new StepSignerPair();
		updatePair.setFromSigner(oldSigner);
		updatePair.setToSigner((WflPfStepSigner) postInfo);

		// Logged with event code 27, from the old to the new signer.
		logPortfolioEvent(portfolio, workflowStep, updatePair, PortfolioEvent2.forCode(27), null);
		
		List<PlainStepSigner> mailer = new ArrayList<>();
		// PDF-only portfolios notify the new signer only when this step is the portfolio's current
		// step; other portfolios always notify.
		if(portfolio.getPdfOnly()) {
			if(portfolio.getWorkflPfStepId().equals( workflowStep.getPfStepId() )) {
				mailer.add( new PlainStepSigner( postInfo, portfolio ) );
			}
		} else {
			mailer.add( new PlainStepSigner( postInfo, portfolio ) );
		}
		
		SecPkiSessionRegistry.getInstance().getNotificationService().send(getTenantId(), mailer);
	}

	/**
	 * The template step as a map with its action types and its signers.
	 */
	private final Map<String, Object> workflowStepToMap(WorkflowStep step, AppContext dbSession, Connection connection) throws ErrorCodeException, SQLException {
		Map<String, Object> stepMap = toDataMap(step);
		stepMap.put("id", step.getId());
		if (step.getWorkflowActionId() != null) {
			WflActionOptionRepository options = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
			List<Long> actionIds = options.getActionTypeIds(step.getWorkflowActionId(), connection);
			if (!actionIds.isEmpty()) {
				// Only the first action type id is used, under both keys.
				stepMap.put("action", actionIds.get(0));
				stepMap.put("wflactiontypeid", actionIds.get(0));
			}
		}
		List<Map<String, Object>> signers = new ArrayList<>();
		for (WorkflStepSigner signer : SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().getWorkflowStepSigners(step)) {
			signers.add(toDataMap(signer));
		}
		stepMap.put("signers", signers);
		return stepMap;
	}

	/**
	 * The portfolio step as the step service maps it, with signers, form, authentication,
	 * signature positions and actions.
	 */
	private final Map<String, Object> pfStepToMap(WorkflPfStep step, WorkflPortfolio portfolio, AppContext dbSession, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().stepToMap(step, portfolio);
	}

	/**
	 * The created portfolio step in short: its attributes with its id and the id of its portfolio.
	 */
	private final Map<String, Object> pfStepToSummaryMap(WorkflPfStep step) {
		Map<String, Object> stepMap = toDataMap(step);
		stepMap.put("id", step.getId());
		stepMap.put("portfolioid", step.getPortfolioId());
		return stepMap;
	}

	/**
	 * The e-mail address of the signer in the request ("emailaddress" or "email"), or null.
	 */
	private static String getEmailAddress(Map<String, Object> properties) {
		// MapValues reads either key; trimToNull turns a blank value into null.
		return StringUtils.trimToNull(MapValues.getString(properties, "emailaddress", "email"));
	}

	/**
	 * The mobile phone number of the signer in the request ("mobilephonenr" or "mobilephone"), or null.
	 */
	private static String getMobilePhoneNr(Map<String, Object> properties) {
		return StringUtils.trimToNull(MapValues.getString(properties, "mobilephonenr", "mobilephone"));
	}

	/**
	 * Hands the step of the signer on to the delegate that the request names (as the delegation of
	 * a signer takes it: signer_type, name, emailaddress, ...). The signer of the step or the
	 * starter and managers of the portfolio may delegate.
	 */
	private final void delegateStep(Long portfolioId, Long stepId, Map<String, Object> delegate, AppContext dbSession, Connection connection)
			throws StatusException, ErrorCodeException, SQLException {
		final WorkflPortfolio portfolio = loadPortfolio(portfolioId, dbSession, connection);
		final WorkflPfStep step = loadStep(stepId, dbSession, connection);
		checkPortfolioPermission(portfolio, step.getPfStepId(),
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				true, true, dbSession, connection);
		// The permission check runs with true as its first flag, unlike placeholder setting; a
		// processed step then gives 409.
		if (Boolean.TRUE.equals(step.getProcessed())) {
			throw new ErrorCodeException("Workflow step " + stepId + " was already processed and cannot be delegated.", 409);
		}
		SecPkiSessionRegistry.getInstance().getWorkflowSignerDelegator().delegateSignerWithAddress(getTenantId(), getSessionUserId(),
				portfolio, step, delegate == null ? Collections.emptyMap() : delegate, null, getUserAgent(), getClientInetAddress());
		resultMap.put("status", "delegated");
	}

	/**
	 * Stores a new step of the portfolio at the index from the step entry of the request: its
	 * action type ("action", else view and check), notes and signers ("signers"); with forms, the
	 * forms of the step for the documents of the portfolio.
	 */
	private final WorkflPfStep createPfStep(WorkflPortfolio pf, Map<String, Object> stepMap, int stepIndex, Map<String, Long> documentIds,
			Map<String, Object> documentAccess, List<Map<String, Object>> forms, Map<String, Object> filledForms, boolean withForms,
			AppContext dbSession, Connection connection) throws StatusException, ErrorCodeException, SQLException {
		final WorkflPfStep step = new WorkflPfStep();
		step.setPortfolioId(pf.getId());
		step.setWorkflowTemplateId(pf.getWorkflowTemplateId());
		step.setWorkflowIndex(Long.valueOf(stepIndex));
		step.setShortName(MapValues.getString(stepMap, "shortname"));
		step.setNote(MapValues.getString(stepMap, "note"));
		step.setWelcomeNote(MapValues.getString(stepMap, "welcomenote"));
		step.setProcessed(Boolean.FALSE);
		step.setDeleted(Boolean.FALSE);
		// Without either key the action type is 1; the second argument to insertWorkflowAction is
		// always 1.
		final Long actionType = MapValues.getLong(stepMap, "action", "wflactiontypeid");
		try {
			// The action row is inserted first so its id is on the step before the step itself is
			// stored.
			step.setWorkflowActionId(new WorkflowActionDao(dbSession, getDaoContext())
					.insertWorkflowAction(actionType != null ? actionType : Long.valueOf(1L), Long.valueOf(1L), connection));
			new WorkflPfStepDao2(dbSession, getDaoContext()).insertBo(step, connection);
		} catch (DatabaseException2 | BoException e) {
			throw new StatusException("Cannot insert the workflow portfolio step: " + e.getLocalizedMessage(), e);
		}
		final WorkflowStepSignerService signerService = SecPkiSessionRegistry.getInstance().getWorkflowStepSignerService();
		final List<Map<String, Object>> signers = MapValues.getMapList(stepMap, "signers");
		if (signers != null) {
			for (Map<String, Object> signer : signers) {
				// Signers are saved against the step already inserted above, one call per entry in
				// signers.
				signerService.validateAndSaveStepSigner(getTenantId(), getSessionUserId(), step, pf.getId(), signer, null, null);
			}
		}
		// Forms are only created when withForms is set and the list is non-empty.
		if (withForms && forms != null && !forms.isEmpty()) {
			try {
				SecPkiSessionRegistry.getInstance().getWorkflowFormService().createFormsForStep(step, pf, null, documentIds, forms,
						filledForms, false, true, false, getClientInetAddress(), accessChecker.getUserName(), null);
			} catch (DataAccessException e) {
				throw new StatusException("Cannot store the forms of the new workflow step: " + e.getLocalizedMessage(), e);
			}
		}
		return step;
	}

	/**
	 * Saves the signer of the profile in the step, in place of its present signer: signer type
	 * (city), placeholder name (street), name (login name), title, first and last name, e-mail
	 * address and mobile phone number.
	 */
	private final WorkflStepSigner addStepSigner(WorkflPfStep step, Long portfolioId, UserProfileData profile, AppContext dbSession,
			Connection connection) throws StatusException, ErrorCodeException, SQLException {
		final Map<String, Object> signer = new HashMap<>();
		signer.put("signer_type", profile.getCity());
		signer.put("placeholder_name", profile.getStreet());
		// When the login name is null, the e-mail address is used as the signer name.
		signer.put("name", profile.getLoginName() != null ? profile.getLoginName() : profile.getEmailAddress());
		signer.put("title", profile.getTitle());
		signer.put("firstname", profile.getFirstName());
		signer.put("lastname", profile.getLastName());
		signer.put("emailaddress", profile.getEmailAddress());
		signer.put("mobilephonenr", profile.getMobilePhoneNr());
		final List<WflPfStepSigner> present = getStepSigners(step, portfolioId, dbSession, connection);
		// The first present signer is passed as the one being replaced; with none, null is passed.
		return SecPkiSessionRegistry.getInstance().getWorkflowStepSignerService().validateAndSaveStepSigner(getTenantId(),
				getSessionUserId(), step, portfolioId, signer, present.isEmpty() ? null : present.get(0), null);
	}
}
