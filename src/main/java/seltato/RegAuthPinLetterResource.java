/*
 * Serves REST requests for registration authority PIN letters: PDF documents stored per
 * organisation together with a list of text patterns (column/value pairs). Each request method is
 * dispatched by the number of parameters: GET lists the letters or returns the details of one,
 * POST creates letters, updates one or searches one for patterns, and PUT deletes letters. Every
 * operation first checks a session permission and scopes database access to the session
 * organisation. The parsed PDF of a letter is kept in a per-session cache keyed by primary key, so
 * details and pattern searches can reuse it until an update replaces the document.
 */
package seltato;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * Handler whose result maps are stored in resultMap and later rendered by getTemplateBuilder as
 * either a list page or a details page.
 */
public class RegAuthPinLetterResource extends RestRequestHandler {


  @Override
  protected void executeGet(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {

    // One parameter is read as a letter id and returns its details; no parameter returns the whole
    // list for the session organisation.
    if (this.getParamCount() == 1) { //RegistrationAuthorityPinletter details
      this.resultMap = getPinLetterDetails(this.getParamLong(0), appContext, conn);
    } else if (this.getParamCount() == 0) { //RegistrationAuthorityPinletter list
      this.resultMap = getPinLetterList(appContext, conn);
    } else {
      throw wrongParameterCountError();
    }
  }

  @Override
  protected void executePost(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {

    if (this.getParamCount() == 1) {
      // With an id, the presence of a checkpattern parameter selects a read-only pattern search of
      // the stored PDF instead of an update.
      if (this.hasParameter("checkpattern")) {
        this.resultMap = checkPatterns(this.getParamLong(0), appContext, conn);
      } else {
        this.resultMap = updatePinLetter(this.getParamLong(0), appContext, conn);
      }
    } else if (this.getParamCount() == 0) { //RegistrationAuthorityPinletter creation
      this.resultMap = createPinLetters(appContext, conn);
    } else {
      throw wrongParameterCountError();
    }
  }


  @Override
  protected void executePut(final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {

    // Deletion runs only when isRedirectEnabled is true, with the ids taken from parameter 0 as an
    // array; otherwise the wrong-parameter-count error is returned.
    if (this.isRedirectEnabled()) {
      deletePinLetters(this.getParamLongArray(0), appContext, conn);
    } else {
      throw wrongParameterCountError();
    }
  }


  @Override
  public StringBuilder getTemplateBuilder() {

    // The same isRedirectEnabled flag picks the details template; in every other case resultMap is
    // rendered as a list.
    if (this.isRedirectEnabled()) {
      return buildDetailsPage();
    }
    return this.buildListPage();
  }


  // LOCAL METHODS *********************************************************************************

  // <editor-fold desc="LOCAL METHODS">

  private final Map<String, Object> getPinLetterList(final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException {

    if (session.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList", appContext, conn)) {

      // The letters come back keyed by the string form of their primary key, so a second letter
      // with an equal key would overwrite the first.
      List<RegAuthPinLetter> list = new RegAuthPinLetterService(appContext, this.getAuthContext()).listPinLetters(this.getSessionOrgId(), conn);
      Map dataMap = new HashMap();
      for (RegAuthPinLetter pinletter : list) {
        dataMap.put(pinletter.getPrimaryKey().toString(), toDataMap(pinletter));
      }
      return dataMap;
    }

    throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get the list of registration authority pin letters.", HttpURLConnection.HTTP_FORBIDDEN);
  }

  private final Map<String, Object> getPinLetterDetails(final Long pinletterID, final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException, StatusException {

    if (session.isAllowed("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails", appContext, conn)) {

      RegAuthPinLetterService service = BusinessLogicRegistry.getInstance(RegAuthPinLetterService.class);
      RegAuthPinLetter pinletter = service.getPinLetter(pinletterID, this.getSessionOrgId(), conn);
      // The response starts from the letter's own data map and is then extended with its stored
      // patterns and, on request, the document data.
      Map map = toDataMap(pinletter);

      List<RegAuthLttrPttrn> regAuthLttrPttrnList = BusinessLogicRegistry.getInstance(RegAuthLetterPatternDao.class).findByPinLetterId(pinletterID, conn);
      List<Map<String, Object>> patterns = new ArrayList<>();
      for (RegAuthLttrPttrn regAuthLttrPttrn : regAuthLttrPttrnList) {

        // Each stored pattern becomes a small map with column and value, in the order the DAO
        // returns them.
        Map singlePattern = new HashMap();
        singlePattern.put("column", regAuthLttrPttrn.getColumn());
        singlePattern.put("value", regAuthLttrPttrn.getValue());
        patterns.add(singlePattern);
      }
      map.put("pattern", patterns);


      // parseBoolean yields false for a missing parameter or any text other than "true" (case
      // ignored), so the document part is opt-in.
      boolean includeDocument = Boolean.parseBoolean(this.getParameter(new String[]{"includedocument"}));


        /*
         * If requested, add the document details to the JSON map.
         * */
      if (includeDocument) {

        byte[] docBytes = pinletter.getDocumentContent();
        Map docMap = new HashMap();
        docMap.put("id", pinletter.getPrimaryKey());
        docMap.put("name", pinletter.getName());
        docMap.put("documentname", pinletter.getDocumentName());
        // documentsize is the byte length of the stored content.
        docMap.put("documentsize", docBytes.length);
        docMap.put("mimetype", "application/pdf");
        docMap.put("fileending", "PDF");
        docMap.put("type", "pdf");

        // Pages are rendered at three times their size: a 595 by 842 page reports renderedwidth
        // 1785 and renderedheight 2526.
        final float scaleFactor = 3F;

        SignaturePlacer placer;
        try {
          // The placer may come from the session cache, so repeated detail requests skip parsing
          // the PDF again.
          placer = this.getPdfDocument(pinletter);
        } catch (ParseException | PdfException ex) {
          throw createInternalError(ex.getMessage(), ex);
        }

        final int numPages = placer.getPageCount();
        docMap.put("numberofpages", numPages);
        final AbstractJsonObject pinLetterMetadata = placer.getMetadata();
        // Pages are rendered in parallel on the shared metadata object; collecting an ordered
        // range keeps the list in page order 0 to numPages-1.
        List<Map<String, Object>> pageList = IntStream.range(0, numPages)
                .parallel()
                .mapToObj(i -> buildPageInfo(pinLetterMetadata, i, scaleFactor))
                .collect(Collectors.toList());
        map.put("pages", pageList);

        // The positions are searched for the stored pattern values only, not for anything sent
        // with the request.
        final List<String> providedPatterns = patterns.stream()
                .map(m -> MapValues.getString(m, new String[]{"value"}))
                .collect(Collectors.toList());

        map.put("positions", queryPatterns(providedPatterns, placer));

        map.put("docdetails", docMap);
      }

      return map;
    }

    throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get the details of registration authority pin letter.", HttpURLConnection.HTTP_FORBIDDEN);
  }

  private final Map<String, Object> buildPageInfo(final AbstractJsonObject metadata, final int page, final float scaleFactor) {
    Map<String, Object> result = new HashMap<>();

    Object img = null;
    // A page that fails to render is logged and returned without the page key, while its size
    // fields are still filled in.
    try {
      result.put("page", Base64Encoder.encode(metadata.renderPage(page, scaleFactor)));
    } catch (IOException | ParseException ex) {
      Logger.logException(ex);
    }

    result.put("mimetypepage", "image/jpeg");

    // Width and height are the page's own size; the rendered values multiply them by scaleFactor.
    PdfPage2 pageDesc = metadata.getPage(page);
    result.put("width", pageDesc.getWidth());
    result.put("height", pageDesc.getHeight());
    result.put("renderedwidth", pageDesc.getWidth() * scaleFactor);
    result.put("renderedheight", pageDesc.getHeight() * scaleFactor);
    result.put("scalingfactor", scaleFactor);

    return result;
  }

  private final Map<String, Object> updatePinLetter(final Long pinLetterId, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {

    // checks the permission and that the letter exists
    this.getPinLetterForUpdate(pinLetterId, appContext, conn);

    boolean update = false;
    // Only the fields set here are changed; replaceBo receives this partial object together with a
    // key that selects the row.
    final RegAuthPinLetter updates = new RegAuthPinLetter();

    final String newPinLetterName = this.getParameter( new String[] { "pinlettername" });
    // A blank or missing name leaves the stored name unchanged.
    if (StringUtils.hasText(newPinLetterName)) {
      updates.setPinLetterName(newPinLetterName);
      update = true;
    }

    List<HttpResponse> files = this.getRequest().getFiles();
    if (CollectionUtils.isNotEmpty(files)) {
      update = true;

      // Only the first uploaded file is used; any further files are ignored. The cached placer is
      // removed so the next search parses the new content.
      HttpResponse file = files.get(0);
      updates.setDocumentName(PathUtils.getFileName(file.getFilePath()));
      updates.setDocumentContent(file.getContent());

      // cached pdf is outdated
      CacheManager.getInstance()
              .getOrCreateObjectCache(session, Long.class, SignaturePlacer.class)
              .remove(pinLetterId);
    }

    // Modification user and date are stamped only if a name or a file was supplied.
    if (update) {
      updates.setModifiedBy(getSessionUserId());
      updates.setModifiedDate(new Date());

      // The key carries the session organisation as well as the id, so the replacement is limited
      // to letters of that organisation.
      final RegAuthPinLetter key = new RegAuthPinLetter();
      key.setOrgId(this.getSessionOrgId());
      key.setPinLetterId(pinLetterId);
      final RegAuthPinLetterService service = new RegAuthPinLetterService(appContext, null);
      try {
        service.replaceBo(updates, key, conn);
      } catch (BoException ex) {
        throw createInternalError(ex.getMessage(), ex);
      }
    }

    // Patterns are replaced wholesale: all stored ones are deleted and the sent list is inserted.
    // An empty list clears them, a missing parameter leaves them untouched, and this runs even
    // when no name or file changed.
    final List<Map<String, Object>> pattern = MapValues.getMapList(this.getParameters(), "pattern");
    if (this.hasParameter("pattern") && pattern != null) {
      final RegAuthLetterPatternDao dao = new RegAuthLetterPatternDao(appContext, null);
      dao.deleteByPinLetterId(pinLetterId, conn);
      for (Map<String, Object> patt : pattern) {
        dao.addPattern(pinLetterId,
                MapValues.getString(patt, new String[]{"value"}),
                MapValues.getString(patt, new String[]{"column"}),
                conn);
      }
    }

    // The letter is read again so the response shows the stored state after the update; this also
    // repeats the permission check.
    return this.toDataMap(this.getPinLetterForUpdate(pinLetterId, appContext, conn));

  }

  private final Map<String, Object> createPinLetters(final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {

    // Each uploaded file becomes its own PIN letter, all with the same name and creation data.
    if (session.isAllowed(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
            appContext, conn) == false) {

      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to create registration authority pin letter.",
              HttpURLConnection.HTTP_FORBIDDEN);
    }

    List<HttpResponse> files = this.getRequest().getFiles();
    String pinLetterName = this.getParameter(new String[]{"pinlettername"});
    // A blank or missing name is rejected with 400 before any file is looked at.
    if (StringUtils.isBlank(pinLetterName)) {
      throw new ErrorCodeException("Cannot create PIN letter. PIN letter name is null.",
              HttpURLConnection.HTTP_BAD_REQUEST);
    }

    Long orgID = this.getSessionOrgId();
    Long userIdId = this.getSessionUserId();
    Date currentDate = new Date();

    Map ret = new HashMap();
    // With no files list the request returns an empty map and creates nothing.
    if (files != null) {

      RegAuthPinLetterService service = new RegAuthPinLetterService(appContext, null);
      for(HttpResponse file : files) {

        // A file without content or not recognised as PDF aborts the request; letters from earlier
        // files in the loop have already been passed to insertNewBo.
        if (file.getContent() == null) {
          throw new ErrorCodeException("Cannot create registration authority pin letter. "
                  + "File content of '" + file + "' is null.");
        }
        if (!StringUtils.isPdfType(file.getContent())) {
          throw new ErrorCodeException("Cannot create registration authority pin letter. "
                  + "File type of '" + file + "' is not PDF.");
        }

        RegAuthPinLetter pinLetter = new RegAuthPinLetter();
        pinLetter.setPinLetterName(pinLetterName);
        pinLetter.setDocumentName(PathUtils.getFileName(file.getFilePath()));
        pinLetter.setDocumentContent(file.getContent());
        pinLetter.setOrgId(orgID);
        pinLetter.setCreatedBy(userIdId);
        pinLetter.setModifiedBy(userIdId);
        pinLetter.setCreatedDate(currentDate);
        pinLetter.setModifiedDate(currentDate);

        try {
          service.insertNewBo(pinLetter, conn);
        } catch (BoException ex) {
          throw createInternalError(ex.getMessage(), ex);
        }
        // The result is keyed by the primary key of the letter after insertNewBo.
        ret.put(pinLetter.getPrimaryKey().toString(), toDataMap(pinLetter));
      }
    }
    return ret;
  }

  private final void deletePinLetters(final Long[] pinLetterIds, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException, SQLException {

    if (session.isAllowed(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter",
            appContext, conn) == false) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete registration authority pin letter.",
              HttpURLConnection.HTTP_FORBIDDEN);
    }

    // A null id array deletes nothing; every id is deleted with the session organisation passed
    // along.
    if (pinLetterIds != null) {
      Long orgId = this.getSessionOrgId();
      RegAuthPinLetterService pinLetterService = new RegAuthPinLetterService(appContext, null);
      for (Long pinLetterId : pinLetterIds) {
        pinLetterService.deletePinLetter(pinLetterId, orgId, conn);
      }
    }
  }

  private final Map<String, Object> checkPatterns(final Long id, final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException, StatusException {

    // Pattern checks require the update permission and an existing letter of the session
    // organisation.
    RegAuthPinLetter savedLetter = this.getPinLetterForUpdate(id, appContext, conn);

    List<String> patterns = MapValues.getStringList(this.getParameters(), "checkpattern");
    // A missing checkpattern list is a 400 error; an empty list yields an empty result from
    // queryPatterns.
    if (patterns == null) {
      throw new ErrorCodeException("Parameter 'checkpattern' is null in request '" + this.getFullPath()
              + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
    }

    SignaturePlacer placer;
    try {
      placer = this.getPdfDocument(savedLetter);
    } catch (ParseException | PdfException ex) {
      throw createInternalError(ex.getMessage(), ex);
    }

    return queryPatterns(patterns, placer);

  }

  private SignaturePlacer getPdfDocument(final RegAuthPinLetter pinLetter) throws ParseException, PdfException {
    // The cache is per session and keyed by the letter's primary key; on a miss the stored PDF
    // bytes are parsed and the new placer is cached with its own caching enabled.
    final Cache<Long, SignaturePlacer> cache = CacheManager.getInstance().getOrCreateObjectCache(session, Long.class, SignaturePlacer.class);

    SignaturePlacer placer;
    if (cache.containsKey(pinLetter.getPrimaryKey())) {
      placer = cache.get(pinLetter.getPrimaryKey());
    } else {
      PdfDocument2 pdfDoc = new PdfDocument2(pinLetter.getDocumentContent());
      pdfDoc.setName(pinLetter.getDocumentName());
      placer = new SignaturePlacer(pdfDoc);
      placer.setCacheEnabled(true);
      cache.put(pinLetter.getPrimaryKey(), placer);
    }
    return placer;
  }

  /**
   * Maps each pattern text to the positions found for it as maps, or to an empty list when nothing
   * matches; repeated patterns collapse into one key. A null or empty list gives an empty map.
   */
  private static Map<String, Object> queryPatterns(final List<String> patterns, final SignaturePlacer placer) throws ErrorCodeException {
    if (CollectionUtils.isNullOrEmpty(patterns)) {
      return Collections.emptyMap();
    }
    try {
      Map result = new HashMap();
      for (String pattern : patterns) {
        List<PdfSigPosition> findings = placer.findMatches(new KeywordPlacement(pattern));
        if (CollectionUtils.isNotEmpty(findings)) {
          result.put(pattern, findings.stream()
                  .map(PdfSigPosition::toMap)
                  .collect(Collectors.toList()));
        } else {
          result.put(pattern, Collections.emptyList());
        }
      }
      return result;
    } catch (ParseException ex) {
      throw createInternalError(ex.getMessage(), ex);
    }
  }

  private final RegAuthPinLetter getPinLetterForUpdate(final Long pinLetterId, final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException, StatusException {

    if (session.isAllowed(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
            appContext, conn) == false) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update a registration authority pin letter.",
              HttpURLConnection.HTTP_FORBIDDEN);
    }

    RegAuthPinLetterService service = new RegAuthPinLetterService(appContext, null);
    RegAuthPinLetter regAuthPinLetter = service.getPinLetter(pinLetterId, this.getSessionOrgId(), conn);
    // A letter not found for this id and organisation is reported as a not-found error instead of
    // returning null.
    if (regAuthPinLetter == null) {
      throw itemNotFoundError("RegAuthPinLetter", pinLetterId);
    }

    return regAuthPinLetter;
  }

  /**
   * Builds the HTML page for the list of RegAuthPinLetters.
   *
   * @return the completed HTML page
   */
  private final StringBuilder buildListPage() {

    // Renders resultMap with the list template.
    return renderMap(resultMap, "registauth_pinletter", true);
  }

  /**
   * Builds the HTML details page of a RegAuthPinLetter.
   *
   * @return the completed HTML page
   */
  private final StringBuilder buildDetailsPage() {

    StringBuilder result = new StringBuilder();
    // The details page is the fixed details template followed by resultMap converted to text.
    result.append(getPatternText("pattern/pattern_registauth_pinletter_details.html"));
    StringUtils.appendText(result, toStringMap(resultMap));

    return result;
  }

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }


  // </editor-fold>

}
