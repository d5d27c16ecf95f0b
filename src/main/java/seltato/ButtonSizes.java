package seltato;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * The settings of the SecSigner: the sizes of its menu buttons, the file names and formats of its
 * signatures, the visible signature, the time stamp servers, the downloads of the certificate
 * stack and the algorithm catalogue, and the features that are enabled.
 */
public class ButtonSizes extends GeneralOptions {

    /**
     * Every getter reads the settings anew on each call, so changes made through applyProperties
     * show at once.
     */
    public ButtonSizes(PropertyUtil properties) {
        super(properties);
    }

    /**
     * Applies further settings over the present ones.
     *
     * @param properties the settings to apply, null for none
     */
    public void applyProperties(PropertyUtil properties) {
        if (null != properties) {
            // These values overwrite the present ones for good and are not recorded. A key that is
            // also in the active temporary settings gets its value from before those settings back
            // when they are withdrawn.
            getProperties().putAll(properties);
        }
    }

    /** The values replaced by the temporary settings, null where there was none. */
    private Map<Object, Object> replacedValues;

    /**
     * Applies temporary settings over the present ones; null withdraws the temporary settings
     * applied last.
     *
     * @param properties the settings to apply, null to withdraw them
     */
    public void applyProperties(Properties properties) {
        // Only one level is kept. Applying temporary settings again before withdrawing replaces
        // the record, so values from before the first application cannot come back, and keys only
        // in the first set keep their temporary values.
        PropertyUtil present = getProperties();
        if (null == properties) {
            // Withdrawing when nothing was applied does nothing.
            if (null != replacedValues) {
                for (Map.Entry<Object, Object> entry : replacedValues.entrySet()) {
                    // A null record means the key had no value before, so it is removed instead of
                    // being set.
                    if (null == entry.getValue()) {
                        present.remove(entry.getKey());
                    } else {
                        present.put(entry.getKey(), entry.getValue());
                    }
                }
                // The record is cleared so a second withdrawal does not put the same values back
                // over later changes.
                replacedValues = null;
            }
            return;
        }
        // The old values are recorded before putAll; in the other order the record would hold the
        // new values and withdrawing would change nothing.
        replacedValues = new HashMap<>();
        for (Object key : properties.keySet()) {
            // Absent keys are recorded as null. Empty settings record nothing, and withdrawing
            // them then changes nothing.
            replacedValues.put(key, present.get(key));
        }
        present.putAll(properties);
    }

    /**
     * @return true if a card reader or a soft key is configured as sign unit
     */
    public boolean hasSignUnits() {
        // Only index 0 is checked, so the first card reader or the first soft key file is enough.
        return null != getCardReader(0) || null != getSoftCertKeyFilename(0);
    }


    /**
     * @return the address of the file naming the current algorithm catalogue
     */
    public String getAlgorithmCatalogNameUrl() {
        // This defaults to null although the catalogue download itself is on unless set otherwise.
        return getProperties().getProperty("secsigner.algorithmcatalog.nameurl", null);
    }

    /**
     * @return the address the algorithm catalogue is downloaded from
     */
    public String getAlgorithmCatalogUrl() {
        return getProperties().getProperty("secsigner.algorithmcatalog.url", null);
    }

    /**
     * @return the file of the background image of a visible signature, null for none
     */
    public String getBgImagePath() {
        return getProperties().getProperty("secsigner.seal.bgimage", null);
    }

    /**
     * @return the address of the file naming the current certificate stack
     */
    public String getCertStackNameUrl() {
        return getProperties().getProperty("secsigner.certstack.nameurl", null);
    }

    /**
     * @return the address the certificate stack is downloaded from
     */
    public String getCertStackUrl() {
        return getProperties().getProperty("secsigner.certstack.url", null);
    }

    /**
     * @return the contact information written into the signatures
     */
    public String getContactInfo() {
        return getProperties().getProperty("secsigner.seal.contactinfo", null);
    }

    /**
     * @return the file name proposed for saving a signature
     */
    public String getDefaultFileName() {
        // The default name carries no suffix.
        return getProperties().getProperty("secsigner.save.filename", "Signatur");
    }

    /**
     * @return the file name suffix of signature files of the default type
     */
    public String getDefaultSuffix() {
        return getProperties().getProperty("secsigner.suffix.default", ".p7s");
    }

    /**
     * @return the label of the description of a visible signature
     */
    public String getDescription() {
        return getProperties().getProperty("secsigner.seal.description", null);
    }

    /**
     * @return the text of the description of a visible signature
     */
    public String getDescriptionValue() {
        return getProperties().getProperty("secsigner.seal.descriptiontext", null);
    }

    /**
     * @return the file name suffix of encrypted files
     */
    public String getEncryptedSuffix() {
        return getProperties().getProperty("secsigner.suffix.encrypted", ".p7m");
    }

    /**
     * @return the name of the PDF form field of the first signature
     */
    public String getFormField() {
        return getProperties().getProperty("secsigner.seal.formfield", null);
    }

    /**
     * @return the name of the PDF form field of the second signature
     */
    public String getFormFieldSecond() {
        return getProperties().getProperty("secsigner.seal.formfield.second", null);
    }

    /**
     * @return the file name of the licence
     */
    public String getLicenceFileName() {
        return getProperties().getProperty("secsigner.licence.file", "SecSigner.lic");
    }

    public String getLicenceFilePath() {
        // This uses the same key and default as getLicenceFileName; no directory is added.
        return getLicenceFileName();
    }

    /**
     * @return the pattern of the file names that are not signed, null for none
     */
    public String getFileNameExcludeFilter() {
        return getProperties().getProperty("welroren.filenamefilter.exclude", null);
    }

    /**
     * @return the place of signing written into the signatures
     */
    public String getLocation() {
        return getProperties().getProperty("secsigner.seal.location", null);
    }

    /**
     * @return the client identifier at the sealing server
     */
    public String getOAuthClientId() {
        return getProperties().getProperty("secsigner.oauth.clientid", null);
    }

    /**
     * @return the short name of the organisation of the verification account
     */
    public String getOrgShortName() {
        return getProperties().getProperty("secsigner.verifier.org", null);
    }

    /**
     * @return the outline of a visible signature
     */
    public String getOutline() {
        return getProperties().getProperty("secsigner.seal.outline", null);
    }

    /**
     * @return the directory proposed for the signed files
     */
    public String getOutputPath() {
        return getProperties().getProperty("secsigner.output.path", null);
    }

    /**
     * @return the name of the detached signature format
     */
    public String getP7Name() {
        return getProperties().getProperty("secsigner.format.p7.name", "PKCS#7");
    }

    /**
     * @return the name of the PDF signature format
     */
    public String getPdfName() {
        return getProperties().getProperty("secsigner.format.pdf.name", "PDF");
    }

    /**
     * @return the PIN of the verification account
     */
    public String getPin() {
        return getProperties().getProperty("secsigner.verifier.pin", null);
    }

    /**
     * @return the name of the verification account
     */
    public String getPinAccount() {
        return getProperties().getProperty("secsigner.verifier.pinaccount", null);
    }

    /**
     * @return the addition to the signer's name for signing by procuration
     */
    public String getProcuraName() {
        return getProperties().getProperty("secsigner.seal.procura", null);
    }

    /**
     * @return the reason of signing written into the signatures
     */
    public String getReason() {
        return getProperties().getProperty("secsigner.seal.reason", null);
    }

    /**
     * @return the file extension of verification reports
     */
    public String getReportExtension() {
        return getProperties().getProperty("secsigner.report.extension", ".html");
    }

    /**
     * @return the name of the seal configuration at the sealing server
     */
    public String getSealConfigName() {
        return getProperties().getProperty("secsigner.seal.config", null);
    }

    /**
     * @return the address of the sealing server, null if sealing is not used
     */
    public String getSecPkiServerUrl() {
        return getProperties().getProperty("secsigner.sealserver.url", null);
    }

    /**
     * @return the file name suffix of signed PDF files
     */
    public String getSignedSuffix() {
        // It has the same default as getSuffixType3 but a separate key, so the two can differ once
        // set.
        return getProperties().getProperty("secsigner.suffix.signed", "-signed.pdf");
    }

    /**
     * @return the file of the signer's icon of a visible signature, null for none
     */
    public String getSignerIconPath() {
        return getProperties().getProperty("secsigner.seal.signericon", null);
    }

    /**
     * @return the file name suffix of the signed documents of type 3 (PDF with the signature in it)
     */
    public String getSuffixType3() {
        return getProperties().getProperty("secsigner.suffix.type3", "-signed.pdf");
    }

    /**
     * @return the file name suffix of the signed documents of type 4 (XML with the signature in it)
     */
    public String getSuffixType4() {
        return getProperties().getProperty("secsigner.suffix.type4", "-signed.xml");
    }

    /**
     * @return the file name suffix of signature files of type 5 (time stamp)
     */
    public String getSuffixType5() {
        return getProperties().getProperty("secsigner.suffix.type5", ".tsr");
    }

    /**
     * @return the file name suffix of signature files of type 6 (evidence record)
     */
    public String getSuffixType6() {
        return getProperties().getProperty("secsigner.suffix.type6", ".ers");
    }

    /**
     * @return the initials of the signer shown on a visible signature
     */
    public String getUserInitial() {
        return getProperties().getProperty("secsigner.seal.userinitial", null);
    }

    /**
     * @return the title of the main window
     */
    public String getWindowTitle() {
        return getProperties().getProperty("secsigner.window.title", "SecSigner");
    }

    /**
     * @return the name of the XML signature format
     */
    public String getXmlName() {
        return getProperties().getProperty("secsigner.format.xml.name", "XML");
    }

    /**
     * @return the index of the signature format chosen first
     */
    public int getDefaultFormatIndex() {
        // The default is index 0, and the index is not checked against the number of formats here.
        return getProperties().getPropertyInt("secsigner.format.default", 0);
    }

    /**
     * @return the key length of the content encryption, in bits
     */
    public int getEncryptionKeyLength() {
        // The default is 256 bits, and the value is returned without a range check.
        return getProperties().getPropertyInt("secsigner.encryption.keylength", 256);
    }

    /**
     * @return the height of the first side menu button
     */
    public int getFirstHeight() {
        // The four side menu buttons default to 60 each and are read separately, so they total 240
        // unless set.
        return getProperties().getPropertyInt("secsigner.menu.height.1", 60);
    }

    /**
     * @return the height of the second side menu button
     */
    public int getSecondHeight() {
        return getProperties().getPropertyInt("secsigner.menu.height.2", 60);
    }

    /**
     * @return the height of the third side menu button
     */
    public int getThirdHeight() {
        return getProperties().getPropertyInt("secsigner.menu.height.3", 60);
    }

    /**
     * @return the height of the fourth side menu button
     */
    public int getFourthHeight() {
        return getProperties().getPropertyInt("secsigner.menu.height.4", 60);
    }

    /**
     * @return the font size of a visible signature
     */
    public int getFontSize() {
        return getProperties().getPropertyInt("secsigner.seal.fontsize", 8);
    }

    /**
     * @return the largest number of signature records without a sign unit
     */
    public int getMaxSignCount() {
        return getProperties().getPropertyInt("secsigner.sign.maxcount", 0);
    }

    /**
     * @return the height of the card reader selection
     */
    public int getSelectHeight() {
        return getProperties().getPropertyInt("secsigner.select.height", 120);
    }

    /**
     * @return the height of the button of step 1
     */
    public int getStep1Height() {
        // The six step buttons default to 40 each and are read separately, so they total 240
        // unless set.
        return getProperties().getPropertyInt("secsigner.step.height.1", 40);
    }

    /**
     * @return the height of the button of step 2
     */
    public int getStep2Height() {
        return getProperties().getPropertyInt("secsigner.step.height.2", 40);
    }

    /**
     * @return the height of the button of step 3
     */
    public int getStep3Height() {
        return getProperties().getPropertyInt("secsigner.step.height.3", 40);
    }

    /**
     * @return the height of the button of step 4
     */
    public int getStep4Height() {
        return getProperties().getPropertyInt("secsigner.step.height.4", 40);
    }

    /**
     * @return the height of the button of step 5
     */
    public int getStep5Height() {
        return getProperties().getPropertyInt("secsigner.step.height.5", 40);
    }

    /**
     * @return the height of the button of step 6
     */
    public int getStep6Height() {
        return getProperties().getPropertyInt("secsigner.step.height.6", 40);
    }

    /**
     * @return the largest number of time stamp requests a day, 0 for no limit
     */
    public int getTimestampSendRequestsMaxPerDay() {
        return getProperties().getPropertyInt("secsigner.timestamp.maxperday", 0);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the address of the time stamp server, null if not set
     */
    public String getTimestampUrl(int index) {
        // The key is built from the index: index 2 reads secsigner.timestamp.2.url. The other
        // per-server getters below follow the same pattern with their own last part.
        return getProperties().getProperty("secsigner.timestamp." + index + ".url", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the name the time stamp server is shown by, null if not set
     */
    public String getDisplayName(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".name", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the policy OID requested from the time stamp server, null if not set
     */
    public String getPolicy(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".policy", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the hash algorithm of the requests to the time stamp server, null if not set
     */
    public String getHashAlgorithm(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".hashalgorithm", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the key store file for authentication at the time stamp server, null if not set
     */
    public String getKeyStorePath(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".keystore", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the password of that key store, null if not set
     */
    public String getKeyStorePassword(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".keystore.password", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the alias of the authentication key in that key store, null if not set
     */
    public String getKeyAlias(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".key.alias", null);
    }

    /**
     * @param index number of the time stamp server, from 0
     * @return the password of the authentication key, null if not set
     */
    public String getKeyPassword(int index) {
        return getProperties().getProperty("secsigner.timestamp." + index + ".key.password", null);
    }

    /**
     * @param index        number of the time stamp server, from 0
     * @param defaultValue the value if not set
     * @return true if the requests to the time stamp server are signed
     */
    public boolean isTimeStampRequest(int index, boolean defaultValue) {
        // This is read per server, so index 0 reads secsigner.timestamp.0.signrequest; the caller
        // supplies the default.
        return isTrue("secsigner.timestamp." + index + ".signrequest", defaultValue);
    }

    /**
     * @return true if the algorithm catalogue is downloaded
     */
    public boolean isAlgorithmCatalogDownloadEnabled() {
        // This is on unless set otherwise, like only a few switches here.
        return isTrue("secsigner.algorithmcatalog.download", true);
    }

    /**
     * @return true if PDF documents with attachments may be signed
     */
    public boolean isAttachmentsAllowed() {
        return isTrue("secsigner.sign.attachments", true);
    }

    /**
     * @return true if the user must be authenticated before signing
     */
    public boolean isAuthenticated() {
        return isTrue("secsigner.authenticated", false);
    }

    /**
     * @return true if signatures are verified automatically
     */
    public boolean isAutoCheck() {
        return isTrue("secsigner.verify.autocheck", true);
    }

    /**
     * @return true if certificate status answers are fetched automatically
     */
    public boolean isAutoOcsp() {
        return isTrue("secsigner.sign.autoocsp", false);
    }

    /**
     * @return true if documents are signed as a batch
     */
    public boolean isBatchMode() {
        return isTrue("secsigner.sign.batch", false);
    }

    /** The sign tasks to be signed in parallel, one per sign unit; none unless set. */
    private SignatureTask[] signTasks = new SignatureTask[0];

    /**
     * @return the sign tasks to be signed in parallel when a signing session starts
     */
    public SignatureTask[] getSignTasks() {
        // This returns the stored array itself, so changes to its elements are seen by every later
        // caller.
        return signTasks;
    }

    /**
     * @param signTasks the sign tasks, one per sign unit with the documents it signs
     */
    public void setSignTasks(SignatureTask[] signTasks) {
        // null becomes an empty array, so getSignTasks never returns null and callers can loop
        // without a check.
        this.signTasks = null == signTasks ? new SignatureTask[0] : signTasks;
    }

    /**
     * @return true if random data are collected from the user's mouse moves
     */
    public boolean isCollectRandom() {
        return isTrue("secsigner.random.collect", false);
    }

    /**
     * @return true if the download of a new certificate stack is confirmed by the user
     */
    public boolean isConfirmCertStackDownload() {
        return isTrue("secsigner.certstack.confirm", true);
    }

    /**
     * @return true if the default visible signature is offered
     */
    public boolean isDefaultEnabled() {
        return isTrue("secsigner.seal.default", true);
    }

    /**
     * @return true if the source file is deleted after signing
     */
    public boolean isDeleteAfterSign() {
        return isTrue("secsigner.sign.delete", false);
    }

    /**
     * @return true if signed documents may be delivered
     */
    public boolean isDeliveryEnabled() {
        return isTrue("secsigner.delivery", false);
    }

    /**
     * @return true if the signature is visible on the page
     */
    public boolean isDisplay() {
        return isTrue("secsigner.seal.display", false);
    }

    /**
     * @return true if the user may choose a visible signature
     */
    public boolean isDisplayEnabled() {
        return isTrue("secsigner.seal.display.enabled", true);
    }

    /**
     * @return true if documents may be encrypted
     */
    public boolean isEncryptionEnabled() {
        return isTrue("secsigner.encryption", false);
    }

    /**
     * @return true if the signer closes itself when a signing or a verification ends
     */
    public boolean isEnabled() {
        // This reads only the secsigner.autoclose switch.
        return isTrue("secsigner.autoclose", false);
    }

    /**
     * @return true if signatures are checked against a signature policy
     */
    public boolean isSignPolicyEnabled() {
        return isTrue("secsigner.policy.sign", false);
    }

    /**
     * @return true if the certificates are checked against the policy of qualified certificates
     */
    public boolean isCqPolicyEnabled() {
        return isTrue("secsigner.policy.cq", false);
    }

    /**
     * @return true if the user accepted the licence terms
     */
    public boolean isLicenceAccepted() {
        return isTrue("secsigner.licence.accepted", false);
    }

    /**
     * @return true if the settings are locked against changes by the user
     */
    public boolean isLocked() {
        return isTrue("secsigner.locked", false);
    }

    /**
     * @return true if each document is signed on its own
     */
    public boolean isPerDocumentSigning() {
        return isTrue("secsigner.sign.perdocument", false);
    }

    /**
     * @return true if signatures may be saved
     */
    public boolean isSaveEnabled() {
        return isTrue("secsigner.save.enabled", true);
    }

    /**
     * @return true if sealing at the sealing server is enabled
     */
    public boolean isSealingEnabled() {
        return isTrue("secsigner.sealing", false);
    }

    /**
     * @return true if a message tells that a new certificate stack was saved
     */
    public boolean isShowCertStackSavedMessage() {
        return isTrue("secsigner.certstack.savedmessage", true);
    }

    /**
     * @return true if the contact information is shown on a visible signature
     */
    public boolean isShowContactInfo() {
        return isTrue("secsigner.seal.showcontact", false);
    }

    /**
     * @return true if date and time are shown on a visible signature
     */
    public boolean isShowDate() {
        return isTrue("secsigner.seal.showdate", true);
    }

    /**
     * @return true if the signer's icon is shown on a visible signature
     */
    public boolean isShowSignerIcon() {
        return isTrue("secsigner.seal.showicon", false);
    }

    /**
     * @return true if signing is enabled
     */
    public boolean isSigningEnabled() {
        return isTrue("secsigner.signing", true);
    }

    /**
     * @return true if the documents are to be signed, see {@link #isSigningEnabled()}
     */
    public boolean isToBeSigned() {
        // It uses the same key and default as isSigningEnabled, so both always agree.
        return isSigningEnabled();
    }

    /**
     * @return true if the documents are streamed from their files in the background
     */
    public boolean isInBackground() {
        return isTrue("secsigner.background", false);
    }

    /**
     * @return true if the certificates of signatures to verify were given
     */
    public boolean hasCertChain() {
        // Only the presence of the key counts; its value is not looked at further.
        return null != getProperties().getProperty("secsigner.certchain", null);
    }

    /**
     * @return true if the signer runs on its own, not called by another program
     */
    public boolean isStandalone() {
        return isTrue("secsigner.standalone", false);
    }

    /**
     * @return the file of the document given in advance, null if none
     */
    public String getPreloadedDocument() {
        return getProperties().getProperty("secsigner.document", null);
    }

    /**
     * @return true if step 3 is offered
     */
    public boolean isStep3Enabled() {
        // Steps 3 and 6 are the only steps with a switch here, and both are on unless set
        // otherwise.
        return isTrue("secsigner.step.3", true);
    }

    /**
     * @return true if step 6 is offered
     */
    public boolean isStep6Enabled() {
        return isTrue("secsigner.step.6", true);
    }

    /**
     * @return true if signatures of TIFF documents may be created
     */
    public boolean isTiffSigCreationEnabled() {
        return isTrue("secsigner.tiff.sign", false);
    }

    /**
     * @return true if signatures get a time stamp
     */
    public boolean isTimestampEnabled() {
        return isTrue("secsigner.timestamp", false);
    }

    /**
     * @return true if a visible signature has a transparent background
     */
    public boolean isTransparency() {
        return isTrue("secsigner.seal.transparent", false);
    }

    /**
     * @return true if verification is not restricted to the configured trust centres
     */
    public boolean isUnrestricted() {
        return isTrue("secsigner.verify.unrestricted", false);
    }

    /**
     * @return true if the program works for the archive server
     */
    public boolean isWorkingForSecArchive() {
        return isTrue("secsigner.secarchive", false);
    }
}
