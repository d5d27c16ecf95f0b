/*
 * Connects a signing unit to the database. It resolves one organization ID at construction and
 * uses it to validate certificates, archive signature hashes, store signatures and create a user
 * ID when a card with an unknown certificate is inserted. The user IDs linked to a certificate are
 * looked up through the shared userIdCache; once a non-null result is cached, later calls reuse it
 * without a query. When given a null connection, checkCertificate and smartCardInserted open,
 * commit or roll back, and release their own connection. A remote path sends a one-document sign
 * request to a configured remote server and returns the signature bytes.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SecSignature;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Internal class for the interface of a SignUnit to the SecPKI data base and to a remote SecPKI server.
 */
class SignUnitSecPKIConnector
{
    /**
     * Maps a certificate to the user IDs found for it. Only non-null results are stored, so a
     * certificate without a user ID is looked up again on each call. Keys match through
     * AbstractCertificate's equals and hashCode, and this class never removes entries.
     */
    private HashMap<AbstractCertificate, Long[]> userIdCache = new HashMap<>();

    private AppContext appContext;
    private HashArchiveStore signatureArchive;
    private SignatureService signatureStore;
    private UserStatusService userStore;
    /**
     * Resolved once in the constructor and non-null afterwards. It is used as the organization for
     * validation, archive entries, stored signatures and newly created user IDs.
     */
    private Long orgId;
    private SignUnit2 signUnit;

    /**
     * The three services are built with a null second argument. Construction fails with
     * SignException when no organization resolves; the message names the configured short name if
     * one was set.
     */
    protected SignUnitSecPKIConnector(SignUnit2 signUnit, Connection connection) throws SignException
    {
        this.signUnit = signUnit;
        this.appContext = AppContext.getInstance();
        this.signatureStore = new SignatureService(this.appContext, null);
        this.userStore = new UserStatusService(this.appContext, null);
        this.signatureArchive = new HashArchiveStore(this.appContext, null);

        String orgShortName = appContext.getServerOptions().getKeysOrgShortName();
        // findOrgId logs and swallows lookup errors and returns null, so a database failure also
        // ends in the no-organization exception.
        this.orgId = findOrgId(orgShortName, connection);

        if (null == this.orgId) {
            throw new SignException(false,
                    null == orgShortName ?
                            "No org in database" :
                            "'welroren.keys.orgshortname' in the properties file has the value '" +
                                    orgShortName + "'. An organization with this name does not exist.");
        }
    }

    /**
     * Returns the organization ID to be used for the signature.
     *
     * @param orgShortName the short name of the organization as specified in the settings, or {@code null}
     * @return the organization to be used for the signature process, or {@code null} if a required default
     * organization does not exist the data base.
     */
    private final Long findOrgId(String orgShortName, Connection connection)
    {
        Long foundOrgId = null;

        try {
            if (null == orgShortName) {
                // With no short name configured, the first organization in the database is used.
                foundOrgId = appContext.getFirstOrgId(connection);
                Logger.logVerbose("No org short name specified in 'welroren.keys.orgshortname' in the" +
                        " properties file. Using first org from data base.");
            } else {
                foundOrgId = appContext.getOrgId(orgShortName, connection);
            }
        } catch (Exception e) {
            Logger.logException(e, "Cannot get organization for SignUnitSecPKIConnector from data base");
        }

        return foundOrgId;
    }

    /**
     * Checks if the specified certificate is valid and not associated with a revoked UserID.
     */
    protected CertificateInfo checkCertificate(AbstractCertificate cert, boolean checkRevocation,
                                            Connection connection) throws SignException
    {
        // The notAfter date is the default result date. An OCSP revocation date or a CRL
        // next-update date may replace it below.
        Date date = cert.getNotAfter();
        byte[] encodedCert = cert.getEncoded();
        String description = "SN=" + cert.getSerialNumber();
        // Stays true for certificates that are not X509CertImpl; those also get no subject in the
        // description.
        boolean noSubject = true;

        if (cert instanceof X509CertImpl) {
            noSubject = false;
            description += ", subject=" + ((X509CertImpl)cert).getSubject().getName();
        }
        description += ", issuer=" + cert.getIssuer().getName();

        // 0 means validation passed. The StatusException catch may set 1, 2 or 3 instead, and a
        // passing result is refined to a value from 3 to 7 after the try.
        int status = 0;
        Connection ownConnection = null;

        CertificateCheckRequest checkRequest = new CertificateCheckRequest(cert);
        try {
            checkRequest.setRequireNonRepudiationFlag(false);

            Integer reason = null;
            // When revocation is not to be checked the validator receives reason 4; otherwise it
            // receives null.
            if (!checkRevocation) reason = Integer.valueOf(4);

            // With no caller connection, one is opened here and this method commits, rolls back
            // and releases it. A caller's connection is never committed or released by this
            // method.
            if (null == connection) ownConnection = this.appContext.getDatabaseAccess().getConnection();
            Connection activeConnection = (null == connection) ? ownConnection : connection;
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, activeConnection);

            // Looked up and cached before validation. The result is null for certificates that are
            // not X509CertImpl or that have no user ID.
            Long[] userIds = getUserIds(cert, null, activeConnection);

            this.appContext.getCertificateValidator(activeConnection).validateCertificate(checkRequest, false,
                    reason, null, this.orgId, activeConnection);

            // Any linked user ID whose last status type is 2 raises a StatusException, which the
            // catch below handles the same way as a validator failure.
            if (null != userIds) {
                for (Long userId : userIds) {
                    if (2 ==
                            this.userStore.getLastUserStatus(activeConnection, userId).getUserStatusTypeId().intValue()) {
                        throw new StatusException("Certificate of " + this.signUnit + ", issuer=" +
                                cert.getIssuer().getName() + ", SN=" + cert.getSerialNumber() +
                                " cannot be used for signature, because the associated userID " + userId +
                                " was revoked.");
                    }
                }
            }

            if (null != ownConnection) ownConnection.commit();
        } catch (StatusException statusException) {
            Logger.logWarning("Validity check of certificate for " + this.signUnit + " failed: " +
                    statusException);

            if (null != ownConnection) {
                try {
                    Logger.logError("Rollback checkCertificate due to: " +
                            statusException.getMessage());
                    this.appContext.getDatabaseAccess().rollback(ownConnection, (Exception)statusException);
                } catch (java.sql.SQLException e) {
                    Logger.logException(e, "Rollback checkCertificate failed");
                }
            }

            // Status 325 or 304 maps to 1, 308 to 3, and 319 to 2; in these cases the method
            // returns a CertificateInfo instead of throwing. Any other status is rethrown as
            // SignException with the same status.
            switch (statusException.getStatus()) {
                case 325:
                case 304:
                    status = 1;
                    break;
                case 308:
                    status = 3;
                    break;
                case 319:
                    status = 2;
                    break;
                default:
                    // Re-throw the central exception as signature exception.
                    throw new SignException(statusException.getStatus(),
                            false, statusException.getMessage(), (Throwable)statusException);
            }
        } catch (Exception e) {
            // Any other failure rolls back the method's own connection and becomes a SignException
            // with status 304.
            if (null != ownConnection) {
                try {
                    Logger.logError("Rollback checkCertificate due to: " + e.getMessage());
                    this.appContext.getDatabaseAccess().rollback(ownConnection, e);
                } catch (java.sql.SQLException e1) {
                    Logger.logException(e1, "Rollback checkCertificate failed");
                }
            }

            throw new SignException(304, false, e.getMessage(), e);
        } finally {
            // Release runs on every path; a failure to release is only logged.
            if (null != ownConnection) {
                try {
                    this.appContext.getDatabaseAccess().releaseConnection(ownConnection);
                } catch (Exception e) {
                    Logger.logException(e, "Cannot close DB connection after validating certificate" +
                            " for signature card in " + this.signUnit);
                }
            }
        }

        byte[] responseBytes = null;
        // Only a passing validation is refined. It starts at 7, becomes 4 or 3 when the first OCSP
        // response's certificate status is 0 or 1, and any CRL then overrides it with 5 (date
        // taken from next update) or 6 (no next update). Example: OCSP status 1 with revocation
        // date D and no CRL gives status 3 and date D; adding a CRL with next update N gives
        // status 5 and date N.
        if (status == 0) {
            status = 7;

            CrlInfo[] crlInfos = checkRequest.getAttributes();
            OcspResponseData[] ocspData = checkRequest.getExtensions();

            // The first OCSP response determines the status and may replace the date.
            if (null != ocspData && ocspData.length > 0)
            {
                OcspResponseData ocspResponse = ocspData[0];
                // The encoded first OCSP response is returned even when its certificate status is
                // neither 0 nor 1, in which case the status stays 7.
                responseBytes = ocspResponse.getEncoded();

                switch (ocspResponse.getCertStatus()) {
                    case 0:
                        status = 4;
                        break;
                    case 1:
                        status = 3;
                        Date date1 = ocspResponse.getRevocationDate();
                        if (null != date1) date = date1;
                        break;
                }
            }

            if (null != crlInfos && crlInfos.length > 0) {
                Date date1 = crlInfos[0].getNextUpdate();
                if (date1 != null) {
                    date = date1;
                    status = 5;
                } else
                    status = 6;
            }
        }

        return new CertificateInfo(date, encodedCert, responseBytes, description, noSubject, status);
    }

    /**
     * Checks whether a UserId associated with the specified certificate is locked.
     *
     * @param cert the certificate presented by the SignUnit.
     * @return {@code true}, iff a UserId associated with a signing certificate of the card of the
     * SignUnit can be found in the database and this UserId is locked.
     * @throws SignException if the check cannot be completed.
     */
    public boolean isUserIdLocked(X509CertImpl cert, @NotNull Connection connection) throws SignException
    {
        // A null connection fails at once with NullPointerException, before any lookup.
        Objects.requireNonNull(connection, "Database connection is null to check if the UserId of the" +
                " sign unit is locked.");

        try {
            Long[] userIds = null;
            // A null certificate skips the lookup, so the method returns false.
            if (cert != null) {
                userIds = this.userIdCache.get(cert);
                // The cache is tried first, then the database; only IDs that are found get cached.
                if (null == userIds) userIds = findUserIds(cert, null, connection);

                if (null != userIds) this.userIdCache.put(cert, userIds);
            }

            if (null != userIds) {
                for (Long userId : userIds) {
                    // The first user ID whose last status type is 2 makes the result true, and the
                    // remaining IDs are not checked.
                    if (2 ==
                            this.userStore.getLastUserStatus(connection, userId).getUserStatusTypeId().intValue()) {
                        Logger.logWarning("Certificate of " + this.signUnit + ", subject=" +
                                cert.getIssuer().getName() + ", SN=" + cert.getSerialNumber() +
                                " cannot be used for signature, because the associated userID " + userId +
                                " was locked.");
                        return true;
                    }
                }
            }

            Logger.logVerbose("SignUnitSecPKIConnector.isCertsUserIDLocked() o");
            return false;
        } catch (Exception e) {
            // Any failure, including a failing status lookup, becomes a SignException rather than
            // a false result.
            Logger.logWarning("Lock-status check of certificate for " + this.signUnit +
                    " failed: " + e);
            throw new SignException(false, e.getMessage(), e);
        }
    }

    /**
     * Stores information about a signature of the internal SecPKI server in the hash archive
     * of the data base.
     * <p/>
     * Returns null if {@code archive} is {@code false}.
     */
    protected long[] storeFileSignatureHash(byte[] fileHash, byte[] signatureHash,
            byte[][] hashChain, byte[] signedDataHash, boolean embedded, boolean archive,
            Connection connection) throws StatusException
    {
        // Nothing is written unless archive is true. When it is, the archive store returns the
        // IDs, and storeSignature later links only the first element of such an array.
        long[] archiveIds = null;
        if (archive) {
            try {
                // The flag SignUnit calls checkChain arrives here as embedded; the other boolean
                // arguments are fixed.
                archiveIds = this.signatureArchive.storeSignature(fileHash, false, signatureHash,
                        hashChain, signedDataHash, false, this.orgId, embedded, connection, true);
            } catch (Exception e) {
                throw new StatusException("Could not store the file signature hash in the signature" +
                        " archive.", e);
            }
        }
        return archiveIds;
    }

    /**
     * Stores the signature data created by the internal SecPKI server.
     */
    protected void storeSignature(byte[] signedData, byte[] documentData, long[] archiveIds,
                                  String signedByJson, Connection connection) throws StatusException
    {
        try {
            Logger.logVerbose("Will store the sign unit's signature and the signed document in the" +
                    " data base.");

            SecSignature signature = new SecSignature();
            // For PDF or XML data the separate document bytes are dropped, and the log states that
            // the signed document goes into the signature field.
            boolean isPdf = StringUtils.isPdf(signedData);
            boolean isXml = StringUtils.isXml(signedData, null);

            if (isPdf) {
                documentData = null;
                Logger.logInfo("The signed PDF document will be stored in the signature field.");
            } else if (isXml) {
                documentData = null;
                Logger.logInfo("The signed XML document will be stored in the signature field.");
            }

            // Type and format follow the same detection: PDF gives type 9, XML type 8, and
            // anything else type 7 with the default format. PDF is tested first, so data matching
            // both tests counts as PDF.
            Integer formatCode;
            formatCode = SignatureTypes.DEFAULT;
            int typeCode = 7;

            if (isPdf) {
                formatCode = SignatureTypes.PDF;
                typeCode = 9;
            } else if (isXml) {
                formatCode = SignatureTypes.XML;
                typeCode = 8;
            }

            signature.setDocument(documentData);
            signature.setSignature(signedData);

            signature.setSignatureTypeId(Long.valueOf(typeCode));
            signature.setSignatureFormatId(Long.valueOf(formatCode.intValue()));
            signature.setSignedBy(signedByJson);
            signature.setOrgId(this.orgId);

            // Only the first archive ID is linked; null leaves the link unset, and an empty array
            // raises an index error that is reported as StatusException.
            if (null != archiveIds)
                signature.setArchiveId(Long.valueOf(archiveIds[0]));

            this.signatureStore.insertSignature(signature, true, this.orgId, connection);

            // The caller's connection is committed here, so the insert is durable once this method
            // returns; any failure is wrapped in StatusException.
            connection.commit();

        } catch (Exception e) {
            throw new StatusException("Could not store the sign unit's signature" +
                    " and document in the data base.", e);
        }
    }

    public CertChainValidator2 getCertChainValidator(Long signatureId, Connection connection)
    {
        // Returns null instead of throwing when the validator cannot be obtained, so callers must
        // handle null.
        CertChainValidator2 validator = null;
        try {
            validator = this.appContext.getCertificateValidator(connection).getChainValidator(signatureId, connection);
        } catch (Exception e) {
            Logger.logWarning("Could not get cert chain validator: " + e.getMessage());
        }
        return validator;
    }

    public ReportGenerator getOcspValidator(Connection connection)
    {
        try {
            // As with the chain validator, a failure is logged and null is returned.
            return this.appContext.getCertificateValidator(connection).getOcspValidator();
        } catch (Exception e) {
            Logger.logWarning("Could not get OCSP validator: " + e);
        }

        return null;
    }

    /**
     * Returns {@code true} if a user/subscriber is allowed to use the specified certificate for a
     * signature.
     */
    public boolean isSuitableForSignature(X509CertImpl cert, Long requestedUserId,
            Long requestedUserGroupId, Connection connection)
    {
        // With neither a user nor a group requested, every certificate qualifies and no database
        // access happens.
        if (null == requestedUserId && null == requestedUserGroupId) return true;

        Long[] userIds = this.userIdCache.get(cert);
        // An uncached lookup passes null as the connection to findUserIds, not the connection
        // given to this method.
        if (null == userIds) userIds = findUserIds(cert, null, null);

        // Finding no user ID means the unit is unsuitable, because a user or a group was
        // requested.
        if (null == userIds) {
            Logger.logFine(this.signUnit + " is not suitable for the signature request," +
                    " since it does not contain a userID but a certain userID or userGroup" +
                    " is required.");
            return false;
        }

        this.userIdCache.put(cert, userIds);

        // If one or more user IDs are stored on the card/chip/cert., we must check all given
        // user IDs for membership in the given user group.
        if (null != requestedUserGroupId) {
            // A requested group takes precedence: requestedUserId is then ignored, and the result
            // is true as soon as one user ID has at least one UserRole row for the group. Example:
            // for IDs [3, 8] and group 12, rows for (3, 12) are counted first, and (8, 12) only if
            // that count is 0.
            try {
                UserRoleDao2 userRoleDao = new UserRoleDao2(this.appContext, null);
                boolean found = false;
                userIdLoop: for (Long userId : userIds) {
                    UserRole role = new UserRole();

                    role.setUserIdId(userId);
                    role.setUserGroupId(requestedUserGroupId);

                    if (0 < userRoleDao.countRows(role, connection)) {
                        found = true;

                        Logger.logVerbose(this.signUnit +
                                " is suitable for the signature request," +
                                " since it contains userID " + userId +
                                " which is member of user group " + requestedUserGroupId);

                        // With role debugging enabled, the whole UserRole table is logged. An
                        // empty table throws SQLException, and the catch below then returns false.
                        if (this.appContext.getServerOptions().isUserRoleDebug()) {
                            List list = userRoleDao.getAll(connection);
                            if (list.isEmpty())
                                throw new SQLException("Table UserRole appears to be empty.");

                            Logger.logVerbose("");
                            Logger.logVerbose("Content of table UserRole:");
                            for (UserRole role1 : (List<UserRole>) list) {
                                Logger.logVerbose("UserId " + role1.getUserIdId() +
                                        " is a member of user group " + role1.getUserGroupId());
                            }
                            Logger.logVerbose("");
                        }

                        break userIdLoop;
                    }
                }
                if (!found) {
                    Logger.logFine(this.signUnit +
                            " is not suitable for the signature request, since it does not contain a" +
                            " userID which is member of user group " + requestedUserGroupId);
                }
                return found;
            } catch (Exception e) {
                // Any database error during the group check yields false rather than an exception.
                Logger.logError("Cannot check the membership of the signature certificate in " +
                        this.signUnit + " in user group " + requestedUserGroupId);
                Logger.logException(e);
                return false;
            }
        }

        // Without a group, one of the certificate's user IDs must equal requestedUserId; equals
        // compares the Long values.
        for (Long userId : userIds) {
            if (userId.equals(requestedUserId)) {
                Logger.logVerbose(this.signUnit + " is suitable for the signature request, since it" +
                        " contains userID " + userId);
                return true;
            }
        }

        Logger.logFine(this.signUnit + " is not suitable for the signature request, since it does" +
                " not contain the required userID " + requestedUserId + ".");
        return false;
    }

    /**
     * Returns the estimated PAdES signature size from the workflow configuration.
     */
    public int getPadesSignatureSize(Long certId, Connection connection) throws StatusException
    {
        try {
            // The workflow configuration is read through the request-scoped connection.
            SecPkiSessionRegistry.getInstance().ensureRequestScope();
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
            // the sign thread has no session of its own: one of the organisation stands in
            SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, new DefaultSchedule.ProcessContext(null, certId));

            // The configuration is looked up by certId through the connection and process context
            // registered just above; any failure becomes a StatusException that names the unit.
            return SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(certId)
                    .getEstimatedPadesSignatureSize();
        } catch (Exception e) {
            throw new StatusException("Could not read the workflow configuration from the" +
                    " database to find the estimated PAdES signature size for " +
                    this.signUnit + ".", e);
        }
    }

    /**
     * Finds a UserId in the database for a signing certificate.
     */
    private final Long[] findUserIds(X509CertImpl cert, Long defaultOrgId, Connection connection)
    {
        Logger.logVerbose("Will look for a UserID matching the signature certificates of the smart card in " +
                        this.signUnit + " in the database.");

        try {
            // A lookup status of 1013 is logged as no match and yields null. Any other failure is
            // logged and also yields null, so both cases reach callers as null.
            UserCertificateManager manager = new UserCertificateManager(this.appContext, null);
            Long[] userIds = null;
            try {
                userIds = manager.findUserIdIds(cert, this.signUnit.toString(),
                        defaultOrgId, connection);
            } catch (StatusException statusException) {
                if (1013 != statusException.getStatus()) throw statusException;
                Logger.logInfo("There is no UserID matching the signature certificates of the smart card in " +
                                this.signUnit + " in the database.");
            }
            return userIds;
        } catch (Exception e) {
            Logger.logException(e, "Cannot get a UserID for signature certificate in " + this.signUnit +
                            " from data base.");
            return null;
        }
    }

    private final Long[] getUserIds(AbstractCertificate cert, Long defaultOrgId, Connection connection)
    {
        Long[] userIds = null;

        // Only X509CertImpl certificates are looked up; every other certificate type yields null.
        if (cert instanceof X509CertImpl) {
            userIds = this.userIdCache.get(cert);
            if (null == userIds)
                userIds = findUserIds((X509CertImpl)cert, defaultOrgId, connection);
            if (null != userIds) this.userIdCache.put(cert, userIds);
        }

        return userIds;
    }

    public void smartCardInserted(SmartCard smartCard, TokenListener listener,
                                  Connection connection) throws StatusException
    {
        byte[] signatureCertBytes;
        X509CertImpl signatureCert;

        try {
            // A card whose signature certificate cannot be read or parsed is skipped with a log
            // entry, not an error.
            signatureCertBytes = smartCard.getSignatureCertificateBytes();
            signatureCert = new X509CertImpl(signatureCertBytes);
        } catch (Exception e) {
            Logger.logException(e, "Cannot create a UserID for the inserted smartcard since not" +
                    " its signature certificate cannot be read");
            return;
        }

        if (null == signatureCertBytes) {
            Logger.logError("Cannot create a UserID for the inserted smartcard since it does" +
                            " not have a signature certificate.");
            return;
        }

        Connection ownConnection = null;

        DatabaseAccess databaseAccess = this.appContext.getDatabaseAccess();
        // With no caller connection and no database access object there is no way to query, so the
        // method returns after a warning.
        if (null == connection && null == databaseAccess) {
            Logger.logWarning("Cannot create a UserID for the inserted smartcard since the" +
                            " DB connection manager is null.");
            return;
        }

        try {
            if (null == connection)
                ownConnection = databaseAccess.getConnection();

            // This lookup passes the connector's organization ID as the default organization,
            // whereas the other lookups pass null.
            Long[] userIds = getUserIds((AbstractCertificate)signatureCert, this.orgId,
                    (null == connection) ? ownConnection : connection);

            // A user ID is created only when none exists for the signature certificate. Otherwise
            // nothing is written, and an own connection is released without a commit.
            if (null == userIds || userIds.length <= 0) {
                Logger.logTrace("Will create a UserID for the inserted smart card of " +
                                signatureCert.getSubjectCommonName() + ".");

                byte[] authCertBytes;
                byte[] encCertBytes;

                try {
                    authCertBytes = smartCard.getAuthCertificate();
                    // The encryption certificate comes from the card only when the card is a
                    // PayloadSource; otherwise null is sent.
                    encCertBytes = (smartCard instanceof PayloadSource) ? ((PayloadSource) smartCard).getPayload() : null;
                } catch (Exception ex) {
                    throw new IOException("Cannot create a UserID for the inserted smartcard since" +
                            " not its authentication or encryption" +
                            " certificate cannot be read: " + ex.getMessage(), ex);
                }

                String initials = signatureCert.getSubject().getGivenName();
                String lastName = signatureCert.getSubject().getSurname();
                String fullName = signatureCert.getSubject().getCommonName();

                UserCertificateRequest2 userRequest = new UserCertificateRequest2();

                userRequest.setGeneratePin(false);
                userRequest.setSignatureCertificate(signatureCertBytes);
                userRequest.setAuthenticationCertificate(authCertBytes);
                userRequest.setEncryptionCertificate(encCertBytes);
                userRequest.setOrgId(this.orgId);

                // The new user gets the status active, plus given-name and surname attributes when
                // present. The surname falls back to the subject's common name when the subject
                // has no surname.
                LinkedList list = new LinkedList();
                list.add(new NamedPair("UserStatus", "active"));
                if (!StringUtils.isEmpty(initials))
                    list.add(new NamedPair("Vorname", initials));
                if (null == lastName) lastName = fullName;
                if (!StringUtils.isEmpty(lastName))
                    list.add(new NamedPair("Nachname", lastName));
                userRequest.setAttributes((NamedPair[])list.toArray((Object[]) new NamedPair[0]));

                UserPinResponse response = new UserIdService2(this.appContext, null).insertUserInternal(
                        userRequest, null, false, false, (null == connection) ? ownConnection : connection);

                // A non-zero status code raises IOException, which the catch turns into a rollback
                // and a StatusException; a null response is accepted without error.
                if (null != response) {
                    if (0 != response.getStatusCode()) {
                        throw new IOException(
                                "Failed to create a UserID for the inserted smart card." +
                                        " Status=" + response.getStatusCode() + ": " +
                                        response.getStatusMsg());
                    }
                    UserId id = response.getUser();
                    Logger.logInfo("Created the UserID " + id + " for the inserted smart card.");
                }

                // Only an own connection is committed; with a caller's connection the insert is
                // left for the caller to commit.
                if (null != ownConnection) ownConnection.commit();
            }
        } catch (Exception e) {
            if (null != ownConnection) {
                try {
                    Logger.logError("Rollback smartCardInserted due to: " + e.getMessage());
                    // The rollback applies only to the connection opened here; afterwards the
                    // error is rethrown as StatusException.
                    databaseAccess.rollback(ownConnection, e);
                } catch (java.sql.SQLException e1) {
                    Logger.logException(e1, "Rollback smartCardInserted failed");
                }
            }

            throw new StatusException("Failed to create a UserID for the inserted smart card in " +
                    this.signUnit + ": " + e.getMessage(), e);
        } finally {
            if (null != ownConnection) {
                try {
                    databaseAccess.releaseConnection(ownConnection);
                } catch (Exception e) {
                    Logger.logException(e, "Cannot close DB connection after smartCardInserted for" +
                            " signature card in " + this.signUnit);
                }
            }
        }
    }

    /**
     * Signs a document at a remote SecPKI server.
     */
    protected byte[] signRemotely(byte[] document, Digest digest, boolean pssPadding,
                                  String description, Integer expirationTime, Integer timeout,
                                  boolean targetStore) throws SignException
    {
        // Fails at once when no remote API is available.
        SecPKIApiIntern intern = this.appContext.getSecPKIApiIntern();
        if (null == intern) {
            throw new SignException(false, "No SecPKI API available. Cannot send signature requests" +
                    " to a remote SecPKI server. Please configure welroren.secappserver.0" +
                    " and welroren.secappserverport.0 in the properties file of this SecPKI Server.");
        }

        ServerOptions serverOptions = this.appContext.getServerOptions();
        String remoteAccount = serverOptions.getRemoteSigAccountName();
        String remotePassword = serverOptions.getRemoteSigPassword();
        String remoteOrgShortName = serverOptions.getRemoteSigOrgShortName();

        SignRequest signRequest = new SignRequest();

        // The request archives nothing, stores no document and sends no notification. It asks for
        // the signature back, waits 60, and uses the caller's expiration, timeout and target
        // store.
        signRequest.setArchive(false);
        signRequest.setStoreDocument(false);
        signRequest.setNotify(false);
        signRequest.setReturnSignature(true);
        signRequest.setWaitSeconds(60);
        signRequest.setExpirationTime(expirationTime);
        signRequest.setTimeout(timeout);
        signRequest.setTargetStore(targetStore);

        // Exactly one DocumentSig is sent, with format type 0 and the digest's algorithm name, so
        // the signature is read from the single result below.
        DocumentSig[] sigs = new DocumentSig[1];
        signRequest.setDocumentSigs(sigs);

        sigs[0] = new DocumentSig();
        sigs[0].setDocument(document);
        sigs[0].setDescription(description);
        sigs[0].setSignatureFormatType(0);
        sigs[0].setPssPadding(pssPadding);
        sigs[0].setDocHashAlgName(digest.getAlgorithmName());

        // Authenticates with the remote account, password and organization short name from the
        // server options.
        signRequest.setApplicationPINAuthentication(remoteAccount, remotePassword, remoteOrgShortName);

        ExtendedResponse response;
        try {
            // The request is cast through Object to the remote API's request type.
            response = intern.sign((ReqSign) (Object) signRequest);
        } catch (SecPKIApiException e) {
            throw new SignException(false, "Signature request could not be sent to the remote" +
                    " SecPKI server: " + e.getMessage(), e);
        }

        Logger.logTrace("Status of signature at remote SecPKI: " + response.getStatusCode() + " " +
                response.getStatusMsg());

        // A non-zero status raises SignException; on success the signature bytes of the first
        // result are returned.
        if (response.getStatusCode() != 0) {
            throw new SignException(false, "Signature at remote SecPKI failed: " +
                    response.getStatusCode() + " " + response.getStatusMsg());
        }

        return response.getResults()[0].getSignature();
    }
}
