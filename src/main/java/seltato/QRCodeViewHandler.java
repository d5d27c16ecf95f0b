/*
 * Serves a document overview reached through a QR code. loadPageData reads the QR parameter as a
 * view version and either builds a preview or looks up the stored view, then checks that the kinds
 * match. It asks the view to create the document for the public or internal case, and may store a
 * redirect or open an external session with the view's external secret. The result is JSON
 * details, supplemental download data, or an HTML page that getTemplateHtml renders from the view
 * type stored in resultMap. The session in externalSession decides between internal and public
 * behaviour.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public class QRCodeViewHandler
  extends SignaturePortalBasePage
{
  /**
   * The viewer's session: the session of the request, or the external session opened with the
   * secret of the viewed portfolio.
   */
  private AbstractServerSession externalSession;

  @Override
  protected void init(ServerConnection connection, HttpRequest3 request, RequestPath path, Long orgId, AbstractServerSession session)
  {
    super.init(connection, request, path, orgId, session);
    // Starts from the request's own session; loadPageData may replace it with an external one.
    this.externalSession = this.session;
  }

  @Override
  protected void loadPageData(AppContext req, Connection con) throws SQLException, ErrorCodeException, StatusException
  {
    //get param
    Optional<String> qrIdentifier = Optional.ofNullable(this.getStringParam("QR"));
    // The QR value names a ViewVersion constant, matched exactly by valueOf. It also names the
    // parameter that holds the view identifier: with QR=X the identifier is read from parameter X.
    // PREVIEW needs no lookup.
    if(!qrIdentifier.isPresent())
    {
      throw unknownParameterError();
    }

    //evaluate param
    ViewVersion qrIdentifierViewVersion = ViewVersion.valueOf(qrIdentifier.get());

    //create document overview
    DocumentView documentView = qrIdentifierViewVersion == ViewVersion.PREVIEW ? new PortfolioPreviewView() : this.fetchQRView(this.getStringParam(qrIdentifier.get()), req, con);
    // A looked-up view whose kind differs from the version in the request is refused.
    if(documentView.getViewKind() != qrIdentifierViewVersion )
    {
      Logger.logWarning("Fetched QRView Version does not match the Version from the uri.");
      throw unknownParameterError();
    }
    if(documentView.isAvailable(con))
    {
      Logger.logWarning("Fetched QRView is not valid.");
      throw new ErrorCodeException("Document Overview is no longer available. It may have been deleted.", 404);
    }
    // The public flag passed here is true only when a session exists and it is not external.
    ViewAvailability viewAvail = documentView.createDocument(this.isPublicView(), con);
    if(viewAvail == ViewAvailability.REQUIRES_CONFIGURATION )
      throw new ErrorCodeException("The Document Overview is currently disabled. To enable it, go to Annotation Settings \u2192 QR-Code \u2192 Document Overview.", 403);

    else if(viewAvail == ViewAvailability.REQUIRES_LOGIN)
    {
      // For a login requirement the method returns without the view type in resultMap; a redirect
      // is stored only in the internal case.
      this.redirectToInternalView();
      return;
    }
    else if(DocumentViewType.PORTFOLIO_VIEW == documentView.getCurrentViewType() && (this.externalSession == null || AbstractServerSession.isExternalSession(this.externalSession)))
      try
      {
        //fetch current user and auth with external secret
        this.externalSession = (PortalExternalSession2) startAuthentication(null, documentView.getStringDetail("external_secret"), 6, true);
      }
      catch(PortfolioException portfolioException)
      {
        throw new RuntimeException(portfolioException);
      }

    // For a portfolio view with no session or an external one, externalSession now holds the
    // session opened with the view's external secret. The view type stored here is what
    // getTemplateHtml renders from.
    resultMap.put("qr_code_view_type", documentView.getViewType());
    // When a session exists, it is registered as the request-scoped AbstractServerSession.
    if(this.externalSession != null)
      SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, this.externalSession);
    if(hasAnyParam("Download"))
    {
      // A Download request replaces resultMap entirely with the supplemental details.
      resultMap = documentView.getSupplementalDetails(this.isPublicView(), con, req);
    }
    else if(this.isJsonRequest())
    {
      // Internal viewers get buildDetails and all others buildExtraDetails, both built with the
      // organisation's translator and the locale.
      resultMap = this.isInternalView()
        ? documentView.buildDetails(req.getTranslator(this.getEffectiveOrgId()), this.getLocale(), this.getSessionOrgId(), req, this.getAuthContext(), con)
        : documentView.buildExtraDetails(req.getTranslator(this.getEffectiveOrgId()), this.getLocale(), this.getSessionOrgId(), req, this.getAuthContext(), con);
    }
  }

  @Override
  public StringBuilder getTemplateHtml()
  {
    // Depends on loadPageData having stored a DocumentViewType under qr_code_view_type in
    // resultMap.
    StringBuilder result = this.renderTemplate(((DocumentViewType)this.resultMap.get("qr_code_view_type")).getTemplatePath());
    StringUtils.replacePlaceholders(result, this.buildParameters(this.resultMap));
    return result;
  }

  private final void redirectToInternalView()
  {
    if(this.isInternalView())
    {
      Logger.logInfo("Redirect User to internal QRView.");
      // The redirect target is the current request URI with access=internal appended.
      this.resultMap.put("sendredirect", CrlUrl.appendParam(this.getRequest().getRequestUri(), "access=internal"));
    }
  }

  public DocumentView fetchQRView(String identifier, AppContext req, Connection con) throws StatusException
  {
    return this.findQRView(identifier, req, con);
  }

  private final DocumentView findQRView(String identifier, AppContext req, Connection con) throws StatusException
  {
    // A null identifier, a failed lookup and an empty lookup all end in StatusException.
    return Optional.ofNullable(identifier).map(DocumentEntity::new).flatMap((documentEntity) -> this.tryFetchQRView(documentEntity, req, con)).orElseThrow(() -> new StatusException("QRView not found"));
  }

  private final Optional<DocumentView> tryFetchQRView(DocumentEntity documentEntity, AppContext req, Connection con)
  {
    QRCodeViewService qrCodeViewService = new QRCodeViewService(req, this.getAuthContext());
    try
    {
      // Any lookup exception is logged and turned into an empty result.
      return Optional.ofNullable(qrCodeViewService.findQRCodeView(documentEntity,con));
    }
    catch (Exception ex)
    {
      Logger.logException(ex, "QRView could not be fetched");
      return Optional.empty();
    }
  }

  private final boolean isInternalView()
  {
    // True when there is no session or the session is external; isPublicView is its negation.
    return this.externalSession == null || AbstractServerSession.isExternalSession(this.externalSession);
  }

  private final boolean isPublicView()
  {
    return !this.isInternalView();
  }
}
