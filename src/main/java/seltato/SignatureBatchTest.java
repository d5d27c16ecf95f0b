/*
 * Command-line tool that builds a batch of signatures over random documents with a software key.
 * It sends them to the SecPKI service in one verification request. main copies the arguments into
 * static fields before anything else, because createTestSignatures and verifySignatures read those
 * fields. createTestSignatures reads the two certificate files, digests each random document with
 * the chosen algorithm and signs the to-be-signed bytes with the token. Each result is wrapped as
 * a DocumentSig. verifySignatures sends the batch, times the call and prints the status and the
 * certificate check details of the first result.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/** Erzeugt zufällige Test-Signaturen und lässt sie von SecPKI prüfen.
 *
 */
public class SignatureBatchTest {

    /**
     * These static fields are set by main and read by the helper methods, including through
     * BatchVerifyTask.
     */
    private static String applicationUser;

    private static String applicationPin;

    private static String organization;

    private static String certAlias;

    private static String certFile;

    private static String documentFile;


    /**
     * Creates a batch of test signatures and has the SecPKI server of secpkiapi.properties verify
     * them. Arguments: application user, application PIN, organisation, password of the PKCS#12
     * file, PKCS#12 file, further certificate file, batch size, digest (SHA256 or SHA3-256).
     */
    public static void main( String[] args ) throws SecPKIApiException {
        applicationUser = args[0];
        applicationPin = args[1];
        organization = args[2];
        certAlias = args[3];
        certFile = args[4];
        documentFile = args[5];
        // Integer.parseInt throws NumberFormatException on a non-numeric batch size, and fewer
        // than eight arguments throws ArrayIndexOutOfBoundsException before any signing starts.
        verifySignatures( new SecPKIApi(), createTestSignatures( Integer.parseInt( args[6] ), args[7] ) );
    }

    private static DocumentSig[] createTestSignatures( int batchSize, String digestAlg ) {
        // A slot stays null for every document not reached when an exception ends the loop,
        // because the catch below still returns the array.
        DocumentSig[] docSigs = new DocumentSig[batchSize];
        try {
            byte[] docCert = readFileBytes( documentFile );
            byte[] signEE = readFileBytes( certFile );
            // The signer certificate comes from certFile, and the content of documentFile is
            // passed as a one-element array of further certificates.
            PkcsCertificateData certData = new PkcsCertificateData( signEE,
                    new byte[][] { docCert });
            
            SoftKeyToken token = new SoftKeyToken( certData, certAlias,
                    new Random() );
            Random random = new Random();
            for( int docNo = 0; docNo < batchSize; docNo++ ) {
                // Document sizes range from 1000 to 3999 bytes, because nextInt(3000) yields 0 to
                // 2999.
                byte[] doc = new byte[1000 + random.nextInt( 3000 )];
                random.nextBytes( doc );

                Digest digest = null;
                // Only SHA256 and SHA3-256 are accepted. Any other name throws on the first
                // document, which the catch turns into a printed error and an array of nulls.
                if( "SHA256".equals( digestAlg ) ) {
                    digest = new Sha256Digest();
                } else if( "SHA3-256".equals( digestAlg ) ) {
                    digest = new Sha3256Digest();
                } else {
                    throw new StatusException( 2006,
                            "hash alg unknown" );
                }
                // detached is fixed to false, so only the else branches run: the document is
                // digested here, and the signed data is built without content.
                boolean detached = false;
                byte[] digestBytes = null;
                if( detached ) {
                    if( null == doc )
                        throw new StatusException( "sign: data null" );
                } else {
                    digest.reset();
                    digest.update( doc );
                    digestBytes = digest.digest();
                }

                ArchiveSignedData signedData = null;

                if( detached ) {
                    signedData = new ArchiveSignedData( doc, null );
                } else {
                    // no attached data
                    signedData = new ArchiveSignedData( null, null );
                }

                boolean addSignedAttributes = true;
                boolean sha256Algorithm = false;
                X509CertImpl cert = null;
                boolean forceNonRepudiation = true;
                AttributeCertificate[] attributeCerts = null;
                String username = "Test for org='" + organization + "'";

                X509CertImpl qualifiedCert = token.getSignatureCertificate();
                String name_password = null;
                String payload = null;
                boolean PIN = true;

                // Signed attributes and non-repudiation are requested, and the digest bytes
                // together with the current time go into the signer info.
                SignerInfo signerInfo = signedData.createSignerInfo( addSignedAttributes,
                        digestBytes, digest, PIN, qualifiedCert,
                        forceNonRepudiation, new Date(), attributeCerts,
                        username, sha256Algorithm, cert, name_password,
                        payload );

                byte[] tbsBytes = signerInfo.getToBeSigned();
                // token.sign gets the to-be-signed bytes together with their RSA digest-info
                // encoding under the chosen digest.
                byte[] signature = token.sign( tbsBytes,
                        RsaPadding.encodeDigestInfo( tbsBytes, digest ),
                        digest, PIN );

                // signedData is updated with the signer info and the signature before getEncoded
                // runs below.
                signedData.attachArchiveTimeStamp( signerInfo, signature );

                docSigs[docNo] = new DocumentSig();
                docSigs[docNo].setDocument( doc );
                docSigs[docNo].setSignature( signedData.getEncoded() );

                // The description carries the document number, batch size, organisation and
                // current time in milliseconds, so that each entry can be told apart.
                docSigs[docNo].setDescription( "Random doc " + docNo
                        + " in batch size " + batchSize + " org='"
                        + organization + "'" + " date="
                        + System.currentTimeMillis() );
            }

        } catch( Exception e ) {
            System.out.println( e );
            e.printStackTrace();
        } 
        return docSigs;
    }

    private static void verifySignatures( SecPKIApi secPkiApi,
            DocumentSig[] docSigs ) {
        try {
            System.out.println( "verify signatures" );
            
            ReqVerifySignature reqVerifySignature = new ReqVerifySignature();
            
            // Nothing is stored on the server; the request asks only for verification.
            boolean storeSignatures = false;
            boolean storeDocuments = false;
            reqVerifySignature.setStoreSignatures( storeSignatures );
            reqVerifySignature.setStoreDocuments( storeDocuments );
            
            // Marked as detached to match signed data built without content; the documents travel
            // separately in each DocumentSig.
            reqVerifySignature.setSignDataTypeId( SignDataTypes.DETACHED );
            
            reqVerifySignature.setDocumentSig( docSigs );
            
            // These flags relax the signer and certificate requirements and ask for no signer
            // certificate or user id in the response.
            reqVerifySignature.setCheckPermissionToSign( false );
            reqVerifySignature.setRequireQualifiedCert( false );
            reqVerifySignature.setRequireNonRepudiationFlag( false );
            reqVerifySignature.setAllowPseudonym( true );
            reqVerifySignature.setReturnSignersCert( false );
            reqVerifySignature.setReturnSignersUserId( false );
            
            reqVerifySignature.setApplicationPINAuthentication(
                    applicationUser, applicationPin, organization );
            
            // The timing covers only the remote verifySignature call.
            long start = System.currentTimeMillis();
            ResVerifySignature resVerifySignature = secPkiApi.verifySignature( reqVerifySignature );
            long stop = System.currentTimeMillis();
            
            System.out.println( "Verification status: "
                            + resVerifySignature.getStatusCode() + " " + resVerifySignature.getStatusMsg()
                                + ", time= " + (stop - start) + " ms." );

            // Only the first check result of the response is inspected.
            DocumentSigCheckResult documentSigCheckResult = resVerifySignature.getDocumentSigCheckResult()[0];

            
            System.out.println( "Verified signatures are valid="
                            + documentSigCheckResult.isValid() );

            CertificateCheckResult[] certCheckResults = documentSigCheckResult
                    .getSignerCertCheckResults();
            for( int i = 0, n = certCheckResults.length; i < n; i++ ) {
                CertificateCheckResult certCheckResult = certCheckResults[i];
                System.out.println( "ID of performed check for signer "+ i + ": "
                        + certCheckResult.getCertStatChkTypeId() );
                System.out.println( "Result message of performed check for signer "
                        + i + ": " + certCheckResult.getCertStatusCheckMsg() );
                // CRL details are printed only when the check reports a thisUpdate time, which
                // means a CRL was used.
                if( null != certCheckResult.getCrlThisUpdate() ) {
                    final DateFormat todStyle =
                        DateFormat.getDateTimeInstance();
                    System.out.println( "thisUpdate of used CRL: "
                                    + todStyle.format( certCheckResult
                                            .getCrlThisUpdate() ) );
                    System.out.println( "nextUpdate of used CRL: "
                                    + todStyle.format( certCheckResult
                                            .getCrlNextUpdate() ) );
                    System.out.println( "import date of used CRL into SecPKI: "
                                    + todStyle.format( certCheckResult
                                            .getCrlImportDate() ) );
                }
            }

        } catch( SecPKIApiException e ) {
            System.out.println( "SecPKIApiException status: " + e.getStatus() );
            System.out.println( e );
        } 
        
    }

    /**
     * Reads the whole file into memory in chunks of 2000 bytes; read returns -1 at end of file,
     * which ends the loop.
     */
    private static byte[] readFileBytes( String filename ) throws IOException,
            FileNotFoundException {
        FileInputStream fin = new FileInputStream( filename );
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[2000];
        int len;
        while( 0 <= (len = fin.read( buf )) ) {
            bout.write( buf, 0, len );
        }
        fin.close();
        return bout.toByteArray();
    }

    /**
     * Runs one batch of batchSize signatures with SHA256 against its secPkiApi. ThreadDeath is
     * rethrown so that stopping the thread still works. Any other Throwable is printed, and the
     * JVM exits with status 1.
     */
    class BatchVerifyTask implements Runnable {

        private int batchSize;

        private SecPKIApi secPkiApi;

        @Override
        public void run() {
            String digestAlg = "SHA256";
            DocumentSig[] docSigs = createTestSignatures( batchSize,
                    digestAlg );
            if( null == docSigs ) {
                System.out.println( "No signatures." );
                System.exit( 3 );
            }

            try {
                verifySignatures( secPkiApi, docSigs );

            } catch( ThreadDeath t ) {
                throw t;

            } catch( Throwable ex ) {
                System.err.println( ex );
                ex.printStackTrace();
                System.exit( 1 );
            }
        }
    }
}
