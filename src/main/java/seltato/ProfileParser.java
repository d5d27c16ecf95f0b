package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Reads a signature in whatever format it comes: a signed PDF, an XML signature or a CMS signed
 * data structure.
 */
public final class ProfileParser {

    /**
     * Used only through the static method; no instances.
     */
    private ProfileParser() {
    }

    /**
     * Parses a signature.
     *
     * @param data the encoded signature (or signed PDF).
     * @param nameOrType the file name or MIME type it came with; may be null.
     * @param strict whether a CMS signature must sign plain data (content type id-data).
     * @return the parsed signature.
     * @throws ParseException when the data is no signature of a known format.
     * @throws IOException on a reading problem.
     */
    public static Profile parse(byte[] data, String nameOrType, boolean strict) throws ParseException, IOException {
        // Null and empty data are rejected before any format check.
        if (null == data || 0 == data.length) {
            throw new ParseException("No signature data given.", 0);
        }
        // The order matters: PDF first, then XML by content and name or type. Everything else is
        // parsed as CMS signed data.
        if (StringUtils.isPdf(data)) {
            return new PdfSignatureDocument(data);
        }
        if (StringUtils.isXmlSignature(data, nameOrType)) {
            return new XmlSignatureVerifier(data);
        }
        ArchiveSignedData signedData = new ArchiveSignedData(data);
        // Only the CMS result is checked. strict has no effect on PDF and XML signatures.
        if (strict) {
            signedData.checkDefaultAlgorithm();
        }
        return signedData;
    }
}
