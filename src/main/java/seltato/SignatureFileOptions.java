/*
 * Holds output settings for signature files, with defaults set in the constructor. OCSP checking,
 * PDF output, keeping the original, appending the extension and soft keys are switched on. The PDF
 * and TIFF suffixes equal the defaults that SignedFileNames falls back to.
 */
package seltato;

public class SignatureFileOptions {
    private boolean checkOcsp;
    private boolean pdfOutput;
    private boolean keepOriginal;
    private boolean appendExtension;
    private int nameMode;
    private String encryptedSuffix;
    private String pkcs7Extension;
    private String pdfSuffix;
    private String tiffSuffix;
    private boolean useSoftKey;

    public SignatureFileOptions() {
        this.checkOcsp = true;
        this.encryptedSuffix = "_encryption";
        this.nameMode = -1;
        this.pdfOutput = true;
        this.pkcs7Extension = ".pkcs7";
        this.pdfSuffix = "-signed.pdf";
        this.tiffSuffix = "-signed.tiff";
        this.useSoftKey = true;
        this.keepOriginal = true;
        this.appendExtension = true;
    }
}
