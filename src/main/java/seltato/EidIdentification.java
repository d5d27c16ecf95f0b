/*
 * Runs the eID identification of a workflow step's signer for one of two purposes, access
 * protection or signature approval. handlePost checks the request, finds the step's access type
 * and builds the attributes to request. It then starts an eID server session and redirects the
 * browser to it; for the one-click type with an external session, it may send the user through
 * sign-up first. handleGet handles the return: it loads the eID server session named by the
 * eidSessionId parameter and compares the names read with the signer's names. It then either
 * confirms and stores the attributes or informs the managers of a mismatch, and redirects back to
 * the portal with an eidError code. The eidreferrerpublic flag that handlePost sets on an external
 * session decides where handleGet sends an access result.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class EidIdentification extends BaseWorkflowProtocolResource {

  @Override
  protected void handleGet(AppContext appContext, Connection conn) throws ErrorCodeException {
    Long portfolioId;
    Long workflowStepId;
    String userLabel; // For log
    boolean isPermalink = false;
    // An external session is bound to one portfolio and step, so the ids come from the session and
    // the label is the signer's email. Logged-in users name the portfolio and step in request
    // parameters instead.
    if(session instanceof PortalExternalSession2) {
      PortalExternalSession2 externalwssession = (PortalExternalSession2) session;
      portfolioId = externalwssession.getPortfolioId();
      workflowStepId = externalwssession.getWorkflowStepId();
      userLabel = externalwssession.getSignerEmail();

      if(session.getType() == 24) {
        // This is a permalink, so don't do name check.
        isPermalink = true;
      }

    }
    else {
      portfolioId = getLongParam("Portfolio");
      workflowStepId = getLongParam("WorkflowStep");
      userLabel = session.getIdentifier();
    }

    WorkflPortfolio portfolio;
    WorkflPfStep workflowStep;
    WorkflStepSigner signer;
    // All three lookups share one catch, so a failure in any of them ends the request with HTTP
    // 500 and the cause's message.
    try {
      portfolio = getPortfolio(portfolioId, appContext, conn);
      workflowStep = getPortfolioStep(workflowStepId, appContext, conn);
      signer = getStepSigner(portfolio, workflowStep, false, appContext, conn);
    }
    catch(SQLException | StatusException ex) {
      throw new ErrorCodeException("Can't get portfolio, workflstep and signer: " + ex.getMessage(),
          HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
    }

    String firstName = signer.getFirstName();
    String lastName = signer.getLastName();

    String eidSessionId = getParameter("eidSessionId");
    // The eID session is looked up within the effective organisation, so an id from another
    // organisation does not resolve here.
    AbstractServerSession serverSession = AppContext.getInstance().getSessionManager()
        .findSession(eidSessionId, getEffectiveOrgId());

    // Any other session type ends the request with HTTP 500 before any state is read.
    if(!(serverSession instanceof EidServerSession)) {
      throw new ErrorCodeException("eID Server Session is of wrong type: " + serverSession.getClass(),
          HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
    EidServerSession eidServerSession = (EidServerSession) serverSession;

    EidSessionState state = eidServerSession.getState();

    // The purpose is the single path parameter. Here it only chooses log text, so any value other
    // than WorkflowStepAccess is logged as Signing Approval. Only the confirmation step below
    // rejects unknown values.
    String purpose = getParam(0);
    String purposeText;
    if(purpose.equalsIgnoreCase("WorkflowStepAccess")) {
      purposeText = "Access Protection";
    }
    else {
      purposeText = "Signing Approval";
    }
    String userType;
    if(session instanceof PortalExternalSession2) {
      userType = "External User";
    }
    else {
      userType = "SecSign ID";
    }

    String extraInfo;
    if(isPermalink) {
      extraInfo = "This is a permalink, so no name is expected.";
    }
    else {
      extraInfo = "The expected name is \"" + firstName + " " + lastName + "\".";
    }

    Logger.logVerbose("The eID identification Flow has returned for " + purposeText + " of Portfolio ID "
        + portfolioId + " and WorkflowStep ID " + workflowStepId + " with Portfolio name \""
        + portfolio.getName() + "\" for the " + userType + " " + userLabel + ". " + extraInfo);

    // On success errorString stays empty, so the redirect query carries no eidError at all.
    String errorString = "";
    if(state == EidSessionState.SUCCESSFUL) {
      EidAttributes eidAttributes = eidServerSession.getIdentityAttributes();

      // The comparison flags are read from the organisation's workflow configuration on every
      // return, so a change applies to the next identification.
      WorkflowConf signConf = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConf(
          getEffectiveOrgId());

      boolean compareFirstName = signConf.isEidCompareFirstName();
      boolean compareLastName = signConf.isEidCompareLastName();
      boolean umlautNorm = signConf.isEidUmlautNormalization();

      // For a permalink the name check is skipped entirely, so any successfully read identity is
      // accepted.
      if(!isPermalink
          && !checkEidNames(eidAttributes, firstName, lastName, compareFirstName, compareLastName,
          umlautNorm)) {
        // eID names do not match the expectation!
        errorString = "eidError=eidnamesdontmatch";

        // Inform the document portfolio starter
        Map<String, String> variableDataMap = new HashMap<>();
        // The mail gets both the names read from the eID and the names the starter entered, so
        // managers can compare them.
        variableDataMap.put("EID_FIRSTNAME", eidAttributes.getGivenNames());
        variableDataMap.put("EID_LASTNAME", eidAttributes.getFamilyNames());
        variableDataMap.put("USER_NAME", userLabel);
        variableDataMap.put("WORKLOW_SIGNER_FIRSTNAME", firstName);
        variableDataMap.put("WORKLOW_SIGNER_LASTNAME", lastName);
        // A mail failure throws, so no redirect is set for this request even though the mismatch
        // was already detected.
        try {
          SecPkiSessionRegistry.getInstance().getWorkflowMailService().informManagersAboutEidMismatch(portfolio,
              variableDataMap);
        }
        catch(SQLException | StatusException ex) {
          throw new ErrorCodeException("Can't send email to workflow starter about a mismatch in the eID names: "
              + ex.getMessage(), ex);
        }
      }
      else {
        if(isPermalink) {
          Logger.logVerbose("The data in the eID document was successfully read for the "
              + purposeText + " of the permalink step.");
        }
        else {
          Logger.logVerbose("The data in the eID document matches the expected data for the "
              + purposeText);
        }

        // Access is confirmed before the attributes are stored, and each purpose writes its own
        // attribute set. An unknown purpose only reaches this throw when the eID session
        // succeeded.
        if(purpose.equalsIgnoreCase("WorkflowStepAccess")) {
          getSignatureService().confirmEidAccess(portfolio, workflowStep);
          getSignatureService().storeEidAccessAttributes(eidAttributes, portfolioId, workflowStepId);
        }
        else if(purpose.equalsIgnoreCase("SignatureApproval")) {
          getSignatureService().confirmEidApproval(portfolio, workflowStep);
          getSignatureService().storeEidApprovalAttributes(eidAttributes, portfolioId, workflowStepId);
        }
        else {
          throw new ErrorCodeException("Unknown eID purpose " + purpose);
        }
      }
    }
    else {
      // Any state other than SUCCESSFUL, including unfinished ones, is reported as a failed
      // process.
      Logger.logError("eID process state is not successful but " + state);
      errorString = "eidError=eidprocessfailed";
    }

    if (session instanceof PortalExternalSession2) {
      PortalExternalSession2 externalSession = (PortalExternalSession2) session;
      if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
        // The flag is set in handlePost only when the start request came through a SignaturePublic
        // URI. Without it, the access result returns to the download page.
        if(!externalSession.isFlagSet("eidreferrerpublic")) {
          resultMap.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureDownload/" + externalSession.getSecret() + "?" + errorString);
        }
        else {
          resultMap.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/EidAccess/ExternSecret/" + externalSession.getSecret() + "?" + errorString);
        }
      } else if (purpose.equalsIgnoreCase("SignatureApproval")) {
        resultMap.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/Sign/ExternSecret/" + externalSession.getSecret() + "?" + errorString);
      }
    } else {
      // For internal users the ids go back as query parameters. For example, pid 12 and sid 34 on
      // success give "SignatureEditor?pid=12&sid=34&", and on failure they end with
      // "&eidError=eidprocessfailed".
      resultMap.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureEditor?" + "pid=" + portfolioId +
          "&" + "sid=" + workflowStepId + "&" + errorString);
    }
  }

  /**
   * Check if the name read from the eID matches the expected signer name.
   * @param eidAttributes the attributes read from the eID.
   * @param firstName the expected signer first name.
   * @param lastName the expected signer last name.
   * @param compareFirstName match the first name part by part instead of exactly
   * @param compareLastName match the last name part by part instead of exactly
   * @param umlautNorm treat ue and ü (and similar spellings) as equal?
   * @return true if the first and last names match.
   */
  private static boolean checkEidNames(EidAttributes eidAttributes, String firstName,
                                       String lastName, boolean compareFirstName,
                                       boolean compareLastName, boolean umlautNorm) {

    // The eID returns given and family names as single strings, which namesMatch compares with the
    // signer's names one field at a time.
    String eidFirstName = eidAttributes.getGivenNames();
    String eidLastName = eidAttributes.getFamilyNames();

    // Safety
    Objects.requireNonNull(eidFirstName, "Can't check the eID response because " +
        "EidResponseAttributes.givenNames is null.");
    Objects.requireNonNull(eidLastName, "Can't check the eID response because " +
        "EidResponseAttributes.familyNames is null.");
    // requireNonNull throws a NullPointerException with this message, and handleGet does not catch
    // it.
    Objects.requireNonNull(firstName, "Can't check the eID response because SignerFirstName is null.");
    Objects.requireNonNull(lastName, "Can't check the eID response because SignerLastName is null.");

    // The first name is checked first, so when it fails the last name is never compared. Only the
    // verbose log carries the actual names, while the warning stays generic.
    if(!namesMatch(firstName, eidFirstName, umlautNorm, compareFirstName)) {
      Logger.logVerbose("The firstName from the eID document (" + eidFirstName
          + ") doesn't match the expected firstName (" + firstName + ")");
      Logger.logWarning("The firstname from the eID document doesn't match the expected " +
          "firstname entered by the workflow starter.");
      return false;
    }
    if(!namesMatch(lastName, eidLastName, umlautNorm, compareLastName)) {
      Logger.logVerbose("The lastName from the eID document (" + eidLastName
          + ") doesn't match the expected lastName (" + lastName + ")");
      Logger.logWarning("The lastname from the eID document doesn't match the expected " +
          "lastname entered by the workflow starter.");
      return false;
    }
    Logger.logVerbose("The expected name (" + firstName + " " + lastName
        + ") matches the eID name (" + eidFirstName + " " + eidLastName + ")");

    return true;
  }

  /**
   * compareNames selects a part-wise match and umlautNorm selects the spelling normalisation; the
   * two combine into four paths. Whitespace is normalised only in expectedName, and eidName is
   * used as read.
   */
  public static boolean namesMatch(String expectedName, String eidName, boolean umlautNorm, boolean compareNames){
    if(compareNames){
      String[] splitExpected;
      String[] splitEid;

      if(umlautNorm) {
        expectedName = normalizeSpaces(expectedName);
        expectedName = normalizeName(expectedName);
        eidName = normalizeName(eidName);

        // Split names for special case for single or multiple names and double names (for example "Thomas Wolfgang" instead of "Thomas-Wolfgang").
        splitExpected = expectedName.split(" |-");
        splitEid = eidName.split(" |-");
      }
      else {
        expectedName = normalizeSpaces(expectedName);
        splitExpected = expectedName.toLowerCase().split(" |-");
        splitEid = eidName.toLowerCase().split(" |-");
      }

      // Every expected part must occur among the eID parts, while extra eID parts and their order
      // do not matter. For example, expected "Thomas-Wolfgang" gives [thomas, wolfgang], which is
      // contained in an eID name "Thomas Wolfgang Peter", so the result is true.
      for(String expectedPart : splitExpected){
        if(!StringUtils.containsString(splitEid, expectedPart, false)){
          Logger.logVerbose("One of the expected names ('" + expectedPart
              + "') is not in the names read from the eID ('"
              + StringUtils.join(splitEid, ",") + "')");
          return false;
        }
      }
      // Everything is contained.
      return true;
    }
    else {
      // In the exact path with normalisation, both sides are lowercased inside normalizeName, so
      // plain equals is enough.
      if(umlautNorm) {
        expectedName = normalizeSpaces(expectedName);
        expectedName = normalizeName(expectedName);
        eidName = normalizeName(eidName);
        return expectedName.equals(eidName);
      }
      else {
        expectedName = normalizeSpaces(expectedName);
        // Without normalisation only case is ignored, so "Müller" and "Mueller" do not match here.
        return expectedName.equalsIgnoreCase(eidName);
      }
    }
  }

  /**
   * Trims a name and collapses each run of whitespace into a single space.
   * @param string The name to be normalized.
   * @return  Normalized name
   */
  private static String normalizeSpaces(String string){
    // For example, "  Anna \t Maria " becomes "Anna Maria".
    return string.trim().replaceAll("\\s+", " ");
  }

  /**
   * Converts a name to a lowercase string that can be properly compared. Replaces ä<->ae, ö<->oe, ü<->ue and ß<->ss,
   * removes diacritical marks and collapses repeated characters.
   * @param name The name to be normalized.
   * @return  Normalized name
   */
  private static String normalizeName(String name){
    // Lowercasing first lets the replacements below also catch capital umlauts such as Ä.
    String lowerCase = name.toLowerCase();
    lowerCase = lowerCase.replaceAll("ä", "ae");
    lowerCase = lowerCase.replaceAll("ö", "oe");
    lowerCase = lowerCase.replaceAll("ü", "ue");
    lowerCase = lowerCase.replaceAll("ß", "ss");
    // Umlauts and ß are replaced before decomposition because NFD would otherwise split ü into u
    // plus a mark, which is then stripped to plain "u" rather than "ue". Other accents are then
    // removed, for example "é" becomes "e".
    String decomposed = Normalizer.normalize(lowerCase, Normalizer.Form.NFD);
    Pattern pattern = Pattern.compile("\\p{M}");
    name = pattern.matcher(decomposed).replaceAll("");
    // Simplify: Erika = Erikka and Christian = Christiann
    name = name.replaceAll("(.)\\1+", "$1");
    return name;
  }

  /**
   * Starts the eID identification for the workflow step and redirects to the eID flow.
   */
  @Override
  protected void handlePost(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // The one path parameter is the purpose, which getParam(0) reads below.
    if(!hasExpectedParamCount()) {
      throw wrongParameterCountError();
    }

    Long portfolioId;
    Long workflowStepId;
    String userLabel;
    if(session instanceof PortalExternalSession2) {
      PortalExternalSession2 externalwssession = (PortalExternalSession2) session;

      // Check the secret sent with the request against the secret of the session.
      String secretFromRestCall = getParameter("secret");
      // A missing secret and a different secret both end with HTTP 400 before any portfolio data
      // is loaded.
      if(secretFromRestCall == null) {
        throw new ErrorCodeException("The secret of the external signature portal session must be sent as parameter 'secret'.",
            HttpURLConnection.HTTP_BAD_REQUEST);
      }
      else if(!externalwssession.getSecret().equals(secretFromRestCall)) {
        throw new ErrorCodeException("The secret of the external signature portal session is different than the " +
            "secret from the request.",
            HttpURLConnection.HTTP_BAD_REQUEST);
      }

      portfolioId = externalwssession.getPortfolioId();
      workflowStepId = externalwssession.getWorkflowStepId();
      userLabel = externalwssession.getSignerEmail();

      // The flag stays on the external session, so the later handleGet of the same session can see
      // where the identification started.
      if(getRequest().getRequestUri().contains("SignaturePublic")) {
        // Set a flag, so that the acess must come from the SignaturePublic page and not from
        // the SignatureDownload page.
        externalwssession.setFlag("eidreferrerpublic", Boolean.TRUE);
      }
    }
    else {
      portfolioId = getLongParam("Portfolio");
      workflowStepId = getLongParam("WorkflowStep");
      userLabel = session.getIdentifier();
    }

    String purpose = getParam(0);

    // Unlike handleGet, lookup failures here propagate as the declared SQLException or
    // StatusException.
    WorkflPortfolio pf = getPortfolio(portfolioId, appContext, conn);
    WorkflPfStep portfolioStep = getPortfolioStep(workflowStepId, appContext, conn);
    WorkflStepSigner signer = getStepSigner(pf, portfolioStep, false, appContext, conn);
    String firstName = signer.getFirstName();
    String lastName = signer.getLastName();

    String purposeText;
    if(purpose.equalsIgnoreCase("WorkflowStepAccess")) {
      purposeText = "Access Protection";
    }
    else {
      purposeText = "Signing Approval";
    }
    String userType;
    if(session instanceof PortalExternalSession2) {
      userType = "External User";
    }
    else {
      userType = "SecSign ID";
    }

    Logger.logVerbose("Starting eID identification for " + purposeText + " of Portfolio ID " +
        portfolioId + " and WorkflowStep ID " + workflowStepId + " with Portfolio name \""
        + pf.getName() + "\" for the " + userType + " " + userLabel + ". The expected name is \""
        + firstName + " " + lastName + "\".");

    Long wfAccessTypeId;
    // The eID access type is read from the step's action option for the requested purpose. An
    // unknown purpose throws before any eID session is created.
    if(purpose.equalsIgnoreCase("WorkflowStepAccess")) {
      wfAccessTypeId = new WflActionOptionRepository(appContext, null)
          .getAccessTypeId(portfolioStep.getActionOptionId(), conn);
    }
    else if(purpose.equalsIgnoreCase("SignatureApproval")) {
      wfAccessTypeId = new WflActionOptionRepository(appContext, null)
          .getSigApprovalTypeId(portfolioStep.getActionOptionId(), conn);
    }
    else {
      throw new ErrorCodeException("Unknown eID purpose " + purpose);
    }

    // 6 and 7 are the eID access types, 7 being the one-click variant
    if(wfAccessTypeId.intValue() != 6
        && wfAccessTypeId.intValue() != 7) {
      throw new ErrorCodeException("Access type is not eID but " + wfAccessTypeId, HttpURLConnection.HTTP_FORBIDDEN);
    }

    AuthRequestParams authRequestParams = new AuthRequestParams();

    // This base path is the target after a successful eID flow unless the sign-up branch below
    // replaces it.
    String successPath = "/" + RestPaths.basePath();

    if (wfAccessTypeId.intValue() == 7 &&
        session instanceof PortalExternalSession2) {

      // Check if the eId session should be combined with the SignUp process
      SignUpConf signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfigService().loadExternalConfig(getEffectiveOrgId());
      SecSignID secSignID = null;
      // An existing SecSign ID is only searched when id reuse is on and the username is built from
      // the email alone.
      if (SoapRequestUtils.isTrue(signUpConf.getEnableIdReuse())) {
        String[] signUpItemVarNames = signUpConf.getValueNamesOfSignUpItemsForUsername();

        if (signUpItemVarNames.length == 1 && "email".equalsIgnoreCase(signUpItemVarNames[0])) {
          if (!isUsernameAllowed(userLabel, appContext, conn)) {
            Logger.logError("SignUp cannot be run in combination with an eId Ident for the external user '" + userLabel
                + "' as the provided email is suppoesed to turn into a username according to the "
                + "current SignUpConfig, but is not an allowed username for a SecSignID!");
            throw new ErrorCodeException("The signUp cannot be run with the current settings. Contact your admin!");
          }
          // When a SecSign ID already exists for the email, no sign-up is needed and the default
          // attributes and path are kept.
          secSignID = findSecSignId(userLabel, false, appContext, conn);
        }
      }

      // secSignID is also null when reuse is off or the username is built differently, so those
      // cases always go through sign-up.
      if (secSignID == null) {
        // If a signup is enforced for externalSignInvites (eID ident), the user
        // is redirected to the signUp page for the new user account creation.
        authRequestParams = SignUpItemDao.buildRequestedAttributes(signUpConf);
        // The success path becomes the sign-up page, for example signupPath +
        // "?extspusr&email=<encoded email>&redirect=<encoded base path>".
        successPath = SignUpHandler.signupPath + "?" + "extspusr"
            + "&" + "email=" + StringUtils.urlEncode(userLabel)
            + "&" + "redirect=" + StringUtils.urlEncode(successPath);
      }
    }

    // Names are set after the sign-up attributes may have replaced the object, so the names
    // handleGet compares are always requested.
    authRequestParams.setRequestGivenNames(true).setRequestFamilyNames(true);

    WorkflProtConf signConf = SecPkiSessionRegistry.getInstance().getWorkflowProtocolConfigService().getProtocolConfig(getEffectiveOrgId());

    // Boolean.TRUE.equals treats a null setting as off.
    if(Boolean.TRUE.equals(signConf.getAddDateOfBirth())) {
      authRequestParams.setRequestDateOfBirth(true);
    }
    if(Boolean.TRUE.equals(signConf.getAddPlaceOfBirth())) {
      authRequestParams.setRequestPlaceOfBirth(true);
    }
    if(Boolean.TRUE.equals(signConf.getProtocolAddress())) {
      authRequestParams.setRequestAddress(true);
    }

    // Create a new server session for the eID flow.
    String templateId;
    // The template is chosen per purpose, with one fixed id for access and another for approval.
    if(purpose.equalsIgnoreCase("WorkflowStepAccess")) {
      templateId = "71000416";
    }
    else {
      templateId = "71000417";
    }

    // The new server session supplies the path the browser is redirected to in order to start the
    // eID flow.
    EidServerSession servSession = EidResource.startIdentificationSession(this, userLabel, authRequestParams, successPath, templateId, conn);

    resultMap.put("sendredirect", servSession.getRedirectPath());
  }

  /**
   * validateUsername signals a disallowed name only by throwing CodedAuthException, which is
   * turned into false and logged.
   */
  private final boolean isUsernameAllowed(String userName, AppContext appContext, Connection conn) {
    AccountService accService = appContext.getAccountService();
    try {
      accService.validateUsername(userName, getEffectiveOrgId(), conn);
      return true;
    }
    catch (CodedAuthException e) {
      Logger.logVerbose("SignUp: The username '" + userName + "' is not allowed and no invite will be send.");
      Logger.logException(e);
      return false;
    }
  }

  @Override
  protected void handleDelete(AppContext appContext, Connection conn) throws ErrorCodeException {
    // DELETE is rejected for every request.
    throw this.methodNotAllowedError();
  }

  @Override
  protected Set<Integer> getAllowedCodes() {
    return allowedCodes;
  }

  @Override
  public HtmlTemplatePage createProcessor(Connection conn) {
    return new SignaturePortalExternalDefaultPage(this, conn);
  }

  /**
   * Whether the path holds the one parameter these requests take: the eID purpose.
   */
  private boolean hasExpectedParamCount() {
    // Only handlePost checks the count; handleGet reads getParam(0) without it.
    return getParamCount() == 1;
  }
}
