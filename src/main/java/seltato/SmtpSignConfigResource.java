package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * REST endpoint for the organization's SMTP signing and encryption settings. GET and POST work
 * only on the bare endpoint, and PUT is rejected.
 */
public class SmtpSignConfigResource extends RestRequestHandler {

  /**
   * Returns the permitted HTTP methods for this endpoint.
   * 
   * @return the set of permitted methods.
   */
  @Override
  protected Set<Integer> getAllowedMethods() {
    return getPostMethods;
  }

  /**
   * Get the SMTP signer configuration.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of a DB exception
   * @throws StatusException in case of an exception on REST layer
   * @throws ErrorCodeException in case of unexpected failure
   */
  @Override
  protected void executeGet(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {
    
    Logger.logFine("Received GET for SmtpSignConfiguration");
    
    // Only the bare endpoint is accepted; any path parameter is an error.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
        + "' is not allowed to get smtp sign configuration details.", 403);
    }

    try {
      SmtpConfigService smtpConfigService = SecPkiSessionRegistry.getInstance().getSmtpConfigService();
      SmtpSignConfigTO signConfig = smtpConfigService.loadSignConfig(getOrgId());
      resultMap = TransferObject.toMap(signConfig);
      
    } catch (DaoException | BoException e) {
      throw createInternalError("Could not get configuration", e);
    }
  }

  /**
   * Persist a new signer configuration and return the stored one.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of a DB exception
   * @throws StatusException in case of an exception on REST layer
   * @throws ErrorCodeException in case of unexpected failure
   */
  @Override
  protected void executePost(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {
    Logger.logFine("Received POST for SmtpSignConfiguration");
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpSignConfiguration.updateSmtpSignConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
              + "' is not allowed to update the smtp sign configuration.", 403);
    }
    
    // The body is read once. Top-level fields are mapped directly, and the two condition arrays
    // are converted separately below.
    JsonObject json = getRequest().getJsonBody();
    SmtpSignConfigTO newConfig = TransferObject.fromMap(json.getMap(), new SmtpSignConfigTO());
    
    try {
      // Each "signconditions" item becomes a sign rule and each "encryptionconditions" item an
      // encryption mapping, keeping their order.
      newConfig.setRules(json.getArray("signconditions").getItems().stream()
              .map(m -> TransferObject.fromMap(m, new EmailSignTO()))
              .collect(Collectors.toList()));
      newConfig.setMappings(json.getArray("encryptionconditions").getItems().stream()
              .map(m -> TransferObject.fromMap(m, new EmailEncrTO()))
              .collect(Collectors.toList()));

    } catch (JsonTypeException e) {
      // A malformed condition list is rejected before anything is saved.
      throw new StatusException("Could not parse condition list: " + e);
    }
    // now we have a complete set
    try {
      // persist configuration
      SmtpConfigService smtpConfigService = SecPkiSessionRegistry.getInstance().getSmtpConfigService();
      // The saving user's id is passed along with the organization.
      smtpConfigService.saveSignConfig(newConfig, getOrgId(), getSessionUserId());
    } catch (DaoException | BoException e) {
      throw createInternalError("Could not update smtp sign config", e);
    }
    // re-read configuration
    try {
      SmtpConfigService smtpConfigService = SecPkiSessionRegistry.getInstance().getSmtpConfigService();
      // Re-read so the response shows what was stored, not the request as sent.
      newConfig = smtpConfigService.loadSignConfig(getOrgId());
      resultMap = TransferObject.toMap(newConfig);
    } catch (DaoException | BoException e) {
      throw createInternalError("Could not update configuration", e);
    }
  }

  /**
   * Handle a PUT request. This method is not allowed in the
   * configuration end point.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of a DB exception
   * @throws StatusException in case of an exception on REST layer
   * @throws ErrorCodeException in case of unexpected failure
   */
  @Override
  protected void executePut(AppContext appContext, Connection conn)
          throws SQLException, StatusException, ErrorCodeException {
    throw methodNotAllowedError();
  }
}
