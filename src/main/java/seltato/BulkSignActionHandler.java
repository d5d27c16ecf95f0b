/*
 * Handles POST requests for bulk signing, with two actions chosen by the first path parameter; GET
 * and PUT are refused. SignerImport loads, validates or resets the signer data held by the shared
 * bulk sign service from SecPkiSessionRegistry. Start checks the licence option and rights,
 * creates a workflow portfolio and fetches its bulk process, then runs the signature over it.
 * Running it builds steps, links or updates the portfolio from the template, stores any forms, and
 * resumes the process and its scheduler. Failures leave as ErrorCodeException carrying an
 * HTTP-style code.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WorkflowTemplate;

public class BulkSignActionHandler
  extends RestResourceBase
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return POST_METHODS;
  }

  @Override
  protected void executeGet(AppContext session, Connection connection) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext session, Connection connection) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePost(AppContext session, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Action names match case-insensitively and a null name matches none of them, so an unknown or
    // missing action ends in unknownParameterError.
    String action = getParam(0);
    if (BulkSignAction.SIGNER_IMPORT.matches(action))
    {
      String subAction = getParam(1);
      // With no second parameter, neither update nor reset matches null, so control reaches the
      // plain import branch.
      if (BulkSignAction.SIGNER_UPDATE.matches(subAction))
      {
        updateSigners(session);
        // After validation the service's rebuilt signer map is returned, so the client sees the
        // current list.
        resultMap.put("bulkSignSignerMap", SecPkiSessionRegistry.getInstance().getBulkSignService().buildParams());
      }
      else if (BulkSignAction.SIGNER_RESET.matches(subAction))
      {
        // This branch only restarts the service's scheduler and writes nothing to resultMap.
        SecPkiSessionRegistry.getInstance().getBulkSignService().startBulkSignScheduler();
      }
      else if (subAction == null)
      {
        importSigners(session);
      }
      else
        throw unknownParameterError();
    }
    else if (BulkSignAction.START_BULK_SIGN_PROCESS.matches(action))
    {
      // All checks run before any portfolio is created, so a refused request creates nothing.
      prepareBulkSign(session, connection);
      Long portfolioId = null;
      BulkSignProcess bulkSignProcess = null;
      try
      {
        // A BoException from creating the portfolio or finding its bulk process becomes a 500.
        portfolioId = initPortfolio(session, connection);
        bulkSignProcess = SecPkiSessionRegistry.getInstance().getBulkSignService().findBulkProcess(portfolioId);
      }
      catch (BoException ex)
      {
        throw new ErrorCodeException("Error initializing BulkSignature Workflow. Please check your database connection", 500, ex);
      }
      // Both values must be non-null here, because runBulkSign rejects nulls with
      // NullPointerException.
      runBulkSign(portfolioId, bulkSignProcess, session, connection);
    }
    else
      throw unknownParameterError();
  }

  /**
   * The checks run in a fixed order, and the first failure is the one reported. The licence comes
   * first (403), then the create-workflow right, then the bulk sign right, and last the workflow
   * config's permission for the bulk step type (493).
   */
  private final void prepareBulkSign(AppContext session, Connection connection)
    throws ErrorCodeException, SQLException, StatusException
  {
    checkLicence(session);
    checkCreateWorkflowRight(session, connection);
    checkBulkSignRight(session, connection);
    checkStepAllowed(session, connection);
  }

  /**
   * The default organisation is the owner and the session user the sender; without a template, the
   * instance is created with a null template id. The new portfolio id is passed to
   * cancelBulkProcess together with the session user id before it is returned.
   */
  private final Long initPortfolio(AppContext session, Connection connection) throws SQLException, StatusException, ErrorCodeException, LookupException
  {
    Long ownerId = getDefaultOrgId(session, connection);
    Long senderId = getUserId(session, connection);
    WorkflowTemplate template = findWorkflowTemplate(session, connection);
    Long templateId = template != null ? template.getObjectId() : null;

    Long portfolioId = createWorkflowInstance(templateId, ownerId, senderId, null, Boolean.TRUE, session, connection);
    SecPkiSessionRegistry.getInstance().getBulkSignService().cancelBulkProcess(portfolioId, getSessionUserId());
    return portfolioId;
  }

  /**
   * An ErrorCodeException from starting is handed to reportError and not rethrown, so the request
   * itself completes. The bulk queue is cleared only on success, while saveBulkProcess runs in
   * both cases with the process found before starting.
   */
  private final void runBulkSign(Long portfolioId, BulkSignProcess bulkSignProcess, AppContext session, Connection connection) throws ErrorCodeException
  {
    Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");
    Objects.requireNonNull(bulkSignProcess, "Given initialized bulkSignProcess of the initialized portfolio must not be null.");

    try
    {
      startBulkSign(portfolioId, session, connection);
      SecPkiSessionRegistry.getInstance().getBulkSignService().clearBulkQueue();
    }
    catch (ErrorCodeException ex)
    {
      SecPkiSessionRegistry.getInstance().getBulkSignService().reportError(ex, portfolioId);
    }
    SecPkiSessionRegistry.getInstance().getBulkSignService().saveBulkProcess(bulkSignProcess);
  }

  /**
   * Maps loader failures to codes. I/O and CSV parse errors give 422, and an ErrorCodeException
   * keeps its code with a prefixed message. Status, business object and SQL errors give 500. The
   * signer map goes into resultMap only when buildParams returns non-null.
   */
  private final void importSigners(AppContext session) throws ErrorCodeException
  {
    checkLicence(session);
    try
    {
      loadSignerData(session);
      if (SecPkiSessionRegistry.getInstance().getBulkSignService().buildParams() != null)
        resultMap.put("bulkSignSignerMap", SecPkiSessionRegistry.getInstance().getBulkSignService().buildParams());
    }
    catch (IOException ex)
    {
      throw new ErrorCodeException("I/O error occurred while processing the CSV file: " + ex.getMessage(), 422, ex);
    }
    catch (ParseException ex)
    {
      throw new ErrorCodeException("Error parsing the CSV data: " + ex.getMessage(), 422, ex);
    }
    catch (ErrorCodeException ex)
    {
      throw new ErrorCodeException("Error while importing Signer data: " + ex.getMessage(), ex.getErrorCode(), ex);
    }
    catch (StatusException ex)
    {
      throw new ErrorCodeException("Error while filling signer data with IDProfile data: " + ex.getMessage(), 500, ex);
    }
    catch (BoException | SQLException ex)
    {
      throw new ErrorCodeException("Error during fetching of user profile data: " + ex.getMessage(), 500, ex);
    }
  }

  private final void updateSigners(AppContext session) throws ErrorCodeException, SQLException
  {
    checkLicence(session);

    // The raw map is passed on as sent; a missing UpdatedSigners key gives null, and a value that
    // is not a Map fails with ClassCastException.
    Map updatedSignerMap = (Map) getParamMap().get("UpdatedSigners");
    try
    {
      SecPkiSessionRegistry.getInstance().getBulkSignService().validateParams(updatedSignerMap);
    }
    catch (BoException ex)
    {
      // Validation failures are treated as bad input and become 422.
      throw new ErrorCodeException("Error during fetching of signer profile data: " + ex.getLocalizedMessage(), 422, ex);
    }
  }
  
  private final void checkLicence(AppContext session) throws ErrorCodeException
  {
    if (!session.getLicence().hasBulkSignOption())
      throw new ErrorCodeException("Access to Bulk-Signature functionality is not allowed. Licence option is missing. Inform the administrator.",
          403);
  }

  /**
   * Sorts the service's signer map and turns it into a list together with the bulkSignAction entry
   * of the request parameters. The list is stored under steps in that same parameter map.
   */
  private final void buildSteps(AppContext session) throws ErrorCodeException
  {
    List steps = BulkSignerUtils.toList(
      BulkSignerUtils.sortList(SecPkiSessionRegistry.getInstance().getBulkSignService().buildParams()),
      MapValues.getMapByKeys(getParamMap(), new String[] { "bulkSignAction" }));
    getParamMap().put("steps", steps);
  }

  private void checkStepAllowed(AppContext session, Connection connection) throws ErrorCodeException
  {
    // 25 is the workflow action type checked for bulk signing
    if (!getWorkflowConf(getSessionOrgId(), session, connection).isActionAllowed(25))
      throw new ErrorCodeException(
        "Cannot create workflow step. Workflow step action '" + WorkflowActionTypeDao.getTypeName(25) + "' is not allowed by workflow config.",
        493
      );
  }

  private void checkBulkSignRight(AppContext session, Connection connection) throws ErrorCodeException
  {
    // A missing right is refused only when accessChecker reports bulk signing as allowed; when
    // isBulkSignAllowed is false, this check passes.
    if (accessChecker.isBulkSignAllowed() && !accessChecker.hasRight("welroren.secsignid.rest.signatureportal.v1.Bulk.Signature", session, connection))
      throw accessDenied("welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");
  }

  private void checkCreateWorkflowRight(AppContext session, Connection connection) throws ErrorCodeException
  {
    if (!accessChecker.hasRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", session, connection))
      throw accessDenied("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow");
  }

  /**
   * Gives the right name to StringUtils.replaceAll with the two package prefixes, then builds a
   * 403 naming the user and the shortened right.
   */
  private final ErrorCodeException accessDenied(String rightName)
  {
    String shortRightName = StringUtils.replaceAll(
      rightName, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."}
    );

    return new ErrorCodeException(
      "User '" + accessChecker.getUserName() + "' does not have the data access right '" + shortRightName + '\'',
      403
    );
  }

  /**
   * The type value picks the source. TEXT parses textInputSigners, normalises it and applies the
   * options, and does nothing if that parameter is absent. DIRECT parses importValue as names for
   * user or as identifiers for group. Any other or missing type is a file import: multipart
   * requests pass all files to signItems, and otherwise csv_file is parsed. A null
   * importAllAsExternal is passed on unchanged.
   */
  private final void loadSignerData(AppContext session)
    throws ParseException, IOException, ErrorCodeException, SQLException, StatusException, BoException
  {
    HttpRequest3 request = getRequest();
    String signerImportType = request.getValue("type");
    Boolean importAllAsExternal = getBoolValue("importAllAsExternal");

    Map<String, List<String>> signerMap = new HashMap<>();

    if (SignerImportType.TEXT.matches(signerImportType))
    {
      if (hasTextSigners())
      {
        Map<String, List<String>> signerTextMap = BulkSignerUtils.textToMap(getParameter("textInputSigners"));
        signerMap = SecPkiSessionRegistry.getInstance().getBulkSignService().normalizeParams(signerTextMap);
        SecPkiSessionRegistry.getInstance().getBulkSignService().applyBulkOptions(signerMap, SignerImportType.TEXT, null, null, null, importAllAsExternal);
      }
    }
    else if (SignerImportType.DIRECT.matches(signerImportType))
    {
      String importValue = getParameter("importValue");
      String importType = getParameter("importType");

      if (RecipientType.USER.matches(importType))
        signerMap = SecPkiSessionRegistry.getInstance().getBulkSignService().parseNames(importValue);
      else if (RecipientType.GROUP.matches(importType))
        signerMap = SecPkiSessionRegistry.getInstance().getBulkSignService().parseIdentifiers(importValue);
      
      // When importType is neither user nor group, the map stays empty but the options are still
      // applied with it.
      SecPkiSessionRegistry.getInstance().getBulkSignService().applyBulkOptions(signerMap, SignerImportType.DIRECT, null, importType, importValue, importAllAsExternal);
    }
    else
    {
      if (BulkSignerUtils.isMultipart(request))
      {
        SecPkiSessionRegistry.getInstance().getBulkSignService().signItems(request.getFiles(), importAllAsExternal);
      }
      else
      {
        signerMap = parseCsvSigners(session);
        HttpResponse csvFile = request.getFile("csv_file");
        SecPkiSessionRegistry.getInstance().getBulkSignService().applyBulkOptions(signerMap, SignerImportType.CSV, csvFile, null, null, importAllAsExternal);
      }
    }
  }

  @NotNull
  private final Map<String, List<String>> parseCsvSigners(AppContext session) throws ErrorCodeException, ParseException, IOException
  {
    // A request without csv_file is refused with 422 before any parsing.
    if (!hasCsvFile())
      throw new ErrorCodeException("Cannot parse CSV Data. Missing parameter csv_file", 422);
    return BulkSignerUtils.toMap(getRequest().getFile("csv_file"));
  }

  private final boolean hasCsvFile()
  {
    return getRequest().hasFile("csv_file");
  }

  private final boolean hasTextSigners()
  {
    return getParameter("textInputSigners") != null;
  }
  
  /**
   * Steps are built before the portfolio is linked or updated. Without a template the portfolio is
   * linked directly; with one it is updated from the template. The bulk process is then fetched,
   * forms from the forms parameter are stored, the process is resumed by its id, and the scheduler
   * is started. Only an ErrorCodeException keeps its own code; SQL, business object, status,
   * runtime and cloning failures all become 500.
   */
  private final void startBulkSign(Long portfolioId, AppContext session, Connection connection)
    throws ErrorCodeException
  {
    try
    {
      buildSteps(session);
      Long ownerId = getDefaultOrgId(session, connection);
      Long senderId = getUserId(session, connection);
      WorkflowTemplate template = findWorkflowTemplate(session, connection);
      Long templateId = template != null ? template.getObjectId() : null;

      if (template == null)
        linkPortfolio(portfolioId, ownerId, senderId, false, session, connection);
      else
        updateWorkflowPortfolio(templateId, portfolioId, ownerId, senderId, (Request) null, session, connection);

      // If the service has no process for this portfolio, calling getBulkSignProcessId on null
      // throws NullPointerException, which the RuntimeException handler below turns into a 500.
      BulkSignProcess bulkSignProcess = SecPkiSessionRegistry.getInstance().getBulkSignService().getBulkProcess(portfolioId);
      addSignerSteps(portfolioId, MapValues.getMapList(getParamMap(), "forms"), null, session, connection);

      SecPkiSessionRegistry.getInstance().getBulkSignService().resumeBulkProcess(portfolioId, bulkSignProcess.getBulkSignProcessId());
      SecPkiSessionRegistry.getInstance().getBulkSignService().startBulkSignScheduler();
    }
    catch (SQLException ex)
    {
      throw new ErrorCodeException("Database error occurred while starting the bulk signature process: " + ex.getMessage(), 500, ex);
    }
    catch (BoException ex)
    {
      throw new ErrorCodeException("Business object error occurred while starting the bulk signature process: " + ex.getMessage(), 500, ex);
    }
    catch (StatusException ex)
    {
      throw new ErrorCodeException("Communication error occurred while starting the bulk signature process: " + ex.getMessage(), 500, ex);
    }
    catch (ErrorCodeException ex)
    {
      throw new ErrorCodeException("Security signing error occurred: " + ex.getMessage(), ex.getErrorCode(), ex);
    }
    catch (RuntimeException ex)
    {
      throw new ErrorCodeException("Unexpected error occurred while processing signers for bulk signing: " + ex.getMessage(), 500, ex);
    }
    catch (CloneNotSupportedException ex)
    {
      throw new ErrorCodeException("Unexpected error occurred while cloning WorkflowDocument: " + ex.getMessage(), 500, ex);
    }
  }

  /**
   * Stores the forms sent with the bulk portfolio (those without a formid) for the organisation, as
   * the template resource stores template forms, and puts the new formid into each form map.
   */
  private final void addSignerSteps(final Long portfolioId, final List<Map<String, Object>> forms, final Map<String, Object> params,
    final AppContext session, final Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // With no forms there is nothing to store, so no template resource is created.
    if (forms == null || forms.isEmpty())
      return;
    final WorkflowTemplateRestResource resource = new WorkflowTemplateRestResource();
    // The helper resource is given this handler's connection, request, path, origin and session,
    // so saveForms acts for the same caller.
    resource.init(getConnection(), request, requestPath, originId, serverSession);
    resource.saveForms(forms, params, session, connection);
    Logger.logVerbose("Saved " + forms.size() + " forms for bulk signature portfolio with ID '" + portfolioId + "'.");
  }

  /**
   * Labels are compared case-insensitively, so start and START both select Start, and
   * matches(null) is false.
   */
  private enum BulkSignAction
  {
    START_BULK_SIGN_PROCESS("Start"),
    SIGNER_IMPORT("SignerImport"),
    SIGNER_UPDATE("update"),
    SIGNER_RESET("resetBulkSignerImport");
    
    private final String label;
    
    private BulkSignAction(String value)
    {
      label = value;
    }
    
    final boolean matches(String action)
    {
      return this.label.equalsIgnoreCase(action);
    }
  }
  
  /**
   * Chooses how a DIRECT import value is parsed: user as names, group as identifiers.
   */
  private enum RecipientType
  {
    USER("user"),
    GROUP("group");

    private final String label;

    private RecipientType(String value)
    {
      label = value;
    }

    final boolean matches(String importType)
    {
      return this.label.equalsIgnoreCase(importType);
    }
  }
  
  /**
   * Passed to applyBulkOptions to name the source of the signer map. Matching ignores case, and a
   * null type matches none, which sends loadSignerData to the file branch.
   */
  public enum SignerImportType
  {
    CSV("CSV"),
    TEXT("TEXT"),
    DIRECT("DIRECT");
    
    private final String label;

    private SignerImportType(String value)
    {
      this.label = value;
    }
    
    final boolean matches(String signerImportType)
    {
      return this.label.equalsIgnoreCase(signerImportType);
    }
  }
}
