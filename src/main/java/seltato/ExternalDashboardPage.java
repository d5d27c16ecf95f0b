/*
 * Renders the external admin dashboard from its own pattern. It inserts meta tags, the external
 * footer, the dashboard body and the theme text JSON.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;

public class ExternalDashboardPage extends AdminDashboardPage{

	public ExternalDashboardPage(final SecSignIdWebServer request, final Connection connection) {
		super(request, connection);
		setHtmlPattern("secsignid-admin-dashboard-external.html");
	}

	/**
	 * Skips the AdminPage template chain entirely and builds only from this class's html pattern.
	 */
	@Override
	protected StringBuilder loadTemplate() {
		final StringBuilder builder = loadPattern(this.getHtmlPattern());

		insertAtMarker(this.loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"),
				builder, "%template_metatags_admin%");
		insertAtMarker(this.loadPattern("template_footer_admin_external.html"), builder,
				"%template_footer_admin_external%");
		insertAtMarker(this.loadTemplateBuilder(), builder, "%dashboard_template%");
		
		StringUtils.replacePlaceholders(builder, Collections.singletonMap("%themelinks%", JsonFormatter.toJson(serverInfo.getTextEntries(this.getLanguage(), connection))), false);
		
		return builder;
	}
}
