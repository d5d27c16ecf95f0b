/*
 * Builds the admin dashboard page on top of the error page. Its template is the page pattern with
 * the admin meta tags, the external admin footer and the dashboard content inserted at their
 * markers.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;

public class AdminDashboardPage2 extends ErrorPage2 {
    public AdminDashboardPage2(SecSignIdWebServer request, Throwable cause, Connection connection) {
        super(request, cause, connection);
    }

    @Override
    protected StringBuilder loadTemplate() {
        StringBuilder builder = this.loadPattern(this.htmlPattern);
        String[] templates = new String[] {"template_metatags_admin_token.html", "template_metatags_admin.html"};
        this.insertAtMarker(this.loadPatterns(templates), builder, "%template_metatags_admin%");
        this.insertAtMarker(this.loadPattern("template_footer_admin_external.html"), builder, "%template_footer_admin_external%");
        this.insertAtMarker(this.loadTemplateBuilder(), builder, "%dashboard_template%");
        // Fills %themelinks% with the request language's text entries as JSON, after all inserts,
        // so the marker can also come from an inserted part.
        StringUtils.replacePlaceholders(builder, Collections.singletonMap("%themelinks%", JsonFormatter.toJson(this.serverInfo.getTextEntries(this.getLanguage(), this.connection))), false);
        return builder;
    }
}
