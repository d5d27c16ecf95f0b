package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

/**
 * Stores and reads per-language captions of texts, keyed by text ID and language ID. Language
 * codes map to IDs through LanguageDao.
 */
public class SecTranslationDao extends BusinessLogic<SecTranslation> {
    
    /**
     * Gets the language code for the language that is associated with a 
     * certain translation.
     * 
     * @param trans the translation instance
     * 
     * @return the language code for the language that is associated with 
     * the given translation
     */
    public static String getLanguageCode(SecTranslation trans) {
        long langID = trans.getLanguageId();
        // The language ID is narrowed to int for the lookup.
        return LanguageDao.idToLanguageCode((int) langID);
    }
        
    public SecTranslationDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    
    @Override
    protected SecTranslation newBo() {
        return new SecTranslation();
    }

    /**
     * Gets the translation that matches the given SecTranslation instance.
     * 
     * @param trans defines what translation shall be returned.
     * @param checkNum if <code>true</code> it will be checked that there is 
     * exactly one match, otherwise the first match (or <code>null</code>)
     * will be returned
     * @param con the connection to the database
     * 
     * @return the translation that matches the given Translation instance
     * @throws StatusException if no or more than one translation was found and 
     * checkNum is set to <code>true</code>
     * @throws SQLException if the query fails
     */
    public String getTranslation(
            SecTranslation trans, 
            boolean checkNum, 
            Connection con) 
            throws StatusException, 
                    SQLException {
        // With checkNum false, the first match or null is returned. With checkNum true, exactly
        // one match is required.
        List<SecTranslation> results = findByExample(trans, con);
        if (!checkNum) {
            // No order is set on the example, so which row counts as first is up to the query.
            return (results.isEmpty()) ? null : results.get(0).getCaption();
        }
        else {
            if (results.isEmpty()) {
                throw new StatusException("Error while fetching translation: "
                +         "no results found for " + trans);
            }
            if (results.size() > 1) {
                throw new StatusException("Error while fetching translation: "
                + "more than one result found for " + trans);
            }
            return results.get(0).getCaption();
        }
    }
    
    /**
     * Creates a new text instance in the database and translations for that 
     * text instance according to the given map
     * 
     * @param translations the map with the translations
     * @param connection the connection to the database
     * 
     * @return the new text instance in the database and translations for that 
     * text instance according to the given map
     * 
     * @throws StatusException if a translation could not be inserted
     * @throws SQLException if an SQL error occurs
     */
    public Text createText(
            @NotNull Map<String, String> translations,
            Connection connection) throws StatusException, SQLException {
        // Checked before the text row is created, so a null map creates nothing.
        Objects.requireNonNull(translations,
                "Cannot create text instance. Map is null.");

        // inserts a new text instance into the database and returns the 
        // instance with the text ID
        Text newText = new TextService(context, session)
                 .createText(connection);
        // saves the translations
         saveTranslations(newText.getId(), translations, connection);
        
        // The text row is created before its translations. If a translation then fails, the text
        // already exists unless the caller's transaction rolls back.
        return newText;
    }
    
    /**
     * Each map entry becomes one row, and an empty map stores nothing. A failure on one entry
     * leaves the entries already upserted in place.
     */
    private final void saveTranslations(
            Long textId,
            Map<String, String> translations, 
            Connection connection) 
    throws StatusException, SQLException {
        // add the translations to the database
        Iterator<Entry<String, String>> Iterator;
        Iterator = translations.entrySet().iterator();

        SecTranslation translation;
        while (Iterator.hasNext()) {
            Entry<String, String> next = Iterator.next();
            String caption = next.getValue();
            String langCode = next.getKey();
            int langId = LanguageDao.codeToId(langCode);
            
            translation = new SecTranslation();
            translation.setTextId(textId);
            translation.setLanguageId((long) langId);    
            translation.setCaption(caption);

            try {
                // BoException is wrapped in StatusException, so callers only handle
                // StatusException and SQLException.
                upsertBo(translation, connection);
            } catch (BoException ex) {
                throw new StatusException("Cannot insert translation:" 
                        + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns the translations for the given text ID.
     * 
     * @param textId Text ID
     * @param con Database connection
     * 
     * @return a map from language code to translation for the given text ID
     * @throws StatusException if there are no results for the given text ID
     * @throws SQLException if the query fails
     */
    public Map<String,String> getTranslationsByTextId(
            Long textId, 
            Connection con) 
            throws StatusException, 
                    SQLException {
        
        SecTranslation example = new SecTranslation();
        example.setTextId(textId);
        List<SecTranslation> results;
        results = findByExample(example, con);
        // No rows is an error here, while getTranslationsByTextIds returns an empty map in that
        // case when several IDs are given.
        if (results.isEmpty()) {
            throw new StatusException("Error while fetching translations: "
            +         "no results found for " + example);
        }
        Map<String, String> translations = new HashMap<>();
        for (SecTranslation trans : results) {
            String code = getLanguageCode(trans);
            // If two rows map to the same language code, the later one overwrites the earlier one.
            translations.put(code, trans.getCaption());
        }
        return translations;        
    }
    
    /**
     * Returns the translations for the given text IDs.
     * 
     * @param textIds List of Text IDs
     * @param con Database connection
     * 
     * @return a map from text ID to the translations of that text
     * @throws StatusException if the query pattern cannot be set or, for a
     * single text ID, if there are no results for it
     * @throws SQLException if the query fails
     */
    public Map<Long, Map<String,String>> getTranslationsByTextIds(
            final Collection<Long> textIds, 
            final Connection con) 
         throws StatusException, SQLException {
        // Null or empty input returns an immutable empty map without querying.
        if(CollectionUtils.isNullOrEmpty(textIds)) {
            return Collections.emptyMap();
        }
        // A single ID goes through getTranslationsByTextId, which throws when no translation
        // exists, and the result is an immutable singleton map. With several IDs, missing texts
        // are just left out.
        if(textIds.size() == 1) {
            final Long textId = CollectionUtils.first(textIds);
            return Collections.singletonMap(textId, 
                    getTranslationsByTextId(textId, con));
        }
        
        SecTranslation example = new SecTranslation();
        try {
            // One query covers all IDs by passing the whole collection as the pattern value.
            example.setQbePattern("textId", 12, textIds);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE pattern to get "
                    + "translations: " + ex.getMessage(), ex);
        }
        final List<SecTranslation> results = findByExample(example, con);
        // Text IDs without any rows are absent from the returned map instead of mapping to an
        // empty map.
        if (results.isEmpty()) {
            return Collections.emptyMap();
        }
        
        final Map<Long, Map<String, String>> cohortTranslations = new HashMap<>();
        
        for (SecTranslation trans : results) {
            final String code = getLanguageCode(trans);
            final Long textId = trans.getTextId();
            
            // The inner map is created on the first row seen for each text. Rows for the same text
            // and language code overwrite each other.
            final Map<String, String> translations = cohortTranslations
                    .computeIfAbsent(textId, k -> new HashMap<>());
            
            translations.put(code, trans.getCaption());
        }
        return cohortTranslations;        
    }    

    /**
     * Adds one or more translations for a certain text ID.
     *
     * @param textId the ID of the text for which a new translation shall be 
     * added
     * @param translations the translations that shall be added to the database
     * @param connection the database connection
     *
     * @throws StatusException in case of error
     * @throws SQLException if an SQL error occurs 
     */
    public void addTranslations(
            @NotNull Long textId,
            Map<String, String> translations,
            Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(textId, 
                "Cannot add translations. TextId is null.");
        // Adds rows without first deleting existing ones, unlike addTranslation. A null map throws
        // NullPointerException when its entries are read.
        saveTranslations(textId, translations, connection);
    }
    
    /**
     * Adds a translation for a certain text ID and a certain language.
     * 
     * @param textId the ID of the text for which a new translation shall be 
     * added
     * @param acceptedLanguage code of the language of the translation
     * @param caption the translation that shall be added to the database
     * @param connection the database connection
     * 
     * @throws StatusException if the translation could not be inserted
     * @throws SQLException if an SQL error occurs
     */
    public void addTranslation(
            @NotNull Long textId, 
            @NotNull String acceptedLanguage, 
            String caption, 
            Connection connection) 
    throws StatusException, SQLException {
        Objects.requireNonNull(textId, 
                "Cannot add translation for a certain language. TextId is null.");
        Objects.requireNonNull(acceptedLanguage,
                "Cannot add translation for a certain language. Accepted "
                + "language is null.");
        // delete the existing translation for the given language
        deleteByTextIdAndLanguage(textId, acceptedLanguage, connection);
        // add the new translation to the database 
        int langId = LanguageDao.codeToId(acceptedLanguage);        
        // The old row for this language was deleted just before, so the text keeps one row for
        // this language. Delete and insert are separate statements.
        SecTranslation translation = new SecTranslation();
        translation.setTextId(textId);
        translation.setLanguageId((long) langId);
        translation.setCaption(caption);
        try {
            // If this upsert fails, the language has already lost its previous caption unless the
            // caller's transaction rolls back.
            upsertBo(translation, connection);
        } catch (BoException ex) {
            throw new StatusException("Cannot insert translation for textId '" 
                    + textId + "': " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Deletes all existing translations for a certain text ID.
     * 
     * @param textId the relevant text ID
     * @param con the database connection
     * 
     * @return the number of deleted translations
     * 
     * @throws StatusException in case of error
     * @throws SQLException if an SQL error occurs
     */
    public long deleteByTextId(@NotNull Long textId, Connection con) 
            throws StatusException, SQLException { 
        Objects.requireNonNull(textId, "Cannot delete translation. TextId is null.");

        SecTranslation example;
        example = new SecTranslation();
        example.setTextId(textId);
        // Returns the number of deleted rows, which is zero when the text had none.
        return deleteBoCount(example, con);
    }
    
    /**
     * Deletes the existing translation for a certain text and language.
     * 
     * @param textId the ID of the text for which the translation shall be 
     * deleted
     * @param acceptedLanguage code of the language whose translation shall
     * be deleted
     * @param con the database connection
     * 
     * @return the number of deleted translations
     * 
     * @throws StatusException in case of error
     * @throws SQLException if an SQL error occurs
     */
    public long deleteByTextIdAndLanguage(@NotNull Long textId, @NotNull String acceptedLanguage, Connection con) 
            throws StatusException, SQLException {
        Objects.requireNonNull(textId, 
                "Cannot delete translation for a certain language. "
                + "TextId is null.");
        Objects.requireNonNull(acceptedLanguage, 
                "Cannot delete translation for a certain language. Accepted "
                + "language is null.");
        int langId = LanguageDao.codeToId(acceptedLanguage);
        SecTranslation example;
        example = new SecTranslation();
        example.setTextId(textId);
        // Both restrictions are set, so only this language's row of the text is deleted.
        example.setLanguageId((long) langId);
        return deleteBoCount(example, con);
    }
}
