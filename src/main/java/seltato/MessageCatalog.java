package seltato;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Texts of the numeric message ids.
 * <p>
 * The texts are read from the resource bundle {@value #BUNDLE_NAME} of the class path, for the
 * language that was set or asked for, with the key being the decimal message id. A text may hold
 * the placeholders {0}, {1}, ... of {@link MessageFormat} for the arguments. Where no bundle or no
 * text for the id is present, the id is rendered with its arguments instead, as
 * <code>[id]</code> or <code>[id: arg0, arg1]</code>.
 */
public final class MessageCatalog {

	/**
	 * Base name of the resource bundle, e.g. localBundle_de.properties for German.
	 */
	public static final String BUNDLE_NAME = "localBundle";

	/**
	 * Language used by the calls that name none; the default locale's language until set.
	 */
	private static volatile Locale language = Locale.getDefault();

	private MessageCatalog() {
	}

	/**
	 * Sets the language of the calls that name none. A null or empty language is ignored.
	 */
	public static void setLanguage(String lang) {
		if (lang != null && !lang.trim().isEmpty()) {
			// Underscores become hyphens, so "de_DE" parses as the tag "de-DE". Because the field
			// is volatile, other threads see the new language.
			language = Locale.forLanguageTag(lang.trim().replace('_', '-'));
		}
	}

	/**
	 * Returns the bundle of the given language, or null if no bundle is present.
	 */
	@Nullable
	public static ResourceBundle getBundle(String lang) {
		// A null or empty lang uses the set language. Unlike setLanguage, this method does not
		// trim lang.
		return bundleOf(lang == null || lang.isEmpty() ? language : Locale.forLanguageTag(lang.replace('_', '-')));
	}

	@Nullable
	private static ResourceBundle bundleOf(@NotNull Locale locale) {
		try {
			// ResourceBundle keeps loaded bundles in its own cache.
			return ResourceBundle.getBundle(BUNDLE_NAME, locale, MessageCatalog.class.getClassLoader());
		} catch (MissingResourceException e) {
			// A missing bundle gives null, and render then falls back to "[id]".
			return null;
		}
	}

	/**
	 * The text of the id in the given bundle, or null if the bundle is null or lacks the id.
	 */
	@Nullable
	private static String textOf(@Nullable ResourceBundle bundle, @NotNull String key) {
		// Checking containsKey first avoids the MissingResourceException that getString throws for
		// an unknown key.
		if (bundle == null || !bundle.containsKey(key)) {
			return null;
		}
		return bundle.getString(key);
	}

	/**
	 * Renders the message: the bundle text with the arguments put in, or else the key with the
	 * arguments.
	 */
	@NotNull
	static String render(@Nullable ResourceBundle bundle, @NotNull String key, Object... args) {
		String text = textOf(bundle, key);
		boolean hasArgs = args != null && args.length > 0;
		if (text != null) {
			// MessageFormat is used only when there are arguments. Without them, a text such as
			// "don't" keeps its apostrophe, which MessageFormat would remove.
			return hasArgs ? new MessageFormat(text, bundle.getLocale()).format(args) : text;
		}
		// For example, key "1234" with arguments "a" and 5 gives "[1234: a, 5]". With no arguments
		// it gives "[1234]".
		StringBuilder sb = new StringBuilder("[").append(key);
		if (hasArgs) {
			sb.append(": ");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(args[i]);
			}
		}
		return sb.append(']').toString();
	}

	public static String getMessage(ResourceBundle bundle, int id, Object... args) {
		return render(bundle, String.valueOf(id), args);
	}

	public static String getMessage(String lang, int id, Object... args) {
		return render(getBundle(lang), String.valueOf(id), args);
	}

	public static String getMessage(Locale locale, int id, Object... args) {
		// A null locale uses the set language.
		return render(bundleOf(locale == null ? language : locale), String.valueOf(id), args);
	}

	public static String getMessage(int id, Object... args) {
		return render(bundleOf(language), String.valueOf(id), args);
	}

	/**
	 * This and the methods below only forward to getMessage and differ in name alone.
	 */
	public static String getText(int id) {
		return getMessage(id);
	}

	public static String getText(String lang, int id) {
		return getMessage(lang, id);
	}

	public static String getString(int id) {
		return getMessage(id);
	}

	public static String getMessageText(int id) {
		return getMessage(id);
	}

	public static String lookup(int id) {
		return getMessage(id);
	}

	public static String getTooltip(int id) {
		return getMessage(id);
	}

	public static String localize(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String translate(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String translate(String lang, int id, Object... args) {
		return getMessage(lang, id, args);
	}

	public static String format(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String formatMessage(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String formatText(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String formatAll(int id, Object... args) {
		return getMessage(id, args);
	}

	public static String formatTooltip(int id, Object... args) {
		return getMessage(id, args);
	}

	/**
	 * Whether the bundle of the set language has a text for the id.
	 */
	public static boolean hasText(int id) {
		// Only the bundle of the set language is checked, including its ResourceBundle parents.
		return textOf(bundleOf(language), String.valueOf(id)) != null;
	}

	/**
	 * The text of the key in the set language, or the given default where there is none.
	 */
	public static String get(String key, String defaultText) {
		String text = textOf(bundleOf(language), key);
		return text != null ? text : defaultText;
	}

	/**
	 * The text of the id in the base bundle, whatever language is set.
	 */
	public static String getDefaultMessage(int id) {
		// Locale.ROOT asks for the base bundle, the one without a language suffix.
		return getMessage(Locale.ROOT, id);
	}

	/**
	 * The text of the key in the given language.
	 *
	 * @param nullIfMissing whether a missing text gives null instead of the rendered key
	 */
	@Nullable
	public static String getLocalizedMessage(String key, String lang, boolean nullIfMissing) {
		ResourceBundle bundle = getBundle(lang);
		// This costs a second lookup, but it lets a missing text give null instead of "[key]".
		if (nullIfMissing && textOf(bundle, key) == null) {
			return null;
		}
		// No arguments are passed, so the text comes back exactly as written in the bundle.
		return render(bundle, key);
	}
}
