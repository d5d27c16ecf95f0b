package seltato;

import java.util.HashMap;
import java.util.List;

/**
 * Localized strings, stores title, message and options per language id.
 */
public class LocalizedStrings {
	/**
	 * Key used for the texts given to the constructor. It is shared by all instances.
	 */
	private static Integer defaultLanguageIndex = 0;
	private boolean markup;
	/** The line the app shows in place of the service address; no request fills it, so it stays empty. */
	private String summary = "";

	/**
	 * Store all LocalizedEntry objects with key = langId.
	 */
	HashMap<Integer, LocalizedEntry> translations;

	public LocalizedStrings() {
		this.translations = new HashMap<Integer, LocalizedEntry>();
	}

	public LocalizedStrings(String title, String message, List<String[]> options) {
		this();

		// Default strings are stored under the default language index.
		translations.put(defaultLanguageIndex, new LocalizedEntry(title, message, options));
	}

	/**
	 * Local wrapper.
	 */
	private class LocalizedEntry {
		String title;
		String message;
		List<String[]> options;

		public LocalizedEntry(String title, String message, List<String[]> options) {
			this.title = title;
			this.message = message;
			this.options = options;
		}
	}

	/**
	 * Lookup order: the requested language, then the id LanguageDao returns for "en", then index
	 * 0. As a last resort an empty entry is returned, so callers get null fields instead of a
	 * NullPointerException.
	 */
	private final LocalizedEntry findEntry(int languageIndex) {
		if (translations.get(languageIndex) != null) {
			return translations.get(languageIndex);
		}

		Integer fb = LanguageDao.codeToId("en");

		if (translations.get(fb) != null) {
			return translations.get(fb);
		}

		if (translations.get(defaultLanguageIndex) != null) {
			return translations.get(0);
		}

		// Emergency use: no title, no message.
		return new LocalizedEntry(null, null, null);
	}

	/**
	 * The no-argument getters ask for index 0, so they still go through the fallback chain.
	 */
	public String getTitle() {
		return getTitle(0);
	}

	public String getTitle(int languageIndex) {
		return findEntry(languageIndex).title;
	}

	public String getMessage() {
		return getMessage(0);
	}

	public String getMessage(int languageIndex) {
		return findEntry(languageIndex).message;
	}

	public List<String[]> getOptions() {
		return getOptions(0);
	}

	public List<String[]> getOptions(int languageIndex) {
		return findEntry(languageIndex).options;
	}

	public void setTexts(int languageIndex, String title, String message) {
		setTexts(languageIndex, title, message, null);
	}

	/**
	 * Replaces any existing entry for this language. The three-argument overload stores null
	 * options.
	 */
	public void setTexts(int languageIndex, String title, String message, List<String[]> options) {
		translations.put(languageIndex, new LocalizedEntry(title, message, options));
	}

	public boolean isMarkup() {
		return markup;
	}

	public void setMarkup(boolean markup) {
		this.markup = markup;
	}

	public String getSummary() {
		return summary;
	}
}
