/*
 * Reads and saves the session organisation's two portfolio view configurations, the internal and
 * the public QR code view. GET loads or creates both and maps them into resultMap with the
 * organisation's translator and the locale. POST works only for JSON requests. It loads both,
 * reads each view's title, details, accessible flag and section list from the request, and saves a
 * view only when hasChanges reports a difference. PUT is refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class InternalPortfolioViewHandler
  extends RestRequestHandler
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return GET_POST_METHODS;
  }

  @Override
  protected void executeGet(AppContext req, Connection con) throws StatusException, SQLException, ErrorCodeException
  {
    if (isJsonRequest())
    {
      getOptionalParam("config").map(Object::toString);
    }

    PortfolioViewSettingsService viewSettingsService = new PortfolioViewSettingsService(req, getAuthContext());
    try
    {
      // Any failure while loading or mapping is logged with the user and organisation and rethrown
      // unchecked, so the caller gets a runtime error rather than an error code.
      resultMap = PortfolioViewMapper.buildPortfolioViewMap(
          viewSettingsService.getOrCreateViewSettings(QrViewType.QRCODE_INTERNAL_VIEW, getSessionOrgId(), con),
          viewSettingsService.getOrCreateViewSettings(QrViewType.QRCODE_PUBLIC_VIEW, getSessionOrgId(), con),
          req.getTranslator(this.getEffectiveOrgId()),
          this.getLocale());
    }
    catch (Exception ex)
    {
      Logger.logWarning("Could not load the portfolio view config for user " + this.getSessionUserId() + " and ord " + this.getSessionOrgId() + ": " + ex.getMessage());
      throw new RuntimeException(ex);
    }
  }

  @Override
  protected void executePost(AppContext req, Connection con) throws ErrorCodeException, SQLException
  {
    // Non-JSON posts return without reading or changing anything.
    if (!isJsonRequest())
    {
      return;
    }
    try
    {
      PortfolioViewSettingsService viewSettingsService = new PortfolioViewSettingsService(req, getAuthContext());
      PortfolioViewOptions currentInternalViewSettings = viewSettingsService.getOrCreateViewSettings(QrViewType.QRCODE_INTERNAL_VIEW, getSessionOrgId(), con);
      PortfolioViewOptions currentPublicViewSettings = viewSettingsService.getOrCreateViewSettings(QrViewType.QRCODE_PUBLIC_VIEW, getSessionOrgId(), con);

      // Absent titles or details become empty Optionals, which are passed to hasChanges and
      // withUpdates as they are.
      Optional<String> internalViewTitle = Optional.ofNullable(getParameter("title_internal_view"));
      Optional<String> internalViewDetails = Optional.ofNullable(getParameter("details_internal_view"));
      boolean internalViewActive = this.isParamTrue("internal_accessible");
      List<PortfolioSection> internalViewItems = this.internalViewItems();

      // Comparing first avoids a save when the request repeats the stored values. The two views
      // are handled independently, so one may be saved while the other is not.
      if (currentInternalViewSettings.hasChanges(internalViewActive, internalViewItems, internalViewTitle, internalViewDetails))
      {
          PortfolioViewOptions updatedInternalViewSettings = currentInternalViewSettings.withUpdates(internalViewActive, internalViewItems, internalViewTitle, internalViewDetails);
          viewSettingsService.saveViewSettings(updatedInternalViewSettings, con);
      }

      Optional<String> publicViewTitle = Optional.ofNullable(this.getParameter("title_public_view"));
      Optional<String> publicViewDetails = Optional.ofNullable(this.getParameter("details_public_view"));
      boolean publicViewActive = this.isParamTrue("public_accessible");
      List<PortfolioSection> publicViewItems = this.publicViewItems();

      if (currentPublicViewSettings.hasChanges(publicViewActive, publicViewItems, publicViewTitle, publicViewDetails))
      {
        PortfolioViewOptions updatedPulicViewSettings = currentPublicViewSettings.withUpdates(publicViewActive, publicViewItems, publicViewTitle, publicViewDetails);
        viewSettingsService.saveViewSettings(updatedPulicViewSettings, con);
      }
    }
    catch (Exception ex)
    {
      // Errors, including an unknown section name, are logged and rethrown unchecked.
      Logger.logException(ex, "Updating InternalPortfolioViewSettings failed.");
      throw new RuntimeException(ex);
    }
  }

  private final List<PortfolioSection> internalViewItems()
  {
    // Each string must be the exact name of a PortfolioSection constant; valueOf is case-sensitive
    // and throws IllegalArgumentException for any other value.
    return this.getStringList("internal_portfolio_view_items").stream().map(value -> PortfolioSection.valueOf(value)).collect(Collectors.toList());
  }

  private final List<PortfolioSection> publicViewItems()
  {
    // Converts the public view's section names the same way, with the same exact-name rule.
    return this.getStringList("public_portfolio_view_items").stream().map(value -> PortfolioSection.valueOf(value)).collect(Collectors.toList());
  }

  @Override
  protected void executePut(AppContext req, Connection con) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

}
