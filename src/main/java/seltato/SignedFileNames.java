/*
 * Derives the output file name of a signed document from the input name. PDF output takes
 * precedence over TIFF, and both replace the input extension with a suffix. Otherwise nameMode 0
 * appends the PKCS#7 extension to the whole name, while modes 1 and 2 start from the name without
 * its extension.
 */
package seltato;

public class SignedFileNames {
    protected final static String[] DOCUMENT_EXTENSIONS = {"html","pdf"};

    public static String buildOutputFileName(final String inFile, final int nameMode,
        final boolean generatePdf, boolean generateTiff, final String pkcs7Extension,
        final String pdfSuffix, final String tiffSuffix) throws StatusException
    {
        String result;
        // Example: "report.txt" with mode 0 and neither PDF nor TIFF gives "report.txt.pkcs7" when
        // the extension is ".pkcs7".
        if (!generatePdf && !generateTiff && nameMode == 0) {
            result = inFile + pkcs7Extension;
        } else {
            String baseName = inFile;
            String extension = "";
            final int lastDotIndex = inFile.lastIndexOf('.');
            // A dot at index 0, or no dot at all, keeps the whole name as the base with an empty
            // extension, so ".profile" is not split.
            if (0 < lastDotIndex) {
                baseName = inFile.substring(0, lastDotIndex);
                extension = inFile.substring(lastDotIndex + 1);
            }
            if (generatePdf) {
                // A null suffix falls back to the default; for example "report.txt" becomes
                // "report-signed.pdf".
                result = baseName + ((null == pdfSuffix) ? "-signed.pdf" : pdfSuffix);
            } else if (generateTiff) {
                result = baseName + ((null == tiffSuffix) ? "-signed.tiff" : tiffSuffix);
            } else {
                switch (nameMode) {
                  // Example: "report.txt" with extension ".pkcs7" gives "report.pkcs7".
                  case 2:
                    result = baseName + pkcs7Extension;
                    break;
                  case 1:
                    result = baseName + extension + pkcs7Extension;
                    break;
                  default:
                    // Mode 0 never gets here, so only modes other than 0, 1 and 2 are rejected.
                    throw new StatusException("Unknown signature file name mode: " + nameMode);
                }
            }
        }
        return result;
    }
}
