/*
 * Provides REST access to form definitions. Forms can be listed for the caller's org, fetched one
 * at a time in three levels of detail, created alone or with their components, and rendered as a
 * preview image. Whether a path ID is present, reported by isRedirectEnabled(), splits each verb
 * into a single-form branch and a collection branch. Every read of a single form loads it first
 * and compares its org ID with the current org before returning anything. Every path writes its
 * output to the inherited resultMap, which getTemplateBuilder renders only for the collection
 * view.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;

public class FormResource extends RestRequestHandler
{
  @Override
  protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    if (isRedirectEnabled())
    {
      // The flags are checked one after another and the last match wins. With
      // includeformcomponents and includeformsections both set, the components map is built first
      // and then replaced by the sections map.
      boolean formComponents = hasParameter("includeformcomponents");
      boolean formSections = hasParameter("includeformsections");
      if(!formComponents && !formSections)
      {
        resultMap = getFormDetails(getParamLong(0), appContext, connection);
      }
      if(formComponents)
      {
        resultMap = getFormDetailsWithComponents(getParamLong(0), appContext, connection);
      }
      if(formSections)
      {
        resultMap = getFormDetailsWithSections(getParamLong(0), appContext, connection);
      }
    }
    else
    {
      // The filter stays null when the parameter is absent, so suggestion status is not filtered.
      // Boolean.valueOf is case-insensitive, so only "true" in any case gives TRUE, and a value
      // such as "yes" filters for FALSE.
      Boolean showSuggestion = null;
      if (hasParameter("showsuggestion"))
        showSuggestion = Boolean.valueOf(getParameter(new String[]{"showsuggestion"}));
      resultMap = getFormList(showSuggestion, appContext, connection);
    }
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    final Map<String, Object> formMap = getRequestMap();
    
    // Without an ID, a POST creates a form. If the body has a formcomponents or formsections key,
    // the DAO path that also creates the children is used.
    if (!isRedirectEnabled())
    {
      if (formMap.containsKey("formcomponents") || formMap.containsKey("formsections"))
        resultMap = createFormAndComponents(formMap, appContext, connection);
      else
        resultMap = createForm(formMap, appContext, connection);
    }
    else
    {
      // With an ID, the only accepted POST is a preview. It reads its form data from the body and
      // writes nothing to the database.
      if (hasAnyParam(new String[]{"Preview"}))
      {
        resultMap = createFormPreviewPdf(formMap, appContext);
      }
      else
        throw wrongParameterCountError();
    }
  }


  /**
   * Renders the first page of a PDF preview of the given form and returns it as image data.
   * 
   * @param formJsonMap the form details
   */
  private final Map<String, Object> createFormPreviewPdf(Map<String, Object> formJsonMap, AppContext appContext) throws StatusException, ErrorCodeException
  {
    // The posted form map is converted to form values without an instance argument, using the
    // request language. A PDF is then built from them, and only page index 0 is rendered at scale
    // 1.0.
    FormDocument pdfData = SecPkiSessionRegistry.getInstance().getFormFieldService().mapToFormValues(formJsonMap, null, getLanguage());
    try
    {
      PdfDocument2 document = FormInstanceDao.buildDocument(pdfData);
      FormPdfRenderer renderer = new FormPdfRenderer(document);
      BufferedImage image = renderer.renderPage(0, 1.0F);
      Map<String, Object> previewMap = new HashMap<>();
      previewMap.put("imagedata", Base64Encoder.encodeImage(image));
      renderer.close();
      document.close();
      return previewMap;
    }
    catch (ParseException | PdfException | IOException ex)
    {
      // The full posted form map is included in the message, so parse, PDF and I/O errors report
      // what was submitted.
      throw new StatusException("Error while creating a PDF document from the given formDetails: " + formJsonMap + " Reason: " + ex.getLocalizedMessage(), ex);
    }
  }
  
  @Override
  protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException
  {
    // PUT has no meaning for this resource and always answers method-not-allowed.
    throw methodNotAllowedError();
  }
  
  
  /**
   * Return details of a single form.
   * 
   * @param formId the ID of the form to be returned
   */
  private final Map<String, Object> getFormDetails(Long formId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    // The org check comes after findById, so the form is loaded before it is known to belong to
    // the caller's org.
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Form.getFormDetails", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form.", 403);
    final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
    final FormDao formDao = new FormDao(appContext, getDaoContext());
    final Form form = formDao.findById(formId, connection);
    
    if (!form.getOrgId().equals(getCurrentOrgId()))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form of another org.", 403);
    
    return formFieldService.formToMap(form, getLanguage());
  }

  /**
   * Returns the details of a single form including components.
   *
   * @param formId the ID of the form to be returned
   */
  private Map<String, Object> getFormDetailsWithComponents(Long formId, AppContext appContext, Connection c) throws ErrorCodeException, SQLException, StatusException
  {
    // Both variants with children accept any permission in RestPermissions.formDetailMethods, in
    // contrast to the single key used for plain details.
    if (!AccessChecker.hasAnyPermission(RestPermissions.formDetailMethods, appContext, c))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form with components included.", 403);

    try
    {
      final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
      final FormDao formDao = new FormDao(appContext, getDaoContext());
      final Form form = formDao.findById(formId, c);

      if (!form.getOrgId().equals(getCurrentOrgId()))
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form of another org.", 403);

      // The loaded form is only used for the org check; the returned map is rebuilt by the service
      // from formId.
      return formFieldService.getFormWithComponents(formId, getLanguage());
    } catch (DaoException ex)
    {
      // A DaoException becomes an ErrorCodeException with no explicit status, while SQLException
      // still propagates unchanged.
      throw new ErrorCodeException("Error while getting form component details", ex);
    }
  }

  private Map<String, Object> getFormDetailsWithSections(Long formId, AppContext appContext, Connection c) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.hasAnyPermission(RestPermissions.formDetailMethods, appContext, c))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form with sections included.", 403);
    final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
    final FormDao formDao = new FormDao(appContext, getDaoContext());
    final Form form = formDao.findById(formId, c);

    if (!form.getOrgId().equals(getCurrentOrgId()))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a form of another org.", 403);

    // Unlike the components variant, the current org ID is also passed to the service here.
    return formFieldService.getFormWithSections(formId, getLanguage(), getCurrentOrgId());
  }
  
  private final Map<String, Object> createFormAndComponents(Map<String, Object> formData, AppContext appContext, Connection c) throws ErrorCodeException, StatusException, SQLException
  {
    // Creating a form together with its children accepts any permission in
    // RestPermissions.formCreateMethods. A plain create needs the single createForm key instead.
    if (!AccessChecker.hasAnyPermission(RestPermissions.formCreateMethods, appContext, c))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a form and form components.", 403);

    try
    {
      final FormDao formDao = new FormDao(appContext, getDaoContext());
      // The new form is stamped with the caller's org ID, not with any org value from the posted
      // map.
      Form form = formDao.createWithComponents(formData, getCurrentOrgId(), c);
      return formToMapOf(form);
    }
    catch (BoException ex)
    {
      throw new ErrorCodeException("Form and form components could not be created: " + ex.getMessage(), 500, ex);
    }
  }

  /**
   * The form as the form list and details return it, in the language of the request.
   */
  private Map<String, Object> formToMapOf(Form form) throws ErrorCodeException, StatusException
  {
    return SecPkiSessionRegistry.getInstance().getFormFieldService().formToMap(form, getLanguage());
  }

  private final Map<String, Object> createForm(Map<String, Object> formData, AppContext appContext, Connection c) throws ErrorCodeException, StatusException
  {
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Form.createForm", (ProviderSupplier) appContext, c))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a form.", 403);

    try
    {
      final FormDao formDao = new FormDao(appContext, getDaoContext());
      // BoException and SQLException are both reported as 500 with the underlying message.
      Form form = formDao.createFromMap(formData, getCurrentOrgId(), c);
      return formToMapOf(form);
    }
    catch (BoException | SQLException ex)
    {
      throw new ErrorCodeException("Form could not be created: " + ex.getMessage(), 500, ex);
    }
  }

  /**
   * Returns a list of stored forms.
   */
  public Map<String, Object> getFormList(Boolean showSuggestion, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Form.getFormList", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get a list of forms.", 403);

    final FormFieldService formFieldService = SecPkiSessionRegistry.getInstance().getFormFieldService();
    Map<String, Object> formListMap = new HashMap<>();
    final FormDao formDao = new FormDao(appContext, getDaoContext());
    // The example object filters by the current org, so forms of other orgs are never listed. When
    // showSuggestion is set, it adds a second filter condition.
    Form filterForm = new Form();
    filterForm.setOrgId(getCurrentOrgId());
    if (showSuggestion != null)
      filterForm.setShowSuggestion(showSuggestion);

    List<Form> forms = formDao.findByExample(filterForm, connection);

    Map<String, Object> formMap;
    for (Form form : forms)
    {
      formMap = formFieldService.formToMap(form, getLanguage());
      // Entries are keyed by the form ID as a string, for example "17". The outer map is a
      // HashMap, so the list keeps no order.
      formListMap.put(String.valueOf(form.getId()), formMap);
    }
    return formListMap;
  }

  @Override
  public StringBuilder getTemplateBuilder()
  {
    // Only the collection view, with no path ID, is rendered as a template. Single-form responses
    // return null here.
    if (!isRedirectEnabled())
      return buildListTemplate();
    else
      return null;
  }
  
  private final StringBuilder buildListTemplate()
  {
    return renderMap(resultMap, "forms", true);
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return REQ_METHODS;
  }
}
