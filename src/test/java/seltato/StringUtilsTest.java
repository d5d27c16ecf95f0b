/*
 * Pins the behaviour of the StringUtils helpers with fixed inputs and expected outputs: null and
 * blank handling, splitting and joining, cutting and affixes, escaping for HTML, JSON, OData,
 * headers and URLs, placeholder filling and section removal, and recognising document formats by
 * their leading bytes. A few private helpers build minimal DER structures for the CMS signature
 * checks.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void emptyBlankAndNormalizeTellNullEmptyAndWhitespaceApart() {
        assertTrue(StringUtils.isEmpty((String) null));
        assertTrue(StringUtils.isEmpty(""));
        // A single space is not empty, but it is blank and has no text.
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isBlank(" \t\n"));
        assertFalse(StringUtils.hasText(" "));
        assertTrue(StringUtils.hasText(" a "));
        // normalize trims, and a result that is left empty becomes null.
        assertNull(StringUtils.normalize("   "));
        assertEquals("host", StringUtils.normalize(" host "));
        assertEquals("", StringUtils.nullToEmpty(null));
        assertNull(StringUtils.emptyToNull(""));
        assertEquals("en", StringUtils.defaultIfEmpty("", "en"));
        // The default replaces only an empty value, not a blank one.
        assertEquals(" ", StringUtils.defaultIfEmpty(" ", "en"));
    }

    @Test
    void splitDropsEmptyPartsUnlessAskedAndNeverReturnsNull() {
        // Empty parts are dropped: "a,,b," gives a and b. With the keep flag it gives a, "", b,
        // "".
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.split("a,,b,", ','));
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.split("a,,b,", ',', true));
        assertArrayEquals(new String[0], StringUtils.split(null, ','));
        // Any of the given characters separates, and the empty part between "," and " " is
        // dropped.
        assertArrayEquals(new String[] {"x", "y", "z"}, StringUtils.split("x+y, z", new char[] {'+', ' ', ','}));
        // Only the first separator splits, so "de=CH" stays whole.
        assertArrayEquals(new String[] {"lang", "de=CH"}, StringUtils.splitValueAfterSeparator("lang=de=CH", '='));
        // This overload skips both null and empty parts.
        assertEquals("a, b", StringUtils.join(", ", new String[] {"a", null, "", "b"}));
        // This overload keeps a null as an empty part, so two commas meet.
        assertEquals("a,,b", StringUtils.join(new String[] {"a", null, "b"}, ","));
    }

    @Test
    void cuttingAndAffixesKeepShortValuesAndNull() {
        assertEquals("abc", StringUtils.truncate("abcdef", 3));
        assertEquals("ab", StringUtils.truncate("ab", 3));
        assertNull(StringUtils.truncate(null, 3));
        // The width of 7 includes the dots: 4 characters plus "...".
        assertEquals("abcd...", StringUtils.abbreviate("abcdefghijk", 7));
        // An end past the string's length is clamped, so "hello" from 3 gives "lo".
        assertEquals("lo", StringUtils.substring("hello", 3, 150));
        assertEquals("https://x/", StringUtils.appendIfMissing("https://x", "/"));
        assertEquals("https://x/", StringUtils.appendIfMissing("https://x/", "/"));
        // Every trailing slash is removed, not just one.
        assertEquals("https://x", StringUtils.stripTrailing("https://x//", "/"));
        // The first prefix in the list that matches is removed.
        assertEquals("x.example", StringUtils.stripPrefix("http://x.example", new String[] {"https://", "http://"}));
        assertEquals("a/b", StringUtils.strip("/a/b/", "/"));
        assertEquals("1, 3", StringUtils.stripDelimiters("[1, 3]", '[', ']'));
        // A value that is already wrapped is not wrapped again.
        assertEquals("<id>", StringUtils.wrap("<id>", '<', '>'));
        assertEquals("<id>", StringUtils.wrap("id", '<', '>'));
        assertTrue(StringUtils.isNumeric("0123"));
        assertFalse(StringUtils.isNumeric("-1"));
        assertFalse(StringUtils.isNumeric(""));
        // Versions are compared by their leading number: 17 is at least 11, but "1.8.0_292" starts
        // with 1 and is below 11.
        assertTrue(StringUtils.isVersionAtLeast("17.0.2", "11"));
        assertFalse(StringUtils.isVersionAtLeast("1.8.0_292", "11"));
    }

    @Test
    void escapingForHtmlJsonAndHeaders() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D&#39;s&lt;/a&gt;",
                StringUtils.escapeHtml("<a href=\"x\">R&D's</a>"));
        assertEquals("", StringUtils.escapeHtml(null));
        assertEquals("say \\\"hi\\\"\\n\\\\", StringUtils.escapeJson("say \"hi\"\n\\"));
        assertEquals("O''Brien", StringUtils.escapeODataString("O'Brien"));
        // CR and LF are removed, so the value cannot start a second header line.
        assertEquals("SecServerX-Evil: 1", StringUtils.sanitizeHeader("SecServer\r\nX-Evil: 1"));
        // Space becomes %20 and + becomes %2B, rather than form encoding's +.
        assertEquals("a%20b%2Bc", StringUtils.encodeUrlPart("a b+c"));
        assertEquals("a+b", StringUtils.urlDecode("a%2Bb", StandardCharsets.UTF_8));
    }

    @Test
    void templateFillReplacesEveryOccurrenceAndKeepsUnknownPlaceholders() {
        // %name% occurs twice, %other% maps to null, %missing% has no value, and %absent% is not
        // in the text.
        StringBuilder sb = new StringBuilder("<b>%name%</b> %name% %other% %missing%");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("%name%", "<Tom>");
        values.put("%other%", null);
        values.put("%absent%", "x");
        Set<String> notFound = new HashSet<>();

        StringUtils.replacePlaceholders(sb, values, notFound, true);

        // Values are HTML-escaped, null inserts nothing (hence two spaces), unknown placeholders
        // stay, and only keys not found in the text land in notFound.
        assertEquals("<b>&lt;Tom&gt;</b> &lt;Tom&gt;  %missing%", sb.toString());
        assertEquals(Set.of("%absent%"), notFound);

        StringBuilder raw = new StringBuilder("%v%%v%");
        // The same builder is returned. Inserted values are not rescanned, so "%v%1" is not
        // expanded again.
        assertSame(raw, StringUtils.fillTemplate(raw, Map.of("%v%", "%v%1")));
        assertEquals("%v%1%v%1", raw.toString(), "an inserted value is not replaced again");

        StringBuilder first = new StringBuilder("%t% %t%");
        StringUtils.replacePlaceholders(first, Map.of("%t%", "x"), null, null, false, true);
        // With the flags used here, only the first occurrence is replaced.
        assertEquals("x %t%", first.toString());
    }

    @Test
    void unescapedKeysKeepTheirHtmlInAnEscapingFill() {
        StringBuilder sb = new StringBuilder("%body% | %name%");
        // Marks %body% so that its value keeps its HTML even in an escaping fill.
        StringUtils.prepareUnescapedKeys(sb, Set.of("%body%"));
        Map<String, String> values = new HashMap<>();
        values.put("%body%", "<p>Hi</p>");
        values.put("%name%", "<p>Hi</p>");

        StringUtils.replacePlaceholders(sb, values, true);

        // The marked key is inserted raw, while %name% with the same value is escaped.
        assertEquals("<p>Hi</p> | &lt;p&gt;Hi&lt;/p&gt;", sb.toString());
    }

    @Test
    void sectionRemovalCutsEachBracketedPartAndLoneMarkers() {
        StringBuilder sb = new StringBuilder("A%edit%B%edit%C%edit%D%edit%E%lone%F");
        // Each pair of markers is cut with the text between them (A[B]C[D]E gives ACE), and a lone
        // marker is removed by itself, leaving ACEF.
        StringUtils.removeSection(sb, "%edit%");
        StringUtils.removeSection(sb, "%lone%");
        assertEquals("ACEF", sb.toString());

        StringBuilder many = new StringBuilder("1%a%x%a%2%b%y%b%3");
        // Sections of several marker names are removed in one call.
        StringUtils.removeSections(many, Set.of("%a%", "%b%"));
        assertEquals("123", many.toString());
    }

    @Test
    void documentFormatsAreRecognisedByTheirFirstBytes() {
        byte[] pdf = "%PDF-1.7\n...".getBytes(StandardCharsets.US_ASCII);
        assertTrue(StringUtils.isPdf(pdf));
        // "PDF" without the leading % is not recognised as PDF, and null is not either.
        assertFalse(StringUtils.isPdf("PDF".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(StringUtils.isPdf(null));
        // Both TIFF byte orders are accepted: "II" with 42 little-endian, and "MM" with 42
        // big-endian.
        assertTrue(StringUtils.isTiff(new byte[] {0x49, 0x49, 0x2A, 0x00, 8, 0}));
        assertTrue(StringUtils.isTiff(new byte[] {0x4D, 0x4D, 0x00, 0x2A}));
        assertTrue(StringUtils.isZip(new byte[] {'P', 'K', 3, 4, 0}));

        // A leading BOM and whitespace are skipped before the XML declaration is looked for.
        byte[] xml = "\uFEFF  <?xml version=\"1.0\"?><ds:Signature xmlns:ds=\"x\"/>".getBytes(StandardCharsets.UTF_8);
        assertTrue(StringUtils.isXml(xml, null));
        assertTrue(StringUtils.isXmlSignature(xml, null));
        assertFalse(StringUtils.isXml("plain text".getBytes(StandardCharsets.UTF_8), null));
        // A content type of text/xml is enough, whatever the bytes are.
        assertTrue(StringUtils.isXml(new byte[] {1, 2}, "text/xml; charset=UTF-8"));
        assertTrue(StringUtils.isHtml(" <!DOCTYPE HTML><html/>".getBytes(StandardCharsets.UTF_8), null));

        assertTrue(StringUtils.looksLikeText("Grüße\r\n".getBytes(StandardCharsets.UTF_8), null));
        // The bytes C3 28 are not valid UTF-8, so they are not text.
        assertFalse(StringUtils.looksLikeText(new byte[] {(byte) 0xC3, 0x28}, null));
        // A NUL byte makes the data not text, even in valid UTF-8.
        assertFalse(StringUtils.looksLikeText(new byte[] {'a', 0, 'b'}, "UTF-8"));
    }

    @Test
    void cmsSignedDataIsToldOpaqueOrDetached() {
        byte[] oid = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02};
        byte[] dataOid = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01};
        // Explicit [0] content. The opaque case carries it after the data OID, and the detached
        // case omits it.
        byte[] content = {(byte) 0xa0, 0x03, 0x04, 0x01, 0x41};

        byte[] opaque = contentInfo(oid, signedData(concat(dataOid, content)));
        byte[] detached = contentInfo(oid, signedData(dataOid));

        assertTrue(StringUtils.isPkcs7(opaque, null));
        assertTrue(StringUtils.isOpaqueSignature(opaque));
        assertFalse(StringUtils.isDetachedSignature(opaque, null));
        assertTrue(StringUtils.isDetachedSignature(detached, null));
        assertFalse(StringUtils.isOpaqueSignature(detached));
        // A sequence without the content-type OID is not PKCS#7.
        assertFalse(StringUtils.isPkcs7(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01}, null));
    }

    /**
     * Minimal SignedData: version, an empty set of digest algorithms and the encapsulated content
     * info.
     */
    private static byte[] signedData(byte[] encapContentInfo) {
        byte[] version = {0x02, 0x01, 0x01};
        byte[] digestAlgs = {0x31, 0x00};
        return tlv(0x30, concat(version, digestAlgs, tlv(0x30, encapContentInfo)));
    }

    private static byte[] contentInfo(byte[] oid, byte[] signedData) {
        return tlv(0x30, concat(oid, tlv(0xa0, signedData)));
    }

    /**
     * A single short-form length byte, so each value must stay under 128 bytes.
     */
    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag, (byte) value.length}, value);
    }

    /**
     * Sums the lengths first, then copies the parts in order into one array of that size.
     */
    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, i, p.length);
            i += p.length;
        }
        return r;
    }
}
