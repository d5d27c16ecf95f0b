package seltato;

public class SettingsHolder {

    private GeneralSettings generalSettings;
    private SmtpSignConfigTO signingSettings;
    private CheckSettings verificationSettings;
    private InboxSettings archiveSettings;

    /**
     * All four settings start with default instances, so the getters return non-null values until
     * a setter is passed null.
     */
    public SettingsHolder() {
        this.setGeneralSettings(new GeneralSettings());
        this.setArchiveSettings(new InboxSettings());
        this.setVerificationSettings(new CheckSettings());
        this.setSigningSettings(new SmtpSignConfigTO());
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public GeneralSettings getSettings() {
        return generalSettings;
    }

    /**
     * The setters replace the held instance by reference, and null is accepted.
     */
    public void setGeneralSettings(GeneralSettings generalSettings) {
        this.generalSettings = generalSettings;
    }

    /**
     * The sender of the server's own mails (the configured from address); an empty address when
     * none is configured.
     */
    public NameAndAddress getDefaultSender() {
        String from = generalSettings == null ? null : generalSettings.getFromAddress();
        return new NameAndAddress(from == null ? "" : from);
    }

    /**
     * The first SecSign ID of the server is told about its account by mail only when a mail
     * server is configured.
     */
    public boolean isFirstUserMailEnabled() {
        return generalSettings != null && generalSettings.getHost() != null && !generalSettings.getHost().trim().isEmpty();
    }

    public SmtpSignConfigTO getSigningSettings() {
        return signingSettings;
    }

    public SmtpSignConfigTO getSmtpSignConfig() {
        return signingSettings;
    }

    /** The settings of the SMTP signing gateway (mail processing mode 1). */
    public SmtpSignConfigTO getTlsSettings() {
        return signingSettings;
    }

    public void setSigningSettings(SmtpSignConfigTO signingSettings) {
        this.signingSettings = signingSettings;
    }

    public CheckSettings getVerificationSettings() {
        return verificationSettings;
    }

    public CheckSettings getCheckSettings() {
        return verificationSettings;
    }

    /** The settings of the SMTP signature check gateway (mail processing mode 2). */
    public CheckSettings getSelfRegisterSettings() {
        return verificationSettings;
    }

    public void setVerificationSettings(CheckSettings verificationSettings) {
        this.verificationSettings = verificationSettings;
    }

    public InboxSettings getArchiveSettings() {
        return archiveSettings;
    }

    public InboxSettings getInboxSettings() {
        return archiveSettings;
    }

    /** The settings of the SMTP inbox (mail processing mode 3). */
    public InboxSettings getEncryptSettings() {
        return archiveSettings;
    }

    public void setArchiveSettings(InboxSettings archiveSettings) {
        this.archiveSettings = archiveSettings;
    }

    /**
     * Stops the server after a failure it cannot run with: the virtual machine exits, and its
     * shutdown hooks run.
     */
    public void shutdown() {
        System.exit(1);
    }

}
