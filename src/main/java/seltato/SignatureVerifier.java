/*
 * Checks document signatures against a SecPKI server. The constructor reads the organisation short
 * name, PIN account and PIN from ButtonSizes and fails with StatusException if any is missing.
 * verifySignatures sends all documents in one request with that PIN authentication, logs every
 * check message and throws StatusException for the first invalid result. The API object is created
 * on first use and reused.
 */
package seltato;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

 public class SignatureVerifier {
	    
    private String orgShortName;
    private String pinAccount;
    private String pin;
    private SecPKIApi api;
    private TlsSessionCacheHolder config;

    public SignatureVerifier (ButtonSizes buttonSizes,TlsSessionCacheHolder config) 
    throws StatusException
    {
	this.config=config;
	loadCredentials(buttonSizes);
    }

   
     /**
     * Verify the signatures, using the SecPKI API.
     */
    public void verifySignatures(DocumentData[] documents) 
    throws StatusException
    {
	int no=documents.length;
	DocumentSig[] sigDocumentsRaw=new DocumentSig[no];
	// A null document still gets an empty DocumentSig, so request positions match document
	// indices.
	for (int i=0;i<no;i++) {
	    sigDocumentsRaw[i]=new DocumentSig();
	    DocumentData documentData=documents[i];
	    if (null!=documentData) {
		sigDocumentsRaw[i].setSignature(documentData.getSignature());
		sigDocumentsRaw[i].setDocument(documentData.getContent());
	    }
	}
	try { 
	    ReqVerifySignature reqVerify=new ReqVerifySignature();
	    reqVerify.setDocumentSig(sigDocumentsRaw);
	    reqVerify.setApplicationPINAuthentication(pinAccount,pin,orgShortName);
	    ResVerifySignature resVerify=getApi().verifySignature(reqVerify);
	    Logger.logInfo("Status: "+resVerify.getStatusCode()+" "+
		resVerify.getStatusMsg());
	    DocumentSigCheckResult[] results=resVerify.getDocumentSigCheckResult();
	    
	    // Results are read at the same index as the request entries. Messages of a result are
	    // collected into the report, but the report is thrown only when that result is invalid;
	    // messages of valid results are only logged.
	    for (int i=0;i<no;i++) {
		String errorReport="Error: ";
		// With a single document the index prefix is empty.
		String indexIntro=no>1?"for signature "+i:"";
		String[] errs=results[i].getCheckMessages();
		int noMessages=null==errs?0:errs.length;
		for (int j=0;j<noMessages;j++) {
		    String signerIndexIntro=noMessages>1?"for signer "+j:"";
		    String message="Check result message "+indexIntro+signerIndexIntro+
			": "+errs[j];
		    Logger.logInfo(message);
		    errorReport+=message+", ";
		}
		if (!results[i].isValid()) {
		    throw new StatusException(errorReport);
		}
	    }
	}
	catch (SecPKIApiException ex) {
	    // Any API failure is logged and turned into a StatusException carrying the exception text.
	    Logger.logException(ex);
	    String message="Error: Signatures could not be verified by SecPKIServer: "
		+ex;
	    Logger.logInfo(message);
	    throw new StatusException(message);
	} 
    }

    private final SecPKIApi getApi() 
    throws SecPKIApiException
    {
	// Created lazily on the first verification and kept for later calls.
	if (null==api) {
            api=new SecPKIApi();
        }
	return api;
    }

    
    private final void loadCredentials(ButtonSizes buttonSizes) 
    throws StatusException
    {
	// Each value is read only while it is still null, in the order short name, PIN account, PIN;
	// the first missing one aborts construction.
	if (null==orgShortName) {
	    orgShortName=buttonSizes.getOrgShortName();
	    if (null==orgShortName) 
		throw new StatusException("Error: Missing org short name in property"+
		    " file.");
	}
	if (null==pinAccount) {
	    pinAccount=buttonSizes.getPinAccount();
	    if (null==pinAccount) 
		throw new StatusException("Error: Missing PIN account identifyer"+
		    " in property file.");
	}
	if (null==pin) {
	    pin=buttonSizes.getPin();
	    if (null==pin) 
		throw new StatusException("Error: Missing PIN for PIN account in"+
		    " property file.");
	}
    }
}
