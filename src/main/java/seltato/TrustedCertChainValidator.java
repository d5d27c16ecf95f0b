/*
 * Checks a server's certificate chain as a FileHandler callback. A server certificate whose
 * encoded bytes equal a configured trusted certificate is accepted at once. Any other certificate
 * is checked by CertChainValidator2 against a store built from the trusted certificates, with the
 * rest of the chain as intermediates. After that, one of its DNS names must match the connected
 * host. Each rejection is reported as an IOException.
 */
package seltato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * This class handles the certificates of an SSL connection.
 */
public class TrustedCertChainValidator implements FileHandler
{
	/**
	 * Holds certificates compared by their encoded bytes, and it backs the exact-match shortcut in
	 * handleFiles.
	 */
	private Set<BinaryData> trustedCerts;
	private CertChainValidator2 chainValidator;
	
	/**
	 * Construct a cert handler which accepts only the given trusted certificates
	 * or certificates validated against them.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public TrustedCertChainValidator(List<byte[]> trustedCerts)
	{
		// Prepare a certificate chain validator using these certificates as CA.
		Hashtable store=new Hashtable<>();
		this.trustedCerts=new HashSet<>();
		for (byte[] certData: trustedCerts)
		{
			try
			{
				// The bytes are added before parsing, so a certificate that fails to parse still
				// counts for the exact match but never reaches the validator's store.
				this.trustedCerts.add(new BinaryData(certData));
				X509CertImpl addCert= new X509CertImpl(certData, true);
				CertStoreHelper.addToMap(store, addCert, null, null, null); // Adds the cert to the store.
				Logger.logVerbose("Imported trusted cert "+addCert.getSubject().getName()+" into CertificateListValidator");
			}
			catch (Exception ex)
			{
				// A failing certificate is only logged, and the loop goes on with the next one.
				Logger.logError("Could not add the certs to the chain validator: "+ex.getMessage());
			}
		}
		this.chainValidator=new CertChainValidator2(new CaCertStore(store, null, null));
		Logger.logVerbose("CertificateListValidator initialized with "+this.trustedCerts.size()+" certificates.");
	}
	
	/**
	 * @param chainValidator An already prepared object.
	 * @param trustedCerts All certificates which are accepted as valid server certificates in HTTPS connections.
	 */
	public TrustedCertChainValidator(CertChainValidator2 chainValidator, Set<BinaryData> trustedCerts)
	{
		this.chainValidator=chainValidator;
		this.trustedCerts=trustedCerts;
		Logger.logVerbose("CertificateListValidator initialized with "+this.trustedCerts.size()+" certificates.");
	}
	
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void handleFiles(X509CertImpl[] chain, String hostname) throws IOException
	{
		X509CertImpl serverCert;
		X509CertImpl[] intermediateCerts=null;
		byte[] serverCertData;
		try
		{
			// An empty chain throws here and comes out as the unparsable-chain IOException.
			serverCert=chain[0];
			serverCertData=serverCert.getEncoded();
			if (chain.length>1)
			{
				// For a chain of three certificates, the intermediates are elements 1 and 2; with
				// a single certificate the value stays null.
				intermediateCerts=new X509CertImpl[chain.length-1];
				System.arraycopy(chain, 1, intermediateCerts, 0, chain.length-1);
			}
		}
		catch (Exception ex) { throw new IOException("The server has sent a cert chain that is not parsable: "+ex); }
		
		if (trustedCerts==null||!trustedCerts.contains(new BinaryData(serverCertData)))
		{
			// With a null or empty set, no certificate that failed the exact match can pass.
			if (trustedCerts==null||trustedCerts.isEmpty())
				throw new IOException("There were no trusted certs configured so the cert "+serverCert.getSubject().getName()+" can't be validated");
			
			if (null==chainValidator)
				throw new IOException("CertificateChainValidator is null");
			
			List<String> trustResults=new ArrayList<>();
			List usedAlgos=new ArrayList<>();
			boolean isHashRevocationAllowed=false;
			boolean ignoreExpired=false;
			boolean allowSelf=false;
			boolean insecureHashAllowed=false;
			// The intermediates are stored on the validator before validate, which reads them as
			// part of its state.
			chainValidator.setIntermediateCerts(intermediateCerts);
			
			// Only a result of 1 counts as acceptance, with all four boolean options passed as
			// false, and the collected result messages are logged before the rejection.
			if (1!=chainValidator.validate(serverCert,
				new Date(),
				trustResults, usedAlgos,
				isHashRevocationAllowed,
				ignoreExpired,
				allowSelf,
				insecureHashAllowed))
			{
				Logger.logWarning("Server certificate of "+serverCert.getSubject().getName()+" not accepted during certificate chain validation.");
				for (String result: trustResults)
					Logger.logWarning(result);
				throw new IOException("Server certificate of "+serverCert.getSubject().getName()+" not accepted during certificate chain validation.");
			}
			
			// Only the certificate's DNS names are compared, and the first match ends the check
			// successfully.
			for (String dnsName: serverCert.getDnsNames())
			{
				if (matchesHostName(hostname,dnsName))
				{
					Logger.logVerbose("Server certificate of "+serverCert.getSubject().getName()+" contains the subject name \""+dnsName+"\" which matches the connected host name \""+hostname+"\".");
					return;
				}
			}
			
			throw new IOException("Server certificate of "+Arrays.asList(serverCert.getDnsNames())+" does not contain a subject name matching the connected host name \""+hostname+"\".");
		}
		else Logger.logVerbose("Server certificate of "+serverCert.getSubject().getName()+" is identical to a configured trusted certificate.");
	}
	
	public static boolean matchesHostName(String hostName, String certifiedHostName)
	{
		int tlsCertLength;
		hostName=hostName.toLowerCase();
		String certName=certifiedHostName.toLowerCase();
		
		boolean anyHost=certName.startsWith("*.");
		if (anyHost) certName=certName.substring(2);
		tlsCertLength=certName.indexOf('.');
		
		if (0>=tlsCertLength)
		{
			Logger.logWarning("Certified host name "+certifiedHostName+" ignored since it does not contain enough dots.");
			return false;
		}
		else if (anyHost) // Check host name's domain (length might be greater since sub-domains can have additional labels).
		{
			return hostName.endsWith("."+certName);
		}
		else // Check complete host name without any wildcards.
			return hostName.equals(certName);
	}
}
