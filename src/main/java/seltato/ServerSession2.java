/*
 * Session type whose release step links the logged-in user to workflow signers and then starts the
 * post-login background work. When the signature portal option is on and the session has both a
 * login name and a user id object, releaseConnection turns external workflow step signers that
 * match the lowercased login name into internal signers bound to the user's id. It then does the
 * same for the other step signer table, first by that name and then by the profile's e-mail
 * address. Unless one of these steps throws, it then starts a DashboardLoginThread for this
 * session. Separately, store and load share resultCache to keep transfer objects keyed by
 * ResultKey.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class ServerSession2
       extends AbstractServerSession
       implements ResultStore
{

  /**
   * All arguments go to the superclass unchanged; the handle is the random id
   * SessionServer.createSession generates.
   */
  public ServerSession2(String handle, String username, InetAddress address, String userAgent, Long orgId)
  {
    super(handle, username, address, userAgent, orgId);
  }

  @Override
  public int getType()
  {
    // SessionServer.createSession builds this class for any type code its switch does not list, so
    // code 1 and unknown codes both end up here.
    return 1;
  }

  @Override
  protected String getSessionName()
  {
    return "secsign-server-session-id";
  }

  /**
   * The signer updates run on the caller's connection before the thread starts. An SQL, BO or
   * status error is wrapped into an ErrorCodeException with code 500, and that exception skips the
   * thread start at the end.
   */
  @Override
  protected void releaseConnection(Connection connection) throws ErrorCodeException
  {
    AppContext context = AppContext.getInstance();

    if (context.getOptions()
       .isSignaturePortalEnabled())
    {
      String loginName = getLoginName();

      if (!StringUtils.isEmpty(loginName) && (getUserIdObject() != null))
      {
        try
        {
          WorkflStepSigner workflStepSignerA = new WorkflStepSigner();

          // Make sure to change the external username from upper case to lower case, if required:
          String lowerCaseExternalUserName = loginName.toLowerCase();

          workflStepSignerA.setExtUserName(lowerCaseExternalUserName);

          StepSignerDao wflStepSignerDao = new StepSignerDao(context, null);

          // The number of rows found here is the number the update below is expected to change.
          List<WorkflStepSigner> extUserStepSignerList = wflStepSignerDao.findMatching(workflStepSignerA, connection);

          if (!extUserStepSignerList.isEmpty())
          {
            // Found a signer, set IsExtern to false and set the userIdId:
            Logger.logVerbose(
                  "Found " + extUserStepSignerList.size() + " signature portal workflow step signer for the external/remote username '" + loginName + "'");

            // B carries the new values: the user's id, extern set to false, and the external name,
            // group and group id marked to be written as null. C selects the rows by the
            // lowercased external name.
            WorkflStepSigner workflStepSignerB = new WorkflStepSigner();
            workflStepSignerB.setUserIdId(getUserIdObject().getId());
            workflStepSignerB.setIsExtern(false);
            workflStepSignerB.markNullAttributes("extUserName", "extUserGroup", "userGroupId");

            WorkflStepSigner workflStepSignerC = new WorkflStepSigner();
            workflStepSignerC.setExtUserName(lowerCaseExternalUserName);

            long updateCount = wflStepSignerDao.update(workflStepSignerB, workflStepSignerC, connection);

            // If 3 rows were found but only 2 were updated, the mismatch is raised as error 500
            // instead of being logged as success.
            if (updateCount != extUserStepSignerList.size())
            {
              throw new ErrorCodeException(
                    "Found " + extUserStepSignerList.size() + " signature portal workflow step signer for the external/remote username '" + loginName +
                    "' but updated " + updateCount + "!", 500);
            }
            else
            {
              Logger.logVerbose(
                    "Updated " + updateCount + " signature portal workflow step signer for the external/remote username '" + loginName +
                    "' and set useridid '" + getUserIdObject() + "'");

            }

          }

          if (StringUtils.isNotEmpty(lowerCaseExternalUserName))
          {
            updateStepSigners(lowerCaseExternalUserName, connection);
          }

          // The profile's e-mail address is tried as a second external name, so signers addressed
          // by e-mail are converted as well.
          IdProfile idProfile = new IdProfileDao(context, null).getByUserIdId(getUserIdObject().getId(), connection);

          // Update by e-mail address
          if (StringUtils.isNotEmpty(idProfile.getEmailAddress()))
          {
            updateStepSigners(idProfile.getEmailAddress(), connection);
          }

        }
        catch (SQLException | BoException | StatusException ex)
        {
          throw new ErrorCodeException("Error when updating the external/remote signature portal workflow step signer: " + ex.getMessage(), 500, ex);
        }

      }
    }
    DashboardLoginThread dashboardLoginThread = new DashboardLoginThread(getUserIdObject(), getOrgId(), this, context.getAccountService());
    dashboardLoginThread.start();
  }

  /**
   * An empty name logs a warning and returns without querying anything. Otherwise each matching
   * step signer is updated by its own id with the same field changes as the workflow signers
   * above. Unlike that path, this one has no found-versus-updated count check.
   */
  private final void updateStepSigners (@NotNull String loginName, Connection connection) throws SQLException, BoException, StatusException
  {
    if (StringUtils.isEmpty(loginName))
    {
      Logger.logWarning("External user name is empty or null, skipping update of StepSigners.");
      return;
    }

    WflPfStepSignerDao2 pfStepSignerDao = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);

    WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
    wflPfStepSigner.setExtUserName(loginName);

    for (WflPfStepSigner pfStepSigner : pfStepSignerDao.findMatching(wflPfStepSigner, connection))
    {
      Logger.logVerbose("Found StepSigner for the ExtUserName '" + loginName + "' with ID '" + pfStepSigner.getId() + "'.");

      WflPfStepSigner stepSigner = new WflPfStepSigner();
      stepSigner.setUserIdId(getUserIdObject().getId());
      stepSigner.setIsExtern(false);
      stepSigner.markNullAttributes("extUserName", "extUserGroup", "userGroupId");

      pfStepSignerDao.updateSigner(stepSigner, pfStepSigner.getId(), connection);

      Logger.logVerbose("Updated StepSigner with ID '" + pfStepSigner.getId() + "' and set UserIDID to '" + getUserIdObject().getId() + "'.");
    }
  }

  @Override
  public void store(ResultKey key, AbstractTransferObject bean)
  {
    // store and load work on the same resultCache, so load(key) yields what store put there under
    // that key, as far as the cache keeps it.
    resultCache.put(key, bean);
  }

  @Override
  public AbstractTransferObject load(ResultKey key)
  {
    return resultCache.get(key);
  }
}
