/*
 * Serves signature position templates over REST: GET returns one template or a list, DELETE
 * removes one, and POST either finds candidate signature positions in a PDF, creates a template
 * from a rectangle on a page, or searches templates by name. Each action first calls checkAccess
 * with its own permission key before it reads or writes data. A PDF is taken from a workflow
 * document, else a template document, else the first uploaded file. Results end up in
 * responseData: list and position results are put into it, while single-template results replace
 * it.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;

public class SignaturePositionHandler extends RestResourceBase
{
  @Override
  protected Set<Integer> getAllowedIds()
  {
    return allowedIds;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException
  {
    // Any path parameter at all means a single template is fetched by the first segment; with no
    // path parameters the list for the optional workflowId is returned.
    if (getPathParameterCount() > 0)
    {
      getTemplate(appContext, connection);
      return;
    }

    getTemplateList(appContext, connection);
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException
  {
    // Dispatch order: keyword or templateId wins over templateName, which wins over
    // templateSearch. A POST with none of these four parameters calls nothing and leaves
    // responseData as it was.
    if (hasParameter("keyword") ||
        hasParameter("templateId"))
    {
      getSignaturePositions(appContext, connection);
    }
    else
    {
      if (hasParameter("templateName"))
      {
        createTemplate(appContext, connection);
      }
      else
      {
        if (hasParameter("templateSearch"))
        {
          searchTemplates(appContext, connection);
        }
      }
    }
  }

  @Override
  protected void executeDelete(AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException
  {
    // Exactly one path segment, the template id, is accepted; zero or several segments raise an
    // invalid path exception.
    if (getPathParameterCount() == 1)
    {
      deleteTemplate(parseFirstId(getPathParameters()), appContext, connection);
    }
    else
    {
      throw invalidPathException();
    }
  }

  /**
   * Starts from the common fields built by toBaseMap and adds the stored preview image bytes under
   * "previewimage".
   */
  private static Map<String, Object> toMap(WflSigPos t)
  {
    Map<String, Object> data = toBaseMap(t);
    data.put("previewimage", t.getPreviewImage());
    return data;
  }

  private final void getSignaturePositions(AppContext appContext, Connection connection)
      throws ErrorCodeException, StatusException, SQLException
  {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", appContext, connection);

    WorkflowDocTemplateService wf = SecPkiSessionRegistry.getInstance().getWorkflowDocTemplateService();
    Map<String, Object> parms = getParameters();
    Long workflowDocumentId = getLong("workflowDocumentId", parms);
    Long templateDocumentId = getLong("templateDocumentId", parms);
    String keyword = getString("keyword");
    Long sigTemplateId = getLong("templateId", parms);
    String pagemode = getString("pageMode");
    byte[] uploadedPdf = getUploadedDocument();

    // At least one document source is required; when several are given, the order further down
    // decides which one is used.
    if ((workflowDocumentId == null) && (templateDocumentId == null) && (uploadedPdf == null))
    {
      throw new ErrorCodeException("No document id ('workflowDocumentId' or 'templateDocumentId') or document ('document') is provided.");
    }

    if (pagemode == null)
    {
      throw new ErrorCodeException("The parameter 'pagemode' is not provided");
    }

    // When width or height is absent, the searched box defaults to 220 by 70.
    Long widthL = getLong("width", parms);
    if (widthL == null) // default for width 
    {
      widthL = 220L;
    }

    Long heightL = getLong("height", parms);
    if (heightL == null) // default for height 
    {
      heightL = 70L;
    }

    PlacementMethod method;
    // If both are sent, keyword placement is used and templateId is ignored.
    if (keyword != null)
    {
      method = new KeywordPlacement(keyword);
    }
    else if (sigTemplateId != null)
    {
      method = loadTemplatePlacement(appContext, connection, sigTemplateId);
    }
    else
    {
      throw new ErrorCodeException("The parameter 'keyword' or 'templateId' is not provided");
    }

    HorizontalAlignment horizontalAlignment = HorizontalAlignment.parse(getString("horizontalAlignment"));
    VerticalAlignment verticalAlignment = VerticalAlignment.fromLabel(getString("verticalAlignment"));

    // The box size and alignments must be set on the method before the placer searches with it.
    method.configure(widthL.doubleValue(), heightL.doubleValue(), horizontalAlignment, verticalAlignment);

    List result;
    PdfDocument2 pdf;

    try
    {
      // Source precedence: workflowDocumentId, then templateDocumentId, then the uploaded bytes.
      if (workflowDocumentId != null)
      {
        pdf = loadDocument(appContext, connection, workflowDocumentId);
      }
      else if (templateDocumentId != null)
      {
        pdf = wf.getTemplatePdf(templateDocumentId);
      }
      else
      {
        pdf = openPdf(uploadedPdf);
      }
    }
    catch (DaoException ex)
    {
      throw new ErrorCodeException("Error while getting template document with id " + templateDocumentId, ex);
    }

    SignaturePlacer placer = new SignaturePlacer(pdf);

    try
    {
      // Page mode is matched ignoring case, and page indexes are zero-based. For example, "first"
      // searches index 0, and "last" on a 5-page PDF searches index 4. For "custom", the non-empty
      // "pages" list is passed through unchanged.
      if (pagemode.equalsIgnoreCase("all"))
      {
        result = placer.findOnAllPages(method);
      }
      else if (pagemode.equalsIgnoreCase("first"))
      {
        result = placer.findOnPage(0, method);
      }
      else if (pagemode.equalsIgnoreCase("last"))
      {
        int numPages = pdf.getPageCount();
        result = placer.findOnPage(numPages - 1, method);
      }
      else if (pagemode.equalsIgnoreCase("custom"))
      {
        List<Integer> pages = MapValues.getIntegerList(getParameters(), "pages");
        if (CollectionUtils.isNullOrEmpty(pages))
        {
          throw new ErrorCodeException("The parameter 'pages' is not provided or the list is empty");
        }
        result = placer.findOnPages(pages, method);
      }
      else
      {
        throw new ErrorCodeException("Unknown parameter value of 'pagemode'");
      }
    }
    catch (ParseException pex)
    {
      throw internalError("Could not parse the PDF page", pex);
    }
    finally
    {
      // Runs on every exit from the search, including errors: the placer is closed first, then the
      // PDF it was built on is reset.
      placer.close();
      pdf.reset();
    }

    // toMapList turns a null result into an empty list, so "positions" is always a list.
    this.responseData.put("positions", toMapList(result));
  }

  private final void createTemplate(AppContext appContext, Connection connection)
      throws ErrorCodeException, StatusException, SQLException
  {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate", appContext, connection);

    WorkflowDocTemplateService wf = SecPkiSessionRegistry.getInstance().getWorkflowDocTemplateService();
    Map<String, Object> parms = getParameters();
    String templateName = getString("templateName");
    String templateDescription = getString("templateDescription");
    Long workflowDocumentId = getLong("workflowDocumentId", parms);
    Long templateDocumentId = getLong("templateDocumentId", parms);
    // This workflow id is stored on the template and, when present, also triggers a workflow
    // access check; it may be null.
    Long id = getLong("workflowId", parms);
    byte[] uploadedPdf = getUploadedDocument();

    if ((workflowDocumentId == null) && (templateDocumentId == null) && (uploadedPdf == null))
    {
      throw new ErrorCodeException("No document id ('workflowDocumentId' or 'templateDocumentId') or document ('document') is provided.");
    }

    // An empty name is rejected, while a missing description is stored as an empty string.
    if ((templateName == null) || templateName.isEmpty())
    {
      throw new ErrorCodeException("The parameter 'templateName' is not provided or empty");
    }
    else if (templateDescription == null)
    {
      templateDescription = "";
    }

    // Unlike the position search, page and all four rectangle values are mandatory here and have
    // no defaults.
    Long pageNo = getLong("page", parms);
    if (pageNo == null)
    {
      throw new ErrorCodeException("The parameter 'page' is not provided");
    }

    Long left = getLong("left", parms);
    if (left == null)
    {
      throw new ErrorCodeException("The parameter 'left' is not provided");
    }

    Long top = getLong("top", parms);
    if (top == null)
    {
      throw new ErrorCodeException("The parameter 'top' is not provided");
    }

    Long width = getLong("width", parms);
    if (width == null)
    {
      throw new ErrorCodeException("The parameter 'width' is not provided");
    }

    Long height = getLong("height", parms);
    if (height == null)
    {
      throw new ErrorCodeException("The parameter 'height' is not provided");
    }

    if (id != null)
    {
      checkWorkflowAccess(id, appContext, connection);
    }

    PdfDocument2 pdf;
    try
    {
      if (workflowDocumentId != null)
      {
        pdf = loadDocument(appContext, connection, workflowDocumentId);
      }
      else if (templateDocumentId != null)
      {
        pdf = wf.getTemplatePdf(templateDocumentId);
      }
      else
      {
        pdf = openPdf(uploadedPdf);
      }
    }
    catch (DaoException ex)
    {
      throw new ErrorCodeException("Error while getting template document with id " + templateDocumentId, ex);
    }

    // From here on, the outer finally closes the JSON wrapper and resets the PDF on every exit,
    // including the error throws below.
    AbstractJsonObject json = new AbstractJsonObject(pdf);
    try
    {

    PageTextIndex pi;
    try
    {
      // The page index must be parsed before findItemsIn can return the layout items inside the
      // rectangle.
      pi = json.getPageIndex(pageNo.intValue());
      pi.parse();
    }
    catch (ParseException pex)
    {
      throw internalError("Could not parse the PDF page", pex);
    }
    // The rectangle is built as left, top, width, height, in page coordinates. If no items fall
    // inside it, nothing is stored.
    Rectangle2D.Double bounds = new Rectangle2D.Double(left.doubleValue(), top.doubleValue(), width.doubleValue(), height.doubleValue());
    List<LayoutNode> nodes = pi.findItemsIn(bounds);
    if (nodes.isEmpty())
    {
      throw new ErrorCodeException("No objects found in the defined bounds");
    }

    WflSigPos t = new WflSigPos();
    t.setWorkflowTemplateId(id);
    t.setCreatedBy(getSessionUserId());
    t.setName(templateName);
    t.setDescription(templateDescription);
    t.setWidth(width);
    t.setHeight(height);

    // The page is rendered at scale 1, and the same rectangle, truncated to ints, is cut out as
    // the preview. The rectangle must therefore lie inside the rendered page image.
    try
    {
      // Generate bufferedImage
      BufferedImage img = json.renderPage(pageNo.intValue(), 1f);
      // Cut sigTemplate section 
      BufferedImage template = img.getSubimage(left.intValue(), top.intValue(), width.intValue(), height.intValue());
      t.setPreviewImage(ImageUtils.toBytes(template));
    }
    catch (ParseException | IOException iex)
    {
      throw internalError("Could not save preview", iex);
    }

    SignaturePositionDao dao = new SignaturePositionDao(appContext, getDaoContext());
    try
    {
      // The template row is inserted first because its generated id, read right after, is the
      // sigPosId every object row points to.
      dao.insert(t, connection);
    }
    catch (BoException bex)
    {
      throw internalError("Cannot insert WflASig", bex);
    }

    Long sigPosId = t.getId();

    SignaturePositionObjDao objDao = new SignaturePositionObjDao(appContext, getDaoContext());
    List<WflSigPosObj> posObjects = new ArrayList<>();
    for (LayoutNode node : nodes)
    {
      Long typeId;
      String addInfo = null;
      // Words are stored as typeIdTwo with their text as additional data; every other item is
      // stored as typeIdOne with null data.
      if (node instanceof TextWord)
      {
        typeId = WflSigPosObjType.typeIdTwo;
        addInfo = ((TextWord) node).getText();
      }
      else
      {
        typeId = WflSigPosObjType.typeIdOne;
      }
      // Offsets are relative to the selection's top-left corner and truncated by the long cast.
      // For example, a selection left of 100 and a word minX of 130.7 give posX 30.
      Long posX = (long) (node.getBounds().getMinX() - bounds.getMinX());
      Long posY = (long) (node.getBounds().getMinY() - bounds.getMinY());
      WflSigPosObj posObj = new WflSigPosObj();
      posObj.setSigPosId(sigPosId);
      posObj.setTypeId(typeId);
      posObj.setPosX(posX);
      posObj.setPosY(posY);
      posObj.setWidth((long) node.getBounds().getWidth());
      posObj.setHeight((long) node.getBounds().getHeight());
      posObj.setAdditionalData(addInfo);
      posObjects.add(posObj);
    }

    try
    {
      // All objects are written in one insertAll call after the template row exists.
      objDao.insertAll(posObjects, connection);
    }
    catch (BoException bex)
    {
      throw internalError("Cannot insert list of WflASigObj", bex);
    }

    // The response is replaced by the new template's map, preview image included.
    this.responseData = toMap(t);
    }
    finally
    {
      json.close();
      pdf.reset();
    }
  }

  private final void getTemplate(AppContext appContext, Connection connection)
      throws StatusException, SQLException, ErrorCodeException
  {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", appContext, connection);

    // The id comes from the first path segment. If no template has that id, a not-found error
    // naming WflSigPos is raised.
    Long templateId = getPathParameterAsLong(0);
    SignaturePositionDao dao = new SignaturePositionDao(appContext, getDaoContext());
    WflSigPos t = dao.findById(templateId, true, connection);
    if (t == null)
    {
      throw itemNotFoundError("WflSigPos", templateId);
    }
    this.responseData = toMap(t);
  }

  private final void getTemplateList(AppContext appContext, Connection connection)
      throws SQLException, ErrorCodeException
  {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", appContext, connection);

    Map<String, Object> parms = getParameters();
    // workflowId may be absent; it is handed to findByTemplateId as-is, null included.
    Long workflowId = getLong("workflowId", parms);

    SignaturePositionDao dao = new SignaturePositionDao(appContext, getDaoContext());
    List<WflSigPos> result = dao.findByTemplateId(workflowId, true, connection);

    List<Map<String, Object>> rawResult = new ArrayList<>();

    for (WflSigPos t : result)
    {
      rawResult.add(toMap(t));
    }

    responseData.put("results", rawResult);
  }

  private final void searchTemplates(AppContext appContext, Connection connection)
      throws SQLException, ErrorCodeException
  {
    // Uses the same permission key as the plain list, since an empty search falls back to that
    // list.
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", appContext, connection);
    Map<String, Object> parms = getParameters();
    String name = getString("templateSearch");
    Long workflowId = getLong("workflowId", parms);

    // A missing or empty search text returns the unfiltered list for the same workflowId instead
    // of searching.
    if ((name == null) || name.isEmpty()) // no search requested  
    {
      getTemplateList(appContext, connection);
      return;
    }

    SignaturePositionDao dao = new SignaturePositionDao(appContext, getDaoContext());
    List<WflSigPos> result = dao.searchByName(workflowId, name, true, connection);

    List<Map<String, Object>> rawResult = new ArrayList<>();

    for (WflSigPos t : result)
    {
      rawResult.add(toMap(t));
    }

    responseData.put("results", rawResult);
  }

  private final void deleteTemplate(Long templateId, AppContext appContext, Connection connection)
      throws SQLException, ErrorCodeException, StatusException
  {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate", appContext, connection);

    // The id is parsed from the single path segment; if it yields null, the call stops with an
    // invalid parameter error before any DAO work.
    if (templateId == null)
    {
      throw invalidParameter("WflSigPos", templateId);
    }

    SignaturePositionDao dao = new SignaturePositionDao(appContext, getDaoContext());
    dao.deleteByTemplateId(templateId, connection);
  }

  private static List<Map<String, Object>> toMapList(List<? extends PdfSigPosition> result)
  {
    List<Map<String, Object>> resultList = new ArrayList<>();

    // A null result gives an empty list rather than null.
    if (result == null)
    {
      return resultList;
    }

    for (PdfSigPosition result0 : result)
    {
      resultList.add(PdfSigPosition.toMap(result0));
    }

    return resultList;
  }

  private final PdfDocument2 loadDocument(AppContext appContext, Connection connection, Long id)
      throws ErrorCodeException, SQLException, StatusException
  {
    // The workflow document is loaded through the base-class access helper, and its stored content
    // is opened as a PDF.
    welroren.workflow.bo.WorkflDocument doc = getWorkflowDocument(id, true, appContext, connection);
    return openPdf(doc.getContent());
  }

  /**
   * The placement of a stored signature position template: its objects, words with their text and
   * other items, laid out relative to the position, are looked for on the pages.
   *
   * @throws ErrorCodeException 404 when there is no such template
   */
  private final PlacementMethod loadTemplatePlacement(AppContext appContext, Connection connection, Long templateId)
      throws ErrorCodeException, StatusException, SQLException
  {
    WflSigPos template = new SignaturePositionDao(appContext, getDaoContext()).findById(templateId, true, connection);
    if (template == null)
    {
      throw itemNotFoundError("WflSigPos", templateId);
    }
    List<LayoutNode> nodes = new ArrayList<>();
    // Each stored object is rebuilt in template-relative coordinates, as written by
    // createTemplate. typeIdTwo objects become TextWords with their saved text; all others become
    // plain layout nodes.
    for (WflSigPosObj obj : new SignaturePositionObjDao(appContext, getDaoContext()).findByPosId(templateId, connection))
    {
      Rectangle2D.Double bounds = new Rectangle2D.Double(obj.getPosX(), obj.getPosY(), obj.getWidth(), obj.getHeight());
      nodes.add(WflSigPosObjType.typeIdTwo.equals(obj.getTypeId()) ? new TextWord(obj.getAdditionalData(), bounds) : new LayoutNode(bounds, 0));
    }
    // A template with no stored objects has nothing to match, so it is rejected with status 400.
    if (nodes.isEmpty())
    {
      throw new ErrorCodeException("The signature position template with ID " + templateId + " has no objects to look for.", 400);
    }
    // The method is built from the template's stored size. getSignaturePositions then still calls
    // configure on it with the request's width and height, or with the 220 by 70 defaults.
    return new SigPosKeywordMethod(template.getWidth().intValue(), template.getHeight().intValue(), nodes);
  }

  private final byte[] getUploadedDocument()
  {
    List<HttpResponse> att = getRequest().getUploadedDocuments();

    // Only the first uploaded document is used. With no upload this returns null, which callers
    // treat as having no uploaded PDF.
    if (att.isEmpty())
    {
      return null;
    }

    return att.get(0).getData();
  }
}
