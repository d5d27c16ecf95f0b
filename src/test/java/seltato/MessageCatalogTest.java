package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class MessageCatalogTest {

    /** A bundle with one text for id 42. */
    private static final ResourceBundle BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            // The text swaps its arguments. The test therefore shows that {0} and {1} are placed
            // by index, not just appended in order.
            return new Object[][] { { "42", "{1} / {0}" } };
        }
    };

    @Test
    void rendersIdWithArgumentsWhenNoTextIsPresent() {
        // No text of these ids ships with the code, so the id is rendered with its arguments.
        assertEquals("[13000017: 3, card]", MessageCatalog.getMessage(13000017, "3", "card"));
        assertEquals("[13000017]", MessageCatalog.getText(13000017));
        // Same rendering through the variant that takes a language and an argument array.
        assertEquals("[50006001: x]", MessageCatalog.getMessage("de", 50006001, new String[] { "x" }));
    }

    @Test
    void usesTheBundleTextWithArgumentsWhereItHasOne() {
        assertEquals("b / a", MessageCatalog.getMessage(BUNDLE, 42, "a", "b"));
        // An id missing from the bundle falls back to the rendered id.
        assertEquals("[43: a]", MessageCatalog.getMessage(BUNDLE, 43, "a"));
    }

    @Test
    void localizedMessageIsNullOnlyWhenAskedFor() {
        // The flag asks for null instead of the rendered id when no text exists.
        assertNull(MessageCatalog.getLocalizedMessage("92000000", "en", true));
        assertEquals("[92000000]", MessageCatalog.getLocalizedMessage("92000000", "en", false));
    }
}
