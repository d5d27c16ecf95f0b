/*
 * Checks that validate stops at the first failing attribute in its own order of checks and reports
 * it as a LookupException carrying the attribute name and the error type.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import welroren.bo.BoErrorType;
import welroren.bo.OrgConfig;
import welroren.workflow.bo.WflPfDocSigAnnot;

class BoValidationTest {

    @Test
    void missingAndTooLongValuesAreRefusedInTheOrderTheObjectChecksThem() {
        WflPfDocSigAnnot annot = new WflPfDocSigAnnot();
        assertRefused(annot, "sigAnnotation", BoErrorType.MISSING);

        // 1025 characters is one more than the limit, so the length check fails before any later
        // attribute is looked at.
        annot.setSigAnnotation("x".repeat(1025));
        assertRefused(annot, "sigAnnotation", BoErrorType.TOO_LONG);

        // Exactly 1024 characters passes, which moves the failure on to the next attribute
        // checked.
        annot.setSigAnnotation("x".repeat(1024));
        assertRefused(annot, "workflPfStepId", BoErrorType.MISSING);

        annot.setWorkflPfStepId(1L);
        assertDoesNotThrow(annot::validate);
    }

    @Test
    void lengthChecksOfTheBaseClassCapOptionalValues() {
        OrgConfig config = new OrgConfig();
        // With every value unset the object is valid, so the length cap only bites on a value that
        // is set.
        assertDoesNotThrow(config::validate);

        // 21 characters is one over the cap on defaultLang.
        config.setDefaultLang("x".repeat(21));
        assertRefused(config, "defaultLang", BoErrorType.TOO_LONG);
    }

    private static void assertRefused(Entity bo, String attribute, BoErrorType type) {
        LookupException e = assertThrows(LookupException.class, bo::validate);
        assertEquals(attribute, e.getAttributeName());
        assertEquals(type, e.getErrorType());
    }
}
