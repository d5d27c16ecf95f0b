package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * This class models the SMTP Sigcheck Configuration of the organization.
 */
public class SmtpSigCheckConfigResource extends RestRequestHandler {

  /**
   * Returns the permitted HTTP methods for this endpoint.
   * 
   * @return the set of permitted methods.
   */
  @Override
  protected Set<Integer> getAllowedMethods() {
    // PUT is still rejected in executePut.
    return getPostMethods;
  }

  /**
   * Processes the GET Method for SMTP Sigcheck configuration data.
   *
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException May be thrown in case of a database error.
   * @throws StatusException May be thrown if the database query fails for other reasons.
   * @throws ErrorCodeException will be thrown either if the request cannot be processed or if there is an unknown parameter which must not be used for a GET call.
   */
  @Override
  protected void executeGet(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {

    Logger.logFine("Received GET for SmtpSigCheckConfiguration");
    // Only the bare endpoint is accepted; any path parameter is an error.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    // The permission is checked before the settings are loaded.
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
              + "' is not allowed to get smtp sigcheck configuration details.", 403);
    }
    
    try {
      SmtpConfigService smtpConfigService = SecPkiSessionRegistry.getInstance().getSmtpConfigService();
      // Settings are per organization of the session.
      CheckSettings sigcheckConfig = smtpConfigService.loadSigcheckConfig(getOrgId());
      resultMap = TransferObject.toMap(sigcheckConfig);
    } catch (BoException boE) {
      throw createInternalError("Could not get SmtpCheckConfig", boE);
    }
  }

  /**
   * Processes the POST method for Sigcheck configuration data.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException May be thrown in case of a database error.
   * @throws StatusException May be thrown if the database query fails for other reasons.
   * @throws ErrorCodeException will be thrown either if the request cannot be processed or if there is an unknown parameter.
   */
  @Override
  protected void executePost(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {
    Logger.logFine("Received POST for SmtpSigCheckConfiguration");
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.updateSmtpSigcheckConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName() + "' is not allowed to update the smtp sigcheck configuration.", 403);
    }
    
    // Map the request body onto the sigcheck settings.
    CheckSettings sigcheckConfig = TransferObject.fromMap(getBodyMap(), new CheckSettings());
    try {
      SmtpConfigService smtpConfigService = SecPkiSessionRegistry.getInstance().getSmtpConfigService();
      // Saved for the session's organization.
      smtpConfigService.saveSigcheckConfig(sigcheckConfig, getOrgId());
    } catch (BoException boE) {
      throw createInternalError("Could not update SmtpInboxClient: " + boE.getMessage(), boE);
    }
    // Nothing to return but an empty result.
    resultMap = Collections.emptyMap();
  }
  
  /**
   * Callback hook in case of a PUT request.
   *
   * Handling of PUT requests is not allowed for this endpoint.
   *
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws SQLException in case of an SQLException
   * @throws StatusException in case of an expected response with an error status code.
   * @throws ErrorCodeException in case of an unexpected error during the execution.
   */
  @Override
  protected void executePut(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {
    throw methodNotAllowedError();
  }
  
}
