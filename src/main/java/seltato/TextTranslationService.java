/*
 * Stores texts and their per-language translations, mapping language codes to ids with
 * LanguageDao. A text is created first and its id is then used for every translation row; reads
 * look rows up by text id and language id, or fetch every row of a text and key them by language
 * code.
 */
package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class TextTranslationService {

    @Injectable
    private SecTranslationDao2 translationBo;
    @Injectable
    private TextDao textBo;
    
    public String getTranslation(Long textId, String language) throws StatusException {
        try {
            SecTranslation t = new SecTranslation();
            t.setTextId(textId);
            t.setLanguageId((long) LanguageDao.codeToId(language));
            return translationBo.findTranslation(t).getValue();
        } catch (Exception ex) {
            throw new StatusException("Error while translating text id " + textId + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    public Long createText(Map<String, String> translations) throws DaoException {
        Text text = new Text();
        // The text is saved before its translations so that text.getId() is available to link
        // them; if a translation fails, the saved text is not removed here.
        textBo.save(text);
        insertTranslations(text.getId(), translations);
        return text.getId();
    }

    private final void insertTranslations(Long textId, Map<String, String> translations) throws DaoException {
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            String value = entry.getValue();
            int langId = LanguageDao.codeToId(entry.getKey());
            SecTranslation t = new SecTranslation();
            t.setTextId(textId);
            t.setLanguageId((long) langId);
            t.setValue(value);
            try {
                translationBo.save(t);
            } catch (DaoException ex) {
                throw new DaoException("Cannot insert translation:" + ex.getMessage(), ex);
            }

        }
    }

    public Map<String, String> getTranslations(Long textId) throws StatusException, DaoException {
        SecTranslation template = new SecTranslation();
        template.setTextId(textId);
        List<SecTranslation> translations = translationBo.findTranslations(template);

        // Finding no rows for the text is an error, not an empty map; if two rows share a
        // language, the later one wins.
        if (translations.isEmpty()) {
            throw new StatusException("Error while fetching translations: no results found for " + template);
        }

        Map<String, String> ret = new HashMap<>();
        for (SecTranslation trans : translations) {
            ret.put(LanguageDao.idToLanguageCode(trans.getLanguageId().intValue()), trans.getValue());
        }

        return ret;
    }

}
