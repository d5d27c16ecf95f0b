package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;

/**
 * REST endpoint for retrieving and saving form values within the signature portal.
 * <p>
 * This class handles read and write operations for form instances related to workflow
 * steps. It ensures that access is permitted only through valid external signature portal
 * sessions.
 * </p>
 */
public class FormFieldValuesHandler extends RestResourceBase {

  @Override
  protected Set<Integer> getAllowedCodes() {
    return allowedCodes;
  }

  /**
   * Determines whether anonymous access is allowed for this resource.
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
   * Loads form instance data for a workflow step.
   * <p>
   * The method validates the session and required parameters before retrieving the form
   * instance identified by the provided ID.<br>
   * The response includes all relevant form field values.
   * </p>
   *
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @throws SQLException
   *           on database access errors
   * @throws StatusException
   *           if the session is invalid
   * @throws ErrorCodeException
   *           if request preconditions are not met
   */
  @Override
  protected void handleGet(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {

    // The order is parameter count, then session type, then the flag. A missing
    // includeformfieldvalues throws IllegalStateException rather than an ErrorCodeException.
    if (!hasExpectedParamCount()) {
      throw wrongParameterCountError();
    }

    requireExternalSession();

    if (!hasParameter("includeformfieldvalues")) {
      throw new IllegalStateException();
    }


    resultMap = getFormInstanceDetails(getParamLong(0), appContext, conn);
  }

  /**
   * Ensures that the current session is an external signature portal session.
   *
   * @throws StatusException
   *           if the session type is invalid
   */
  private final void requireExternalSession() throws StatusException {
    if (!(session instanceof PortalExternalSession2)) {
      throw new StatusException(
          "Error, expected a SignaturePortalExternSession, but got "
              + session.getClass());
    }
  }

  /**
   * Retrieves details of a form instance associated with the current workflow step.
   * <p>
   * The method verifies that the requested form instance belongs to the step referenced by the
   * current external session before returning its field values.
   * </p>
   *
   * @param formInstanceId
   *          ID of the form instance
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @return a map containing the form instance data
   * @throws SQLException
   *           on database access errors
   * @throws StatusException
   *           if validation fails
   * @throws ErrorCodeException
   *           on semantic or authorization errors
   */
  private Map<String, Object> getFormInstanceDetails(Long formInstanceId, AppContext appContext,
                                                     Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();

    FormInstanceDao formInstanceDao = new FormInstanceDao(appContext, getAuthContext());

    // The instance is loaded before the access check but only returned after it.
    FormInstance formInstance = formInstanceDao.findById(formInstanceId, conn);

    Long workflowStepId = ((PortalExternalSession2) session).getWorkflowStepId();
    try {

      List<FormInstance> formInstances = formInstanceDao.findByWorkflowStep(workflowStepId, conn);
      // The parameter here is an instance ID, so object IDs are compared, not form IDs.
      List<Long> allFormIds = formInstances.stream()
          .map(Entity::getId)
          .collect(Collectors.toList());
      // Only instances of the step named in the external session may be read.
      if (!allFormIds.contains(formInstanceId)) {
        throw new StatusException("Access to form instance " + formInstanceId + " is not allowed, "
            + "because it's not part of this external session");
      }
      return formFieldService.buildFormInstanceMap(formInstance);
    }
    catch (SQLException | BoException | DaoException e) {
      // Database, business object and DAO errors all surface as a StatusException.
      throw new StatusException("Error while retrieving form instance details", e);
    }

  }

  /**
   * Saves submitted values for a form instance.
   * <p>
   * Values are persisted via the form value service and associated with the workflow step
   * from the external session.
   * </p>
   *
   * @param appContext
   *          the application context
   * @param conn
   *          database connection
   * @throws StatusException
   *           if validation fails
   * @throws ErrorCodeException
   *           on processing errors
   */
  @Override
  protected void handlePost(AppContext appContext, Connection conn)
      throws StatusException, ErrorCodeException {
    if (!hasExpectedParamCount()) {
      throw wrongParameterCountError();
    }
    // Like GET, this checks the parameter count before the session type.
    requireExternalSession();

    // Only requests with a FormFieldValues parameter are accepted. The raw body is saved for the
    // instance ID in the path, against the session's step.
    if (hasAnyParam("FormFieldValues")) {
      Long workflowStepId = ((PortalExternalSession2) session).getWorkflowStepId();
      SecPkiSessionRegistry.getInstance().getFormValueService()
          .saveValues(getParamLong(0), workflowStepId, getRequestBody(),
              getLocale());
    }
    else {
      throw internalError(
          "Only POST with url parameter FormFieldValues is supported");
    }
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
   * Whether the path holds the one parameter these requests take: the form instance id.
   */
  private boolean hasExpectedParamCount() {
    return getParamCount() == 1;
  }
}
