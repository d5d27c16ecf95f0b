package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * The rest interface to start a two step authentication for a SecSign ID.
 */
public class TwoStepAuthPage extends AuthSessionStateHandler
{
  @Override
  protected Set<Integer> getAllowedMethods ()
  {
    return authSessionMethods;
  } // getAllowedMethods

  @Override
  protected void executeGet (AppContext appContext, Connection dbcon) throws ErrorCodeException
  {

    // With no path parameter, no permission check is made and only the login flag is returned.
    if (super.getParamCount () == 0)
    {
      // return login page
      resultMap.put ("login", Boolean.TRUE);
    }
    else if (super.getParamCount () == 1)
    {
      // The permission check runs before the ID is parsed, so a caller without permission gets 403
      // even for a non-numeric ID.
      if (!accessChecker.isPermitted ("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState", (ProviderSupplier) appContext, dbcon))
      {
        throw new ErrorCodeException ("User '" + accessChecker.getUserName() + "' is not allowed to check state of a two step authentication for a SecSign ID.", 403);
      }

      // get data according to authenticationState from properties
      resultMap = super
              .queryAuthSessionState (Long.parseLong (super.getParam (0)), accessChecker, appContext, dbcon);

      // Only state 3 adds "extpersonid" and "sendredirect". Any other state returns the queried
      // map as it is.
      if (authState == 3)
      {
        // if authentication was successful, determine a extperson ID for the user which is
        // authenticated
        String secSignIdUserName = (String) resultMap.get ("secsignidusername");
        String extPersonId = fetchExtPersonId (secSignIdUserName, appContext, dbcon);
        resultMap.put ("extpersonid", extPersonId);
        try
        {
          String sendRedirectUrl = buildRedirectUrl (
                  loadSecSignId (secSignIdUserName, appContext, dbcon),
                  true,
                  appContext,
                  dbcon);
          resultMap.put ("sendredirect", sendRedirectUrl);
        }
        catch (SQLException | StatusException e)
        {
          // authState is always 3 here, so the message always names that state.
          throw new ErrorCodeException (
                  "Cannot get redirect url as the authentication session has state " + authState,
                  500,
                  e);
        }
      }
    }
    else
    {
      throw wrongParameterCountError ();
    }
  } // executeGet

  @Override
  protected void executePost (AppContext appContext, Connection dbcon)
          throws SQLException, StatusException,
                 ErrorCodeException
  {
    // POST only works with redirect disabled. With redirect enabled it is rejected as a wrong
    // parameter count.
    if (!super.isRedirectEnabled ())
    {
      // no additional parameter is needed for starting the two step auth

      // is current user allowed to start auth session
      if (!accessChecker.isPermitted ("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth", (ProviderSupplier) appContext,
                                dbcon))
      {
        throw new ErrorCodeException ("User '" + accessChecker.getUserName() + "' is not allowed to start two step authentication for a SecSign ID.", 403);
      }

      // get secsignid
      String secSignId = getParameter (new String[]{"secsignid"});
      Logger.logInfo ("Start two step authentication for SecSign ID '" + secSignId + "'.");

      // UserName & Password auth
      resultMap = createHandler (SimpleLoginService.class, this).verifyPassword (true, appContext,
              dbcon);

      // The cast unboxes, so a login result without a "pwdcorrect" entry throws
      // NullPointerException. A wrong password returns normally, with the login result map as the
      // response.
      if (!(boolean) resultMap.get ("pwdcorrect"))
      {
        Logger.logWarning (getBasePath() + " ends with alerted wrong password for '" + secSignId + "'.");
        return;
      }

      // check for onboarding state of user
      String onboardingState = (String) resultMap.get ("status");
      Boolean hasDevice = (Boolean) resultMap.get ("hasdevice");

      Logger.logVerbose (
              "Check onboarding state (status=" + onboardingState + " hasdevice=" +
              resultMap.get ("hasdevice") + " resetpwd=" + resultMap.get ("resetpwd")
              + ") to decide if an authentcation session shall be started.");
      // A missing or false "hasdevice" counts as not onboarded. This flag and the session start
      // below can both apply when the state is ONBOARDING_FINISHED but no device is recorded.
      if ("ONBOARDING_PENDING".equals (onboardingState) || hasDevice == null ||
          hasDevice == false)
      {
        // set a variable indicating, that onboarding shall be done first before start an
        // authentication session
        resultMap.put ("callonboarding", Boolean.TRUE);
      }

      // if onboarding is completed -> start a new authentication session
      if ("ONBOARDING_FINISHED".equals (onboardingState))
      {
        Map<String, Object> subResultMap = buildAuthParams (getParameter (new String[]{"secsignid"}), appContext, dbcon);
        // Entries from the session start overwrite login result entries that have the same key.
        resultMap.putAll (subResultMap);
      }
    }
    else
    {
      throw wrongParameterCountError ();
    }
  } // executePost

  @Override
  protected void executePut (AppContext appContext, Connection dbcon)
          throws ErrorCodeException
  {
    // Exactly one path parameter, the session ID, which Long.parseLong must accept.
    if (super.getParamCount () == 1)
    {
      // is current user allowed to stop authentication session
      if (!accessChecker.isPermitted ("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth", (ProviderSupplier) appContext,
                                dbcon))
      {
        throw new ErrorCodeException ("User '" + accessChecker.getUserName() + "' is not allowed to cancel two step authentication for a SecSign ID.", 403);
      }

      // cancel the authentication session
      resultMap = super
              .cancelAuthSession (Long.parseLong (super.getParam (0)), accessChecker, appContext, dbcon);
    }
    else
    {
      throw wrongParameterCountError ();
    }
  } // executePut

} // end of class TwoStepAuthPage
