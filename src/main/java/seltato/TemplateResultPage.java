/*
 * Wraps an already loaded HttpResponse, uses its file name as the pattern, and returns the
 * response unchanged from getTemplate.
 */
package seltato;

public class TemplateResultPage extends HtmlTemplatePage {

	private HttpResponse template;

	public TemplateResultPage(SecSignIdWebServer request, HttpResponse template) {
		super(request, template.getFileName(), null);
		this.template = template;
	}

	@Override
	public HttpResponse getTemplate() {
		return template;
	}
}
