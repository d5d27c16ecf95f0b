/*
 * Provides data access for an org's named theme texts, each row pointing at a text id for its
 * label and optionally a second text id for a link. The per-language strings of both live in
 * separate text and translation records. findByOrgId loads the rows, fetches the translations for
 * all referenced text ids in one call and attaches them to each row, while findByName returns a
 * row without that step. createText and updateText write the Text records through textDao before
 * the OrgThemeText row. deleteByOrgIdAndClearRefs removes the rows, then nulls the two OrgConfig
 * references, then deletes the underlying texts; the static helpers read one language from the
 * attached translations and shape rows into maps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeText;
import welroren.bo.Text;

public class OrgThemeTextDao extends BusinessLogic<OrgThemeText> {

    /**
     * Built in the constructor from the same context and session; every Text record that the theme
     * rows point at is created, updated and deleted through it.
     */
    private final TextService textDao;

    /**
     * Reports which OrgConfig slot refers to textId, or null when neither does. The service name
     * is checked first, so if both slots hold the same id the result is "serviceName".
     */
    public static String nameForReference(OrgConfig orgConfig, Long textId) {
        if(BooleanUtils.equalsNullSafe((Object) orgConfig.getServiceNameId(), (Object) textId)) {
            return "serviceName";
        } else if(BooleanUtils.equalsNullSafe((Object) orgConfig.getUserEntityNameId(), (Object) textId)) {
            return "userEntityName";
        }

        return null;
    }

    /**
     * value and link are looked up for lang in the attached translation maps, so a text with no
     * translations attached gets null for both.
     */
    public static Map<String, Object> toMap(OrgThemeText themeText, String lang) {
        Map<String, Object> map = BusinessLogic.boToMap(themeText, false, false);
        map.put("lang", lang);
        map.put("value", getValueForLang(themeText, lang));
        map.put("link", getLinkForLang(themeText, lang));
        map.put("position", themeText.getPosition());
        return map;
    }
    /**
     * Produces two entries keyed from the text's name: for name "imprint" and lang "en",
     * "imprintLabel" holds the English value and "imprint" the English link.
     */
    public static Map<String, Object> toLabelledMap(OrgThemeText themeText, String lang) {
        Map<String, Object> map = new HashMap<>();
        map.put(themeText.getName() + "Label", getValueForLang(themeText, lang));
        map.put(themeText.getName(), getLinkForLang(themeText, lang));

        return map;
    }


    /**
     * Returns null rather than throwing when the text, its translations or lang is null, or when
     * lang has no entry.
     */
    public static String getValueForLang(OrgThemeText themeText, String lang) {
        if(themeText == null || themeText.getTranslations() == null || lang == null)
            return null;

        return themeText.getTranslations().get(lang);
    }

    /**
     * Same null handling as getValueForLang, but reads the link translations.
     */
    public static String getLinkForLang(OrgThemeText themeText, String lang) {
        if(themeText == null || themeText.getLinkTranslations() == null || lang == null)
            return null;

        return themeText.getLinkTranslations().get(lang);
    }

    /**
     * Gives languages that have a value or a link. When there are no value translations the result
     * is empty even if link translations exist, and in the no-link case the returned keySet is a
     * view backed by the translations map.
     */
    public static Set<String> getLanguages(OrgThemeText themeText) {
        if(themeText == null || themeText.getTranslations() == null)
            return Collections.emptySet();

        if(themeText.getLinkTranslations() == null)
            return themeText.getTranslations().keySet();
        else
            return CollectionUtils.union(themeText.getTranslations().keySet(), themeText.getLinkTranslations().keySet());
    }

    public OrgThemeTextDao(AppContext context, SecAppServerThread session) {
        super(context, session);
        textDao = new TextService(context, session);
    }

    @Override
    protected OrgThemeText newBo() {
        return new OrgThemeText();
    }

    /**
     * Returns null when no row matches and throws when more than one does. The row comes straight
     * from findByExample, without the translation loading that findByOrgId adds.
     */
    public OrgThemeText findByName(
            @NotNull String name,
            @NotNull Long orgId,
            Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot get org theme text. OrgId is null.");
        Objects.requireNonNull(name, "Cannot get org theme text. Text name is null.");

        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);
        example.setName(name);

        List<OrgThemeText> result = findByExample(example, connection);

        if(result.isEmpty()) {
            return null;
        } else if(result.size() > 1) {
            throw new StatusException("Found " + result.size() + " entries in OrgThemeText for text name '" + name + "' in org '" + orgId + "'. Must be exactly!");
        }

        return result.get(0);
    }

    public List<OrgThemeText> findByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot get org theme texts. OrgId is null.");

        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);

        List<OrgThemeText> texts = findByExample(example, connection);

        // Collects both label and link text ids from all rows and drops nulls, so one
        // getTranslationsByTextIds call serves every row; rows with (5, null) and (7, 8) query {5,
        // 7, 8}.
        Set<Long> textIds = texts.stream()
                .flatMap(it -> Stream.of(it.getTextId(), it.getLinkTextId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Map<Long, Map<String, String>> translations = new SecTranslationDao(context, session)
                .getTranslationsByTextIds(textIds, connection);

        for (OrgThemeText text: texts) {
            // A text id with no returned translations gets null here. Link translations are only
            // set when the row has a link text id.
            text.setTranslations(translations.get(text.getTextId()));

            if(text.getLinkTextId() != null) {
                text.setLinkTranslations(translations.get(text.getLinkTextId()));
            }
        }

        return texts;
    }

    public Map<String, OrgThemeText> findMapByOrgId(Long orgId, Connection connection) throws SQLException, StatusException {
        return indexBy(findByOrgId(orgId, connection), OrgThemeText::getName);
    }

    //inserts the text; fails if a text with that name already exists in the org

    public void insertText(@NotNull OrgThemeText text, Connection connection) throws SQLException, StatusException, BoException {
        // Org id and name are both required because the duplicate check counts rows by exactly
        // these two fields.
        Objects.requireNonNull(text, "Cannot insert orgThemeText. Given OrgThemeText object must not be null.");

        if(text.getOrgId() == null) {
            throw new StatusException("Cannot insert orgThemeText. OrgId is null.");
        } else if(text.getName() == null) {
            throw new StatusException("Cannot insert orgThemeText. TextName is null.");
        }

        OrgThemeText orgThemeText = new OrgThemeText();
        orgThemeText.setOrgId(text.getOrgId());
        orgThemeText.setName(text.getName());

        long rowCount = countRows(orgThemeText, connection);

        if(rowCount > 0) {
            throw new StatusException("Cannot insert orgThemeText. OrgThemeText with name '" + text.getName() + "' already exists for org with ID '" + text.getOrgId() + "'.");
        }

        upsertBo(text, connection);
    }

    public Long createText(
            String name,
            Map<String, String> translations,
            Long orgId,
            Connection connection) throws StatusException, SQLException {
        // Delegates with no link translations and no position.
        return createText(name, translations, null, null, orgId, connection);
    }

    /**
     * The returned id is the label Text's id, not an id of the OrgThemeText row. The Text records
     * are created before the theme row because the row stores their ids.
     */
    public Long createText(@NotNull String name,
                           @NotNull Map<String, String> translations,
                           Map<String, String> linkTranslations,
                           Integer position,
                           @NotNull Long orgId,
                           Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot insert theme text from map. OrgId is null.");
        Objects.requireNonNull(name, "Cannot insert theme text from map. Text name is null.");
        Objects.requireNonNull(translations, "Cannot insert theme text from map. Theme text translations map is null.");

        //create main text

        Text text = textDao.createTextWithTranslations(translations, connection);

        //create org theme text
        OrgThemeText orgThemeText = new OrgThemeText();
        orgThemeText.setOrgId(orgId);
        orgThemeText.setName(name);
        orgThemeText.setTextId(text.getId());
        orgThemeText.setPosition(position);

        //if there is a link, create link text and link translations

        if(MapValues.isMapNotEmpty(linkTranslations)) {
            Long linkTextId = textDao.createTextWithTranslations(linkTranslations, connection).getId();
            orgThemeText.setLinkTextId(linkTextId);
        }

        try {
            upsertBo(orgThemeText, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot insert org theme text: " + e.getMessage(), e);
        }

        return text.getId();
    }

    /**
     * Label translations are updated in place on textId, and bo sets no textId. If linkTextId is
     * given, its translations are replaced by linkTranslations; if it is null, the link text
     * currently stored on the row is deleted.
     */
    public void updateText(@NotNull String name,
                           @NotNull Long textId,
                           @NotNull Map<String, String> translations,
                           Long linkTextId,
                           Map<String, String> linkTranslations,
                           Integer position,
                           @NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot update theme text from map. OrgId is null.");
        Objects.requireNonNull(name, "Cannot update theme text from map. Org theme text name is null.");
        Objects.requireNonNull(textId, "Cannot update theme text from map. TextId is null.");
        Objects.requireNonNull(translations, "Cannot update theme text from map. Theme text translations map is null.");

        //get org theme text to delete an existing link text
        OrgThemeText orgThemeTextWithPKs = findByName(name, orgId, connection);

        // Checked before any translation is written, so an unknown textId leaves everything
        // unchanged.
        Text text = textDao.findById(textId, connection);
        if(text == null) {
            throw new StatusException("Cannot update org theme text. Text with ID '" + textId + "' could not be found.");
        }

        Set<String> ignoredProperties = new HashSet<>();

        //update translations of theme text
        textDao.updateTranslations(textId, translations, connection);

        //if there is a new linktext, update translations, otherwise delete existing link text
        if(linkTextId != null) {
            textDao.updateTranslations(linkTextId, linkTranslations, connection);
        } else {
            if(orgThemeTextWithPKs.getLinkTextId() != null) {
                textDao.deleteText(orgThemeTextWithPKs.getLinkTextId(), connection);
            }
        }

        //update link text id and position

        OrgThemeText boWithPKs = new OrgThemeText();
        boWithPKs.setOrgId(orgId);
        boWithPKs.setName(name);

        OrgThemeText bo = new OrgThemeText();
        bo.setLinkTextId(linkTextId);
        // linkTextId is listed with setUpdateNullAttributes so its value, including null, takes
        // part in the replacement and does not keep pointing at a link text deleted above.
        bo.setUpdateNullAttributes("linkTextId");

        // A null position adds "TextPositionId" to the ignored fields instead of setting a
        // position.
        if(position != null) {
            bo.setPosition(position);
        } else {
            ignoredProperties.add("TextPositionId");
        }

        if(!ignoredProperties.isEmpty()) {
            bo.setIgnoredFields(ignoredProperties.toArray(new String[0]));
        }

        try {
            replaceBo(bo, boWithPKs, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot update org theme text from map: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes every OrgThemeText row of orgId, but not the Text records or OrgConfig references,
     * then inserts each text with insertText. orgId is used only for the delete; each text must
     * carry its own org id and name. Two texts with the same name make the second insertText
     * throw, since the first is already stored.
     */
    public void replaceFromList(@NotNull List<OrgThemeText> texts,
                                @NotNull Long orgId,
                                Connection connection) throws SQLException, StatusException, BoException {
        Objects.requireNonNull(texts, "Cannot flush and insert texts. Given List of OrgThemeText objects must not be null.");
        Objects.requireNonNull(orgId, "Cannot flush and insert styles. Given OrgID must not be null.");

        deleteTextsByOrgId(orgId, connection);

        for (OrgThemeText text : texts) {
            insertText(text, connection);
        }
    }

    /**
     * Discards the deleted count; unlike deleteByOrgIdAndClearRefs it neither checks the count nor
     * clears references.
     */
    private final void deleteTextsByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot delete theme texts. Given orgID must be null.");

        OrgThemeText bo = new OrgThemeText();
        bo.setOrgId(orgId);

        deleteBoCount(bo, connection);
    }

    /**
     * Rows are read before the delete so their text ids are still known when the Text records are
     * deleted at the end. The deleted count must equal the number read: reading 3 rows but
     * deleting 2 throws before OrgConfig or any Text is touched. Then serviceNameId and
     * userEntityNameId in the org's config are nulled, and finally each label and link Text is
     * deleted.
     */
    public void deleteByOrgIdAndClearRefs(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot delete org theme texts. OrgId is null.");

        List<OrgThemeText> texts = findByOrgId(orgId, connection);

        OrgThemeText bo = new OrgThemeText();
        bo.setOrgId(orgId);

        long deleted = deleteBoCount(bo, connection);

        Logger.logVerbose("Deleted " + deleted + " entries in OrgThemeText for org with ID '" + orgId + "'.");

        if(deleted != texts.size()) {
            throw new StatusException("Deleted " + deleted + " entries in OrgThemeText for org with ID '" + orgId + "' but found " + texts.size() + " texts for that org.");
        }

        OrgConfigDao orgConfigDao = new OrgConfigDao(context, session);

        OrgConfig withPKs = new OrgConfig();
        withPKs.setOrgId(orgId);

        OrgConfig mutator = new OrgConfig();
        mutator.setNullAttributes("serviceNameId", "userEntityNameId");

        try {
            // Any failure, including a StatusException, is rewrapped with a message about clearing
            // the OrgConfig references.
            orgConfigDao.replaceBo(mutator, withPKs, connection);
        } catch (StatusException | SQLException | BoException e) {
            throw new StatusException("Cannot set references to OrgThemeText to null in OrgConfig: " + e.getMessage(), e);
        }

        for (OrgThemeText text : texts) {
            if(text.getTextId() != null) {
                textDao.deleteText(text.getTextId(), connection);
            }

            if(text.getLinkTextId() != null) {
                textDao.deleteText(text.getLinkTextId(), connection);
            }
        }
    }
}
