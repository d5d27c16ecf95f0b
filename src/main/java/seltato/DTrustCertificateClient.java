package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Client to the D-Trust certificate service (CSM).
 */
public class DTrustCertificateClient {
	
	/**
	 * The HTTP/TLS client.
	 */
	private TlsSessionCache httpClient;
	/**
	 * The CSM URL.
	 */
	private String csmUrl;
	/**
	 * The sign unit used for the message authentication at the CSM.
	 */
	private SignUnit2 signUnit;

	/**
	 * Constructor.
	 * 
	 * @param certRequestUrl The URL of the certificate client service of the D-Trust CSM.
	 * @param signUnit The sign unit used for the message authentication at the CSM.
	 */
	public DTrustCertificateClient(String certRequestUrl,SignUnit2 signUnit) {
		// Set up the HTTPS client.
		BlumBlumShubRandom rnd=AppContext.getRandom();
		this.httpClient=new TlsSessionCache(rnd);
		this.httpClient.setHandler(new TlsCredentialsAdapter(signUnit));
		this.csmUrl=certRequestUrl;
		this.signUnit=signUnit;
	}
	
	/**
	 * Generates an RSA key pair and requests a certificate for it from the D-Trust CSM.
	 * 
	 * @param rsaKeyBits The RSA key size in bits.
	 * @param keyPassword The password to store encrypted the new private key under as a PKCS#12 store.
	 * @param certType The type of the requested certificate.
	 * @param dname The subject of the certificate.
	 * @param email The e-mail address of the certificate.
	 * @param domainNames The DNS names of the certificate.
	 * @param enrollCode The enrollment code.
	 * @param sigCode The signature code.
	 * @return The PKCS#12 with certificate and private key.
	 * @throws ParseException For request/response format problems.
	 * @throws IOException For TLS errors.
	 * @throws CryptoException For digest/encryption errors.
	 * @throws StatusException In case internal components are unavailable.
	 * @throws SignException In case the signing of the protection part fails.
	 * @throws WrongPasswordException If the key store cannot be protected with the key password.
	 */
	public byte[] requestCertificate(int rsaKeyBits, String keyPassword, String certType, DistinguishedName dname, String email, String[] domainNames, String enrollCode, String sigCode)
			throws ParseException, IOException, CryptoException, StatusException, SignException, WrongPasswordException {
		Logger.logInfo("Will generate an RSA key pair with "+rsaKeyBits+
				" bits length and request a '"+certType+"' certificate for it at the CSM at '"+this.csmUrl+
				"'. The certificate shall be issued to "+dname+", email="+email+", DNS="+Arrays.toString(domainNames)+".");
		RsaKeyPair keyPair=null;
		try {
			// Any key generation failure is reported as a ParseException.
			RsaKeyGenerator keyGen=new RsaKeyGenerator(rsaKeyBits,AppContext.getRandom());
			keyPair=keyGen.generate();
		}
		catch (Exception e) {
			Logger.logException(e);
			throw new ParseException("Could not generate a RSA key for the software certifiate to request at the D-Trust CSM: "+e,0);
		}
		RsaPublicKey publicKey=keyPair.getPublicKey();
		// certReqId is a non-negative 32-bit value, from 0 to 2^32-1, and the same ID is sent in
		// every poll message.
		BigInteger certReqId=new BigInteger(32,AppContext.getRandom());
		
		PkiMessage certReqMsg=new PkiMessage(this.signUnit.getSigningCert(),certType, certReqId, dname, email, null, domainNames, publicKey,enrollCode,sigCode);
		
		Logger.logVerbose("Certificate request message to the D-Trust CSM: "+certReqMsg);
		
		// Send the certificate request message.
		PkiMessage response=this.sendCmpMessage(certReqMsg);
		
		// Poll while the request is waiting.
		byte[]transactionId=response.getTransactionId();
		// Polling has no upper bound. It ends only when a response is no longer waiting or sending
		// throws.
		while (response.isWaiting()) {
			// Wait one second before polling again.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// Thread.sleep clears the interrupt status and nothing sets it again here, so an
				// interrupt only shortens one wait.
				Logger.logWarning("Interrupted while waiting to poll the D-Trust CSM: "+e.getMessage());
				// Continue with the request.
			}
			certReqMsg=new PkiMessage(this.signUnit.getSigningCert(),certReqId,transactionId);
			response=this.sendCmpMessage(certReqMsg);
		}
		
		X509CertImpl[]chain=response.getCertificates();
		if (chain==null || chain.length==0) {
			throw new ParseException("The D-Trust CSM has rejected the certificate request; the response carries no certificates.",0);
		}
		// chain is not empty here. A grant with modifications is only logged and still returned.
		if (response.isGrantedWithMods()) {
			Logger.logWarning("The D-Trust CSM has generated the requested certificate but with modifications. The certificate is  "+chain[0]);
		}
		// Return the PKCS#12 store.
		Pkcs12Store pkcs12Store=new Pkcs12Store(chain,/*cas*/null,/*ocsp*/null,keyPair.getPrivateKey(),/*affiliated*/null,/*friendly*/null);
		return pkcs12Store.encode(keyPassword);
	}
	
	/**
	 * Sends a PKI message to the D-Trust certificate service and receives the response message.
	 * 
	 * @param reqMsg The PKI certificate request message to send.
	 * @return The response from the CSM.
	 * @throws IOException For TLS errors.
	 * @throws ParseException For request/response format problems.
	 * @throws SignException In case the signing of the protection part fails.
	 * @throws MalformedURLException In case the CSM URL is malformed.
	 */
	private final PkiMessage sendCmpMessage(PkiMessage reqMsg)throws IOException, ParseException, SignException, MalformedURLException {
		// Build a document to hash.
		byte[] msg=reqMsg.getProtectedPart();
		
		// Sign the PKI message protection part.
		Sha256Digest sha256=new Sha256Digest();
		byte[] digestInfo=RsaPadding.encodeDigestInfo(msg);
		byte[] sig=this.signUnit.signWithPin(msg, digestInfo, sha256,false,false,null,false);
		// The protection is set before encoding so that the sent bytes carry it.
		reqMsg.setProtection(sig);
		
		// Encode the message.
		byte[] certReqBytes=reqMsg.getEncoded();
		
		// Send the message to the D-Trust CSM.
		Map<String,String>headers=new HashMap<String,String>();
		headers.put("Accept","application/pkixcmp");
		HttpRequest req;
		HttpResponse httpResponse;
		try {
			req=new HttpRequest2(this.csmUrl, "POST", this.httpClient, 0, Integer.MAX_VALUE, null, true, 30, headers, certReqBytes, "application/pkixcmp",false);
			req.send();
			httpResponse=req.readResponse(false);
		} catch (StatusException e) {
			throw new IOException("Could not send a request to the D-Trust CSM: "+e.getMessage(),e);
		}
		String[]contentTypes=req.getHeaderValues("Content-Type");
		boolean gotOcsp=false;
		if (null!=contentTypes && contentTypes.length>0) {
			String contentType=contentTypes[0];
			// Only the first Content-Type value is checked, by lower-case prefix. gotOcsp is true
			// only for a CMP type.
			gotOcsp=contentType.toLowerCase().startsWith("application/pkixcmp");
		}
		if (!gotOcsp) {
			throw new ParseException("The response from the D-Trust CSM is no CMP but "+(contentTypes==null?"<null>":Arrays.asList(contentTypes)),0);
		}
		try {
			return new PkiMessage(httpResponse.getBody());
		}
		catch (Exception e) {
			Logger.logException(e);
			throw new ParseException("CSM response cannot be parsed: "+e.getMessage(),0);
		}
	}
	
	/**
	 * Replaces single quotes by spaces in a D-Trust CSM parameter.
	 * @param s A D-Trust CSM parameter to be sanitized.
	 * @return The sanitized parameter.
	 */
	public static String sanitize(String s) {
		// Each single quote becomes a space, so the length is kept: a'b becomes a b. A null
		// argument throws NullPointerException.
		return s.replace('\'', ' ');
	}
}
