/*
 * Builds admin pages by extending the base template with admin meta tags and an admin footer, and
 * can swap country and phone-code select placeholders for language-specific select markup.
 * Subclasses inherit loadTemplate and call insertCountrySelects on page content they have already
 * built.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class AdminPage extends HtmlTemplatePage {

	public AdminPage(final SecSignIdWebServer request, final String htmlPattern, final Connection connection) {
		super(request, htmlPattern, connection);
	}

	/**
	 * Runs the base load first. Each fragment then replaces only the first occurrence of its
	 * marker, and a marker that is missing leaves the page unchanged.
	 */
	@Override
	protected StringBuilder loadTemplate() {
		final StringBuilder builder = super.loadTemplate();
		insertAtMarker(this.loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), builder, "%template_metatags_admin%");
		insertAtMarker(this.loadPattern("template_footer_admin.html"), builder, "%template_footer_admin%");
		return builder;
	}

	/**
	 * Returns true if either tag was found. If a select pattern is missing, its tag is replaced
	 * with an empty string so the raw placeholder never reaches the page. For example, language
	 * "de" loads "pattern/pattern_country_select_de.html".
	 */
	protected boolean insertCountrySelects(final StringBuilder pageContent) {
		if (pageContent == null) {
			return false;
		}
		boolean found = false;
		final long startTime = System.currentTimeMillis();
		final String plSelectTag = "%country-select%";
		final int fIdx = pageContent.indexOf(plSelectTag);
		if (fIdx > -1) {
			StringBuilder patternContent = this.loadPattern("pattern/pattern_country_select_" + this.getLanguage() + ".html");
			final Map<String, String> placeHolders = new HashMap<>();
			if (patternContent == null) {
				placeHolders.put(plSelectTag, "");
			} else {
				placeHolders.put(plSelectTag, patternContent.toString());
			}
			StringUtils.replacePlaceholders(pageContent, placeHolders, false);
			found = true;
		}

		final String countryCodeTag = "%phone-countrycode-select%";
		final int fIdx2 = pageContent.indexOf(countryCodeTag);
		if (fIdx2 > -1) {
			StringBuilder patternContent = this.loadPattern("pattern/pattern_country_phone_select_" + this.getLanguage() + ".html");
			final Map<String, String> placeHolders2 = new HashMap<>();
			if (patternContent == null) {
				placeHolders2.put(countryCodeTag, "");
			} else {
				placeHolders2.put(countryCodeTag, patternContent.toString());
			}
			StringUtils.replacePlaceholders(pageContent, placeHolders2, false);
			found = true;
		}

		Logger.logFine("Insertion of country code selects took " + (System.currentTimeMillis() - startTime) + "ms.");
		return found;
	}
}
