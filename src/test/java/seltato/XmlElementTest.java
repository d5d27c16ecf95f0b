/*
 * Checks the project's XML parser and element tree. It reads a SOAP document, navigates and
 * changes it, writes it out with escaping and reads the output back. It also covers the refusal of
 * malformed input and of document types, and the rules of child lookup and insertion.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class XmlElementTest {

    /**
     * The &amp; entity in Document lets the test check that text is decoded on reading and escaped
     * again on writing.
     */
    private static final String SOAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><verify Id=\"r1\"><Document>a &amp; b</Document></verify></soapenv:Body>"
        + "</soapenv:Envelope>";

    @Test
    void parsesChangesAndWritesADocument() throws Exception {
        XmlElement envelope = XmlParser.parse(SOAP.getBytes(StandardCharsets.UTF_8));
        // getChild with a null name yields the single child element of Body, here verify.
        XmlElement operation = envelope.getChild("Body").getChild(null);

        assertEquals("verify", operation.getName());
        assertEquals("r1", operation.getAttribute("Id").toString());
        assertEquals("a & b", operation.getChild("Document").getText());
        // The prefix soapenv is declared on the envelope, so the lookup resolves it from an
        // ancestor.
        assertEquals("http://schemas.xmlsoap.org/soap/envelope/", operation.getNamespaceUri("soapenv"));

        operation.setAttribute("Id", "r2 \"quoted\"");
        // After close, the old text a & b no longer appears in the output; only the text added
        // next does.
        operation.getChild("Document").close();
        operation.getChild("Document").addText(new XmlText("<x>", true));
        operation.addTextElement("Note", "1 < 2");

        String xml = envelope.toXmlString();
        // The written form has no XML declaration; it escapes the attribute's quotes as &quot; and
        // the < in text as &lt;.
        assertEquals("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><verify Id=\"r2 &quot;quoted&quot;\"><Document>&lt;x&gt;</Document>"
            + "<Note>1 &lt; 2</Note></verify></soapenv:Body></soapenv:Envelope>", xml);

        // what was written reads back the same
        XmlElement again = XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals("<x>", again.getChild("Body").getChild("verify").getChild("Document").getText());
        assertEquals(xml, again.toXmlString());
    }

    @Test
    void refusesMalformedDocuments() {
        assertThrows(ParseException.class, () -> XmlParser.parse("<a><b></a>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(ParseException.class, () -> XmlParser.parse("".getBytes(StandardCharsets.UTF_8)));
        // Two root elements are refused by the four-argument parse as well.
        assertThrows(ParseException.class, () -> XmlParser.parse("<a>text</a><b/>", null, null, false));
    }

    @Test
    void refusesDocumentTypesSoNoEntityIsExpanded() {
        // Any DOCTYPE is refused outright, so the entity is never resolved.
        String xxe = "<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>";
        assertThrows(ParseException.class, () -> XmlParser.parse(xxe.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void childLookupRefusesAmbiguityAndAnswersNullForMissing() throws Exception {
        XmlElement root = XmlParser.parse("<r><AOID>1</AOID><AOID>2</AOID></r>".getBytes(StandardCharsets.UTF_8));

        // Two AOID children make getChild throw, while getChildValue returns the first one.
        assertThrows(ParseException.class, () -> root.getChild("AOID"));
        assertEquals(2, root.getChildElements("AOID").length);
        assertEquals("1", root.getChildValue("AOID").toString());
        assertNull(root.getChild("Missing"));
        assertEquals(0, root.getChildren("Missing").length);
    }

    @Test
    void insertChildCountsElementsOnly() throws Exception {
        XmlElement root = XmlParser.parse("<r>\n <a/>\n <b/>\n</r>".getBytes(StandardCharsets.UTF_8));
        // Index 1 counts only elements, so the new element goes before b; the output shows it
        // written after the whitespace that followed a.
        root.insertChild(1, new XmlElement("ds", "Signature"));

        assertEquals("Signature", root.getChildren().get(1).getName());
        assertTrue(root.toXmlString().contains("<a/>\n <ds:Signature/><b/>"));
    }
}
