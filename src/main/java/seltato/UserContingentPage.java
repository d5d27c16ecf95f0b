/*
 * Serves the signature contingent endpoint and its HTML pages. executeGet runs side effects first
 * (joining a contingent through an invite code, mailing an invitation), then builds resultMap for
 * the tenant, manager or member view. executePost joins, enters its own contingent, leaves, or
 * toggles the confirm-required flag. PUT is always rejected. getTemplateBuilder reads the marker
 * keys that executeGet left in resultMap to pick and fill a pattern, so it must run after
 * executeGet with the same path parameters. State is shared through the inherited resultMap and
 * accessChecker fields.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * The Signature Contingent interface is used to check the package properties of a user and to join/leave a contingent.
 */
public class UserContingentPage extends RestRequestHandler
{
  /**
   * The method set comes from the inherited allowedMethods field. executePut still throws
   * methodNotAllowedError, so a PUT never gets past that method.
   */
  @Override
  protected Set<Integer> getAllowedMethods ()
  {
    return allowedMethods;
  }
  
  /**
   * Tenant redirect requests return early. Any other request may first join a contingent or send
   * an invitation, and then always rebuilds resultMap for either the manager view or the member
   * view. The response therefore reflects the state after those side effects.
   */
  @Override
  protected void executeGet(AppContext p_appContext, Connection dbcon)
          throws SQLException, StatusException, ErrorCodeException
  {
    // These checks fail fast with NullPointerException before any database access. Every branch
    // below dereferences the session, its SecSign ID and the user id without checking them again.
    Objects.requireNonNull(accessChecker, "Session is null.");
    Objects.requireNonNull(accessChecker.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
    Objects.requireNonNull(accessChecker.getUserId(), "UserId in session is null.");
    Objects.requireNonNull(accessChecker.getUserId().getId(), "UserIdId in session is null.");

    // The three services are fetched once from the registry and shared by the branches below.
    UserContingentDao uscDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
    ContingentAssignService cab = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
    ContingentPackageService cpb = BusinessLogicRegistry.getInstance(ContingentPackageService.class);

    // Special treatment if the signature contingent page is to be shown for a tenant:
    // check if this method was called via redirect with the single path param "tenantuserrestri"
    if (isRedirectEnabled() && getParamCount() == 1 && "tenantuserrestri".equals(getParam(0))) {
      // Only the tenant details are loaded here. The return skips invite code handling, email
      // sending and the manager or member views.
      resultMap = loadTenantDetails(getEffectiveOrgId(), p_appContext, dbcon);
      return;
    } else // default community use case
    {
      // The parameter must be present and its value non-null before the join logic runs.
      if (hasParameter("invitecode")) {
        String invitecode = getParameter(new String[]{"invitecode"});
        if (invitecode != null) {
          /*
          check database for filled invitecode
              ja - ist das orgfeld der tabelle mit dem orgfeld des eingeloggten users gleich?
                  ja - Vormaliges Contingent verlassen.
                        Mitgliedschaft eintragen
                  nein- fehler anzeigen
              nein - fehlermeldung ausgeben
          */
          UserContingent usc = new UserContingent();
          usc.setInvitecode(invitecode);
          // The probe has only the invite code set, so findByExample matches contingents by that
          // code. Exactly one match is needed; zero or several matches are treated as an invalid
          // code.
          List<UserContingent> uscList = uscDao.findByExample(usc, dbcon);
          if (uscList.size() == 1) {
            // The contingent must belong to the same org as the logged-in SecSign ID. Otherwise
            // the mismatch is logged and a 500 is thrown before anything is changed.
            if (uscList.get(0).getOrgId().equals(accessChecker.getSecSignIdBo().getOrgId())) {
              //user leaves former contingent
              UsrCntngntAssign access = new UsrCntngntAssign();
              // The probe carries only the user id, so it finds any existing assignment of this
              // user. The same probe object is then passed to delete to remove that assignment.
              access.setUserIdID(accessChecker.getUserId().getId());
              List<UsrCntngntAssign> testList = cab.findByExample(access, dbcon);
              if (!testList.isEmpty()) {
                Logger.logInfo("The user is already invited to a signature contingent with ID " + testList.get(0).getUserContingentId() + ". Will leave this contingent to join the" +
                        " contingent with ID " + uscList.get(0).getUserContingentId());
                // The delete must report exactly one row. A count of 0, or more than one, aborts
                // before the new assignment is inserted.
                long res = cab.delete(access, dbcon);
                if (res != 1) {
                  throw new ErrorCodeException("Can't leave contingent because the delete count is " + res);
                }
              }

              //user joins new contingent.
              UsrCntngntAssign usca = new UsrCntngntAssign();
              usca.setUserIdID(accessChecker.getUserId().getId());
              usca.setUserContingentId(uscList.get(0).getUserContingentId());
              // Confirmed is the inverse of the contingent's confirm-required flag. For example,
              // confirmRequired true gives confirmed false, and the member view built later in
              // this method then reports invitationpending.
              usca.setConfirmed(!uscList.get(0).getConfirmRequired());
              try {
                cab.insert(usca, dbcon);
              } catch (Exception e) {
                throw new ErrorCodeException("Can't insert user into new contingent", e);
              }
              Logger.logInfo(" User " + accessChecker.getSecSignIdBo().getName() +
                              " has joined the contingent with ID " + uscList.get(0).getUserContingentId() +
                              ". ConfirmIsRequired: " + uscList.get(0).getConfirmRequired());
            } else {
              Logger.logError("UserContingent OrgId " + uscList.get(0).getOrgId() +
                      " does not equal loggedin secsignid OrgId " + accessChecker.getSecSignIdBo().getOrgId());
              throw new ErrorCodeException("OrgId mismatch of contingent and user",
                      500);
            }
          } else {
            throw new ErrorCodeException("Invitation code is invalid.");
          }
        }
      }

      // contingent admin can request invitation email
      if (hasParameter("emailaddresstoinvite")) {
        // Only a user who manages a contingent, found through their SecSign ID, may send
        // invitations; otherwise a 403 is thrown. resultMap is reset here, although the manager or
        // member view below replaces it again.
        UserContingent usc = uscDao.findBySecSignId(accessChecker.getSecSignIdBo(), dbcon);
        resultMap = new HashMap<>();
        if (usc == null) {
          throw new ErrorCodeException("User '" + accessChecker.getUserName()+ "' got no user contingent to manage.", 403);
        } else {
          String emailAddressToInvite = getParameter(new String[]{"emailaddresstoinvite"});

          // This is a minimal check: null or a value without '@' gives 400, and any string
          // containing '@' passes.
          if (emailAddressToInvite == null || !emailAddressToInvite.contains("@")) {
            throw new ErrorCodeException ("Given email is not valid", 400);
          }

          // Send out invitation email
          Logger.logVerbose ("Sending invitation email for user contingent of " + accessChecker.getUserName() + " to " + emailAddressToInvite);

            String invitationUrl;
            try
            {
              // The invite code is URL-encoded as UTF-8 so it survives as a query parameter. The
              // link targets this endpoint's GET with invitecode, which takes the join path above.
              invitationUrl = getServerBaseUrl () + "/rest/v2/UserContingent?invitecode=" +
                              URLEncoder.encode (usc.getInvitecode (), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
              throw new ErrorCodeException ("Can't encode url", 500, e);
            }
            // OTP carries the raw invite code, and both URL tokens carry the same link. SECSIGNID
            // and USER_NAME both receive the manager's SecSign ID name.
            Map<String , String> emailTokens = new HashMap<>();
            emailTokens.put ("OTP", usc.getInvitecode ());
            emailTokens.put ("SECSIGNID", accessChecker.getSecSignIdBo().getName());
            emailTokens.put ("USER_NAME", accessChecker.getSecSignIdBo().getName());
            emailTokens.put ("OTP_RETURN_URL", invitationUrl);
            emailTokens.put ("OTP_LINK", invitationUrl);

            try
            {
              // A false result from send and a CodedAuthException both become a 500. In either
              // case the use record below is not written.
              if (!EmailPatterns.createPattern (61, getLanguage(), getEffectiveOrgId())
                      .addEmailRecipient (emailAddressToInvite).withPlaceholders (emailTokens).send (dbcon))
              {
                throw new ErrorCodeException ("Can't send email", 500);
              }
            }
            catch (CodedAuthException e)
            {
              throw new ErrorCodeException ("Can't send email", 500, e);
            }

            // Log invitation email
            SecSignIdUseBl secSignIdUseBl = BusinessLogicRegistry.getInstance(SecSignIdUseBl.class);
            // The client address may be unavailable; then null is stored as the client address.
            InetAddress addressOfClient =  getClientAddress();
            String addressAsString = addressOfClient != null ? addressOfClient.getHostAddress() : null;
            String nameOfServer = p_appContext.getServerName();

            // The use record ties this invitation to the manager's SecSign ID, with a fixed use
            // type, the request path, and the server name from the app context.
            SecSignIDUse secSignIDUse = new SecSignIDUse();
            secSignIDUse.setSecSignIdId (accessChecker.getSecSignIdBo().getSecSignIdId());
            secSignIDUse.setUseType (19L);
            secSignIDUse.setClientAddress (addressAsString);
            secSignIDUse.setRequestPath("/rest/v2/UserContingent");
            secSignIDUse.setServerName (nameOfServer);

            // A failed insert is reported as a 500, but the email has already been sent at this
            // point.
            try {
              secSignIdUseBl.insert(secSignIDUse, dbcon);
            } catch (Exception e) {
              throw new ErrorCodeException("Could not log the sending of an e-mail in the database",
                      500, e);
            }
          }
        }

        // The manager view needs redirect mode and a first path parameter equal to "Manage",
        // ignoring case. It runs after the invite and email handling above and replaces their
        // resultMap.
        if (isRedirectEnabled() && getParamCount() >= 1 && getParam(0).equalsIgnoreCase("Manage")) {
          UserContingent usc = uscDao.findBySecSignId(accessChecker.getSecSignIdBo(), dbcon);
          resultMap = new HashMap<>();
          if (usc == null) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' got no user contingent to manage.", 403);
          } else {
            resultMap.put("managerusername", accessChecker.getSecSignIdBo().getName());
            resultMap.put("invitecode", usc.getInvitecode());
            // The values are stored as strings because getTemplateBuilder casts them to String
            // when it fills the manage pattern.
            resultMap.put("confirmrequired", usc.getConfirmRequired().toString());
            // The same count is taken twice, with true and then false, and stored as the user
            // count and the unconfirmed user count.
            resultMap.put("numberofusers", String.valueOf(cab.countUsers(usc.getUserContingentId(), true, dbcon)));
            resultMap.put("numberofunconfirmedusers", String.valueOf(cab.countUsers(usc.getUserContingentId(), false, dbcon)));

            String maxPackageText = getTranslatedText("71000566");

            // The package maps become the "packages" list that buildPackageList renders into the
            // manage page.
            List<Map<String, Object>> resultPackageList = cpb.toPackageMaps(
                    usc.getUserContingentId(),
                    maxPackageText,
                    false,
                    dbcon);

            resultMap.put("packages", resultPackageList);
            // The value is "true" exactly when the managed contingent has a tenant id.
            resultMap.put("istenantcontingent", usc.getTenantId() != null ? "true" : "false");
          }
        } else {
          // For the member view, uca is this user's own assignment and admin is the contingent
          // whose tenant id is the effective org. Either one may be null.
          UsrCntngntAssign uca = cab.findAssignByUserId(accessChecker.getUserId().getId(), dbcon);
          UserContingent admin = uscDao.findByTenantId(getEffectiveOrgId(), dbcon);

          resultMap = new HashMap<>();

          // Is tenant org without admin contingent OR is non-tenant org user without contingent assignment
          if ((OrgDao.isTenant(getEffectiveOrgId(), dbcon) && admin == null) ||
              (!OrgDao.isTenant(getEffectiveOrgId(), dbcon) && uca == null))
          {
            resultMap.put("istenantcontingent", OrgDao.isTenant(getEffectiveOrgId(), dbcon) ? "true" : "false");
          }
          else {
            UserContingent usercontingent = null;

            // A tenant contingent takes precedence over any personal assignment. The manager is
            // shown as "Admin", and a details header with user counts is built.
            if (admin != null) {
              usercontingent = admin;
              resultMap.put("managerusername", "Admin");

              // get data for details header
              Map<String, Object> headerValues = new HashMap<>();
              OrgRestrictionDao orgRestrictionDao =
                      BusinessLogicRegistry.getInstance(OrgRestrictionDao.class);
              // getMaxSecSignUsers may return null. The header then shows the translated text in
              // place of a maximum.
              Long currentRestrictions = orgRestrictionDao.getRestriction(
                      getEffectiveOrgId(),
                      dbcon)
                      .getMaxSecSignUsers();
              SignUpInviteDao signUpInviteDao =
                      BusinessLogicRegistry.getInstance(SignUpInviteDao.class);
              long openInvitationsCount = signUpInviteDao.countActiveInvites(getEffectiveOrgId(), dbcon);

              UserIdService2 userIdService2 =
                      BusinessLogicRegistry.getInstance(UserIdService2.class);

              // The header values stay as objects; buildDetailsHeader calls toString on each one,
              // so all three keys must be present.
              headerValues.put("headerusernumber", userIdService2.countUsers(getEffectiveOrgId(), dbcon));
              headerValues.put("headeropeninvitations", openInvitationsCount);
              headerValues.put("headermaxusernumber", currentRestrictions != null ? currentRestrictions :
                      getTranslatedText("71000566"));

              resultMap.put("ucdetailsheader", headerValues);
            } else {
              // Otherwise the assigned contingent is loaded by its id. Its admin user id is
              // resolved to a SecSign ID, which supplies the manager name.
              usercontingent = uscDao.findById(uca.getUserContingentId(),
                      dbcon
              );

              SecSignID usernameSecSignId =
                      BusinessLogicRegistry
                              .getInstance(SecSignIdBL.class)
                              .getByUserIdId(
                                      usercontingent.getAdmin (),
                                      dbcon);

              // The manager's org must match the contingent's org; a mismatch is logged and raised
              // as a 500.
              if (!usercontingent.getOrgId()
                                 .equals(usernameSecSignId.getOrgId()))
              {
                Logger.logError(
                        "UserContingent OrgId " + usercontingent.getOrgId() +
                        " does not equal manager OrgId " + usernameSecSignId.getOrgId());
                throw new ErrorCodeException(
                        "OrgId mismatch of contingent and manager",
                        500
                                            );
              }

              resultMap.put("managerusername", usernameSecSignId.getName());
            }
            // This applies to both branches above: the contingent shown must belong to the
            // logged-in user's org.
            if (!usercontingent.getOrgId()
                               .equals(accessChecker.getSecSignIdBo()
                                                    .getOrgId()))
            {
              Logger.logError(
                      "UserContingent OrgId " + usercontingent.getOrgId() +
                      " does not equal loggedin secsignid OrgId " +
                      accessChecker.getSecSignIdBo()
                                   .getOrgId());
              throw new ErrorCodeException(
                      "OrgId mismatch of contingent and user",
                      500
                                          );
            }

            // The view is pending only for a personal assignment that is not yet confirmed. With a
            // tenant contingent, the short-circuit never reads uca, so the details are shown.
            if (admin == null && !uca.getConfirmed()) {
              resultMap.put("invitationpending", Boolean.TRUE);
            } else {

              // The usercontingent key is the marker that getTemplateBuilder tests.
              // usercontingentid comes from getId, while the packages below are looked up by
              // getUserContingentId.
              resultMap.put("usercontingent", Boolean.TRUE);
              resultMap.put("usercontingentid", usercontingent.getId());


              // get data for details table
              String maxPackageText = getTranslatedText("71000566");

              List<Map<String, Object>> resultPackageList = cpb.toPackageMaps(
                      usercontingent.getUserContingentId(),
                      maxPackageText,
                      false,
                      dbcon);

              resultMap.put("packages", resultPackageList);
              // The value is "true" exactly when the tenant contingent was used.
              resultMap.put("istenantcontingent", admin != null ? "true" : "false");
            }
          }
        }
    }
  }
  
  /**
   * In Manage mode this needs a managed contingent, and only the path Manage/Confirmswitch changes
   * anything. Otherwise the request parameters are checked in the order invitecode,
   * enterowncontingent, leave, and only the first one present is acted on. If none is present, the
   * method does nothing.
   */
  @Override
  protected void executePost (AppContext p_appContext, Connection dbcon)
          throws SQLException, StatusException, ErrorCodeException
  {
    Objects.requireNonNull(accessChecker, "Session is null.");
    Objects.requireNonNull(accessChecker.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
    Objects.requireNonNull(accessChecker.getUserId(), "UserId in session is null.");
    Objects.requireNonNull(accessChecker.getUserId().getId(), "UserIdId in session is null.");


    if (isRedirectEnabled() && super.getParamCount() >= 1 && super.getParam(0).equalsIgnoreCase("Manage"))
    {
      UserContingentDao usDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
      UserContingent usc = usDao.findBySecSignId(
              accessChecker.getSecSignIdBo(),
              dbcon);
      resultMap = new HashMap<> ();
      if(usc == null)
      {
        throw new ErrorCodeException ("User '" + accessChecker.getUserName() + "' got no user contingent to manage.", 403);
      }
      // The toggle needs exactly two path parameters. "Manage" alone only confirms that the user
      // manages a contingent and returns an empty resultMap.
      if (super.getParamCount() == 2 && super.getParam(0).equalsIgnoreCase("Manage") && super.getParam(1).equalsIgnoreCase("Confirmswitch")) {
        usDao.toggleConfirmRequired(accessChecker.getSecSignIdBo(),
                dbcon);
      }

    }
    else
    {
      String invitecode = getParameter(new String[]{"invitecode"});
      // The branches below test these values only for null, not for true.
      Boolean leave = getBoolValue(new String[]{"leave"});
      Boolean enterOwncontingent = getBoolValue(new String[]{"enterowncontingent"});

      // Unlike the GET join, this path inserts the new assignment without first deleting an
      // existing one.
      if (invitecode != null) {
        UserContingent usc = new UserContingent();
        usc.setInvitecode(invitecode);
        List<UserContingent> uscList = BusinessLogicRegistry.getInstance(UserContingentDao.class).findByExample(usc, dbcon);
        if (uscList.size() == 1) {
          if (uscList.get(0).getOrgId().equals(accessChecker.getSecSignIdBo().getOrgId())) {
            ContingentAssignService cab = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
            //user joins new contingent.
            UsrCntngntAssign usca = new UsrCntngntAssign();
            usca.setUserIdID(accessChecker.getUserId().getId());
            usca.setUserContingentId(uscList.get(0).getUserContingentId());
            // The same rule as in GET applies: a contingent that requires confirmation gets an
            // unconfirmed assignment.
            usca.setConfirmed(!uscList.get(0).getConfirmRequired());
            try {
              cab.insert(usca, dbcon);
            } catch (Exception e) {
              throw new ErrorCodeException("Can't insert user into new contingent: " + e.getMessage(), e);
            }
          } else {
            Logger.logError("UserContingent OrgId " + uscList.get(0).getOrgId() +
                    " does not equal loggedin secsignid OrgId " + accessChecker.getSecSignIdBo().getOrgId());
            throw new ErrorCodeException("OrgId mismatch of contingent and user",
                    500);
          }
        } else {
          throw new ErrorCodeException("Invitation code is invalid.", 400);
        }
      } else if (enterOwncontingent != null) {
        UserContingent usc = new UserContingent();
        // The probe matches the contingent this user administers. Exactly one is required, and the
        // resulting assignment is always confirmed, whatever that contingent's confirm-required
        // flag says.
        usc.setAdmin(accessChecker.getUserId().getId());
        List<UserContingent> uscList = BusinessLogicRegistry.getInstance(UserContingentDao.class).findByExample(usc, dbcon);
        if (uscList.size() == 1) {
          if (uscList.get(0).getOrgId().equals(accessChecker.getSecSignIdBo().getOrgId())) {
            ContingentAssignService cab = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
            //user joins own contingent.
            UsrCntngntAssign usca = new UsrCntngntAssign();
            usca.setUserIdID(accessChecker.getUserId().getId());
            usca.setUserContingentId(uscList.get(0).getUserContingentId());
            usca.setConfirmed(true);
            try {
              cab.insert(usca, dbcon);
            } catch (Exception e) {
              throw new ErrorCodeException("Can't insert user into own contingent", e);
            }
          } else {
            Logger.logError("UserContingent OrgId " + uscList.get(0).getOrgId() +
                    " does not equal loggedin secsignid OrgId " + accessChecker.getSecSignIdBo().getOrgId());
            throw new ErrorCodeException("OrgId mismatch of contingent and user",
                    500);
          }
        } else {
          throw new ErrorCodeException("User is not an admin of a contingent", 400);
        }

      } else if (leave != null) {
        ContingentAssignService cab = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
        UsrCntngntAssign access = new UsrCntngntAssign();
        // The probe holds only the user id, so delete targets this user's assignment. A count
        // other than 1 is reported as a 500.
        access.setUserIdID(accessChecker.getUserId().getId());
        try {

          long res = cab.delete(access, dbcon);
          if (res != 1) {
            throw new ErrorCodeException("Can't delete user from contingent because delete count is not 1 but " + res, 500);
          }

        } catch (Exception e) {
          throw new ErrorCodeException("Can't delete user from contingent", 500, e);
        }
      }
    }
  }

  /**
   * PUT is rejected for every request.
   */
  @Override
  protected void executePut(AppContext p_appContext, Connection dbcon)
          throws SQLException, StatusException, ErrorCodeException
  {
    throw methodNotAllowedError ();
  }

  /**
   * The checks run in a fixed order: the Manage path, then the invitationpending key, then the
   * usercontingent key, and finally the not-invited fallback. Each one reads the keys executeGet
   * stored for that view.
   */
  @Override
  public StringBuilder getTemplateBuilder ()
  {
    if (isRedirectEnabled() && super.getParamCount() >= 1 && super.getParam(0).equalsIgnoreCase("Manage"))
    {
      StringBuilder pageSource = loadPattern("pattern/pattern_user_contingent_manage.html");
      // The manage view always sets "packages"; buildPackageList iterates over it directly.
      StringBuilder packageList = buildPackageList((List<Map<String,Object>>) resultMap.get("packages"));

      Map<String, String> fillValues = new HashMap<>();
      fillValues.put("%username%",(String) resultMap.get("managerusername"));
      fillValues.put("%invitecode%",(String) resultMap.get("invitecode"));
      // confirmrequired was already stored as a string; toString simply returns it.
      fillValues.put("%confirmrequired%",resultMap.get("confirmrequired").toString());
      fillValues.put("%numberofusers%",(String) resultMap.get("numberofusers"));
      fillValues.put("%numberofunconfirmedusers%",(String) resultMap.get("numberofunconfirmedusers"));
      fillValues.put("%istenantcontingent%",(String) resultMap.get("istenantcontingent"));
      fillValues.put("%user-contingent-packages%", packageList.toString ());

      StringUtils.fillPlaceholders(pageSource, fillValues, false);

      return pageSource;
    }

    if(resultMap.containsKey("invitationpending"))
    {
      StringBuilder pageSource = loadPattern("pattern/pattern_user_contingent_invitation_pending.html");
      Map<String, String> fillValues = new HashMap<>();
      fillValues.put("%username%", (String) resultMap.get("managerusername"));
      // Only %username% is filled for the pending pattern.
      StringUtils.fillPlaceholders(pageSource, fillValues, true);
      return pageSource;
    }

    if(resultMap.containsKey("usercontingent"))
    {
      StringBuilder pageSource = loadPattern("pattern/pattern_user_contingent_details.html");

      // ucdetailsheader is set only for a tenant contingent. For a personal contingent it is
      // absent, so the header placeholder is filled with an empty string.
      StringBuilder headerSource = buildDetailsHeader(
              (Map<String, Object>) resultMap.get("ucdetailsheader")
      );

      StringBuilder packageList = buildPackageList((List<Map<String,Object>>) resultMap.get("packages"));

      Map<String, String> fillValues = new HashMap<>();
      fillValues.put("%user-contingent-details-header%", headerSource.toString ());
      fillValues.put("%user-contingent-packages%", packageList.toString ());
      // This reads the value stored under usercontingentid in executeGet and converts it to text
      // through a Long cast.
      fillValues.put("%usercontingentid%", ((Long) resultMap.get("usercontingentid")).toString());
      fillValues.put("%username%", (String) resultMap.get("managerusername"));
      fillValues.put("%istenantcontingent%", (String) resultMap.get("istenantcontingent"));

      StringUtils.fillPlaceholders(pageSource, fillValues, false);
      return pageSource;
    }

    // The fallback is reached when executeGet set no marker key, for example when there was no
    // contingent to show.
    StringBuilder pageSource = loadPattern("pattern/pattern_user_contingent_not_invited.html");
    Map<String, String> fillValues = new HashMap<>();
    fillValues.put("%istenantcontingent%", (String) resultMap.get("istenantcontingent"));

    StringUtils.fillPlaceholders(pageSource, fillValues, true);
    return pageSource;
  }

  /**
   * A null map yields an empty builder instead of a header. A non-null map must contain all three
   * header keys, because each value is read with toString.
   */
  @NotNull
  private final StringBuilder buildDetailsHeader(@Nullable Map<String, Object> headerdata)
  {
    if (headerdata != null)
    {
      StringBuilder pageSource =
              loadPattern("pattern/pattern_user_contingent_details_header.html");

      Map<String, String> fillValues = new HashMap<>();
      fillValues.put("%currentusernumber%", headerdata.get("headerusernumber").toString());
      fillValues.put("%currentopensignupinvites%", headerdata.get("headeropeninvitations").toString());
      fillValues.put("%maxusernumber%", headerdata.get("headermaxusernumber").toString());

      StringUtils.fillPlaceholders(pageSource, fillValues, true);
      return pageSource;
    } else {
      return new StringBuilder();
    }
  }

  /**
   * A fresh copy of the package pattern is loaded on each pass, because fillPlaceholders fills the
   * builder it is given. The filled copies are appended in list order, so an empty list yields an
   * empty builder.
   */
  @NotNull
  private final StringBuilder buildPackageList(@NotNull List<Map<String, Object>> packageListMap) {
    StringBuilder packages = new StringBuilder();
    for (Map<String, Object> packageData : packageListMap) {
      StringBuilder pageSource = loadPattern("pattern/pattern_user_contingent_package_details.html");
      Map<String, String> fillValues = new HashMap<>();

      //fill offered package details, if they exists
      fillValues.put("%simpleSig%", (String)packageData.get("simpleSig"));
      fillValues.put("%advancedSig%", (String)packageData.get("advancedSig"));
      fillValues.put("%advancedSeal%", (String)packageData.get("advancedSeal"));
      fillValues.put("%qualifiedSealId%", (String)packageData.get("qualifiedSealId"));
      fillValues.put("%qualifiedSig%", (String)packageData.get("qualifiedSig"));
      fillValues.put("%qualifiedSeal%", (String)packageData.get("qualifiedSeal"));
      fillValues.put("%simpleRmtSig%", (String)packageData.get("simpleRmtSig"));
      fillValues.put("%advancedRmtSig%", (String)packageData.get("advancedRmtSig"));
      fillValues.put("%qualifiedRmtSig%", (String)packageData.get("qualifiedRmtSig"));
      fillValues.put("%qualifiedRmtSeal%", (String)packageData.get("qualifiedRmtSeal"));
      fillValues.put("%identification%", (String)packageData.get("identification"));
      fillValues.put("%sms%", (String)packageData.get("sms"));
      fillValues.put("%name%", (String)packageData.get("name"));
      fillValues.put("%notValidAfter%", (String)packageData.get("notValidAfter"));
      fillValues.put("%notValidBefore%", (String)packageData.get("notValidBefore"));
      fillValues.put("%type%", (String)packageData.get("type"));
      fillValues.put("%deactivated%", (String)packageData.get("deactivated"));

      StringUtils.fillPlaceholders(pageSource, fillValues, true);
      packages.append(pageSource);
    }
    return packages;
  }

  /**
   * Loads the details of the given tenant entry and coverts them to a "details header"
   * that can be used for display.
   * @param p_tenantId The ID of the tenant
   * @param p_appContext The application context
   * @param p_dbconnection Database connection
   * @return The map containing the details header data
   * @throws ErrorCodeException If the given ID is not a tenant
   */
  private Map<String, Object> loadTenantDetails(
          Long p_tenantId,
          AppContext p_appContext,
          Connection p_dbconnection)
          throws ErrorCodeException
  {
    // This uses the cached tenant check, unlike the connection-based OrgDao.isTenant calls in
    // executeGet. A non-tenant id gives a 400.
    boolean isTenant = OrgDao.isTenantCached(p_tenantId);

    if(!isTenant)
      throw new ErrorCodeException("Can only get details on a tenant", 400);

    // ###########################################################################################
    // ##
    // ## GET THE ADMIN'S TENANT USER CONTINGENT DATA
    // ##
    // ###########################################################################################

    Map<String, Object> headerdata = null;
    // The details come from the PKI system held by the session registry rather than from the DAOs
    // used elsewhere in this class.
    ExternalPkiSystem pkiSystem = SecPkiSessionRegistry.getInstance().getPkiSystem(); // what pki system is used

    headerdata = pkiSystem.getTenantDetails(
            p_tenantId,
            getTranslatedText("71000566")
    );

    // The returned map becomes the whole resultMap of the tenant branch in executeGet.
    return headerdata;
  }

} // end of class UserContingentPage
