package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

// Updates made to a workflow step (signers, document signature annotations, managers and observers,
// document access, step access) and the moving of portfolios on to their next workflow step.
public class PortfolioActionHandler extends RestResourceBase
{
	/**
	 * These portfolio states are passed to the state validator in signAndFinish, together with
	 * state 7.
	 */
	private static final int[] denialStatusIds = new int[]{2, 6};

	/**
	 * Applies the signer changes of one step. Each entry flagged "modified" that is not a
	 * substitute is updated from its "originalState" to its new values. External signers are
	 * registered again and an old/new pair is reported only when the email or phone changed.
	 * Failures are rethrown with the signer's name.
	 */
	protected void updateSigners(WorkflPfStep item, Map<String, Object> jsonTree, List<PortfolioHolder> returnObjects, WorkflPortfolio workflPortfolio, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{

		Map<String, Object> originalTree = null;
		Map<String, Object> authJsonTree = MapValues.getMapByKeys(jsonTree, new String[] { "auth" });

		List<Map<String, Object>> signerJsonTrees = MapValues.getMapList(jsonTree, "signers");

		Long workflowConfId = this.getWorkflowConfId();

		WorkflowConf workflowConf = this.getWorkflowConf(workflowConfId, ctx, connection);

		boolean updateIssuedCertificates = false;

		for (Map<String, Object> signerJsonTree : signerJsonTrees)
		{

			// Only the presence of the "modified" key counts, so an entry holding "modified":
			// false is still processed.
			if (signerJsonTree.get("modified") == null || this.getBooleanValue("issubstitute", signerJsonTree))
			{
				continue;
			}
			WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(ctx, this.getDaoContext());

			try
			{
				originalTree = MapValues.getMapByKeys(signerJsonTree, new String[] { "originalState" });
				// The original state is built without the auth tree, and the new state below is
				// built with it.
				WorkflStepSigner originalStepSigner = this.createStepSigner(item, originalTree, null, updateIssuedCertificates, ctx, connection);
				WflPfStepSigner originalsigner = new WflPfStepSigner();
				BusinessLogic.copyAll(originalStepSigner, originalsigner);
				originalsigner.setWorkflStepSignerId((Long) null);
				originalsigner.setStepId(item.getId());

				originalsigner.setPortfolioId(item.getPortfolioId());

				// The update's match criteria: the whole original state by default, or only the ID
				// when the entry carries "signerid".
				WflPfStepSigner relationsigner = originalsigner;
				Long originalId = this.getLongValue("signerid", signerJsonTree);
				this.getLongValue("signerid", originalTree);

				if (originalId != null)
				{
					relationsigner = new WflPfStepSigner();
					relationsigner.setId(originalId);
				}
				WorkflStepSigner newStepSigner = this.createStepSigner(item, signerJsonTree, authJsonTree, updateIssuedCertificates, ctx, connection);
				WflPfStepSigner newsigner = new WflPfStepSigner();
				BusinessLogic.copyAll(newStepSigner, newsigner);
				newsigner.setWorkflStepSignerId((Long) null);
				newsigner.setStepId(item.getId());

				newsigner.setPortfolioId(item.getPortfolioId());

				// The new ID is kept aside and cleared so the update does not write the ID column.
				// It is restored below for the returned old/new pair.
				Long newSignerId = newsigner.getId();

				newsigner.setId((Long) null);

				BusinessLogic.initMissingAttributes(newsigner, Arrays.asList(new String[] { "active", "extSignerSecret" }));
				long updated = signerDao.update(newsigner, relationsigner, connection);

				LogHelper.info("Updated " + updated + " workflow portfolio step signer.");

				// Nothing more to do when no row changed or the contact data stayed the same
				if (updated == 0L || SoapRequestUtils.equalsNullSafe(originalStepSigner.getContactEmail(), newsigner.getContactEmail()) && SoapRequestUtils.equalsNullSafe(originalStepSigner.getContactPhone(), newsigner.getContactPhone()))
				{
					continue;
				}

				if (SignerType.isExternalSigner(newsigner))
				{
					// Whether a PIN is sent follows the workflow configuration.
					boolean sendSigSetPin = workflowConf.getSendSignerPin();
					(new ExternalUserService(ctx, this.getDaoContext())).registerExternalSigner(newsigner.getContactEmail(), newsigner.getMobilePhoneNr(), newsigner.getLanguage(), newsigner.getFirstName(), newsigner.getLastName(), newsigner.getSalutation(), sendSigSetPin, workflowConfId, connection);
				}

				// Without an ID of its own, the new signer takes the original's ID, so both halves
				// of the pair name the same row.
				if (newSignerId != null)
				{
					newsigner.setId(newSignerId);
				}
				else
				{
					newsigner.setId(originalsigner.getId());
				}

				StepSignerPair signerHolder = new StepSignerPair();
				signerHolder.setPortfolio(workflPortfolio);
				signerHolder.setOldSigner(originalsigner);
				signerHolder.setNewSigner(newsigner);
				signerHolder.setStep(item);
				returnObjects.add(signerHolder);
			}
			catch (ErrorCodeException | SQLException | BoException e)
			{
				throw new StatusException("Error while modifying WorkflPfStepSigner for name " + signerJsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Rewrites the signature annotations of one step. Entries flagged "modified" are updated by
	 * "wflpfdocsigannotid", and entries flagged "added" are inserted. "modified" wins when both
	 * flags are present. Annotations of the step not listed are then deleted.
	 */
	protected void updateDocSigAnnots(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, WorkflPortfolio workflPortfolio, AppContext ctx, Connection connection) throws StatusException, ErrorCodeException
	{

		Long id = null;
		WflPfDocSigAnnotDao annotationDao = new WflPfDocSigAnnotDao(ctx, this.getDaoContext());

		try
		{
			MailSettings mailSettings = this.loadMailSettings(jsonTree, workflPortfolio.getId(), ctx, connection);
			Set<Long> existingIds = new HashSet<>();
			List<Map<String, Object>> sigpositions = MapValues.getMapList(jsonTree, "sigpos");

			if (CollectionHelper.isNotEmpty(sigpositions))
			{
				for (Map<String, Object> jsonfields : sigpositions)
				{
					// The ID is read before the added/modified check so that every listed
					// annotation counts as kept, including unchanged ones.
					id = MapValues.getLong(jsonfields, new String[] { "wflpfdocsigannotid" });

					if (id != null)
					{
						existingIds.add(id);
					}

					if (jsonfields.get("added") != null || jsonfields.get("modified") != null)
					{
						SignatureBinding binding = this.createSignatureBinding(mailSettings, jsonfields, null, null, false, ctx, connection);
						WflPfDocSigAnnot newSigAnnot = new WflPfDocSigAnnot();
						newSigAnnot.setDocumentId(binding.getDocumentId());
						newSigAnnot.setPage(binding.getPage());
						newSigAnnot.setId(binding.getId());
						newSigAnnot.setX(binding.getX());
						newSigAnnot.setY(binding.getY());
						newSigAnnot.setWidth(binding.getWidth());
						newSigAnnot.setHeight(binding.getHeight());
						newSigAnnot.setStepId(workflPfStep.getId());
						newSigAnnot.setPortfolioId(workflPortfolio.getId());

						if (jsonfields.get("modified") != null)
						{
							WflPfDocSigAnnot oldSigAnnot = new WflPfDocSigAnnot();
							oldSigAnnot.setId(id);
							annotationDao.update(newSigAnnot, oldSigAnnot, connection);
							SignerIdHolder signerIdHolder = new SignerIdHolder(newSigAnnot.getId());
							signerIdHolder.setStep(workflPfStep);
							signerIdHolder.setPortfolio(workflPortfolio);
							returnObject.add(signerIdHolder);
						}
						else if (jsonfields.get("added") != null)
						{
							annotationDao.insert(newSigAnnot, connection);
							// The inserted annotation's ID joins the kept set so the delete pass
							// below does not remove it.
							existingIds.add(newSigAnnot.getId());
							StepIdHolder holder = new StepIdHolder(newSigAnnot.getId());
							holder.setStep(workflPfStep);
							holder.setPortfolio(workflPortfolio);
							returnObject.add(holder);
						}
					}
				}
			}

			// If no entry carries an ID and nothing was added, the kept set is empty and no
			// annotation of the step is deleted, so an empty or missing "sigpos" list never clears
			// the step.
			if (!existingIds.isEmpty())
			{
				// Annotations of this step whose IDs are not in the kept set are removed
				WflPfDocSigAnnot signers = new WflPfDocSigAnnot();
				signers.setStepId(workflPfStep.getId());
				signers.setPortfolioId(workflPortfolio.getId());
				signers.addRestriction("wflPfDocSigAnnotId", 13, existingIds);
				// The select uses the same criteria as the delete and must run before it, so the
				// IDs of the removed annotations can still be reported.
				List<WflPfDocSigAnnot> deletedAnnotations = annotationDao.select(signers, connection);

				if (!deletedAnnotations.isEmpty())
				{
					annotationDao.delete(signers, connection);
					Iterator<WflPfDocSigAnnot> iterator = deletedAnnotations.iterator();

					while (iterator.hasNext())
					{
						WflPfDocSigAnnot dsa = iterator.next();
						WorkstepIdHolder workstepIdHolder = new WorkstepIdHolder(dsa.getId());
						workstepIdHolder.setStep(workflPfStep);
						workstepIdHolder.setPortfolio(workflPortfolio);
						returnObject.add(workstepIdHolder);
					}
				}
			}
		}
		catch (SQLException | BoException e)
		{
			throw new StatusException("Error while modifying WflPfDocSigAnnot for step " + jsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The manager and observer lists are read from the request tree. jsonTree is used only in the
	 * error message. A list is saved and reported when its size differs from the stored list, or
	 * when, at equal size, not every stored entry finds a key-equal new entry. If both lists are
	 * empty, nothing is saved.
	 */
	protected void updateManagersAndObservers(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, WorkflPortfolio workflPortfolio, AppContext app, Connection connection) throws StatusException, ErrorCodeException
	{

		try
		{
			List<Map<String, Object>> newManager = this.filterEntries(MapValues.getMapList(this.getRequestTree(), "portfoliomanagers"));
			List<String> newManagerNames = newManager.stream().map((map) -> (String) map.get("name")).collect(Collectors.toList());
			List<WorkflPfManager> existingManager = (new PortfolioManagerDao(app, null)).findByPortfolioId(workflPortfolio.getId(), connection);
			boolean managersChanged = false;

			if (CollectionHelper.isNotEmpty(newManager) || CollectionHelper.isNotEmpty(existingManager))
			{
				managersChanged = true;
				// At equal size, the list counts as unchanged only if the filter keeps as many
				// entries as exist. Example: new A and B against stored A and C keeps one of two,
				// so the list is saved.
				if (CollectionHelper.sizeOf(newManagerNames) == CollectionHelper.sizeOf(existingManager))
				{
					List<WorkflPfManager> filterOut = CollectionHelper.filterByPredicate(this.toEntities(newManager, WorkflPfManager::new, app, connection), existingManager, DocumentKey::equalsByKey);

					if (filterOut.size() == existingManager.size())
					{
						managersChanged = false;
					}
				}

				if (managersChanged)
				{
					this.saveManagers(workflPortfolio.getId(), newManager, true, app, connection);
					StringListHolder managerIdHolder = new StringListHolder(newManagerNames);
					managerIdHolder.setPortfolio(workflPortfolio);
					managerIdHolder.setStep(workflPfStep);
					returnObject.add(managerIdHolder);
				}
			}

			List<Map<String, Object>> newObserver = this.filterEntries(MapValues.getMapList(this.getRequestTree(), "portfolioobservers"));
			List<String> newObserverNames = newObserver.stream().map((map) -> (String) map.get("name")).collect(Collectors.toList());
			List<WorkflPfObserver> existingObserver = (new PortfolioObserverDao(app, null)).findByPortfolioId(workflPortfolio.getId(), connection);
			boolean observersChanged = false;

			if (CollectionHelper.isNotEmpty(newObserver) || CollectionHelper.isNotEmpty(existingObserver))
			{
				observersChanged = true;
				if (CollectionHelper.sizeOf(newObserverNames) == CollectionHelper.sizeOf(existingObserver))
				{
					// The same rule as for managers, written as one expression.
					observersChanged = CollectionHelper.filterByPredicate(this.toEntities(newObserver, WorkflPfObserver::new, app, connection), existingObserver, DocumentKey::equalsByKey).size() != existingObserver.size();
				}

				if (observersChanged)
				{
					this.saveObservers(workflPortfolio.getId(), newObserver, true, app, connection);
					StringListWrapper observerIdHolder = new StringListWrapper(newObserverNames);
					observerIdHolder.setPortfolio(workflPortfolio);
					observerIdHolder.setStep(workflPfStep);
					returnObject.add(observerIdHolder);
				}
			}
		}
		catch (SQLException e)
		{
			throw new StatusException("Error while modifying WorkflPfManager for step " + jsonTree.get("name") + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Replaces the document access entries of one step. All existing entries are deleted first. A
	 * missing "docrestrictions" list therefore leaves the step with none.
	 */
	protected void updateDocAccess(WorkflPfStep workflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, AppContext ctx, Connection connection) throws StatusException
	{

		List<Map<String, Object>> newDocAccess = MapValues.getMapList(jsonTree, "docrestrictions");
		DocAccessDao docAccessDao = new DocAccessDao(ctx, this.getDaoContext());

		try
		{
			WorkflPfDocAccess oldDocAccess = new WorkflPfDocAccess();
			oldDocAccess.setPortfolioId(workflPfStep.getPortfolioId());
			oldDocAccess.setStepId(workflPfStep.getId());
			docAccessDao.delete(oldDocAccess, connection);
		}
		catch (SQLException e)
		{
			throw new StatusException("Error while modifying all WorkflPfDocAccess Reason: " + e.getLocalizedMessage(), e);
		}

		if (newDocAccess != null)
		{
			Map<String, Object> errorJsonTree = null;

			try
			{
				for (Map<String, Object> jsonfields : newDocAccess)
				{
					// Tracks the current entry so the error message can name its docid.
					errorJsonTree = jsonfields;
					WorkflPfDocAccess newDocAccessEntry = new WorkflPfDocAccess();
					newDocAccessEntry.setPortfolioId(workflPfStep.getPortfolioId());
					newDocAccessEntry.setStepId(workflPfStep.getId());
					// The casts require "docid" to be a Long and both flags to be Booleans. Any
					// other type throws a ClassCastException, which is not caught here.
					newDocAccessEntry.setDocumentId((Long) jsonfields.get("docid"));
					newDocAccessEntry.setVisible((Boolean) jsonfields.get("visible"));
					newDocAccessEntry.setSignable((Boolean) jsonfields.get("signable"));
					docAccessDao.insert(newDocAccessEntry, connection);
				}
			}
			catch (BoException | SQLException e)
			{
				throw new StatusException("Error while modifying all WorkflPfDocAccess for docid " + errorJsonTree.get("docid") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * With auth.access set and a method access that differs from the current type, the step's
	 * action is replaced by one with the new access type, and the phone number and mail are copied
	 * to the step's signers. Without the access flag, the step is reset to type 1.
	 */
	protected void updateStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep wflPfStep, Map<String, Object> jsonTree, List<PortfolioHolder> returnObject, AppContext ctx, Connection connection) throws StatusException, ErrorCodeException
	{

		WorkflPfStepDao2 newWflPfStepDao = new WorkflPfStepDao2(ctx, this.getDaoContext());
		WorkflPfStep newWflPfStep = new WorkflPfStep();
		WorkflPfStep oldWflPfStep = new WorkflPfStep();
		oldWflPfStep.setId(wflPfStep.getId());
		WflActionOptionRepository waor = new WflActionOptionRepository(ctx, this.getDaoContext());
		Long oldAccessTypeId = null;

		try
		{
			oldAccessTypeId = waor.getAccessTypeId(wflPfStep.getActionId(), connection);
		}
		catch (SQLException e)
		{
			throw new StatusException("Can't get WorkflowAction: " + e.getMessage(), e);
		}

		Map<String, Object> authTree = MapValues.getMapByKeys(jsonTree, new String[] { "auth" });

		if (authTree != null && this.getBooleanValue("access", authTree))
		{
			// A step without an access type counts as type 1, the same type the reset branch below
			// restores.
			int oldAccessType = oldAccessTypeId != null ? oldAccessTypeId.intValue() : 1;
			Map<String, Object> access = MapValues.getMapByKeys(authTree, new String[] { "methodaccess" });

			if (WorkflowAccessTypeDao.fromMethodAccess(access) != oldAccessType && this.getBooleanValue("access", authTree))
			{

				this.getLongValue("id", jsonTree);
				boolean flag = false;

				WflPfStepSigner stepSigner = new WflPfStepSigner();
				ChangeLine phoneLine = this.getPhoneNumber("phonenumber", authTree);

				if (phoneLine != null)
				{
					stepSigner.setMobilePhoneNr(phoneLine.getNumber());
					flag = true;
				}

				String mail = (String) authTree.get("mail");

				if (mail != null)
				{
					stepSigner.setEmailAddress(mail);
					flag = true;
				}

				// The new type comes from the "method" name, while the comparison above uses the
				// "methodaccess" map.
				Long newAccessTypeId = (long) WorkflowAccessTypeDao.fromMethodName((String) authTree.get("method"));
				WorkstepIdPair pair = new WorkstepIdPair();
				pair.setPortfolio(workflPortfolio);
				pair.setStep(wflPfStep);
				// The pair is reported even when both type IDs turn out equal. The old and new
				// types are set on it only after a replacement.
				returnObject.add(pair);

				try
				{
					if (!oldAccessTypeId.equals(newAccessTypeId))
					{
						Long oldActionId = wflPfStep.getActionId();
						WorkflowActionDao workflowActionDao = new WorkflowActionDao(ctx, this.getDaoContext());

						// Only an action with a single option is replaced. Otherwise the request
						// fails with a StatusException.
						if (waor.hasAlternativeOptions(oldActionId, connection))
						{
							throw new StatusException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
						}

						// The replacement action is created and the step points to it before the
						// old action is deleted. Deleting first would leave the step referring to
						// a removed action.
						Long newActionId = workflowActionDao.replaceAccessType(oldActionId, null, null, newAccessTypeId, connection);
						newWflPfStep.setActionId(newActionId);
						wflPfStep.setActionId(newActionId);
						long updated = newWflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
						LogHelper.info("Updated " + updated + " workflow steps with ID '" + wflPfStep.getId() + "'.");
						workflowActionDao.delete(oldActionId, connection);
						this.getPortfolioCache().refreshStep(workflPortfolio, wflPfStep);
						pair.setOldAccessType(oldAccessTypeId);
						pair.setNewAccessType(newAccessTypeId);
					}
				}
				catch (SQLException | BoException e)
				{
					throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + jsonTree.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
				}

				if (flag)
				{
					WflPfStepSignerDao2 dao = new WflPfStepSignerDao2(ctx, this.getDaoContext());
					WflPfStepSigner oldStepSigner = new WflPfStepSigner();
					// The only criterion is the step ID, so the phone number and mail are written
					// to every signer of the step.
					oldStepSigner.setStepId(wflPfStep.getId());

					try
					{
						long updated = dao.update(stepSigner, oldStepSigner, connection);
						LogHelper.info("Updated " + updated + " workflow portfolio step signer.");
					}
					catch (BoException | SQLException e)
					{
						throw new StatusException("Error while saving WorkflPfStepSigner (WorkflPfStepAccess changed) Reason: " + e.getLocalizedMessage(), e);
					}
				}
			}
			// Returning here skips the reset to type 1 and the final cache refresh. The cache is
			// refreshed above only when the access type actually changed.
			return;
		}

		// Reached when "auth" is missing or its "access" flag is not set. A step whose type is not
		// already 1 is put back to type 1.
		if (oldAccessTypeId != null && !oldAccessTypeId.equals(1L))
		{
			try
			{
				Long oldActionId = wflPfStep.getActionId();
				WorkflowActionDao workflowActionDao = new WorkflowActionDao(ctx, this.getDaoContext());

				if (waor.hasAlternativeOptions(oldActionId, connection))
				{
					throw new StatusException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
				}

				Long newActionId = workflowActionDao.replaceAccessType(oldActionId, null, null, Long.valueOf(1L), connection);
				newWflPfStep.setActionId(newActionId);
				wflPfStep.setActionId(newActionId);
				long updated = newWflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
				LogHelper.info("Updated " + updated + " workflow steps with ID '" + wflPfStep.getId() + "'.");
				workflowActionDao.delete(oldActionId, connection);
			}
			catch (SQLException | BoException e)
			{
				throw new StatusException("Error while updating WorkflPfStep for workflpfstepid " + jsonTree.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
			}
		}

		this.getPortfolioCache().refreshStep(workflPortfolio, wflPfStep);
	}

	/**
	 * Finishes the current step of a portfolio by postal processing. The step is marked processed,
	 * event 11 is applied and logged, and notifications, callbacks and the dispatcher follow in
	 * that order.
	 */
	private final Map<String, Object> processAndFinish(Long workflPortfolioId, Long workflPfStepId, String action, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{

		WorkflPortfolio workflPortfolio = this.loadPortfolio(workflPortfolioId, ctx, connection);
		boolean newState = true;
		boolean nextStepReached = false;
		Long userId = this.getSessionUserId();

		// A missing session user is allowed only for an external portal session.
		if (userId == null && !(this.session instanceof PortalExternalSession2))
		{
			throw this.newError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}
		else
		{
			SecPkiSessionRegistry.getInstance().getStateValidator().checkState(workflPortfolio, 6, 7);
			this.checkPortfolioAccess(workflPortfolio, workflPfStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", nextStepReached, newState, ctx, connection);
			WorkflPfStep workflowPortfolioStep = SecPkiSessionRegistry.getInstance().getStepResolver().getCurrentStep(workflPortfolio, userId, false);
			Long processedWflPortfolioId = workflPortfolio.getCurrentStepId();

			if (action.equalsIgnoreCase("postal"))
			{
				// For "postal", the step comes from the portfolio's current step ID instead of the
				// step resolver, and the step ID check below is skipped.
				workflowPortfolioStep = this.loadStep(processedWflPortfolioId, ctx, connection);
			}

			if (workflowPortfolioStep == null)
			{
				throw new ErrorCodeException("Cannot process and finish portfolio with ID '" + workflPortfolio.getId() + "'. No current processed portfolio step.", 400);
			}
			else if (!action.equalsIgnoreCase("postal") && !workflowPortfolioStep.getId().equals(workflPfStepId))
			{
				throw new ErrorCodeException("Cannot process and finish portfolio with ID '" + workflPortfolio.getId() + "'. The workflow step id is not the current process step to be processed.", 400);
			}
			else
			{
				Long workflowPortfolioStepId = workflPfStepId;
				// A null step ID falls back to the portfolio's current step.
				if (workflPfStepId == null)
				{
					workflowPortfolioStepId = processedWflPortfolioId;
				}

				if (action.equalsIgnoreCase("postal"))
				{
					if (this.session instanceof PortalExternalSession2)
					{
						// External sessions supply their own user ID.
						userId = ((PortalExternalSession2) this.session).getUserId();
					}
					else
					{
						userId = this.getSessionUserId();
					}

					WorkflPfStepDao2 dao = new WorkflPfStepDao2(ctx, this.getDaoContext());
					dao.markPostalProcessed(workflowPortfolioStepId, userId, connection);
					PortfolioEvent event = new PortfolioEvent(workflPortfolio, 11, (String) null);
					this.applyPortfolioEvent(workflPortfolio, workflowPortfolioStepId, event, ctx, connection);
					this.logEvent(workflPortfolio, workflowPortfolioStep, event);
					this.sendNotifications(PortfolioStepPair.listFor(workflPortfolio, workflowPortfolioStep), ctx, connection);
					this.sendEventCallbacks(PortfolioStepPair.listWithEvent(workflPortfolio, workflowPortfolioStep, event), ctx, connection);
					SecPkiSessionRegistry.getInstance().getEventDispatcher().dispatch(workflPortfolio, workflowPortfolioStep, event);
					Map<String, Object> jsonResponse = new HashMap<>();
					jsonResponse.put("success", Boolean.TRUE);
					return jsonResponse;
				}
				else
				{
					// "postal" is the only action handled. Any other action fails as unsupported.
					throw this.unsupportedAction("finish");
				}
			}
		}
	}

	/**
	 * Applies a preset to the portfolio and then signs its first step. A session user is required.
	 */
	private final Map<String, Object> signAndFinish(Long workflPortfolioId, Long presetId, Map<String, Object> file, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{

		WorkflPortfolio workflPortfolio = this.loadPortfolio(workflPortfolioId, ctx, connection);
		WorkflowPreset preset = this.loadPreset(presetId, ctx, connection);
		Long workflowConfId = this.getWorkflowConfId();
		WorkflowConf onPortfolioConf = this.getWorkflowConf(workflowConfId, ctx, connection);
		Long bindingGroupId = Long.valueOf(this.determineBindingGroupId(workflPortfolio, onPortfolioConf));
		this.applyPreset(workflPortfolio, preset, bindingGroupId, onPortfolioConf, ctx, connection);
		// The portfolio is reloaded after applyPreset so that the state check and the step lookup
		// see what the preset wrote.
		WorkflPortfolio workflPortfolio2 = this.reloadPortfolio(workflPortfolioId, false, ctx, connection);
		SecPkiSessionRegistry.getInstance().getStateValidator().checkStates(workflPortfolio2, denialStatusIds, new int[] { 7 });
		if (this.getSessionUserId() == null)
		{
			throw this.newError("Session userid is null. Cannot sign and finish portfolio with ID '" + workflPortfolioId + "'.");
		}
		else
		{
			List<WorkflPfStep> workflPfSteps = AccessChecker.getDao(WorkflPfStepDao2.class).findByPortfolioId(workflPortfolio2.getId(), connection);

			if (workflPfSteps.isEmpty())
			{
				throw this.newError("Cannot sign portfolio as no steps were found.");
			}
			else
			{
				// The first step in the order returned by findByPortfolioId is signed.
				return this.signStep(workflPortfolioId, ((WorkflPfStep) workflPfSteps.get(0)).getId(), file, ctx, connection);
			}
		}
	}

	/**
	 * Passes no step holder, so the event follows from the action type of each processed step.
	 */
	protected void moveToNextSteps(List<PortfolioStepPair2> portfolioStepPairs, Integer errorCode, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{
		this.moveStepsForward(portfolioStepPairs, null, errorCode, ctx, connection);
	}

	/**
	 * Moves each portfolio past its current step. A step already marked processed aborts the move
	 * with code 500. A portfolio in a state that cannot be processed is skipped with a warning.
	 * The step is marked processed by the session user, and then either the next step is activated
	 * or the portfolio is finished with event 3.
	 */
	private final void moveStepsForward(List<PortfolioStepPair2> portfolioStepPairs, StepHolder stepHolder, Integer errorCode, AppContext ctx, Connection connection) throws StatusException, SQLException, ErrorCodeException
	{
		List<PortfolioStepPair> updatePairs = new ArrayList<>();

		for (PortfolioStepPair2 portfolioStepPair : portfolioStepPairs)
		{
			WorkflPortfolio portfolio = portfolioStepPair.getPortfolio();
			WorkflPfStep currentWorkflowPortfolioStep = portfolioStepPair.getStep();

			if (SoapRequestUtils.isExactlyTrue(currentWorkflowPortfolioStep.getProcessed()))
			{
				throw new ErrorCodeException("Could not move portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + currentWorkflowPortfolioStep.getId() + "' to next workflow portfolio step as the workflow step was already processed.", 500);
			}

			int state = portfolio.getState();

			if (!WorkflPfStatusDao.isProcessable(state))
			{
				LogHelper.warn("Cannot process portfolio with ID '" + portfolio.getId() + "' and move to next workflow step as this portfolio is in state " + state);
				continue;
			}

			WorkflPfStepDao2 workflPfStepDao = new WorkflPfStepDao2(ctx, this.getDaoContext());
			WorkflPfStep oldWflPfStep = new WorkflPfStep();
			oldWflPfStep.setId(currentWorkflowPortfolioStep.getId());
			WorkflPfStep newWflPfStep = new WorkflPfStep();
			newWflPfStep.setProcessed(Boolean.TRUE);
			if (this.session instanceof PortalExternalSession2)
			{
				newWflPfStep.setProcessedBy(((PortalExternalSession2) this.session).getUserId());
			}
			else
			{
				newWflPfStep.setProcessedBy(this.getSessionUserId());
			}

			newWflPfStep.setProcessedDate(new Date());

			long numberOfUpdatedSteps;
			try
			{
				numberOfUpdatedSteps = workflPfStepDao.update(newWflPfStep, oldWflPfStep, connection);
			}
			catch (BoException | StatusException | SQLException e)
			{
				throw this.wrapError("Could not set workflow step processed", e);
			}

			// Zero matched rows, or more than one, abort the move with code 500.
			if (numberOfUpdatedSteps != 1L)
			{
				throw new ErrorCodeException("Could not set workflow step processed. Updated " + numberOfUpdatedSteps + " steps in database. Should have been exactly one.", 500);
			}

			WorkflPfStep nextWorkflowPortfolioStep = null;

			// Parallel portfolios never look up a next step, so lastStep is true and the finish
			// branch runs for each processed step.
			if (SoapRequestUtils.isNullOrFalse(portfolio.getParallel()))
			{
				nextWorkflowPortfolioStep = SecPkiSessionRegistry.getInstance().getStepResolver().getNextStep(portfolio, currentWorkflowPortfolioStep);
			}

			boolean lastStep = nextWorkflowPortfolioStep == null;

			if (lastStep)
			{
				LogHelper.info("Finish portfolio with ID '" + portfolio.getId() + "' as workflow step '" + currentWorkflowPortfolioStep.getId() + "' was last workflow step.");
			}
			else
			{
				LogHelper.info("Move portfolio with ID '" + portfolio.getId() + "' from workflow step '" + currentWorkflowPortfolioStep.getId() + "' to next workflow step '" + nextWorkflowPortfolioStep.getId() + "'.");
			}

			// The event type follows from the action type of the processed step
			int nextStepEvent;
			// A link placeholder holder always gives event 21, the same event as action type 1.
			if (stepHolder instanceof WorkflStepSignerLinkPlaceholder)
			{
				nextStepEvent = 21;
			}
			else
			{
				switch (SecPkiSessionRegistry.getInstance().getStepResolver().getActionType(currentWorkflowPortfolioStep.getActionId()).intValue())
				{
				case 1:
					nextStepEvent = 21;
					break;
				case 19:
					nextStepEvent = 23;
					break;
				case 20:
					nextStepEvent = 30;
					break;
				case 22:
					nextStepEvent = 31;
					break;
				case 23:
					nextStepEvent = 32;
					break;
				default:
					nextStepEvent = 20;
					break;
				}
			}

			PortfolioEvent2 moveForwardEvent = new PortfolioEvent2(portfolio, nextStepEvent, (String) null);
			Long nextWorkflowPortfolioStepId = null;

			if (nextWorkflowPortfolioStep != null)
			{
				nextWorkflowPortfolioStepId = nextWorkflowPortfolioStep.getId();
			}

			if (SoapRequestUtils.isNullOrFalse(portfolio.getParallel()))
			{
				this.moveCurrentStep(portfolio.getId(), currentWorkflowPortfolioStep.getId(), nextWorkflowPortfolioStepId, ctx, connection);
			}

			// The step's cache entry is removed before the event is applied to the portfolio.
			SecPkiSessionRegistry.getInstance().getCacheRegistry().getStepCache().remove(portfolio.getId(), currentWorkflowPortfolioStep.getId());
			this.applyPortfolioEvent(portfolio, nextWorkflowPortfolioStepId, moveForwardEvent, ctx, connection);
			this.logStepTransition(portfolio, currentWorkflowPortfolioStep, stepHolder, moveForwardEvent, errorCode);
			if (lastStep)
			{
				// The finish event is applied without a step ID.
				PortfolioEvent portfolioEvent = new PortfolioEvent(portfolio, 3, (String) null);
				this.applyPortfolioEvent(portfolio, (Long) null, portfolioEvent, ctx, connection);
				this.logEvent(portfolio, currentWorkflowPortfolioStep, portfolioEvent);
				// When the move event is already 31, the upload-document check is skipped, so
				// event 31 is not logged a second time.
				if (nextStepEvent != 31)
				{
					try
					{
						PortfolioUploadDocDao dao = new PortfolioUploadDocDao(ctx, this.getDaoContext());
						List<?> documents = dao.findUploadDocuments(portfolio.getId(), currentWorkflowPortfolioStep.getId(), connection);

						if (CollectionHelper.isNotEmpty(documents))
						{
							this.logStepEvent(portfolio, currentWorkflowPortfolioStep, PortfolioEvent2.create(portfolio, 31), null);
						}
					}
					catch (SQLException e)
					{
						throw new ErrorCodeException("Error while fetching upload documents for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
					}
				}

				// Only finished portfolios are collected. Their notifications and callbacks are
				// sent once, after the loop.
				updatePairs.add(PortfolioStepPair.create(portfolio, currentWorkflowPortfolioStep, portfolioEvent));
				// From here on, the dispatcher receives the finish event instead of the move
				// event.
				moveForwardEvent = portfolioEvent;
			}
			else
			{
				this.activateStep(portfolio, nextWorkflowPortfolioStep, false, ctx, connection);
			}

			SecPkiSessionRegistry.getInstance().getEventDispatcher().dispatch(portfolio, currentWorkflowPortfolioStep, moveForwardEvent);
			portfolioStepPair.put("portfolioid", portfolio.getId());
			portfolioStepPair.put("movedtonextstep", Boolean.TRUE);
			portfolioStepPair.put("processedworkflowstep", currentWorkflowPortfolioStep.getId());
			portfolioStepPair.put("nextworkflowstep ", nextWorkflowPortfolioStepId);
		}

		if (!updatePairs.isEmpty())
		{
			this.sendNotifications(updatePairs, ctx, connection);
			this.sendEventCallbacks(updatePairs, ctx, connection);
		}
	}
}
