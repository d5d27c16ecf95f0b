package seltato;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.TimestampQuota;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * Service processing timestamp quota BOs.
 *
 */
public class TimestampQuotaService extends BusinessLogic<TimestampQuota> {

    /**
     * The helper services below are created with this service's context and session.
     */
    public TimestampQuotaService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected TimestampQuota newBo() {
        return new TimestampQuota();
    }


    /**
     * Check if the given user who requested a timestamp has any more valid quota and return the quota if this is the case.
     *
     * @param uid The user id of the requester.
     *
     * @param conn The database connection.
     *
     * @return The valid quota object if available, null otherwise.
     *
     * @throws StatusException If a technical error occurs while reading the quota from the database.
     */
    public TimestampQuota findValidQuota(Long uid, Connection conn) throws StatusException {

        // Any failure while building or running the query reaches the caller only as a
        // StatusException that names the user id. This includes runtime exceptions.
        List<TimestampQuota> quotaList;
        try {
            //Read the quota of the user filtered by validity and remaining volume, the one expiring first comes first.
            TimestampQuota bo = new TimestampQuota();
            bo.setUserIdId(uid);
            // The date compared against validUntil is taken anew on each call.
            bo.addCondition("validUntil", 7, new java.util.Date());
            bo.addCondition("remainingTimestamps", 6, Long.valueOf(0));
            bo.setOrderBy("validUntil ASC");

            quotaList = this.findByExample(bo, conn);
        }
        catch (Exception e) {
            throw new StatusException("Could not query the timestamp quotas of the authenticated timestamp user " + uid + " from the database: " + e.getMessage(), e);
        }

        // An empty result is not an error. It is logged as a warning and returned as null, so
        // callers must handle null.
        if (quotaList.size() < 1) {
            Logger.logWarning("The authenticated timestamp user " + uid + " does not have any valid quota.");
            return null;
        }

        // Several valid quotas may exist. Only the first in validUntil order is returned.
        return quotaList.get(0);
    }


    /**
     * Send an e-mail message warning the owner of the given timestamp quota that the quota expires.
     *
     * @param quota The timestamp quota to the expiring of which this method should react.
     *
     * @param quotaEmailDays Passed on when creating the warning e-mail message.
     *
     * @param conn The database connection.
     *
     * @throws StatusException If a technical failure occurs when reading the user or another database record or when creating or sending the
     * warning e-mail message.
     */
    public void warnExpiringQuota(TimestampQuota quota, java.lang.Long quotaEmailDays, Connection conn) throws StatusException {

        // Every lookup below must succeed and yield exactly one record. Otherwise the method
        // throws and no mail is sent.
        UserIdService2 userIdSrv = new UserIdService2(context, this.session);
        PersonDao2 personDao = new PersonDao2(context, this.session);
        SecSignIdBL secSignIdBL = new SecSignIdBL(context, this.session);

        //Retrieve some information for the reminder e-mail.

        int daysToExpiry = (int)((quota.getValidUntil().getTime() - System.currentTimeMillis()) / 24 / 60 / 60 / 1000);
        DateFormat formatter = null;
        String language = null;


        //Read the user who owns the timestamp quota.
        Long uid = quota.getUserIdId();

        UserId uIdExample = new UserId();
        uIdExample.setId(uid);

        List<UserId> uIdList;
        try {
            uIdList = userIdSrv.findByExample(uIdExample, conn);
        }
        catch(Exception e) {
            throw new StatusException("Could not read the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() + ": " + e.getMessage(), e);
        }

        int nbrOfUserIds = uIdList.size();
        // Zero matches and duplicates both abort the warning, so it never goes to an arbitrary
        // match.
        if (nbrOfUserIds != 1) {
            throw new StatusException("Found " + nbrOfUserIds + " UserIds " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() +
                "Hence, cannot warn the user about the expiring timestamp quota.");
        }

        UserId uId = uIdList.get(0);

        //Read the person record.
        Person examplePerson_1 = new Person();
        // The Person is reached through the UserId's personId, not through the quota.
        examplePerson_1.setId(uId.getPersonId());

        List<Person> personList;
        try {
            personList = personDao.findByExample(examplePerson_1, conn);
        }
        catch(Exception e) {
            throw new StatusException("Could not read the Person of the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() + ": " + e.getMessage(), e);
        }

        int personsFound = personList.size();
        if (personsFound != 1) {
            throw new StatusException("Found " + personsFound + " Persons of the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() +
                " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
        }

        Person person = personList.get(0);


        //Check the e-mail address of the user.
        String emailAddr = person.getEmail();
        // The mail below is addressed via the SecSignID. This check only stops the warning when
        // the person has no address at all.
        if (null == emailAddr) {
            throw new StatusException("No e-mail address found of the Person of the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() +
                ". Hence, cannot warn the user about the expiring timestamp quota.");
        }

        //Read the SecSignID of the user.
        SecSignID secSignId_1 = new SecSignID();
        secSignId_1.setUserIdId(uid);
        List<SecSignID> secSignIdList;
        try{
            secSignIdList = secSignIdBL.findByExample(secSignId_1, conn);
        }
        catch(Exception e) {
            throw new StatusException("Could not read the SecSignID of the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() + ": " + e.getMessage(), e);
        }

        //Check the username.
        int nbrOfSecSignIds = secSignIdList.size();
        // The single SecSignID supplies both the user name shown in the mail and the recipient.
        if (nbrOfSecSignIds != 1) {
            throw new StatusException("Found " + nbrOfSecSignIds + " SecSignIDs of the UserId + " + uid + " who has a timestamp quota expiring on " + quota.getValidUntil() +
                " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
        }

        String username = secSignIdList.get(0).getUserName();

        //Find the user specific language.
        IdProfileDao profileDao = new IdProfileDao(context, this.session);
        List<IdProfile> idProfileList;
        try {
            IdProfile templateId = new IdProfile();
            templateId.setUserIdId(uId.getId());
            idProfileList = profileDao.findByExample(templateId, conn);
        }
        catch(Exception e) {
            throw new StatusException("Could not look up the ID profile of the userIdId " + uId.getId() + " of the from the database to remind about the expiring timestamp quota.", e);
        }

        int nbrOfIdProfiles = idProfileList.size();
        // Unlike the other lookups, a missing or duplicate profile is not fatal. It only costs the
        // user language and is logged.
        if (1 != nbrOfIdProfiles) {
            Logger.logWarning("There are " + nbrOfIdProfiles + " ID profiles instead of 1 for the userIdId " + uId.getId() +
                " in the database. Hence, cannot read a user specific language for the reminder about an expiring timestamp quota.");
        }
        else {
            language = idProfileList.get(0).getLanguage();
        }

        // This also covers a profile that exists but has no language set. The configured default
        // locale then decides.
        if (null == language) {
            language = AppContext.getConfig().getDefaultLocale().getLanguage();
        }

        // Uses FULL style for both date and time, localized to the chosen language. For example,
        // the tag "de" yields German weekday and month names.
        formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
            Locale.forLanguageTag(language));


        //Create the content of the warning e-mail message.
        Map<String,String> mailContent = new HashMap<String,String>();
        mailContent.put("USER_NAME", username);
        // This is whole days until validUntil, counted from when the method started and truncated
        // toward zero. For example, 36 hours ahead gives 1, 23 hours gives 0, 12 hours past gives
        // 0, and 36 hours past gives -1.
        mailContent.put("DAYS_TO_EXPIRY", Integer.toString(daysToExpiry));
        mailContent.put("VALID_NOT_AFTER", formatter.format(quota.getValidUntil()));
        // Precondition: the quota's remainingQuota must not be null.
        mailContent.put("REMAINING_QUOTA", quota.getRemainingQuota().toString());


        //Send a warning e-mail.
        try {
            // The language chosen above for the date format also selects the mail pattern.
            // quotaEmailDays is passed through unchanged.
            EmailPatterns.createPatternWithText(50, language, quotaEmailDays).addSecSignIdRecipient(secSignIdList.get(0)).withPlaceholders(mailContent).send(conn);
        }
        catch(Exception e) {
            throw new StatusException("Could not send an e-mail to remind about an expiring timestamp quota: " + e.getMessage(), e);
        }
    }

}
