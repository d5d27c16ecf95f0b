package seltato;

import java.awt.Color;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * The settings of the signing dialogs (SecSigner): how documents are shown, which of them must be
 * viewed, how batches are signed and where the results are written.
 */
public class AuthConfig extends GeneralOptions {

    public AuthConfig(PropertyUtil properties) {
        super(properties);
    }


    /**
     * @return name of the signer written into the signatures, null for the card holder
     */
    public String getAuthor() {
        // Without the setting no author is written, and the card holder is used.
        return getProperties().getProperty("seltato.sign.author", null);
    }

    /**
     * @return seconds until a batch signature starts by itself
     */
    public int getAutostartDelay() {
        return getProperties().getPropertyInt("seltato.masssign.autostart.delay", 10);
    }

    /**
     * @return number of dossiers shown in the status list, 0 for all
     */
    public int getDossierCount() {
        // The default 0 shows all dossiers.
        return getProperties().getPropertyInt("seltato.dossier.count", 0);
    }

    /**
     * @return choices of the dossier count offered to the user, separated by commas
     */
    public String getDossierCountOptions() {
        // The options are returned as a raw string. Splitting at commas is up to the caller.
        return getProperties().getProperty("seltato.dossier.count.options", "10,25,50,100");
    }

    /**
     * @return address of the page opened to report an error, null for none
     */
    public String getErrorUrl() {
        return getProperties().getProperty("seltato.error.url", null);
    }

    /**
     * @return name of the hash algorithm of the signatures
     */
    public String getHashAlgorithm() {
        // This is an algorithm name such as "SHA-256", not an OID.
        return getProperties().getProperty("seltato.sign.hashalgorithm", "SHA-256");
    }

    /**
     * @return file name of the help page
     */
    public String getHelp() {
        return getProperties().getProperty("seltato.help.file", "help.html");
    }

    /**
     * @return height of a text line of the dialogs, in pixels
     */
    public int getLineHeight() {
        return getProperties().getPropertyInt("seltato.dialog.lineheight", 14);
    }

    /**
     * @return estimated milliseconds to sign one document of a batch
     */
    public int getMillisPerDocument() {
        return getProperties().getPropertyInt("seltato.masssign.millisperdocument", 1000);
    }

    /**
     * @return milliseconds each page is shown at least before signing
     */
    public int getMillisPerPage() {
        return getProperties().getPropertyInt("seltato.sign.millisperpage", 500);
    }

    /**
     * @return one-based index of the first document from which the user may go on
     */
    public int getMinNextIndex() {
        // This is one-based, so the default 1 is the first document.
        return getProperties().getPropertyInt("seltato.batch.minnextindex", 1);
    }

    /**
     * @return least number of pages that must be viewed
     */
    public int getMinPageCount() {
        // The default 0 sets no minimum.
        return getProperties().getPropertyInt("seltato.batch.minpagecount", 0);
    }

    /**
     * @return height of the navigation buttons, in pixels
     */
    public int getNavButtonHeight() {
        return getProperties().getPropertyInt("seltato.dialog.navbutton.height", 18);
    }

    /**
     * @return directory the signed documents are written to, null for the source directory
     */
    public String getOutputDirectory() {
        // Null keeps the signed files beside their source documents.
        return getProperties().getProperty("seltato.output.directory", null);
    }

    /**
     * @return file extension of PDF documents
     */
    public String getPdfExtension() {
        // Unlike the keys of getImageScaleFactor, the configured extensions keep their leading
        // dot.
        return getProperties().getProperty("seltato.extension.pdf", ".pdf");
    }

    /**
     * @return seconds between two status queries
     */
    public int getPollInterval() {
        // This is in seconds, not milliseconds like the other timings here.
        return getProperties().getPropertyInt("seltato.status.pollinterval", 30);
    }

    /**
     * @return rotation of the shown pages, in degrees
     */
    public int getRotation() {
        // The default 0 shows pages unrotated.
        return getProperties().getPropertyInt("seltato.view.rotation", 0);
    }

    /**
     * @return least number of documents of a batch that must be viewed
     */
    public int getSampleCount() {
        return getProperties().getPropertyInt("seltato.batch.samplecount", 0);
    }

    /**
     * @return file extension of detached signature files
     */
    public String getSignatureExtension() {
        return getProperties().getProperty("seltato.extension.signature", ".p7s");
    }

    /**
     * @return criterion the document directories are sorted by: 0 name, 1 date, 2 size
     */
    public int getSortDirsCriterion() {
        // The default 0 sorts by name.
        return getProperties().getPropertyInt("seltato.batch.sortdirs", 0);
    }

    /**
     * @return file extension of TIFF documents
     */
    public String getTiffExtension() {
        return getProperties().getProperty("seltato.extension.tiff", ".tif");
    }

    /**
     * @return configured total page count; the page shown first when the start page is -3 is its last one
     */
    public int getTotalPages() {
        // The default 1 makes the first page also the last one.
        return getProperties().getPropertyInt("seltato.view.totalpages", 1);
    }

    /**
     * @return least percentage of the pages that must be viewed
     */
    public float getMinPagePercent() {
        // This is a percentage, e.g. 50 for half of the pages. The default 0 sets no minimum.
        return getFloat("seltato.batch.minpagepercent", 0f);
    }

    /**
     * @return least percentage of the documents of a batch that must be viewed
     */
    public float getSamplePercent() {
        // This is a percentage of the documents of a batch. The default 0 sets no minimum.
        return getFloat("seltato.batch.samplepercent", 0f);
    }

    /**
     * @return colour of the navigation bar
     */
    public Color getNavigationColor() {
        // The default RGB 0,51,102 is a dark blue.
        return getProperties().getPropertyColor("seltato.dialog.navigation.color", new Color(0,51,102));
    }

    /**
     * @return background colour of the confirmation dialog
     */
    public Color getOkDialogDlgBgColor() {
        // The default is white.
        return getProperties().getPropertyColor("seltato.dialog.ok.background.color", new Color(255,255,255));
    }

    /**
     * @param extension file extension of the document type, e.g. ".pdf"
     * @return the factor the pages of that document type are scaled by, 0 for the default size
     */
    public float getImageScaleFactor(String extension) {
        // Case and every dot are dropped, so ".PDF" and "pdf" both read seltato.view.scale.pdf. A
        // null extension reads the key ending in a dot.
        String type = null == extension ? "" : extension.toLowerCase().replace(".", "");
        // A missing or unreadable factor gives 0, meaning the default size.
        return getFloat("seltato.view.scale." + type, 0f);
    }

    /**
     * @return true if an attribute certificate must be chosen before signing
     */
    public boolean isAttributeCertRequired() {
        return isTrue("seltato.attributecert.required", false);
    }

    /**
     * @return true if the attribute certificate page goes on by itself
     */
    public boolean isAutoForward() {
        return isTrue("seltato.attributecert.autoforward", false);
    }

    /**
     * @return true if documents are signed without a confirmation
     */
    public boolean isAutoSign() {
        return isTrue("seltato.sign.auto", false);
    }

    /**
     * @return true if a batch signature starts by itself after the delay
     */
    public boolean isAutostart() {
        return isTrue("seltato.masssign.autostart", false);
    }

    /**
     * @return true if the dialogs offer a cancel button
     */
    public boolean isCancelMode() {
        // This setting is on by default; it is switched off only by the setting.
        return isTrue("seltato.dialog.cancelmode", true);
    }

    /**
     * @return true if the certificates are checked before signing
     */
    public boolean isCertCheckEnabled() {
        // Certificate checking is on unless switched off.
        return isTrue("seltato.cert.check", true);
    }

    /**
     * @return true if the permission to sign is checked with the server
     */
    public boolean isCheckPermissionToSign() {
        return isTrue("seltato.sign.checkpermission", false);
    }

    /**
     * @return true if the program closes after signing
     */
    public boolean isCloseAfterSign() {
        return isTrue("seltato.sign.close", false);
    }

    /**
     * @return true if the documents of a batch are shown while signing
     */
    public boolean isDocumentVisible() {
        return isTrue("seltato.masssign.documentvisible", true);
    }

    /**
     * @return true if the status line stays empty while viewing
     */
    public boolean isEmptyStatus() {
        return isTrue("seltato.view.emptystatus", false);
    }

    /**
     * @return true if the first and the last document must be viewed
     */
    public boolean isExtraViewing() {
        return isTrue("seltato.batch.extraviewing", false);
    }

    /**
     * @return true if an additional warning is shown before signing
     */
    public boolean isExtraWarning() {
        return isTrue("seltato.sign.extrawarning", false);
    }

    /**
     * @return true if the first document must be viewed
     */
    public boolean isFirstViewRequired() {
        return isTrue("seltato.batch.firstview", false);
    }

    /**
     * @return true if documents are shown in the program's own viewer
     */
    public boolean isInternalViewer() {
        return isTrue("seltato.view.internal", true);
    }

    /**
     * @return true if the last document must be viewed
     */
    public boolean isLastViewRequired() {
        return isTrue("seltato.batch.lastview", false);
    }

    /**
     * @return true if the messages of the viewer are logged
     */
    public boolean isLogMessages() {
        return isTrue("seltato.view.logmessages", false);
    }

    /**
     * @return true if the PIN is kept during a batch signature
     */
    public boolean isPinCachedDuringSign() {
        return isTrue("seltato.sign.pincache", false);
    }

    /**
     * @return true if the page file names carry a number prefix
     */
    public boolean isPrefixNumbered() {
        return isTrue("seltato.view.prefixnumbered", false);
    }

    /**
     * @return true if the first page must be viewed
     */
    public boolean isRequireFirstPage() {
        return isTrue("seltato.view.requirefirstpage", false);
    }

    /**
     * @return true if the last page must be viewed
     */
    public boolean isRequireLastPage() {
        return isTrue("seltato.view.requirelastpage", false);
    }

    /**
     * @return true if a failed signature may be repeated
     */
    public boolean isRetryAllowed() {
        return isTrue("seltato.sign.retry", true);
    }

    /**
     * @return true if the augmented signature is returned
     */
    public boolean isReturnAugmentedSig() {
        return isTrue("seltato.sign.returnaugmented", false);
    }

    /**
     * @return true if the hash of the document is returned
     */
    public boolean isReturnDocHash() {
        return isTrue("seltato.sign.returndochash", false);
    }

    /**
     * @return true if the details of a batch signature are shown
     */
    public boolean isShowDetails() {
        return isTrue("seltato.masssign.showdetails", false);
    }

    /**
     * @return true if thumbnails of the pages are shown
     */
    public boolean isShowThumbnails() {
        return isTrue("seltato.view.thumbnails", true);
    }

    /**
     * @return true if a warning is shown for pages that were not viewed
     */
    public boolean isShowWarning() {
        return isTrue("seltato.view.showwarning", true);
    }

    /**
     * @return true if signatures are embedded into PDF documents
     */
    public boolean isSigIncludedIntoPdf() {
        // PDF embedding is on by default, while TIFF embedding below is off.
        return isTrue("seltato.sign.pdf.embedded", true);
    }

    /**
     * @return true if signatures are embedded into TIFF documents
     */
    public boolean isSigIncludedIntoTiff() {
        return isTrue("seltato.sign.tiff.embedded", false);
    }

    /**
     * @return true if documents are streamed and not kept on disk
     */
    public boolean isStreamMode() {
        return isTrue("seltato.streammode", false);
    }

    /**
     * @return true if every page must be viewed before signing
     */
    public boolean isStrictMode() {
        return isTrue("seltato.view.strict", false);
    }

    /**
     * @return true if the viewer is suspended while signing
     */
    public boolean isSuspendWhileSigning() {
        return isTrue("seltato.sign.suspend", false);
    }

    /**
     * @return true if written text files end their lines with LF only
     */
    public boolean isUnixNewline() {
        return isTrue("seltato.output.unixnewline", false);
    }

    /**
     * @return true if PDF documents are validated before showing
     */
    public boolean isValidatePdf() {
        return isTrue("seltato.view.validatepdf", false);
    }

    /**
     * @return true if each signature is verified after signing
     */
    public boolean isVerifyAfterSign() {
        // Verifying after signing is on unless switched off.
        return isTrue("seltato.sign.verify", true);
    }

    /**
     * @return true if PDF signatures are visible on the page
     */
    public boolean isVisibleSignature() {
        return isTrue("seltato.sign.visible", false);
    }

    /**
     * @return true if an ORS file is written for each signed document
     */
    public boolean isWriteOrsFile() {
        return isTrue("seltato.output.orsfile", false);
    }

    /**
     * @return true if a protocol file is written for each batch
     */
    public boolean isWriteProtocol() {
        return isTrue("seltato.output.protocol", true);
    }

    /**
     * @return true if files are written to a temporary file first and then renamed
     */
    public boolean isWriteViaTemp() {
        // Writing via a temporary file is on unless switched off.
        return isTrue("seltato.output.viatemp", true);
    }

    /**
     * This is used for the float settings, because the properties object is read here only for
     * strings, ints, colours and flags.
     */
    private float getFloat(String key, float defaultValue) {
        String value = getProperties().getProperty(key, null);
        // A missing or blank value gives the default without a warning.
        if (null == value || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are removed first. Float.parseFloat also accepts forms like
            // "1e2", "1.5f" or "NaN", which are returned as parsed.
            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e) {
            // A bad value is logged and replaced by the default instead of failing the caller.
            Logger.logWarning("Setting " + key + " is not a number: " + value);
            return defaultValue;
        }
    }
}
