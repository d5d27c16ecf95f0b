package seltato;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserConfig;

/**
 * Reads and stores per-user settings of three kinds. Each setting is identified by its enum
 * constant name and checked against a stored data type id.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserSettingService {

    public enum SettingCategory{
        ;
    }

    /** Boolean settings will be added to this enumeration */
    public enum BooleanUserSetting {

        /**
         * The constant name, lower-cased, is the stored setting name, so renaming a constant stops
         * existing rows from being found. The second argument is the text id used as the label in
         * getAllSettings.
         */
        suggest_contacts_from_contact_directories(Boolean.TRUE,"69003000",null),
        email_portal_sharing_invitations(Boolean.TRUE,"50010105",null),
        email_portal_acceptance_sharing_invitations(Boolean.TRUE,"50010106",null),
        email_portal_update_shared_folders(Boolean.TRUE,"50010107",null);

        private final Boolean defaultValue;
        private final String textId;
        private final String altTextId;

        BooleanUserSetting(Boolean defaultvalue, String textId,String alternative) {
            this.textId = textId;
            this.defaultValue = defaultvalue;
            this.altTextId = alternative;
        }

        public Boolean getDefaultValue() {
            return defaultValue;
        }

        public String getTextId() {
            return textId;
        }
    }


    /** Numeric settings will be added to this enumeration */
    public enum NumericUserSetting {
        /**
         * Same naming rule: the lower-cased constant name is the stored key. The default 1 is
         * returned while the user has no row.
         */
        delegate_contact(1L);

        private final Long defaultValue;

        NumericUserSetting(final Long defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Long getDefaultValue() {
            return defaultValue;
        }
    }


    /** Date settings will be added to this enumeration */
    public enum DateUserSetting {
        /**
         * getDateSetting returns null when no row exists and no caller default is given.
         */
        absence_from_date(null,"96000207"),
        absence_to_date(null,"96000208");



        private final Date defaultDate;
        private final String textId;

        DateUserSetting(final Date defaultTimestamp, String textId) {
            this.defaultDate = defaultTimestamp;
            this.textId = textId;
        }

        public String getTextId() {
            return textId;
        }
    }

    @Injectable
    private UserSettingRepository userSettingDao;

    @Injectable
    private ContactDirEntryCollectorService contactRequestRecordDao;

    @Injectable
    private UserConfigService2 userConfigService;

    @Injectable
    private AppContext messageService;



    /**
     * Returns the value of the given {@link BooleanUserSetting} for the given user. If the user has no settings, the default Value is returned.
     *
     * @throws ErrorCodeException If there multiple user settings for the same {@link BooleanUserSetting} and the given userIdId.
     */
    public Boolean getBooleanSetting(final BooleanUserSetting setting, final Long userIdId, Boolean... callside_defaults) throws ErrorCodeException {
        Objects.requireNonNull(setting, "Cannot getBooleanSetting: setting is null");
        Objects.requireNonNull(userIdId, "Cannot getBooleanSetting: userIdId is null");

        // Only the first extra argument counts, and it replaces the enum default even when it is
        // null. Example: getBooleanSetting(s, 5L, false) returns false for a user with no row,
        // although the default is true.
        return readSetting(userIdId, setting.name(), "Boolean", DataTypeDao.BOOLEAN_TYPE_ID, UserSetting::getBooleanValue, callside_defaults.length >0 ? callside_defaults[0] : setting.getDefaultValue());
    }

    /**
     * Returns the value of the given {@link NumericUserSetting} for the given user. If the user has no settings, the default Value is returned.
     *
     * @throws ErrorCodeException If there multiple user settings for the same {@link NumericUserSetting} and the given userIdId.
     */
    public Long getNumericSetting(final NumericUserSetting setting, final Long userIdId,  Long... callside_defaults) throws ErrorCodeException {
        Objects.requireNonNull(setting, "Cannot getNumericSetting: setting is null");
        Objects.requireNonNull(userIdId, "Cannot getNumericSetting: userIdId is null");

        // Same rule: an extra argument wins over the enum default of 1.
        return readSetting(userIdId, setting.name(), "Numeric", DataTypeDao.NUMERIC_TYPE_ID, UserSetting::getNumericValue, callside_defaults.length >0 ? callside_defaults[0] : setting.getDefaultValue());
    }

    /**
     * Returns the value of the given {@link DateUserSetting} for the given user. If the user has no settings, the given default or null is returned.
     *
     * @throws ErrorCodeException If there multiple user settings for the same {@link DateUserSetting} and the given userIdId.
     */
    public Date getDateSetting(final DateUserSetting setting, final Long userIdId, Date... callside_defaults) throws ErrorCodeException {
        Objects.requireNonNull(setting, "Cannot getDateSetting: setting is null");
        Objects.requireNonNull(userIdId, "Cannot getDateSetting: userIdId is null");

        return readSetting(userIdId, setting.name(), "Date", DataTypeDao.DATE_TYPE_ID, UserSetting::getDateValue, callside_defaults.length >0 ? callside_defaults[0] : null);
    }

    /**
     * Read the value of the given setting for the given user.
     *
     * @param userIdId      Id of the user
     * @param settingName   Name of the setting
     * @param dataTypeName  a human-readable string describing the data type. Only used for constructing a meaningful exception message.
     * @param dataTypeId    a database ID of the data type used by the UserSetting entity. This will be used for validating the value.
     * @param getValueFn    Function that returns the actual stored attribute value from a UserSetting object.
     * @param defaultValue  value that will be returned, if the user has no setting defined.
     * @throws ErrorCodeException If there is more than one setting for the given user and the given setting name, the stored data type differs or reading fails.
     */
    private <T> T readSetting(final Long userIdId, final String settingName, final String dataTypeName, final Integer dataTypeId, final Function<UserSetting, T> getValueFn, final T defaultValue) throws ErrorCodeException {
        final UserSetting criteria = new UserSetting();
        criteria.setUserIdId(userIdId);
        // Enum names are looked up lower-cased, so rows must be stored under the lower-case name.
        criteria.setName(settingName.toLowerCase());

        try {
            final List<UserSetting> results = userSettingDao.find(criteria);
            // Duplicate rows are an error rather than a reason to pick one, so the caller never
            // gets an arbitrary value.
            if (results.size() > 1) {
                throw new ErrorCodeException("Error while reading " + dataTypeName + " user setting " + settingName + " for user " + userIdId + ". Reason: Expected to find exactly one result, but found " + results.size());
            }
            else if (results.isEmpty()) {
                // With no row, the default is returned without checking it against dataTypeId.
                return defaultValue;
            }
            else {
                final UserSetting setting = results.get(0);
                // Compared as Long, because Objects.equals of a Long and an Integer is always
                // false, even for equal numbers.
                if (!Objects.equals(setting.getDataTypeId(), dataTypeId.longValue())) {
                    throw new ErrorCodeException("Error while reading " + dataTypeName + " user setting " + settingName + " for user " + userIdId + ". Reason: unexpected datatypeid " + setting.getDataTypeId());
                }
                return getValueFn.apply(setting);
            }
        }
        catch (DaoException e) {
            // Only DaoException is wrapped, and the original is kept as the cause.
            throw new ErrorCodeException("Error while reading " + dataTypeName + " user setting " + settingName + " for user " + userIdId + ". Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * read settings of all setting types from the database
     *
     * @param userIdId userID
     * @return a list of all settings of the given user
     */
    public List<SettingItem> getAllSettings(Long userIdId) {
        // A failure on one setting is logged and that entry is left out while the rest are still
        // returned. The list can therefore be shorter than the three enums together.
        List<SettingItem> backgroundConfigList = new ArrayList<>();
        for (BooleanUserSetting setting : BooleanUserSetting.values()) {
            try {
                Boolean result = this.getBooleanSetting(setting, userIdId);
                backgroundConfigList.add(new SettingItem("boolean", setting.name(), setting.getTextId(),result));

            } catch (ErrorCodeException ex) {
                Logger.logException(ex);
                Logger.logWarning("Error while reading boolean user settings.");
            }
        }
        for (NumericUserSetting setting : NumericUserSetting.values()) {
            try {
                Long result = this.getNumericSetting(setting, userIdId);
                // Numeric settings carry no text id, so the label id is empty.
                backgroundConfigList.add(new SettingItem("numeric", setting.name(), "",result));
            } catch (ErrorCodeException ex) {
                Logger.logException(ex);
                Logger.logWarning("Error while reading numeric user settings.");
            }
        }
        for (DateUserSetting setting : DateUserSetting.values()) {
            try {
                Date tempdate = this.getDateSetting(setting, userIdId);
                // Dates are sent as strings in day.month.year form, using the JVM default time
                // zone. A missing date stays null.
                String result = tempdate!=null ? (new SimpleDateFormat("dd.MM.yyyy")).format(tempdate) : null;

                backgroundConfigList.add(new SettingItem("date", setting.name(), setting.getTextId(), result));
            } catch (ErrorCodeException ex) {
                Logger.logException(ex);
                Logger.logWarning("Error while reading date user settings.");
            }
        }
        return backgroundConfigList;
    }


    /**
     * Update the user settings for the given user Id by the settings transfered in List of NameCodeValueTOs. Settings whose change is not allowed by the user config are skipped.
     *
     * @param orgId the id of the organization of the user Id
     * @param userSettingUpdates the list of settings to be changed. Any settings not included are not affected.
     * @param userIdId the user whose settings are to be changed.
     * @throws ErrorCodeException in case of an unexpected setting type or an error while reading or storing the settings
     */
    public void updateUserSettings(@NotNull Long orgId, @NotNull List<NameCodeValueTO> userSettingUpdates, @NotNull Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "updateUserSettings: orgId must not be null");
        Objects.requireNonNull(userSettingUpdates, "updateUserSettings: userSettingUpdates must not be null");
        Objects.requireNonNull(userIdId, "updateUserSettings: userIdId must not be null");
        // Updates are applied one by one in list order. An exception stops the loop, and later
        // entries are not processed.
        for (NameCodeValueTO newSetting: userSettingUpdates) {
            // Checked per entry, so the organization config is fetched once per update.
            if (!isUpdateAllowed(orgId, newSetting)) continue;

            try {
                final UserSetting key = new UserSetting();
                key.setUserIdId(userIdId);
                key.setName(newSetting.getCode());

                final List<UserSetting> existing = userSettingDao.find(key);

                final UserSetting newSettingDTO = new UserSetting();
                // The type name selects the column, and a value of the wrong Java type falls
                // through to the error below. Only "boolean" is matched case-sensitively.
                if (newSetting.getName().equals("boolean") && newSetting.getValue() instanceof Boolean) {
                    newSettingDTO.setBooleanValue((Boolean) newSetting.getValue());
                    newSettingDTO.setDataTypeId(DataTypeDao.BOOLEAN_TYPE_ID.longValue());
                }
                else if (newSetting.getName().equalsIgnoreCase("numeric") && newSetting.getValue() instanceof Long) {
                    newSettingDTO.setNumericValue((Long) newSetting.getValue());
                    newSettingDTO.setDataTypeId(DataTypeDao.NUMERIC_TYPE_ID.longValue());
                }
                else if (newSetting.getName().equalsIgnoreCase("date")) {
                    // The type id is set before the value check, so a date entry is stored even
                    // when the value is not a Date.
                    newSettingDTO.setDataTypeId(DataTypeDao.DATE_TYPE_ID.longValue());
                    if (newSetting.getValue() instanceof Date) {
                        newSettingDTO.setDateValue((Date) newSetting.getValue());
                    }
                    else {
                        // overwrite existing date with null
                        newSettingDTO.setDateValue((Date)null);
                        newSettingDTO.setNullProperties(new String[]{"dateValue"});
                    }
                }
                else {
                    // Any other type name, or a boolean or numeric value of the wrong class,
                    // aborts the remaining updates.
                    throw new ErrorCodeException("Unexpected type " + newSetting.getName() + " when trying to update user setting " + newSetting.getCode());
                }

                // User id and name are set only on insert, because an update matches its row
                // through key.
                if (existing.isEmpty()) {
                    newSettingDTO.setUserIdId(userIdId);
                    newSettingDTO.setName(newSetting.getCode());
                    userSettingDao.insert(newSettingDTO);
                }
                else if (existing.size() == 1) {
                    userSettingDao.update(key, newSettingDTO);
                }
            }
            catch (DaoException e) {
                throw new ErrorCodeException("Error while storing user setting. Reason: " + e.getLocalizedMessage(), e);
            }
        }
    } //updateUserSettings


    /**
     * Checks if the change of the setting is allowed.
     *
     * @param orgId the id of the organization of the user Id
     * @param update NameCodeValueTO to transport type of setting, new setting value and setting type id.
     * @return true, if the change of the setting is allowed, else false.
     * @throws ErrorCodeException in case of the error while get the user configuration for the organization
     */

    private boolean isUpdateAllowed(@NotNull Long orgId, @NotNull NameCodeValueTO update) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "isUpdateAllowed: orgId must not be null");
        UserConfig config;
        try {
            config = userConfigService.getUserConfig(orgId);
        } catch (SQLException | StatusException e) {
            throw new ErrorCodeException("Error while getting UserConfig for orgId " + orgId, e);
        }

        // Absence dates and the delegate are gated by organization flags, and every other setting
        // is always allowed. Codes are matched case-insensitively.
        if (update.getCode().equalsIgnoreCase(UserSettingService.DateUserSetting.absence_from_date.name())
                    || update.getCode().equalsIgnoreCase(UserSettingService.DateUserSetting.absence_to_date.name())) {
            return config.getAlwAbsenceDate();
        }
        if (update.getCode().equalsIgnoreCase(UserSettingService.NumericUserSetting.delegate_contact.name())) {
            return config.getAlwAbsenceDelegate();
        }

        return true;
    }


    /**
     * Gets all absent users that have a delegate set and returns a Map of corresponding absentUserId and delegateUserId (longs).
     *
     * @param delegateUserIdId user id passed to the query
     * @return map of corresponding absentUserId and delegateUserId (longs)
     * @throws ErrorCodeException in case of an {@link DaoException}
     */
    @NotNull
    public Map<Long, Long> getAbsentUsersWithDelegates(@NotNull Long delegateUserIdId) throws ErrorCodeException {

        try {
            final List<UserSetting> list = userSettingDao.getAbsentUsersWithDelegates(delegateUserIdId);

            // Maps each absent user id to the delegate user id held in the numeric value. Rows
            // with a null id or value are dropped because Collectors.toMap rejects null values. A
            // user id appearing twice throws IllegalStateException.
            return list.stream()
                    .filter(userSetting -> userSetting.getUserIdId() !=null && userSetting.getNumericValue() !=null)
                    .collect(Collectors.toMap(UserSetting::getUserIdId, UserSetting::getNumericValue));

        }
        catch (DaoException e) {
            throw new ErrorCodeException("Error while trying to get all absent users with delegates", e);
        }
    }

    /**
     * Get a list of contacts from all contact directories of the current user
     *
     * @param orgId organization id
     * @param userId id of current user
     * @param languageCode language code
     * @return list of contacts from all contact directories of the current user
     * @throws ErrorCodeException in case of an {@link DaoException} or {@link StatusException}
     */
    @NotNull
    public List<NamedListTO> getContactRequestGroups(@NotNull Long orgId, @NotNull Long userId, @NotNull String languageCode) throws ErrorCodeException, StatusException {
        // groupingBy returns a map with no defined order, so the groups after the first come in no
        // fixed order. A null contact id throws NullPointerException.
        final Map<Long, List<ContactResultTO>> contactEntryMap =
                contactRequestRecordDao.getContactsForUser(orgId, userId).stream().collect(Collectors.groupingBy(ContactResultTO::getContactId));

        List<NamedListTO> backgroundServiceHeads = new ArrayList<>();
        // first entry with key 1 and a localized label
        String userListHead = messageService.getTextResources(orgId).getText("96000206", languageCode);
        // This head entry always comes first, with an empty group name and the fixed key 1.
        backgroundServiceHeads.add(new NamedListTO("", Collections.singletonList(new KeyLabelTO(1L, userListHead))));


        // one group per contact id, holding all entries that have an account id and a directory id
        contactEntryMap.forEach((key, value) -> {
            if (value.isEmpty()) return;
            // The group name is taken from the first entry of the contact.
            String contactEntry = value.get(0).getContactDirectoryName();
            // Only entries with both an account id and a directory id are listed, each keyed by
            // the entry's user id.
            List<KeyLabelTO> newContactList = value.stream().filter(entry -> (entry.getAccountId()!= null && entry.getDirectoryId()!= null)).map(entry -> new KeyLabelTO(entry.getUserId(), formatContactRequest(entry))).collect(Collectors.toList());
            // A contact with no such entry gets no group.
            if(!newContactList.isEmpty())
                backgroundServiceHeads.add(new NamedListTO(contactEntry, newContactList));
        });


        return backgroundServiceHeads;
    }

    /**
     * Formats a contact entry label as "account id - email - user name organization"
     *
     * @param contactDirEntryCollector {@link ContactResultTO} object with elements need for contact request
     * @return {@link String} formatted label
     */

    private final String formatContactRequest(@NotNull ContactResultTO contactDirEntryCollector){
        // Missing fields become empty strings, so the separators stay in place. Example: account
        // 7, no email, user name "u" and organization "o" give "7 -  - u o".
        return Objects.toString(contactDirEntryCollector.getAccountId(),"") + " - " +
                    Objects.toString(contactDirEntryCollector.getEmailAddress(), "") + " - " +
                    Objects.toString(contactDirEntryCollector.getUserName(), "") + ' ' +
                    Objects.toString(contactDirEntryCollector.getOrganization(), "");
    }

}//UserSettingService
