package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * This class models the SMTP Inbox Configuration of the organization.
 *
 */
public class SmtpInboxConfigResource extends RestRequestHandler {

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
   * Processes the GET Method for SMTP Inbox configuration data.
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

    Logger.logFine("Received GET for SmtpInboxConfiguration");
    // Only the bare endpoint is accepted; any path parameter is an error.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    // The permission is checked before the settings are loaded.
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
              + "' is not allowed to get smtp inbox configuration details.", 403);
    }
    try {
      InboxSettings inboxConfig = SecPkiSessionRegistry.getInstance().getInboxService().loadInboxConfig(getOrgId());
      resultMap = TransferObject.toMap(inboxConfig);
    } catch (DaoException daoE) {
      throw createInternalError("Could not get smtp inbox config", daoE);
    }
  }

  /**
   * Processes the POST method for Inbox configuration data.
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
    Logger.logFine("Received POST for SmtpInboxConfiguration");
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    
    if (!userSession.isAllowed("welroren.secsignid.rest.v1.SmtpInboxConfiguration.updateSmtpInboxConfiguration", (RequestContext) appContext, conn)) {
      throw new ErrorCodeException("User '" + userSession.getUserName()
        + "' is not allowed to update the smtp inbox configuration.", 403);
    }
    
    // Map the request body onto the inbox settings.
    InboxSettings inboxConfig = TransferObject.fromMap(getBodyMap(), new InboxSettings());
    try {
      InboxService service = SecPkiSessionRegistry.getInstance().getInboxService();
      service.saveInboxConfig(inboxConfig, getOrgId());
    } catch (AnnotationFieldException | DaoException e) {
      throw createInternalError("Could not update smtp inbox config", e);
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
