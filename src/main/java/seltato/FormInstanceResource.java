/*
 * Serves a single form instance by its numeric ID as a REST resource and returns it as a map. A
 * GET returns the instance either alone or with its stored field values, depending on a query
 * flag. A POST saves posted field values into the instance. Both GET helpers follow the same
 * steps: check the permission, load the instance, load its parent form, then refuse with 403 when
 * that form belongs to an org other than the caller's. Only the parent form's org ID is compared,
 * not the instance's.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;

public class FormInstanceResource extends FormFieldValuesHandler
{
  @Override
  protected void executeGet(AppContext appContext, Connection c) throws SQLException, StatusException, ErrorCodeException
  {
    // A GET is only valid with an ID in the path, which getParamLong(0) reads. A bare collection
    // GET fails with the wrong-parameter-count error.
    if (isRedirectEnabled())
    {
      // The two following ifs test opposite values of this flag, so exactly one of them sets
      // resultMap.
      boolean formInstanceFieldValues = hasParameter("includeformfieldvalues");
      if(!formInstanceFieldValues)
      {
        resultMap = getFormInstanceDetails(getParamLong(0), appContext, c);
      }
      if(formInstanceFieldValues)
      {
        resultMap = getFormInstanceDetailsWithValues(getParamLong(0), appContext, c);
      }

    }
    else
      throw wrongParameterCountError();
  }

  @Override
  protected void executePost(AppContext appContext, Connection c) throws StatusException, ErrorCodeException
  {
    if (isRedirectEnabled())
    {
      // The only POST this resource handles is a save of field values. It needs the
      // FormFieldValues URL parameter, and the whole request map is passed through as the values
      // to store.
      if (hasAnyParam(new String[]{"FormFieldValues"}))
      {
        SecPkiSessionRegistry.getInstance().getFormValueService().saveFormFieldValues(getParamLong(0), getRequestMap(), getLanguage(), null, getCurrentOrgId());
      }
      else
        throw internalError("Only POST with url parameter FormFieldValues is supported");
    }
    else
      throw wrongParameterCountError();
  }

  private final Map<String, Object> getFormInstanceDetails(Long formInstanceId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    // Plain details need this one permission key, while the variant with values accepts any
    // permission in RestPermissions.formInstanceDetailMethods.
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form instance.", 403);
    final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
    final FormInstanceDao formInstanceDao = new FormInstanceDao(appContext, getDaoContext());
    final FormInstance formInstance = formInstanceDao.findById(formInstanceId, connection);
    final FormDao formDao = new FormDao(appContext, getDaoContext());
    final Form form = formDao.findById(formInstance.getFormId(), connection);

    // The instance itself is not checked for org ownership; access is decided by the org of the
    // form it was created from.
    if (!form.getOrgId().equals(getCurrentOrgId()))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form instance of another org.", 403);

    return formFieldService.formInstanceToMap(formInstance);
  }

  private final Map<String, Object> getFormInstanceDetailsWithValues(Long formInstanceId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException
  {
    if (!AccessChecker.hasAnyPermission(RestPermissions.formInstanceDetailMethods, appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form instance with field values included.", 403);
    final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
    try
    {
      final FormInstanceDao formInstanceDao = new FormInstanceDao(appContext, getDaoContext());
      final FormInstance formInstance = formInstanceDao.findById(formInstanceId, connection);
      final FormDao formDao = new FormDao(appContext, getDaoContext());
      final Form form = formDao.findById(formInstance.getFormId(), connection);

      if (!form.getOrgId().equals(getCurrentOrgId()))
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form instance of another org.", 403);

      return formFieldService.formInstanceWithValuesToMap(formInstance);

    } catch (DaoException | SQLException ex)
    {
      // DAO and SQL failures are wrapped in a StatusException whose message includes the instance
      // ID. The plain-details helper instead lets SQLException propagate.
      throw new StatusException("Error while fetching form instance with field values for form instance id " + formInstanceId + " Reason: " + ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return REQ_METHODS;
  }
}
