/*
 * Builds, signs and returns a certificate revocation list in DER form from a POST carrying dates,
 * a serial number, a hash name and an uploaded PKCS#12 soft key with its password. executePost
 * reads the request parameters and hands them to createCrl. createCrl checks the caller's right,
 * validates and parses each input, and opens a temporary sign unit from the key. It then builds
 * the CRL with the key certificate's subject as issuer and signs it with RSASSA-PSS. Finally it
 * re-parses and verifies the encoding before returning it, and executePost puts the bytes into the
 * result map as the file "secpki.der.crl".
 */
package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class CrlGenerator extends OcspCertSearch {
    
	@Override
	protected void executeGet(final AppContext appContext, final Connection con) throws ErrorCodeException {
		throw methodNotAllowedError();
	}
	
	@Override
	protected void executePost(final AppContext appContext, final Connection con) throws ErrorCodeException {
        
		// When redirect mode is enabled the POST is rejected with the wrong-parameter-count error
		// before any parameter is read.
		if (isRedirectEnabled())
			throw wrongParameterCountError();
        
        //reads the request parameters
        final HttpRequest3 request = getRequest();
		final String thisUpdateStr = request.getParameter( "crl_this_update");
		final String nextUpdateStr = request.getParameter( "crl_next_update");
		final String hashAlgName = request.getParameter( "hash_alg");
		final String serNumStr = request.getParameter( "crlsernum");
		final HttpResponse fileInfo = request.getUploadedFile( "crlsoftkeypkcs12");
		// With no uploaded file the key stays null, and createCrl then rejects the request with
		// 400.
		final byte[] pkcs12 = (null == fileInfo) ? null : fileInfo.getData();
		final String pkcs12Password = request.getParameter( "crlsoftkeypwd");
        final byte[] crlData = createCrl( serNumStr, thisUpdateStr, nextUpdateStr, hashAlgName, pkcs12, pkcs12Password, con);
        
		resultMap.put( "secpki.der.crl", new HttpResponse( crlData, "secpki.der.crl"));
	}
	
	@Override
	protected void executePut(final AppContext appContext, final Connection con) throws ErrorCodeException {

		throw methodNotAllowedError();
	}
	
	@Override
    protected Set<Integer> getAllowedMethods() {
        return METHODS_POST;
    }
    
    /**
     * Checks run in a fixed order: permission (403), then presence of each input (400), then
     * parsing of the dates, the serial number and the digest name, and then loading of the key.
     * Any failure while signing, encoding or verifying is reported as 500.
     */
    private final byte[] createCrl( final String serNumStr, final String thisUpdateStr, final String nextUpdateStr, final String hashAlgName, 
        final byte[] pkcs12, final String pkcs12Password, final Connection con) throws ErrorCodeException {
        
        // The permission is checked against the default AppContext, not the context passed to
        // executePost.
        if (!accessChecker.isAllowed("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", (ProviderSupplier) AppContext.getDefault(), con))
            throw new ErrorCodeException( "User '" + accessChecker.getUserName() + "' is not allowed to generate a certificate revocation list.", 403);
		if (null == serNumStr)
			throw new ErrorCodeException( "No serial number for the certificate revocation list to generate specified.", 400);
		if (null == thisUpdateStr)
			throw new ErrorCodeException( "No thisUpdate date for the certificate revocation list to generate specified.", 400);
		if (null == nextUpdateStr)
			throw new ErrorCodeException( "No nextUpdate date for the certificate revocation list to generate specified.", 400);
		if (null == hashAlgName)
			throw new ErrorCodeException( "No hash algorithm name for the certificate revocation list to generate specified.", 400);
        if (null == pkcs12)
            throw new ErrorCodeException( "No software key in PKCS#12 format to sign a CRL uploaded.", 400);
        // An empty password is refused as well as a missing one.
        if (null == pkcs12Password || pkcs12Password.isEmpty())
            throw new ErrorCodeException( "No password/PIN for the uploaded softkey to sign a CRL specified.", 400);

        //parse the date attributes
        Date thisUpdateDate;
        try {
            thisUpdateDate = parseDate(thisUpdateStr);
        }
        catch (ParseException ex) {
            throw new ErrorCodeException( "Could not parse the specified thisUpdate date to create a certificate revocation list: " + ex.getMessage(), 400, ex);
        }
        Date nextUpdateDate;
        try {
            nextUpdateDate = parseDate(nextUpdateStr);
        }
        catch (ParseException ex) {
            throw new ErrorCodeException( "Could not parse the specified nextUpdate date to create a certificate revocation list: " + ex.getMessage(), 400, ex);
        }
        
        //parse the serial number
        BigInteger serNum;
        try {
            // The serial number is read in base 10, so "1234" gives 1234, while a hexadecimal form
            // such as "4D2" fails to parse.
            serNum = new BigInteger( serNumStr, 10);
        }
        catch (NumberFormatException ex) {
            throw new ErrorCodeException( "Cannot parse the serial number for the certificate revocation list to generate. The serial number must contrain numbers only: " + ex.getMessage(), 0, ex);
        }

        //find the digest algorithm by its name
        Digest digest;
        try {
            digest = DigestFactory.forName(hashAlgName);
        }
		catch (Exception cex) {
            throw new ErrorCodeException( "Unknown hash algorithm \"" + hashAlgName + "\" for the certificate revocation list to generate specified.", 400, cex);
        }
        
        //gets the SoftSign manager
        final SoftSignManager SoftKeyCSM = AppContext.getDefault().getSoftSignManager();
        
        //tries to use the uploaded software key to sign the CRL
        SignUnit2 signUnit;
        try {
            // The uploaded PKCS#12 data and password are turned into a temporary sign unit. A
            // wrong password or unreadable key ends as 400 with the underlying message.
            signUnit = SoftKeyCSM.uploadSoftSignUnit( pkcs12, pkcs12Password, con);
        }
        catch (Exception ex) {
            throw new ErrorCodeException( "Cannot use the soft key which has been uploaded to sign this CRL with: " + ex.getMessage(),
                400, ex);
        }

        //creates the CRL to sign, signed with RSASSA-PSS
        final boolean rsaSsaPss = true;
		// The PSS parameters are built from the chosen digest's algorithm identifier and its
		// output length. The signature algorithm in the CRL therefore follows the requested hash.
		final RsaPssParams rsaPssParams = new RsaPssParams( digest.getAlgorithmId(), digest.getDigestLength());
        final AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier( Asn1ObjectId.create( Asn1ObjectId.RSASSA_PSS), rsaPssParams);
        X509CertImpl issuerCert;
        CertificateRevocationList crl;
        try {
            issuerCert = signUnit.getSigningCert();
            final DistinguishedName tbsIssuer = issuerCert.getSubject();
            // The issuer name is the subject of the sign unit's certificate. That same certificate
            // is later used to verify the result, so both sides stay consistent.
            crl = new CertificateRevocationList( sigAlgId, tbsIssuer, thisUpdateDate, nextUpdateDate, serNum);
        }
        catch (Exception ex) {
            throw new ErrorCodeException( "Cannot create the certificate revocation list: " + ex.getMessage(), 400, ex);
        }

        //signs the prepared CRL
        try {
            // The hash of the to-be-signed part is passed to the sign unit both raw and wrapped as
            // DigestInfo. The rsaSsaPss flag is true, matching the RSASSA-PSS identifier already
            // set in the CRL.
            final byte[] tbs = crl.computeTbsHash();
            
			final byte[] digestInfo = RsaPadding.encodeDigestInfo( tbs, digest);
            final byte[] signature = signUnit.signWithPin( tbs, digestInfo, digest, rsaSsaPss, false, null, false);

            //as the CRL has been signed, closes the temporary SignUnit object 
            Logger.logTrace("Closing the temporary sign unit "+signUnit+" since the CRL has been signed.");
            // The sign unit is closed as soon as the signature exists, before the signature is
            // attached and the CRL encoded.
            signUnit.closeSignUnit();
            crl.setSignature( signature);

            //encodes the signed CRL and returns the encoding
            final byte[] encodedCRL = crl.getEncoded();

            //parses the generated CRL to check its consistency
            CertificateRevocationList parsedCRL = new CertificateRevocationList( (Asn1Sequence)Asn1Parser.parse( encodedCRL));
            // The encoded bytes are parsed again and verified against the issuer certificate, so
            // the check covers exactly what is returned. A thrown verification error is logged and
            // kept as text. If verify just returns false, the text stays null and the message ends
            // in "null".
            boolean validSignature = false;
            String sigVerErrMsg = null;
            try {
                validSignature = parsedCRL.verify( issuerCert, null, false, new ArrayList<>());
            }
            catch (Exception ex) {
                Logger.logException( ex);
                sigVerErrMsg = "Cannot verify the generated CRL: " + ex.getMessage();
            }
            if (!validSignature)
                throw new StatusException( "The generated certificate revocation list could not be verified: " + sigVerErrMsg);

            Logger.logVerbose( "CRL generated: " + parsedCRL);
            return encodedCRL;
        }
        catch (Exception ex) {
            // Every exception in the signing block, including the StatusException from a failed
            // verification, becomes a 500 error that keeps the original as its cause.
            throw new ErrorCodeException( "Could not sign the generated certificate revocation list: " + ex.getMessage(), 500, ex);
        }
    }
}
