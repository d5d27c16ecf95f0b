/*
 * Reads and updates an organisation's ID profile configuration. A GET without a segment returns
 * the profile config to holders of the read right. A GET with one segment returns the profile
 * config merged with the workflow config and workflow settings, for that user or an authorised
 * admin. A POST updates the profile config from form data and returns the new values, and a PUT is
 * rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfileConf;
import welroren.workflow.bo.WorkflowConf;

public class UserProfileConfigHandler extends RestRequestHandler {
	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		// One segment is taken as a SecSignId, none means the organisation view, and more segments
		// are rejected.
		if (getParamCount() == 1) {
		  String userId = getParam(0);
		  this.resultMap = readProfileForUser(userId, appContext, con);
		} else if (getParamCount() == 0) {
		  this.resultMap = readOrgProfile(appContext,con);
		} else {
		  throw unknownParameterError();
		}	
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
	  // With redirect enabled, a POST is refused as an unknown parameter before the right check.
	  if (isRedirectEnabled()) {
	    throw unknownParameterError();
	  }
		this.resultMap = writeProfile(appContext,con);		
	}
	
	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	private final Map<String,Object> readOrgProfile(AppContext appContext, Connection con)
	  throws ErrorCodeException, SQLException, StatusException
	{
	  if (!serverSession.hasRight("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", (ProviderSupplier) appContext, con)) {
	    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get user profile configuration.", 403);
	  }
	  IdProfileConf config = SecPkiSessionRegistry.getInstance().getIdProfileService().getConfig(getOrgId());
	  return profileToMap(config);		
	}

	private final Map<String,Object> readProfileForUser(String userId, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {

	  // Callers may read their own entry, the segment matching their SecSignId ignoring case. For
	  // anyone else, isAllowed decides with the read right and the tenant admin role. The segment
	  // only decides access, because both configs are loaded by organisation.
	  if (!userId.equalsIgnoreCase(serverSession.getSecSignId()) &&
	      !this.isAllowed("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", Collections.singletonList(TenantRole.TENANT_ADMIN), appContext)) {
	    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get user profile configuration.", 403);
	  }
	  Long orgId = getOrgId();
	  // Without an organisation ID the read fails with code 500 before any config is loaded.
	  if (orgId==null) {
	    throw new ErrorCodeException("Cannot get profile configuration. OrgId is null.", 500);
	  }
	  IdProfileConf idPfConf = SecPkiSessionRegistry.getInstance().getIdProfileService().getConfig(orgId);
	  WorkflowConf wfConf = SecPkiSessionRegistry.getInstance().getWorkflowService().getConfig(orgId);

	  // The settings map is added after the merge, so a setting replaces a merged key of the same
	  // name.
	  Map<String,Object> result = MapValues.mergeMaps(profileToMap(idPfConf),workflowToMap(wfConf));
	  result.putAll(wfConf.getSettingsMap());

	  return result;	
	}
	
	private final Map<String,Object> writeProfile(AppContext appContext, Connection con)
	  throws ErrorCodeException, SQLException, StatusException
	{
	  if (!serverSession.hasRight("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", (ProviderSupplier) appContext, con)) {
	    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to update user profile configuration.", 403);
	  }
    Logger.logInfo("Update idprofile configuration.");
    Long orgId = getOrgId();
    if (orgId==null) {
      throw new ErrorCodeException("Cannot update profile configuration. OrgId is null.", 500);
    }
    // The service gets the form data, the organisation and the acting user, and the response
    // reflects the config it returns.
    IdProfileConf config = SecPkiSessionRegistry.getInstance().getIdProfileService().updateConfig(getFormData(), orgId, getActingUserId());
    return profileToMap(config);
  }	

	/** The profile settings by their lower-case names, as the update reads them. */
	private static Map<String, Object> profileToMap(IdProfileConf config) {
		return BusinessLogic.boToMap(config);
	}

	/** The workflow settings of the organisation by their lower-case names. */
	private static Map<String, Object> workflowToMap(WorkflowConf config) {
		return BusinessLogic.boToMap(config);
	}
}
