package seltato;

import java.util.List;

import welroren.bo.SecTranslation;

/**
 * SecTranslation DAO type: the translations of a text into the languages.
 */
public interface SecTranslationDao2 extends EntityDao<SecTranslation> {

    /**
     * The one translation matching the pattern (text and language).
     *
     * @throws DaoException if there is none
     */
    default SecTranslation findTranslation(SecTranslation pattern) throws DaoException {
        List<SecTranslation> found = findMatching(pattern);
        if (found.isEmpty()) {
            throw new DaoException("No translation found for " + pattern);
        }
        return found.get(0);
    }

    /**
     * All translations matching the pattern, e.g. those of one text.
     */
    default List<SecTranslation> findTranslations(SecTranslation pattern) throws DaoException {
        return findMatching(pattern);
    }
}
