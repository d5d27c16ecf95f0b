package seltato;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The translations of a form field label, keyed by language code ("de", "en", ...).
 */
public class FieldType extends TransferObject {

	private static final long serialVersionUID = 20250801001L;

	/** Language whose text is shown when no language is asked for. */
	public static final String DEFAULT_LANGUAGE = "en";

	private final Map<String, String> translations;

	public FieldType(Map<String, String> translations) {
		// The given map is copied, so later changes to it do not reach this object. Insertion
		// order is kept for the fallback in getText.
		this.translations = translations == null ? new LinkedHashMap<>() : new LinkedHashMap<>(translations);
	}

	public Map<String, String> getTranslations() {
		return Collections.unmodifiableMap(translations);
	}

	/**
	 * The text in the default language, else the first text there is; null without any text.
	 */
	public String getText() {
		String text = translations.get(DEFAULT_LANGUAGE);
		if (text == null && !translations.isEmpty()) {
			// The fallback is the first entry in insertion order. For example {de=Name, fr=Nom}
			// without "en" gives "Name".
			text = translations.values().iterator().next();
		}
		return text;
	}

	@Override
	public String toString() {
		// With no translations this returns the text "null".
		return String.valueOf(getText());
	}
}
