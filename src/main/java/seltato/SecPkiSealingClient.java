package seltato;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Asks the remote SecPKI server to seal documents.
 * The HTTPS session is authenticated by an OpenID Connect bearer token obtained with the
 * authorization_code flow, for which the user logs in at the SecPKI dashboard in the browser.
 */
public class SecPkiSealingClient 
{
    private String baseUrl;
    private String authorizeUrl;
    private String tokenUrl;
    private String clientId;
    private TlsSessionCache tlsSessionCache;
    private int callbackPort;
    private String accessToken;
    /**
     * Package-private and true by default. It is passed to both the token request and the seal
     * requests.
     */
    boolean checkCertificates;
    private BlumBlumShubRandom randomGenerator;
    private String sealConfigName;
    private String configDir;

    /**
     * Creates an interface to a SecPKI server for applying pre-configured seals.
     * Stores the config data but does not perform any network action yet.
     * @param url Base URL of the SecPKI server
     * @throws StatusException if the random number generator for the OAuth verifier cannot be initialized.
     */
    public SecPkiSealingClient(String url, String clientId, TlsSessionCache tlsSessionCache,
                               String sealConfigName, String configDir)
            throws StatusException
    {
        // baseUrl has no trailing slash, so the REST path appended in sealDocuments joins with a
        // single slash.
        this.baseUrl = StringUtils.stripSuffix (url, "/");
        this.authorizeUrl = url + "/OpenID_Authorize";
        this.tokenUrl = url + "/OpenID_Token";
        this.clientId = clientId;
        this.tlsSessionCache = tlsSessionCache;
        // performLogin binds the listener to this port and also builds the redirect URI from it.
        this.callbackPort = 47846;
        this.checkCertificates = true;
        this.sealConfigName = sealConfigName;
        this.configDir = configDir;
        try
        {
            randomGenerator = new BlumBlumShubRandom(new SecureRandom());
        }
        catch (StatusException e) 
        {
            throw new StatusException("Could not initialize the random number generator for OAuth requests to the SecPKI server.", e);
        }
    }

    /**
     * Sends the interactive user to the SecPKI dashboard login page.
     * Then waits for SecPKI to send the user back and asks for an access token.
     */
    public void performLogin() throws SignException
    {
        // Open a local server socket to receive the redirect from SecPKI's OpenIDConnect/OAuth authorize
        // page. The server stops after it has received an authorization code:
        OAuthCallbackServer callbackServer;
        try 
        {
            // The listener starts before the browser is opened, so the redirect finds it already
            // bound. A port already in use fails the login here.
            callbackServer = new OAuthCallbackServer(callbackPort);
            callbackServer.start();
        }
        catch (IOException e) 
        {
            throw new SignException(false, "Could not bind SecSigner's HTTPS server socket for the OAuth return from SecPKI's authorization URL to port " + callbackPort, e);
        }
        
        // The state value carries 5 random bytes (40 bits) and is sent with the authorization
        // request.
        String oauthState = Base64Codec.toUrlSafeString(randomGenerator.generateBytes(5));
        // PKCE code verifier: 36 random bytes give 48 Base64 characters with no padding, since 36
        // is a multiple of 3.
        String oauthVerifierString = Base64Codec.toUrlSafeString(randomGenerator.generateBytes(36));
        byte[] oauthVerifier = oauthVerifierString.getBytes(StandardCharsets.US_ASCII);
        Sha256Digest md = new Sha256Digest();
        md.update(oauthVerifier);
        // S256 challenge: SHA-256 over the same ASCII bytes that are later sent as the verifier
        // string, so the server can recompute it from the token request.
        String oauthChallenge = Base64Codec.toUrlSafeString(md.digest());
        // Must be identical in the authorization URL and in the token request below; both use this
        // one variable.
        String redirectUri = "http://localhost:" + callbackPort  + "/";
        String authUrl;
        try 
        {
            authUrl = authorizeUrl + "?response_type=code&client_id=" + clientId
                    + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                    + "&scope=openid&code_challenge=" + oauthChallenge
                    + "&code_challenge_method=S256&state=" + oauthState;
        }
        catch (UnsupportedEncodingException e1) 
        {
            throw new SignException(false, "Cannot encode the redirect URI of SecPKI's dashboard login page.", e1);
        }
        Logger.logInfo("The browser of the user will be sent to '" + authUrl +
                       "' to approve the following signatures at SecPKI.");
        if (!Desktop.isDesktopSupported()) 
        {
            throw new SignException(false, "Cannot send the user to SecPKI's dashboard login page since there is no desktop.");
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop == null)
        {
            throw new SignException(false, "Cannot send the user to SecPKI's dashboard login page since there is no desktop available.");
        }
        if (!desktop.isSupported(Desktop.Action.BROWSE))
        {
            throw new SignException(false, "Cannot send the user to SecPKI's dashboard login page since the desktop does not support the action browse.");
        }
        try 
        {
            desktop.browse(new URI(authUrl));
        }
        catch (Exception e) 
        {
            throw new SignException(false, "Failed to send the user to SecPKI's dashboard login page.", e);
        }

        // The user is now in a browser at the SecPKI dashboard. After the login the browser is
        // redirected to the local server with the authorization code:

        Logger.logInfo("Waiting for the user to complete the login at SecPKI's dashboard in the browser.");

        // Wait for the SecPKI server's OAuth redirect to SecSigner's server at localhost:
        synchronized(callbackServer)
        {
            try 
            {
                // Waits without a timeout until the local server has received the authorization code:
                while (null == callbackServer.getAuthCode())
                {
                    callbackServer.wait();
                }
            } 
            catch (InterruptedException e) 
            {
                // If the wait is interrupted before the code arrives, getAuthCode returns null and
                // the check below ends the login with a SignException.
                Logger.logException(e, "Could not wait for the user complete the login at SecPKI's dashboard in the browser.");
            }
        }

        // Handle possible failures:
        String authCode = callbackServer.getAuthCode();
        if (null == authCode)
        {
            throw new SignException(false, "Did not receive an authorization code from the user's dashboard login at SecPKI.");
        }
                
        // Request an access token for this authorization code:
        TokenRequest oauthClient = new TokenRequest(tokenUrl, tlsSessionCache, (AuthContext2) null, 
                clientId, null, null, null, checkCertificates);
        AuthOptions authOpts;
        try
        {
            // The verifier sent here is the string whose SHA-256 went out as code_challenge.
            authOpts = oauthClient.requestTokenByAuthorizationCode(authCode, redirectUri, oauthVerifierString);
        }
        catch (Exception e) 
        {
            throw new SignException(false, "Could not get an access token from the user's dashboard login at SecPKI.", e);
        }
        // Replaces any earlier token; every later sendBearerRequest uses this one.
        this.accessToken = authOpts.getAccessToken();       
        Logger.logInfo("Received an access token from SecPKI.");
        
    }

    private final HttpResponse sendBearerRequest(String url, String method, Map<String, String> headerOptions,
            byte[] data, String dataContentType, boolean emptyProxyAuth)
       throws StatusException
    {
        // With no token yet, this throws NullPointerException before any network traffic.
        // sealDocuments wraps it, which is what makes the first attempt in
        // fetchSealingCertificates fail and start a login.
        Objects.requireNonNull(accessToken, "Cannot send a request to SecPKI since there is no access token yet.");
        if (null == accessToken)
        {
            throw new StatusException(9, 
                    "No access token for SecPKI available yet. User login required first.");
        }
        String bearerHeaderName = "Authorization";
        String bearerHeaderValue = "Bearer " + accessToken;
        Map<String,String>bearerHeader = Collections.singletonMap(bearerHeaderName, bearerHeaderValue);
        Map<String,String> allHeaders;
        if(null == headerOptions)
        {
            // Immutable singleton map, used as is only when the caller passes no extra headers.
            allHeaders = bearerHeader;
        }
        else 
        {
            allHeaders = new HashMap<>();
            allHeaders.putAll(headerOptions);
            // The bearer header is added last, so it replaces any Authorization entry the caller
            // put in headerOptions.
            allHeaders.putAll(bearerHeader);
        }
        try
        {
            return HttpRequest.httpRequest (url, method, allHeaders, data, dataContentType, emptyProxyAuth,
                                    checkCertificates, tlsSessionCache, 0, Integer.MAX_VALUE, null, false);
        }
        catch (Exception e)
        {
            throw new StatusException("Failed to send the request to SecPKI at '"
                             + url + "' authenticated with a bearer token: " + e.getMessage(), e);
        }
    }
    
    /**
     * Seals all the SignJobParts of each SignJob at SecPKI and sets the returned result in each SignJobPart.
     * The document hashes are sent and detached CAdES signatures are requested with the configured
     * seal configuration name. The certificate chain of the first result is stored locally.
     * @param signingJobs Array of signing jobs to be sealed.
     * @throws StatusException 
     */
    public void sealDocuments(SignJob[] signingJobs) throws StatusException, ParseException
    {
        // Encode a MIME multipart request:
        MultipartPart rootPart;
        {
            String boundary = MultipartPart.createDashBoundary();
            rootPart = new MultipartPart(null, "form-data", boundary, true, 0);
            rootPart.setBoundary(boundary);
            rootPart.setBody(new byte[0]);
        }
        
        // Send document hashes and request detached CAdES signatures:
        boolean signRequest = true;
        
        // Add the MIME form fields for each document to be sealed:
        Map<String,SignJob>pinToSignJobs = new HashMap<>();
        for (SignJob jb : signingJobs)
        {
            // The pin code names the MIME parts and keys the job in pinToSignJobs. The ZIP entry
            // names in the response must map back to it.
            String pdfFileName = jb.getPinCode(); // This is now the unique file name.
            for (SignJobPart jp : jb.getParts())
            {
                // With signRequest true, each part contributes its document hash rather than the
                // document bytes.
                MimePart digPart = new MimePart(rootPart, 
                        4, signRequest
                                              ? jp.getDocumentHash() :
                        jb.getDocumentBytes(), 0, pdfFileName);
                digPart.setName(pdfFileName);
                rootPart.addPart(digPart);
            }
            // With signRequest true, the key is the pin code unchanged, which is what the ".pkcs7"
            // branch below looks up.
            pinToSignJobs.put(signRequest ? pdfFileName : PathUtils.stripFileName(pdfFileName), jb);
        }
        addFormField(rootPart, "sealconfigname", sealConfigName);
        if (signRequest)
        {
            addFormField(rootPart, "signaturetype", "cades-detached");
        }
        else 
        {
            addFormField(rootPart, "signaturetype", "pades");
        }
        
        addFormField(rootPart, "responsetype", "zip");
        
        if (signRequest)
        {
            addFormField(rootPart, "supplieddochashesalg", "SHA-256");
        }

        byte[] sealingRequestBytes;
        try  {
            sealingRequestBytes = rootPart.encodeMultipart();
        }
        catch (Exception e1) 
        {
            throw new StatusException("Could not encode the seling MIME request to SecPKI.", e1);
        }
            
        // Send a MIME multipart file upload request to the SecPKI server with the accessToken.
        // Returns the results embedded into a ZIP file:
        String sealUrl = baseUrl + "/rest/signatureportal/v1/SPSignature/Seal";
        HttpResponse resultResponse;
        // Empty but non-null, so sendBearerRequest takes the branch that merges headers.
        HashMap<String,String> headerOptions = new HashMap<>();
          
        try
           {
            resultResponse= sendBearerRequest(sealUrl, "POST", headerOptions, sealingRequestBytes, rootPart.getContentTypeLine(), false);
           }
           catch (Exception e)
           {
               throw new StatusException("SecPKI sealing at '" + sealUrl + "' failed: " + e.getMessage(), e);
           }
        String zipFileName = resultResponse.getFileName();
        Logger.logInfo ("Extracting the SecPKI response file '" + zipFileName + "' containing the sealed documents.");

        // Extract and set the resulting byte codes of the ZIP file:
        boolean chainMissing = true;
        try
        {
            ZipArchiveReader resultZip = new ZipArchiveReader(resultResponse.getBodyStream());
            for (String zipEntryName : resultZip)
            {
                Logger.logInfo("SecPKI response ZIP entry name '" + zipEntryName + "'.");
                // Signatures are named after the original file plus ".pkcs7", other entries
                // carry a "_sealed" or "_(sealed)" suffix:
                String pdfFileName;
                // ".pkcs7" has 6 characters, so "report.pdf.pkcs7" maps back to "report.pdf".
                // Entry names are not stripped on this path, so they must equal the pin code plus
                // the suffix.
                if (zipEntryName.endsWith(".pkcs7"))
                {
                    pdfFileName = zipEntryName.substring(0, zipEntryName.length() - 6);
                }
                else 
                {
                    // This path passes the entry name through PathUtils.stripFileName before
                    // removing the suffix, as the key was built for the non-sign case.
                    String justZipEntryName = PathUtils.stripFileName(zipEntryName);
                    int suffixLength;
                    if (justZipEntryName.endsWith("_sealed"))
                    {
                        // "_sealed" is 7 characters and "_(sealed)" is 9; for example,
                        // "report_sealed" gives "report".
                        suffixLength = 7;
                    }
                    else if (justZipEntryName.endsWith("_(sealed)"))
                    {
                        suffixLength = 9;
                    }
                    else 
                    {
                        // An unrecognized entry name aborts the whole extraction. Parts already
                        // set from earlier entries keep their data.
                        throw new ParseException("Cannot find the sealed file name suffix in '" + 
                                                  zipEntryName + "'.", 0);
                    }
                    pdfFileName = justZipEntryName.substring(0, justZipEntryName.length() - suffixLength);
                    
                }
                byte[] pdfData = resultZip.readEntry(zipEntryName);
                SignJob sealedValue = pinToSignJobs.get(pdfFileName);
                if (null == sealedValue)
                {
                    // An entry that maps to no submitted job also aborts the extraction.
                    throw new ParseException("Cannot find the original document for the sealed file name '" +
                                              zipEntryName + "' Was looking for '" + pdfFileName + ".'", 0);
                }
                for (SignJobPart prt : sealedValue.getParts())
                {
                    // Every part of the job receives the same entry bytes. A later entry with the
                    // same derived name overwrites them.
                    prt.setEncryptedData(pdfData);

                    // Store the certificate chain of the first result:
                    if (chainMissing)
                    {
                        chainMissing = false;
                        storeCertificateChain(pdfData);
                    }
                }
            }
            
            resultZip.close();
        }
        catch (Exception e)
        {
            throw new StatusException("The SecPKI response ZIP file '" + zipFileName +
                                       "' containing the sealed documents could not be extracted.", e);
        }        
    }

    private final void addFormField(MimePart rootPart, String name, String value)
    {
        MimePart fld = new MimePart (null, 0, value.getBytes(StandardCharsets.UTF_8), 1, null);
        fld.setParent(rootPart);
        rootPart.addPart(fld);
        fld.setFieldName(name);
    }

    /**
     * If no certificate chain has been stored yet, the sealing gets the chain from SecPKI by asking for
     * a dummy sealing.
     * In this case, a failed sealing request sends the user to the SecPKI dashboard login page.
     * If anything of this fails, a SignException is thrown.
     * @return The signing certificate plus the chain up to the root certificate.
     */
    public X509CertImpl[] getSealingCertificates() throws SignException
    {
        X509CertImpl[] certChain = loadStoredSealingCertificates();
        // An empty array means nothing is stored or the stored entries could not be read. Fetching
        // then may open a browser login.
        if (certChain.length < 1)
        {
            fetchSealingCertificates();
            // Get the newly saved certs:
            certChain = loadStoredSealingCertificates();
        }
        // May still be empty if writing failed, since storeSealingCertificates only logs IO
        // errors.
        return certChain;
    }

    /**
     * Checks whether there is a properties file with the given config name in it.
     * If so, returns the array with the configured certificates or an empty array.
     * @return Array of X509CertImpl instances or empty array if nothing is found
     */
    public X509CertImpl[] loadStoredSealingCertificates()
    {
        FileInputStream fis = null;
        Properties sealCertProps = new Properties();
        // Same file as in storeSealingCertificates; entries are keyed by sealConfigName.
        String propName = configDir + File.separator + "secpkiSealCerts.properties";
        ArrayList<X509CertImpl> certList = new ArrayList<>();

        try
        {
            fis = new FileInputStream(propName);
            sealCertProps.load(fis);
            // We expect the sealing certs to be stored base64-DER like so:
            // secpki.seal.cert.cfgName.0  = ...
            // secpki.seal.cert.cfgName.1  = ...
            int certsIdx = 0;
            // Indices must be contiguous from 0, because the first missing index ends the chain.
            // For example, keys .0, .1 and .3 load only two certificates.
            for (;;)
            {
                String propKey = "secpki.seal.cert." + sealConfigName + "." + certsIdx;
                String certStr = sealCertProps.getProperty(propKey);
                // No more certificates are configured under the name:
                if (certStr == null)
                {
                    break;
                }
                certList.add(new X509CertImpl(Base64Codec.fromBase64String(certStr)));
                certsIdx++;
            }
        }
        catch (FileNotFoundException e)
        {
            Logger.logInfo("No file with stored server sealing certificates found. " +
                            "Will ask the server to create a dummy seal to get its signing certificate chain.");
        }
        catch (Exception e)
        {
            // A parse error keeps the certificates read before it, so a partial chain can be
            // returned.
            Logger.logError ("Error parsing the file with stored server sealing certificates. Will "
                            + "ask the server to create a dummy seal to get its signing certificate chain. "
                            + e.getMessage());
        }
        finally
        {
            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    Logger.logWarning("IO error when closing the file with stored server sealing certificates: "
                                      + e.getMessage());
                }
            }
        }

        return certList.toArray(new X509CertImpl[0]);
    }

    /**
     * Saves the SecPKI seal certificate(s) of a certain seal configuration name at SecPKI in the local app dir.
     * @param certChain The array of certificates to save locally below their configuration name at SecPKI.
     */
    public void storeSealingCertificates(X509CertImpl[] certChain)
    {
        Objects.requireNonNull(certChain, "No SecPKI sealing cert chain given to store.");
        String propName = configDir + File.separator + "secpkiSealCerts.properties";

        // Built from scratch, so the file is rewritten with only this seal configuration's
        // entries. Entries stored for other configuration names are not carried over.
        Properties sealCertProps = new Properties();
        for (int i = 0; i < certChain.length; i++)
        {
            X509CertImpl cert = certChain[i];
            sealCertProps.setProperty("secpki.seal.cert." + sealConfigName + "." + i,
                                      Base64Codec.toBase64String(cert.getEncoded()));
        }
        // Delete "[CfgName].[maxIdx + 1]" through "[CfgName].[maxIdx + 10]" if they exist:
        for (int i = certChain.length; i < certChain.length + 10; i++)
        {
            sealCertProps.remove("secpki.seal.cert." + sealConfigName + "." + i);
        }

        FileOutputStream fos = null;
        try
        {
            // FileOutputStream truncates any existing file before the new properties are written.
            fos = new FileOutputStream(propName);
            sealCertProps.store(fos, "Sealing certificates available at SecPKI depending on the seal configuration name");

        }
        catch (IOException e)
        {
            Logger.logError("IO error when writing the file with sealing certificates available at SecPKI: " +
                            e.getMessage());
        }
        finally
        {
            if (null != fos)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    Logger.logWarning("IO error when closing the written file with sealing certificates available at SecPKI: "
                                    + e.getMessage());
                }
            }
        }
    }

    /**
     * Fetches the server signing certificate chain by asking it for a dummy signature.
     * If successful the certificate chain will be saved and can be loaded before any server request.
     * If the request fails the user is sent to the SecPKI dashboard to log in.
     * Then, after the user has finished the login, another signing request is tried with the access token.
     * Only after the second failure a SignException is thrown.
     */
    public void fetchSealingCertificates() throws SignException
    {
        Logger.logInfo("Will retrieve the sealing certificate of SecPKI by asking it for a dummy signature.");

        SignJobPart dummyPart = new SignJobPart();
        boolean secondTry = false;
        // Runs at most twice. After a failed first attempt performLogin runs and the loop repeats;
        // a second failure throws. A SignException from performLogin leaves the method directly,
        // because it is thrown inside the catch block.
        do
        {
            try 
            {
                // 32 bytes matches the SHA-256 length declared to the server as
                // supplieddochashesalg. Only the certificates of the returned signature are used.
                dummyPart.setDocumentHash(new byte[32]);
                ArrayList<SignJobPart> partsList = new ArrayList<>();
                partsList.add(dummyPart);

                SignJob dummyJob = new SignJob(new byte[8], null);
                dummyJob.setParts(partsList);
                // The pin code becomes the file name that the response entry must map back to in
                // sealDocuments.
                dummyJob.setPinCode("dummy-get-certs-only.doc");
                SignJob[] dummyJobs = new SignJob[]{ dummyJob };
                // sealDocuments stores the certificate chain of the first result as a side effect,
                // which is the purpose of this call.
                this.sealDocuments(dummyJobs);
                // It did not throw, so it has worked. Return and let the caller call again to get the new stored chain.
                break;
            }
            catch (Exception e) 
            {
                Logger.logException(e);
                if (!secondTry)
                {
                    Logger.logInfo("Opening SecPKI's authorization URL in the browser to let the user log in and get an access token.");
                    // Send the user to the SecPKI dashboard to log in and get an access token:
                    secondTry = true;
                    this.performLogin();
                }
                else 
                {
                    throw new SignException(false, "Retrieving SecPKI's sealing certificate failed after user login.", e);
                }
            }
        }
        while (secondTry);
    }

    private final void storeCertificateChain(byte[] encSignature) throws SignException
    {
        Objects.requireNonNull(encSignature, "Received null as sealing certificate from SecPKI.");
            
        try
        {
            // Any parse or store failure becomes a SignException. sealDocuments wraps it, so the
            // extraction fails too.
            ArchiveSignedData sealSignature = new ArchiveSignedData(encSignature);
            X509CertImpl[] secPkiSigningCerts = sealSignature.getCertificates(0);
            storeSealingCertificates(secPkiSigningCerts);
        }
        catch (Exception e)
        {
            throw new SignException(false, "Could not store the server's signature cert chain locally: " + e.getMessage(), e);
        }                 
    }   
}
