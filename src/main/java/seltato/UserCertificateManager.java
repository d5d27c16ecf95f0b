package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.TrustedCACerts;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * This class provides methods to store, retrieve, and change user certificates in the SecPKI DB.
 *
 */
public class UserCertificateManager extends BusinessLogic<UserCertificate>
{
	/** Constructor for UserCertificateManager.
	 * 	@param context The application context */
    public UserCertificateManager(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected UserCertificate newBo()
    {
        return new UserCertificate();
    }

    /**
     * The UserIds linked to the certificate hash through the link table of the given DAO.
     *
     * @param pattern the type of the linked objects (a UserId)
     */
    private List<UserId> findLinked(UserId pattern, Long hashCertificate, UserCrtBelongsToDao belongsToDao, Connection connection)
            throws StatusException
    {
        return belongsToDao.getUserIdsByCertHash(hashCertificate, connection);
    }

	/**
	 * This method retrieves a certificate by TrustedCAId, SerialNumber, OrgId from the database,
	 * assigns to it the corresponding UserId and returns it.
	 *
	 * @param trustedCAId The ID of the TrustedCACerts row of the CA which issued the certificate.
	 * @param serialNumber The serial number of the certificate.
	 * @param orgId The organisation of the certificate of interest.
	 * @param connection The connection.
	 * @return The certificate or null.
	 * @throws SQLException
	 * @throws StatusException
	 */
    public UserCertificate findUserCertificate(Long trustedCAId, String serialNumber, Long orgId, Connection connection) throws SQLException, StatusException {
        List<UserId> userIdList;
        UserCertificate userCertificateResult = null;
        UserCertificate userCertSearch;

        userCertSearch = new UserCertificate();
        userCertSearch.setTrustedCAId(trustedCAId);
        userCertSearch.setSerialNumber(serialNumber);

        // The search uses only the CA and serial number. The organisation is checked through the
        // UserIds linked to each certificate hash.
        List<UserCertificate> userCertificateList = findByExample(userCertSearch, connection);
        UserCrtBelongsToDao userIdSrv = new UserCrtBelongsToDao(context, session);

        for(UserCertificate userCertificate : userCertificateList){
            userIdList = findLinked(new UserId(), userCertificate.getHashCertificate(), userIdSrv, connection);
            if(null != userIdList) {
                for (UserId userId : userIdList) {
                    if (userId.getOrgId().equals(orgId)) {
                        userCertificate.setUserId(userId);
                        if (null == userCertificateResult) {
                            userCertificateResult = userCertificate;
                            Logger.logVerbose("Return getUserCertificate for UserIdId=" + userCertificateResult.getUserId().getId()
                                    + " and OrgId=" + userCertificateResult.getUserId().getOrgId());
                        } else {
                            // A second match for the organisation is an error, even when it comes
                            // from a different certificate row with the same CA and serial number.
                            throw new StatusException(2, "Found more than one UserCertificate.");
                        }
                    }
                }
            }
        }
        return userCertificateResult;
    }

	/**
	 * Returns all user certificates with the given certificate hash.
	 *
	 * @param certificateHash The hash of the certificate.
	 * @param orgId If this value is not null, only user certificates of users in this organisation are returned.
	 * @param connection The connection.
	 * @return An array of all the user certificates found in database
	 * @throws StatusException
	 * @throws SQLException
	 */
	public UserCertificate[] findUserCertificates(Long certificateHash, Long orgId, Connection connection) throws SQLException, StatusException
	{
		List<UserCertificate> userCertificateList;

		userCertificateList = getUserCertificatesByCertHash(certificateHash, orgId, connection);
		// An empty result is reported as StatusException code 2 rather than an empty array.
		// findUserIdIds relies on that code to mean "not found".
		if (userCertificateList == null || userCertificateList.isEmpty())
			throw new StatusException(2, "UserCertificate not found in DB");

		return userCertificateList.toArray(new UserCertificate[0]);
	}

	/**
	 * Returns a list of all the user certificates found in database
	 * with the given certificate hash.
	 *
	 * @param hashCertificate The hash of the certificate.
	 * @param orgId If this value is not null, only user certificates of users in this organisation are returned.
	 * @param connection The connection.
	 * @return A list of all the user certificates found in database with the given certificate hash.
	 * @throws SQLException
	 * @throws StatusException
	 */
    public List<UserCertificate> getUserCertificatesByCertHash(Long hashCertificate, Long orgId, Connection connection) throws SQLException, StatusException {
        List<UserCertificate> userCertificatesList = new ArrayList<UserCertificate>();

        UserCertificate userCertSearch = new UserCertificate();
        userCertSearch.setId(hashCertificate);

        List<UserCertificate> userCertificateList = findByExample(userCertSearch, connection);

        if(!userCertificateList.isEmpty()){
            UserCrtBelongsToDao userIdSrv = new UserCrtBelongsToDao(context, session);

            for(UserCertificate userCertificate : userCertificateList){
                List<UserId> userIdList = findLinked(new UserId(), userCertificate.getHashCertificate(), userIdSrv, connection);
                if(null != userIdList) {
                    for (UserId userId : userIdList) {
                        UserCertificate userCert;
                        try{
                            // Each UserId gets its own clone. Setting the UserId on the one shared
                            // certificate would leave every entry holding the last UserId. The
                            // result has one entry per pair of certificate row and linked UserId,
                            // and is an empty list, never null, when nothing matches.
                            userCert = (UserCertificate) userCertificate.clone();
                        } catch (CloneNotSupportedException ex) {
                            throw new StatusException(ex.getMessage(), ex);
                        }
                        userCert.setUserId(userId);
                        if(orgId != null){
                            if(userId.getOrgId().equals(orgId)) {
                                userCertificatesList.add(userCert);
                                Logger.logVerbose("Return getUserCertificatesByCertHash[" + userCertificatesList.size() + "] for userIdId=" + userCert.getUserId().getId() + " and orgId=" + userCert.getUserId().getOrgId());
                            }
                        }else{
                            userCertificatesList.add(userCert);
                            Logger.logVerbose("Return getUserCertificatesByCertHash[" + userCertificatesList.size() + "] for UserIdId=" + userCert.getUserId().getId());
                        }
                    }
                }
            }
        }
        return userCertificatesList;
    }

    /** Load all user certificates belonging to a specific user with the given ID.
     * @param connection The connection.
     * @param userIdId The ID of the UserId.
     * @return The loaded certificates.
     * @throws SQLException */
    public List<UserCertificate> getUserIdCertificates(Connection connection, Long userIdId)
            throws SQLException
    {
        return getUserIdCertificatesFiltered(connection, userIdId, null, null);
    }

    /** Load all user certificates belonging to a specific user
     * with the given ID and of the given type.
     * @param connection The connection.
     * @param userIdId The ID of the UserId.
     * @param typeIdFilter If not null, only certificates of this certificate type are returned.
     * @return The loaded certificates.
     * @throws SQLException */
    public List<UserCertificate> getUserIdCertificatesByType(Connection connection, Long userIdId, Integer typeIdFilter)
            throws SQLException
    {
        return getUserIdCertificatesFiltered(connection, userIdId, typeIdFilter, null);
    }

    /** Load all user certificates belonging to a specific user
     * with the given ID, of the given type, and with the given unique identifier.
     * @param connection The connection.
     * @param userIdId The ID of the UserId.
     * @param typeIdFilter If not null, only certificates of this certificate type are returned.
     * @param uniqueIdFilter If not null, only certificates with this unique identifier are returned.
     * @return The loaded certificates.
     * @throws SQLException */
    public List<UserCertificate> getUserIdCertificatesFiltered(Connection connection, Long userIdId,
    		Integer typeIdFilter, String uniqueIdFilter)
            throws SQLException
    {
    	// A null userIdId is rejected up front as an SQLException rather than matching nothing.
    	if (null == userIdId)
    		throw new SQLException("userIdId 'null' not allowed in getUserIdUserCertificates.");

        List<UserCertificate> userCertificates = new ArrayList<UserCertificate>();
        UserCertificate userCertificatesSearch = new UserCertificate();
        UserIdService2 uIdSrv = new UserIdService2(context, session);
        UserCrtBelongsToDao userCrtBelongsToDAO = new UserCrtBelongsToDao(context, session);
        List<UserCertificate> userCertList = uIdSrv.findCertificatesOfUserId(userCertificatesSearch, userIdId,
                userCrtBelongsToDAO, connection);

        if(null != userCertList){
            for(UserCertificate userCert : userCertList){
            	if (typeIdFilter != null)
            	{
	            	// Numeric values are compared, not boxed objects. The unique identifier filter
	            	// applies in both branches, and a null filter accepts every certificate.
	            	if (userCert.getCertificateTypeId().intValue() == typeIdFilter.intValue()
	            			&& (uniqueIdFilter == null || uniqueIdFilter.equals(userCert.getUniqueIdentifier())))
	            	{
	            		userCertificates.add(userCert);
	                    Logger.logFine("Return getUserIdUserCertificates[" + userCertificates.size()
	                    		+ "]-serialNumber: " + userCert.getSerialNumber());
	            	}
            	}
            	else if (uniqueIdFilter == null || uniqueIdFilter.equals(userCert.getUniqueIdentifier()))
            	{
            		userCertificates.add(userCert);
                    Logger.logFine("Return getUserIdUserCertificates[" + userCertificates.size()
                    		+ "]-serialNumber: " + userCert.getSerialNumber());
            	}
            }
        }

        return userCertificates;
    }

	/**
	 * Inserts a UserCertificate with corresponding userCertificatBelongsTo object.
	 *
	 * @param userCert The certificate to insert.
	 * @param validate If this is true, then the certificate will be validated in order to determine the
	 * ID of the OcspCertIDIssuer row which describes the issuer of this certificate, and that
	 * value will be set in userCert.
	 * @param connection The connection.
	 * @throws StatusException
	 * @throws SQLException
	 * @throws BoException
	 */
	public void insertUserCertificate(UserCertificate userCert, boolean validate, Connection connection) throws SQLException, BoException, StatusException {
        Integer hashIssuer;
        UserCertificate userCertificate3 = userCert;

        // The hash must exist before the link row copies userCert.getHashCertificate() below.
        // parseCertificate then fills serial number, validity and common names from the
        // certificate bytes.
        CertificateHashUtil.calculateHash(userCertificate3);
        AbstractCertificate abstractCertificate1 = parseCertificate(userCertificate3);
        byte[] encodedIssuer = abstractCertificate1.getIssuer().getEncoded();
        Sha1Digest sha1DigestObject = new Sha1Digest();
        sha1DigestObject.update(encodedIssuer);
        byte[] hashIssuerNative = sha1DigestObject.digest();
        // The first four bytes of the digest in big endian order.
        hashIssuer = Integer.valueOf(((hashIssuerNative[0] << 24 & 0xFFFFFFFF)
                | (hashIssuerNative[1] << 16 & 0xFFFFFF)
                | (hashIssuerNative[2] << 8 & 0xFFFF)
                | hashIssuerNative[3] & 0xFF));
        // hashIssuer holds the first four SHA-1 bytes of the encoded issuer name as a signed int.
        // It is negative whenever the first byte is 0x80 or more. Bytes 12 34 56 78 give
        // 0x12345678 = 305419896, and bytes 80 00 00 01 give -2147483647. A TrustedCACerts row is
        // found below only if its stored hashIssuer equals this exact value.
        userCertificate3.setHashIssuer(hashIssuer);

        TrustedCACerts trustedCACerts = new TrustedCACerts();
        trustedCACerts.setHashIssuer(hashIssuer);
        trustedCACerts.setStatusId(1L);
        TrustedCACertsDao trustedCACertsSrv = new TrustedCACertsDao(context, session);
        List<TrustedCACerts> trustedCACerts2 = trustedCACertsSrv.findByExample(trustedCACerts, connection);
        // Without a TrustedCACerts row of status 1 for this issuer hash, TrustedCAId is left as
        // passed in. With several such rows, the first one returned is taken.
        if (! trustedCACerts2.isEmpty())
            userCertificate3.setTrustedCAId((trustedCACerts2.get(0)).getTrustedCAId());

        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
        UserCrtBelongsTo userCrtBelongsTo2 = new UserCrtBelongsTo();
        userCrtBelongsTo2.setHashCertificate(userCert.getHashCertificate());
        userCrtBelongsTo2.setUserIdId(userCert.getUserIdId());
        userCrtBelongsTo2.setInformCount(0L);

        UserIdService2 uIdSrv = new UserIdService2(context, session);
        UserId userId = uIdSrv.getUserId(userCert.getUserIdId(), connection);
        // The link row takes the organisation of the owning UserId, and the validator below is
        // chosen for that same organisation.
        userCrtBelongsTo2.setOrgId(userId.getOrgId());

		if (validate)
		{
			CertChainValidator2 certChainValidator;
			try
			{
				certChainValidator = AppContext.getInstance().getCertificateValidator(connection).getChainValidator(userId.getOrgId(), connection);
			}
			catch (Exception ex)
			{
				throw new StatusException("Could not get a certificate chain validator to find "
						+ "the issuer of the new user certificate to prepare answering OCSP "
						+ "requests about it later: " + ex.getMessage(), ex);
			}
			// Search for the issuer certificate. This is necessary in preparation to answer OCSP requests about this certificate later.
			Date validationTime = abstractCertificate1.getNotAfter();
			// Validation runs at the earlier of notAfter and now. An already expired certificate
			// is then still checked at the last moment it was valid instead of failing for expiry,
			// since its issuer is needed either way.
			Date now = new Date();
			if (validationTime.after(now))
				validationTime = now;
			List<Object> errorMessages = new ArrayList<Object>();
			List<Object> componentCertificates = new ArrayList<Object>();
			List<Object> issuerCertificates = new ArrayList<Object>();
			int certChainStatus = certChainValidator.validate(abstractCertificate1, validationTime,
					errorMessages, componentCertificates, issuerCertificates, null, true, true, false, null, false);
			// Only status 1 is accepted. Any other result is reported as an invalid certificate
			// and aborts the insert before anything is written.
			if (1 != certChainStatus)
			{
				String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP requests later" +
						" about the user certificate with SN=" + abstractCertificate1.getSerialNumber().toString(10) + " issued by " + abstractCertificate1.getIssuer().toDisplayString() + ""
							+ " since the certificate chain validation failed: ";
				// Only the first error message is appended.
				message += errorMessages.isEmpty() ? "" : (String)errorMessages.get(0);
				Logger.logError("New user certificate with validation error: " + abstractCertificate1);
				AppContext.getInstance().reportInvalidCertificate(userCertificate3.getCertificate(), message);
				throw new StatusException(message);
			}
			X509CertImpl issuerCertificate;
			if (issuerCertificates.size() > 1)
			{
				// The root certificate is known.
				issuerCertificate = (X509CertImpl)issuerCertificates.get(1);
			}
			else if (issuerCertificates.size() == 1)
			{
				// Just one certificate is known. It should be the root certificate in which case this should be identical to the user certificate.
				issuerCertificate = (X509CertImpl)issuerCertificates.get(0);
				// A one-element chain is accepted only if it is the certificate itself, whose own
				// key is then referenced as issuer.
				if (! abstractCertificate1.equals(issuerCertificate))
				{
					String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP requests later" +
							" about the user certificate with SN=" + abstractCertificate1.getSerialNumber().toString(10) + " issued by " + abstractCertificate1.getIssuer().toDisplayString() + ""
								+ " since the certificate chain validator returned a chain of just one certificate which is not identical to the certificate itself.";
					Logger.logError("New user certificate without root issuer certificate: " + abstractCertificate1);
					AppContext.getInstance().reportInvalidCertificate(userCertificate3.getCertificate(), message);
					throw new StatusException(message);
				}
			}
			else
			{
				String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP requests later" +
						" about the user certificate with SN=" + abstractCertificate1.getSerialNumber().toString(10) + " issued by " + abstractCertificate1.getIssuer().toDisplayString() + ""
							+ " since the certificate chain validator did not return an issuer certificate for it.";
				Logger.logError("New user certificate without issuer certificate: " + abstractCertificate1);
				AppContext.getInstance().reportInvalidCertificate(userCertificate3.getCertificate(), message);
				throw new StatusException(message);
			}

			// Store a reference to the issuer certificate for quick access when processing OCSP requests.
			OcspCertIdIssuerDao ocspCertIdIssuerDao = new OcspCertIdIssuerDao(context, session);
			try
			{
				// The issuer's OcspCertIDIssuer row is reused if present or created otherwise, and
				// its ID is kept on the certificate.
				userCertificate3.setOcspCertIDIssuerId(ocspCertIdIssuerDao.findOrCreate(issuerCertificate, connection));
			}
			catch (BoException ex)
			{
				throw new StatusException("Could not find or create the entry in the table " +
						"OcspCertIDIssuer" + " for the issuer of the new user certificate" +
						" with SN=" + abstractCertificate1.getSerialNumber().toString(10) + " issued by "
						+ abstractCertificate1.getIssuer().toDisplayString() + ": " + ex.getMessage(), ex);
			}
		}

        // The certificate row is written before its UserCrtBelongsTo link, which refers to it by
        // hashCertificate.
        upsertBo(userCertificate3, connection, false);
        userCrtBelongsToDao.upsertBo(userCrtBelongsTo2, connection);
	}

	/**
	 * Parses the certificate data. Sets serialNumber, validNotAfter, validNotBefore fields of the given UserCertificate
	 * object according to the resolved certificate data.
	 *
	 * @param userCert The certificate representation.
	 * @return The AbstractCertificate representation or an exception within the StatusException is thrown.
	 * @throws StatusException
	 */
    public static AbstractCertificate parseCertificate(UserCertificate userCert) throws StatusException {
        AbstractCertificate abstractCertificate;

        // A null type id becomes -1 and is parsed as X.509, like every type other than 3. Only the
        // X.509 branch sets the subject common name.
        int userCertTypeId = (userCert.getCertificateTypeId() == null)? -1 : userCert.getCertificateTypeId().intValue();
        if(3 == userCertTypeId) {

            try {
                abstractCertificate = new AttributeCertificate(userCert.getCertificate());
            } catch (Exception ex) {
                throw new StatusException("insertUserCert: Cannot parse certificate: " + ex, ex);
            }
        } else {

            try {
                abstractCertificate = new X509CertImpl(userCert.getCertificate());
                userCert.setSubjectCommonName(((X509CertImpl) abstractCertificate).getSubject().getCommonNameString());
            } catch (Exception ex) {
                throw new StatusException("insertUserCert: Cannot parse certificate: " + ex, ex);
            }
        }

        // The serial number is stored in decimal form.
        userCert.setSerialNumber(abstractCertificate.getSerialNumber().toString());
        userCert.setValidNotAfter(abstractCertificate.getNotAfter());
        userCert.setValidNotBefore(abstractCertificate.getNotBefore());
        userCert.setIssuerCommonName(abstractCertificate.getIssuer().getCommonName());

        return abstractCertificate;
    }

	/**
	 * Finds the user certificates in SecPKI db. UserCertificate with
	 * corresponding certficate must match the target user it's type.
	 * Note: Certificate hash calculation is respected here.
	 *
	 * @param certificateRequest A UserCertificate with corresponding certificate value and
	 * the targetTypeId of the corresponding certificate we are looking for.
	 * @param connection The connection.
	 * @return UserCertificateResponse with a list of the target UserCertificates
	 * or a status code with message otherwise.
	 */
    public UserCertificateResponse findTargetUserCertificates(UserCertificateRequest certificateRequest, Connection connection) {
        UserCertificate certificate = certificateRequest.getUserCertificate();
        Integer targetCertTypeId = certificateRequest.getTargetCertTypeId();
        UserCertificateResponse resp = new UserCertificateResponse();
        String message;

        if(null == certificate) {
            message = "missing usercertificate in request";
            resp.setStatusCode(105);
            resp.setStatusMsg(message);
            Logger.logVerbose(message);
            return resp;
        }

        if(null == targetCertTypeId) {
            message = "missing targetUserCertTypeId in request";
            resp.setStatusCode(105);
            resp.setStatusMsg(message);
            Logger.logVerbose(message);
            return resp;
        }

        // The hash is computed on the request's own certificate object, which is modified, before
        // the lookup by hash.
        CertificateHashUtil.calculateHash(certificate);

        try {
            List<UserCertificate> userCertList = getUserCertificatesByCertHash(certificate.getHashCertificate(), null, connection);
			// An empty list is folded into null so both cases take the single not-found branch.
			if (userCertList != null && userCertList.isEmpty())
				userCertList = null;
            if(null == userCertList) {
                message = "user certificate not found";
                resp.setStatusCode(202);
                resp.setStatusMsg(message);
                Logger.logVerbose(message);
                return resp;
            } else if (userCertList.size() > 1)
            	Logger.logVerbose("User certificate found " + userCertList.size() + " times. Probably it belongs to several organisations.");

            List<UserCertificate> targetCertificateList = new ArrayList<UserCertificate>();
            for(UserCertificate uCert : userCertList){
                List<UserCertificate> userCertTargets = getUserIdCertificatesByType(connection, uCert.getUserIdId(), targetCertTypeId);
                if (userCertTargets != null)
					for (int i = 0; i < userCertTargets.size(); i++)
					{
						UserCertificate userCertTarget = userCertTargets.get(i);
						boolean found = false;
						for (int j = 0; j < targetCertificateList.size(); j++)
						{
							// Target certificates are deduplicated by their encoded bytes. The
							// same target is found again through each UserId that owns the source
							// certificate, for example one per organisation. The scan is quadratic
							// in the number of targets.
							if (Arrays.equals(targetCertificateList.get(j).getCertificate(), userCertTarget.getCertificate()))
								found = true;
						}
						if (! found)
							targetCertificateList.add(userCertTarget);
					}
            }

            if(!targetCertificateList.isEmpty()) {
                resp.setCertificates(targetCertificateList);
            } else {
                message = "target user certificate not found";
                resp.setStatusCode(202);
                resp.setStatusMsg(message);
                Logger.logVerbose(message);
                return resp;
            }
        } catch (Exception ex) {
            // This method never throws. Any exception becomes status 202 with the exception text,
            // the same code as "not found". 105 means a missing request field, and 0 means at
            // least one target certificate was found.
            Logger.logException(ex);
            message = "user certificate not found: " + ex;
            resp.setStatusCode(202);
            resp.setStatusMsg(message);
            Logger.logInfo(message);
            return resp;
        }

        resp.setStatusCode(0);
        resp.setStatusMsg("OK");
        return resp;
    }

	/**
	 * Finds the IDs of the UserIds which own the given certificate.
	 * Note: Certificate hash calculation is respected here.
	 *
	 * @param signCert The certificate we are looking UserID objects for.
	 * @param userId The user name of the signer given as certificate CN, as user id or as user hash.
	 * @param orgId If this value is not null, only user certificates of users in this organisation are returned.
	 * @param connection The connection.
	 * @return The IDs of the UserIds found or null.
	 * @throws StatusException
	 */
    public Long[] findUserIdIds(X509CertImpl signCert, String userId, Long orgId, Connection connection) throws StatusException
    {
        Long[] userIdIds = null;
        try
        {
        	// At first look for user certificates with the right hash and certificate type 1.
            UserCertificate uCert = new UserCertificate();
            uCert.setCertificate(signCert.getEncoded());
            uCert.setCertificateTypeId(1L);
            CertificateHashUtil.calculateHash(uCert);

            UserCertificate[] existingCerts = null;
            try
            {
            	// Search by 8 bytes hash.
            	existingCerts = findUserCertificates(uCert.getHashCertificate(), orgId, connection);
            }
            catch (StatusException ex)
            {
            	// Code 2 means no certificate was found, so the search goes on. Any other
            	// StatusException is rethrown and then wrapped as code 1013 below.
            	if (ex.getCode() != 2)
					throw ex;
            }

            // The result is either null or a non-empty array, never an empty array.
            if (null != existingCerts)
            {
            	userIdIds = new Long[existingCerts.length];
            	for (int i=0; i < existingCerts.length; i++)
            	{
            		userIdIds[i] = existingCerts[i].getUserIdId();
            	}
            }
            else
            {
            	// Otherwise look for user certificates with certificate type 2.
            	uCert = new UserCertificate();
                uCert.setCertificate(signCert.getEncoded());
                uCert.setCertificateTypeId(2L);
                CertificateHashUtil.calculateHash(uCert);

	            existingCerts = null;
	            try
	            {
	            	// Search by 8 bytes hash.
	            	existingCerts = findUserCertificates(uCert.getHashCertificate(), orgId, connection);
	            }
	            catch (StatusException ex)
	            {
	            	if (ex.getCode() != 2)
						throw ex;
	            }

            	// Use only UserIds which do not also have a certificate of type 1.
            	if (null != existingCerts)
            	{
            		List<Long> userIdIdList = new ArrayList<Long>();
            		for (UserCertificate userCert : existingCerts)
            		{
            			Long userIdId = userCert.getUserIdId();
            			List<UserCertificate> userCertsOfSameUserId = getUserIdCertificatesByType(connection, userIdId, Integer.valueOf(1));
            			if (null == userCertsOfSameUserId || userCertsOfSameUserId.isEmpty())
            				userIdIdList.add(userIdId);
            		}
            		if (! userIdIdList.isEmpty())
            			userIdIds = userIdIdList.toArray(new Long[0]);
            	}
            }
        }
        catch (Exception ex)
        {
        	// Every failure, including rethrown StatusExceptions, surfaces as code 1013. userId is
        	// used only in this message.
        	throw new StatusException(1013,
        			"Error when looking for a userID of " + userId + ": " + ex, ex);
        }
        return userIdIds;
    }

	/**
	 * Checks if the given UserId is entitled to access the given DataProcess.
	 *
	 *
	 * @param userIdId The UserId ID of the user whom access rights are checked.
	 * @param userId A user name for log messages only.
	 * @param params If this object contains a signing configuration,
	 * then that is used to check access rights. Otherwise
	 * it is looked up.
	 * @param dataProcess The name of the required DataProcess.
	 * @param connection The connection.
	 * @throws StatusException An error code with a user name in the message
	 * if access is disabled or if an error occurred.
	 * The error code is 1014 if SecPKI access is disabled and 2003 otherwise.
	 */
    public void checkAccessRights(long userIdId, String userId, CertRequestParams params,
    		String dataProcess, Connection connection) throws StatusException
    {
    	PinTanFlagsResponse signingConfig;
		boolean signatureEnabled = false;

		if (null != params)
			signatureEnabled = params.isSignatureEnabled();
		// params is non-null here, since signatureEnabled can only be true when it was read from
		// params. The cached signing config is used without any database access.
		if (signatureEnabled)
        	signingConfig = params.getSigningConfig();
		else
		{
			UserIdService2 secPKIAccess = new UserIdService2(context, session);
			try
			{
				UserId userIdObj = secPKIAccess.loadUserId(connection, userIdId, false);
	        	signingConfig = secPKIAccess.loadSigningConfig(connection, userIdObj.getId(), false);
	        	// Results are cached in params so a later check with the same params skips the
	        	// lookups.
	        	if (null != params)
	        		params.setSigningConfig(signingConfig);
	        	if (null == signingConfig)
	        	{
	        		IsSignatureEnabledResponse signatureEnabledResponse = secPKIAccess.checkSignatureEnabled(userIdObj,
	        				dataProcess, false, null, connection);
	        		signatureEnabled = signatureEnabledResponse.isEnabled();
	        		if (null != params)
	        			params.setSignatureEnabled(signatureEnabled);
	        	}
			}
			catch (Exception ex)
			{
	        	// Any failure while loading is reported as 2003, the same code as missing rights.
	        	throw new StatusException(2003,
	        			"Error when checking the access rights of " + userId + " to " + dataProcess + ": " + ex, ex);
			}
		}

    	// A non-null signing config loaded above leaves signatureEnabled false, because
    	// checkSignatureEnabled is consulted only for a null config. That case always ends in 1014
    	// with the config's status message. 2003 covers no config and no enabled signature.
    	if (! signatureEnabled)
			if (null != signingConfig)
        	{
        		throw new StatusException(1014,
        				"Der SecPKI-Zugang des Signaturzertifikatinhaber ist gesperrt." +
        						" Der Inhaber ist " + userId +
        						". Message: " + signingConfig.getStatusMsg());
        	}
        	else
        	{
        		throw new StatusException(2003, System.lineSeparator() +
        				"Der Signaturzertifikatinhaber hat keine ausreichenden Rechte in SecPKI." +
        						" Der Inhaber ist " + userId);
        	}

    	Logger.logVerbose(userId + " is allowed to access data process " + dataProcess);
    }

	/**
	 * Checks if the given UserId is entitled to access the given DataProcess.
	 *
	 *
	 * @param userIdId The UserId ID of the user whose access rights are checked.
	 * @param userId A user name.
	 * @param params If this object contains a signing configuration,
	 * then that is used to check access rights. Otherwise
	 * it is looked up.
	 * @param dataProcess The name of the required DataProcess.
	 * @param connection The connection.
	 * @return true if the signature is enabled, false otherwise.
	 * @throws SQLException
	 * @throws StatusException
	 */
    public boolean hasAccessRights(long userIdId, String userId, CertRequestParams params,
    		String dataProcess, Connection connection) throws SQLException, StatusException
    {
    	boolean signatureEnabled = false;
		if (null != params)
			signatureEnabled = params.isSignatureEnabled();
		if (! signatureEnabled)
		{
			UserIdService2 secPKIAccess = new UserIdService2(context, session);
			UserId userIdObj = secPKIAccess.loadUserId(connection, userIdId, false);
    		PinTanFlagsResponse signingConfig = secPKIAccess.loadSigningConfig(connection, userIdObj.getId(), false);
    		if (null != params)
    			params.setSigningConfig(signingConfig);
        	if (null == signingConfig)
        	{
    	        CheckDataItemAccessRequest checkDataItemAccessReq = new CheckDataItemAccessRequest();
    	        checkDataItemAccessReq.setAccessType((int)userIdId);
    	        checkDataItemAccessReq.setDataItemName(dataProcess);
    	        DataItemService dataItemService = new DataItemService(context, session);
    	        AccessCheckResponse checkDataItemAccessResp =
    	        		dataItemService.checkAccess(connection, checkDataItemAccessReq);
    	        // Access is granted only for status code 0. Unlike checkAccessRights, lookup
    	        // exceptions propagate unwrapped. A non-null signing config returns false unless
    	        // params already said enabled.
    	        signatureEnabled = checkDataItemAccessResp.getStatusCode() == 0;
    			if (null != params)
    				params.setSignatureEnabled(signatureEnabled);
        	}
		}
		return signatureEnabled;
    }

    /** Look for and retrieve an attribute certificate of a certificate from the database.
     * @param signCert The X509 certificate.
     * @return The wrapped attribute certificates.
     * @throws ParseException
     * @throws IOException */
    public AttributeCertificate[] getAttributeCertificates(X509CertImpl signCert, Connection connection)
			throws IOException, ParseException
    {
		AttributeCertificate[] attrCerts = null;

		Logger.logVerbose("Will look for an attribute certificate of the signer in the database.");
		UserCertificate userCertificate = new UserCertificate();
		userCertificate.setCertificate(signCert.getEncoded());
		userCertificate.setCertificateTypeId(1L);
		CertificateHashUtil.calculateHash(userCertificate);
		UserCertificateRequest userCertificateReq = new UserCertificateRequest();
		userCertificateReq.setUserCertificate(userCertificate);
		userCertificateReq.setTargetCertTypeId(Integer.valueOf(3));

		UserCertificateResponse userCertRespObj = findTargetUserCertificates(userCertificateReq, connection);
		// Only status 0 fills the array, and status 0 implies at least one target. On any other
		// status null is returned, not an empty array. Type 3 is the type parseCertificate reads
		// as an attribute certificate.
		if (0 == userCertRespObj.getStatusCode())
		{
			List<UserCertificate> targetCertificateList = userCertRespObj.getCertificates();
			attrCerts = new AttributeCertificate[targetCertificateList.size()];
			for (int i = 0; i < targetCertificateList.size(); i++)
			{
				UserCertificate userCertificate1 = targetCertificateList.get(i);
				attrCerts[i] = new AttributeCertificate(userCertificate1.getCertificate());
			}
		}
		return attrCerts;
    }

	/**
	 * This method replaces the TrustedCAId of the user certificates.
	 *
	 * @param hashesAndIds Pairs of the old TrustedCAId and the new TrustedCAId.
	 * @param connection The connection.
	 * @throws SQLException
	 * @throws StatusException
	 * @throws LookupException
	 */
	public void updateTrustedCaIds(Integer[][] hashesAndIds, Connection connection)
			throws SQLException, StatusException, LookupException
	{
		int count = hashesAndIds == null ? 0 : hashesAndIds.length;
		for (int i = 0; i < count; i++)
		{
			UserCertificate criteria = new UserCertificate();
			criteria.setTrustedCAId(hashesAndIds[i][0].longValue());
			// Pairs run in array order, and each sees the updates of earlier pairs. For example,
			// [[5,7],[7,9]] moves certificates from 5 through 7 to 9. Every row needs at least two
			// entries, and a null array does nothing.
			List<UserCertificate> userCerts = findByExample(criteria, connection);
			for (UserCertificate uc: userCerts)
			{
				uc.setTrustedCAId(hashesAndIds[i][1].longValue());
				upsertBo(uc, connection, false);
			}
		}
	}

	/** Convert the 4 byte hashes of the UserCertificate table into 8 byte hashes and update also the related UserCrtBelongsTo entries.
	 * @throws SQLException
	 * @throws StatusException
	 * @throws BoException */
	public void convertHashesTo8Bytes(Connection connection) throws SQLException, StatusException, BoException
	{
		Long maxHash = selectMax(new UserCertificate(), "hashCertificate", connection);
		Logger.logInfo("Maximum hashCertificate in UserCertificate is " + maxHash + ".");
		// A maximum above Integer.MAX_VALUE is taken to mean the hashes are already 8 bytes wide.
		// A null maximum means the table has no rows.
		if (null == maxHash || maxHash > Integer.MAX_VALUE)
		{
			Logger.logInfo("This system uses 8 byte long UserCertificate hashes already. No conversion from 4 bytes to 8 bytes necessary.");
			return;
		}

		List<UserCertificate> userCertificates = loadAll(connection);
		if (userCertificates.isEmpty())
			return; // No certificates installed. Nothing to do.

		UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
		for (UserCertificate uc: userCertificates)
		{
			Long oldHash = uc.getHashCertificate();

			// Delete the existing entries in UserCrtBelongsTo before the replacement.
			UserCrtBelongsTo condition = new UserCrtBelongsTo();
			condition.setHashCertificate(oldHash);
			// The links are loaded before deletion so they can be stored again under the new hash.
			// The count check makes sure exactly those rows were deleted.
			List<UserCrtBelongsTo> certificateBelongsTo = userCrtBelongsToDao.findByExample(condition, connection);
			if (! certificateBelongsTo.isEmpty())
			{
				long count = userCrtBelongsToDao.deleteBoCount(condition, connection);
				if (count != certificateBelongsTo.size())
					throw new StatusException("The deletion of the " + "UserCrtBelongsTo" + " entries" +
							" during the replacement of the old 4 bytes hash with the new 8 bytes hash" +
							" of " + "UserCertificate" + " " + oldHash + " has deleted " + count + " rows" +
							" instead of " + certificateBelongsTo.size() + ".");
			}

			// Replace the 4 bytes hash with the 8 bytes hash.
			UserCertificate oldHashSearch = new UserCertificate();
			oldHashSearch.setId(oldHash);
			// calculateHash overwrites uc's hashCertificate, so oldHash must be read before this
			// call.
			CertificateHashUtil.calculateHash(uc);
			Long newHash = uc.getHashCertificate();
			UserCertificate newHashSearch = new UserCertificate();
			newHashSearch.setId(newHash);
			Logger.logInfo("Will replace the 4 bytes hash of " + "UserCertificate" + " " + oldHash
							+ " with the 8 bytes hash " + newHash + ".");
			// The certificate row's key changes in place from oldHash to newHash. Exactly one row
			// must change, otherwise the conversion stops with an exception.
			long count = replaceBo(newHashSearch, oldHashSearch, connection);
			if (1 != count)
				throw new StatusException("The replacement of the old 4 bytes hash with the new 8 bytes hash" +
						" of " + "UserCertificate" + " " + oldHash + " has updated " + count + " rows" +
						" instead of 1.");

			// Store the previously deleted UserCrtBelongsTo entries again.
			for (UserCrtBelongsTo bt: certificateBelongsTo)
			{
				bt.setHashCertificate(newHash);
				// informCount restarts at 0 on the re-created links, so expiration warnings count
				// again from the start.
				bt.setInformCount(0L);
				userCrtBelongsToDao.upsertBo(bt, connection);
			}
		}
		Logger.logInfo("Finished the replacement of all 4 bytes hashes of " + "UserCertificate" + " entries with 8 bytes hashes.");
	}

	/** @return true if the certificate expiration warning feature is enabled. */
	public boolean isExpirationWarningEnabled()
	{
		// Both licence flags must be set for warnings to run.
		boolean enabled = context.getLicence().isSignaturePortalLicensed()
				&& context.getLicence().isCertExpirationWarningLicensed();
		if (! enabled)
			Logger.logInfo("Signature Portal certificate expiration warning thread not started, because it is disabled in the licence.");
		return enabled;
	}

	/** Send a warning to the email address of each user identity of the organisation of the given schedule
	 * which has a user certificate of type 1 and source 2 that will expire soon.
	 * @throws SQLException
	 * @throws BoException
	 * @throws StatusException */
	public void sendExpirationWarnings(OrgSchedule schedule, Connection connection)
			throws StatusException, SQLException, BoException
	{
		Long orgId = schedule.getOrgId();
		WorkflowConf conf;
		try
		{
			conf = SecPkiSessionRegistry.getInstance().getWorkflowConfCache().getWorkflowConf(orgId);
		}
		catch (ErrorCodeException ex)
		{
			throw new StatusException(ex.getMessage(), ex);
		}
		if (conf != null)
		{
			int daysBeforeExpiration = conf.getCertExpirationWarningDays();
			// A non-positive number of warning days turns warnings off for this organisation. A
			// warning count below 1 is raised to 1.
			if (daysBeforeExpiration > 0)
			{
				int warningCount = conf.getCertExpirationWarningCount();
				if (warningCount < 1)
					warningCount = 1;
				Date now = new Date();
				Date warningLimit = DateUtils.daysFromNow(daysBeforeExpiration);
				Logger.logTrace("Checking signature portal user certificates expiring between "
							+ now + " and " + warningLimit);
				UserCertificate userCertificate = new UserCertificate();
				userCertificate.setCertificateTypeId(1L);
				userCertificate.setUserCertSourceId(2L);
				// The two conditions bound validNotAfter by now and warningLimit, the window named
				// in the trace message.
				userCertificate.addPatternCondition("validNotAfter", 7, now);
				userCertificate.addPatternCondition("validNotAfter", 9, warningLimit);
				List<UserCertificate> expiredCertificates = findByExample(userCertificate, connection);
				if (! expiredCertificates.isEmpty())
				{
					UserIdService2 idService = new UserIdService2(context, session);
					UserCrtBelongsToDao belongsToDao = new UserCrtBelongsToDao(context, session);
					for (UserCertificate expiredCertificate: expiredCertificates)
					{
						UserCrtBelongsTo belongsTo = new UserCrtBelongsTo();
						// A certificate's ID is its hash, so links are searched with getId here.
						belongsTo.setHashCertificate(expiredCertificate.getId());
						belongsTo.setOrgId(orgId);
						belongsTo.addPatternCondition("informCount", 8, (long)warningCount);
						List<UserCrtBelongsTo> existingBelongsTos = belongsToDao.findByExample(belongsTo, connection);
						for (UserCrtBelongsTo existingBelongsTo: existingBelongsTos)
						{
							// Check that warningCount emails have been sent at an interval of an even fraction (1/warningCount) of the days until expiration.
							boolean sendWarningEmail = false;
							Date lastInformDate = existingBelongsTo.getLastInformDate();
							// The first warning goes out as soon as no lastInformDate is stored.
							// Later ones need fewer than warningCount sends so far and a gap of
							// daysBeforeExpiration / warningCount whole days since the last one.
							// 30 days and 3 warnings give 10 days, and 10 and 3 give 3. With 2 and
							// 3 the gap is 0, so every run after the last send qualifies.
							if (lastInformDate == null)
								sendWarningEmail = true;
							else if (existingBelongsTo.getInformCount() < warningCount
									&& DateUtils.addDays(lastInformDate, daysBeforeExpiration / warningCount).before(now))
								sendWarningEmail = true;
							if (sendWarningEmail)
							{
								UserId userId = idService.getUserId(existingBelongsTo.getUserIdId(), connection);
								sendExpirationWarning(conf, expiredCertificate, userId, connection);
								UserCrtBelongsTo belongsToCondition = new UserCrtBelongsTo();
								belongsToCondition.setHashCertificate(existingBelongsTo.getHashCertificate());
								belongsToCondition.setOrgId(existingBelongsTo.getOrgId());
								belongsToCondition.setUserIdId(existingBelongsTo.getUserIdId());
								UserCrtBelongsTo belongsToNew = new UserCrtBelongsTo();
								belongsToNew.setLastInformDate(now);
								belongsToNew.setInformCount(existingBelongsTo.getInformCount() + 1L);
								// The counter and date move only after sendExpirationWarning
								// returns. They also move when it returned without sending (other
								// identity type or no email), so such owners count as informed. If
								// sending throws, the whole run ends before this row is touched.
								// The row is addressed by hash, organisation and UserId, so only
								// this owner's counter changes.
								belongsToDao.replaceBo(belongsToNew, belongsToCondition, connection);
							}
						}
					}
				}
			}
		}
	}

	private final void sendExpirationWarning(WorkflowConf conf, UserCertificate expiredCertificate, UserId userId, Connection connection)
			throws StatusException
	{
		String firstName = null, lastName = null, email = null;
		int languageId = 0;
		// Only identity types 1 and 17 can be informed. Any other type returns without sending.
		if (userId.getUserIdTypeId().longValue() == 1L)
		{
			PersonDao2 personDao = new PersonDao2(context, session);
			try
			{
				Person person = personDao.findPersonWithContacts(connection, userId.getPersonId(), false);
				firstName = person.getFirstName();
				lastName = person.getLastName();
				email = person.getEmail();
			}
			catch (SQLException | StatusException ex)
			{
				// A failed lookup is only logged. email then stays null, and the check below
				// returns without sending.
				Logger.logException(ex);
			}
		}
		else if (userId.getUserIdTypeId().longValue() == 17L)
		{
			IdProfileDao profileDao = new IdProfileDao(context, session);
			try
			{
				IdProfile profile = profileDao.getByUserIdId(userId.getId(), connection);
				firstName = profile.getFirstName();
				lastName = profile.getLastName();
				email = profile.getEmailAddress();
				languageId = LanguageDao.codeToId(profile.getLanguage());
			}
			catch (StatusException ex)
			{
				Logger.logException(ex);
			}
		}
		else
			return;

		if (StringUtils.isEmpty(email))
		{
			Logger.logWarning("Cannot inform user " + userId + " about user certificate expiration as no email address is known.");
			return;
		}
		// The profile's language is used if known, else the configuration's default if positive,
		// else the application locale's language.
		if (languageId < 1)
		{
			languageId = LanguageDao.codeToId(context.getLocale().getLanguage());
			if (conf.getDefaultLanguageId() != null)
			{
				int defaultLanguageId = conf.getDefaultLanguageId();
				if (defaultLanguageId > 0)
					languageId = defaultLanguageId;
			}
		}
		Date expirationDate = expiredCertificate.getValidNotAfter();
		String issuer = expiredCertificate.getIssuerCommonName();
		try
		{
			// The issuer shown is the organisation from the parsed certificate. The stored issuer
			// common name remains only when parsing fails.
			X509CertImpl crt = new X509CertImpl(expiredCertificate.getCertificate());
			issuer = crt.getIssuerOrganization();
		}
		catch (ParseException | IOException ex)
		{
			Logger.logException(ex);
		}
		String languageCode = LanguageDao.idToLanguageCode(languageId);
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(languageCode));
		String strExpirationDate = format.format(expirationDate);
		Map<String, String> replacements = new HashMap<>();
		replacements.put("%FIRSTNAME%", firstName);
		replacements.put("%LASTNAME%", lastName);
		replacements.put("%CERTIFICATE_ISSUER%", issuer);
		replacements.put("%EXPIRATION_DATE%", strExpirationDate);
		try
		{
			EmailPatterns.createPattern(47, userId.getOrgId())
				.addUserRecipient(userId)
				.withPlaceholders(replacements)
				.sendTo(languageCode, connection);
		}
		catch (Exception ex)
		{
			// This exception propagates out of sendExpirationWarnings and stops the remaining
			// warnings of the run.
			throw new StatusException("Could not send the warning about an expired signature portal certificate to '" + email + "': " + ex.getMessage(), ex);
		}
	}
}
