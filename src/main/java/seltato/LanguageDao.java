/*
 * Maps between integer language ids, two-letter language codes and Language rows. A static table
 * built once at class load links ids 1 to 184 to codes, and an inverted copy serves the reverse
 * lookup, so codeToId, idToLanguageCode and toLocale need no connection. Database reads go through
 * the inherited findByExample and loadAll, and getLanguage keeps its results, misses included, in
 * a static cache shared by every instance. saveLanguage only inserts and refuses an id that
 * already has a row.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Language;

/**
 * The Dao for "language".
 */
public class LanguageDao extends BusinessLogic<Language> {
  /**
   * Shared by all instances and threads. A null value means the id was looked up and had no row,
   * and the containsKey check in getLanguage tells that apart from an id never looked up. No
   * method here removes entries, so a cached row or miss stays for the life of the class.
   */
  private static Map<Long, Language> languageCache = Collections.synchronizedMap(new HashMap<>());
  /**
   * Written only in the static block below, where ids run 1 to 184 in alphabetical order of code.
   * A plain HashMap is enough because class initialization publishes it before any use and nothing
   * here writes to it afterwards.
   */
  private static Map<Integer, String> languageCodesById = new HashMap<>();
  /**
   * Inverse of languageCodesById, derived at the end of the static block, with codes as keys so a
   * code lookup is a single hash probe.
   */
  private static Map<String, Integer> idsByLanguageCode;
  static {
    languageCodesById.put(1, "aa");
    languageCodesById.put(2, "ab");
    languageCodesById.put(3, "ae");
    languageCodesById.put(4, "af");
    languageCodesById.put(5, "ak");
    languageCodesById.put(6, "am");
    languageCodesById.put(7, "an");
    languageCodesById.put(8, "ar");
    languageCodesById.put(9, "as");
    languageCodesById.put(10, "av");
    languageCodesById.put(11, "ay");
    languageCodesById.put(12, "az");
    languageCodesById.put(13, "ba");
    languageCodesById.put(14, "be");
    languageCodesById.put(15, "bg");
    languageCodesById.put(16, "bh");
    languageCodesById.put(17, "bi");
    languageCodesById.put(18, "bm");
    languageCodesById.put(19, "bn");
    languageCodesById.put(20, "bo");
    languageCodesById.put(21, "br");
    languageCodesById.put(22, "bs");
    languageCodesById.put(23, "ca");
    languageCodesById.put(24, "ce");
    languageCodesById.put(25, "ch");
    languageCodesById.put(26, "co");
    languageCodesById.put(27, "cr");
    languageCodesById.put(28, "cs");
    languageCodesById.put(29, "cu");
    languageCodesById.put(30, "cv");
    languageCodesById.put(31, "cy");
    languageCodesById.put(32, "da");
    languageCodesById.put(33, "de");
    languageCodesById.put(34, "dv");
    languageCodesById.put(35, "dz");
    languageCodesById.put(36, "ee");
    languageCodesById.put(37, "el");
    languageCodesById.put(38, "en");
    languageCodesById.put(39, "eo");
    languageCodesById.put(40, "es");
    languageCodesById.put(41, "et");
    languageCodesById.put(42, "eu");
    languageCodesById.put(43, "fa");
    languageCodesById.put(44, "ff");
    languageCodesById.put(45, "fi");
    languageCodesById.put(46, "fj");
    languageCodesById.put(47, "fo");
    languageCodesById.put(48, "fr");
    languageCodesById.put(49, "fy");
    languageCodesById.put(50, "ga");
    languageCodesById.put(51, "gd");
    languageCodesById.put(52, "gl");
    languageCodesById.put(53, "gn");
    languageCodesById.put(54, "gu");
    languageCodesById.put(55, "gv");
    languageCodesById.put(56, "ha");
    languageCodesById.put(57, "he");
    languageCodesById.put(58, "hi");
    languageCodesById.put(59, "ho");
    languageCodesById.put(60, "hr");
    languageCodesById.put(61, "ht");
    languageCodesById.put(62, "hu");
    languageCodesById.put(63, "hy");
    languageCodesById.put(64, "hz");
    languageCodesById.put(65, "ia");
    languageCodesById.put(66, "id");
    languageCodesById.put(67, "ie");
    languageCodesById.put(68, "ig");
    languageCodesById.put(69, "ii");
    languageCodesById.put(70, "ik");
    languageCodesById.put(71, "io");
    languageCodesById.put(72, "is");
    languageCodesById.put(73, "it");
    languageCodesById.put(74, "iu");
    languageCodesById.put(75, "ja");
    languageCodesById.put(76, "jv");
    languageCodesById.put(77, "ka");
    languageCodesById.put(78, "kg");
    languageCodesById.put(79, "ki");
    languageCodesById.put(80, "kj");
    languageCodesById.put(81, "kk");
    languageCodesById.put(82, "kl");
    languageCodesById.put(83, "km");
    languageCodesById.put(84, "kn");
    languageCodesById.put(85, "ko");
    languageCodesById.put(86, "kr");
    languageCodesById.put(87, "ks");
    languageCodesById.put(88, "ku");
    languageCodesById.put(89, "kv");
    languageCodesById.put(90, "kw");
    languageCodesById.put(91, "ky");
    languageCodesById.put(92, "la");
    languageCodesById.put(93, "lb");
    languageCodesById.put(94, "lg");
    languageCodesById.put(95, "li");
    languageCodesById.put(96, "ln");
    languageCodesById.put(97, "lo");
    languageCodesById.put(98, "lt");
    languageCodesById.put(99, "lu");
    languageCodesById.put(100, "lv");
    languageCodesById.put(101, "mg");
    languageCodesById.put(102, "mh");
    languageCodesById.put(103, "mi");
    languageCodesById.put(104, "mk");
    languageCodesById.put(105, "ml");
    languageCodesById.put(106, "mn");
    languageCodesById.put(107, "mr");
    languageCodesById.put(108, "ms");
    languageCodesById.put(109, "mt");
    languageCodesById.put(110, "my");
    languageCodesById.put(111, "na");
    languageCodesById.put(112, "nb");
    languageCodesById.put(113, "nd");
    languageCodesById.put(114, "ne");
    languageCodesById.put(115, "ng");
    languageCodesById.put(116, "nl");
    languageCodesById.put(117, "nn");
    languageCodesById.put(118, "no");
    languageCodesById.put(119, "nr");
    languageCodesById.put(120, "nv");
    languageCodesById.put(121, "ny");
    languageCodesById.put(122, "oc");
    languageCodesById.put(123, "oj");
    languageCodesById.put(124, "om");
    languageCodesById.put(125, "or");
    languageCodesById.put(126, "os");
    languageCodesById.put(127, "pa");
    languageCodesById.put(128, "pi");
    languageCodesById.put(129, "pl");
    languageCodesById.put(130, "ps");
    languageCodesById.put(131, "pt");
    languageCodesById.put(132, "qu");
    languageCodesById.put(133, "rm");
    languageCodesById.put(134, "rn");
    languageCodesById.put(135, "ro");
    languageCodesById.put(136, "ru");
    languageCodesById.put(137, "rw");
    languageCodesById.put(138, "sa");
    languageCodesById.put(139, "sc");
    languageCodesById.put(140, "sd");
    languageCodesById.put(141, "se");
    languageCodesById.put(142, "sg");
    languageCodesById.put(143, "si");
    languageCodesById.put(144, "sk");
    languageCodesById.put(145, "sl");
    languageCodesById.put(146, "sm");
    languageCodesById.put(147, "sn");
    languageCodesById.put(148, "so");
    languageCodesById.put(149, "sq");
    languageCodesById.put(150, "sr");
    languageCodesById.put(151, "ss");
    languageCodesById.put(152, "st");
    languageCodesById.put(153, "su");
    languageCodesById.put(154, "sv");
    languageCodesById.put(155, "sw");
    languageCodesById.put(156, "ta");
    languageCodesById.put(157, "te");
    languageCodesById.put(158, "tg");
    languageCodesById.put(159, "th");
    languageCodesById.put(160, "ti");
    languageCodesById.put(161, "tk");
    languageCodesById.put(162, "tl");
    languageCodesById.put(163, "tn");
    languageCodesById.put(164, "to");
    languageCodesById.put(165, "tr");
    languageCodesById.put(166, "ts");
    languageCodesById.put(167, "tt");
    languageCodesById.put(168, "tw");
    languageCodesById.put(169, "ty");
    languageCodesById.put(170, "ug");
    languageCodesById.put(171, "uk");
    languageCodesById.put(172, "ur");
    languageCodesById.put(173, "uz");
    languageCodesById.put(174, "ve");
    languageCodesById.put(175, "vi");
    languageCodesById.put(176, "vo");
    languageCodesById.put(177, "wa");
    languageCodesById.put(178, "wo");
    languageCodesById.put(179, "xh");
    languageCodesById.put(180, "yi");
    languageCodesById.put(181, "yo");
    languageCodesById.put(182, "za");
    languageCodesById.put(183, "zh");
    languageCodesById.put(184, "zu");
    // Collectors.toMap throws IllegalStateException on a duplicate key, so every code in the table
    // must be unique or class initialization fails. For example, the entry 38 to en becomes en to
    // 38.
    idsByLanguageCode = languageCodesById.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
  }

  public LanguageDao(AppContext appContext, SecAppServerThread session) {
    super(appContext, session);
  }

  @Override
  protected Language newBo() {
    return new Language();
  }

  /**
   * Checks languageCache first. On a miss it queries with an example that carries only the id, so
   * an absent row yields an empty list and not an exception. Example: getLanguage(38, c) queries
   * once and caches the first match under 38L, and later calls return that object without using
   * the connection.
   */
  public Language getLanguage(int languageId, Connection connection) throws SQLException, StatusException {
    Long languageIdL = Long.valueOf(languageId);
    if (!languageCache.containsKey(languageIdL)) {
      // findById throws for a missing row; a language without a row is null
      Language example = new Language();
      example.setId(languageIdL);
      List<Language> found = findByExample(example, connection);
      // If several rows matched, only the first is cached.
      languageCache.put(languageIdL, found.isEmpty() ? null : found.get(0));
    }
    return languageCache.get(languageIdL);
  }

  @NotNull
  public List<Language> getAllLanguages(Connection connection) throws SQLException {
    // Reads every row on each call and neither reads nor fills languageCache.
    return this.loadAll(connection);
  }

  /**
   * The languages whose set fields match those of the example.
   */
  @NotNull
  public List<Language> findLanguages(@NotNull Language example, Connection connection) throws SQLException {
    // Unlike getLanguage, the result is not cached.
    return findByExample(example, connection);
  }

  /**
   * A non-null id that already has a row raises StatusException, so an existing row is never
   * overwritten. A null id goes to upsertBo; otherwise the object goes to insertNewBo with its own
   * id.
   */
  public void saveLanguage(@NotNull Language language, Connection connection) throws SQLException, StatusException, BoException {
    Objects.requireNonNull(language, "Cannot insert Language. Given Language object must not be null.");

    Language existing = new Language();
    existing.setId(language.getId());
    // The null check comes first, so countRows runs only for a language that carries an id.
    if (language.getId() != null && countRows(existing, connection) > 0) {
      throw new StatusException("Cannot insert Language. Language with ID " + existing.getId() + " already exists.");
    }

    if (language.getId() == null) {
      upsertBo(language, connection);
    } else {
      insertNewBo(language, connection);
    }
  }

  /**
   * Truncates a language code to the two-letter ISO 639-1 length if it is longer.
   *
   * @param langCode
   *          The language code to truncate.
   * @return The language code with at most two characters, or the given value if it is empty.
   */
  public static String toLanguageCode(String langCode) {
    if (StringUtils.isEmpty(langCode)) {
      return langCode;
    }
    // Example: a tag such as en-US or a three-letter value such as deu is cut to en or de. One- or
    // two-letter values pass through unchanged.
    if (langCode.length() > 2) {
      return langCode.substring(0, 2);
    }
    return langCode;
  }

  /**
   * Returns 0 for null, unknown or too-short input, and no table entry uses 0 as an id. The code
   * is cut to two characters and lowercased before lookup, so DE-at gives de and then 33, and
   * en_GB gives 38. An empty string or a single letter finds nothing and gives 0.
   */
  public static int codeToId(String langCode) {
    if (langCode == null) {
      return 0;
    }
    if (langCode.length() > 2) {
      langCode = langCode.substring(0, 2);
    }
    Integer langId = idsByLanguageCode.get(langCode.toLowerCase());
    return langId == null ? 0 : langId;
  }

  /**
   * Returns null for any id without a table entry, including the 0 that codeToId returns for
   * unknown codes. For example, 48 gives fr.
   */
  public static String idToLanguageCode(int id) {
    return languageCodesById.get(id);
  }

  /**
   * Builds a language-only locale, with no country, from the table code. The id must lie in 1 to
   * 184 for a code to exist.
   */
  public static Locale toLocale(int langId) {
    return new Locale(idToLanguageCode(langId));
  }
}
