/*
 * Decides whether an HTTPS certificate chain is trusted by trying a validator built from the JVM's
 * default trust store first, then one built from a PEM list stored in a jar. Synchronized getters
 * build both validators lazily. Each is kept in a static field together with a set of the DER
 * bytes of its trusted certificates, and is wrapped in a new TrustedCertChainValidator on every
 * call. When both validators reject the chain, CA issuer certificates named in Authority
 * Information Access extensions are downloaded over HTTP and appended to the chain. The enlarged
 * chain is then checked once more by a single recursive call.
 */
package seltato;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertChainValidator implements FileHandler
{
	/**
	 * Built by getJavaStore and reused; it stays null until a build succeeds, so a failed build is
	 * tried again on the next call.
	 */
	private static CertChainValidator2 javaStore;
	/**
	 * DER bytes of each certificate loaded into javaStore, handed with it to each
	 * TrustedCertChainValidator; reassigned at the start of every build attempt.
	 */
	private static HashSet<BinaryData> javaCertKeys;
	
	/**
	 * Same cache-on-success rule as javaStore, but filled from the cacert.pem entry of a jar.
	 */
	private static CertChainValidator2 mozillaStore;
	private static HashSet<BinaryData> mozillaCertKeys;

	@Override
	public void handleFiles(X509CertImpl[] certchain, String url)
			throws IOException 
	{
		validateChain(certchain, url, false);
	}
	
	/**
	 * The first store whose validator accepts the chain ends the call. An IOException from a store
	 * is kept as lastError and the next store is tried. ca_issuer_checked_already is true only on
	 * the recursive call below, which stops that call from downloading again, so recursion is at
	 * most one level deep.
	 */
	public static void validateChain(X509CertImpl[] certchain, String url, boolean ca_issuer_checked_already) throws IOException
	{
		IOException lastError = null;
		
		CertChainValidator2 javaCCVal = getJavaStore();
		if ( null != javaCCVal )
		{
			TrustedCertChainValidator ccvu = new TrustedCertChainValidator ( javaCCVal, javaCertKeys );
			try {
				ccvu.handleFiles(certchain, url);
				Logger.logVerbose("The HTTPS cert chain is trusted by the java system trust store");
				return;
			} catch ( IOException e1 ) {
				lastError = e1;
				Logger.logInfo("The HTTPS cert chain is not trusted by the java system trust store: " + e1);
			}
		}
		else
		{
			Logger.logInfo("No certificates found in the java system trust store to validate the https cert chain.");
		}
		
		CertChainValidator2 mozillaCCVal = getMozillaStore();
		if ( null != mozillaCCVal )
		{
			TrustedCertChainValidator ccvu = new TrustedCertChainValidator ( mozillaCCVal, mozillaCertKeys );
			try {
				ccvu.handleFiles(certchain, url);
				Logger.logInfo("The HTTPS cert chain is trusted by the mozilla trust store");
				return;
			} catch ( IOException e1 ) {
				lastError = e1;
				Logger.logInfo("The HTTPS cert chain is not trusted by the mozilla trust store: " + e1);
			}
		}
		else
		{
			Logger.logInfo("No certificates found in the mozilla trust store to validate the https cert chain.");
		}
		
		
		// lastError stays null only when neither store could be built; that case skips the
		// download search and goes to the final exception.
		if ( null != lastError )
		{
			Logger.logWarning("The HTTPS cert chain is not trusted!");
			
			// On the second pass the downloaded issuers are already in the chain, so the last
			// store's error is reported as it is.
			if ( ca_issuer_checked_already )
			{
				throw lastError;
			}
			
			// look if we have an AuthorityInformationAccess extension with download URLs for missing CA intermediate certs
			if ( null == certchain || certchain.length<1 )
			{
				// Without a certificate there is no AIA extension to read.
				Logger.logVerbose("cert chain is empty");
				throw lastError;
			}
			Logger.logInfo("Looking for AIA extension in certs to find URLs to missing intermediate certs.");
			
			// addonCerts collects the chain plus every downloaded issuer; checkCerts is a work
			// queue of certificates whose AIA URLs are still to be read. checkedCAUrls records
			// each URL before its download, so no URL is fetched twice.
			List<X509CertImpl> addonCerts = CollectionUtils.asList ( certchain );
			List<X509CertImpl> checkCerts = CollectionUtils.asList ( certchain );
			final Set<String> checkedCAUrls = new HashSet<>();
			
			// A handler whose handleFiles does nothing, passed to every HttpRequest2 created
			// below.
			FileHandler fh = new FileHandler() {public void handleFiles(X509CertImpl[] certchain, String url) throws IOException {}};
			
			while (!checkCerts.isEmpty())
			{
				X509CertImpl cert = checkCerts.remove(0);
				Logger.logVerbose("Checking certificate \"" + cert.getDnsNamesAsString() + "\"");
				
				CertificateExtension[] caissuerExts = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_INFO_ACCESS));
				if ( null != caissuerExts )
				{
					Logger.logVerbose("Found AIA extension.");
					for ( CertificateExtension caissuerExt : caissuerExts )
					{
						if ( null != ((AuthorityInfoAccess)caissuerExt).getCaIssuerUrls() )
						{
							for ( String caissuerUrl : ((AuthorityInfoAccess)caissuerExt).getCaIssuerUrls() )
							{
								caissuerUrl = caissuerUrl.trim();
								if ( null != caissuerUrl && checkedCAUrls.contains(caissuerUrl) )
								{
									Logger.logVerbose("New CA Issuer in AIA extension already checked: " + caissuerUrl);
									continue;
								}
								// Only URLs starting with "http" in any case, which includes
								// "https", are recorded and fetched; other URLs are logged and
								// skipped.
								if ( null != caissuerUrl && !caissuerUrl.isEmpty() && caissuerUrl.toLowerCase().startsWith("http") )
								{
									checkedCAUrls.add(caissuerUrl);
								}
								else
								{
									Logger.logVerbose("Not a valid CA Issuer in AIA extension: " + caissuerUrl);
									continue;
								}
								
								Logger.logVerbose("Downloading CA Issuer in AIA extension: " + caissuerUrl);
								HttpRequest req;
								try {
									TlsSessionCache sessionCache = null;
									int retryCount = 0;
									int maxRedirects = 0;
									
									// Connection settings come from the shared context when one is
									// set; otherwise a new session cache and fixed limits of 1
									// retry and 4 redirects are used.
									if ( ContextHolder.getContext() != null )
									{
										sessionCache = ContextHolder.getContext().getSessionCache();
										retryCount = ContextHolder.getContext().getRetryCount();
										maxRedirects = ContextHolder.getContext().getMaxRedirects();
									}
									else
									{
										sessionCache = new TlsSessionCache ( new BlumBlumShubRandom ( new Random() ) );
										retryCount = 1;
										maxRedirects = 4;
									}
									req = new HttpRequest2 ( caissuerUrl, "GET", sessionCache, retryCount, maxRedirects, fh, false, 10000, null, null, null, false);
									
									req.send();
									HttpResponse resp = req.readResponse(false);
									// The response body is parsed as one certificate; a parse
									// failure reaches the catch below just like a network error.
									X509CertImpl caIssuerCert = new X509CertImpl ( resp.getData() );
									Logger.logVerbose("Successfully downloaded new certificate: " + caIssuerCert.getDnsNamesAsString());
									
									// A certificate that List.contains already finds in addonCerts
									// is neither added nor queued, so a URL that leads back to a
									// known certificate ends there.
									if ( addonCerts.contains(caIssuerCert) )
									{
										Logger.logVerbose("This certificate is already included in the cert chain. Will skip it");
										continue;
									}
									
									addonCerts.add(caIssuerCert);
									checkCerts.add(caIssuerCert);
								} catch (Exception e) {
									// A failure for one URL is logged, and the loop moves on to
									// the next URL without ending validation.
									Logger.logException(e);
									Logger.logWarning("Can't get certificate from URL " + caissuerUrl + ": " + e.getMessage());
									continue;
								}
							}
						}
						else
						{
							Logger.logVerbose("AIA extension does not contain CA Issuer URL.");
						}
					}
				}
			}
			
			// More entries than the original chain means at least one issuer was downloaded. With
			// a one-certificate chain and one download, 2 > 1 holds and the log reports 1.
			if ( addonCerts.size() > certchain.length )
			{
				Logger.logInfo("Found " + (addonCerts.size() - certchain.length) + " CA Issuer in AIA extension. Will add them to the cert chain and check it again.");
				// The recursive call passes true, so if it still fails it rethrows its own last
				// error instead of searching again.
				validateChain ( addonCerts.toArray(new X509CertImpl[0]), url, true);
				return;
			}
			
			Logger.logInfo("Found no CA Issuer in AIA extension");
			
			throw lastError;
		}
		
		// Reached only when both getters returned null.
		Logger.logWarning("There are no root certificates in the java system trust or the mozilla ca list. Can't validate the HTTPS cert chain!");
		throw new IOException("There are no root certificates in the java system trust or the mozilla ca list to validate the HTTPS cert chain");
	}

	/**
	 * Takes the jar from the context, or opens it by file name. It returns null without caching
	 * when the jar, the cacert.pem entry or a readable certificate is missing, or when anything
	 * throws, so later calls try again. Being synchronized, concurrent first calls build the store
	 * only once.
	 */
	public static synchronized CertChainValidator2 getMozillaStore()
	{
		if ( null != mozillaStore )
			return mozillaStore;
		
		try
		{
			Hashtable ccs = new Hashtable<>();
			mozillaCertKeys = new HashSet<>();

			JarArchive jar = null;
			
			if ( ContextHolder.getContext() != null )
				jar = ContextHolder.getContext().getJarArchive();
			
			if ( null == jar )
			{
				try
				{
					jar = new JarArchive("SecSigner.jar");
				}
				catch ( Exception e )
				{
					Logger.logException ( e ); 
				}
			}
			
			if ( null == jar )
			{
				Logger.logWarning("Can't load Mozilla CA list from jar file because the jar file is not found");
				return null;
			}
			
			byte[] certsIn64 =  jar.getEntry("cacert.pem");
			if ( null == certsIn64 )
			{
				Logger.logWarning("Can't load Mozilla CA list from jar file because cacert.pem is not found");
				return null;
			}
			
			PemCertificate[] certList = CertificateHashUtil.parseCertificates( certsIn64 );
			
			for ( PemCertificate certInDer : certList )
			{
				// Each DER encoding goes into mozillaCertKeys and, parsed as an X509CertImpl, into
				// the map that the CaCertStore is built from.
				mozillaCertKeys.add( new BinaryData( certInDer.getEncoded() ) );
				X509CertImpl x509cert = new X509CertImpl(certInDer.getEncoded(),true);
				CertStoreHelper.addToMap(ccs, x509cert, null, null, null);
				Logger.logFine("Imported trusted cert " + x509cert.getSubject().toDisplayString() + " into Mozilla CA list Cert Chain Validator");
			}
			
			Logger.logVerbose("Loaded " + certList.length + " certificates from Mozilla CA list");
			
			// An empty list yields null and leaves mozillaStore unset.
			if ( certList.length > 0 )
			{
				mozillaStore = new CertChainValidator2( new CaCertStore ( ccs, null, null ) );
				return mozillaStore;
			}
			
			return null;
		}
		catch ( Exception e )
		{
			Logger.logException(e, "Can't read Mozilla CA list from jar");
			return null;
		}
	}

	/**
	 * Loads the accepted issuers of every X509TrustManager of the default TrustManagerFactory,
	 * plus extra DER certificates from the context, into one store. It returns null without
	 * caching when nothing was loaded or anything throws.
	 */
	public static synchronized CertChainValidator2 getJavaStore()
	{
		if ( null != javaStore )
			return javaStore;
		
		try
		{
			Hashtable ccs = new Hashtable<>();
			javaCertKeys = new HashSet<>();
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);

			for (TrustManager tm : tmf.getTrustManagers()) {
				if ( !(tm instanceof X509TrustManager) )
					continue;
				
			    X509TrustManager x509tm = (X509TrustManager)tm;
			    X509Certificate[] trustedCAs = x509tm.getAcceptedIssuers();
			    
			    for ( X509Certificate trustedCa : trustedCAs )
			    {
			    	byte[] trustedCaInDer = trustedCa.getEncoded();
					javaCertKeys.add( new BinaryData( trustedCaInDer ) );
					X509CertImpl x509cert = new X509CertImpl(trustedCaInDer,true);
					CertStoreHelper.addToMap(ccs, x509cert, null, null, null);
					Logger.logFine("Imported trusted cert " + x509cert.getSubject().toDisplayString() + " into Java KeyStore Cert Chain Validator");
			    }
			}
			
			// The count is of distinct DER encodings, since javaCertKeys is a set.
			Logger.logVerbose("Loaded " + javaCertKeys.size() + " certificates from Java KeyStore");

			// Extra certificates go into the same map and key set, so the Java-side validator
			// trusts them as well.
			if ( null != ContextHolder.getContext() && null != ContextHolder.getContext().getExtraTrustedCerts() ) 
			{	
				List<byte[]> extraTrustedCerts = ContextHolder.getContext().getExtraTrustedCerts();
				if ( !extraTrustedCerts.isEmpty() )
				{
					for ( byte[] certInDer : extraTrustedCerts )
					{
						javaCertKeys.add( new BinaryData( certInDer ) );
						X509CertImpl x509cert = new X509CertImpl(certInDer,true);
						CertStoreHelper.addToMap(ccs, x509cert, null, null, null);
						Logger.logFine("Imported trusted cert " + x509cert.getSubject().toDisplayString() + " from properties into Java KeyStore Cert Chain Validator");
					}
					
					Logger.logVerbose("Loaded " + extraTrustedCerts.size() + " certificates from properties");
				}
			}
			
			// The map is checked rather than the platform list, because the extra certificates can
			// fill it even when the default trust store is empty.
			if ( !ccs.isEmpty() )
			{
				javaStore = new CertChainValidator2( new CaCertStore ( ccs, null, null ) );
				return javaStore;
			}

			return null;
		}
		catch ( Exception e )
		{
			Logger.logException(e, "Can't read Java KeyStore");
			return null;
		}
	}
}
