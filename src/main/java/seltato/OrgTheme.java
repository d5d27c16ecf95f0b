/*
 * Holds the look and wording of one organisation (its config, texts, styles, colours, fonts and
 * images) and reads each part from the database the first time it is needed. Getters that read
 * these maps usually call ensureLoaded first. ensureLoaded fills every map that is still null,
 * merges the built-in default styles and CSS colour variables into what was read, and builds the
 * optional custom layout named by the settings' theme directory. The reset, reload and flush
 * methods set one or more maps to null so the next ensureLoaded reads them again; the reload
 * variants first delete the stored rows through their DAOs. Encoded fonts and images share one
 * TypedCache keyed by id. loadTheme prepares an org by linking default logos and creating missing
 * default texts, then loads everything.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

public class OrgTheme {
  
  /**
   * Never null, because the constructor rejects a null id. It is the key for every DAO query made
   * here and for dropCachedResolver in flushCache.
   */
  protected final Long orgId;
  /**
   * Taken from the constructing thread's current AppContext and kept, so every DAO built later by
   * this instance uses that context, whichever thread calls.
   */
  protected final AppContext context;

  /**
   * Null means "not loaded"; loadOrgConfig fills it on demand. Several resets also clear it,
   * because the config holds the ids of images, fonts and texts.
   */
  protected OrgConfig config;
  
  /**
   * Keyed by text key, such as "portalName". Null means the map is read on the next ensureLoaded;
   * after a failed read it is an immutable empty map.
   */
  private Map<String, OrgThemeText> texts;
  /**
   * Keyed by style name. After a load it holds at least every key of defaultStyles, even when
   * nothing is stored for the org.
   */
  private Map<String, OrgThemeStyle> styles;
  /**
   * Keyed by CSS variable name, such as "--primary"; default variables missing from the stored
   * rows are added on load.
   */
  private Map<String, OrgThemeColor> colors;
  /**
   * Keyed by font id; the lookups here use the config's dashboard font id or a profile's contact
   * id.
   */
  private Map<Long, OrgThemeFont> fonts;
  /**
   * Keyed by image id; the lookups here use the logo ids from the config or a profile's user id.
   */
  private Map<Long, OrgThemeImage> images;
  
  /**
   * Built once from the settings' theme directory and then reused; it stays null while that
   * setting is blank.
   */
  private CustomLayout customTheme;
  
  /**
   * One cache for all encoded data, kept apart by key sign: image and user ids are used as they
   * are, font and contact ids are negated, and the custom logo sits at Long.MIN_VALUE. Example:
   * font 5 is cached at -5 and image 5 at 5, so both can be held at once. Only resetImages clears
   * it.
   */
  private TypedCache<Long, String> cache;
  /**
   * Hash of the last bytes given to setCustomLogo; resetImages clears the cache but leaves this
   * value in place.
   */
  private String logoDigest;
  
  /**
   * Set once, by the first static block, to an unmodifiable map; colour loading merges it into
   * colors, and getDefaultCssVariable reads it directly.
   */
  private static Map<String, String> defaultCssVariables ;
  /**
   * Set once, by the second static block, to an unmodifiable map; ensureLoaded stores the results
   * of withDefaults or applyDefaults in styles, never these entries themselves.
   */
  private static Map<String, OrgThemeStyle> defaultStyles ;
  
  /**
   * The keys of the four link texts that ensureDefaultTexts creates with a second value map and a
   * position; getTemplateVariables and getThemeLinks filter on them.
   */
  private static List<String> linkKeys ;
  
  public static Map<String, String> getDefaultCssVariables() {
    return defaultCssVariables ;
  }
  
  public static Map<String, OrgThemeStyle> getDefaultStyles() {
    return defaultStyles ;
  }
  
  /**
   * Reads nothing from the database; the first getter that needs data triggers the load.
   */
  public OrgTheme(@NotNull Long id) {
    // A null id fails at once with a NullPointerException carrying this message, instead of
    // failing later inside a query.
    orgId = Objects.requireNonNull(id, "Cannot instantiate new OrgTheme. OrgId is null.");
    context = AppContext.current();
    cache = new TypedCache<>();
  }
  
  public Long getOrgId() {
    return orgId;
  }
  
  /**
   * The sender address of the mails of this organisation.
   */
  public String getMailSender(Connection connection) {
    // The connection is not used; the sender address comes from the org settings held by the
    // context.
    return context.getOrgSettings(orgId).getGeneralSettings().getSenderAddress();
  }

  public OrgConfig getConfig(Connection connection) {
    // ensureLoaded loads every part, not only the config, so the first call on a fresh instance
    // can run several queries.
    ensureLoaded(connection);
    return config;
  }

  public String getOrgIdText() {
    return OrgConfigDao.getBaseUrl(orgId);
  }
  
  public String getOrgName(Connection connection) {
    ensureLoaded(connection);
    return loadOrgConfig(connection).getDefaultLang();
  }

  public String getLocalizedOrgName(Connection connection) {
    return getLocalizedText(getOrgName(connection), connection);
  }
  
  /**
   * Looks up the translations stored under the config's service name id. With no id, no rows, a
   * failed read, or a blank value for lang, it falls back to the default name from the application
   * settings.
   */
  public String getLocalizedText(String lang, Connection connection) {
    return resolveFromDatabase(loadOrgConfig(connection).getServiceNameId(), lang, connection,
        OrgTheme::getDefaultOrgName);
  }
  
  /**
   * Static and per call, so it always reflects the current context's settings, not those captured
   * in the field.
   */
  private static String getDefaultOrgName() {
    return AppContext.current().getSettings().getDefaultName();
  }
  
  public String getDashboardName(String lang, Connection connection) {
    ensureLoaded(connection);
    // The first key names the org's own text; the second is the bundle key used when the org has
    // no such text or no value for lang. The other portal-name getters follow the same pattern.
    return resolveText("dashboardName", "50011684", lang);
  }
  
  public String getPortalName(String lang, Connection connection) {
    ensureLoaded(connection);
    return resolveText("portalName", "70004824", lang);
  }

  public String getSignaturePortalName(String lang, Connection connection) {
    ensureLoaded(connection);
    return resolveText("signaturePortalName", "80000000", lang);
  }

  public String getSignaturePortalDashboardName(String lang, Connection connection) {
    ensureLoaded(connection);
    return resolveText("signaturePortalDashboardName", "80000002", lang);
  }
  
  /**
   * Reads this.texts directly, so the caller must have run ensureLoaded; each public caller here
   * does. Example: if the text "portalName" holds {"en": "Portal"} and lang is "de", there is no
   * German value, so the result is the bundle text for fallbackKey in "de", which
   * getTranslatedText also checks against the custom layout's translations.
   */
  protected String resolveText(String key, String fallbackKey, String lang) {
    OrgThemeText text = this.texts.get(key);
    return text == null ? getTranslatedText(fallbackKey, lang)
        : resolveFromMap(text.getTranslations(), lang, () -> getTranslatedText(fallbackKey, lang));
  }
  
  /**
   * A null textId returns the supplier's value without touching the database. Otherwise the
   * translations are queried on every call, because nothing here caches them; a StatusException or
   * SQLException is logged and handled like an empty result.
   */
  protected String resolveFromDatabase(Long textId, String lang, Connection connection, Supplier<String> supplier) {
    if(textId == null) {
      return supplier.get();
    } else {
      ensureLoaded(connection);
      SecTranslationDao translationDao = new SecTranslationDao(context, null);
      Map<String, String> translations = null;
            
      try {
        translations = translationDao.getTranslationsByTextId(textId, connection);
      } catch (StatusException | SQLException e) {
        Logger.logException(e);
      }
      
      return resolveFromMap(translations, lang, supplier);
    }
  }
  
  /**
   * The supplier runs only when the map is null or empty or the value for lang is missing or
   * blank, so an expensive fallback costs nothing when the org has its own value. Example: {"en":
   * " "} with lang "en" is blank, so the supplier is used.
   */
  protected String resolveFromMap(Map<String, String> translations, String lang, Supplier<String> supplier) {
    if(MapValues.isMapEmpty(translations)) {
      return supplier.get();
    } else {
      String value = translations.get(lang);
      return StringUtils.isNotBlank(value) ? value : supplier.get();
    }
  }
  
  /**
   * A null font gives null. Otherwise the data URI is built once per font with toDataUri and
   * reused until resetImages. Because it uses the same negated key, it shares its entry with
   * getDefaultFontDataUrl for the same font.
   */
  public String getFontData(OrgThemeFont font) {
    if (font == null) {
      return null;
      
    } else {
      // fonts are cached under negated ids, images under their own ids
      return cache.getOrCompute(-1L * font.getId(), 
          () -> OrgThemeFontDao.toDataUri(font.getData()));
    }
  }
  
  /**
   * Checks the config's dashboard font id before loading anything. A null id gives null, and so
   * does an id that has no font in the loaded map.
   */
  public OrgThemeFont getDefaultFont(Connection connection) {
    if(loadOrgConfig(connection).getDashboardFontId() == null) {
      return null;
    } else {
      ensureLoaded(connection);
      return fonts.get(loadOrgConfig(connection).getDashboardFontId());
    }
  }

  /**
   * Null when the config has no dashboard font id or when no loaded font has that id.
   */
  public byte[] getDefaultFontBytes(Connection connection) {
    return getFontBytesById(loadOrgConfig(connection).getDashboardFontId(), connection);
  }
  
  /**
   * The null check comes before the key is computed, because -1L * null would throw a
   * NullPointerException while unboxing. Example: dashboard font id 3 is cached at key -3; the
   * bytes are read only the first time.
   */
  public String getDefaultFontDataUrl(Connection connection) {
    if (loadOrgConfig(connection).getDashboardFontId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(-1L * loadOrgConfig(connection).getDashboardFontId(), 
          () -> OrgThemeFontDao.toDataUri(getDefaultFontBytes(connection)));
    }
  }

  /**
   * Returns null for a null profile or a profile without a contact id. Otherwise the contact id is
   * used as the key into the font map.
   */
  public OrgThemeFont getFontFor(ProfileTO profile, Connection connection) {
    if(profile == null || profile.getContactId() == null) {
      return null;
    }
    
    ensureLoaded(connection);
    return fonts.get(profile.getContactId());
    
  }
  
  /**
   * The profile must not be null here. A null contact id gives null bytes without loading the
   * maps.
   */
  public byte[] getFontBytesFor(ProfileTO profile, Connection connection) {
    return getFontBytesById(profile.getContactId(), connection);
  }
  
  /**
   * The profile must not be null. The contact id is checked first so the negation cannot unbox a
   * null; the encoded font is cached at the negated contact id.
   */
  public String getFontDataUrlFor(ProfileTO profile, Connection connection) {
    if (profile.getContactId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(-1L * profile.getContactId(), 
          () -> OrgThemeFontDao.toDataUri(getFontBytesFor(profile, connection)));
    }
  }

  /**
   * Returns a new map with the same five keys on every call, and every value is non-null, because
   * a missing logo becomes an empty string. The first call may load the maps and encode each
   * image; later calls read the cache.
   */
  public Map<String, String> getImageDataUrls(Connection connection) {
    Map<String, String> externalName = new HashMap<>();

    externalName.put("servicelogo", StringUtils.nullToEmpty(getServiceLogoUrl(connection)));
    externalName.put("loginlogo", StringUtils.nullToEmpty(getLoginLogoUrl(connection)));
    externalName.put("extsiglogo", StringUtils.nullToEmpty(getExtLogoUrl(connection)));
    externalName.put("favicon", StringUtils.nullToEmpty(getFaviconUrl(connection)));
    externalName.put("faviconmimetype", StringUtils.nullToEmpty(getFaviconMimeType(connection)));
    
    return externalName;
  }
  
  public byte[] getServiceLogoBytes(Connection connection) {
    return getImageBytesById(loadOrgConfig(connection).getServiceLogoId(), connection);
  }
  
  /**
   * Returns plain Base64 of the service logo bytes, cached at the logo's image id, or null when
   * the config has no service logo id. The encoding is computed once and stays until resetImages.
   */
  public String getServiceLogoUrl(Connection connection) {
    if (loadOrgConfig(connection).getServiceLogoId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(loadOrgConfig(connection).getServiceLogoId(), 
          () -> Base64Encoder.encode(getServiceLogoBytes(connection)));
    }
  }
  
  public String getEmailLogoUrl(Connection connection) {
    return AlignmentTypeDao.horizontalName(loadOrgConfig(connection).getServiceLogoAlignm());
  }
  
  public byte[] getExtLogoBytes(Connection connection) {
    return getImageBytesById(loadOrgConfig(connection).getExtSigLogoId(), connection);
  }
  
  /**
   * Works like getServiceLogoUrl, but for the config's external signature logo id.
   */
  public String getExtLogoUrl(Connection connection) {
    if (loadOrgConfig(connection).getExtSigLogoId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(loadOrgConfig(connection).getExtSigLogoId(), 
          () -> Base64Encoder.encode(getExtLogoBytes(connection)));
    }
  }

  public byte[] getLoginLogoBytes(Connection connection) {
    return getImageBytesById(loadOrgConfig(connection).getLoginLogoId(), connection);
  }
  
  /**
   * Works like getServiceLogoUrl, but for the config's login logo id.
   */
  public String getLoginLogoUrl(Connection connection) {
    if (loadOrgConfig(connection).getLoginLogoId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(loadOrgConfig(connection).getLoginLogoId(), 
          () -> Base64Encoder.encode(getLoginLogoBytes(connection)));
    }
  }

  public String getSecondaryLogoUrl(Connection connection) {
    return AlignmentTypeDao.horizontalName(loadOrgConfig(connection).getExtSigLogoAlignm());
  }
  
  public byte[] getFaviconBytes(Connection connection) {
    return getImageBytesById(loadOrgConfig(connection).getFavIconId(), connection);
  }
  
  /**
   * Works like getServiceLogoUrl, but for the config's favicon id.
   */
  public String getFaviconUrl(Connection connection) {
    if (loadOrgConfig(connection).getFavIconId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(loadOrgConfig(connection).getFavIconId(), 
          () -> Base64Encoder.encode(getFaviconBytes(connection)));
    }
  }
  
  /**
   * Null until setCustomLogo has been called, and null again after resetImages clears the cache.
   */
  public String getCustomLogoUrl() {
    return cache.find(Long.MIN_VALUE).orElse(null);
  }
  
  /**
   * The custom logo is stored under the fixed key Long.MIN_VALUE in the shared cache, apart from
   * the negated font ids and the image ids. resetImages clears that cache, so the logo has to be
   * set again after a reset.
   */
  public void setCustomLogo(byte[] logoBytes) {
    cache.put(Long.MIN_VALUE, Base64Encoder.encode(logoBytes));
    // The hash is taken over the raw bytes, not the Base64 text, and it is not stored in the
    // cache.
    logoDigest = HashEncoder.hash(logoBytes);
  }
  
  public String getCustomLogoDigest() {
    return logoDigest;
  }
  
  /**
   * The profile must not be null; its user id is used as the image id.
   */
  public byte[] getImageBytesFor(ProfileTO profile, Connection connection) {    
    return getImageBytesById(profile.getUserId(), connection);
  }
  
  /**
   * The null check comes before the cache call. The Base64 text is cached at the user id itself,
   * in the same positive key space as the logo image ids.
   */
  public String getImageUrlFor(ProfileTO profile, Connection connection) {
    if (profile.getUserId() == null) {
      return null;
      
    } else {
      return cache.getOrCompute(profile.getUserId(), 
          () -> Base64Encoder.encode(getImageBytesFor(profile, connection)));
    }
  }

  /**
   * When no image has the user's id, the name comes from a new blank OrgThemeImage.
   */
  public String getImageNameFor(ProfileTO profile, Connection connection) {
    if (profile.getUserId() == null) {
      return null;
    } else {
      return getImageById(profile.getUserId(), connection).getName();
    }
  }
  
  public String getFaviconMimeType(Connection connection) {
    if (loadOrgConfig(connection).getFavIconId() == null) {
      return null;
    } else {
      return HashEncoder.hash(getFaviconBytes(connection));
    }
  }
  
  /**
   * Null when the config has no app logo id; otherwise the bytes come from the same lookup as the
   * other logos.
   */
  public byte[] getAppLogoBytes(Connection connection) {
    if(loadOrgConfig(connection).getSecSignAppLogoId() == null) {
      return null;
    } else {
      return getImageBytesById(loadOrgConfig(connection).getSecSignAppLogoId(), connection);
    }
  }
  
  /**
   * Never dereferences a missing image: a null id, or an id with no loaded image, returns the
   * image bytes of a new blank OrgThemeImage.
   */
  private final byte[] getImageBytesById(Long imageId, Connection connection) {
    return findImageById(imageId, connection).orElseGet(OrgThemeImage::new).getImage();
  }
  
  private final OrgThemeImage getImageById(Long imageId, Connection connection) {
    return findImageById(imageId, connection).orElseGet(OrgThemeImage::new);
  }
  
  /**
   * A null id returns an empty Optional without loading anything. ensureLoaded runs before the
   * lookup because images may still be null.
   */
  private final Optional<OrgThemeImage> findImageById(Long imageId, Connection connection) {
    if (imageId == null) {
      return Optional.empty();
    }
    ensureLoaded(connection);
    return Optional.ofNullable(images.get(imageId));
  }
  
  /**
   * Returns null for a null id or for an id that has no loaded font.
   */
  private final byte[] getFontBytesById(Long fontId, Connection connection) {
    if(fontId == null) {
      return null;
    }
    
    ensureLoaded(connection);
    OrgThemeFont font = fonts.get(fontId);
    if(font == null) {
      return null;
    } else {
      return font.getData();
    }
  }
  
  /**
   * Converts every colour through toColorMap, so the result holds the stored colours plus the
   * default variables that ensureLoaded added.
   */
  public Map<String, String> getColorVariables(Connection connection) {
    ensureLoaded(connection);
    return OrgThemeColorDao.toColorMap(colors.values());
  }
  
  /**
   * Reads colors without loading them, so ensureLoaded must have run earlier. A missing name or a
   * blank value gives "#000000".
   */
  public String getColor(String name) {
    if(this.colors.containsKey(name)) {
      return StringUtils.defaultIfBlank(this.colors.get(name).getValue(), "#000000");
    } else {
      return "#000000";
    }
  }
  
  /**
   * Looks only at the static defaults and ignores the org's colours; an unknown name gives null.
   */
  public String getDefaultCssVariable(String name) {
    return defaultCssVariables.get(name);
  }
  
  /**
   * Returns the instance's own map rather than a copy, so a caller's changes stay visible until
   * the next styles reset.
   */
  public Map<String, OrgThemeStyle> getStyles(Connection connection) {
    ensureLoaded(connection);
    return styles;
  }
  
  public Map<String, OrgThemeText> getTexts(Connection connection) {
    ensureLoaded(connection);
    return texts;
  }
  
  /**
   * A null keys array gives an immutable empty map. Each key maps to the result of
   * getValueForLang, and a key passed twice ends up as one entry.
   */
  public Map<String, String> getTextValues(String lang, Connection connection,
      String... keys) {
    if(keys == null) {
      return Collections.emptyMap();
    } else {
      ensureLoaded(connection);
      Map<String, String> values = new HashMap<>();
      for (String key : keys) {
        values.put(key, OrgThemeTextDao.getValueForLang(texts.get(key), lang));
      }
      return values;
    }
  }
  
  public Map<String, Object> getTemplateVariables(String lang, Connection connection) {
    ensureLoaded(connection);
    Map<String, Object> map = new HashMap<>();
    // Seeds each link key and its "Label" key with null, so a template can test for them even when
    // the org has no labelled text for them; HashMap accepts null values.
    for (String key : linkKeys) {
      map.put(key, null);
      map.put(key + "Label", null);
    }

    // Texts without a label are skipped; the entries from toLabelledMap overwrite the seeded
    // nulls.
    for (OrgThemeText text : texts.values()) {
      if (text.getLabel() == null) {
        continue;
      }
      map.putAll(OrgThemeTextDao.toLabelledMap(text, lang));
    }

    return map;
  }

  /**
   * Builds one map per labelled text through toMap, in the iteration order of the texts map.
   */
  public List<Map<String, Object>> getTextEntries(String lang, Connection connection) {
    ensureLoaded(connection);
    return texts.values().stream()
        .filter(text -> Objects.nonNull(text.getLabel()))
        .map(text -> OrgThemeTextDao.toMap(text, lang))
        .collect(Collectors.toList());
  }
  
  public List<OrgThemeImage> getImages(Connection connection) {
    ensureLoaded(connection);
    // Copied into a new list, so the caller can change the list without touching the loaded map.
    return new ArrayList<>(images.values());
  }
  
  public List<OrgThemeFont> getFonts(Connection connection) {
    ensureLoaded(connection);
    // Copied into a new list, for the same reason as getImages.
    return new ArrayList<>(fonts.values());
  }
  
  /**
   * Deletes the org's stored colours, then reads them again and adds the defaults. An exception
   * from the delete propagates before colors is cleared, so the loaded colours stay as they were.
   */
  public void reloadColors(Connection connection) throws StatusException, SQLException {
    new OrgThemeColorDao(context, null).deleteThemeColors(orgId, connection);
    colors = null;
    ensureLoaded(connection);
  }
  
  /**
   * Same order as reloadColors: delete the stored styles, then clear the map and reload it with
   * the defaults merged in.
   */
  public void reloadStyles(Connection connection) throws StatusException, SQLException {
    new OrgThemeStyleDao(context, null).deleteByOrgId(orgId, connection);
    styles = null;
    ensureLoaded(connection);
  }
  
  public void reloadTexts(Connection connection) throws StatusException, SQLException {
    new OrgThemeTextDao(context, null).deleteByOrgIdAndClearRefs(orgId, connection);
    
    // Recreates the default texts and writes the new serviceName and userEntityName ids into the
    // stored config. The cached config is therefore cleared together with texts, or it would keep
    // the old ids.
    ensureDefaultTexts(connection);
    texts = null;
    config = null;
    ensureLoaded(connection);
  }
  
  /**
   * Clears all six maps but keeps the encoded cache and the custom layout, then reloads at once.
   * This method and the other resets are synchronized on the instance; ensureLoaded itself is not.
   */
  public synchronized void resetCache(Connection connection) {
    config = null;
    styles = null;
    colors = null;
    texts = null;
    images = null;
    fonts = null;
    ensureLoaded(connection);
  }
  
  /**
   * Drops the cached settings of the org and its cached user groups; with reload the settings are
   * read again at once, otherwise on their next use.
   */
  public synchronized void flushCache(Connection connection, boolean reload) {
    context.dropCachedResolver(orgId);
    if (reload) {
      resetCache(connection);
    } else {
      // Without reload nothing is read here; the next getter loads each part lazily through
      // ensureLoaded.
      config = null;
      styles = null;
      colors = null;
      texts = null;
      images = null;
      fonts = null;
    }
  }

  /** Same as {@link #flushCache(Connection, boolean)}. */
  public void update(Connection connection, boolean reload) {
    flushCache(connection, reload);
  }

  /** Same as {@link #getConfig(Connection)}. */
  public OrgConfig loadConfig(Connection connection) {
    return getConfig(connection);
  }

  /** Same as {@link #resetConfig(Connection)}: reads the configuration of the org again. */
  public void refreshConfig(Connection connection) {
    resetConfig(connection);
  }

  /** Same as {@link #refreshConfig(Connection)}. */
  public void refreshOrgConfig(Connection connection) {
    resetConfig(connection);
  }

  public synchronized void resetConfig(Connection connection) {
    // Only the config is cleared; ensureLoaded finds the other maps already loaded and leaves them
    // as they are.
    config = null;
    ensureLoaded(connection);
  }
  
  public synchronized void resetColors(Connection connection) {
    colors = null;
    ensureLoaded(connection);
  }
  
  public synchronized void resetStyles(Connection connection) {
    styles = null;
    ensureLoaded(connection);
  }
  
  public synchronized void resetTexts(Connection connection) {
    // The config is cleared as well, because it holds the ids of the service name and user entity
    // texts.
    config = null;
    texts = null;
    ensureLoaded(connection);
  }
  
  public synchronized void resetImages(Connection connection) {
    // Clears the whole cache, which includes encoded fonts and the custom logo, not only images.
    // The config is cleared because it holds the logo ids.
    cache.clear();
    config = null;
    images = null;
    ensureLoaded(connection);
  }
  
  public synchronized void resetFonts(Connection connection) {
    // Encoded fonts already in the cache keep their negated keys; only resetImages removes them.
    fonts = null;
    ensureLoaded(connection);
  }

  /**
   * The stylesheets are built from the loaded theme on each request, so a changed font only needs
   * the fonts to be read again.
   */
  public void regenerateCss(Connection connection) {
    resetFonts(connection);
  }

  /**
   * Encodes the data of all fonts into the shared cache, so the next stylesheet does not have to.
   */
  public void cacheCss(Connection connection) {
    for (OrgThemeFont font : getFonts(connection)) {
      getFontData(font);
    }
  }
  
  public OrgTheme loadTheme(Connection connection) throws StatusException, SQLException {
    // Clears every map first so the ensureLoaded call at the end reads everything that was written
    // below.
    config = null;
    styles = null;
    colors = null;
    texts = null;
    images = null;
    fonts = null;
    
    // This local variable hides the field. The field stays null, so the final ensureLoaded reloads
    // the config from the database and picks up the image ids linked below.
    OrgConfig config;
    OrgConfigDao configDao = new OrgConfigDao(context, null);
    config = configDao.findOrgConfig(orgId, connection);
    
    Logger.logVerbose("Loaded org config for org theme: " + config);
    
    configDao.checkOrgConfig(orgId, connection);
    loadCustomTheme();
    // A missing config row is replaced by an empty OrgConfig so the logo checks below have an
    // object to read.
    if(config == null) {
      config = new OrgConfig();
    }
    // The whole image block runs only when hasMissingLogos reports a gap; otherwise no images are
    // created.
    if(OrgConfigDao.hasMissingLogos(config)) {
      HttpResponse result;
      OrgThemeImageDao imageDao = new OrgThemeImageDao(context, null);
      // With a custom layout, its logo fills all five slots whether or not each one was set
      // before; failures while reading the layout are logged and skipped.
      if(customTheme != null) {
        byte[] imageBytes = null;
        
        try {
          imageBytes = customTheme.getLogoBytes();
        } catch(Exception x) {
          Logger.logException(x);
        }

        if(imageBytes != null) {
          // A single image row is created and linked to all five config slots.
          Long imageId = imageDao.createImage("Custom Logo", null, imageBytes, orgId, connection);
          
          configDao.updateImage(imageId, "servicelogo", orgId, connection);
          configDao.updateImage(imageId, "favicon", orgId, connection);
          configDao.updateImage(imageId, "loginlogo", orgId, connection);
          configDao.updateImage(imageId, "extlogo", orgId, connection);
          configDao.updateImage(imageId, "applogo", orgId, connection);
        }
        
        // Reset so that a failed icon read cannot reuse the logo bytes.
        imageBytes = null;
        
        try {
          imageBytes = customTheme.getAdminIconBytes();
        } catch(Exception x) {
          Logger.logException(x);
        }
        
        // The admin icon, when present, is stored as its own image and replaces the favicon link
        // set just above.
        if(imageBytes != null) {
          configDao.updateImage(
              imageDao.createImage("Custom FavIcon", null, imageBytes, orgId, connection), 
              "favicon", orgId, connection);
        }
        
      } else {
        // Without a custom layout, only the empty slots are filled, each from a bundled resource.
        // Each slot has its own try, so a failure in one slot is logged and the others still run;
        // a missing resource is only logged.
        if(config.getServiceLogoId() == null) {
          Logger.logVerbose("No dashboard logo set. Try to load and create new org theme image 'Dashboard Logo'.");
          try {
            result = WebServer.loadResource("images/secsignlogo_w.png", orgId, false);
            if (result != null) {
              configDao.updateImage(imageDao.createImage("Dashboard Logo", null, result.getContent(), orgId, connection),
                  "servicelogo",
                  orgId,
                  connection);
            } else {
              Logger.logVerbose("Did not find 'images/secsignlogo_w.png'.");
            }
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        
        if(config.getLoginLogoId() == null) {
          Logger.logVerbose("No login logo set. Try to load and create new org theme image 'Login Logo'.");
          try {
            result = WebServer.loadResource("login/img/logo.svg", orgId, false);
            if (result != null) {
              configDao.updateImage(imageDao.createImage("Login Logo", null, result.getContent(), orgId, connection),
                  "loginlogo",
                  orgId,
                  connection);
            } else {
              Logger.logVerbose("Did not find 'login/img/logo.svg'.");
            }
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        
        if(config.getExtSigLogoId() == null) {
          Logger.logVerbose("No ext signature page logo set. Try to load and create new org theme image 'Ext Signature Page Logo'.");
          try {
            result = WebServer.loadResource("images/SecSign-Icon-Logo-white.svg", orgId, false);
            if (result != null) {
              configDao.updateImage(imageDao.createImage("Ext Signature Page Logo", null, result.getContent(), orgId, connection),
                  "extlogo",
                  orgId,
                  connection);
            } else {
              Logger.logVerbose("Did not find 'images/SecSign-Icon-Logo-white.svg'.");
            }
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        
        if(config.getFavIconId() == null) {
          Logger.logVerbose("No favicon set. Try to load and create new org theme image 'Dashboard Favicon'.");
          try {
            result = WebServer.loadResource("favicon.ico", orgId, false);
            if (result != null) {
              configDao.updateImage(imageDao.createImage("Dashboard Favicon", null, result.getContent(), orgId, connection),
                  "favicon",
                  orgId,
                  connection);
            } else {
              Logger.logVerbose("Did not find 'favicon.ico'.");
            }
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        
        if(config.getSecSignAppLogoId() == null) {
          Logger.logVerbose("No app logo set. Try to load and create new org theme image 'App Logo'.");
          try {
            result = WebServer.loadResource("images/secsign-logo-transparent.png", orgId, false);
            if (result != null) {
              configDao.updateImage(imageDao.createImage("App Logo", null, result.getContent(), orgId, connection),
                  "applogo",
                  orgId,
                  connection);
            } else {
              Logger.logVerbose("Did not find 'images/secsign-logo-transparent.png'.");
            }
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
      }
    }

    // Texts are created after the images; the returned instance is the result of ensureLoaded,
    // fully loaded.
    ensureDefaultTexts(connection);
    return ensureLoaded(connection);
  }

  /**
   * Reads the org's existing text keys once and creates only the missing ones, using values from
   * getThemeValues, so a second run creates nothing. Of the new texts, only the serviceName and
   * userEntityName ids are written into the config. SQL and status errors propagate to the caller.
   */
  private final void ensureDefaultTexts(Connection connection) throws SQLException, StatusException {
    OrgConfigDao configDao = new OrgConfigDao(context, null);
    OrgThemeTextDao textDao = new OrgThemeTextDao(context, null);
    
    Map<String, OrgThemeText> textMap = textDao.findMapByOrgId(orgId, connection);
    
    if(!textMap.containsKey("serviceName")) {
      configDao.updateServiceName(
          textDao.createText("serviceName", getThemeValues("50011174"), orgId, connection),
          orgId, connection);
    }
    if(!textMap.containsKey("userEntityName")) {
      configDao.updateUserEntityName(
          textDao.createText("userEntityName", getThemeValues("59000000"), orgId, connection),
          orgId, connection);
    }
    if(!textMap.containsKey("dashboardName")) {
      textDao.createText("dashboardName", getThemeValues("50011684"), orgId, connection);
    }
    if(!textMap.containsKey("signaturePortalName")) {
      textDao.createText("signaturePortalName", getThemeValues("80000000"), orgId, connection);
    }
    if(!textMap.containsKey("signaturePortalDashboardName")) {
      textDao.createText("signaturePortalDashboardName", getThemeValues("80000002"), orgId, connection);
    }
    if(!textMap.containsKey("portalName")) {
      textDao.createText("portalName", getThemeValues("70004824"), orgId, connection);
    }
    if(!textMap.containsKey("metaKeywords")) {
      textDao.createText("metaKeywords", getThemeValues("92000002"), orgId, connection);
    }
    if(!textMap.containsKey("metaDescription")) {
      textDao.createText("metaDescription", getThemeValues("92000003"), orgId, connection);
    }
    if(!textMap.containsKey("linkImprint")) {
      // Each link text is created with two value maps and DashbrdPositionDao.POSITION_4; the
      // external variants reuse the same bundle keys as the internal ones.
      textDao.createText("linkImprint", getThemeValues("50010028"), getThemeValues("50010680"), DashbrdPositionDao.POSITION_4, orgId, connection);
    }
    if(!textMap.containsKey("linkPrivacyPolicy")) {
      textDao.createText("linkPrivacyPolicy", getThemeValues("50010029"), getThemeValues("50010681"), DashbrdPositionDao.POSITION_4, orgId, connection);
    }
    if (!textMap.containsKey("linkImprintExt")) {
      textDao.createText("linkImprintExt", getThemeValues("50010028"), getThemeValues("50010680"), DashbrdPositionDao.POSITION_4, orgId, connection);
    }
    if (!textMap.containsKey("linkPrivacyPolicyExt")) {
      textDao.createText("linkPrivacyPolicyExt", getThemeValues("50010029"), getThemeValues("50010681"), DashbrdPositionDao.POSITION_4, orgId, connection);
    }
  }

  public OrgTheme ensureLoaded(Connection connection) {
    // The config is loaded first; its result is not used here, but it sets the field that the
    // getters read.
    loadOrgConfig(connection);
    
    if(styles == null) {
      try {
        styles = new OrgThemeStyleDao(context, null).findMapByOrgId(orgId, connection);
      } catch (SQLException x) {
        Logger.logException(x);
        // Falls back to a mutable HashMap, because the default styles are added to it below.
        styles = new HashMap<>();
      }
      
      // After this loop every default key is present. Example: if only "H1" is stored, "H1" is
      // passed with its default to applyDefaults, and the other eight keys get withDefaults copies
      // of their defaults.
      for (Map.Entry<String, OrgThemeStyle> defaultStyle : getDefaultStyles().entrySet()) {
        if(styles.get(defaultStyle.getKey()) == null) {
          styles.put(defaultStyle.getKey(), OrgThemeStyleDao.withDefaults(defaultStyle.getValue()));
        } else {
          styles.put(defaultStyle.getKey(), OrgThemeStyleDao.applyDefaults(styles.get(defaultStyle.getKey()), defaultStyle.getValue()));
        }
      }
    }
    
    if(colors == null) {
      try {
        colors = new OrgThemeColorDao(context, null).getThemeColorMap(orgId, connection);
      } catch (SQLException x) {
        Logger.logException(x);
        colors = new HashMap<>();
      }
      
      for (Map.Entry<String, String> defaultColor : getDefaultCssVariables().entrySet()) {
        // computeIfAbsent adds only the missing names, so stored values win. Example: a stored
        // "--primary" is kept, while an absent "--secondary" is created with "#10093D".
        colors.computeIfAbsent(defaultColor.getKey(), 
            k -> OrgThemeColorDao.createThemeColor(defaultColor.getKey(), defaultColor.getValue()));
      }      
    }

    if(texts == null) {
      try {
        texts = new OrgThemeTextDao(context, null).findMapByOrgId(orgId, connection);
      } catch (SQLException | StatusException x) {
        Logger.logException(x);
        // Falls back to an immutable empty map, which is enough because texts is only read here;
        // the same holds for images and fonts below.
        texts = Collections.emptyMap();
      }
    }
    
    if(images == null) {
      try {
        images = new OrgThemeImageDao(context, null).findMapByOrgId(orgId, connection);
      } catch (SQLException x) {
        Logger.logException(x);
        images = Collections.emptyMap();
      }
    }

    if(fonts == null) {
      try {
        fonts = new OrgThemeFontDao(context, null).getThemeFontMap(orgId, connection);
      } catch (SQLException x) {
        Logger.logException(x);
        fonts = Collections.emptyMap();
      }
    }

    // Cheap after the first success, because loadCustomTheme builds the layout only while the
    // field is null.
    loadCustomTheme();
    return this;
  }
  
  /**
   * Loads at most once while config is non-null. On a status or SQL error it logs and uses
   * createDefaultOrgConfig, so callers still get a config object.
   */
  private final OrgConfig loadOrgConfig(Connection connection) {
    if(config == null) {
      try {
        config = OrgConfigDao.loadOrDefaultOrgConfig(orgId, context, connection);
      } catch (StatusException | SQLException x) {
        Logger.logException(x, "Org config could not be loaded");
        config = OrgConfigDao.createDefaultOrgConfig(orgId, context);
      }
    }
    return config;
  }
  
  private final void loadCustomTheme() {
    // While the theme directory setting is blank the field stays null, and the setting is read
    // again on every call.
    if(customTheme == null) {
      String themeName = context.getSettings().getThemeDir();
      if(StringUtils.isNotBlank(themeName)) {
        customTheme = new CustomLayout(themeName);
      }
    }
  }
  
  /**
   * Whether the org shows the default layout: no custom theme is set up.
   */
  public boolean isDefaultLayout() {
    loadCustomTheme();
    return !hasCustomTheme();
  }

  /**
   * The labelled link texts of the org (imprint, privacy policy and their external variants) as
   * text entries in the given language.
   */
  public List<Map<String, Object>> getThemeLinks(String lang, Connection connection) {
    // Like getTextEntries, but it keeps only labelled texts whose key is one of linkKeys.
    ensureLoaded(connection);
    return texts.values().stream()
        .filter(text -> Objects.nonNull(text.getLabel()) && linkKeys.contains(text.getTextKey()))
        .map(text -> OrgThemeTextDao.toMap(text, lang))
        .collect(Collectors.toList());
  }

  public boolean hasCustomTheme() {
    // False both when no layout was built and when the built layout reports the default layout.
    return customTheme != null && !customTheme.isDefaultLayout();
  }
  
  public boolean hasCustomLogo() {
    if(!hasCustomTheme()) {
      return false;
    } else {
      return customTheme.hasRootStyles();
    }
  }
  
  public CustomLayout getCustomTheme() {
    return customTheme;
  }
  
  private final Map<String, String> getCustomThemeValues(String lang) {
    // Returns null without a layout; LocalizationUtil then receives null as the custom values.
    if(customTheme == null) {
      return null;
    } else {
      return customTheme.getTranslations(lang);
    }
  }
  
  /**
   * Without a custom layout it returns the bundle values alone; otherwise the layout's subset for
   * the key is merged with them through MapMerger.merge.
   */
  public Map<String, String> getThemeValues(String textKey) {
    if(customTheme == null) {
      return LocalizationUtil.getLocalizedValues(textKey);
    } else {
      return MapMerger.merge(customTheme.getTranslationsSubset(textKey), 
          LocalizationUtil.getLocalizedValues(textKey));
    }
  }
  
  public String getTranslatedText(String textKey, String lang) {
    // Uses no parameters and ignoreTags false; the cast picks the four-argument translate
    // overload.
    return translate(textKey, (Map<String, String>) null, lang, false);
  }

  /** Same as {@link #getTranslatedText(String, String)}. */
  public String getText(String textKey, String lang) {
    return getTranslatedText(textKey, lang);
  }
  
  /** Same as {@link #getTextForLocale(String, Locale)}. */
  public String translate(String textKey, Locale locale) {
    return getTextForLocale(textKey, locale);
  }

  public String getTextForLocale(String textKey, Locale locale) {
    // The locale must not be null; toLanguageTag gives BCP 47 tags, for example "de-DE" for
    // Locale.GERMANY.
    return translate(textKey, (Map<String, String>) null, locale.toLanguageTag(), false);
  }
  
  /**
   * A blank lang selects the custom layout's "en" values, while lang itself is passed on to
   * getFormattedMessage unchanged.
   */
  public String translate(String textKey, Map<String, String> parameters, String lang, boolean ignoreTags) {
    return LocalizationUtil.getFormattedMessage(
        textKey, 
        parameters, 
        lang, 
        ignoreTags,
        getCustomThemeValues(StringUtils.defaultIfBlank(lang, "en")));
  }
  
  /**
   * Replaces tags in the template with bundle texts for lang, with the same "en" fallback for the
   * custom layout's values as translate.
   */
  public StringBuilder translateTemplate(CharSequence template, String lang) {
    return LocalizationUtil.replaceTags(
        template, 
        lang, 
        getCustomThemeValues(StringUtils.defaultIfBlank(lang, "en")));
  }

  /** Same as {@link #translateTemplate(CharSequence, String)}. */
  public StringBuilder format(StringBuilder template, String lang) {
    return translateTemplate(template, lang);
  }
  
  static {
    // This local variable hides the static field, which is assigned only at the end, as an
    // unmodifiable view, so no partly filled map is ever visible.
    Map<String, String> defaultCssVariables = new HashMap<>();
    
    defaultCssVariables.put("--logo-position", "center");
    defaultCssVariables.put("--logo-login-position", "left");
    defaultCssVariables.put("--email-font", "#15181E");
    defaultCssVariables.put("--email-summary-bg", "#E8EFFD");
    defaultCssVariables.put("--email-bg", "#FFFFFF");
    // General
    defaultCssVariables.put("--border-radius", "6px");
    defaultCssVariables.put("--primary", "#2A70E9");
    defaultCssVariables.put("--primary-50", "#EFF7FF");
    defaultCssVariables.put("--primary-100", "#DBECFE");
    defaultCssVariables.put("--primary-200", "#C0DEFD");
    defaultCssVariables.put("--secondary", "#10093D");
    defaultCssVariables.put("--neutral-0", "#FFFFFF");
    defaultCssVariables.put("--neutral-50", "#F0F2F5");
    defaultCssVariables.put("--neutral-100", "#E1E4EA");
    defaultCssVariables.put("--neutral-200", "#C2C9D6");
    defaultCssVariables.put("--neutral-300", "#A4AEC1");
    defaultCssVariables.put("--neutral-400", "#8693AC");
    defaultCssVariables.put("--neutral-500", "#677898");
    defaultCssVariables.put("--neutral-600", "#536079");
    defaultCssVariables.put("--neutral-700", "#3E485B");
    defaultCssVariables.put("--neutral-800", "#29303D");
    defaultCssVariables.put("--neutral-900", "#15181E");
    defaultCssVariables.put("--text-primary", "#15181E");
    defaultCssVariables.put("--text-secondary", "#FFFFFF");
    defaultCssVariables.put("--text-grey", "#536079");
    // Login Page
    defaultCssVariables.put("--login-bg", "#10093D");
    defaultCssVariables.put("--login-text", "#FFFFFF");
    defaultCssVariables.put("--login-svg-bg", "#2A70E9");
    defaultCssVariables.put("--login-svg-primary", "#FFFFFF");
    defaultCssVariables.put("--login-svg-secondary", "#10093D");

    // Header
    defaultCssVariables.put("--main-bg", "#FFFFFF");
    defaultCssVariables.put("--main-header", "#2A70E9");
    defaultCssVariables.put("--main-header-border", "#2A70E9");
    defaultCssVariables.put("--main-header-text", "#FFFFFF");
    // Menu
    defaultCssVariables.put("--menu-background", "#FFFFFF");
    defaultCssVariables.put("--menu-text", "#15181E");
    defaultCssVariables.put("--menu-hover-text", "#2A70E9");
    
    // Portal page
    defaultCssVariables.put("--ext-bg", "#FFFFFF");
    defaultCssVariables.put("--ext-header", "#2A70E9");
    defaultCssVariables.put("--ext-header-border", "#2A70E9");
    defaultCssVariables.put("--ext-header-text", "#FFFFFF");
    
    // Error
    defaultCssVariables.put("--error-50", "#FFF0F2");
    defaultCssVariables.put("--error-100", "#FFDDE1");
    defaultCssVariables.put("--error-200", "#FFC0C7");
    defaultCssVariables.put("--error-300", "#FF94A1");
    defaultCssVariables.put("--error-400", "#FF576B");
    defaultCssVariables.put("--error-500", "#FF233D");
    defaultCssVariables.put("--error-600", "#FF001E");
    defaultCssVariables.put("--error-700", "#D70019");
    defaultCssVariables.put("--error-800", "#B10317");
    defaultCssVariables.put("--error-900", "#920A1A");
    defaultCssVariables.put("--error-950", "#500009");
    // Success
    defaultCssVariables.put("--success-50", "#E9FDE8");
    defaultCssVariables.put("--success-100", "#D1F9CE");
    defaultCssVariables.put("--success-200", "#A6F3A3");
    defaultCssVariables.put("--success-300", "#70E96D");
    defaultCssVariables.put("--success-400", "#2AD728");
    defaultCssVariables.put("--success-500", "#21C122");
    defaultCssVariables.put("--success-600", "#169A1A");
    defaultCssVariables.put("--success-700", "#16751A");
    defaultCssVariables.put("--success-800", "#175D1B");
    defaultCssVariables.put("--success-900", "#184F1C");
    defaultCssVariables.put("--success-950", "#072C0B");
    // Warning
    defaultCssVariables.put("--warning-50", "#FFF8EB");
    defaultCssVariables.put("--warning-100", "#FFEBC6");
    defaultCssVariables.put("--warning-200", "#FF9C20");
    defaultCssVariables.put("--warning-300", "#FFAF37");
    defaultCssVariables.put("--warning-400", "#FF9C20");
    defaultCssVariables.put("--warning-500", "#F97707");
    defaultCssVariables.put("--warning-600", "#DD5302");
    defaultCssVariables.put("--warning-700", "#B73606");
    defaultCssVariables.put("--warning-800", "#94280C");
    defaultCssVariables.put("--warning-900", "#7A230D");
    defaultCssVariables.put("--warning-950", "#460F02");
    // Status
    defaultCssVariables.put("--status-50", "#FFFEE7");
    defaultCssVariables.put("--status-100", "#FFFDC1");
    defaultCssVariables.put("--status-200", "#FFF686");
    defaultCssVariables.put("--status-300", "#FFE941");
    defaultCssVariables.put("--status-400", "#FFD80D");
    defaultCssVariables.put("--status-500", "#ffc800");
    defaultCssVariables.put("--status-600", "#D19200");
    defaultCssVariables.put("--status-700", "#A66802");
    defaultCssVariables.put("--status-800", "#89510A");
    defaultCssVariables.put("--status-900", "#74420F");
    defaultCssVariables.put("--status-950", "#442204");
    // Info
    defaultCssVariables.put("--info-50", "#E9EDFF");
    defaultCssVariables.put("--info-100", "#D7DFFF");
    defaultCssVariables.put("--info-200", "#B7C3FF");
    defaultCssVariables.put("--info-300", "#8C9CFF");
    defaultCssVariables.put("--info-400", "#5F64FF");
    defaultCssVariables.put("--info-500", "#433AFF");
    defaultCssVariables.put("--info-600", "#3718FF");
    defaultCssVariables.put("--info-700", "#300EF4");
    defaultCssVariables.put("--info-800", "#270FC4");
    defaultCssVariables.put("--info-900", "#241699");
    defaultCssVariables.put("--info-950", "#10093D");
    // Icon Button
    defaultCssVariables.put("--button-icon-stroke", "#15181E");
    defaultCssVariables.put("--button-icon-bg", "transparent");
    defaultCssVariables.put("--button-icon-border", "transparent");
    defaultCssVariables.put("--button-icon-bg-hover", "#E1E4EA");
    defaultCssVariables.put("--button-icon-border-hover", "transparent");
    defaultCssVariables.put("--button-icon-stroke-hover", "#15181E");
    // Link Button 
    defaultCssVariables.put("--button-link", "#2A70E9");
    defaultCssVariables.put("--button-link-hover", "#1350B9");
    // Primary Button
    defaultCssVariables.put("--button-primary", "#2A70E9");
    defaultCssVariables.put("--button-primary-border", "#2A70E9");
    defaultCssVariables.put("--button-primary-hover", "#1350B9");
    defaultCssVariables.put("--button-primary-hover-border", "#1350B9");
    defaultCssVariables.put("--button-primary-hover-text", "#FFFFFF");
    defaultCssVariables.put("--button-primary-text", "#FFFFFF");
    defaultCssVariables.put("--button-primary-border-radius", "6px");
    // Secondary Button  
    defaultCssVariables.put("--button-secondary", "#E8EBF1");
    defaultCssVariables.put("--button-secondary-border", "#E8EBF1");
    defaultCssVariables.put("--button-secondary-hover", "#D0D6E2");
    defaultCssVariables.put("--button-secondary-hover-border", "#D0D6E2");
    defaultCssVariables.put("--button-secondary-hover-text", "#474B61");
    defaultCssVariables.put("--button-secondary-text", "#474B61");
    defaultCssVariables.put("--button-secondary-border-radius", "6px");
    // Tertiary Button
    defaultCssVariables.put("--button-tertiary", "#FFFFFF");
    defaultCssVariables.put("--button-tertiary-border", "#D0D6E2");
    defaultCssVariables.put("--button-tertiary-hover", "#F5F7F9");
    defaultCssVariables.put("--button-tertiary-hover-border", "#D0D6E2");
    defaultCssVariables.put("--button-tertiary-hover-text", "#10093D");
    defaultCssVariables.put("--button-tertiary-text", "#10093D");
    defaultCssVariables.put("--button-tertiary-border-radius", "6px");
    // Login Primary Button   
    defaultCssVariables.put("--button-login-primary", "#2A70E9");
    defaultCssVariables.put("--button-login-primary-border", "#2A70E9");
    defaultCssVariables.put("--button-login-primary-text", "#FFFFFF");
    defaultCssVariables.put("--button-login-primary-hover", "#D4E2FB");
    defaultCssVariables.put("--button-login-primary-hover-border", "#D4E2FB");
    defaultCssVariables.put("--button-login-primary-hover-text", "#10093D");
    defaultCssVariables.put("--button-login-primary-border-radius", "8px");
    // Login Secondary Button
    defaultCssVariables.put("--button-login-secondary", "#10093D");
    defaultCssVariables.put("--button-login-secondary-border", "#FFFFFF");
    defaultCssVariables.put("--button-login-secondary-text", "#FFFFFF");
    defaultCssVariables.put("--button-login-secondary-hover", "#D4E2FB");
    defaultCssVariables.put("--button-login-secondary-hover-border", "#D4E2FB");
    defaultCssVariables.put("--button-login-secondary-hover-text", "#10093D");
    defaultCssVariables.put("--button-login-secondary-border-radius", "8px");
    // Button Sign
    defaultCssVariables.put("--button-signature", "#10093D");
    defaultCssVariables.put("--button-signature-text", "#FFFFFF");
    defaultCssVariables.put("--button-signature-border", "#10093D");
    
    OrgTheme.defaultCssVariables = Collections.unmodifiableMap(defaultCssVariables);
  }
  
  static {
    // Every default style uses the colour var(--text-primary), so a change to that colour variable
    // affects all nine styles; the other two values run from "1.625rem" and "700" for H1 down to
    // "0.625rem" and "300" for Body XS.
    Map<String, OrgThemeStyle> defaultStyles = new HashMap<>();
    
    //H1
    defaultStyles.put("H1", OrgThemeStyleDao.createStyle(
        "H1", 
        "var(--text-primary)", 
        "1.625rem", 
        "700"));
    //H2
    defaultStyles.put("H2", OrgThemeStyleDao.createStyle(
        "H2", 
        "var(--text-primary)", 
        "1.375rem", 
        "700"));
    //H3
    defaultStyles.put("H3", OrgThemeStyleDao.createStyle(
        "H3", 
        "var(--text-primary)", 
        "1.25rem", 
        "600"));
    //H4
    defaultStyles.put("H4", OrgThemeStyleDao.createStyle(
        "H4", 
        "var(--text-primary)", 
        "1.125rem", 
        "600"));
    //Body XL
    defaultStyles.put("Body XL", OrgThemeStyleDao.createStyle(
        "Body XL", 
        "var(--text-primary)", 
        "1.125rem", 
        "500"));
    //Body L
    defaultStyles.put("Body L", OrgThemeStyleDao.createStyle(
        "Body L", 
        "var(--text-primary)", 
        "1rem", 
        "400"));
    //Body M
    defaultStyles.put("Body M", OrgThemeStyleDao.createStyle(
        "Body M", 
        "var(--text-primary)", 
        "0.813rem", 
        "400"));
    //Body S
    defaultStyles.put("Body S", OrgThemeStyleDao.createStyle(
        "Body S", 
        "var(--text-primary)", 
        "0.75rem", 
        "400"));
    //Body XS
    defaultStyles.put("Body XS", OrgThemeStyleDao.createStyle(
        "Body XS", 
        "var(--text-primary)", 
        "0.625rem", 
        "300"));
    
    OrgTheme.defaultStyles = Collections.unmodifiableMap(defaultStyles);
  }
  
  static {
    // These are the same four keys that ensureDefaultTexts creates with a second value map and a
    // position; the list is made unmodifiable below.
    List<String> linkKeys = new ArrayList<>();
    
    linkKeys.add("linkImprint");
    linkKeys.add("linkPrivacyPolicy");
    linkKeys.add("linkImprintExt");
    linkKeys.add("linkPrivacyPolicyExt");
    
    OrgTheme.linkKeys = Collections.unmodifiableList(linkKeys);
  }
}
