package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfDomain;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.mobile.bo.SecSignID;

/**
 * REST resource for certificate profiles. Every handler branches on isRedirectEnabled(). When it
 * is true, the first path parameter selects a list variant, a profile to update, or IDs to delete.
 * Otherwise GET lists all profiles, POST creates one and PUT is rejected. Each operation checks
 * its own permission before touching the database.
 */
public class CertProfileResource extends SmartcardRequestHandler {

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        if (isRedirectEnabled()) {
            // These two filter flags only affect the list variants; the details branch ignores
            // them.
            final boolean forSoftkey = hasAnyParam("MustBeAllowedForSoftkey");
            final boolean forSmartcard = hasAnyParam("MustBeAllowedForSmartcard");

            // Keywords are matched case-insensitively. Any other first parameter is parsed as a
            // profile ID, and that profile's details are returned.
            if (getParam(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {
                resultMap = getProfileList(false, true, forSoftkey, forSmartcard, appContext, connection);
            } else if (getParam(0).equalsIgnoreCase("ActiveOnly")) {
                resultMap = getProfileList(true, false, forSoftkey, forSmartcard, appContext, connection);
            } else {
                resultMap = getProfileDetails(getParamLong(0), false, appContext, connection);
            }
        } else {
            // Without a redirect the unfiltered list is returned, which still needs the
            // getCertProfileList permission.
            resultMap = getProfileList(false, false, false, false, appContext, connection);
        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        if (isRedirectEnabled()) {
            // "expiryWarn" and "allowedDnsDomains" leave resultMap unchanged. Any other value,
            // including a missing one, goes to updateProfile.
            final String action = getParameter("update");
            // The first path parameter is parsed as the profile ID for all three kinds of update.
            final Long certProfileId = getParamLong(0);

            if ("expiryWarn".equals(action)) {
                updateExpiryWarnings(certProfileId, appContext, connection);
            } else if ("allowedDnsDomains".equals(action)) {
                updateAllowedDnsDomains(certProfileId, appContext, connection);
            } else {
                resultMap = updateProfile(certProfileId, appContext, connection);
            }
        } else {
            resultMap = createProfile(appContext, connection);
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        if (isRedirectEnabled()) {
            // PUT is the deletion request here. It takes an array of profile IDs from the first
            // parameter.
            deleteProfiles(getParamLongArray(0), appContext, connection);
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Updates an existing certificate profile, updates its status or copies it to a new certificate profile.
     * If a read-only certificate profile shall be updated, an error code is returned.
     *
     * @param certProfileId the ID of the certificate profile to be updated
     * @param appContext    the current application context
     * @param connection    the database connection to be used
     * @return the details of the updated certificate profile, or the copied certificate profile
     */
    private final Map<String, Object> updateProfile(Long certProfileId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {

        if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", appContext, connection)) {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to update a certificate profile.", 403);
        }
        try {
            final CertProfileQuery certProfQueryObj = new CertProfileQuery(appContext, getAuthContext());

            /* Where clause selecting the certificate profile by its ID. */
            final CertProfile whereClause = new CertProfile();
            // Making readOnly FALSE part of the match means a read-only profile matches zero rows.
            // The row-count checks below turn that into a 500 error.
            whereClause.setId(certProfileId);
            /* Only certificate profiles that are not read-only match. */
            whereClause.setReadOnly(Boolean.FALSE);

            final String update = getParameter("update");
            final String copyToProfileName = getParameter("copytoprofilename");

            // A copy request takes precedence over the "update" parameter. The template is read by
            // ID alone, so read-only and inactive profiles can serve as templates; only the copy
            // is forced active and writable.
            if (null != copyToProfileName) {
                Log.logInfo("Copying certificate profile " + certProfileId + " to '" + copyToProfileName + "'.");

                /* The ID of the copy of the template certificate profile. */
                final Long newId;

                /* The list of OIDs for extended key usage extensions. */
                List<CrtProfExtKeyUsg> certProfExtKeyUsgObjListCopy;

                // The loaded object itself becomes the insert payload. Clearing its ID lets
                // insertBo assign a new one, which is read back from the same object after the
                // insert.
                final CertProfile certProfileInDb = certProfQueryObj.findById(certProfileId, connection);

                /* Prepare the insertion of the copied certificate profile. */

                certProfileInDb.setId(null);
                // The copy is owned by the session's organisation, whatever organisation the
                // template belongs to.
                certProfileInDb.setOrgId(getSessionOrgId());
                /* A copy is always active. */
                certProfileInDb.setActive(Boolean.TRUE);
                /* A copy is always not read-only. */
                certProfileInDb.setReadOnly(Boolean.FALSE);
                /* Set the profile name. */
                certProfileInDb.setProfileName(copyToProfileName);

                final CrtProfExtKeyUsgDao crtProfExtKeyUsgDaoObj = new CrtProfExtKeyUsgDao(appContext, getAuthContext());

                /* Insert the certificate profile. */
                try {
                    certProfQueryObj.insertBo(certProfileInDb, connection);
                    newId = certProfileInDb.getId();

                    /* Read a list of CrtProfExtKeyUsg objects for the template certificate profile. */
                    final CrtProfExtKeyUsg certProfExtKeyUsgObjForWhere = new CrtProfExtKeyUsg();
                    certProfExtKeyUsgObjForWhere.setCertProfileId(certProfileId);
                    // The template's EKU rows are read after the copy has been inserted. The same
                    // objects are then re-pointed to the new ID, inserted, and also returned in
                    // the result map.
                    certProfExtKeyUsgObjListCopy = crtProfExtKeyUsgDaoObj.findByExample(certProfExtKeyUsgObjForWhere, connection);

                    /* If there is something to copy. */
                    if (!certProfExtKeyUsgObjListCopy.isEmpty()) {
                        /* Assign the ID of the copied certificate profile. */
                        for (CrtProfExtKeyUsg crtProfExtKeyUsgObj : certProfExtKeyUsgObjListCopy) {
                            crtProfExtKeyUsgObj.setCertProfileId(newId);
                        }

                        crtProfExtKeyUsgDaoObj.insertBoList(certProfExtKeyUsgObjListCopy, connection);
                    }

                } catch (Exception e) {
                    // Any failure during copying, database errors included, is reported as 400.
                    throw new ErrorCodeException("Certificate profile " + certProfileId + " could not be copied to '" + copyToProfileName + "': " + e.getMessage(), 400, e);
                }

                // The result is built from the inserted objects rather than reloaded. It therefore
                // holds no PIN letter details, expiry warnings or DNS domains, and those rows of
                // the template are not copied at all.
                return certProfileToMap(certProfileInDb, certProfExtKeyUsgObjListCopy);
            } else {
                /* Update existing certificate profile. */
                if ("status".equalsIgnoreCase(update)) {
                    Log.logInfo("Updating the status of certificate profile with ID " + certProfileId + ".");

                    // Only the exact string "1" enables the profile. "0", "true" and every other
                    // value disable it.
                    final boolean isEnabled = getParameter("status").equals("1");
                    final CertProfile certProfileInDb = certProfQueryObj.findById(certProfileId, connection);
                    // A null active flag counts as disabled.
                    final boolean isEnabledCurrently = Boolean.TRUE.equals(certProfileInDb.getActive());

                    // Nothing is written when the profile is already in the requested state, so in
                    // that case no row-count check takes place.
                    if (isEnabled != isEnabledCurrently) {
                        final CertProfile updateObj = new CertProfile();
                        updateObj.setActive(isEnabled);

                        final long affectedRowCount = certProfQueryObj.replaceBo(updateObj, whereClause, connection);

                        if (1 != affectedRowCount) {
                            throw new ErrorCodeException("The database update of the status of certificate profile " + certProfileId + " has changed " + affectedRowCount + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
                        }
                    }
                } else {
                    Log.logInfo("Updating the certificate profile with ID " + certProfileId + ".");

                    final List<String> nullAttributes = new LinkedList<>();
                    final List<CrtProfExtKeyUsg> crtProfExtKeyUsgObjList = new ArrayList<>(5);

                    /* The new values of the given certificate profile. */
                    final CertProfile updateObj = certProfileFromRequest(true, nullAttributes, crtProfExtKeyUsgObjList);
                    // The list is attached only when it has entries.
                    if (!nullAttributes.isEmpty()) {
                        updateObj.setNullAttributes(nullAttributes.toArray(new String[0]));
                    }
                    // The profile row is updated before its EKU rows are replaced. A read-only
                    // profile therefore fails here, and its EKU rows are left as they were.
                    final long affectedRowCount = certProfQueryObj.replaceBo(updateObj, whereClause, connection);
                    if (1 != affectedRowCount) {
                        throw new ErrorCodeException("The database update of certificate profile " + certProfileId + " has changed " + affectedRowCount + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
                    }
                    final CrtProfExtKeyUsgDao crtProfExtKeyUsgDaoObj = new CrtProfExtKeyUsgDao(appContext, getAuthContext());

                    /* Delete existing CrtProfExtKeyUsg objects. */
                    final CrtProfExtKeyUsg certProfExtKeyUsgObjForWhere = new CrtProfExtKeyUsg();
                    certProfExtKeyUsgObjForWhere.setCertProfileId(certProfileId);
                    // The example carries only the profile ID, so all EKU rows of the profile are
                    // removed. If no eku_ flag was submitted, the profile keeps none.
                    crtProfExtKeyUsgDaoObj.deleteBo(certProfExtKeyUsgObjForWhere, connection);

                    /* Do we have any list of OIDs to be added? */
                    if (!crtProfExtKeyUsgObjList.isEmpty()) {
                        /* Assign the certificate profile ID to all extended key usage OIDs and insert them into the database. */
                        for (final CrtProfExtKeyUsg crtProfExtKeyUsgObj : crtProfExtKeyUsgObjList) {
                            crtProfExtKeyUsgObj.setCertProfileId(certProfileId);
                        }
                        crtProfExtKeyUsgDaoObj.insertBoList(crtProfExtKeyUsgObjList, connection);
                    }
                }
            }
        } catch (BoException e) {
            throw new ErrorCodeException("A certificate profile shall be updated but a database error occured: " + e.getMessage(), 500, e);
        }

        // The reply is reloaded through getProfileDetails, which repeats its own permission and
        // parameter-count checks. If one of them fails, the update above has already been written.
        return getProfileDetails(certProfileId, false, appContext, connection);
    }

    /**
     * Updates the table CrtProfExpiryWrn by comparing the list of existing database objects with the list of submitted warning times.
     * A deletion must remove exactly one (1) table row.
     *
     * @param certProfileId the ID of the affected certificate profile
     * @param appContext    the current application context
     * @param connection    the database connection to be used
     * @see ExpiryWarningLoader
     */
    private final void updateExpiryWarnings(Long certProfileId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException {

        if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", appContext, connection)) {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to update the expiration warning times of a certificate profile.", 403);
        }

        /*
         * Set of all data rows to be in the CrtProfExpirWrn table.
         * The implementation of <code>equals()</code> is used to check whether or not a given warning times shall be inserted or deleted.
         */
        final Set<CrtProfExpiryWrn> supposedDataRows = new HashSet<>();

        /* Definition of the loop over all submitted warning times. */
        int i = 0;
        String daysBeforeExpiry;

        // Indexed parameters are read from 0 upwards, and the loop stops at the first missing
        // index. With daysBeforeExpiry0, daysBeforeExpiry1 and daysBeforeExpiry3, only 0 and 1 are
        // used. Submitting none yields an empty set, so every existing warning row of the profile
        // becomes a deletion.
        while ((daysBeforeExpiry = getParameter("daysBeforeExpiry" + i)) != null) {
            /* Setup a temporary database row object from each submitted warning time. */
            final CrtProfExpiryWrn crtProfExpiryWrnObj = new CrtProfExpiryWrn();
            /* The REST resource expects the warn times as days and the database uses minutes. */
            crtProfExpiryWrnObj.setWarnTimeMinutes(Long.parseLong(daysBeforeExpiry) * 24 * 60);
            crtProfExpiryWrnObj.setWarnRegistAuth(Boolean.valueOf(getParameter("warnRegistAuth" + i)));
            crtProfExpiryWrnObj.setWarnCertHolder(Boolean.valueOf(getParameter("warnCertHolder" + i)));
            /* Assign the certificate profile ID. */
            crtProfExpiryWrnObj.setCertProfileId(certProfileId);

            /* Duplicates are ignored by the set. */
            supposedDataRows.add(crtProfExpiryWrnObj);

            i++;
        }

        /* CrtProfExpiryWrn objects that are in the database already and who are unknown by the REST service. */
        final Set<CrtProfExpiryWrn> rowSetToBeDeleted;
        /* CrtProfExpiryWrn objects who are unknown by the database and who have been supplied with the REST request. */
        final Set<CrtProfExpiryWrn> rowSetToBeAdded;

        final ExpiryWarningLoader crtProfExpiryWrnDaoObj = new ExpiryWarningLoader(appContext, getAuthContext());

        /* Set up a database object for an example-based SELECT query on CrtProfExpiryWrn. */
        final CrtProfExpiryWrn crtProfExpiryWrnObj = new CrtProfExpiryWrn();
        crtProfExpiryWrnObj.setCertProfileId(certProfileId);

        final List<CrtProfExpiryWrn> crtProfExpiryWrnList;

        /* Get the data rows only for the given certificate profile. */
        crtProfExpiryWrnList = crtProfExpiryWrnDaoObj.findByExample(crtProfExpiryWrnObj, connection);

        /* Set of the data rows that are already in the database. */
        final Set<CrtProfExpiryWrn> existingDataRows = new HashSet<>(crtProfExpiryWrnList);

        /* Initialize the deletion set with all existing data rows and remove the supposed data rows. */
        rowSetToBeDeleted = new HashSet<>(existingDataRows);
        // Only rows that differ by equals() are touched. A row present both in the request and in
        // the database is neither deleted nor re-inserted.
        rowSetToBeDeleted.removeAll(supposedDataRows);

        /* Initialize the list of rows to be added and remove the existing rows. */
        rowSetToBeAdded = new HashSet<>(supposedDataRows);
        rowSetToBeAdded.removeAll(existingDataRows);

        /* Prepare a variable for the outcome of the deletion statements. */
        long affectedRowCount;

        /* If there is something to be deleted. */
        if (!rowSetToBeDeleted.isEmpty()) {
            /* Process every CrtProfExpiryWrn object in the set of rows to be deleted. */
            for (CrtProfExpiryWrn crtProfExpiryWrnRow : rowSetToBeDeleted) {
                try {
                    // The row object itself is the delete example. When a later deletion fails,
                    // the earlier ones of this loop have already been sent over the same
                    // connection.
                    affectedRowCount = crtProfExpiryWrnDaoObj.deleteBoCount(crtProfExpiryWrnRow, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not delete the CrtProfExpiryWrn with user certificate profile ID " + certProfileId + " and warn time '" + crtProfExpiryWrnRow.getWarnTime() + " before certificate expiration: " + e.getMessage(), 500, e);
                }

                /* If we not have deleted exactly one row, then something went wrong. */
                if (1 != affectedRowCount) {
                    throw new ErrorCodeException("The deletion of the CrtProfExpiryWrn with certificate profile ID " + certProfileId + " and warn time '" + crtProfExpiryWrnRow.getWarnTime() + " before certificate expiration has removed " + affectedRowCount + " database rows instead of 1.", 500);
                }
            }
        }

        /* If there is something to be added. */
        if (!rowSetToBeAdded.isEmpty()) {
            /* Process every CrtProfExpiryWrn object in the set of rows to be added. */
            for (CrtProfExpiryWrn crtProfExpiryWrnRow : rowSetToBeAdded) {
                try {
                    crtProfExpiryWrnDaoObj.insertBo(crtProfExpiryWrnRow, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not insert the CrtProfExpiryWrn with certificate profile ID " + certProfileId + " and warn time '" + crtProfExpiryWrnRow.getWarnTime() + " before certificate expiration: " + e.getMessage(), 500, e);
                }
            }
        }
    }

    /**
     * Updates the table CertProfDomain by comparing the list of existing database objects with the list of submitted DNS names.
     * A deletion must remove exactly one (1) table row.
     *
     * @param certProfileId the ID of the affected certificate profile
     * @param appContext    the current application context
     * @param connection    the database connection to be used
     * @see CertProfDomainDao
     */
    private final void updateAllowedDnsDomains(Long certProfileId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException {

        if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", appContext, connection)) {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to update the allowed DNS domain names of a certificate profile.", 403);
        }

        /* Set of all data rows to be in the CertProfDomain table. */
        final Set<CertProfDomain> supposedDataRows = new HashSet<>();

        /* Definition of the loop over all submitted DNS domain names. */
        int i = 0;
        String allowedDnsDomainName;

        // Same indexing rule as for the warnings: the first gap ends the list. No
        // allowedDnsDomain0 parameter at all means every stored domain of the profile is deleted.
        while ((allowedDnsDomainName = getParameter("allowedDnsDomain" + i)) != null) {
            /* Setup a temporary database row object from each submitted DNS domain name. */
            final CertProfDomain certProfDomainObj = new CertProfDomain();
            certProfDomainObj.setDomainName(allowedDnsDomainName);
            /* Assign the certificate profile ID. */
            certProfDomainObj.setCertProfileId(certProfileId);

            /* Duplicates are ignored by the set. */
            supposedDataRows.add(certProfDomainObj);

            i++;
        }

        /* CertProfDomain objects that are in the database already and who are unknown by the REST service. */
        final Set<CertProfDomain> rowSetToBeDeleted;
        /* CertProfDomain objects who are unknown by the database and who have been supplied with the REST request. */
        final Set<CertProfDomain> rowSetToBeAdded;

        final CertProfDomainDao certProfDomainDaoObj = new CertProfDomainDao(appContext, getAuthContext());

        /* Set up a database object for an example-based SELECT query on CertProfDomain. */
        final CertProfDomain certProfDomainObjForWhere = new CertProfDomain();
        /* Get the data rows only for the given certificate profile. */
        certProfDomainObjForWhere.setCertProfileId(certProfileId);

        final List<CertProfDomain> certProfDomainList;

        certProfDomainList = certProfDomainDaoObj.findByExample(certProfDomainObjForWhere, connection);

        /* Set of the data rows that are already in the database. */
        final Set<CertProfDomain> existingDataRows = new HashSet<>(certProfDomainList);

        /* Copy the HashSet with all existing data rows and remove all supposed data rows. */
        rowSetToBeDeleted = new HashSet<>(existingDataRows);
        rowSetToBeDeleted.removeAll(supposedDataRows);

        /* Copy the HashSet with all supposed data rows and remove all existing data rows. */
        rowSetToBeAdded = new HashSet<>(supposedDataRows);
        rowSetToBeAdded.removeAll(existingDataRows);

        /* Prepare a variable for the outcome of the deletion statements. */
        long affectedRowCount;

        /* If there is something to be deleted. */
        if (!rowSetToBeDeleted.isEmpty()) {
            /* Process every CertProfDomain object in the set of rows to be deleted. */
            for (CertProfDomain certProfDomainRow : rowSetToBeDeleted) {
                try {
                    // A count of 0 or of more than 1, for example when several rows match the
                    // example, ends the request with 500. Any deletions done before that point
                    // remain issued on this connection.
                    affectedRowCount = certProfDomainDaoObj.deleteBoCount(certProfDomainRow, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not delete the CertProfDomain with certificate profile ID " + certProfileId + " and DNS domain '" + certProfDomainRow.getDomainName() + ": " + e.getMessage(), 500, e);
                }

                /* If we not have deleted exactly one row, then something went wrong. */
                if (1 != affectedRowCount) {
                    throw new ErrorCodeException("The deletion of the CertProfDomain with certificate profile ID " + certProfileId + " and DNS domain '" + certProfDomainRow.getDomainName() + " has removed " + affectedRowCount + " database rows instead of 1.", 500);
                }
            }
        }

        /* If there is something to be added. */
        if (!rowSetToBeAdded.isEmpty()) {
            /* Process every CertProfDomain object in the set of rows to be added. */
            for (CertProfDomain certProfDomainRow : rowSetToBeAdded) {
                try {
                    certProfDomainDaoObj.insertBo(certProfDomainRow, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not insert the CertProfDomain with user certificate profile ID " + certProfileId + " and DNS domain '" + certProfDomainRow.getDomainName() + ": " + e.getMessage(), 500, e);
                }
            }
        }
    }

    /**
     * Creates a new certificate profile.
     *
     * @param appContext the current application context
     * @param connection the database connection to be used
     * @return the new certificate profile as map
     */
    private final Map<String, Object> createProfile(AppContext appContext, Connection connection) throws ErrorCodeException {

        if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.createCertProfile", appContext, connection)) {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to create a certificate profile.", 403);
        }

        final List<String> nullAttributes = new LinkedList<>();
        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgObjList = new ArrayList<>(5);

        final CertProfile createObj = certProfileFromRequest(false, nullAttributes, crtProfExtKeyUsgObjList);
        Log.logInfo("Creating the certificate profile '" + createObj.getProfileName() + "'.");

        final CertProfileQuery certProfQueryObj = new CertProfileQuery(appContext, getAuthContext());
        final CrtProfExtKeyUsgDao crtProfExtKeyUsgDaoObj = new CrtProfExtKeyUsgDao(appContext, getAuthContext());

        try {
            /* Insert the certificate profile into the database. */

            certProfQueryObj.insertBo(createObj, connection);
            // Relies on insertBo writing the generated ID back into createObj.
            final Long newId = createObj.getId();

            /* Do we have any list of OIDs to be added? */
            if (!crtProfExtKeyUsgObjList.isEmpty()) {
                /* Assign the certificate profile ID to all extended key usage OIDs and insert them into the database. */
                for (final CrtProfExtKeyUsg crtProfExtKeyUsgObj : crtProfExtKeyUsgObjList) {
                    crtProfExtKeyUsgObj.setCertProfileId(newId);
                }
                crtProfExtKeyUsgDaoObj.insertBoList(crtProfExtKeyUsgObjList, connection);
            }
        } catch (Exception e) {
            // Any failure during creation, database errors included, is reported as 400.
            throw new ErrorCodeException("Certificate profile could not be created: " + e.getMessage(), 400, e);
        }

        // Built from the inserted objects without reloading, so the reply carries no PIN letter
        // details, expiry warnings or DNS domains.
        return certProfileToMap(createObj, crtProfExtKeyUsgObjList);
    }

    private final void deleteProfiles(final Long[] profileIdToDelete, AppContext appContext, Connection connection) throws ErrorCodeException {

        if ( ! serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", appContext, connection) )
        {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete a certificate profile.",
                    403);
        }
        // The permission check runs first, so an unpermitted caller gets 403 even without IDs. A
        // null array is a no-op.
        if (profileIdToDelete == null) {
            return;
        }
        final CertProfileQuery certProfQueryObj = new CertProfileQuery(appContext, getAuthContext());
        final CrtProfExtKeyUsgDao crtProfExtKeyUsgDaoObj = new CrtProfExtKeyUsgDao(appContext, getAuthContext());
        /* Process each selected certificate profile. */
        for (final Long certProfileId : profileIdToDelete) {
            Log.logInfo("Deleting certificate profile " + certProfileId + ".");
            /* Result from the DELETE statement for the CertProfile table. */
            long affectedRowCount;
            final CertProfile deleteTemplate = new CertProfile();
            deleteTemplate.setId(certProfileId);
            /* Only certificate profiles that are not read-only match. */
            deleteTemplate.setReadOnly(Boolean.FALSE);
            /* Remove the list of extended key usages which reference the certificate profile that we want to delete. */
            final CrtProfExtKeyUsg crtProfExtKeyUsgObjForWhere = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObjForWhere.setCertProfileId(certProfileId);
            try {
                // EKU rows reference the profile and are removed before it. Any exception stops
                // the loop, and profiles deleted in earlier iterations stay deleted on this
                // connection.
                crtProfExtKeyUsgDaoObj.deleteBo(crtProfExtKeyUsgObjForWhere, connection);
                // A read-only or unknown ID matches zero rows here and ends the loop with 500.
                affectedRowCount = certProfQueryObj.deleteBoCount(deleteTemplate, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("Certificate profile " + certProfileId + " cannot be deleted: " + e.getMessage(), 500, e);
            }

            /* If we not have deleted exactly one row, then something went wrong. */
            if (1 != affectedRowCount) {
                /* Tell the user that the task is partially completed or not completed at all. */
                throw new ErrorCodeException("The deletion of certificate profile " + certProfileId + " has removed " + affectedRowCount + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
            }
        }
    }

    /**
     * Loads the certificate profile together with Extended Key Usage, managed PIN letter, expiration warning times and allowed DNS domains.
     *
     * @param certProfileId     the ID of the certificate profile to be loaded
     * @param smartcardRenewal  indicates that a smartcard renewal ticket has been presented and thus the details are loaded for the re-generation of a smartcard
     * @param appContext        the application context to be used
     * @param connection        the database connection to be used
     * @return the details of the certificate profile
     */
    protected Map<String, Object> getProfileDetails(Long certProfileId, boolean smartcardRenewal, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {

        boolean userIsAssignedToProfileOnly = false;

        // A renewal ticket skips every permission check and also the assigned-only restriction.
        if (smartcardRenewal) {
            Log.logTrace("The current session user has presented a valid smartcard renewal ticket and is therefore allowed to request details about the certificate profile with ID " + certProfileId + " belonging to his own smartcard.");
        } else if (serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", appContext, connection)) {
            /* Nothing to be done here. The user is totally allowed. */
        } else if (serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", appContext, connection)) {
            Log.logTrace("User '" + serverSession.getUserName() + "' is only allowed to get the details of certificate profiles assigned to him.");
            // Limits the query to profiles assigned to the current user. An unassigned ID then
            // yields zero rows and a 404 rather than a 403.
            userIsAssignedToProfileOnly = true;
        } else {
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get the details of a certificate profile.", 403);
        }

        // Only a single path parameter, the profile ID, is accepted.
        if (getParamCount() > 1) {
            throw wrongParameterCountError();
        }

        final CertProfileQuery certProfQueryObj = new CertProfileQuery(appContext, getAuthContext());
        final List<CertProfile> certProfileList;

        try {
            certProfileList = certProfQueryObj.listCertProfiles(certProfileId, serverSession.getSecSignIdBo().getUserIdId(), getSessionOrgId(), false, userIsAssignedToProfileOnly, false, false, connection);
        } catch (Exception e) {
            // Any query failure is reported as 404, not 500.
            throw new ErrorCodeException("CertProfile with ID " + certProfileId + " could not be retrieved from the database: " + e.getMessage(), 404, e);
        }

        var certProfileListSize = certProfileList.size();
        // Both no match and more than one match end in 404.
        if (certProfileListSize < 1) {
            throw new ErrorCodeException("CertProfile with ID " + certProfileId + " could not be found.", 404);
        } else if (certProfileListSize > 1) {
            throw new ErrorCodeException("CertProfile with ID " + certProfileId + " found " + certProfileListSize + " times in the database.", 404);
        }

        /* The single certificate profile found. */
        final CertProfile certProfObj = certProfileList.get(0);

        /* Load the extended key usage OIDs of the certificate profile. */

        final CrtProfExtKeyUsgDao crtProfExtKeyUsgDaoObj = new CrtProfExtKeyUsgDao(appContext, getAuthContext());

        final CrtProfExtKeyUsg crtProfExtKeyUsgObjForWhere = new CrtProfExtKeyUsg();
        crtProfExtKeyUsgObjForWhere.setCertProfileId(certProfileId);

        /* Execute the SELECT statement for the list of OIDs. */

        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList;

        try {
            crtProfExtKeyUsgList = crtProfExtKeyUsgDaoObj.findByExample(crtProfExtKeyUsgObjForWhere, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Extended key usage OIDs for the CertProfile with ID " + certProfileId + " could not be found", 404, e);
        }

        /* Create a Map from the retrieved CertProfile object. */
        final Map<String, Object> certProfileMap = certProfileToMap(certProfObj, crtProfExtKeyUsgList);

        /* If a managed PIN letter is assigned... */
        RegAuthPinLetter pinLetter=null;
        if (null != certProfObj.getRegAuthPinLetterId()) {
            /* ...load it explicitly from the database using its ID. */
            final RegAuthPinLetterService pinLetterService = new RegAuthPinLetterService(appContext, getAuthContext());
            pinLetter = pinLetterService.getPinLetter(certProfObj.getRegAuthPinLetterId(), certProfObj.getRegAuthId(), connection);
        }

        // Called with null as well when no PIN letter is assigned. The keys it returns are merged
        // over those already in certProfileMap.
        certProfileMap.putAll(regAuthPinLetterToMap(pinLetter));

        /* Load the expiration warning times of the certificate profile. */
        final ExpiryWarningLoader crtProfExpiryWrnDaoObj = new ExpiryWarningLoader(appContext, getAuthContext());
        /* Setup the WHERE clause where the certificate profile ID must match. */
        final CrtProfExpiryWrn crtProfExpiryWrnObjForWhere = new CrtProfExpiryWrn();
        crtProfExpiryWrnObjForWhere.setCertProfileId(certProfileId);

        /* Prepare a variable for the result of the SELECT query. */
        List<CrtProfExpiryWrn> crtProfExpiryWrnList;

        try {
            /* Execute the SELECT statement for the warning times. */
            crtProfExpiryWrnList = crtProfExpiryWrnDaoObj.findByExample(crtProfExpiryWrnObjForWhere, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Expiration warning times for the CertProfile with ID " + certProfileId + " could not be found", 404, e);
        }

        /* If there is at least one entry in the table and thus the result set is not empty. */
        if (!crtProfExpiryWrnList.isEmpty()) {
            /* JSON object with the next subordinate warning time map. */
            Map<String, Object> crtProfExpiryWrnMap;
            /* The overall warning times map to be added to the certificate profile map. */
            final Map<String, Object> expiryWarnTimeMap = new HashMap<>();

            /* Initialize the index counter that shall be used to insert each of the found warning times into the overall warning times map. */
            int i = 0;
            /* Process each entry of the found warning times individually. */
            for (final CrtProfExpiryWrn crtProfExpiryWrnObj : crtProfExpiryWrnList) {
                /* Create a JSON object for each warning time. */
                crtProfExpiryWrnMap = expiryWarnToMap(crtProfExpiryWrnObj);

                /* Add the new warning time object to the overall warning times map. */
                expiryWarnTimeMap.put(Integer.toString(i), crtProfExpiryWrnMap);

                i++;
            }

            /* Add the warning times to the overall certificate profile map. */
            certProfileMap.put("expirywarntimes", expiryWarnTimeMap);
        } else {
            // No rows gives null, not an empty map. renderDetailsDialog hands this value on to
            // DataTableRenderer unchanged.
            certProfileMap.put("expirywarntimes", null);
        }

        /* After the expiration warning times, attach the list of allowed DNS domains.
         * Setup the WHERE clause where the certificate profile ID must match. */
        final CertProfDomainDao certProfDomainDaoObj = new CertProfDomainDao(appContext, getAuthContext());
        final CertProfDomain certProfDomainObjForWhere = new CertProfDomain();
        certProfDomainObjForWhere.setCertProfileId(certProfileId);

        /* Prepare a variable for the result of the SELECT query. */
        List<CertProfDomain> certProfDomainList;

        try {
            /* Execute the SELECT statement for the DNS domains. */
            certProfDomainList = certProfDomainDaoObj.findByExample(certProfDomainObjForWhere, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Allowed DNS domains for the CertProfile with ID " + certProfileId + " could not be found", 404, e);
        }

        /* If there is at least one entry in the table and thus the result set is not empty. */
        if (!certProfDomainList.isEmpty()) {
            /* JSON object with the next subordinate DNS domain map. */
            Map<String, Object> certProfDomainMap;
            /* The overall map to be added to the certificate profile map. */
            final Map<String, Object> dnsDomainMap = new HashMap<>();

            /* Initialize the index counter that shall be used to insert each of the found domains into the overall DNS domain map. */
            int i = 0;
            /* Process each entry of the found DNS domains individually. */
            for (final CertProfDomain certProfDomainObj : certProfDomainList) {
                /* Create a JSON object for each DNS domain. */
                certProfDomainMap = domainToMap(certProfDomainObj);

                /* Add the new DNS domain object to the overall DNS domain map. */
                dnsDomainMap.put(Integer.toString(i), certProfDomainMap);

                i++;
            }

            /* Add the DNS domain information to the overall certificate profile map. */
            certProfileMap.put("alloweddnsdomains", dnsDomainMap);
        } else {
            // Same null convention as for the expiry warnings when the profile has no allowed
            // domains.
            certProfileMap.put("alloweddnsdomains", null);
        }

        return certProfileMap;
    }

    private final Map<String, Object> getProfileList(boolean activeOnly, boolean assignedToUserOnly, boolean allowedForSoftkey, boolean allowedForSmartcard, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        if (assignedToUserOnly) {
            if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", appContext, connection)) {
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get his list of certificate profiles.", 403);
            }
        } else {
            if (!serverSession.isAllowed("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", appContext, connection)) {
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get the complete list of certificate profiles.", 403);
            }
        }

        final long timeStart = System.currentTimeMillis();

        final Map<String, Object> certProfileListMap = new HashMap<>();

        final SecSignID currentUser = loadSecSignId(serverSession.getSecSignId(), appContext, connection);

        final CertProfileQuery certProfileQueryObj = new CertProfileQuery(appContext, getAuthContext());

        // A null profile ID selects every profile that matches the filter flags.
        final List<CertProfile> certProfileList = certProfileQueryObj.listCertProfiles(null, currentUser.getUserId(), getSessionOrgId(), activeOnly, assignedToUserOnly, allowedForSoftkey, allowedForSmartcard, connection);

        /* Prepare a variable for the JSON object that shall describe one certificate profile. */
        Map<String, Object> certProfileMap;

        /* Process every certificate profile. */
        for (final CertProfile certProfObj : certProfileList) {
            /* Create a digest list map from the retrieved CertProfile object. But also ignore the available Extended Key Usage attributes and pass null. */
            certProfileMap = certProfileToMap(certProfObj, null);

            /* Insert the data record into the overall list map with the certificate profile ID as unique key. */
            certProfileListMap.put(String.valueOf(certProfObj.getId()), certProfileMap);
        }

        // Elapsed wall-clock time in milliseconds, used only for the log line.
        final long timeDifference = System.currentTimeMillis() - timeStart;

        Log.logInfo("Certificate profile list (REST '" + getBasePath() + "') in " + timeDifference + " milliseconds generated.");

        return certProfileListMap;
    }

    /**
     * Transforms all parameters of the current HTTP request into a fresh CertProfile object for insertion or update.
     *
     * @param isUpdate            true iff an existing CertProfile instance should be updated, false iff a fresh CertProfile instance should be filled
     * @param nullAttributes      receives the names of the attributes that shall be set to null on update
     * @param crtProfExtKeyUsgObjList receives the OIDs for Extended Key Usage
     * @return a filled and new CertProfile instance
     */
    private final CertProfile certProfileFromRequest(boolean isUpdate, List<String> nullAttributes, List<CrtProfExtKeyUsg> crtProfExtKeyUsgObjList) throws ErrorCodeException {

        // Both output lists are filled in place and must be supplied by the caller. A null list
        // fails at once with NullPointerException.
        Objects.requireNonNull(nullAttributes, "createCertProfileFromRequestData() nullAttributes is null.");
        Objects.requireNonNull(crtProfExtKeyUsgObjList, "createCertProfileFromRequestData() crtProfExtKeyUsgList is null.");

        final CertProfile certProfObj = new CertProfile();

        /* If this is a first-time creation. */
        if (!isUpdate) {
            /* Set up internal attributes that are derived from the session state. */
            certProfObj.setOrgId(getSessionOrgId());
            /* On creation, any certificate profile is active. */
            certProfObj.setActive(Boolean.TRUE);
            /* On creation, the certificate profile is definitely not read-only. */
            certProfObj.setReadOnly(Boolean.FALSE);
        }

        /* Parse the RSA key bit lengths as numbers. */
        final Long rsaKeyBits = getLongValue("rsakeybits");
        final Long rsaKeyBitsA = getLongValue("rsakeybitsa");
        /* Read the ECC curve setting parameter value. */
        final String eccCurveOid = getParameter("ecccurveoid");

        /* If an invalid combination of signature algorithm attributes is given. */
        if (null == rsaKeyBits && null == eccCurveOid) {
            throw new ErrorCodeException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID.", 400);
        }
        /* Stop if we have too many parameters. */
        if (!((null == rsaKeyBits && null == rsaKeyBitsA) || (null == eccCurveOid))) {
            throw new ErrorCodeException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID, not both of them.", 400);
        }

        /* Transform the request parameter string values into data types. */

        /* On update, missing values are recorded as attributes to be set to null. */
        if (isUpdate && null == rsaKeyBits) {
            // On update, a missing parameter is recorded for clearing. The names go verbatim to
            // setNullAttributes and must keep their exact spelling, such as "rsaKeyBitsa",
            // "surNameVal" or "wincaconfigname".
            nullAttributes.add("rsaKeyBits");
        }
        certProfObj.setRsaKeyBits(rsaKeyBits);

        if (isUpdate && null == rsaKeyBitsA) {
            nullAttributes.add("rsaKeyBitsa");
        }
        certProfObj.setRsaKeyBitsA(rsaKeyBitsA);

        if (isUpdate && null == eccCurveOid) {
            nullAttributes.add("eccCurveOid");
        }
        certProfObj.setEccCurveOid(eccCurveOid);

        // Fields without a nullAttributes entry, such as the *sel numbers and the boolean flags,
        // are only set from the request and are never listed for clearing.
        certProfObj.setCsrUploadSel(getLongValue("csruploadsel"));
        certProfObj.setProfileName(getParameter("profilename"));
        final String customerValue = getParameter("customer");
        if (isUpdate && null == customerValue) {
            nullAttributes.add("customer");
        }
        certProfObj.setCustomer(customerValue);

        // Next, there are meta parameters.
        certProfObj.setValidDays(getLongValue("validdays"));
        certProfObj.setHashAlgId(getLongValue("hashalgid"));
        certProfObj.setGenRandomPwd(getBoolValue("genrandompwd"));
        certProfObj.setPasswordSendModeId(getLongValue("passwordsendmodeid"));
        certProfObj.setAllowPrivKeyDownload(getBoolValue("allowprivkeydownld"));
        certProfObj.setDelPrivKeyOnDownload(getBoolValue("delprivkeyondownld"));
        certProfObj.setSendPrKeyDownloadLink(getBoolValue("sendprkeydwnldlink"));
        certProfObj.setSubjFromUserName(getBoolValue("subjfromusername"));
        certProfObj.setAllowForSoftkeys(getBoolValue("allowforsoftkeys"));
        certProfObj.setAllowForSmartcards(getBoolValue("allowforsmartcards"));
        certProfObj.setAutoRenew(getBoolValue("autorenew"));
        certProfObj.setRevokeAtRenewal(getBoolValue("revokeatrenewal"));
        certProfObj.setLockUserIfCertInvalid(getBoolValue("lockuserifcrtinval"));
        certProfObj.setValidNotBeforeEdit(getBoolValue("validnotbeforeedit"));
        certProfObj.setSubmitterEmailMand(getBoolValue("submitteremailmand"));
        certProfObj.setProcedureNameMand(getBoolValue("procedurenamemand"));

        // Now the certificate subject attributes are set:
        final String commonNameValue = getParameter("commonnameval");
        if (isUpdate && null == commonNameValue) {
            nullAttributes.add("commonNameVal");
        }
        certProfObj.setCommonNameVal(commonNameValue);
        certProfObj.setCommonNameSel(getLongValue("commonnamesel"));
        final String givenNameValue = getParameter("givennameval");
        if (isUpdate && null == givenNameValue) {
            nullAttributes.add("givenNameVal");
        }
        certProfObj.setGivenNameVal(givenNameValue);
        certProfObj.setGivenNameSel(getLongValue("givennamesel"));
        final String surnameValue = getParameter("surnameval");
        if (isUpdate && null == surnameValue) {
            nullAttributes.add("surNameVal");
        }
        certProfObj.setSurnameVal(surnameValue);
        certProfObj.setSurnameSel(getLongValue("surnamesel"));
        certProfObj.setSerialNumberSel(getLongValue("serialnumbersel"));
        final String titleValue = getParameter("titleval");
        if (isUpdate && null == titleValue) {
            nullAttributes.add("titleVal");
        }
        certProfObj.setTitleVal(titleValue);
        certProfObj.setTitleSel(getLongValue("titlesel"));
        final String countryNameValue = getParameter("countrynameval");
        if (isUpdate && null == countryNameValue) {
            nullAttributes.add("countryNameVal");
        }
        certProfObj.setCountryNameVal(countryNameValue);
        certProfObj.setCountryNameSel(getLongValue("countrynamesel"));
        final String stateOrProvinceValue = getParameter("stateorprovinceval");
        if (isUpdate && null == stateOrProvinceValue) {
            nullAttributes.add("stateOrProvinceVal");
        }
        certProfObj.setStateOrProvinceVal(stateOrProvinceValue);
        certProfObj.setStateOrProvinceSel(getLongValue("stateorprovincesel"));
        final String localityNameValue = getParameter("localitynameval");
        if (isUpdate && null == localityNameValue) {
            nullAttributes.add("localityNameVal");
        }
        certProfObj.setLocalityNameVal(localityNameValue);
        certProfObj.setLocalityNameSel(getLongValue("localitynamesel"));
        final String streetAddressvalue = getParameter("streetaddressval");
        if (isUpdate && null == streetAddressvalue) {
            nullAttributes.add("streetAddressVal");
        }
        certProfObj.setStreetAddressVal(streetAddressvalue);
        certProfObj.setStreetAddressSel(getLongValue("streetaddresssel"));
        final String postalCodeValue = getParameter("postalcodeval");
        if (isUpdate && null == postalCodeValue) {
            nullAttributes.add("postalCodeVal");
        }
        certProfObj.setPostalCodeVal(postalCodeValue);
        certProfObj.setPostalCodeSel(getLongValue("postalcodesel"));
        final String orgNameValue = getParameter("orgnameval");
        if (isUpdate && null == orgNameValue) {
            nullAttributes.add("orgNameVal");
        }
        certProfObj.setOrgNameVal(orgNameValue);
        certProfObj.setOrgNameSel(getLongValue("orgnamesel"));
        final String orgUnitNameValue = getParameter("orgunitnameval");
        if (isUpdate && null == orgUnitNameValue) {
            nullAttributes.add("orgUnitNameVal");
        }
        certProfObj.setOrgUnitNameVal(orgUnitNameValue);
        certProfObj.setOrgUnitNameSel(getLongValue("orgunitnamesel"));
        final String sanRfc822NameValue = getParameter("sanrfc822nameval");
        if (isUpdate && null == sanRfc822NameValue) {
            nullAttributes.add("sanRfc822NameVal");
        }
        certProfObj.setSanRfc822NameVal(sanRfc822NameValue);
        certProfObj.setSanRfc822NameSel(getLongValue("sanrfc822namesel"));
        certProfObj.setSanDnsNamesMax(getLongValue("sandnsnamesmax"));

        certProfObj.setWildcardDnsDomOk(getBoolValue("wildcarddnsdomok"));
        certProfObj.setWildcardDnsDomOkA(getBoolValue("wildcarddnsdomoka"));
        certProfObj.setIpAddrOk(getBoolValue("ipaddrok"));
        certProfObj.setIpAddrOkA(getBoolValue("ipaddroka"));
        certProfObj.setSubjCnMustBeSanToo(getBoolValue("subjcnmustbesantoo"));

        final String usrPrinciplNameValue = getParameter("usrprinciplnameval");
        if (isUpdate && null == usrPrinciplNameValue) {
            nullAttributes.add("usrPrinciplNameVal");
        }
        certProfObj.setUsrPrincipalNameVal(usrPrinciplNameValue);
        certProfObj.setUsrPrincipalNameSel(getLongValue("usrprinciplnamesel"));
        final String restrictionValue = getParameter("restrictionval");
        if (isUpdate && null == restrictionValue) {
            nullAttributes.add("restrictionVal");
        }
        certProfObj.setRestrictionVal(restrictionValue);
        certProfObj.setRestrictionSel(getLongValue("restrictionsel"));
        final String ocspUrlValue = getParameter("ocspurlval");
        if (isUpdate && null == ocspUrlValue) {
            nullAttributes.add("ocspUrlVal");
        }
        certProfObj.setOcspUrlVal(ocspUrlValue);
        certProfObj.setOcspUrlSel(getLongValue("ocspurlsel"));
        certProfObj.setOcspNoCheck(getBoolValue("ocspnocheck"));
        final String crlDistPointValue = getParameter("crldistpointval");
        if (isUpdate && null == crlDistPointValue) {
            nullAttributes.add("crlDistPointVal");
        }
        certProfObj.setCrlDistPointVal(crlDistPointValue);
        certProfObj.setCrlDistPointSel(getLongValue("crldistpointsel"));
        certProfObj.setBasicConstraintsCa(getBoolValue("basicconstraintsca"));

        final Long qualCertTypeId = getLongValue("qualcerttypeid");
        if (isUpdate && null == qualCertTypeId) {
            nullAttributes.add("qualCertTypeId");
        }
        certProfObj.setQualCertTypeId(qualCertTypeId);
        final Long crtPrfCrtUsrTypeId = getLongValue("crtprfcrtusrtypeid");
        if (isUpdate && null == crtPrfCrtUsrTypeId) {
            nullAttributes.add("crtPrfCrtUsrTypeId");
        }
        certProfObj.setCrtPrfCrtUsrTypeId(crtPrfCrtUsrTypeId);
        certProfObj.setSignModeId(getLongValue("signmodeid"));

        final String winCaConfigName = getParameter("wincaconfigname");
        if (isUpdate && null == winCaConfigName) {
            nullAttributes.add("wincaconfigname");
        }
        certProfObj.setWinCaConfigName(winCaConfigName);

        final String winCaCertTemplate = getParameter("wincacerttemplate");
        if (isUpdate && null == winCaCertTemplate) {
            nullAttributes.add("wincacerttemplate");
        }
        certProfObj.setWinCaCertTemplate(winCaCertTemplate);

        /*** [BEGIN] Set the boolean bit mask for the key usage extension. ***/
        int keyUsage = 0;

        // Each ku_ flag sets one bit, from 0x80 down to 0x02; bit 0x01 is never set. Only "true"
        // in any letter case counts, and a missing flag is false. Example: ku_digsig and ku_keyenc
        // give 0x80 | 0x20 = 0xA0 = 160.
        if (Boolean.parseBoolean(getParameter("ku_digsig"))) {
            keyUsage |= 0x80;
        }
        if (Boolean.parseBoolean(getParameter("ku_nonrep"))) {
            keyUsage |= 0x40;
        }
        if (Boolean.parseBoolean(getParameter("ku_keyenc"))) {
            keyUsage |= 0x20;
        }
        if (Boolean.parseBoolean(getParameter("ku_dataenc"))) {
            keyUsage |= 0x10;
        }
        if (Boolean.parseBoolean(getParameter("ku_keyagree"))) {
            keyUsage |= 8;
        }
        if (Boolean.parseBoolean(getParameter("ku_certsign"))) {
            keyUsage |= 4;
        }
        if (Boolean.parseBoolean(getParameter("ku_crlsign"))) {
            keyUsage |= 2;
        }

        // The mask is stored even when it is 0, that is when no ku_ flag was set, on creation and
        // on update alike.
        certProfObj.setKeyUsage((long) keyUsage);
        /*** [END] Set the boolean bit mask for the key usage extension. ***/

        /*** [BEGIN] Configure the Extended Key Usage attributes. ***/
        /* Extended key usage entry to be added to crtProfExtKeyUsgObjList. */
        CrtProfExtKeyUsg crtProfExtKeyUsgObj;

        /* OCSP signing */
        if (Boolean.parseBoolean(getParameter("eku_ocspsign"))) {
            // EKU entries are appended in the fixed order of these checks, each OID at most once.
            // Their certProfileId is assigned later by the caller.
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.OCSP_SIGNING).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* Time stamping */
        if (Boolean.parseBoolean(getParameter("eku_timestampsign"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.TIME_STAMPING).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* IPsec IKE */
        if (Boolean.parseBoolean(getParameter("eku_ike"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.IPSEC_IKE).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* Trusted list signing */
        if (Boolean.parseBoolean(getParameter("eku_trustedlistsign"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.TRUSTED_LIST_SIGNING).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* TLS client authentication */
        if (Boolean.parseBoolean(getParameter("eku_tlsclientauth"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.TLS_CLIENT_AUTH).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* TLS server authentication */
        if (Boolean.parseBoolean(getParameter("eku_tlsserverauth"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.TLS_SERVER_AUTH).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* E-mail protection */
        if (Boolean.parseBoolean(getParameter("eku_emailprot"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.EMAIL_PROTECTION).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* Microsoft Smartcard Logon */
        if (Boolean.parseBoolean(getParameter("eku_ms_smartcard_logon"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.MS_SMARTCARD_LOGON).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* Code signing */
        if (Boolean.parseBoolean(getParameter("eku_code_signing"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.CODE_SIGNING).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }

        /* Signing of KDC responses */
        if (Boolean.parseBoolean(getParameter("eku_sign_kdc_resp"))) {
            crtProfExtKeyUsgObj = new CrtProfExtKeyUsg();
            crtProfExtKeyUsgObj.setOid(OidRegistry.get(OidRegistry.KDC_RESPONSE_SIGNING).getOid());
            crtProfExtKeyUsgObjList.add(crtProfExtKeyUsgObj);
        }
        /*** [END] Configure the Extended Key Usage attributes. ***/

        /* Get the PIN letter ID. */
        final Long regAuthPinLetterId = getLongValue("regauthpinletter");

        /* If an update is performed and the PIN letter ID is null then set the attribute value to null by adding the name to the list of Null attributes. */
        if (isUpdate && regAuthPinLetterId == null) {
            // On update, a missing PIN letter ID is only listed for clearing. On creation, a
            // missing ID is set as null.
            nullAttributes.add("RegAuthPinLetterId");
        } else {
            /* Assign the PIN letter ID. */
            certProfObj.setRegAuthPinLetterId(regAuthPinLetterId);
        }

        return certProfObj;
    }

    private static Map<String, Object> expiryWarnToMap(CrtProfExpiryWrn expiryWarn) {
        final Map<String, Object> expiryWarnMap = toDataMap(expiryWarn);
        // Converts the stored minutes back to whole days with integer division. 43200 gives "30",
        // and 2000 minutes would give "1" because the remainder is dropped.
        expiryWarnMap.put("daysbeforeexpiry", Long.toString(expiryWarn.getWarnTime() / (24 * 60)));
        return expiryWarnMap;
    }

    private static Map<String, Object> domainToMap(CertProfDomain domain) {
        return toDataMap(domain);
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        if (isRedirectEnabled()) {
            // With a redirect the details dialog is rendered from resultMap, otherwise the create
            // dialog is rendered.
            return renderDetailsDialog();
        }
        return renderCreateDialog();
    }

    private final StringBuilder renderCreateDialog() {
        StringBuilder strBuilder = getPatternText("pattern/pattern_certprofile_dialog_create_update.html");
        strBuilder.append(renderMap(resultMap, "certprofile", true));
        return strBuilder;
    }

    private final StringBuilder renderDetailsDialog() {
        StringBuilder strBuilder = getPatternText("pattern/pattern_certprofile_dialog_create_update.html");
        strBuilder.append(getPatternText("pattern/pattern_certprofile_details.html"));

        /* Placeholder substitutions created from the result map. */
        Map<String, String> strSubstitutions = toStringMap(resultMap);

        /*** [BEGIN] Expiration warnings ***/
        /* The table row items are substituted together with all other placeholders. */
        strSubstitutions.put("%certexpirywarnitem%", DataTableRenderer.renderExpiryWarnings(this, (Map) resultMap.get("expirywarntimes")).toString());

        /*** [END] Expiration warnings ***/

        /*** [BEGIN] List of allowed dns domains ***/
        /* The table row items are substituted together with all other placeholders. */
        strSubstitutions.put("%certdnsdomains%", DataTableRenderer.renderDnsDomains(this, (Map) resultMap.get("alloweddnsdomains")).toString());
        /*** [END] List of allowed DNS domains ***/

        StringUtils.replacePlaceholders(strBuilder, strSubstitutions, false);

        return strBuilder;
    }
}
