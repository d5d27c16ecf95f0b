/*
 * Holds one organization's profile settings as a flat bean of nullable wrapper fields, and lists
 * their names in attributeNames, which defAttributes hands to the Entity base class.
 * setAllFieldsToDefaults fills the visibility, edit and show flags. setIndexFieldsValues numbers
 * the sections 0 to 20, and copyIndexValues takes another instance's numbering instead.
 * getIndexMap turns the index fields into a map from section name to index and drops sections
 * without an index. validate checks only orgId, so orgId has to be set before validation, while
 * every other field may still be null.
 */
package welroren.user.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import seltato.LookupException;
import seltato.Entity;

/**
 * The ID profile settings of an organization: for each profile field whether the user may change
 * its visibility and which visibility it gets by default, which fields the user may edit, which
 * sections the user details show, and the order of the sections (their index).
 */
public class IdProfileConf extends Entity {

    /**
     * Kept fixed so that, where Java serialization applies to this class through Entity, instances
     * written under this value can still be read back; changing it makes those stored instances
     * unreadable.
     */
    private static final long serialVersionUID = 20250101001L;

    /**
     * The owning organization and the only field validate checks; neither setAllFieldsToDefaults
     * nor the index methods assign it, so the caller must set it through setOrgId.
     */
    private Long orgId;
    /**
     * From here to adSidVisibDefault the fields come in pairs for each profile field: a Boolean
     * flag ending in Edit and a Long ending in Def or Default. setAllFieldsToDefaults sets every
     * flag to TRUE and every Long to VisibilityType.PUBLIC. Stems and abbreviations vary from pair
     * to pair, so match pairs by position, not by name.
     */
    private Boolean titleVisibEdit;
    /**
     * Holds a VisibilityType value as a Long, since PUBLIC is assigned to it directly. No code
     * here checks that a value passed to the setter is one of the VisibilityType constants.
     */
    private Long titleVisibDefault;
    private Boolean nobiliTitVisibEdit;
    private Long nobiliTitVisibDef;
    private Boolean languageVisibEdit;
    private Long languageVisibDef;
    private Boolean firstNameVisibEdit;
    private Long firstNameVisibDef;
    private Boolean middleNameVisiEdit;
    private Long middleNameVisiDef;
    private Boolean lastNameVisibEdit;
    private Long lastNameVisibDef;
    private Boolean birthDateVisibEdit;
    private Long birthDateVisibDef;
    private Boolean birthPlaceVisiEdit;
    private Long birthPlaceVisiDef;
    private Boolean birthCntryVisiEdit;
    private Long birthCntryVisiDef;
    private Boolean emailAddrVisibEdit;
    private Long emailAddrVisibDef;
    private Boolean mbilPhnNrVisiEdit;
    private Long mbilPhnNrVisiDef;
    private Boolean landlineNrVisiEdit;
    private Long landlineNrVisiDef;
    private Boolean positionVisibEdit;
    private Long positionVisibDef;
    private Boolean departmentVisiEdit;
    private Long departmentVisiDef;
    private Boolean companyNamVisiEdit;
    private Long companyNamVisiDef;
    private Boolean salutationVisiEdit;
    /**
     * Pairs with salutationVisiEdit above despite the different stem; its accessors are
     * getSalutVisibDefault and setSalutVisibDefault, so search by this spelling.
     */
    private Long salutVisibDefault;
    private Boolean mailSalutVisibEdit;
    private Long mailSalutVisiDef;
    private Boolean address1VisibEdit;
    private Long address1VisibDef;
    private Boolean address2VisibEdit;
    private Long address2VisibDef;
    private Boolean coVisibilityEdit;
    private Long coVisibDefault;
    private Boolean attrAddt1VisiEdit;
    private Long attrAddt1VisiDef;
    private Boolean attrAddt2VisiEdit;
    private Long attrAddt2VisiDef;
    private Boolean cityVisibilityEdit;
    private Long cityVisibDefault;
    private Boolean zipCodeVisibEdit;
    /**
     * This spelling is repeated exactly in attributeNames and in the accessor names. Renaming the
     * field means changing all three together, or the name list and the bean disagree; the same
     * holds for countryVisibDefaul.
     */
    private Long zipCodeVisibDefaul;
    private Boolean stateVisibEdit;
    private Long stateVisibDefault;
    private Boolean countryVisibEdit;
    private Long countryVisibDefaul;
    /**
     * The UPN, AD GUID and AD SID visibility pairs get TRUE and PUBLIC from setAllFieldsToDefaults
     * like every other pair, unlike their edit flags further down, which that method leaves alone.
     */
    private Boolean upnVisibilityEdit;
    private Long upnVisibDefault;
    private Boolean adGuidVisibEdit;
    private Long adGuidVisibDefault;
    private Boolean adSidVisibEdit;
    private Long adSidVisibDefault;
    /**
     * Per-field edit flags, in an order unlike the visibility pairs above. attributeNames lists
     * them in this same order, so a new flag belongs in both places at matching positions.
     */
    private Boolean emailAddressEdit;
    private Boolean lastNameEdit;
    private Boolean firstNameEdit;
    private Boolean companyNameEdit;
    private Boolean departmentEdit;
    private Boolean languageEdit;
    private Boolean mobilPhoneNrEdit;
    private Boolean cityEdit;
    private Boolean countryEdit;
    private Boolean zipCodeEdit;
    private Boolean stateEdit;
    private Boolean address1Edit;
    private Boolean titleEdit;
    private Boolean nobilityTitlEdit;
    private Boolean middleNameEdit;
    private Boolean birthDateEdit;
    private Boolean birthPlaceEdit;
    private Boolean birthCountryEdit;
    private Boolean landlineNrEdit;
    private Boolean positionEdit;
    /**
     * upnEdit, adGuidEdit and adSidEdit are the only edit flags setAllFieldsToDefaults does not
     * assign. On a fresh instance they stay null until a setter or the Entity base class fills
     * them.
     */
    private Boolean upnEdit;
    private Boolean adGuidEdit;
    private Boolean adSidEdit;
    private Boolean salutationEdit;
    private Boolean mailSalutEdit;
    private Boolean address2Edit;
    private Boolean coEdit;
    private Boolean attrAddition1Edit;
    private Boolean attrAddition2Edit;
    /**
     * A single flag beside the per-field ones. setAllFieldsToDefaults sets it to TRUE together
     * with the edit flags.
     */
    private Boolean prfVisibilityEdit;
    /**
     * The only Boolean that setAllFieldsToDefaults sets to FALSE; every other flag it touches
     * becomes TRUE.
     */
    private Boolean hideElemsForAdmin;
    /**
     * One show flag per user-details section, 21 in all. Each matches the index field below that
     * has the same suffix, for example showDevices and indexDevices. getIndexMap reads only the
     * index fields, so a section hidden here still keeps its entry there.
     */
    private Boolean showProfileData;
    private Boolean showPersonData;
    private Boolean showDevices;
    private Boolean showUserContgnt;
    private Boolean showPaymentInf;
    private Boolean showRestoration;
    private Boolean showPassword;
    private Boolean showTOTPInDetails;
    private Boolean showFidoInDetails;
    private Boolean showSmartcard;
    private Boolean showTSPQuota;
    private Boolean showExtPersonData;
    private Boolean showExtendedData;
    private Boolean showRemSigAccnts;
    private Boolean showHistory;
    private Boolean showUserStatus;
    private Boolean showUserStatusBar;
    private Boolean showUserGroups;
    private Boolean showCertificates;
    private Boolean showSigImages;
    private Boolean showDltGracePerio;
    /**
     * Section positions, also 21, one for each show flag. A null index drops the section from
     * getIndexMap. setIndexFieldsValues gives the values 0 to 20. Nothing here checks for
     * duplicate, negative or missing numbers, so two sections may share an index.
     */
    private Integer indexProfileData;
    private Integer indexPersonData;
    private Integer indexDevices;
    private Integer indexUserContgnt;
    private Integer indexPaymentInf;
    private Integer indexRestoration;
    private Integer indexPassword;
    private Integer indexTOTPInDetails;
    private Integer indexFidoInDetails;
    private Integer indexSmartcard;
    private Integer indexTSPQuota;
    private Integer indexExtPersonData;
    private Integer indexExtendedData;
    private Integer indexRemSigAccnts;
    private Integer indexHistory;
    private Integer indexUserStatus;
    private Integer indexUserStatusBar;
    private Integer indexUserGroups;
    private Integer indexCertificates;
    private Integer indexSigImages;
    private Integer indexDltGracePerio;

    /**
     * Names every persisted attribute in the order the fields are declared, followed by
     * dateChanged and modifiedBy, which this class does not declare. Each string must match its
     * field name exactly. Adding a field without adding its name here leaves it out of whatever
     * the base class does with this list.
     */
    private static final String[] attributeNames = {
        "orgId", "titleVisibEdit", "titleVisibDefault", "nobiliTitVisibEdit", "nobiliTitVisibDef",
        "languageVisibEdit", "languageVisibDef", "firstNameVisibEdit", "firstNameVisibDef",
        "middleNameVisiEdit", "middleNameVisiDef", "lastNameVisibEdit", "lastNameVisibDef",
        "birthDateVisibEdit", "birthDateVisibDef", "birthPlaceVisiEdit", "birthPlaceVisiDef",
        "birthCntryVisiEdit", "birthCntryVisiDef", "emailAddrVisibEdit", "emailAddrVisibDef",
        "mbilPhnNrVisiEdit", "mbilPhnNrVisiDef", "landlineNrVisiEdit", "landlineNrVisiDef",
        "positionVisibEdit", "positionVisibDef", "departmentVisiEdit", "departmentVisiDef",
        "companyNamVisiEdit", "companyNamVisiDef", "salutationVisiEdit", "salutVisibDefault",
        "mailSalutVisibEdit", "mailSalutVisiDef", "address1VisibEdit", "address1VisibDef",
        "address2VisibEdit", "address2VisibDef", "coVisibilityEdit", "coVisibDefault", "attrAddt1VisiEdit",
        "attrAddt1VisiDef", "attrAddt2VisiEdit", "attrAddt2VisiDef", "cityVisibilityEdit", "cityVisibDefault",
        "zipCodeVisibEdit", "zipCodeVisibDefaul", "stateVisibEdit", "stateVisibDefault", "countryVisibEdit",
        "countryVisibDefaul", "upnVisibilityEdit", "upnVisibDefault", "adGuidVisibEdit", "adGuidVisibDefault",
        "adSidVisibEdit", "adSidVisibDefault", "emailAddressEdit", "lastNameEdit", "firstNameEdit",
        "companyNameEdit", "departmentEdit", "languageEdit", "mobilPhoneNrEdit", "cityEdit", "countryEdit",
        "zipCodeEdit", "stateEdit", "address1Edit", 
        "titleEdit", "nobilityTitlEdit", "middleNameEdit", "birthDateEdit", "birthPlaceEdit", "birthCountryEdit", "landlineNrEdit", "positionEdit", "upnEdit", "adGuidEdit", "adSidEdit", "salutationEdit", "mailSalutEdit", "address2Edit", "coEdit", "attrAddition1Edit", "attrAddition2Edit", "prfVisibilityEdit",
        "hideElemsForAdmin", "showProfileData", "showPersonData",
        "showDevices", "showUserContgnt", "showPaymentInf", "showRestoration", "showPassword",
        "showTOTPInDetails", "showFidoInDetails", "showSmartcard", "showTSPQuota", "showExtPersonData",
        "showExtendedData", "showRemSigAccnts", "showHistory", "showUserStatus", "showUserStatusBar",
        "showUserGroups", "showCertificates", "showSigImages", "showDltGracePerio", "indexProfileData",
        "indexPersonData", "indexDevices", "indexUserContgnt", "indexPaymentInf", "indexRestoration",
        "indexPassword", "indexTOTPInDetails", "indexFidoInDetails", "indexSmartcard", "indexTSPQuota",
        "indexExtPersonData", "indexExtendedData", "indexRemSigAccnts", "indexHistory", "indexUserStatus",
        "indexUserStatusBar", "indexUserGroups", "indexCertificates", "indexSigImages", "indexDltGracePerio",
        "dateChanged", "modifiedBy"
    };

    /**
     * Every instance returns this same static array, not a copy.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Passes orgId to the inherited required check under its attribute name. No other field is
     * checked, so a configuration with all flags and indices null still passes as long as orgId is
     * set.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
    }

    /**
     * Every field but the directory identifiers (UPN, AD GUID, AD SID) may be edited, every field
     * may have its visibility changed, every visibility defaults to
     * {@link VisibilityType#PUBLIC}, every section is shown, also to admins. The section order is
     * left as it is (see {@link #setIndexFieldsValues()}).
     */
    public void setAllFieldsToDefaults() {
        // Overwrites the flags unconditionally, so calling this after loading a configuration
        // discards the loaded flag values. orgId and the 21 index fields are not touched.
        titleVisibEdit = Boolean.TRUE;
        titleVisibDefault = VisibilityType.PUBLIC;
        nobiliTitVisibEdit = Boolean.TRUE;
        nobiliTitVisibDef = VisibilityType.PUBLIC;
        languageVisibEdit = Boolean.TRUE;
        languageVisibDef = VisibilityType.PUBLIC;
        firstNameVisibEdit = Boolean.TRUE;
        firstNameVisibDef = VisibilityType.PUBLIC;
        middleNameVisiEdit = Boolean.TRUE;
        middleNameVisiDef = VisibilityType.PUBLIC;
        lastNameVisibEdit = Boolean.TRUE;
        lastNameVisibDef = VisibilityType.PUBLIC;
        birthDateVisibEdit = Boolean.TRUE;
        birthDateVisibDef = VisibilityType.PUBLIC;
        birthPlaceVisiEdit = Boolean.TRUE;
        birthPlaceVisiDef = VisibilityType.PUBLIC;
        birthCntryVisiEdit = Boolean.TRUE;
        birthCntryVisiDef = VisibilityType.PUBLIC;
        emailAddrVisibEdit = Boolean.TRUE;
        emailAddrVisibDef = VisibilityType.PUBLIC;
        mbilPhnNrVisiEdit = Boolean.TRUE;
        mbilPhnNrVisiDef = VisibilityType.PUBLIC;
        landlineNrVisiEdit = Boolean.TRUE;
        landlineNrVisiDef = VisibilityType.PUBLIC;
        positionVisibEdit = Boolean.TRUE;
        positionVisibDef = VisibilityType.PUBLIC;
        departmentVisiEdit = Boolean.TRUE;
        departmentVisiDef = VisibilityType.PUBLIC;
        companyNamVisiEdit = Boolean.TRUE;
        companyNamVisiDef = VisibilityType.PUBLIC;
        salutationVisiEdit = Boolean.TRUE;
        salutVisibDefault = VisibilityType.PUBLIC;
        mailSalutVisibEdit = Boolean.TRUE;
        mailSalutVisiDef = VisibilityType.PUBLIC;
        address1VisibEdit = Boolean.TRUE;
        address1VisibDef = VisibilityType.PUBLIC;
        address2VisibEdit = Boolean.TRUE;
        address2VisibDef = VisibilityType.PUBLIC;
        coVisibilityEdit = Boolean.TRUE;
        coVisibDefault = VisibilityType.PUBLIC;
        attrAddt1VisiEdit = Boolean.TRUE;
        attrAddt1VisiDef = VisibilityType.PUBLIC;
        attrAddt2VisiEdit = Boolean.TRUE;
        attrAddt2VisiDef = VisibilityType.PUBLIC;
        cityVisibilityEdit = Boolean.TRUE;
        cityVisibDefault = VisibilityType.PUBLIC;
        zipCodeVisibEdit = Boolean.TRUE;
        zipCodeVisibDefaul = VisibilityType.PUBLIC;
        stateVisibEdit = Boolean.TRUE;
        stateVisibDefault = VisibilityType.PUBLIC;
        countryVisibEdit = Boolean.TRUE;
        countryVisibDefaul = VisibilityType.PUBLIC;
        // The directory-identifier visibility pairs are reset here like the rest, even though
        // their edit flags are skipped below.
        upnVisibilityEdit = Boolean.TRUE;
        upnVisibDefault = VisibilityType.PUBLIC;
        adGuidVisibEdit = Boolean.TRUE;
        adGuidVisibDefault = VisibilityType.PUBLIC;
        adSidVisibEdit = Boolean.TRUE;
        adSidVisibDefault = VisibilityType.PUBLIC;
        // The edit flags follow. upnEdit, adGuidEdit and adSidEdit are not assigned in this list,
        // so they keep whatever value they already had.
        emailAddressEdit = Boolean.TRUE;
        lastNameEdit = Boolean.TRUE;
        firstNameEdit = Boolean.TRUE;
        companyNameEdit = Boolean.TRUE;
        departmentEdit = Boolean.TRUE;
        languageEdit = Boolean.TRUE;
        mobilPhoneNrEdit = Boolean.TRUE;
        cityEdit = Boolean.TRUE;
        countryEdit = Boolean.TRUE;
        zipCodeEdit = Boolean.TRUE;
        stateEdit = Boolean.TRUE;
        address1Edit = Boolean.TRUE;
        titleEdit = Boolean.TRUE;
        nobilityTitlEdit = Boolean.TRUE;
        middleNameEdit = Boolean.TRUE;
        birthDateEdit = Boolean.TRUE;
        birthPlaceEdit = Boolean.TRUE;
        birthCountryEdit = Boolean.TRUE;
        landlineNrEdit = Boolean.TRUE;
        positionEdit = Boolean.TRUE;
        salutationEdit = Boolean.TRUE;
        mailSalutEdit = Boolean.TRUE;
        address2Edit = Boolean.TRUE;
        coEdit = Boolean.TRUE;
        attrAddition1Edit = Boolean.TRUE;
        attrAddition2Edit = Boolean.TRUE;
        // prfVisibilityEdit is set together with the edit flags; the next line is the lone FALSE.
        prfVisibilityEdit = Boolean.TRUE;
        hideElemsForAdmin = Boolean.FALSE;
        // All 21 show flags become TRUE, so after this call every section is shown. Their order
        // still depends on the index fields.
        showProfileData = Boolean.TRUE;
        showPersonData = Boolean.TRUE;
        showDevices = Boolean.TRUE;
        showUserContgnt = Boolean.TRUE;
        showPaymentInf = Boolean.TRUE;
        showRestoration = Boolean.TRUE;
        showPassword = Boolean.TRUE;
        showTOTPInDetails = Boolean.TRUE;
        showFidoInDetails = Boolean.TRUE;
        showSmartcard = Boolean.TRUE;
        showTSPQuota = Boolean.TRUE;
        showExtPersonData = Boolean.TRUE;
        showExtendedData = Boolean.TRUE;
        showRemSigAccnts = Boolean.TRUE;
        showHistory = Boolean.TRUE;
        showUserStatus = Boolean.TRUE;
        showUserStatusBar = Boolean.TRUE;
        showUserGroups = Boolean.TRUE;
        showCertificates = Boolean.TRUE;
        showSigImages = Boolean.TRUE;
        showDltGracePerio = Boolean.TRUE;
    }

    /**
     * Numbers the sections in their standard order, from 0 (the profile data) on.
     */
    public void setIndexFieldsValues() {
        // Assigns all 21 indices whether or not the matching show flag is set, and replaces any
        // custom order. After this call getIndexMap returns 21 entries, from profiledata mapped to
        // 0 through dltgraceperio mapped to 20.
        indexProfileData = Integer.valueOf(0);
        indexPersonData = Integer.valueOf(1);
        indexDevices = Integer.valueOf(2);
        indexUserContgnt = Integer.valueOf(3);
        indexPaymentInf = Integer.valueOf(4);
        indexRestoration = Integer.valueOf(5);
        indexPassword = Integer.valueOf(6);
        indexTOTPInDetails = Integer.valueOf(7);
        indexFidoInDetails = Integer.valueOf(8);
        indexSmartcard = Integer.valueOf(9);
        indexTSPQuota = Integer.valueOf(10);
        indexExtPersonData = Integer.valueOf(11);
        indexExtendedData = Integer.valueOf(12);
        indexRemSigAccnts = Integer.valueOf(13);
        indexHistory = Integer.valueOf(14);
        indexUserStatus = Integer.valueOf(15);
        indexUserStatusBar = Integer.valueOf(16);
        indexUserGroups = Integer.valueOf(17);
        indexCertificates = Integer.valueOf(18);
        indexSigImages = Integer.valueOf(19);
        indexDltGracePerio = Integer.valueOf(20);
    }

    /**
     * Takes the section order of the other settings.
     */
    public void copyIndexValues(IdProfileConf other) {
        // Copies the 21 index fields one to one, nulls included. A section that has no index in
        // other therefore drops out of this instance's getIndexMap. A null other throws
        // NullPointerException on the first line. Show flags, edit flags and orgId are not copied.
        // Integer is immutable, so later changes to other cannot reach these fields.
        indexProfileData = other.indexProfileData;
        indexPersonData = other.indexPersonData;
        indexDevices = other.indexDevices;
        indexUserContgnt = other.indexUserContgnt;
        indexPaymentInf = other.indexPaymentInf;
        indexRestoration = other.indexRestoration;
        indexPassword = other.indexPassword;
        indexTOTPInDetails = other.indexTOTPInDetails;
        indexFidoInDetails = other.indexFidoInDetails;
        indexSmartcard = other.indexSmartcard;
        indexTSPQuota = other.indexTSPQuota;
        indexExtPersonData = other.indexExtPersonData;
        indexExtendedData = other.indexExtendedData;
        indexRemSigAccnts = other.indexRemSigAccnts;
        indexHistory = other.indexHistory;
        indexUserStatus = other.indexUserStatus;
        indexUserStatusBar = other.indexUserStatusBar;
        indexUserGroups = other.indexUserGroups;
        indexCertificates = other.indexCertificates;
        indexSigImages = other.indexSigImages;
        indexDltGracePerio = other.indexDltGracePerio;
    }

    /**
     * The sections of the user details (the names their blocks are rendered under) with their
     * index; a section without index is left out.
     */
    public Map<String, Integer> getIndexMap() {
        // LinkedHashMap keeps insertion order, which is the fixed section order below, not the
        // order of the index values. With indexDevices 0 and indexProfileData 2, iteration still
        // yields profiledata first, so callers that need the display order must sort the entries
        // by value.
        Map<String, Integer> map = new LinkedHashMap<>();
        // The keys are lower-case section names, for example usercontingent for indexUserContgnt
        // and dltgraceperio for indexDltGracePerio. They are spelled differently from the field
        // names, so changing a key changes what callers look up, not the field.
        putIndex(map, "profiledata", indexProfileData);
        putIndex(map, "persondata", indexPersonData);
        putIndex(map, "devices", indexDevices);
        putIndex(map, "usercontingent", indexUserContgnt);
        putIndex(map, "paymentinf", indexPaymentInf);
        putIndex(map, "restoration", indexRestoration);
        putIndex(map, "password", indexPassword);
        putIndex(map, "totpindetails", indexTOTPInDetails);
        putIndex(map, "fidoindetails", indexFidoInDetails);
        putIndex(map, "smartcard", indexSmartcard);
        putIndex(map, "tspquota", indexTSPQuota);
        putIndex(map, "extpersondata", indexExtPersonData);
        putIndex(map, "extendeddata", indexExtendedData);
        putIndex(map, "remsigaccnts", indexRemSigAccnts);
        putIndex(map, "history", indexHistory);
        putIndex(map, "userstatus", indexUserStatus);
        putIndex(map, "userstatusbar", indexUserStatusBar);
        putIndex(map, "usergroups", indexUserGroups);
        putIndex(map, "certificates", indexCertificates);
        putIndex(map, "sigimages", indexSigImages);
        putIndex(map, "dltgraceperio", indexDltGracePerio);
        // The map is a new mutable LinkedHashMap on each call, with 0 to 21 entries. On a fresh
        // instance where no index was set, it is empty.
        return map;
    }

    private static void putIndex(Map<String, Integer> map, String section, Integer index) {
        // Only null is skipped. Any other value, including a negative or duplicate one, is stored
        // as it is, so the map's values are only as consistent as the index fields.
        if (index != null) {
            map.put(section, index);
        }
    }

    /**
     * Like every accessor below, these pass the value through unchanged: no validation, no
     * defaulting, and null is returned for a field never set.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The Boolean getters return the wrapper, so a flag that setAllFieldsToDefaults never set
     * comes back null; unboxing it directly into a boolean throws NullPointerException.
     */
    public Boolean getTitleVisibEdit() {
        return titleVisibEdit;
    }

    public void setTitleVisibEdit(Boolean titleVisibEdit) {
        this.titleVisibEdit = titleVisibEdit;
    }

    /**
     * Returns the stored Long as is; compare it with the VisibilityType constants by value
     * (equals), not by reference.
     */
    public Long getTitleVisibDefault() {
        return titleVisibDefault;
    }

    public void setTitleVisibDefault(Long titleVisibDefault) {
        this.titleVisibDefault = titleVisibDefault;
    }

    public Boolean getNobiliTitVisibEdit() {
        return nobiliTitVisibEdit;
    }

    public void setNobiliTitVisibEdit(Boolean nobiliTitVisibEdit) {
        this.nobiliTitVisibEdit = nobiliTitVisibEdit;
    }

    public Long getNobiliTitVisibDef() {
        return nobiliTitVisibDef;
    }

    public void setNobiliTitVisibDef(Long nobiliTitVisibDef) {
        this.nobiliTitVisibDef = nobiliTitVisibDef;
    }

    public Boolean getLanguageVisibEdit() {
        return languageVisibEdit;
    }

    public void setLanguageVisibEdit(Boolean languageVisibEdit) {
        this.languageVisibEdit = languageVisibEdit;
    }

    public Long getLanguageVisibDef() {
        return languageVisibDef;
    }

    public void setLanguageVisibDef(Long languageVisibDef) {
        this.languageVisibDef = languageVisibDef;
    }

    public Boolean getFirstNameVisibEdit() {
        return firstNameVisibEdit;
    }

    public void setFirstNameVisibEdit(Boolean firstNameVisibEdit) {
        this.firstNameVisibEdit = firstNameVisibEdit;
    }

    public Long getFirstNameVisibDef() {
        return firstNameVisibDef;
    }

    public void setFirstNameVisibDef(Long firstNameVisibDef) {
        this.firstNameVisibDef = firstNameVisibDef;
    }

    public Boolean getMiddleNameVisiEdit() {
        return middleNameVisiEdit;
    }

    public void setMiddleNameVisiEdit(Boolean middleNameVisiEdit) {
        this.middleNameVisiEdit = middleNameVisiEdit;
    }

    public Long getMiddleNameVisiDef() {
        return middleNameVisiDef;
    }

    public void setMiddleNameVisiDef(Long middleNameVisiDef) {
        this.middleNameVisiDef = middleNameVisiDef;
    }

    public Boolean getLastNameVisibEdit() {
        return lastNameVisibEdit;
    }

    public void setLastNameVisibEdit(Boolean lastNameVisibEdit) {
        this.lastNameVisibEdit = lastNameVisibEdit;
    }

    public Long getLastNameVisibDef() {
        return lastNameVisibDef;
    }

    public void setLastNameVisibDef(Long lastNameVisibDef) {
        this.lastNameVisibDef = lastNameVisibDef;
    }

    public Boolean getBirthDateVisibEdit() {
        return birthDateVisibEdit;
    }

    public void setBirthDateVisibEdit(Boolean birthDateVisibEdit) {
        this.birthDateVisibEdit = birthDateVisibEdit;
    }

    public Long getBirthDateVisibDef() {
        return birthDateVisibDef;
    }

    public void setBirthDateVisibDef(Long birthDateVisibDef) {
        this.birthDateVisibDef = birthDateVisibDef;
    }

    public Boolean getBirthPlaceVisiEdit() {
        return birthPlaceVisiEdit;
    }

    public void setBirthPlaceVisiEdit(Boolean birthPlaceVisiEdit) {
        this.birthPlaceVisiEdit = birthPlaceVisiEdit;
    }

    public Long getBirthPlaceVisiDef() {
        return birthPlaceVisiDef;
    }

    public void setBirthPlaceVisiDef(Long birthPlaceVisiDef) {
        this.birthPlaceVisiDef = birthPlaceVisiDef;
    }

    public Boolean getBirthCntryVisiEdit() {
        return birthCntryVisiEdit;
    }

    public void setBirthCntryVisiEdit(Boolean birthCntryVisiEdit) {
        this.birthCntryVisiEdit = birthCntryVisiEdit;
    }

    public Long getBirthCntryVisiDef() {
        return birthCntryVisiDef;
    }

    public void setBirthCntryVisiDef(Long birthCntryVisiDef) {
        this.birthCntryVisiDef = birthCntryVisiDef;
    }

    public Boolean getEmailAddrVisibEdit() {
        return emailAddrVisibEdit;
    }

    public void setEmailAddrVisibEdit(Boolean emailAddrVisibEdit) {
        this.emailAddrVisibEdit = emailAddrVisibEdit;
    }

    public Long getEmailAddrVisibDef() {
        return emailAddrVisibDef;
    }

    public void setEmailAddrVisibDef(Long emailAddrVisibDef) {
        this.emailAddrVisibDef = emailAddrVisibDef;
    }

    public Boolean getMbilPhnNrVisiEdit() {
        return mbilPhnNrVisiEdit;
    }

    public void setMbilPhnNrVisiEdit(Boolean mbilPhnNrVisiEdit) {
        this.mbilPhnNrVisiEdit = mbilPhnNrVisiEdit;
    }

    public Long getMbilPhnNrVisiDef() {
        return mbilPhnNrVisiDef;
    }

    public void setMbilPhnNrVisiDef(Long mbilPhnNrVisiDef) {
        this.mbilPhnNrVisiDef = mbilPhnNrVisiDef;
    }

    public Boolean getLandlineNrVisiEdit() {
        return landlineNrVisiEdit;
    }

    public void setLandlineNrVisiEdit(Boolean landlineNrVisiEdit) {
        this.landlineNrVisiEdit = landlineNrVisiEdit;
    }

    public Long getLandlineNrVisiDef() {
        return landlineNrVisiDef;
    }

    public void setLandlineNrVisiDef(Long landlineNrVisiDef) {
        this.landlineNrVisiDef = landlineNrVisiDef;
    }

    public Boolean getPositionVisibEdit() {
        return positionVisibEdit;
    }

    public void setPositionVisibEdit(Boolean positionVisibEdit) {
        this.positionVisibEdit = positionVisibEdit;
    }

    public Long getPositionVisibDef() {
        return positionVisibDef;
    }

    public void setPositionVisibDef(Long positionVisibDef) {
        this.positionVisibDef = positionVisibDef;
    }

    public Boolean getDepartmentVisiEdit() {
        return departmentVisiEdit;
    }

    public void setDepartmentVisiEdit(Boolean departmentVisiEdit) {
        this.departmentVisiEdit = departmentVisiEdit;
    }

    public Long getDepartmentVisiDef() {
        return departmentVisiDef;
    }

    public void setDepartmentVisiDef(Long departmentVisiDef) {
        this.departmentVisiDef = departmentVisiDef;
    }

    public Boolean getCompanyNamVisiEdit() {
        return companyNamVisiEdit;
    }

    public void setCompanyNamVisiEdit(Boolean companyNamVisiEdit) {
        this.companyNamVisiEdit = companyNamVisiEdit;
    }

    public Long getCompanyNamVisiDef() {
        return companyNamVisiDef;
    }

    public void setCompanyNamVisiDef(Long companyNamVisiDef) {
        this.companyNamVisiDef = companyNamVisiDef;
    }

    public Boolean getSalutationVisiEdit() {
        return salutationVisiEdit;
    }

    public void setSalutationVisiEdit(Boolean salutationVisiEdit) {
        this.salutationVisiEdit = salutationVisiEdit;
    }

    /**
     * Accessor name follows the field salutVisibDefault, not salutationVisiEdit, the edit flag of
     * the same pair.
     */
    public Long getSalutVisibDefault() {
        return salutVisibDefault;
    }

    public void setSalutVisibDefault(Long salutVisibDefault) {
        this.salutVisibDefault = salutVisibDefault;
    }

    public Boolean getMailSalutVisibEdit() {
        return mailSalutVisibEdit;
    }

    public void setMailSalutVisibEdit(Boolean mailSalutVisibEdit) {
        this.mailSalutVisibEdit = mailSalutVisibEdit;
    }

    public Long getMailSalutVisiDef() {
        return mailSalutVisiDef;
    }

    public void setMailSalutVisiDef(Long mailSalutVisiDef) {
        this.mailSalutVisiDef = mailSalutVisiDef;
    }

    public Boolean getAddress1VisibEdit() {
        return address1VisibEdit;
    }

    public void setAddress1VisibEdit(Boolean address1VisibEdit) {
        this.address1VisibEdit = address1VisibEdit;
    }

    public Long getAddress1VisibDef() {
        return address1VisibDef;
    }

    public void setAddress1VisibDef(Long address1VisibDef) {
        this.address1VisibDef = address1VisibDef;
    }

    public Boolean getAddress2VisibEdit() {
        return address2VisibEdit;
    }

    public void setAddress2VisibEdit(Boolean address2VisibEdit) {
        this.address2VisibEdit = address2VisibEdit;
    }

    public Long getAddress2VisibDef() {
        return address2VisibDef;
    }

    public void setAddress2VisibDef(Long address2VisibDef) {
        this.address2VisibDef = address2VisibDef;
    }

    public Boolean getCoVisibilityEdit() {
        return coVisibilityEdit;
    }

    public void setCoVisibilityEdit(Boolean coVisibilityEdit) {
        this.coVisibilityEdit = coVisibilityEdit;
    }

    public Long getCoVisibDefault() {
        return coVisibDefault;
    }

    public void setCoVisibDefault(Long coVisibDefault) {
        this.coVisibDefault = coVisibDefault;
    }

    public Boolean getAttrAddt1VisiEdit() {
        return attrAddt1VisiEdit;
    }

    public void setAttrAddt1VisiEdit(Boolean attrAddt1VisiEdit) {
        this.attrAddt1VisiEdit = attrAddt1VisiEdit;
    }

    public Long getAttrAddt1VisiDef() {
        return attrAddt1VisiDef;
    }

    public void setAttrAddt1VisiDef(Long attrAddt1VisiDef) {
        this.attrAddt1VisiDef = attrAddt1VisiDef;
    }

    public Boolean getAttrAddt2VisiEdit() {
        return attrAddt2VisiEdit;
    }

    public void setAttrAddt2VisiEdit(Boolean attrAddt2VisiEdit) {
        this.attrAddt2VisiEdit = attrAddt2VisiEdit;
    }

    public Long getAttrAddt2VisiDef() {
        return attrAddt2VisiDef;
    }

    public void setAttrAddt2VisiDef(Long attrAddt2VisiDef) {
        this.attrAddt2VisiDef = attrAddt2VisiDef;
    }

    public Boolean getCityVisibilityEdit() {
        return cityVisibilityEdit;
    }

    public void setCityVisibilityEdit(Boolean cityVisibilityEdit) {
        this.cityVisibilityEdit = cityVisibilityEdit;
    }

    public Long getCityVisibDefault() {
        return cityVisibDefault;
    }

    public void setCityVisibDefault(Long cityVisibDefault) {
        this.cityVisibDefault = cityVisibDefault;
    }

    public Boolean getZipCodeVisibEdit() {
        return zipCodeVisibEdit;
    }

    public void setZipCodeVisibEdit(Boolean zipCodeVisibEdit) {
        this.zipCodeVisibEdit = zipCodeVisibEdit;
    }

    /**
     * Accessor spelled like its field; the name in attributeNames uses the same spelling.
     */
    public Long getZipCodeVisibDefaul() {
        return zipCodeVisibDefaul;
    }

    public void setZipCodeVisibDefaul(Long zipCodeVisibDefaul) {
        this.zipCodeVisibDefaul = zipCodeVisibDefaul;
    }

    public Boolean getStateVisibEdit() {
        return stateVisibEdit;
    }

    public void setStateVisibEdit(Boolean stateVisibEdit) {
        this.stateVisibEdit = stateVisibEdit;
    }

    public Long getStateVisibDefault() {
        return stateVisibDefault;
    }

    public void setStateVisibDefault(Long stateVisibDefault) {
        this.stateVisibDefault = stateVisibDefault;
    }

    public Boolean getCountryVisibEdit() {
        return countryVisibEdit;
    }

    public void setCountryVisibEdit(Boolean countryVisibEdit) {
        this.countryVisibEdit = countryVisibEdit;
    }

    public Long getCountryVisibDefaul() {
        return countryVisibDefaul;
    }

    public void setCountryVisibDefaul(Long countryVisibDefaul) {
        this.countryVisibDefaul = countryVisibDefaul;
    }

    /**
     * UPN visibility accessors; setAllFieldsToDefaults gives this pair TRUE and PUBLIC, unlike
     * upnEdit.
     */
    public Boolean getUpnVisibilityEdit() {
        return upnVisibilityEdit;
    }

    public void setUpnVisibilityEdit(Boolean upnVisibilityEdit) {
        this.upnVisibilityEdit = upnVisibilityEdit;
    }

    public Long getUpnVisibDefault() {
        return upnVisibDefault;
    }

    public void setUpnVisibDefault(Long upnVisibDefault) {
        this.upnVisibDefault = upnVisibDefault;
    }

    public Boolean getAdGuidVisibEdit() {
        return adGuidVisibEdit;
    }

    public void setAdGuidVisibEdit(Boolean adGuidVisibEdit) {
        this.adGuidVisibEdit = adGuidVisibEdit;
    }

    public Long getAdGuidVisibDefault() {
        return adGuidVisibDefault;
    }

    public void setAdGuidVisibDefault(Long adGuidVisibDefault) {
        this.adGuidVisibDefault = adGuidVisibDefault;
    }

    public Boolean getAdSidVisibEdit() {
        return adSidVisibEdit;
    }

    public void setAdSidVisibEdit(Boolean adSidVisibEdit) {
        this.adSidVisibEdit = adSidVisibEdit;
    }

    public Long getAdSidVisibDefault() {
        return adSidVisibDefault;
    }

    public void setAdSidVisibDefault(Long adSidVisibDefault) {
        this.adSidVisibDefault = adSidVisibDefault;
    }

    /**
     * Edit-flag accessors start here, in the same order as their fields and their names in
     * attributeNames.
     */
    public Boolean getEmailAddressEdit() {
        return emailAddressEdit;
    }

    public void setEmailAddressEdit(Boolean emailAddressEdit) {
        this.emailAddressEdit = emailAddressEdit;
    }

    public Boolean getLastNameEdit() {
        return lastNameEdit;
    }

    public void setLastNameEdit(Boolean lastNameEdit) {
        this.lastNameEdit = lastNameEdit;
    }

    public Boolean getFirstNameEdit() {
        return firstNameEdit;
    }

    public void setFirstNameEdit(Boolean firstNameEdit) {
        this.firstNameEdit = firstNameEdit;
    }

    public Boolean getCompanyNameEdit() {
        return companyNameEdit;
    }

    public void setCompanyNameEdit(Boolean companyNameEdit) {
        this.companyNameEdit = companyNameEdit;
    }

    public Boolean getDepartmentEdit() {
        return departmentEdit;
    }

    public void setDepartmentEdit(Boolean departmentEdit) {
        this.departmentEdit = departmentEdit;
    }

    public Boolean getLanguageEdit() {
        return languageEdit;
    }

    public void setLanguageEdit(Boolean languageEdit) {
        this.languageEdit = languageEdit;
    }

    public Boolean getMobilPhoneNrEdit() {
        return mobilPhoneNrEdit;
    }

    public void setMobilPhoneNrEdit(Boolean mobilPhoneNrEdit) {
        this.mobilPhoneNrEdit = mobilPhoneNrEdit;
    }

    public Boolean getCityEdit() {
        return cityEdit;
    }

    public void setCityEdit(Boolean cityEdit) {
        this.cityEdit = cityEdit;
    }

    public Boolean getCountryEdit() {
        return countryEdit;
    }

    public void setCountryEdit(Boolean countryEdit) {
        this.countryEdit = countryEdit;
    }

    public Boolean getZipCodeEdit() {
        return zipCodeEdit;
    }

    public void setZipCodeEdit(Boolean zipCodeEdit) {
        this.zipCodeEdit = zipCodeEdit;
    }

    public Boolean getStateEdit() {
        return stateEdit;
    }

    public void setStateEdit(Boolean stateEdit) {
        this.stateEdit = stateEdit;
    }

    public Boolean getAddress1Edit() {
        return address1Edit;
    }

    public void setAddress1Edit(Boolean address1Edit) {
        this.address1Edit = address1Edit;
    }

    public Boolean getTitleEdit() {
        return titleEdit;
    }

    public void setTitleEdit(Boolean titleEdit) {
        this.titleEdit = titleEdit;
    }

    public Boolean getNobilityTitlEdit() {
        return nobilityTitlEdit;
    }

    public void setNobilityTitlEdit(Boolean nobilityTitlEdit) {
        this.nobilityTitlEdit = nobilityTitlEdit;
    }

    public Boolean getMiddleNameEdit() {
        return middleNameEdit;
    }

    public void setMiddleNameEdit(Boolean middleNameEdit) {
        this.middleNameEdit = middleNameEdit;
    }

    public Boolean getBirthDateEdit() {
        return birthDateEdit;
    }

    public void setBirthDateEdit(Boolean birthDateEdit) {
        this.birthDateEdit = birthDateEdit;
    }

    public Boolean getBirthPlaceEdit() {
        return birthPlaceEdit;
    }

    public void setBirthPlaceEdit(Boolean birthPlaceEdit) {
        this.birthPlaceEdit = birthPlaceEdit;
    }

    public Boolean getBirthCountryEdit() {
        return birthCountryEdit;
    }

    public void setBirthCountryEdit(Boolean birthCountryEdit) {
        this.birthCountryEdit = birthCountryEdit;
    }

    public Boolean getLandlineNrEdit() {
        return landlineNrEdit;
    }

    public void setLandlineNrEdit(Boolean landlineNrEdit) {
        this.landlineNrEdit = landlineNrEdit;
    }

    public Boolean getPositionEdit() {
        return positionEdit;
    }

    public void setPositionEdit(Boolean positionEdit) {
        this.positionEdit = positionEdit;
    }

    /**
     * On a fresh instance this returns null even after setAllFieldsToDefaults, because that method
     * does not assign upnEdit; the same holds for the AD GUID and AD SID getters below.
     */
    public Boolean getUpnEdit() {
        return upnEdit;
    }

    public void setUpnEdit(Boolean upnEdit) {
        this.upnEdit = upnEdit;
    }

    public Boolean getAdGuidEdit() {
        return adGuidEdit;
    }

    public void setAdGuidEdit(Boolean adGuidEdit) {
        this.adGuidEdit = adGuidEdit;
    }

    public Boolean getAdSidEdit() {
        return adSidEdit;
    }

    public void setAdSidEdit(Boolean adSidEdit) {
        this.adSidEdit = adSidEdit;
    }

    public Boolean getSalutationEdit() {
        return salutationEdit;
    }

    public void setSalutationEdit(Boolean salutationEdit) {
        this.salutationEdit = salutationEdit;
    }

    public Boolean getMailSalutEdit() {
        return mailSalutEdit;
    }

    public void setMailSalutEdit(Boolean mailSalutEdit) {
        this.mailSalutEdit = mailSalutEdit;
    }

    public Boolean getAddress2Edit() {
        return address2Edit;
    }

    public void setAddress2Edit(Boolean address2Edit) {
        this.address2Edit = address2Edit;
    }

    public Boolean getCoEdit() {
        return coEdit;
    }

    public void setCoEdit(Boolean coEdit) {
        this.coEdit = coEdit;
    }

    public Boolean getAttrAddition1Edit() {
        return attrAddition1Edit;
    }

    public void setAttrAddition1Edit(Boolean attrAddition1Edit) {
        this.attrAddition1Edit = attrAddition1Edit;
    }

    public Boolean getAttrAddition2Edit() {
        return attrAddition2Edit;
    }

    public void setAttrAddition2Edit(Boolean attrAddition2Edit) {
        this.attrAddition2Edit = attrAddition2Edit;
    }

    /**
     * Set to TRUE by setAllFieldsToDefaults together with the edit flags.
     */
    public Boolean getPrfVisibilityEdit() {
        return prfVisibilityEdit;
    }

    public void setPrfVisibilityEdit(Boolean prfVisibilityEdit) {
        this.prfVisibilityEdit = prfVisibilityEdit;
    }

    /**
     * setAllFieldsToDefaults sets this to FALSE, the one exception to its all-TRUE flags.
     */
    public Boolean getHideElemsForAdmin() {
        return hideElemsForAdmin;
    }

    public void setHideElemsForAdmin(Boolean hideElemsForAdmin) {
        this.hideElemsForAdmin = hideElemsForAdmin;
    }

    /**
     * Show-flag accessors; changing a show flag does not remove the section from getIndexMap,
     * which reads only the index fields.
     */
    public Boolean getShowProfileData() {
        return showProfileData;
    }

    public void setShowProfileData(Boolean showProfileData) {
        this.showProfileData = showProfileData;
    }

    public Boolean getShowPersonData() {
        return showPersonData;
    }

    public void setShowPersonData(Boolean showPersonData) {
        this.showPersonData = showPersonData;
    }

    public Boolean getShowDevices() {
        return showDevices;
    }

    public void setShowDevices(Boolean showDevices) {
        this.showDevices = showDevices;
    }

    public Boolean getShowUserContgnt() {
        return showUserContgnt;
    }

    public void setShowUserContgnt(Boolean showUserContgnt) {
        this.showUserContgnt = showUserContgnt;
    }

    public Boolean getShowPaymentInf() {
        return showPaymentInf;
    }

    public void setShowPaymentInf(Boolean showPaymentInf) {
        this.showPaymentInf = showPaymentInf;
    }

    public Boolean getShowRestoration() {
        return showRestoration;
    }

    public void setShowRestoration(Boolean showRestoration) {
        this.showRestoration = showRestoration;
    }

    public Boolean getShowPassword() {
        return showPassword;
    }

    public void setShowPassword(Boolean showPassword) {
        this.showPassword = showPassword;
    }

    public Boolean getShowTOTPInDetails() {
        return showTOTPInDetails;
    }

    public void setShowTOTPInDetails(Boolean showTOTPInDetails) {
        this.showTOTPInDetails = showTOTPInDetails;
    }

    public Boolean getShowFidoInDetails() {
        return showFidoInDetails;
    }

    public void setShowFidoInDetails(Boolean showFidoInDetails) {
        this.showFidoInDetails = showFidoInDetails;
    }

    public Boolean getShowSmartcard() {
        return showSmartcard;
    }

    public void setShowSmartcard(Boolean showSmartcard) {
        this.showSmartcard = showSmartcard;
    }

    public Boolean getShowTSPQuota() {
        return showTSPQuota;
    }

    public void setShowTSPQuota(Boolean showTSPQuota) {
        this.showTSPQuota = showTSPQuota;
    }

    public Boolean getShowExtPersonData() {
        return showExtPersonData;
    }

    public void setShowExtPersonData(Boolean showExtPersonData) {
        this.showExtPersonData = showExtPersonData;
    }

    public Boolean getShowExtendedData() {
        return showExtendedData;
    }

    public void setShowExtendedData(Boolean showExtendedData) {
        this.showExtendedData = showExtendedData;
    }

    public Boolean getShowRemSigAccnts() {
        return showRemSigAccnts;
    }

    public void setShowRemSigAccnts(Boolean showRemSigAccnts) {
        this.showRemSigAccnts = showRemSigAccnts;
    }

    public Boolean getShowHistory() {
        return showHistory;
    }

    public void setShowHistory(Boolean showHistory) {
        this.showHistory = showHistory;
    }

    public Boolean getShowUserStatus() {
        return showUserStatus;
    }

    public void setShowUserStatus(Boolean showUserStatus) {
        this.showUserStatus = showUserStatus;
    }

    public Boolean getShowUserStatusBar() {
        return showUserStatusBar;
    }

    public void setShowUserStatusBar(Boolean showUserStatusBar) {
        this.showUserStatusBar = showUserStatusBar;
    }

    public Boolean getShowUserGroups() {
        return showUserGroups;
    }

    public void setShowUserGroups(Boolean showUserGroups) {
        this.showUserGroups = showUserGroups;
    }

    public Boolean getShowCertificates() {
        return showCertificates;
    }

    public void setShowCertificates(Boolean showCertificates) {
        this.showCertificates = showCertificates;
    }

    public Boolean getShowSigImages() {
        return showSigImages;
    }

    public void setShowSigImages(Boolean showSigImages) {
        this.showSigImages = showSigImages;
    }

    public Boolean getShowDltGracePerio() {
        return showDltGracePerio;
    }

    public void setShowDltGracePerio(Boolean showDltGracePerio) {
        this.showDltGracePerio = showDltGracePerio;
    }

    /**
     * Index accessors; setting one index does not renumber the others, so two sections can end up
     * with the same value unless the caller swaps them both.
     */
    public Integer getIndexProfileData() {
        return indexProfileData;
    }

    public void setIndexProfileData(Integer indexProfileData) {
        this.indexProfileData = indexProfileData;
    }

    public Integer getIndexPersonData() {
        return indexPersonData;
    }

    public void setIndexPersonData(Integer indexPersonData) {
        this.indexPersonData = indexPersonData;
    }

    public Integer getIndexDevices() {
        return indexDevices;
    }

    public void setIndexDevices(Integer indexDevices) {
        this.indexDevices = indexDevices;
    }

    public Integer getIndexUserContgnt() {
        return indexUserContgnt;
    }

    public void setIndexUserContgnt(Integer indexUserContgnt) {
        this.indexUserContgnt = indexUserContgnt;
    }

    public Integer getIndexPaymentInf() {
        return indexPaymentInf;
    }

    public void setIndexPaymentInf(Integer indexPaymentInf) {
        this.indexPaymentInf = indexPaymentInf;
    }

    public Integer getIndexRestoration() {
        return indexRestoration;
    }

    public void setIndexRestoration(Integer indexRestoration) {
        this.indexRestoration = indexRestoration;
    }

    public Integer getIndexPassword() {
        return indexPassword;
    }

    public void setIndexPassword(Integer indexPassword) {
        this.indexPassword = indexPassword;
    }

    public Integer getIndexTOTPInDetails() {
        return indexTOTPInDetails;
    }

    public void setIndexTOTPInDetails(Integer indexTOTPInDetails) {
        this.indexTOTPInDetails = indexTOTPInDetails;
    }

    public Integer getIndexFidoInDetails() {
        return indexFidoInDetails;
    }

    public void setIndexFidoInDetails(Integer indexFidoInDetails) {
        this.indexFidoInDetails = indexFidoInDetails;
    }

    public Integer getIndexSmartcard() {
        return indexSmartcard;
    }

    public void setIndexSmartcard(Integer indexSmartcard) {
        this.indexSmartcard = indexSmartcard;
    }

    public Integer getIndexTSPQuota() {
        return indexTSPQuota;
    }

    public void setIndexTSPQuota(Integer indexTSPQuota) {
        this.indexTSPQuota = indexTSPQuota;
    }

    public Integer getIndexExtPersonData() {
        return indexExtPersonData;
    }

    public void setIndexExtPersonData(Integer indexExtPersonData) {
        this.indexExtPersonData = indexExtPersonData;
    }

    public Integer getIndexExtendedData() {
        return indexExtendedData;
    }

    public void setIndexExtendedData(Integer indexExtendedData) {
        this.indexExtendedData = indexExtendedData;
    }

    public Integer getIndexRemSigAccnts() {
        return indexRemSigAccnts;
    }

    public void setIndexRemSigAccnts(Integer indexRemSigAccnts) {
        this.indexRemSigAccnts = indexRemSigAccnts;
    }

    public Integer getIndexHistory() {
        return indexHistory;
    }

    public void setIndexHistory(Integer indexHistory) {
        this.indexHistory = indexHistory;
    }

    public Integer getIndexUserStatus() {
        return indexUserStatus;
    }

    public void setIndexUserStatus(Integer indexUserStatus) {
        this.indexUserStatus = indexUserStatus;
    }

    public Integer getIndexUserStatusBar() {
        return indexUserStatusBar;
    }

    public void setIndexUserStatusBar(Integer indexUserStatusBar) {
        this.indexUserStatusBar = indexUserStatusBar;
    }

    public Integer getIndexUserGroups() {
        return indexUserGroups;
    }

    public void setIndexUserGroups(Integer indexUserGroups) {
        this.indexUserGroups = indexUserGroups;
    }

    public Integer getIndexCertificates() {
        return indexCertificates;
    }

    public void setIndexCertificates(Integer indexCertificates) {
        this.indexCertificates = indexCertificates;
    }

    public Integer getIndexSigImages() {
        return indexSigImages;
    }

    public void setIndexSigImages(Integer indexSigImages) {
        this.indexSigImages = indexSigImages;
    }

    public Integer getIndexDltGracePerio() {
        return indexDltGracePerio;
    }

    /**
     * Passing null here removes dltgraceperio from the map getIndexMap builds; the other index
     * setters work the same way for their sections.
     */
    public void setIndexDltGracePerio(Integer indexDltGracePerio) {
        this.indexDltGracePerio = indexDltGracePerio;
    }
}
