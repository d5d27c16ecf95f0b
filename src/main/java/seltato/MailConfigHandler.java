/*
 * Loads and saves the mail server settings of the session's organization through the SMTP config
 * service held by the session registry, and rejects PUT. Each of GET and POST first checks its own
 * credential and refuses the request up front when redirect is enabled. GET turns the loaded
 * GeneralSettings into the response map. POST fills a new GeneralSettings from the posted map,
 * saves it and answers with an empty map.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Handler for loading (GET) and saving (POST) the mail server configuration of the session's organization.
 */
public class MailConfigHandler extends RestRequestHandler
{
   /** {@inheritDoc} */
   @Override
   protected Set<Integer> getAllowedMethods()
   {
      return defaultAllowedMethods;
   }

   /** {@inheritDoc} */
   @Override
   protected void executeGet(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      Logger.logFine("Received GET for MailAdminCOnfiguration");
      // When redirect is enabled the request stops here with the parameter-count error, before
      // credentials are checked or the service is used.
      if (isRedirectEnabled())
         throw wrongParameterCountError();
      
      if (!session.verifyCredentials("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", current, aConn))
      {
         throw new ErrorCodeException(
            "User '" + session.getUserName() + "' is not allowed to get mail server configuration details.", 403);
      }
 
      SmtpConfigService mailConfigService = SecPkiSessionRegistry.getInstance().getMailConfigService();
      // The organization comes from the session, not from a request parameter.
      GeneralSettings result = mailConfigService.loadMailConfig(getSessionOrgId());
      resultMap = TransferObject.toMap(result);
   }
  
   /** {@inheritDoc} */
   @Override
   protected void executePost(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      Logger.logFine("Received POST for MailAdminConfiguration");
      if (isRedirectEnabled())
         throw wrongParameterCountError();
      
      if (!session.verifyCredentials("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", current, aConn))
      {
         throw new ErrorCodeException(
            "User '" + session.getUserName() + "' is not allowed to update the mail server configuration.", 403);
      }
      
      Map<String, Object> postedMap = getPostedMap();
      GeneralSettings generalSettings = new GeneralSettings();
      // The object returned by fromMap is the one saved, so only the fields present in the posted
      // map are set; the rest keep their defaults.
      generalSettings = TransferObject.fromMap(postedMap, generalSettings);

      try
      {
         SmtpConfigService mailConfigService = SecPkiSessionRegistry.getInstance().getMailConfigService();
         mailConfigService.saveMailConfig(generalSettings, getSessionOrgId());
      }
      catch (BoException e)
      {
         // A BoException from the save becomes an internal error, and resultMap is left unset in
         // that case.
         throw createInternalError("Could not update MailAdminConfig", e);
      }
      // An empty map marks success with no payload.
      resultMap = Collections.emptyMap();
   }
  
   /** {@inheritDoc} */
   @Override
   protected void executePut(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      throw methodNotAllowedError();
   }
   
}
