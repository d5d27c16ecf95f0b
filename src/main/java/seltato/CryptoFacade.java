/*
 * Wraps a single SecSigner, created in the constructor, and forwards every call to it, filling
 * with null the arguments callers here never supply: the first two of initSignUnits, one argument
 * of verify, and the first of changeTransPin. The sign, signEnvelope and signEnvelopeWithOptions
 * overloads all funnel into signEnvelopeInWindow, which is the only path to signer.sign. close
 * releases the signer and drops the reference, so it must be the last call: any method used
 * afterwards fails with a NullPointerException.
 */
package seltato;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JPanel;

public class CryptoFacade {

	/**
	 * The one delegate behind all methods, set once in the constructor and nulled by close.
	 */
	private SecSigner signer;
	
	/**
	 * Delegates with no token panel.
	 */
	public CryptoFacade(Window callerWindow, Properties inputProperties, String mozillaOptimizationInfo) throws CodedException {
		this(callerWindow, null, inputProperties, mozillaOptimizationInfo);
	}

	public CryptoFacade(Window callerWindow, JPanel tokenPanel, Properties inputProperties,
			String mozillaOptimizationInfo) throws CodedException {
		super();
		signer = new SecSigner(callerWindow, tokenPanel, inputProperties, mozillaOptimizationInfo);
	}

	/**
	 * Initializes the sign units.
	 * @param blackBoxToken
	 * @return
	 * @throws CodedException
	 */
	public final SignResult initSignUnits(boolean blackBoxToken) throws CodedException {
		// Uses the three-argument initSignUnits, whose first two arguments are always null here;
		// unlike initSignUnitsWithOptions, no auto-confirm choice is passed.
		return signer.initSignUnits(null, null, blackBoxToken);
	}

	/**
	 * Initializes the sign units.
	 * @param autoConfirm
	 * @param blackBoxToken
	 * @return
	 * @throws CodedException
	 */
	public final SignResult initSignUnitsWithOptions(boolean autoConfirm, boolean blackBoxToken) throws CodedException {
		return signer.initSignUnits(null, null, autoConfirm, blackBoxToken);
	}

	/**
	 * @return whether any sign unit is available
	 * @throws CodedException
	 */
	public final boolean isAnySignUnitAvailable() throws CodedException {
		return signer.isAnySignUnitAvailable();
	}

	/**
	 * Signs the given documents.
	 * @param detached
	 * @throws CodedException
	 */
	public final void signEnvelope(DocumentData[] data, byte[][] crl,
								   byte[] machineOs, byte[] language,
								   byte[][] certificates, boolean detached) throws CodedException {
		
		// The detached flag travels in the position signEnvelopeInWindow calls allowCompress, with
		// no window and blackBoxToken false.
		signEnvelopeInWindow(data, crl, machineOs, language, certificates, null, detached, false);
	}

	public final void sign(DocumentData[] data, byte[][] crl, byte[] machineOs, byte[] language,
						   byte[][] certificates, boolean detached) throws CodedException {
		// Same effect as signEnvelope, to which it forwards its arguments unchanged.
		signEnvelope(data, crl, machineOs, language, certificates, detached);
	}

	/**
	 * Signs the given documents.
	 * @param allowCompress
	 * @param blackBoxToken
	 * @throws CodedException
	 */
	public final void signEnvelopeWithOptions(DocumentData[] data, byte[][] crl,
											  byte[] machineOs, byte[] language,
											  byte[][] certificates, boolean allowCompress, boolean blackBoxToken) throws CodedException {
		// Same as signEnvelopeInWindow with a null window.
		signEnvelopeInWindow(data, crl, machineOs, language, certificates, null, allowCompress, blackBoxToken);
	}

	/**
	 * Signs the given documents.
	 * @param window
	 * @param allowCompress
	 * @param blackBoxToken
	 * @throws CodedException
	 */
	public final void signEnvelopeInWindow(DocumentData[] data, byte[][] crl,
										   byte[] machineOs, byte[] language,
										   byte[][] certificates, Window window, boolean allowCompress, boolean blackBoxToken)
												throws CodedException {
			
		signer.sign(data, crl, machineOs, language, certificates, window, allowCompress, blackBoxToken);
	}
	
	/**
	 * verifies the signed data
	 * @return
	 * @throws CodedException
	 */
	public final StatusResult verifySignatures(DocumentData[] data, byte[][] attributes, boolean embedSignature,
											   boolean showFilesExternally, boolean isMozillaScript, boolean blackBoxToken) throws CodedException {
		// The sixth argument to signer.verify is always null; the other flags are passed through
		// unchanged.
		return signer.verify(data, attributes, embedSignature, showFilesExternally, isMozillaScript, null, blackBoxToken);
	}
	
	public final void setCollectRandom(boolean collectRandom) throws CodedException {
	    signer.setCollectRandom(collectRandom);
	}
	
	public final void feedRandomBytes(byte[] data) throws CodedException {
	    signer.feedRandomBytes(data);
	}

	public final byte[] signWithAuthKey(byte[] data) throws CodedException {
		return signer.signWithAuthKey(data);
	}

	public final byte[] getSigningCert() throws CodedException {
		return signer.getSigningCert();
	}

	public final byte[] getAuthCert() throws CodedException {
		return signer.getAuthCert();
	}

	public final byte[] getDecryptCert() throws CodedException {
		return signer.getDecryptCert();
	}

	public final byte[] getAttributeCert(int i) throws CodedException {
		return signer.getAttributeCert(i);
	}

	public final int getAttributeCertCount() throws CodedException {
		return signer.getAttributeCertCount();
	}

	public final void addAttributeCert(byte[] b) throws CodedException {
		signer.addAttributeCert(b);
	}

	public final void changeTransPin(boolean modal) throws CodedException {
		// The signer's changeTransPin always receives null as its first argument; only the modal
		// flag comes from the caller.
		signer.changeTransPin (null, modal);
	}

	public final void close() {
		signer.close();
		signer = null;
	}

	public final void setProgressListener(SmartCardRemovalListener smartCardRemovalListener) throws CodedException {
		// Registers the given listener on the signer through addSmartCardRemovalListener.
		signer.addSmartCardRemovalListener(smartCardRemovalListener);
	}
}
