/*
 * Checks how RestParams reads named values from the segments of a REST request path. It also
 * checks that a value sent with the request takes precedence over the same name in the path, and
 * that a segment without a following value counts only as a flag.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The values a REST path names by its segments, beside the values sent with the request. */
class RestParamsTest {

    @Test
    void pathSegmentsNameValuesAndFlagsAndSentValuesComeFirst() {
        // The path gives Portfolio the value 5, while the supplied request values give it 7.
        RestParams params = new RestParams(new RequestPath("/rest/signatureportal/v1/SPWorkflowDocument/12/Portfolio/5/Download", null),
                () -> Map.of("Portfolio", "7"));

        // The parser is expected to report four path parameters for this path.
        assertEquals(4, params.getPathParamCount());
        assertEquals(Long.valueOf(12), params.getLong("SPWorkflowDocument"));
        // The sent value 7 wins over the path's 5.
        assertEquals("7", params.getString("Portfolio"));
        assertTrue(params.hasAny("Download"));
        assertFalse(params.hasAny("Verify"));
        // Download has no value after it, so it is present as a flag but has no string value.
        assertNull(params.getString("Download"));
    }

    @Test
    void pageOfTheInterfaceNamesItsSubpageAfterItsName() {
        // Under ui, the segment after the page name is that page's value: SignaturePublic gets
        // Sign, and ExternSecret gets abc.
        RestParams params = new RestParams(new RequestPath("/rest/signatureportal/v1/ui/SignaturePublic/Sign/ExternSecret/abc", null), Map::of);

        assertEquals("Sign", params.getString("SignaturePublic"));
        assertEquals("abc", params.getString("ExternSecret"));
        // "Sign" is not a number, so reading it as a long yields null rather than an exception.
        assertNull(params.getLong("SignaturePublic"));
    }
}
