package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;

/**
 * REST endpoint for accessing form components in the signature portal.
 * <p>
 * This class handles requests for loading forms and form components related to workflow
 * steps in the signature portal. It provides functionality to retrieve form definitions and
 * handle form component access for external signers.
 * </p>
 */
public class FormComponentHandler extends BaseWorkflowProtocolResource {

  /**
   * Service used for retrieving form component data.
   */
  private FormResource formComponentService;

  @Override
  protected Set<Integer> getAllowedCodes() {
    return allowedCodes;
  }

  /**
   * Determines whether anonymous access is allowed for form components.
   * <p>
   * Anonymous access is permitted for external signature portal sessions.
   * </p>
   *
   * @return {@code true} for external sessions, otherwise whether the session has a user
   */
  @Override
  public boolean allowsAnonymousAccess() {
    // External sessions are always let in. Other sessions need a user, and a null session is
    // refused.
    if (session instanceof PortalExternalSession2) {
      return true;
    }
    return session != null && session.hasUser();
  }

  /**
   * Loads form components for a workflow step in the external signature portal.
   * <p>
   * The method supports loading either a list of forms or a single form definition.<br>
   * It verifies the external session and delegates the retrieval of a single form to
   * {@link #getFormComponentDetails(Long, AppContext, Connection)}.
   * </p>
   *
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @throws SQLException
   *           on database access errors
   * @throws StatusException
   *           if an external session is not present
   * @throws ErrorCodeException
   *           if requested form details cannot be loaded
   */
  @Override
  protected void handleGet(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // GET serves only external sessions; any other session type is a StatusException.
    if (!(session instanceof PortalExternalSession2)) {
      throw new StatusException(
          "Error, expected a SignaturePortalExternSession, but got "
              + session.getClass());
    }

    boolean fetchFormComponents = hasParameter("includeformcomponents");

    // Without the expected parameter count, the form list is returned. A missing showsuggestion
    // stays null, and any value other than "true" (in any case) becomes false.
    if (!hasExpectedParamCount()) {
      Boolean onlySuggestions = null;

      if (hasParameter("showsuggestion")) {
        onlySuggestions = Boolean.valueOf(getParameter("showsuggestion"));
      }
      resultMap = formComponentService.getFormList(onlySuggestions, appContext, conn);
    }

    // With the expected count but no includeformcomponents, resultMap is left as it was.
    if (hasExpectedParamCount() && fetchFormComponents) {
      resultMap = getFormComponentDetails(getParamLong(0), appContext, conn);
    }

  }

  /**
   * Retrieves details of a form component for a specific workflow step.
   * <p>
   * The method verifies whether the requested form belongs to the current workflow step before
   * returning its definition.
   * </p>
   *
   * @param formId
   *          ID of the form component
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @return a map containing form component metadata and definition
   * @throws ErrorCodeException
   *           if no form instance exists for the step or the form details cannot be loaded
   * @throws SQLException
   *           on database access errors
   * @throws StatusException
   *           if the form instances cannot be fetched or the form is not part of the external session
   */
  private final Map<String, Object> getFormComponentDetails(Long formId, AppContext appContext,
                                                            Connection conn)
      throws ErrorCodeException, SQLException, StatusException {

    // Step and portfolio come from the session, not the request, so the client chooses only the
    // form ID.
    Long portfolioWfStepId = ((PortalExternalSession2) session).getWorkflowStepId();
    Long portfolioId = ((PortalExternalSession2) session).getPortfolioId();

    try {
      FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();

      FormInstanceDao formInstanceDao = new FormInstanceDao(appContext, getAuthContext());

      List<FormInstance> formInstances;
      try {
        // Database and business object errors are wrapped with the portfolio ID.
        formInstances = formInstanceDao.findByWorkflowStep(portfolioWfStepId, conn);
      }
      catch (SQLException | BoException e) {
        throw new StatusException("Error while fetching form instance for workflowPortfolioId "
            + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
      }

      // A step without form instances answers 404.
      if (formInstances.isEmpty()) {
        throw new ErrorCodeException(
                "Form instance not found for workflowPortfolioId " + portfolioId,
                404);
      }

      // Validate Access
      List<Long> allFormIds = formInstances.stream()
          .map(FormInstance::getFormId)
          .collect(Collectors.toList());

      // This is the access check: the form must belong to one of the step's instances.
      if (!allFormIds.contains(formId)) {
        throw new StatusException("Access to form " + formId + " is not allowed, "
            + "because it's not part of this external session");
      }

      FormDao formDao = new FormDao(appContext, getAuthContext());

      // The definition is built for the request locale.
      return formFieldService.getFormDefinition(formId, getLanguage());

    }

    catch (DaoException e) {
      throw new ErrorCodeException("Error while getting form component details", e);
    }

  }

  /**
   * Forwards the request to a {@link FormResource}.
   *
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @throws SQLException
   *           on database access errors
   * @throws StatusException
   *           on internal service errors
   * @throws ErrorCodeException
   *           if the request cannot be processed
   */
  @Override
  protected void handlePost(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {

    // The whole request is handed to a FormResource, and its result replaces resultMap.
    resultMap = createRequest(FormResource.class, this).handleRequest(appContext, conn);

  }

  /**
   * Rejects the request, this method is not supported.
   *
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @throws ErrorCodeException
   *           always thrown as method is unsupported
   */
  @Override
  protected void handleDelete(AppContext appContext, Connection conn) throws ErrorCodeException {
    throw this.methodNotAllowedError();
  }


  /**
   * Whether the path holds the one parameter these requests take: the form id.
   */
  private boolean hasExpectedParamCount() {
    return getParamCount() == 1;
  }
}
