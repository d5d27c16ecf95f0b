package seltato;

/**
 * The theme of the e-mails of an e-mail group in one language: its texts (salutation, closing,
 * phrases and support information, each by the id of its text), logo, font, colours and the
 * position of the logo. Texts left empty by the group are filled from the organisation's theme.
 */
public class ProfileTO extends TransferObject {

    /**
     * Changing this number makes instances serialized with the current number fail to deserialize,
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 2760339163405417790L;

    /**
     * Each text field holds the text for one text id. A null or empty value stands for a text that
     * the group left open.
     */
    private String text70004727;
    private String text89200004;
    private String text70004728;
    private String text89200001;
    private String text70004730;
    private String text89200003;
    private String text70004729;
    private String text70004777;
    private String text70004778;
    private String text70004800;
    private String text70004731;
    private String text70004732;
    private String text70004733;
    private String text70004779;
    /**
     * Read through getMobile, as the link label of the support website. It is not keyed by a text
     * id.
     */
    private String additionalText;
    /**
     * Boolean rather than boolean, so null (not set) stays distinct from false. getActive and
     * getVerified pass the null on unchanged.
     */
    private Boolean logoEnabled;
    private Boolean fontEnabled;
    private Long emailLogoId;
    /**
     * Read through getPostalCode. Nothing here checks the format.
     */
    private String position;
    private Long emailFontId;
    private String bgColor;
    private String fontColor;
    private String summaryBgColor;
    /**
     * Printed by toString together with name.
     */
    private String language;
    private String name;
    private Long orgId;
    private String hintTag;

    public String getText70004727() {
        return text70004727;
    }

    public void setText70004727(String text70004727) {
        this.text70004727 = text70004727;
    }

    public String getText89200004() {
        return text89200004;
    }

    public void setText89200004(String text89200004) {
        this.text89200004 = text89200004;
    }

    public String getText70004728() {
        return text70004728;
    }

    public void setText70004728(String text70004728) {
        this.text70004728 = text70004728;
    }

    public String getText89200001() {
        return text89200001;
    }

    public void setText89200001(String text89200001) {
        this.text89200001 = text89200001;
    }

    public String getText70004730() {
        return text70004730;
    }

    public void setText70004730(String text70004730) {
        this.text70004730 = text70004730;
    }

    public String getText89200003() {
        return text89200003;
    }

    public void setText89200003(String text89200003) {
        this.text89200003 = text89200003;
    }

    public String getText70004729() {
        return text70004729;
    }

    public void setText70004729(String text70004729) {
        this.text70004729 = text70004729;
    }

    public String getText70004777() {
        return text70004777;
    }

    public void setText70004777(String text70004777) {
        this.text70004777 = text70004777;
    }

    public String getText70004778() {
        return text70004778;
    }

    public void setText70004778(String text70004778) {
        this.text70004778 = text70004778;
    }

    public String getText70004800() {
        return text70004800;
    }

    public void setText70004800(String text70004800) {
        this.text70004800 = text70004800;
    }

    public String getText70004731() {
        return text70004731;
    }

    public void setText70004731(String text70004731) {
        this.text70004731 = text70004731;
    }

    public String getText70004732() {
        return text70004732;
    }

    public void setText70004732(String text70004732) {
        this.text70004732 = text70004732;
    }

    public String getText70004733() {
        return text70004733;
    }

    public void setText70004733(String text70004733) {
        this.text70004733 = text70004733;
    }

    public String getText70004779() {
        return text70004779;
    }

    public void setText70004779(String text70004779) {
        this.text70004779 = text70004779;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    public Boolean getLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(Boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }

    public Boolean getFontEnabled() {
        return fontEnabled;
    }

    public void setFontEnabled(Boolean fontEnabled) {
        this.fontEnabled = fontEnabled;
    }

    public Long getEmailLogoId() {
        return emailLogoId;
    }

    public void setEmailLogoId(Long emailLogoId) {
        this.emailLogoId = emailLogoId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getEmailFontId() {
        return emailFontId;
    }

    public void setEmailFontId(Long emailFontId) {
        this.emailFontId = emailFontId;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getSummaryBgColor() {
        return summaryBgColor;
    }

    public void setSummaryBgColor(String summaryBgColor) {
        this.summaryBgColor = summaryBgColor;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getHintTag() {
        return hintTag;
    }

    public void setHintTag(String hintTag) {
        this.hintTag = hintTag;
    }

    // The e-mail builders read the theme under the names of the parts of the mail they fill.

    /** The salutation line. */
    public String getFirstName() {
        // Returns the same field as getText70004727, so setText70004727 changes both.
        return text70004727;
    }

    /** The closing line. */
    public String getLastName() {
        return text89200004;
    }

    /** The phrase before the download link. */
    public String getJobTitle() {
        return text70004728;
    }

    /** The label of the download link. */
    public String getFax() {
        return text89200001;
    }

    /** The phrase saying that the documents are attached. */
    public String getOrganization() {
        return text70004730;
    }

    /** The phrase naming the previous signer. */
    public String getWebsite() {
        return text89200003;
    }

    /** The phrase naming the next signer. */
    public String getNotes() {
        return text70004729;
    }

    /** The support phrase of the footer. */
    public String getEmailAddress() {
        // getEmailAddress and getCity both read text70004777, so one setter changes the footer and
        // the pattern text together.
        return text70004777;
    }

    /** The support phrase, as the e-mail patterns name it. */
    public String getCity() {
        return text70004777;
    }

    /** The support website (link target). */
    public String getPhone() {
        // The link target comes from text70004778. Its label comes from additionalText, not from a
        // text id.
        return text70004778;
    }

    /** The name of the support website (link label). */
    public String getMobile() {
        return additionalText;
    }

    /** The support e-mail address. */
    public String getStreet() {
        return text70004731;
    }

    /** The label of the support e-mail address. */
    public String getCountry() {
        return text70004732;
    }

    /** The support phone number. */
    public String getSupportPhoneNr() {
        return text70004733;
    }

    /** The phrase saying that the documents exceeded the size limit and are not attached. */
    public String getDepartment() {
        return text70004779;
    }

    /** The hint to the signers' user group. */
    public String getSignature() {
        // The hint reads text70004800, which appears after text70004778 among the fields.
        return text70004800;
    }

    /** True: the salutation names the recipient (stored as the font switch of the theme). */
    public Boolean getVerified() {
        // Only setFontEnabled changes this value, and it also changes getFontEnabled.
        return fontEnabled;
    }

    /** True: the mail starts with the header block (stored as the logo switch of the theme). */
    public Boolean getActive() {
        // Only setLogoEnabled changes this value, and it also changes getLogoEnabled.
        return logoEnabled;
    }

    /** The id of the logo image, null for the default logo. */
    public Long getLogo() {
        // getLogo and getUserId both read emailLogoId, so they never differ.
        return emailLogoId;
    }

    /** The id of the logo image. */
    public Long getUserId() {
        return emailLogoId;
    }

    /** The id of the font. */
    public Long getContactId() {
        // getContactId and getEmailFontId read the same field.
        return emailFontId;
    }

    /** The organisation whose theme this is. */
    public Long getContactDirectoryId() {
        // getContactDirectoryId and getOrgId read the same field.
        return orgId;
    }

    /** The logo position "horizontal,vertical". */
    public String getPostalCode() {
        return position;
    }

    /** The font colour. */
    public String getTimezone() {
        return fontColor;
    }

    /** The background colour of the summary. */
    public String getSecSignId() {
        return summaryBgColor;
    }

    /** The background colour of the mail. */
    public String getSummary() {
        return bgColor;
    }

    @Override
    public String toString() {
        // A name "Default" and a language "en" give "Default (en)". Unset fields print as "null".
        return name + " (" + language + ")";
    }
}
