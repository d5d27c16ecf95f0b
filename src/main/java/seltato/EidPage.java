/*
 * Renders the eID admin page. It layers in the request's dashboard template, a caller-supplied
 * header fragment, the admin meta tags and external footer, and the organization's text entries as
 * JSON.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;

public class EidPage extends AdminPage {

	public String headerPattern;

	public EidPage(final SecSignIdWebServer request, final String headerPattern, final Connection connection) {
		super(request, "secsignid-eid.html", connection);
		this.headerPattern = headerPattern;
	}

	@Override
	protected StringBuilder loadTemplate() {
		final long startMs = System.currentTimeMillis();
		final StringBuilder builder = super.loadTemplate();

		// Casts the request to RestRequestHandler, so this fails with a ClassCastException for any
		// other request type.
		insertAtMarker(this.getAdminRequest().getTemplateBuilder(), builder, "%dashboard_template%");

		insertAtMarker(StringUtils.nullToEmpty(headerPattern), builder, "%headerpattern%");

		// The base loadTemplate already replaced the first occurrence of this marker, so this
		// insert only has an effect if the marker appears a second time.
		insertAtMarker(this.loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"),
				builder, "%template_metatags_admin%");
		insertAtMarker(this.loadPattern("template_footer_admin_external.html"), builder,
				"%template_footer_admin_external%");
		
		StringUtils.replacePlaceholders(builder, Collections.singletonMap("%themelinks%", JsonFormatter.toJson(serverInfo.getTextEntries(this.getLanguage(), connection))), false);

		Logger.logVerbose("Rendering html page took " + (System.currentTimeMillis() - startMs) + "ms.");
		return builder;
	}

}
