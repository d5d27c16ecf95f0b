/*
 * Manages the automatic signature positions of the session organization through the shared
 * position service. Reads return either one position with extra parameters filled in or all
 * positions of the organization. Writes create, update, toggle, reorder or delete positions, and
 * each successful write clears the service cache. Before positions are touched by ID,
 * checkPositionsOfOrg confirms that every ID is among the organization's positions, so IDs from
 * other organizations fail with 404. New and changed positions are built from form parameters,
 * including flags whose chosen value is encoded in the parameter key after a prefix.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowConf;

public class AutoSigPosResource extends BaseWorkflowProtocolResource {

	/**
	 * Set only by execute and read by render for the useautosigpos placeholder, so rendering
	 * relies on a preceding execute in the same request.
	 */
	private WorkflowConf workflowConf;

	@Override
	protected Set<Integer> actionTypes() {
		return ACTION_TYPES;
	}

	@Override
	protected void execute(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 1) {
			this.workflowConf = loadWorkflowConf(getSessionOrgId(), app, conn);
			try {
				resultMap = loadAutoSigPos(getParamLong(0), app, conn);
			} catch (DaoException ex) {
				throw new ErrorCodeException("The AutoSigPos with the specified ID could not be found", ex);
			}
		} else if (getParamCount() == 0) {
			this.workflowConf = loadWorkflowConf(getSessionOrgId(), app, conn);
			resultMap = loadAutoSigPosList(app, conn);
		} else {
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void update(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 1) {
			try {
				resultMap = updateAutoSigPos(getParamLong(0), app, conn);
			} catch (DaoException ex) {
				throw new ErrorCodeException("The AutoSigPos with the specified ID could not be updated", ex);
			}
		} else if (getParamCount() == 0) {
			// Without path segments, an order parameter means reordering; otherwise the request
			// creates a new position.
			if (hasParameter("order")) {
				try {
					updateOrder(getLongList("order"), app, conn);
				} catch (DaoException ex) {
					throw new ErrorCodeException("The AutoSigPos with the specified ID could not be updated", ex);
				}
			} else {
				try {
					resultMap = createAutoSigPos(app, conn);
				} catch (DaoException ex) {
					throw new ErrorCodeException("The AutoSigPos could not be created", ex);
				}
			}
		} else {
			throw wrongParameterCountError();
		}
		// Reached only when no branch threw, so the cache is cleared after each successful write.
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		dao.clearCache();
	}

	@Override
	protected void delete(AppContext app, Connection conn) throws ErrorCodeException {
		if (getParamCount() == 1) {
			try {
				// The single segment may hold several IDs, which are deleted together.
				Long[] autoSigPos = getParamLongArray(0);
				deleteAutoSigPos(autoSigPos, app, conn);
				return;
			} catch (DaoException ex) {
				throw new ErrorCodeException("The specified AutoSigPositions could not be deleted", ex);
			}
		}
		throw wrongParameterCountError();
	}

	@Override
	public StringBuilder render() {
		Map<String, String> placeholderValues = new HashMap<>();
		placeholderValues.put("%useautosigpos%", String.valueOf(this.workflowConf.getUseAutoSigPos()));
		// The create/update dialog template is always emitted first, followed by either the detail
		// view or the list.
		StringBuilder html = new StringBuilder(getPatternText("pattern/pattern_autosigpos_create_update_dialog.html"));
		if (getParamCount() == 1) {
			html.append(getPatternText("pattern/pattern_autosigpos_details.html"));
			Map<String, String> map = toStringMap(resultMap);
			StringUtils.fillTemplate(html, MapMerger.merge(map, placeholderValues), false);
		} else {
			Long orgId = getSessionOrgId();
			for (Object obj : this.resultMap.values()) {
				// Each row gets an action message code: one fixed code for auto-seal positions,
				// and another followed by the signer type text for the rest. A null isautoseal
				// counts as not auto-seal, and those rows need a wflactiontypeid.
				String auto = "80003005";
				Map<String, Object> map = (Map<String, Object>) obj;
				if (!SoapRequestUtils.isExactlyTrue((Boolean) map.get("isautoseal"))) {
					String signerType = WorkflowMessages.getSignerTypeMessage(((Long) map.get("wflactiontypeid")).intValue(), getLanguage(), orgId);
					auto = "80003006 " + signerType;
				}
				map.put("action", auto);
			}
			// The rendered list is translated before the placeholders are filled.
			html.append(translateTemplate(renderMap(resultMap, "autosigpos", true)));
			StringUtils.fillTemplate(html, placeholderValues, false);
		}
		return html;
	}

	private final Map<String, Object> createAutoSigPos(AppContext app, Connection conn) throws ErrorCodeException, DaoException, StatusException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", app, conn);
		// The position is built from the request with creation metadata, then saved under the
		// session organization. The returned map is made after saving.
		AutoSigPos newAutoSigPos = buildAutoSigPos((AutoSigPos) null);
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		dao.savePosition(newAutoSigPos, getSessionOrgId());
		return toDataMap(newAutoSigPos);
	}

	private final Map<String, Object> loadAutoSigPosList(AppContext app, Connection conn) throws ErrorCodeException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", app, conn);
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		List<AutoSigPos> listByOrgId = dao.listPositionsByOrg(getSessionOrgId());
		Map<String, Object> resultMap = new LinkedHashMap<>();
		for (AutoSigPos pos : listByOrgId)
			resultMap.put(pos.getId().toString(), toDataMap(pos));
		return resultMap;
	}

	private final Map<String, Object> loadAutoSigPos(Long positionId, AppContext app, Connection conn) throws ErrorCodeException, SQLException, StatusException, DaoException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails", app, conn);
		// A null ID is rejected with 400 before the organization check. That check runs before the
		// lookup, so foreign IDs fail with 404.
		if (positionId == null)
			throw new ErrorCodeException("A valid ID for the AutoSigPosition needs to be specified", 400);
		checkPositionsOfOrg(Collections.singleton(positionId));
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		AutoSigPos pos = dao.findPosition(positionId);
		Map<String, Object> resultMap = toDataMap(pos);
		AutoSignaturePositionService autoSigPosDao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		// fillParameters adds further data for the detail view into the same map.
		autoSigPosDao.fillParameters(pos, resultMap, getSessionOrgId());
		return resultMap;
	}

	private final Map<String, Object> updateAutoSigPos(Long positionId, AppContext app, Connection conn) throws StatusException, SQLException, ErrorCodeException, DaoException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", app, conn);
		if (positionId == null)
			throw new ErrorCodeException("A valid ID for the AutoSigPosition needs to be specified", 400);
		checkPositionsOfOrg(Collections.singleton(positionId));
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		AutoSigPos oldAutoSigPos = dao.findPosition(positionId);
		// update=status switches to a status-only change. active is true only for status 1, and
		// anything else, including an absent value, gives false. The updateStatus flag tells the
		// service which mode applies.
		boolean updateStatus = "status".equals(getParameter(new String[] { "update" }));
		AutoSigPos newAutoSigPos;
		if (updateStatus) {
			String statusAsString = getParameter(new String[] { "status" });
			newAutoSigPos = new AutoSigPos();
			newAutoSigPos.setActive(Boolean.valueOf("1".equals(statusAsString)));
		} else {
			// A full update rebuilds the position from the request, keeping the ID and template of
			// the stored one.
			newAutoSigPos = buildAutoSigPos(oldAutoSigPos);
		}
		dao.updatePosition(positionId, newAutoSigPos, updateStatus, getSessionOrgId());
		return loadAutoSigPos(positionId, app, conn);
	}

	private final void updateOrder(List<Long> order, AppContext app, Connection conn) throws ErrorCodeException, DaoException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", app, conn);
		Logger.logVerbose("Update signature portal automatic signature position order.");
		// An empty or missing order list is rejected with 400. Otherwise the list is passed to the
		// service together with the session organization.
		if (CollectionUtils.isNullOrEmpty(order))
			throw new ErrorCodeException("A valid ID list for the order of the AutoSigPositions needs to be provided", 400);
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		dao.reorderPositions(order, getSessionOrgId());
	}

	private final void deleteAutoSigPos(Long[] positionIds, AppContext app, Connection conn) throws ErrorCodeException, DaoException {
		checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos", app, conn);
		// IDs are collected into a set so duplicates count once; for example 5, 5, 7 becomes 5 and
		// 7. The set must be non-empty and lie wholly within the organization.
		Set<Long> withoutNulls = Arrays.<Long>stream(positionIds).collect(Collectors.toSet());
		if (CollectionUtils.isNullOrEmpty(withoutNulls))
			throw new ErrorCodeException("At least one ID must be provided to delete AutoSigPositions", 400);
		checkPositionsOfOrg(withoutNulls);
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		dao.deletePositions(withoutNulls);
	}

	// All given positions must belong to the organization of the session.
	private final void checkPositionsOfOrg(Collection<Long> positionIds) throws ErrorCodeException {
		AutoSignaturePositionService dao = SecPkiSessionRegistry.getInstance().getAutoSignaturePositionService();
		// Membership is tested against the full list of the organization's positions, so an empty
		// input always passes.
		Set<Long> orgPositionIds = dao.listPositionsByOrg(getSessionOrgId()).stream().map(AutoSigPos::getId).collect(Collectors.toSet());
		if (!orgPositionIds.containsAll(positionIds))
			throw new ErrorCodeException("The AutoSigPosition with the specified ID could not be found", 404);
	}

	private final AutoSigPos buildAutoSigPos(AutoSigPos oldAutoSigPos) {
		AutoSigPos bo = new AutoSigPos();
		Date now = new Date();
		// Only a new position takes a creator, a creation date and the templateId parameter, which
		// must be numeric when present. An update keeps the old template and records the modifier
		// and date.
		if (oldAutoSigPos == null) {
			bo.setCreatedBy(getSessionUserId());
			bo.setCreatedDate(now);
			bo.setTemplateId(
					(getParameter(new String[] { "templateId" }) == null) ? null : Long.valueOf(Long.parseLong(Objects.requireNonNull(getParameter(new String[] { "templateId" })))));
		} else {
			bo.setId(oldAutoSigPos.getId());
			bo.setModifiedBy(getSessionUserId());
			bo.setModifiedDate(now);
			bo.setTemplateId(oldAutoSigPos.getTemplateId());
		}
		bo.setOrgId(getSessionOrgId());
		// Alignments, page mode and the auto-seal flag come from flag keys. Each get() requires a
		// key with that prefix set to true, else Optional throws NoSuchElementException.
		String searchPhrase = getParameter(new String[] { "searchphrase" }),
				xAlignment = findPrefixedFlag("xalignment-").get(),
				yAlignment = findPrefixedFlag("yalignment-").get(),
				signMode = findPrefixedFlag("pagemode-").get(),
				signPages = getParameter(new String[] { "pageindices" });
		Boolean autoSealFlag = findPrefixedFlagBoolean("isautoseal-").get();
		Long wflActionTypeId = getLongValue(new String[] { "wflactiontypeid" });
		String teaserText = getParameter(new String[] { "teasertext" });
		Boolean active = getBoolValue(new String[] { "active" });
		String signerName = getParameter(new String[] { "sec-sp__signer-input" });
		Boolean usesAutocompete = findPrefixedFlagBoolean("sec-sp__auto-completion-").get();
		bo.setSearchPhrase(searchPhrase);
		bo.setXAlignment(xAlignment);
		bo.setYAlignment(yAlignment);
		bo.setPageMode(signMode);
		bo.setPageIndices(signPages);
		bo.setAutoSealFlag(autoSealFlag);
		bo.setWflActionTypeId(wflActionTypeId);
		bo.setTeaserText(teaserText);
		bo.setActive(active);
		bo.setSignerName(signerName);
		bo.setIsAutoCompletion(usesAutocompete);
		// A missing action type, page indices or teaser text does not stop the build. These are
		// recorded on the object as missing fields instead.
		List<String> missingAttributes = new ArrayList<>();
		if (wflActionTypeId == null)
			missingAttributes.add("wflActionTypeId");
		if (signPages == null)
			missingAttributes.add("pageIndices");
		if (teaserText == null)
			missingAttributes.add("teaserText");
		if (!missingAttributes.isEmpty())
			bo.setMissingFields(missingAttributes.toArray(new String[0]));
		return bo;
	}

	// Returns the rest of the first parameter key that starts with the prefix and is set to true.
	private final Optional<String> findPrefixedFlag(String prefix) {
		// The first matching key in the map's iteration order wins. Values of keys with the prefix
		// are cast to Boolean. Example: xalignment-left set to true yields left.
		for (Map.Entry entry : getParameters().entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(prefix) && ((Boolean) entry.getValue()).booleanValue()) {
				key = key.substring(prefix.length());
				return Optional.of(key);
			}
		}
		return Optional.empty();
	}

	private final Optional<Boolean> findPrefixedFlagBoolean(String prefix) {
		// The suffix is parsed with Boolean.valueOf, so isautoseal-true gives TRUE and any other
		// suffix gives FALSE.
		return findPrefixedFlag(prefix).map(Boolean::valueOf);
	}
}
