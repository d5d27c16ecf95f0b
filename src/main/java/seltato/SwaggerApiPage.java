/*
 * Admin page showing the Swagger REST API. After the common placeholders are filled, it inserts
 * the request's result map as JSON and the REST base path.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class SwaggerApiPage extends AdminPage {

	public SwaggerApiPage(final SecSignIdWebServer request) {
		super(request, "secsignid-admin-swagger-rest-api.html", null);
	}

	@Override
	protected void fillPlaceholders(final StringBuilder pageContent) {
		super.fillPlaceholders(pageContent);

		// Requires the request to be a RestRequestHandler, because the cast fails otherwise.
		final RestRequestHandler request = this.getAdminRequest();
		final Map<String, String> placeHolders = new HashMap<>();
		placeHolders.put("%swagger-json%", JsonFormatter.toJson(request.getResultMap()));
		placeHolders.put("%resturl%", request.getBasePath());
		StringUtils.replacePlaceholders(pageContent, placeHolders, false);
	}
}
