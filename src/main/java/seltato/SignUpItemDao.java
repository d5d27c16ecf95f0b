package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * Sign-up items for a sign-up configuration, plus static helpers that map eID-Ident attributes
 * onto items and profiles.
 */
public class SignUpItemDao extends BusinessLogic<SignUpItem> {

    /*****************************************************************************************************
     * BLOCK: Constants
     *****************************************************************************************************/

    /**
     * Columns for sign up (used in SignUpItem table) with their fallback labels.
     */
    public enum SignUpColumn {
        /**
         * Constant names are the exact, case-sensitive column names stored in SignUpItem and
         * resolved with valueOf. Renaming one breaks lookups of stored items.
         */
        email("E-Mail-Adresse"),
        firstname("Vorname"),
        lastname("Nachname"),
        secsignid("Nutzername"),
        title("Titel"),
        department("Abteilung"),
        middlename("Zweiter Vorname"),
        salutation("Anrede"),
        birthdate("Geburtsdatum"),
        birthplace("Geburtsort"),
        birthcountry("Geburtsland"),
        mobilephonenr("Mobiltelefonnummer"),
        landlinenr("Festnetz-Telefonnummer"),
        position("Position/Funktion"),
        company("Firma"),
        co("C/O"),
        attraddition1("Adresszusatz 1"),
        attraddition2("Adresszusatz 2"),
        address1("Straße"),
        address2("Hausnummer"),
        city("Stadt"),
        zip("Postleitzahl"),
        state("Bundesland"),
        country("Land"),
        upn("User Principal Name"),
        adguid("GUID im Active Directory"),
        adsid("SID im Active Directory");


        private final String label;

        SignUpColumn(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Fills the alias only when it is empty. An alias stored in the database is never overwritten.
     */
    public static void fillFallbackAlias(SignUpItem signUpItem, AppContext context, Connection connection) {
        // columnName holds the alias and name holds the column name.
        String columnName = signUpItem.getColumnAlias();
        String name = signUpItem.getColumnName();

        // 1) Use the alias from the DB if it is set
        if (StringUtils.isNotEmpty(columnName)) {
            return;
        }

        // 2) Determine fallback
        Logger.logVerbose("Determining the fallback visual name for the signup item: " + name);
        String personDataTypeLabel;

        // Handle external person data types
        if (name.startsWith("ext_")) {

            // First of all, use the PersonDataType constant
            personDataTypeLabel = PersonDataType.getPersonDataTypeAsString(Integer.valueOf(name.substring(4)));

            // No constant label for this id, so load it from DB
            if ("UNKNOWN".equals(personDataTypeLabel)) {
                // The text after the 4-character "ext_" prefix is read as a PersonDataType id,
                // e.g. "ext_12" gives 12. A non-numeric suffix throws NumberFormatException.
                Long pdtId = Long.valueOf(name.substring(4));

                // No server session is available in this static method, so the DAO is created with
                // a null session.
                PersonDataTypeDao pdtDao = new PersonDataTypeDao(context, null);
                try {
                    PersonDataType dbPdt = pdtDao.findById(pdtId, connection);
                    personDataTypeLabel = dbPdt.getDescription();
                } catch (SQLException | StatusException e) {
                    // On a failed load the error is only logged, and the alias falls back to
                    // "UNKNOWN".
                    Logger.logException(e, "Failed to load a fallback alias to show on the SignUp page for the PersonDataType: " + pdtId);
                }
            }

        } else {
            // valueOf is case-sensitive and throws IllegalArgumentException for names that are not
            // enum constants.
            personDataTypeLabel = SignUpColumn.valueOf(name).getLabel();
        }

        // Set the fallback alias
        signUpItem.setColumnAlias(personDataTypeLabel);
    }

    /*****************************************************************************************************
     * BLOCK: Constructors
     *****************************************************************************************************/

    public SignUpItemDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /*****************************************************************************************************
     * BLOCK: DAO functions
     *****************************************************************************************************/

    @Override
    protected SignUpItem newBo() {
        return new SignUpItem();
    }

    /**
     * Returns a new, unsaved list on each call, with no sign-up config id set. Only email is
     * mandatory, and it also serves as the user name.
     */
    @NotNull
    public static List<SignUpItem> defaultSignUpItems() {

        List<SignUpItem> result = new ArrayList<>();

        SignUpItem signUpItem0 = new SignUpItem();
        signUpItem0.setColumnIndex(0);
        signUpItem0.setColumnName("email");
        signUpItem0.setMandatoryColumn(Boolean.TRUE);
        signUpItem0.setForUserName(Boolean.TRUE);
        result.add(signUpItem0);

        SignUpItem signUpItem1 = new SignUpItem();
        signUpItem1.setColumnIndex(1);
        signUpItem1.setColumnName("firstname");
        signUpItem1.setMandatoryColumn(Boolean.FALSE);
        signUpItem1.setForUserName(Boolean.FALSE);
        result.add(signUpItem1);

        SignUpItem signUpItem2 = new SignUpItem();
        signUpItem2.setColumnIndex(2);
        signUpItem2.setColumnName("lastname");
        signUpItem2.setMandatoryColumn(Boolean.FALSE);
        signUpItem2.setForUserName(Boolean.FALSE);
        result.add(signUpItem2);

        return result;
    }

    public long deleteByConfigId(Long signUpConfigId, Connection connection) throws StatusException, SQLException {
        // A null id is rejected before any query, so nothing is deleted.
        if (signUpConfigId == null) {
            throw new StatusException("No valid signUpConfigId provided for deletion of signUpItems!");
        }

        SignUpItem signUpItemQuery = new SignUpItem();
        signUpItemQuery.setSignUpConfId(signUpConfigId);
        return deleteBoCount(signUpItemQuery, connection);
    }

    /**
     * Sets data from eID-Ident to UserProperty in IdProfile
     * @param idProfile IdProfile
     * @param eidAccount attributes from the eID-Ident response
     */
    public static void fillProfileFromEid(IdProfile idProfile, EidAttributes eidAccount) {
        // The first word becomes the first name and the rest the middle name. "Anna Maria Luise"
        // gives "Anna" and "Maria Luise". A single word fills only the first name and clears the
        // middle name.
        String name = eidAccount.getGivenNames();
        if(StringUtils.isNotEmpty(name)){
            String[] parts = name.split(" ");
            idProfile.setFirstName(parts.length > 1 ? parts[0] : name);
            idProfile.setMiddleName(parts.length > 1 ? name.substring(parts[0].length() + 1) : null);
        }

        // Each profile field is only overwritten when the eID value is non-empty, so otherwise
        // existing values are kept.
        String familyName = eidAccount.getFamilyNames();
        if(StringUtils.isNotEmpty(familyName)){
            idProfile.setLastName(familyName);
        }

        String title = eidAccount.getAcademicTitle();
        if(StringUtils.isNotEmpty(title)){
            idProfile.setTitle(title);
        }

        String dateOfBirth = eidAccount.getDateOfBirth();
        if(StringUtils.isNotEmpty(dateOfBirth)){
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // The eID date is expected as yyyy-MM-dd, e.g. "1980-04-23".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            try {
                Date date = formatter.parse(dateOfBirth);
                idProfile.setBirthDate(date);
            } catch (ParseException e) {
                // A date that cannot be parsed is only logged, and the birth date stays unchanged.
                Logger.logError("SignUp: Failed to parse the birthDate form the eId Ident response. Date: " + dateOfBirth);
            }
        }

        String birthPlace = eidAccount.getPlaceOfBirth();
        if(StringUtils.isNotEmpty(birthPlace)){
            idProfile.setBirthPlace(birthPlace);
        }

        // the last word of a street with several words is taken as the house number
        String residence = eidAccount.getStreet();
        if(StringUtils.isNotEmpty(residence)){
            String[] resParts = residence.split(" ");
            // The street is the text before the last space. "Lange Straße 12a" gives "Lange
            // Straße" and house number "12a".
            String street = resParts.length > 1 ? residence.substring(0, residence.length() - resParts[resParts.length - 1].length() - 1) : residence;
            String streetNumber = resParts.length > 1 ? resParts[resParts.length - 1] : null;

            idProfile.setAddress1(street);
            idProfile.setAddress2(streetNumber);
        }

        String city = eidAccount.getCity();
        if(StringUtils.isNotEmpty(city)){
            idProfile.setCity(city);
        }

        String zip = eidAccount.getZipCode();
        if(StringUtils.isNotEmpty(zip)){
            idProfile.setZipCode(zip);
        }

        String state = eidAccount.getState();
        if(StringUtils.isNotEmpty(state)){
            idProfile.setState(state);
        }

        String country = eidAccount.getCountry();
        if(StringUtils.isNotEmpty(country)){
            idProfile.setCountry(country);
        }
    }

    /**
     * Sets values for SignUpItems based on eID-Ident data and sets them to immutable
     * Presetting fields are:
     * names, family name, title, date and place of birth, nationality and the residence fields
     * @param eidAcc the attributes from the eID-Ident response
     * @param signUpItems List of SignUpItem
     */
    public static void presetSignUpItems(EidAttributes eidAcc, List<SignUpItem> signUpItems) {
        // With no items there is nothing to preset, and the eID data is not read.
        if(signUpItems == null || signUpItems.isEmpty()){
            return;
        }

        //helper vars
        String name = eidAcc.getGivenNames();
        // Missing name or street yields empty part arrays, so the length checks below fall back to
        // the whole value.
        String[] nameParts = StringUtils.isNotEmpty(name) ? name.split(" ") : new String[0];
        String address = eidAcc.getStreet();
        String[] addressParts = StringUtils.isNotEmpty(address) ? address.split(" ") : new String[0];
        final int housenumberIndex = addressParts.length - 1;

        for (SignUpItem item: signUpItems) {

            String columnName = item.getColumnName();

            // Items are matched on their column name. Switching on a null column name throws
            // NullPointerException.
            switch(columnName){
                case "firstname":
                    // The name is split the same way as in fillProfileFromEid, so the preset
                    // values match the stored profile.
                    item.setPresetValue(nameParts.length > 1 ? nameParts[0] : name);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "middlename":
                    item.setPresetValue(nameParts.length > 1 ? name.substring(nameParts[0].length() + 1) : null);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "lastname":
                    String familyName = eidAcc.getFamilyNames();
                    item.setPresetValue(familyName);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "title":
                    String title = eidAcc.getAcademicTitle();
                    item.setPresetValue(title);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "birthdate":
                    String dob = eidAcc.getDateOfBirth();
                    item.setPresetValue(dob);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "birthplace":
                    String pob = eidAcc.getPlaceOfBirth();
                    item.setPresetValue(pob);
                    item.setImmutable(Boolean.TRUE);
                    break;
                // Birth country is preset from the eID nationality, matching the mapping in
                // toEidAttributeName.
                case "birthcountry":
                    String doc = eidAcc.getNationality();
                    item.setPresetValue(doc);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "address1":
                    // The street and house number use the same last-space split as
                    // fillProfileFromEid.
                    item.setPresetValue(addressParts.length > 1 ? address.substring(0, address.length() - (addressParts[housenumberIndex].length() + 1)) : address);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "address2":
                    item.setPresetValue(addressParts.length > 1 ? addressParts[housenumberIndex] : null);
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "city":
                    item.setPresetValue(eidAcc.getCity());
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "zip":
                    item.setPresetValue(eidAcc.getZipCode());
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "state":
                    item.setPresetValue(eidAcc.getState());
                    item.setImmutable(Boolean.TRUE);
                    break;
                case "country":
                    item.setPresetValue(eidAcc.getCountry());
                    item.setImmutable(Boolean.TRUE);
                    break;
                // Items of other columns keep their current values and are not marked immutable.
                default:
                    break;
            }
        }
    }

    /**
     * Returns the corresponding eID-Attribute names (as defined in the AuthRequest Parameters) for a
     * given SignUpItem.columnName identifier string.
     * Note that multiple columnNames could express the same attribute, e.g. "GivenNames" can be user
     * as "firstName" as well as "middleName"
     *
     * @param columnName the SignUpItem.columnName identifier
     * @return the eID-Attribute name, null if the columnName is not supported/defined as an
     * eID-Attribute
     */
    private static String toEidAttributeName(String columnName) {
        // Several columns map to one eID attribute. These names must match the cases in
        // setAttributeFlag, or the flag is silently dropped.
        switch (columnName) {
            case "firstname":
            case "middlename":
                return "GivenNames";
            case "lastname":
                return "FamilyNames";
            case "title":
                return "AcademicTitle";
            case "birthdate":
                return "DateOfBirth";
            case "birthplace":
                return "PlaceOfBirth";
            case "birthcountry":
                return "Nationality";
            case "address1":
            case "address2":
            case "city":
            case "zip":
            case "state":
            case "country":
                return "PlaceOfResidence";
            default:
                return null;
        }
    }

    /**
     * Merges the mandatoryAttributes parameter with the mandatory fields in the signUpItems list.
     * The flag is set if at least in one attribute is mandatory.
     *
     * @param mandatoryAttributes the Map that will get the merged values
     * @param signUpItems   the list of signup Items
     * @return the map mandatoryAttributes with merged values
     */
    private static Map<String, Boolean> mergeMandatoryFlags(Map<String, Boolean> mandatoryAttributes, List<SignUpItem> signUpItems) {
        for (SignUpItem item : signUpItems) {
            String eidAttribute = toEidAttributeName(item.getColumnName());
            Boolean mandatory = item.getMandatoryColumn();

            if (!StringUtils.isEmpty(eidAttribute)) {
                // Mandatory wins. A false flag is only stored when the attribute has no entry yet,
                // so an optional firstname and a mandatory middlename give GivenNames true in
                // either order.
                if (mandatory || mandatoryAttributes.get(eidAttribute) == null) {
                    mandatoryAttributes.put(eidAttribute, mandatory);
                }
            }
        }

        return mandatoryAttributes;
    }

    /**
     * build a list of the requested user attributes from the
     * signup configuration.
     * The flag is set if at least in one attribute is mandatory.
     *
     * @param signUpConf the signup configuration with its items
     * @return the request parameters with the attribute flags set
     */
    public static AuthRequestParams buildRequestedAttributes(SignUpConf signUpConf) {
        AuthRequestParams params = new AuthRequestParams();
        List<SignUpItem> signUpItems = signUpConf.getSignUpItems();

        // A new map is used for each request, so flags never carry over between configurations.
        Map<String, Boolean> mandatoryAttributes = mergeMandatoryFlags(new HashMap<String, Boolean>(), signUpItems);

        return applyAttributes(params, mandatoryAttributes);
    }

    /**
     * apply the mandatory flag to the corresponding authRequestParams methods
     *
     * @param authRequestParams the params to update
     * @param mandatoryAttributes eID attribute names mapped to their mandatory flag
     * @return the updated params
     */
    private static AuthRequestParams applyAttributes(AuthRequestParams authRequestParams, Map<String, Boolean> mandatoryAttributes) {
        // Attributes with no entry in the map keep the defaults of AuthRequestParams.
        for (Map.Entry<String, Boolean> entry : mandatoryAttributes.entrySet()) {
            Boolean mandatory = entry.getValue();
            authRequestParams = setAttributeFlag(authRequestParams, entry.getKey(), mandatory);
        }
        return authRequestParams;
    }

    /**
     * set the attribute fot the given paramName
     *
     * @param authRequestParams the params to update
     * @param paramName the eID attribute name
     * @param mandatory whether the attribute is mandatory
     * @return the updated params
     */
    private static AuthRequestParams setAttributeFlag(AuthRequestParams authRequestParams, String paramName, Boolean mandatory) {
        boolean required = mandatory;
        // Unknown attribute names fall through and leave the params unchanged.
        switch (paramName) {
            case "GivenNames":
                authRequestParams.setGivenNamesRequired(required);
                break;
            case "FamilyNames":
                authRequestParams.setFamilyNamesRequired(required);
                break;
            case "AcademicTitle":
                authRequestParams.setAcademicTitleRequired(required);
                break;
            case "DateOfBirth":
                authRequestParams.setDateOfBirthRequired(required);
                break;
            case "PlaceOfBirth":
                authRequestParams.setPlaceOfBirthRequired(required);
                break;
            case "Nationality":
                authRequestParams.setNationalityRequired(required);
                break;
            case "PlaceOfResidence":
                authRequestParams.setPlaceOfResidenceRequired(required);
                break;
        }
        return authRequestParams;
    }

    @NotNull
    public List<SignUpItem> getSignUpItems(@NotNull Long signUpConfId, Connection connection) throws SQLException {
        Objects.requireNonNull(signUpConfId, "Cannot get signup items. SignUp config id is null.");

        SignUpItem queryBO = new SignUpItem();
        queryBO.setSignUpConfId(signUpConfId);
        // Items come back ordered by columnIndex, which is the display order.
        queryBO.setSortOrder("columnIndex");

        SignUpItemDao signUpItemDao = BusinessLogicRegistry.getInstance(SignUpItemDao.class);

        List<SignUpItem> orgSignUpItems = signUpItemDao.findByExample(queryBO, connection);

        List<SignUpItem> result;

        // Without stored items the defaults are returned. They are unsaved and have no sign-up
        // config id.
        if(!orgSignUpItems.isEmpty()) {
            result = orgSignUpItems;
        } else {
            result = defaultSignUpItems();
        }

        return result;
    }
}
