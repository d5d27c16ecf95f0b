/*
 * Serves seal configurations over REST, always limited to the session's organization. GET returns
 * one configuration's details by ID or all of the organization's configurations keyed by name;
 * POST updates by ID or creates; PUT deletes a list of IDs. Each operation first checks its own
 * named permission through accessChecker and fails with 403 if refused. GET and POST store their
 * answer in the inherited resultMap field, which getTemplateBuilder later renders into an HTML
 * dialog.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.SealConfig;

public class SealConfigResource extends RestRequestHandler {

	private final Logger log = Logger.getInstance();

	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		// When isRedirectEnabled is true, the first path parameter is parsed as the configuration
		// ID; otherwise the whole list is returned.
		if (this.isRedirectEnabled()) {
			resultMap = getSealConfigDetails(getParamLong(0), appContext, connection);
		}
		else {
			resultMap = getSealConfigList(appContext, connection);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		if (this.isRedirectEnabled()) {
			resultMap = updateSealConfig(getParamLong(0), appContext, connection);
		}
		else {
			resultMap = createSealConfig(appContext, connection);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {

		if (this.isRedirectEnabled()) {
			// The first parameter is parsed as an array of IDs; resultMap is left unchanged on
			// this path.
			deleteSealConfigs(getParamLongArray(0), appContext, connection);
			return;
		}
		// A PUT without the ID branch is rejected as a parameter count error.
		throw wrongParameterCountError();
	}

	/**
	 * Builds the new values from the request and a separate key object holding the ID and the
	 * session's org ID, then replaces exactly one row and returns the reread details.
	 */
	private final Map<String, Object> updateSealConfig(Long sealConfigId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {

		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", (ProviderSupplier) appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update a seal config.", 403);
		}

		try {
			SealConfigRepository repository = new SealConfigRepository(appContext, getAuthContext());
			log.info("Updating the seal configuration with ID " + sealConfigId + ".");
			List<String> nullAttributes = new LinkedList<>();
			SealConfig boToUpdate = new SealConfig();
			boToUpdate.setId(sealConfigId);
			boToUpdate.setOrgId(getSessionOrgId());
			
			// With update set, neither org ID nor creation date is copied, so both stay as stored.
			SealConfig sealConfig = createSealConfigFromRequestData(true, nullAttributes, connection);
			
			// Names collected as null are passed on so the repository can clear those columns.
			if(!nullAttributes.isEmpty()) {
				sealConfig.setNullAttributes(nullAttributes.toArray(new String[0]));
			}

			long modifiedRows = repository.replaceBo(sealConfig, boToUpdate, connection);
			
			// Zero or several changed rows both end as HTTP 500.
			if (1L != modifiedRows) {
				throw new ErrorCodeException("The database update of seal configuration " + sealConfigId + " has changed " + modifiedRows + " database rows instead of 1.", 500);
			}
		}
		catch(BoException e) {
			throw new ErrorCodeException("A seal configuration shall be updated but a database error occured: " + e.getMessage(), 500, e);
		}

		// Rereading gives the stored state and also runs the details permission and parameter
		// count checks.
		return getSealConfigDetails(sealConfigId, appContext, connection);
	}

	private final Map<String, Object> createSealConfig(AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.createSealConfig", (ProviderSupplier) appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a seal configuration.", 403);
		}
		
		// The collected null attribute names are discarded here because a new row has nothing to
		// clear.
		SealConfig sealConfig = createSealConfigFromRequestData(false, new LinkedList<>(), connection);
		log.info("Creating the seal config '" + sealConfig.getSealConfigName() + "'.");
		
		SealConfigRepository sealConfigRepository = new SealConfigRepository(appContext, getAuthContext());
		
		try {
			sealConfigRepository.upsertBo(sealConfig, connection);
		} catch (Exception e) {
			// Any failure while storing is reported as 400, unlike the 500 used for updates.
			throw new ErrorCodeException("seal configuration could not be created: " + e.getMessage(), 400, e);
		}
		
		return resultMap(sealConfig, appContext, connection);
	}

	private final void deleteSealConfigs(Long[]sealConfigIds, AppContext appContext, Connection connection) throws ErrorCodeException {
		
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", (ProviderSupplier) appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete a seal configuration.", 403);
		}
		
		// A null ID array returns silently, but only after the permission check; an empty array
		// deletes nothing.
		if( null == sealConfigIds ) {
			return;
		}
		
		SealConfigRepository repository = new SealConfigRepository(appContext, getAuthContext());	
		
		// IDs are handled in order, and the first failure throws, so later IDs are not attempted
		// and earlier deletions are not undone by this method.
		for( Long sealConfigId : sealConfigIds ) {
			
			log.info("Deleting seal configuration " + sealConfigId + ".");
			
			SealConfig sealConfig = new SealConfig();
			sealConfig.setId(sealConfigId);
			// The session org ID is part of the delete key, which ties each deletion to the
			// caller's organization.
			sealConfig.setOrgId(getSessionOrgId());
			
			long countDeletedEntities;
			try {
				countDeletedEntities = repository.deleteBoCount(sealConfig, connection);
			} catch (Exception ex) {
				throw new ErrorCodeException("Seal config " + sealConfigId + " cannot be deleted: " + ex.getMessage(), 500, ex);
			}
			
			if (1L != countDeletedEntities) {	
				throw new ErrorCodeException("The deletion of seal configuration " + sealConfigId + " has removed " + countDeletedEntities + " database rows instead of 1.", 500);	
			}
		}
	}

	private final Map<String, Object> getSealConfigDetails(Long sealConfigId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", (ProviderSupplier) appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get the details of a seal config.", 403);
		}
		
		// Only the single ID parameter is accepted; any extra path parameter is rejected.
		if( getParamCount() > 1 ) {
			throw wrongParameterCountError();
		}
		
		SealConfigRepository sealConfigRepository = new SealConfigRepository(appContext, getAuthContext());
		
		SealConfig sealConfig;
		try {
			// Any lookup exception is reported as 404.
			sealConfig = sealConfigRepository.findById(sealConfigId, connection);
		} catch (Exception e) {
			throw new ErrorCodeException("SealConfig with ID " + sealConfigId + " could not be found", 404, e);
		}

		// A configuration from another organization is answered with the same 404 as a missing
		// one; a null result skips this check and goes on to resultMap.
		if (null != sealConfig && !Objects.equals(getSessionOrgId(), sealConfig.getOrgId())) {
			throw new ErrorCodeException("SealConfig with ID " + sealConfigId + " could not be found", 404);
		}

		return resultMap(sealConfig, appContext, connection);
	}

	private final Map<String, Object> getSealConfigList(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", (ProviderSupplier) appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get list of seal configs.", 403);
		}
		
		Map<String, Object> resultMap = new HashMap<>();
		
		SealConfigRepository sealConfigRepository = new SealConfigRepository(appContext, getAuthContext());
		for (SealConfig sealConfig : sealConfigRepository.findByOrgId(getSessionOrgId(), connection)) {
			Map<String, Object> map = resultMap(sealConfig, appContext, connection);
			// Keys use String.valueOf, so a null name becomes "null", and duplicate names keep
			// only the last configuration.
			resultMap.put(String.valueOf(sealConfig.getSealConfigName()), map);
		}

		return resultMap;
	}

	/**
	 * Reads request parameters into a fresh SealConfig; update decides whether org ID and creation
	 * date are set, and nullAttributes receives the names of attributes sent without a value.
	 */
	private final SealConfig createSealConfigFromRequestData(boolean update, List<String> nullAttributes, Connection connection) 
			throws ErrorCodeException, NumberFormatException, SQLException, StatusException {

		Objects.requireNonNull(nullAttributes, "createSealConfigFromRequestData() nullAttributes is null.");
		
		SealConfig sealConfig = new SealConfig();

		if(!update) {
			sealConfig.setOrgId(getSessionOrgId());
		}

		if (hasParameter("remotesigprovorsoftsignunitid")) {
			// The single request parameter is expanded into several named IDs; keys are matched
			// ignoring case and unknown keys with values are ignored.
			final Map<String, Long> getRemoteSigProvMap = getRemoteSigProvParams(getParameter("remotesigprovorsoftsignunitid"), connection);
			// attributes without a value are collected so that they can be cleared
			getRemoteSigProvMap.forEach((k, v) -> {
				if (v == null) {
					nullAttributes.add(k);
				} else if (k.equalsIgnoreCase("remotesigprovid")) {
					sealConfig.setRemoteSigProvId(v);
				} else if (k.equalsIgnoreCase("signunituseridid")) {
					sealConfig.setSigCertUserIdId(v);
				} else if (k.equalsIgnoreCase("sigcertuseridid")) {
					sealConfig.setSigCertUserIdId(v);
				}
			});
		}

		// Empty strings are stored as null, so a blank field clears the value instead of saving
		// "".
		sealConfig.setShortName(StringUtils.emptyToNull(getParameter("shortname")));
		sealConfig.setDescription(StringUtils.emptyToNull(getParameter("description")));
		// The creation date is set only when a configuration is created.
		if(!update) {
			sealConfig.setCreationDate(new Date());
		}
		// The session user is recorded as modifier on both create and update.
		sealConfig.setModifiedBy(getSessionUserId());

		return sealConfig;
	}

	private Map<String, Object> resultMap(SealConfig sealConfig, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		return signatureConfigToMap(sealConfig, appContext, connection);
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		// The details dialog is used for ID-based requests and the create dialog for the rest,
		// both filled from resultMap.
		if (this.isRedirectEnabled()) {
			return buildDetailsDialog();
		}

		return buildCreateDialog();
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	private final StringBuilder buildCreateDialog() {

		StringBuilder data = getPatternText("pattern/pattern_sealconfig_dialog_create_update.html");
		// The create dialog appends resultMap rendered under the name "sealconfig".
		data.append(renderMap(resultMap, "sealconfig", true));
		return data;
	}

	private final StringBuilder buildDetailsDialog() {
		StringBuilder data = getPatternText("pattern/pattern_sealconfig_dialog_create_update.html");
		data.append(getPatternText("pattern/pattern_sealconfig_details.html"));
		// The details dialog adds a second pattern and then resultMap converted to string values.
		StringUtils.appendMap(data, toStringMap(resultMap));
		return data;
	}
}
