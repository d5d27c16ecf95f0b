/*
 * Serves organization theme CSS. Themed files are loaded as resources and handed out through
 * getTemplate. The four fixed base files are loaded as pattern text and get the organization's
 * color variables, per-selector font and color properties, logo positions and default font face
 * inserted at two markers.
 */
package seltato;

import java.sql.Connection;
import java.util.Map;

import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeStyle;

public class OrgThemeCssPage extends HtmlTemplatePage {

	private boolean themed;
	private HttpResponse themeTemplate;

	public OrgThemeCssPage(final SecSignIdWebServer request, final String htmlPattern,
			final Connection connection) {
		super(request, htmlPattern, connection);

		String fileName = PathUtils.getFileName(htmlPattern);

		// Exactly the four listed files are unthemed. Every other file name counts as themed and
		// is reported as cacheable.
		themed = !(fileName.equals("secsignid_variables.css") ||
				   fileName.equals("login.css") ||
				   fileName.equals("secsignid_id.css") ||
				fileName.equals("secsignid_dashboard_signatureportal.css"));
	}

	@Override
	public boolean isCacheable() {
		return themed;
	}

	@Override
	protected StringBuilder loadPattern(final String htmlPattern) {

		// In the themed branch the method returns null. render then returns an empty builder and
		// skips fillPlaceholders, so the CSS is reached only through getTemplate.
		if (themed) {

			try {
				themeTemplate = WebServer.loadResource(htmlPattern, getOrganizationId(), true);
			} catch (Exception e) {
				Logger.logException(e, "Cannot get pattern '" + htmlPattern + "'");
			}
		}
		else
			return request.getPatternText(htmlPattern);

		return null;
	}

	@Override
	public HttpResponse getTemplate() {

		// Loads the resource lazily on first access.
		if (themed && themeTemplate == null)
			loadPattern(this.htmlPattern);

		return themeTemplate;
	}

	@Override
	protected void fillPlaceholders(final StringBuilder pageContent) {

		// Common placeholders
		super.fillPlaceholders(pageContent);

		// CSS generation starts here

		final Map<String, String> colorMap;

		// Colors cached in the session are used only when the request session's "v" value is
		// "preview". Otherwise the organization's stored colors apply.
		if ("preview".equals(request.getRequestSession()
				.getCachedMap("v")) &&
				session != null && session.hasCachedMap("colors"))
			colorMap = (Map<String, String>) session.getCachedMap("colors");
		else
			colorMap = serverInfo.getColorVariables(connection);

		final var cssHelper = CssBuilder.create();

		for (final Map.Entry<String, String> entry : colorMap.entrySet())
			cssHelper.addProperty(entry.getKey(), entry.getValue());

		for (final OrgThemeStyle style : serverInfo.getStyles(connection).values()) {
			// Uses the last space-separated part of the selector, so ".card h2" gives "h2" and the
			// properties --fs-h2, --fw-h2 and --c-h2. A part that is empty after sanitizing is
			// skipped.
			final var tag = StringUtils.sanitize(StringUtils.splitOn(style.getSelector(), ' ').getLast());
			if (tag.isEmpty())
				continue;
			cssHelper.addScopedProperty("--fs-", tag, style.getFontSize())
				.addScopedProperty("--fw-", tag, style.getFontWeight())
				.addScopedProperty("--c-", tag, style.getColor());
		}

		cssHelper.addProperty("--logo-position", serverInfo.getEmailLogoUrl(connection));
		cssHelper.addProperty("--logo-login-position", serverInfo.getSecondaryLogoUrl(connection));

		// A font face is added only when a font id is configured and a default font exists. Adding
		// it also sets --font-family, which is why this runs before buildRules.
		if (serverInfo.getConfig(connection).getDashboardFontId() != null) {
			final OrgThemeFont orgThemeFont = serverInfo.getDefaultFont(connection);
			if (orgThemeFont != null)
				cssHelper.addFontFace(
						PathUtils.stripFileName(orgThemeFont.getName()),
						orgThemeFont.getStyle(),
						orgThemeFont.getWeight(),
						serverInfo.getDefaultFontDataUrl(connection));
		}

		insertAtMarker(cssHelper.buildRules(), pageContent, "--orgthemecssstyles:0");
		insertAtMarker(cssHelper.buildFontFaceCss(), pageContent, "@orgthemefontfaces{}");
		
		// Replace image URLs
		StringUtils.replacePlaceholders(pageContent, DashboardLoginRouter.toTemplateMap(serverInfo.getImageDataUrls(connection)), false);
	}
}
