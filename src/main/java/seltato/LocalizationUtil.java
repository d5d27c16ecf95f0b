package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class LocalizationUtil {

  /**
   * This array also serves as the lock object for cache loading.
   */
  private static final String[] LANGUAGES =
      new String[] {"de", "en", "fr", "pl", "it"};
  /**
   * Both bundles load into the same map per language, so a key in the later prefix overrides the
   * earlier one, e.g. localBundle_de.properties wins over the portal file.
   */
  private static final String[] BUNDLE_PREFIXES = new String[] {
          "signatureportal/localSignaturePortal_",
          "localBundle_"
  };

  // shared cache: language code -> (msgId -> localized string)
  private static Map<String, Map<String, String>> localizedCache;

  private static long lastLoadTime;

  /**
   * Reloads only while the static local bundle config is active, and then at most once every 5
   * seconds after the last load.
   */
  static boolean isReloadDue() {
    if (!AppContext.getInstance().getConfig().isStaticLocalBundleActive()) {
      return false;
    }
    return System.currentTimeMillis() - lastLoadTime > 5_000L;
  }

  private static Map<String, Map<String, String>> loadLocalizedMap() {
    synchronized (LANGUAGES) {

      if (localizedCache != null) {
         if (!isReloadDue()) {
           return localizedCache;
         }
         Log.logVerbose("Localized map will be reloaded because of value of USE_STATIC_LOCALBUNDLE_IN_SECSIGNID_SERVER_ACTIVE!");
      }

      // A loader failure is logged and rethrown wrapped. The assignment is then skipped, so the
      // previous cache and lastLoadTime remain.
      localizedCache = loadBundles(path -> {
        try {
          return WebServer.loadResource(path, null, false);
        } catch (Exception e) {
          Log.logException(e);
          throw new WrappedException(e);
        }
      });
      lastLoadTime = System.currentTimeMillis();
    }

    return localizedCache;
  }

  /**
   * Lade und parse die Lokalisierungsdateien für alle bekannten Sprachen.
   *
   * @param bundleLoader function which loads a referenced resource to a HTTP response
   * @return Map<Sprachcode, Map<Key, Value>>
   */
  public static Map<String, Map<String, String>> loadBundles(
          Function<String, HttpResponse> bundleLoader) {
    // Every language gets a map, which stays empty when none of its bundles could be loaded.
    Map<String, Map<String, String>> allTranslations = new HashMap<>();

    for (String lang : LANGUAGES) {
      Map<String, String> translations = new HashMap<>();

      for (final String prefix : BUNDLE_PREFIXES) {
        final String resourcePath = StringUtils.appendIfMissing(prefix, "_") + lang + ".properties";
        final HttpResponse response = bundleLoader.apply(resourcePath);

        if (response != null) {
          try {
            parseBundle(response.getBody(), translations);
          } catch (IOException ex) {
            Log.logException(ex);
          }
        } else {
          Log.logWarning("Could not load '" + resourcePath + "'.");
        }
      }

      allTranslations.put(lang, translations);
    }

    return allTranslations;
  }

  /**
   * Falls back to English, then to an empty map; never returns null.
   */
  private static Map<String, String> getLocaleMap(String language) {
    Map<String, Map<String, String>> localizedMap = loadLocalizedMap();
    Map<String, String> localeMap = localizedMap.get(language);
    if (localeMap == null) {
      localeMap = localizedMap.get("en");
    }
    if (localeMap != null) {
      return localeMap;
    }
    return Collections.emptyMap();
  }

  /**
   * A tag is a run of 8 digits. In "a12345678b" the key "12345678" is looked up. In "12ab" the
   * partial run "12a" is copied unchanged and scanning resumes at "b".
   */
  public static StringBuilder replaceTags(CharSequence input, String language, Map<String, String> initialTagValues) {
    /* merge tag values with fallback */
    Map<String, String> tagValues = MapMerger.merge(
            initialTagValues,
            getLocaleMap(StringUtils.defaultIfEmpty(language, "en"))
    );
    int i = 0;
    int max = input.length();
    char ch;
    StringBuilder tag = new StringBuilder(8);
    StringBuilder output = new StringBuilder(max);

    while (i < max) {
      ch = input.charAt(i++);
      if (ch <= '9' && ch >= '0') {
        boolean tagOk = true;
        tag.setLength(0);
        tag.append(ch);
        // When input ends before 8 digits, the shorter run is still looked up as a key.
        for (int j = 0; j < 7 && i < max; j++) {
          ch = input.charAt(i++);
          tag.append(ch);
          if (ch > '9' || ch < '0') {
            tagOk = false;
            break;
          }
        }
        if (!tagOk) {
          output.append(tag);
        } else {
          String tagValue = tagValues.get(tag.toString());
          if (tagValue != null) {
            output.append(tagValue);
          } else {
            boolean doLog = true;
            // A tag directly followed by a digit or an uppercase letter is copied without logging.
            if (i < max) {
              ch = input.charAt(i);
              if (ch >= '0' && ch <= '9') {
                doLog = false;
              } else if (ch >= 'A' && ch <= 'Z') {
                doLog = false;
              }
            }
            if (doLog) {
              Log.logVerbose("Did not find an entry for tag '" + tag + "' and language '" + language
                  + "'.");
            }
            output.append(tag);
          }
        }
      } else {
        output.append(ch);
      }
    }
    return output;
  }

  /**
   * Exact, case-sensitive match against the five codes.
   */
  public static boolean isSupportedLanguage(@NotNull String language) {
    return Arrays.asList(LANGUAGES).contains(language);
  }

  /**
   * Parst die Lokalisierungstabelle in die übergebene Map und meldet doppelte Einträge.
   *
   * @param inputData    Byte-Array mit Daten
   * @param translations HashMap zum Einlesen der Ressource
   * @return die übergebene Map
   * @throws IOException bei Lesefehlern
   */
  private static Map<String, String> parseBundle(
      byte[] inputData, Map<String, String> translations) throws IOException {
    // Null data or a null map returns the map unchanged.
    if (inputData == null || translations == null) {
      return translations;
    }

    Set<String> translationKeys = new HashSet<>();
    ByteArrayInputStream bais = new ByteArrayInputStream(inputData);

    BufferedReader reader = new BufferedReader(new InputStreamReader(bais, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      // Lines are trimmed first, so blank lines and indented # comments are skipped.
      char c = !line.isEmpty() ? line.charAt(0) : 0;
      if (c != 0 && c != '#') {
        // a valid line holds an 8-digit key, a separator and the value
        if (line.length() < 9) {
          Log.logWarning("Found invalid line in local bundle: " + line);
          continue;
        }

        // The character at index 8 is the separator and is dropped whatever it is. "91000042=Text"
        // yields key "91000042" and value "Text"; a 9-character line gives an empty value.
        String key = line.substring(0, 8);
        String value = line.substring(9);

        // A later duplicate overwrites the earlier value. Duplicates are only tracked within one
        // file, so a key repeated across the two prefixes is not warned about.
        translations.put(key, value);

        // Duplikatcheck
        if (translationKeys.contains(key)) {
          Log.logWarning("Duplicate entry " + key + " found.");
        } else {
          translationKeys.add(key);
        }
      }
    }

    reader.close();
    return translations;
  }

  /**
   * Liefert die Übersetzungen einer Message-ID für alle Sprachen.
   *
   * @param messageId Message-ID
   * @return Die Übersetzungen als Map.
   */
  public static Map<String, String> getLocalizedValues(String messageId) {
    return collectByKey(messageId, loadLocalizedMap());
  }

  /**
   * Languages lacking the key are left out; the result is empty, never null, when none has it.
   */
  public static Map<String, String> collectByKey(
          String messageId, Map<String, Map<String, String>> source) {
    Map<String, String> localizedValues = new HashMap<>();
    source.forEach((lang, langBundle) -> {
      String val = langBundle.get(messageId);
      if (val != null) {
        localizedValues.put(lang, val);
      }
    });
    return localizedValues;
  }

  /**
   * Returns a localized message for the given message id.
   *
   * @param messageId the id of the message
   * @param language  the iso 639 shortcut of the language
   * @return the localized message
   */
  public static String getLocalizedMessage(
      String messageId,
      String language,
      boolean convertTags) {
    // With no tag values the stored text comes back without replacement, so convertTags has no
    // effect here.
    return getFormattedMessage(messageId, null, language, convertTags, null);
  }

  /**
   * Returns a localized message for the given message id. If the translation contains any
   * tags they are replaced by the given tagValues.
   *
   * @param messageId   the id of the message
   * @param tagValues   the tag values
   * @param language    the iso 639 shortcut of the language
   * @param convertTags whether or not to convert tag values
   * @param bundle      additional bundle for message
   * @return the localized message
   */
  public static String getFormattedMessage(
      String messageId,
      Map<String, String> tagValues,
      String language,
      boolean convertTags,
      Map<String, String> bundle) {
    // A null id gives null, while an unknown id gives an empty string. Without tag values the
    // message is returned as stored.
    if (messageId == null) {
      Log.logWarning("Get localized message called with messageId null.");
      return null;
    }
    Map<String, String> localeMap = MapMerger.merge(bundle, getLocaleMap(StringUtils.defaultIfEmpty(language, "en")));

    String message = StringUtils.nullToEmpty(localeMap.get(messageId));
    if (tagValues == null || tagValues.isEmpty()) {
      return message;
    }
    return StringUtils.replacePlaceholders(
            new StringBuilder(message), tagValues, convertTags)
            .toString();
  }
}
