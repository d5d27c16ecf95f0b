package seltato;

/**
 * Text keys of the hints an email carries for a placeholder that its pattern lacks.
 */
class PatternTypeMapper {

    /**
     * The text key of the hint for the placeholder: its name without the enclosing percent signs,
     * e.g. "DOWNLOAD_PORTFOLIO_LINK" for "%DOWNLOAD_PORTFOLIO_LINK%".
     */
    static String getHintKey(final String placeHolder) {
        // The hint key is derived from the placeholder's name, so renaming a placeholder also
        // renames its hint key.
        return StringUtils.stripEnclosing(placeHolder, '%', '%');
    }
}
