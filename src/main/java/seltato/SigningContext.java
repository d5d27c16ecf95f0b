/*
 * Declares what a signing or decryption session must offer: access to its signature, hash,
 * certificate, issuer, subject and recipient data; building a result, or an error text from log
 * messages; progress, attempt, timeout and cancellation state; and hooks to prompt for a password
 * and to show, save or list documents. The declarations fix no call order. The checked exceptions
 * mark where implementations may fail: getProfile with ParseException, showFile and saveFile with
 * IOException, validate with StatusException.
 */
package seltato;

import java.awt.Component;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Statusobjekt für verschlüsselte und signierte Dokumente
 */
public interface SigningContext{
	
	public String getAlgorithm();
	public Profile getProfile() throws ParseException;
	public byte[] getSignatureData();
	public byte[] getHashData();
	public byte[] getCertificateData();
	public String getIssuerName();
	public String getSubjectName();
	public byte[] getSerialNumber();
	public byte[] decryptData(byte[] encryptedData);
	public void addRecipient(AbstractCertificate recipCert, byte[] secretKey);
	public byte[][] getSignatures();	
	public X509CertImpl[] getRecipients(); 
	public boolean isSigned();
	public SignatureResult buildResult(boolean enhanced, boolean writeAll);
	public String buildErrorMessage(List<LogMessage> messages);
	public int getStatus();
	public void setMode(int mode);
	public void reset();
	public void finish();
	public Integer getTimeout();
	public AbstractCertificate getRecipient();
	public boolean isAuthorized();
	public void showFile(String cmd, byte[] data) throws IOException;
	public String promptForPassword(String title, Component parent);
	public boolean isCancelled();
	public void cancel();
	public int getProgress();
	public int getAttempts();
	public int getMaxAttempts();
	public void setProgress(int progress);
	public boolean isReady();
	public void setInteractive(boolean interactive);
	public DocumentData[] getDocuments();
	public void saveFile(String inFilename, String mimeType, byte[] data) throws IOException;
	public Date getTimestamp();
	public void validate() throws StatusException;
}
