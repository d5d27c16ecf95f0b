package seltato;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Certificate check request.
 * Contains all relevant information for a certificate check, including the
 * response from the certificate check result.
 */
public class CertificateCheckRequest {
    
    /**
     * Null only if the single-certificate constructor was given null; toEncodedRequest then
     * throws, and matchesRequest returns false.
     */
    private AbstractCertificate certificate;
    
    private Profile signedData;
    
    private Map<BigInteger, OcspResponse> ocspResponses;
    
    private Map<DistinguishedName, CertificateRevocationList> responsesByCertId;
    
    private String defaultOcspUrl;
    
    private boolean alwaysUseDefaultOcspUrl;
    
    /**
     * Never null; setExtensions replaces the contents and getExtensions returns a new array, so
     * changing that array does not change the request.
     */
    private LinkedList<OcspResponseData> extensions = new LinkedList<>();
    
    private LinkedList<CrlInfo> attributes = new LinkedList<>();

    /**
     * Stays null until set; matchesRequest never matches a previous request whose type is null.
     */
    private Integer certStatusType;

    /**
     * Created lazily, so getMessages returns null until the first message is added.
     */
    private List<String> messages;

    private String resultMessage;

    private AbstractCertificate[] certificateChain;

    private boolean includeCertificates;

    private boolean requireNonRepudiation;

    private Date dateToCheck;

    private Date dateOfCheck;

    /**
     * Defaults to true, as do allowPseudonym, allowUnknownStatus, usePreviousResponse and
     * allowSignerCheck.
     */
    private boolean requireNonRepudiationFlag = true;

    private String responderId;

    private boolean allowPseudonym = true;

    private boolean allowUnknownStatus = true;

    /**
     * In seconds, default 0. With 0, isCacheValid is false for any dateOfCheck that is not in the
     * future, while matchesRequest still accepts requests less than one second apart.
     */
    private int cacheTimeLimit;

    private boolean checkIssuer = true;
    
    private int signerInfoIndex;
    
    private boolean returnCompleteCrl;
    
    private boolean usePreviousResponse = true;
    
    private boolean allowSignerCheck = true;

    /**
     * Passed to the chain validation: whether the certificates of auto-locking trustcenter units are
     * checked, and whether the mechanism for stamp CAs without a real trust anchor is on. Null
     * leaves the validator's default.
     */
    private Boolean checkAutolockingTcUnitCertificates;

    private Boolean fakeStampCAMechanismEnabled;

    /**
     * Set by the check: the signature or request carried every intermediate CA of the chain.
     */
    private boolean allIntermediateCasPresent;

    /**
     * Set by the check: the trusted CA of the chain has an id above 10000 (a CA of a trusted list).
     */
    private boolean highTrustedCaId;

    /**
     * The OID of a profession the certificate must name in its admission, or null for no such check.
     */
    private String requiredProfessionOid;

    /**
     * The type of the certificate as the OCSP request for it needs it, or null.
     */
    private Integer certType;

    /**
     * Whether the revocation of the certificate has already been checked (default true); the
     * importer of OCSP responses clears it before it has a CRL check made.
     */
    private boolean revocationChecked = true;

    /**
     * Whether failures of the check are final (default true); cleared for checks whose outcome is
     * only reported.
     */
    private boolean strictMode = true;

    /**
     * Whether a CRL may be used for the revocation check (default true); cleared when only an
     * OCSP response is wanted.
     */
    private boolean checkCrl = true;

    /**
     * Constructor requiring the signed data and the index of the signer info
     * to be checked.
     * 
     * @param signedData the signed data object to be checked
     * @param signerInfoIndex the index of the signer info to be checked
     * 
     * @throws StatusException if the certificate or date could not be read
     *                         from the signed data
     */
    public CertificateCheckRequest(Profile signedData, int signerInfoIndex)
        throws StatusException
    {
        // Any failure to read the signer certificate or date becomes a StatusException; only the
        // text of the cause is kept.
        this.signerInfoIndex = signerInfoIndex;
        this.signedData = signedData;
        Date date;
        try {
            certificate = signedData.getCertificateAt(signerInfoIndex);
            date = signedData.getTimestampDate(signerInfoIndex);
        } catch(Exception e) {
            throw new StatusException("Cannot get " + signerInfoIndex + ". signerInfo: " + e);
        }
        // If the signed data has no signing date, the check falls back to the current time.
        if(null != date) {
            dateToCheck = date;
        } else
            dateToCheck = new Date();
        dateOfCheck = new Date();
    }

    /**
     * Constructor requiring only a certificate to be checked.
     * 
     * @param certificate the certificate to be checked
     */
    public CertificateCheckRequest(AbstractCertificate certificate) {
        // Leaves signedData null and signerInfoIndex 0, and checks the certificate as of now.
        this.certificate = certificate;
        this.dateOfCheck = new Date();
        this.dateToCheck = new Date();
    }

    /**
     * Returns the signed data object that is associated with this certificate
     * check. May be <code>null</code> if certificate was passed only.
     * 
     * @return the signed data object that this check is performed on
     */
    public Profile getSignedData() {
        return signedData;
    }

    /**
     * Returns the certificate to be checked.
     * 
     * @return the certificate to be checked
     */
    public AbstractCertificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the OCSP responses.
     * 
     * @param ocspResponses a map with OCSP responses
     */
    public void setOcspResponses(Map<BigInteger, OcspResponse> ocspResponses) {
        this.ocspResponses = ocspResponses;
    }
    
    /**
     * Returns the current associated OCSP responses
     * @return  ocspResponses
     */
    public Map<BigInteger, OcspResponse> getOcspResponses() {
        return ocspResponses;
    }
    
    /**
     * Sets the CRL responses.
     * @param responsesByCertId
     */
    public void setResponsesByCertId(Map<DistinguishedName, CertificateRevocationList> responsesByCertId) {
        this.responsesByCertId = responsesByCertId;
    }
    
    /**
     * Returns the CRL responses
     * @return  responsesByCertID
     */
    public Map<DistinguishedName, CertificateRevocationList> getResponsesByCertId() {
        return responsesByCertId;
    }

    /**
     * Sets the default OCSP url.
     * @param defaultOcspUrl
     */
    public void setDefaultOcspUrl(String defaultOcspUrl) {
        this.defaultOcspUrl = defaultOcspUrl;
    }

    /**
     * Returns the default OCSP url
     * 
     * @return the default url
     */
    public String getDefaultOcspUrl() {
        return defaultOcspUrl;
    }
    
    /**
     * Sets whether the default OCSP URL is always used.
     * @param defaultOcspUrlUsed
     */
    public void setAlwaysUseDefaultOcspUrl (boolean defaultOcspUrlUsed ) {
        this.alwaysUseDefaultOcspUrl = defaultOcspUrlUsed;
    }

    /**
     * Returns whether the default OCSP URL is always used.
     * 
     * @return the current default ocsp url mode
     */
    public boolean isAlwaysUseDefaultOcspUrl() {
        return alwaysUseDefaultOcspUrl;
    }
    
    /**
     * Adds another OCSP response data
     * @param extension
     */
    public void addExtension(OcspResponseData extension) {
        extensions.add(extension);
    }
    
    /**
     * Sets the complete extensions as array
     * @param extensions
     */
    public void setExtensions(OcspResponseData[] extensions) {
        this.extensions.clear();
        // Throws NullPointerException for a null array, and the old list is already cleared by
        // then.
        this.extensions.addAll(Arrays.asList(extensions));
    }
    
    /**
     * Return the entire array of extensions
     * @return the extensions
     */
    public OcspResponseData[] getExtensions() {
        return extensions.toArray(new OcspResponseData[0]);
    }
    
    /**
     * Adds an attribute to the list.
     * @param attribute
     */
    public void addAttribute(CrlInfo attribute) {
        attributes.add(attribute);
    }
    
    /**
     * Sets an array of attributes.
     * @param attributes
     */
    public void setAttributes(CrlInfo[] attributes) {
        this.attributes.clear();
        // Same rule as setExtensions: a null array throws after the list has been cleared.
        this.attributes.addAll(Arrays.asList(attributes));
    }
    
    /**
     * Returns the currently set attributes.
     * @return set of attributes
     */
    public CrlInfo[] getAttributes() {
        return attributes.toArray(new CrlInfo[0]);
    }
    
    /**
     * Returns the type of certificate status that was checked.
     * 
     * @return a certificate status type
     */
    public Integer getCertStatusType() {
        return certStatusType;
    }

    /**
     * Sets the type of certificate status that will be checked.
     * 
     * @param certStatusType the type of certificate status that was checked
     */
    public void setCertStatusType(Integer certStatusType) {
        this.certStatusType = certStatusType;
    }

    /**
     * Adds a message to print out later.
     * 
     * @param message the message to add
     */
    public void addMessage(String message) {
        if(null == messages)
            messages = new ArrayList<>();
        messages.add(message);
    }
    
    /**
     * Returns all messages as a list.
     * 
     * @return all messages as a list
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Sets a result message and adds it to the messages.
     * 
     * @param resultMessage the message to explain the result
     */
    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage; 
        // Each call also appends to messages, so setting the result twice leaves two entries.
        this.addMessage(resultMessage);
    }
    
    /**
     * Returns the result message.
     * 
     * @return the result message
     */
    public String getResultMessage() {
        return resultMessage;
    }
    
    /**
     * Sets the certificate chain.
     * 
     * @param certificateChain the certificate chain to set
     */
    public void setCertificateChain(AbstractCertificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }
    
    /**
     * Returns the certificate chain.
     * 
     * @return the certificate chain
     */
    public AbstractCertificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Specifies whether to include the found certificate chain.
     * 
     * @param includeCertificates if <code>true</code> the certificate
     * 							  chain will be returned
     */
    public void setIncludeCertificates(boolean includeCertificates) {
        this.includeCertificates = includeCertificates;
    }
    
    /**
     * Returns whether to include the certificate chain.
     * 
     * @return <code>true</code> if the certificate chain is to be returned.
     */
    public boolean isIncludeCertificates() {
        return includeCertificates;
    }

	/**
     * Specifies whether the signer must be a non repudiation certificate.
     * 
	 * @param requireNonRepudiation the requireNonRepudiation to set
	 */
	public void setRequireNonRepudiation(boolean requireNonRepudiation) {
		this.requireNonRepudiation = requireNonRepudiation;
	}
	
	/**
     * Returns whether the signer must be a non repudiation certificate.
     * 
     * @return whether to check also if the certificate is a non repudiation certificate
     */
	public boolean isRequireNonRepudiation() {
		return requireNonRepudiation;
	}

	/**
     * Defines the date, that will be checked for certificate usages.
	 * @param dateToCheck
	 */
	public void setDateToCheck(Date dateToCheck) {
		this.dateToCheck = dateToCheck;
	}

	/**
     * Returns the date, that will be checked for certificate usages.
	 * @return the date to check
	 */
	public Date getDateToCheck() {
		return dateToCheck;
	}

	/**
     * Defines the date (usually "now()") the check will be performed.
	 * @param dateOfCheck
	 */
	public void setDateOfCheck(Date dateOfCheck) {
		this.dateOfCheck = dateOfCheck;
	}

	/**
	 * Returns the date (usually "now()") the check will be performed.
	 * @return the date of check
	 */
	public Date getDateOfCheck() {
		return dateOfCheck;
	}
	
	/**
     * Defines whether a 'non-repudiation' usage flag is required.
     * 
	 * @param requireNonRepudiationFlag
	 */
	public void setRequireNonRepudiationFlag(boolean requireNonRepudiationFlag) {
		this.requireNonRepudiationFlag = requireNonRepudiationFlag;
	}

	/**
     * Returns whether a 'non-repudiation' usage flag is required.
	 * @return the flag to require non-repudiation
	 */
	public boolean isRequireNonRepudiationFlag() {
		return requireNonRepudiationFlag;
	}

	public String getResponderId() {
		return responderId;
	}

	public void setResponderId(String responderId) {
		this.responderId = responderId;
	}

	/**
	 * Sets whether a pseudonym is allowed, default set to true.
	 */
	public void setAllowPseudonym(boolean allowPseudonym) {
		this.allowPseudonym = allowPseudonym;
	}

	public boolean isAllowPseudonym() {
		return allowPseudonym;
	}

    /** 
     * Sets whether the flag 'returnCompleteCrl' is set to true or false.
     * Note, that this flag is also compared when matching a previous request.
     * @param returnCompleteCrl
     */
	public void setReturnCompleteCrl(boolean returnCompleteCrl) {
		this.returnCompleteCrl = returnCompleteCrl;
	}

    /**
     * Returns the status of the 'returnCompleteCrl' flag.
     * @return true, if the complete CRL shall be returned, false otherwise
     */
	public boolean isReturnCompleteCrl() {
		return returnCompleteCrl;
	}

    /** 
     * Sets whether a previous validation response shall be used or not.
     * 
     * @param usePreviousResponse flag that determines whether a previous response shall be used or not
     */
    public void setUsePreviousResponse(boolean usePreviousResponse) {
        this.usePreviousResponse = usePreviousResponse;
    }

    /**
     * @return the status of the "usePreviousResponse" flag
     */
    public boolean isUsePreviousResponse() {
        return usePreviousResponse;
    }
	
	/**
     * Returns an encoded identifier of the request, built from the issuer,
     * the serial number and the request flags.
	 * @return a new encoded request instance
	 */
	public BinaryData toEncodedRequest() {
		// SHA-1 over issuer encoding, serial bytes and three flag bytes, in that order. Changing
		// the order changes every identifier. alwaysUseDefaultOcspUrl and the default OCSP URL are
		// not hashed, although matchesRequest compares them.
		Sha1Digest digest = new Sha1Digest();
		
		digest.update(getCertificate().getIssuer().getEncoded());
		digest.update(getCertificate().getSerialNumber().toByteArray());
		digest.update(this.isRequireNonRepudiationFlag() ? new byte[] {1} : new byte[] {0});
		digest.update(this.isAllowPseudonym() ? new byte[] {1} : new byte[] {0});
		digest.update(this.isReturnCompleteCrl() ? new byte[] {1} : new byte[] {0});
		return new BinaryData(digest.digest());
	}

    /**
     * The function compares checkRequest (this object) with param initialRequest to know
     * if this request was already be done before.
     * @param  initialRequest is the the first same request was done before
     * @param  certStatusType the requested certificate status type
     * @return true/false
     */
    public boolean matchesRequest(CertificateCheckRequest initialRequest, int certStatusType) {
        
        // Check if the matching request is too old, if so, return false.
        if ( (getDateOfCheck().getTime() - initialRequest.getDateOfCheck().getTime()) / 1000L > cacheTimeLimit )
            return false;
        
        // Check if certStatusType is compatible
        Integer intObj = initialRequest.getCertStatusType();
        // Uses this request's cacheTimeLimit, not the earlier request's. Seconds are truncated:
        // with a limit of 60, a gap of 60.9 s (60) still matches and 61.5 s (61) does not.
        if ( intObj == null )
            return false;
        // Only the pair 0 and 1 is rejected, in either direction. Equal types and any other codes
        // pass.
        if ( intObj.intValue() == 0 && certStatusType == 1 )
            return false;
        if ( intObj.intValue() == 1 && certStatusType == 0 )
            return false;
        
        // Check if initialRequest refers to the same certificate as this object
        AbstractCertificate cert = getCertificate();
        // A missing certificate, issuer or serial number on either side means no match instead of
        // an exception.
        if ( cert == null )
            return false;
        DistinguishedName name = cert.getIssuer();
        if ( name == null )
            return false;
        AbstractCertificate initialCert = initialRequest.getCertificate();
        if ( initialCert == null )
            return false;
        DistinguishedName name2 = initialCert.getIssuer();
        if ( name2 == null )
            return false;
        // Issuers are compared by their encoded form, and an encoding error counts as a mismatch.
        try {
            if ( ! Arrays.equals (name.getEncoded(), name2.getEncoded()) )
                return false;
        } catch( Exception e ) {
            return false;
        }
            
        // Check serial numbers
        BigInteger integer = cert.getSerialNumber();
        if ( integer == null )
            return false;
        BigInteger integer2 = initialCert.getSerialNumber();
        if ( integer2 == null )
            return false;
        if ( ! integer.equals( integer2 ) )
            return false;
        
        // Now check all flags (boolean) of this request.
        if ( isRequireNonRepudiationFlag() != initialRequest.isRequireNonRepudiationFlag() )
            return false;
        if ( isAllowPseudonym() != initialRequest.isAllowPseudonym() )
            return false;
        if ( isReturnCompleteCrl() != initialRequest.isReturnCompleteCrl() )
            return false;
        if ( isAlwaysUseDefaultOcspUrl() != initialRequest.isAlwaysUseDefaultOcspUrl() )
            return false;
        // Finally compare default OCSP urls.
        String url1 = initialRequest.getDefaultOcspUrl();
        String url2 = getDefaultOcspUrl();
        // URLs match when equal or when both are null.
        if ( url1 != null && ! url1.equals(url2) )
            return false;
        if ( url1 == null && url2 != null )
            return false;
         
        // If we get here then the initialRequest and this request (checkRequest) are
        // identical regarding Certificate and Certificate elements and all flags.
        return true;
    }

    /**
     * Checks whether the cache is still valid. The cache is invalid when the
     * specified limit span has elapsed since the date of check.
     * 
     * @return <code>true</code> if the cache is valid
     */
    public boolean isCacheValid() {
        // Uses < while matchesRequest uses >, so an age of exactly cacheTimeLimit seconds is
        // invalid here but still matches there.
        return ((System.currentTimeMillis() - getDateOfCheck().getTime()) / 1000L) < cacheTimeLimit;
    }

    /**
     * Sets the maximum age of a certificate check result that is still valid.
     * The span is defined in seconds.
     * 
     * @param cacheTimeLimit the time span in seconds a check result is still valid
     */
    public void setCacheTimeLimit(int cacheTimeLimit) {
        this.cacheTimeLimit = cacheTimeLimit;
    }

    /**
     * Whether the issuer of the certificate is checked too (true unless switched off).
     */
    public boolean isCheckIssuer() {
        return checkIssuer;
    }

    /**
     * Switches the check of the certificate's issuer on or off.
     */
    public void setCheckIssuer(boolean checkIssuer) {
        this.checkIssuer = checkIssuer;
    }

    /**
     * Returns the index of the signer info that should be checked if this is a signed data check.
     * 
     * @return the signer info index
     */
    public int getSignerInfoIndex() {
        return signerInfoIndex;
    }

    /**
     * Specifies whether signer checks are allowed.
     * 
     * @param allowSignerCheck the allow signer check flag
     */
    public void setAllowSignerCheck(boolean allowSignerCheck) {
        this.allowSignerCheck = allowSignerCheck;
    }
    
    /**
     * Returns whether signer checks are allowed.
     * 
     * @return the allow signer check flag
     */
    public boolean isAllowSignerCheck() {
        return allowSignerCheck;
    }

    /**
     * Returns whether allowUnknownStatus is set to true or false.
     *
     * @return the allow unknown status flag
     */
    public boolean isAllowUnknownStatus() {
		return allowUnknownStatus;
	}

	public void setAllowUnknownStatus(boolean allowUnknownStatus) {
		this.allowUnknownStatus = allowUnknownStatus;
	}

    public Boolean isCheckAutolockingTcUnitCertificates() {
        return checkAutolockingTcUnitCertificates;
    }

    public void setCheckAutolockingTcUnitCertificates(Boolean checkAutolockingTcUnitCertificates) {
        this.checkAutolockingTcUnitCertificates = checkAutolockingTcUnitCertificates;
    }

    public Boolean isFakeStampCAMechanismEnabled() {
        return fakeStampCAMechanismEnabled;
    }

    public void setFakeStampCAMechanismEnabled(Boolean fakeStampCAMechanismEnabled) {
        this.fakeStampCAMechanismEnabled = fakeStampCAMechanismEnabled;
    }

    public boolean isAllIntermediateCasPresent() {
        return allIntermediateCasPresent;
    }

    public void setAllIntermediateCasPresent(boolean allIntermediateCasPresent) {
        this.allIntermediateCasPresent = allIntermediateCasPresent;
    }

    public boolean isHighTrustedCaId() {
        return highTrustedCaId;
    }

    public void setHighTrustedCaId(boolean highTrustedCaId) {
        this.highTrustedCaId = highTrustedCaId;
    }

    public String getRequiredProfessionOid() {
        return requiredProfessionOid;
    }

    public void setRequiredProfessionOid(String requiredProfessionOid) {
        this.requiredProfessionOid = requiredProfessionOid;
    }

    public boolean isRevocationChecked() {
        return revocationChecked;
    }

    public void setRevocationChecked(boolean revocationChecked) {
        this.revocationChecked = revocationChecked;
    }

    public boolean isCheckCrl() {
        return checkCrl;
    }

    public void setCheckCrl(boolean checkCrl) {
        this.checkCrl = checkCrl;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public Integer getCertType() {
        return certType;
    }

    public void setCertType(Integer certType) {
        this.certType = certType;
    }

    @Override
    public String toString() {
        return 
            "Check request: Certificate " + ((certificate == null) ? "not " : "") + "set. " +
            "Signed data " + ((signedData == null) ? "not " : "") + "set. " + 
            "Default OCSP URL = " + defaultOcspUrl + ". Default OCSP URL " +
            "will " + ((alwaysUseDefaultOcspUrl) ? "always be used." : "only be used if there is " +
            "no OCSP URL neither in the certificate nor in the database.")+
            ((ocspResponses == null) ? "0" : Integer.toString(ocspResponses.size())) + " OCSP responses set. " + 
            "Performed cert status check type = " + certStatusType + ". " +
            "Result message = \"" + resultMessage + "\". " +
            "Date to check for = " + this.dateToCheck + ". " +
            "Date of check " + this.dateOfCheck + ". " +
            "Require non repudiation flag = " + this.requireNonRepudiationFlag + ". " +
            "Allow pseudonym = " + this.allowPseudonym + ". " +
            "Cache time limit = " + this.cacheTimeLimit + ". " +
            "Signer info index = " + this.signerInfoIndex + ". " +
            "Return complete CRL = " + this.returnCompleteCrl + ".";
    }
    
}
