package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.common.GeneralOptions;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.CardReaderType;
import welroren.secpki.bo.SoftSignUnit;

/**
 * A sign unit provider for signing PDFs. It also provides the signer logo for the PDF
 * signature and looks up card access numbers (CAN) in the properties.
 *
 */
public class PdfSignUnitProvider extends ServiceContext2 implements TextLookup {

	private ServerOptions properties;
	private AppContext context;
	
	private byte[] signerLogo;
	
	/**
	 * The signer logo is read once here and reused for every signature. A logo file named in the
	 * properties wins over the icon in the jar archive. If neither yields data, getSignerLogo
	 * returns null.
	 */
	public PdfSignUnitProvider(AppContext context) {
		this.properties = context.getServerOptions();
		this.context = context;

		String signerLogoPath = properties.getFileSignaturePdfLogo(-1);
		if (signerLogoPath != null) {
			try {
				signerLogo = FileUtil.readFile(signerLogoPath);
			} catch (Exception e) {
				// A logo that cannot be read does not stop construction. The jar icon below is
				// used instead.
				Logger.logException(e, "Cannot read in pdf signature annotations signer logo");
			}
		}
		
		JarArchive jar3 = context.getJarArchive();
		if (null != jar3) {
			// Fall back to the PDF signer icon from the jar archive
			if (null == signerLogo) {
				signerLogo = jar3.getEntry("welroren/pdf/resources/gfx/signericon.jpg");
			}
		}
	}
	
	@Override
	public String[] getPcscReaderNames() throws StatusException, SignException {
		// The context is initialised before the parent class lists the PC/SC readers.
		initialise(true);
		return super.getPcscReaderNames();
	}
	
	@Override
	protected byte[] getSmartcardConfig(String filename) {
		// Configuration files are looked up in the jar archive under the "smartcardConfig/"
		// prefix.
		JarArchive holder = context.getJarArchive();
		return null == holder ? null : holder.getEntry("smartcardConfig/" + filename);
	}
	
	@Override
	protected byte[] getSignerLogo() {
		return signerLogo;
	}

	/**
	 * Creates the sign units as needed by ServiceContext2: a single remote sign unit if
	 * remote signing is configured, otherwise one sign unit per active card reader
	 * configured in the data base (or per available PC/SC card reader if allowed).
	 * 
	 * @return The created sign units
	 * @throws SignException The sign units could not be created because of a problem
	 */
	public SignUnit2[] createSignUnits(GeneralOptions programOptions,
			CardConfig signContext,
			String role, boolean certWanted, 
			boolean createNewKeyPair, int
			initAutoKeyIndex, int maxAutoKeyIndex, 
			boolean overwriteCert,
			boolean overwritePin, 
			boolean overwriteAllPins, 
			boolean changePin, 
			boolean overwriteWelrorenCert, 
			boolean overwriteWelrorenPin, 
			String description, 
			CardOptions cardOptions,
			SignUnitCallbacks callbacks,
			SignUnitEventListener eventListener,
			SignatureCallback sigAnnotationImage,
			ReaderFeatures readerFeatures,
			Connection conn) throws SignException {
		
		List<SignUnit2> signUnits = new ArrayList<SignUnit2>();
		
		// Remote signing and local card readers exclude each other. When an organisation short
		// name is set, exactly one forwarding sign unit with id 0 is returned and the data base is
		// not read.
		if (properties.getRemoteSigOrgShortName() != null) {
			// The licence check comes before anything is built, so a server without the licence
			// option fails on every call.
			if (!context.getLicense().allowsRemoteSignatures()) {
				throw new SignException(false, "secsignerapi.remotesig.orgshortname is set but the option to forward signature requests to another SecPKI server is missing in the license file.");
			}
			
			// If this property is supplied, then create a sign unit that will forward the
			// signature request to the remote SecPKI server
			welroren.secpki.api.SecPKIApiIntern api = context.getSecPKIApiIntern();
			if (null == api) {
				throw new SignException(false, "If secsignerapi.remotesig.orgshortname is set in the properties then " +
				"welroren.secappserver.0 and welroren.secappserverport.0 must be set too.");
			}
			Logger.logInfo("All signature requests will be forwarded to the remote SecPKI server at " + api.getFirstConfiguredSecPkiServer());
			
			SignUnit2 remoteSignUnit;
			try {
				remoteSignUnit = new NullSignProcess(0, "Remote sign unit", overwriteAllPins, changePin, overwriteWelrorenCert, this, conn);
			} catch (Exception e) {
				throw new SignException(false, "Could not initialize the remote sign unit: " + e.getMessage(), e);
			}
			signUnits.add(remoteSignUnit);
			
		} else {
			// In the local branch, failures never propagate. The result may hold only some of the
			// readers, or be an empty array.
			CardReaderLoader scrReaderLd = new CardReaderLoader(context, null);
			try {
				CardReader scReaderFt = new CardReader();
				scReaderFt.setSecPkiServerId(context.getServerId());
				List<CardReader> cardReaders = new ArrayList<CardReader>(scrReaderLd.load(scReaderFt, conn));
				if (cardReaders.isEmpty()) {
					Logger.logVerbose("No card readers configured for this SecPKI server in the data base.");
					// PC/SC readers are used only when the data base lists no readers for this
					// server. Otherwise data base readers are used alone.
					if (properties.isUseAllPcscReaders()) {
						Logger.logInfo("Will use all available PC/SC card readers since no card readers have been configured " +
						 "for this SecPKI server in SecPKIAdmin.");
						int pcscIndex = 0;
						String[] pcscReaderNames = getPcscReaderNames();
						if (null != pcscReaderNames && pcscReaderNames.length > 0) {
							for (String pcscReaderName : pcscReaderNames) {
								// Pseudo IDs start above 1000000 so they stay apart from data base
								// reader IDs. Three readers get 1000001, 1000002 and 1000003. Type
								// 9 makes createSmartCardSignUnit build a PCSC label rather than
								// look the type up.
								CardReader zeroPortScReader = new CardReader();
								// Pseudo ID and type 9 for a PC/SC reader
								zeroPortScReader.setId((long) (1000000 + (++pcscIndex)));
								zeroPortScReader.setCardReaderTypeId(9L);
								zeroPortScReader.setPcscReaderName(pcscReaderName);
								zeroPortScReader.setActive(true);
								cardReaders.add(zeroPortScReader);
							}
						}
					}
				}
				if (!cardReaders.isEmpty()) {
					initialise(true);
					// There is at least 1 card reader available
					int maxScReaderId = 0;
					for (CardReader cardReader : cardReaders) {
						int scReaderId = cardReader.getId().intValue();
						maxScReaderId = Math.max(maxScReaderId, scReaderId);
						// Inactive readers still count towards maxScReaderId before they are
						// skipped.
						if (!cardReader.getActive()) {
							Logger.logVerbose("Skipping smart card unit " + scReaderId + ", because it was marked inactive in the data base.");
							continue;
						}
						try {
							SignUnit signUnit = createSmartCardSignUnit(cardReader, createNewKeyPair, 
									initAutoKeyIndex, 
									maxAutoKeyIndex, 
									overwriteCert,
									overwritePin, 
									overwriteAllPins, 
									changePin, 
									overwriteWelrorenCert, 
									eventListener, 
									sigAnnotationImage, 
									conn);
							Logger.logInfo("Smart card unit " + scReaderId + " started.");
							signUnits.add(signUnit);
						} catch (Exception ex) {
							// Only skip this card reader, not abort at all
							Logger.logException(ex);
							Logger.logError("Could not initialise smart card unit " + scReaderId + ": " + ex);
							continue;
						}
					}
				}
			} catch (Exception ex) {
				// A data base failure is logged, not thrown. Readers created before the failure
				// stay in the result.
				Logger.logException(ex, "Could not get configured card readers from the data base");
			}
			
			Logger.logVerbose("Soft cert signature sign units will be loaded on demand only.");
		}
		
		return signUnits.toArray(new SignUnit2[0]);
	}
	
	/**
	 * Create a SignUnit for signing using a soft cert.
	 * 
	 * @param softSignUnit The SoftSignUnit object holding the PKCS#12 data and aliases
	 * @return The SignUnit created 
	 * @throws SignException The soft cert signature unit could not be created
	 */
	protected SignUnit2 createSoftCertSignUnit(SoftSignUnit softSignUnit,
			boolean overwriteCert, 
			boolean overwritePin, 
			boolean overwriteIfNecessary,
			Connection conn) throws SignException {
		SignUnit signUnit = null;
		Long softSignUnitId = null;
		try {
			if (null == softSignUnit) {
				throw new Exception("No SoftSignUnit has been provided.");
			}

			softSignUnitId = softSignUnit.getUnitId();

			byte[] pkcs12Bytes = softSignUnit.getPkcs12();
			byte[] decryptedTbsBytes = softSignUnit.getDecryptedPkcs12();
			// An encrypted-only PKCS#12 still yields a sign unit, with a placeholder label.
			String pkcs12Label = decryptedTbsBytes == null ? "PKCS#12 not decrypted yet" : new Pkcs12Store(new java.io.ByteArrayInputStream(decryptedTbsBytes), null).getKeyEntry().getLabel();
			// The key store is opened with the unit's key password, else its password (each stored
			// encrypted with the master password or plain); the alias names the key or its
			// certificate, either finds the key entry.
			String password = null != softSignUnit.getKeyPassword() ? softSignUnit.getKeyPassword() : softSignUnit.getPassword();
			if (softSignUnit.isPasswordEncrypted())
				password = PasswordUtil.decryptPassword(password);
			long unitId = null != softSignUnitId ? softSignUnitId : (null != softSignUnit.getDatabaseId() ? softSignUnit.getDatabaseId() : 0L);
			long databaseId = null != softSignUnit.getDatabaseId() ? softSignUnit.getDatabaseId() : 0L;

			Logger.logInfo("Initialising soft cert signature unit " + softSignUnitId + " (database ID " + softSignUnit.getDatabaseId() + ") with label '" + pkcs12Label + "'.");
			signUnit = new SignUnit(pkcs12Bytes, decryptedTbsBytes, softSignUnit.getAlias(), password, null, unitId, databaseId, pkcs12Label,
					overwriteCert,
					overwritePin, 
					overwriteIfNecessary, 
					this, 
					conn);
			Logger.logInfo("Soft cert signature unit " + softSignUnitId + " ok.");
		} catch (Exception ex) {
			Logger.logException(ex);
			// Any failure is wrapped, including a null softSignUnit. In that case the message
			// reports the id as null.
			throw new SignException(false, "Could not initialise soft cert signature unit " + softSignUnitId + ": " + ex);
		}
		return signUnit;
	}
	
	/**
	 * Create a SignUnit for signing using a smartcard.
	 * 
	 * @param cardReader The CardReader object with details about the reader to be initialised
	 * @return The SignUnit created for the smartcard reader
	 * @throws SignException The sign unit could not be created because of a problem
	 */
	public SignUnit createSmartCardSignUnit(CardReader cardReader, 
			boolean createNewCert,
			int initAutoKeyIndex, int maxAutoKeyIndex,
			boolean overwriteCert,
			boolean overwritePin, 
			boolean overwriteAllPins, 
			boolean changePin, 
			boolean overwriteWelrorenCert,
			SignUnitEventListener eventListener, SignatureCallback sigAnnotationImage,
			Connection conn) throws SignException {
		initialise(true);
		String label;
		// Type 9 readers have no row in the data base, so the type lookup below is skipped for
		// them.
		if (cardReader.getCardReaderTypeId().intValue() == 9) {
			// Type ID 9 is reserved for PC/SC card readers
			label = "PCSC: " + cardReader.getPcscReaderName();
		} else {
			CardReaderType scReaderTypeFt = new CardReaderType();
			scReaderTypeFt.setId(cardReader.getCardReaderTypeId());
			CardReaderTypeLoader scReaderTypeLd = new CardReaderTypeLoader(context, null);
			List<CardReaderType> scReaderTypes;
			try {
				scReaderTypes = scReaderTypeLd.load(scReaderTypeFt, conn);
			} catch (SQLException sqlex) {
				throw new SignException(false, "Cannot get card reader types from the data base: " + sqlex.getMessage(), sqlex);
			}
			if (scReaderTypes.isEmpty()) {
				throw new SignException(false, "Card reader " + cardReader.getId() + " has type " + cardReader.getCardReaderTypeId() + " " +
						"which does not exist.");
			}
			// The type must exist exactly once and have a description, or the reader is rejected.
			if (scReaderTypes.size() != 1) {
				throw new SignException(false, "Card reader type " + cardReader.getCardReaderTypeId() + " " +
						"exists " + scReaderTypes.size() + " times in the data base.");
			}
			String typeDescription = scReaderTypes.get(0).getDescription();
			if (null == typeDescription) {
				throw new SignException(false, "Card reader type " + cardReader.getCardReaderTypeId() + " " +
						"does not have a description.");
			}
			// Build the label from the type description and the port of the smartcard reader
			if (typeDescription.startsWith("CT-API")) {
				// substring(6) drops the "CT-API" prefix, so description "CT-API Foo" on port 2
				// gives "CT-API Port2 Foo". A non-CT-API description "Bar" on port 3 gives "Bar
				// COM3".
				label = "CT-API Port" + cardReader.getPort() + typeDescription.substring(6);
			} else {
				label = typeDescription + " COM" + cardReader.getPort();
			}
		}
		
		// The reader id is passed as both the unit id and the data base id.
		int scReaderId = cardReader.getId().intValue();
		Logger.logInfo("Initialising smart card unit " + scReaderId + ": " + label);
		SignUnit signUnit = new SignUnit(label, 
				scReaderId, // this is the database id of the smartcard reader
				scReaderId,
				label, 
				readerConfig, 
				createNewCert, 
				// Key pair index access interval :
				initAutoKeyIndex, maxAutoKeyIndex, 
				overwriteCert, 
				overwritePin, 
				overwriteAllPins, 
				changePin, 
				overwriteWelrorenCert, 
				true,
				null,
				this, 
				null,
				new SignUnitEventListener[] {eventListener}, 
				sigAnnotationImage, 
				this, 
				conn);
		return signUnit;
	}
	
	@Override
	protected String getInstanceName() {
		return context.getServerOptions().getServerName();
	}
	
	@Override
	public GeneralOptions getGeneralOptions() {
		return properties;
	}
	
	@Override
	protected void setStatus(String s) {
		context.setModuleStatus("SecSignerApi", s, false);
	}

	//// Implementation of the TextLookup interface : ////
	@Override
	public String lookup(@NotNull String smartcardSerialNumberString) throws SignException {
		// A serial number with no stored CAN is an error, not an empty result.
		Objects.requireNonNull(smartcardSerialNumberString, "Cannot look up a card access number (CAN) because the given smartcard serial nummber is null.");

		String can = properties.getStoredCardAccessNumber(smartcardSerialNumberString);
		if (null == can) {
			throw new SignException(false, "Missing the card access number (CAN) in the properties file for the smart card having the number " + smartcardSerialNumberString + ". Hence, cannot use this smartcard.");
		}

		Logger.logTrace("Will use the card access number (CAN) given in the properties file for this smart card having the number " + smartcardSerialNumberString);
		try {
			// Stored CANs are Base64 encoded UTF-8 text and are returned decoded.
			return new String(Base64Codec.decode(can.getBytes("UTF-8")), "UTF-8");
		} catch (Exception e) {
			throw new SignException(false, "Could not Base64 decode the card access number (CAN) given in the properties file for this smart card having the number " + smartcardSerialNumberString + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The message is taken to be the smart card serial number whose CAN was rejected. It is only
	 * logged.
	 */
	@Override
	public void setMessage(String message) {
		// see TextLookup interface
		Logger.logError("The card access number (CAN) in the properties file for the smart card having the number " + message + " seems to be wrong. Hence, cannot use this smartcard.");
	}
}
