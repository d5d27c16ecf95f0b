package seltato;

import java.util.ResourceBundle;

/**
 * Texts for the error codes of outside services, taken from the message catalog of the default
 * language.
 */
public final class ErrorMessageTranslator {

    private ErrorMessageTranslator() {
    }

    /**
     * The catalog text of the code, or the code itself when the catalog has none.
     */
    public static String translate(String errorCode) {
        if (errorCode == null) {
            return null;
        }
        // Null asks for the default language's bundle.
        ResourceBundle bundle = MessageCatalog.getBundle(null);
        // A missing bundle or key returns the code unchanged.
        return bundle != null && bundle.containsKey(errorCode) ? bundle.getString(errorCode) : errorCode;
    }
}
