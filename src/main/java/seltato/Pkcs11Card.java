package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.smartcard.pkcs11.Pkcs11;
import welroren.smartcard.pkcs11.Pkcs11Exception;
import welroren.smartcard.pkcs11.Pkcs11KeyInfo;
import welroren.smartcard.pkcs11.Pkcs11TokenInfo;
import welroren.windows.WinTools;

/**
 * CardReader using PKCS#11.
 *
 */
public class Pkcs11Card extends CardReader2 {

	// PKCS11 Session flags
	// CKF_ is for flag!
	public static long CKF_RW_SESSION	  = 0x00000002L;      /* session is r/w */
	public static long CKF_SERIAL_SESSION = 0x00000004L;      /* no parallel */


	// PKCS11 UserType
	public static long CKU_SO   = 0x00000000L;
	public static long CKU_USER = 0x00000001L;

	// PKCS11 mechanisms (CKM_ECDSA, CKM_RSA_PKCS) and object class (CKO_CERTIFICATE)
	public static final long ECDSA_MECHANISM = 0x00001041L;
	public static final long RSA_MECHANISM = 0x00000001L;
	public static final long CERTIFICATE_CLASS = 0x00000001L;

	// driver flag variants
	public static long defaultFlags=(1L<<0);
	public static long lockFlags=(1L<<1);
	public static long maskFlags=lockFlags+defaultFlags;
	public static long altFlags=(1L<<2);
	public static long lowestIntFlags=Integer.MIN_VALUE;
	public static long baseFlags=defaultFlags;

	public static long vendorFlags=(1L<<12)+(1L<<6) + baseFlags;
	public static long pinMask=0xFL;

	private long driverVariant;

	private Pkcs11 library;
	private long signatureSlot=-1;
	private long authSlot=-1;

	

	/**
	 * Loads and opens a PKCS#11 interface. The library is chosen by the preferred
	 * reader name; if this fails and other libraries may be tried, the remaining
	 * supported libraries are tried in turn.
	 * @param reader the open reader attempt parameter
	 * @param tryOthers try other libraries, if this reader attempt failed
	 * @param c the configuration that records which libraries were already tried
	 * @param callback an object to notify about loading a library
	 * @param libAlternative the native library to load first
	 * @param winTools an object to access Microsoft Windows if available, may be <code>null</code>
	 * @return connected smartcard
	 * @throws StatusException
	 */
	public static Pkcs11Card openToken(String reader, boolean tryOthers, CardConfig c, TokenListener callback, String libAlternative, WinTools winTools) throws StatusException {

		if (null == reader) {
			// A null reader is treated as empty, which contains no vendor name, so only the
			// try-all setting decides which libraries are attempted on the first pass.
			reader = "";   // works just as the empty string
		}

		// The base library must load before any vendor library. On failure loadLibrary marks
		// PKCS#11 as failed in the config and throws, so no vendor library is attempted.
		loadLibrary(libAlternative, c);

		// If the property is missing, 32 bit is assumed. This choice selects cardos11_64.dll and
		// cmP1164.dll over their 32-bit counterparts.
		boolean is64 = false;
		String sysBitnessStr = System.getProperty("sun.arch.data.model");
		if (null != sysBitnessStr) {
			is64 = sysBitnessStr.equals("64");
		}
		Logger.logInfo("PKCS#11 will try " + c.describePkcs11Attempts());
		Logger.logInfo("PKCS#11 " + (is64 ? 64 : 32) + " bit");

		Long slot = null;
		
		// The third space-separated field is taken as the preferred slot ID, e.g. "a b 3" gives
		// slot 3. Fewer fields, or a non-numeric third field, leave slot null, so the constructor
		// scans all slots.
		String readerFields[] = reader.split(" ");		// look for a preferred slot id
		if (2 < readerFields.length) {
			String slotName = readerFields[2];
			try {
				slot= Long.valueOf(slotName);
			} catch(NumberFormatException e) {
				Logger.logWarning("Could not find the PKCS#11 slot ID in '" + reader + "': " + e.getMessage());
			}
			Logger.logInfo("PKCS#11 preferred slot ID " + slot);
		}

		boolean isTry = c.isTryAllLibraries();
		
		// Branch order is the priority order. Every branch marks its library as tried before
		// anything that can throw. Without that, a failing library would be picked again on each
		// pass, because each condition only checks the tried flag.
		while (! c.isPkcs11Exhausted()) {
			try {
				
				// CardOS
				if (!c.isCardOsTried() && (isTry || reader.toLowerCase().contains("cardos")) ) {
					return openCardOs(slot, is64, c, callback);
				}
				
				// safenet
				if (!c.isSafeNetTried() && (isTry || reader.toLowerCase().contains("safenet")) ) {
					return openSafeNet(slot, c, callback);
				}
				// Aladdin
				if (!c.isAladdinTried() && (isTry || reader.toLowerCase().contains("aladdin")) ) {
					c.setAladdinTried();
					String pkcs11Filename="eTPKCS11.dll";
					Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  Aladdin eToken");
					}
					Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
					// Each driver variant is a distinct single bit: 2^54 here, 2^51 SafeSign, 2^53
					// Charismathics, 2^52 Cryptovision, 2^49 Nexus, 2^50 ZKA, 2^55 CardOS, 2^56
					// SafeNet. The values must match the list in describeSlot.
					Pkcs11Card p = new Pkcs11Card(lib, slot, 18014398509481984L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  Aladdin eToken");
					}
					return p;
				}

				// AET Safesign
				if (!c.isSafeSignTried() && (isTry || reader.toLowerCase().contains("safesign")) ) {
					c.setSafeSignTried();
					String pkcs11Filename = "aetpkss1.dll";
					Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  AET SafeSign");
					}
					Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
					Pkcs11Card p = new Pkcs11Card(lib, slot, 2251799813685248L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  AET SafeSign");
					}
					return p;
				}

				// charismathics
				if (!c.isCharismathicsTried() && (isTry || reader.toLowerCase().contains("charismathics")) ) {
					String pkcs11Filename = is64 ? "cmP1164.dll" : "cmP11.dll";
					c.setCharismathicsTried();
					Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  Charismathics");
					}
					Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
					Pkcs11Card p = new Pkcs11Card(lib, slot, 9007199254740992L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  Charismathics");
					}
					return p;
				}

				// cryptovision
				if (!c.isCryptovisionTried() && (isTry || reader.toLowerCase().contains("cryptovision")) ) {
					String pkcs11Filename = "cvP11.dll";
					c.setCryptovisionTried();
					Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  Cryptovision");
					}
					Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
					Pkcs11Card p = new Pkcs11Card(lib, slot, 4503599627370496L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  Cryptovision");
					}
					return p;
				}

				// Nexus/id2cbox
				if (!c.isNexusTried() && (isTry || reader.toLowerCase().contains("nexus")) ) {
					c.setNexusTried();
					Logger.logError("Load PKCS#11 library personal");
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  Nexus");
					}
					Pkcs11 lib = null;
					// try the library named in the registry, then SmartP11, then id2cbox
					try {   
						String pkcs11Filename = readNexusCspPath(winTools);
						
						Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
						lib = Pkcs11.createPkcs11(pkcs11Filename);						
					} catch (Exception e) {
						Logger.logError("Load PKCS#11 library SmartP11 failed due to: " + e);
						try {
							lib = Pkcs11.createPkcs11("SmartP11");
						} catch(Exception e2) {
							Logger.logInfo("Load PKCS#11 library id2cbox failed due to: " + e2);
							// Last fallback. If id2cbox also fails, the exception reaches the
							// outer catch with the Nexus flag already set.
							lib = Pkcs11.createPkcs11("id2cbox");
						}
					}					
					Pkcs11Card p = new Pkcs11Card(lib, slot, 562949953421312L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  Nexus");
					}
					return p;
				}

				// ZKA pkcs#11 library
				if (!c.isZkaTried() && (reader.toLowerCase().contains("zka") || isTry)) {
					c.setZkaTried();
					String pkcs11Filename = "zka_pkcs11.dll";
					Logger.logInfo("Load PKCS#11 library " + pkcs11Filename);
					if (null != callback) {
						callback.onWarning(0, "PKCS#11  ZKA");
					}
					Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);

					Pkcs11Card p = new Pkcs11Card(lib, slot, 1125899906842624L);
					if (null != callback) {
						callback.onWarning(1, "PKCS#11  ZKA");
					}
					return p;
				}

				// No branch matched on this pass, so the next pass tries every untried library
				// regardless of the reader name.
				isTry = true;
				if (! c.isTryAllLibraries() && ! reader.isEmpty() && (null != callback) ) {
					callback.onMessage(reader);
				}

				if (tryOthers) {
					continue;
				}

				throw new StatusException("The prefered reader was not found.");
				
			} // try 
			catch (Exception e) {
				// After any failure the remaining libraries are tried without a name match, just
				// as after a pass with no match.
				isTry = true;
				Logger.logWarning("Reader preference " + reader + " was no success. " + e);
				if (! c.isTryAllLibraries() && ! reader.isEmpty() && (null != callback) ) {
					callback.onMessage(reader);
				}
				// Cancellation is only checked after a failed attempt, so a successful load
				// returns even if cancelled.
				if (isCancelled()) {
					throw new StatusException("pkcs11 search canceled", e);
				}
				if (!tryOthers) {
					throw new StatusException("The prefered reader was not found.", e);
				}
			}
		} // while

		throw new StatusException("No supported card reader found with any PKCS#11 library");
	} // static method openToken

	private static Pkcs11Card openCardOs(Long slot, boolean is64, CardConfig c, TokenListener callback)
			throws Pkcs11Exception
	{
		String pkcs11Filename = is64 ? "cardos11_64.dll" : "cardos11.dll";
		if (null != c) {
			// The config may be null when called from listTokenLabels, so no tried flag is set
			// there.
			c.setCardOsTried();
		}
		Logger.logInfo("Load PKCS#11 library for Card OS: " + pkcs11Filename);
		if (null != callback) {
			callback.onWarning(0, "PKCS#11  CardOS-PKCS11");
		}						
		Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
		Pkcs11Card p = new Pkcs11Card(lib, slot, 36028797018963968L);
		if (null != callback) {
			callback.onWarning(1, "PKCS#11  CardOS-PKCS11");
		}
		return p;
	}


	private static Pkcs11Card openSafeNet(Long slot, CardConfig c, TokenListener callback)
			throws Pkcs11Exception
	{
		// This is the same DLL as the Aladdin branch. Only the driver variant differs, which
		// changes the name describeSlot prints.
		String pkcs11Filename="eTPKCS11.dll";
		if (null != c) {
			c.setSafeNetTried();
		}
		Logger.logInfo("Load PKCS#11 library for Safenet: " + pkcs11Filename);
		if (null != callback) {
			callback.onWarning(0, "PKCS#11  SafeNet-PKCS11");
		}
		Pkcs11 lib = Pkcs11.createPkcs11(pkcs11Filename);
		Pkcs11Card p = new Pkcs11Card(lib, slot, 72057594037927936L);
		if (null != callback) {
			callback.onWarning(1, "PKCS#11  SafeNet-PKCS11");
		}
		return p;
	}


	/**
	 * Load the given library.
	 */
	private static void loadLibrary(String libName, CardConfig c) throws StatusException {
		if (null == libName) {
			if (null != c) {
				c.markPkcs11Failed();
			}
			throw new StatusException("PKCS#11 will not be tried, since no library name was set.");
		}
		try {
			Logger.logInfo("Load PKCS#11 library: " + libName);
			System.load(libName);
		} catch(UnsatisfiedLinkError e) {
			if (null != c) {
				c.markPkcs11Failed();
			}
			throw new StatusException("Cannot load " + libName + ": " + e);
		}
	}


	private Pkcs11Card(Pkcs11 lib, Long preferedSlot, long drvVariant) throws Pkcs11Exception {
		library = lib;
		driverVariant = drvVariant;

		Logger.logInfo("PKCS#11 selected slot ID = " + preferedSlot);

		if (null == preferedSlot) {
			// Only slots with a token present are listed. A later matching label overwrites an
			// earlier one. Slots with no matching label keep -1.
			long [] slots=library.cGetSlotList(true);
			Logger.logInfo((null == slots ? "No" : ""+slots.length) + " PKCS#11 slots found.");
			for (long slot: slots) {
				String tokenLabel = library.getTokenInfo(slot).getLabel();
				Logger.logInfo("PKCS#11 token label: " + tokenLabel);
				// With exactly one token, that slot becomes the signature slot whatever its label
				// says, so authSlot stays -1.
				if ( (1 == slots.length) // only one token
						|| tokenLabel.contains("PIN.SIG") // ZKA-Karte
						|| tokenLabel.contains("ZKA Signaturkarte")
						|| tokenLabel.contains("Siemens Corporate ID Card")
						|| tokenLabel.contains("TC Enterprise ID")
						|| tokenLabel.contains("VW PKI Card (Signature PIN)")
						) {
					signatureSlot = slot;
				} else if ( tokenLabel.contains("PIN.DEC")   //ZKA-Karte
						|| tokenLabel.contains("VW PKI Card (Card PIN)")
						) {
					authSlot = slot;
				}
			}
			if (0 > signatureSlot) {
				Logger.logWarning("PKCS#11 signature slot not found");
			}
			if (0 > authSlot) {
				Logger.logWarning("PKCS#11 authentication slot not found");
			}
		} else {
			// With a preferred slot, authSlot is never set and stays -1.
			signatureSlot = preferedSlot;
			String label = library.getTokenInfo(signatureSlot).getLabel();
			Logger.logInfo("Selected PKCS#11 token label: " + label);
		}
	}


	/**
	 * Load the SafeNet and CardOS PKCS#11 libraries and return the token labels found in one single array. 
	 * @return token label array
	 * @throws StatusException 
	 */
	public static String[] listTokenLabels(String libAlternative) throws StatusException {
		// A null config leaves no tried flags changed.
		loadLibrary(libAlternative, null);
		boolean is64 = false;
		String sysBitnessStr = System.getProperty("sun.arch.data.model");
		if (null != sysBitnessStr) {
			is64 = sysBitnessStr.equals("64");
		}
		Logger.logInfo("Get all token labels on all PKCS#11 drivers with " + (is64 ? 64 : 32) + " bit.");

		List<String> labels = new ArrayList<String>();
		Long slot = null;
		// Each library is queried on its own. A failure, including a link error, is logged and
		// skipped, so the result may be empty.
		try {
			labels.addAll(openSafeNet(slot, null, null).slotLabels());
		} catch (Throwable t) {
			Logger.logException(t);
			Logger.logWarning("Could not query the Safenet token labels: " + t);
		}
		try {
			labels.addAll(openCardOs(slot, is64, null, null).slotLabels());
		} catch (Throwable t) {
			Logger.logException(t);
			Logger.logWarning("Could not query the CardOS token labels: " + t);
		}

		return labels.toArray(new String[0]);
	}


	public List<String> slotLabels() throws Pkcs11Exception {
		List<String> labels = new ArrayList<String>();

		long [] slots = library.cGetSlotList(true);
		Logger.logInfo((null == slots ? "No" : ""+slots.length) + " PKCS#11 slots found.");
		for (long slot: slots) {
			String slotName = describeSlot(slot);
			labels.add(slotName);
			Logger.logInfo("Found PKCS#11 slot with ID " + slot + ": " + slotName);
		}

		return labels;
	}
	
	
	@Override
	public boolean isTokenPresent() throws StatusException {
		// -1 means no signature slot was found in the constructor.
		if (0 > signatureSlot) {
			throw new StatusException("PKCS#11 signature slot not found. Cannot check if a token is present.");
		}
		
		boolean isTP = false;
		try {
			isTP = library.tokenPresent(signatureSlot);
		} catch (Exception e) {
			throw new StatusException("pkcs11.ci: " + e);
		}
		return isTP;
	}

	
	@Override
	public synchronized void disconnect() {
		// PKCS#11 does not disconnect
	}

	@Override
	public String getDescription() {
		return describeSlot(signatureSlot);
	}

	private final String describeSlot(long slot) {
		String info = null;

		// An unmatched variant leaves info null.
		if (driverVariant==2251799813685248L) {
			info="AET_SafeSign ";
		}else if (driverVariant==9007199254740992L) {
			info="Charismathics ";
		}else if (driverVariant==4503599627370496L) {
			info="Cryptovision ";
		}else if (driverVariant==18014398509481984L) {
			info="Aladdin_eToken ";
		}else if (driverVariant==562949953421312L) {
			info="Nexus ";
		}else if (driverVariant==1125899906842624L) {
			info="ZKA ";
		}else if (driverVariant==36028797018963968L) {
			info="CardOS ";
		} else if (driverVariant==72057594037927936L) {
			info="SafeNet ";
		}

		try {
			info = "PKCS#11 " + info;
			// A negative slot (unknown) yields only the prefix without slot ID or label. If label
			// lookup fails, even the vendor name is dropped.
			if (0 <= slot) {
				info += slot + " " + library.getTokenInfo(slot).getLabel();
			}
		} catch(Exception e) {
			Logger.logException(e, "pkcs11.getInfo failed");
			info = "PKCS#11 ";
		}

		return info;
	}

	/**
	 * Initialise the token.
	 * @param soPin the SO PIN
	 * @throws StatusException
	 */
	public void initToken(long slot, byte[] soPin, byte[] pin) throws StatusException {
		try {
			library.cInitToken(slot, soPin, pin);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cInitToken failed: " + e, e);
		}
	}

	/**
	 * Initialize the normal user PIN using the SO PIN.
	 * @throws StatusException
	 */
	public void initPin(long slot, byte[] pin) throws StatusException {
		try {
			library.cInitPIN(slot, pin);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cInitPIN failed: " + e, e);
		}
	}


	/**
	 * Change the user PIN.
	 * @param pinOld old PIN
	 * @param pinNew new PIN
	 * @throws StatusException
	 */
	public void setPin(long slot, byte[] pinOld, byte[] pinNew) throws StatusException {
		try {
			library.cSetPIN(slot, pinOld, pinNew);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cSetPIN failed: " + e, e);
		}
	}


	@Override
	public byte[] getAtr() {
		return null;
	}


	/**
	 * This is a PKCS#11 driver, so there is no APDU interface.
	 * @throws StatusException
	 */
	@Override
	public byte[] transmitApdu(byte[] apduSend) throws StatusException {
		throw new StatusException("There is no sendApdu function in PKCS#11");
	}

	/**
	 * @return the minimum accepted PIN length 
	 * @throws StatusException
	 */
	public int getMinPinLength(long slot) throws StatusException {
		try {
			return library.cGetTokenMinPinLength(slot);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 getMinPinLen failed: " + e, e);
		}
	}

	/**
	 * @return the maximum accepted PIN length
	 * @throws StatusException
	 */
	public int getMaxPinLength(long slot) throws StatusException {
		try {
			return library.cGetTokenMaxPinLength(slot);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 getMaxPinLen failed: " + e, e);
		}
	}

	public Pkcs11TokenInfo getTokenInfo(long slot) throws StatusException {
		try {
			return library.getTokenInfo(slot);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 getTokInfo failed: " + e, e);
		}
	}


	/**
	 * @param slot contains the token to be addressed
	 * @param isReadOnly "R/O session" if true, otherwise "R/W session"
	 * @return session handle of the open session
	 * @throws StatusException
	 */
	public long openSession(long slot, boolean isReadOnly) throws StatusException {
		// PKCS#11 requires CKF_SERIAL_SESSION on every open. Read-only gives flags 0x4, read/write
		// gives 0x6.
		long sessionFlags = CKF_SERIAL_SESSION;
		if (! isReadOnly) {
			sessionFlags |= CKF_RW_SESSION;
		}
		try {
			return library.cOpenSession(slot, sessionFlags);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cOpenSession failed: " + e, e);
		}
	}


	public void closeSession(long sessionHandle) throws StatusException {
		try {
			library.cCloseSession(sessionHandle);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cCloseSession failed: " + e, e);
		}
	}


	/**
	 * Logs the PKCS#11 token in for subsequent operations. For a card reader
	 * with secure PIN entry, the PIN must be null.
	 * @param slot contains the token to be addressed
	 * @param isSo true, if the SO PIN (administrator) should be sent, otherwise the general user PIN is sent
	 * @param pin the PIN or null for secure PIN entry
	 * @throws StatusException
	 */
	public void login(long slot, boolean isSo, byte[] pin) throws StatusException {
		// This throws if the signature slot is unknown, even when a valid slot is passed in.
		boolean secE = isSecurePinEntry();
		// The PIN must be null exactly when the reader has secure PIN entry. Any other combination
		// is rejected before calling the library.
		if (secE != (null == pin)) {
			throw new StatusException("PKCS#11 reader secure PIN " + secE);
		}

		long userType = isSo ? CKU_SO : CKU_USER;
		try {
			library.cLogin(slot, userType, pin);
		} catch (Pkcs11Exception e) {
			String msg = e.getMessage();
			long code = e.getPkcs11ReturnCode();
			// Only these two return codes get specific status codes (603 wrong PIN, 602 canceled).
			// All other codes give a generic failure.
			if (160 == code) {
				throw new StatusException(603, "Wrong PIN: " + msg, e);
			}
			if (80 == code) {
				throw new StatusException(602, "Canceled: " + msg, e);
			}
			throw new StatusException("PKCS#11 cLogin failed: " + e);
		}
	} // login


	public void logout(long slot) throws StatusException {
		try {
			library.cLogout(slot);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 cLogout failed: " + e, e);
		}
	}
	
	
	/**
	 * Create an X.509 certificate on the device.
	 * @throws StatusException
	 */
	public void createCertObject(long slot, byte[] derCertificate, byte[] ski, byte[] issuer, byte[] sn, byte[] subject, byte ckaTemplate[]) 
			throws StatusException
	{
		try {
			library.createCertObject(slot, derCertificate, ski, issuer, sn, subject, ckaTemplate);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 createCertObject failed: " + e, e);
		}
	}


	/**
	 * Scan the token for objects of the given class.
	 * 
	 * @throws StatusException
	 */
	public byte[][] getCertificates(long slot, long objectClass) throws StatusException {
		try {
			return library.findObjects(slot, objectClass);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 getCert failed: " + e, e);
		}
	}

	
	// Signatur Operation 
	public byte[] signWithKey(long slot, byte[] message, int keyIndex) throws StatusException {
		try {
			return library.signWithKeyIndex(slot, message, keyIndex);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 signWithKeyIndex failed: " + e, e);
		}
	}


	public byte[] sign(long slot, long mechanism, byte[] data, long session) throws StatusException {
		try {
			return library.sign(slot, mechanism, data, session);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 sign failed: " + e, e);
		}
	}
	
	public byte[] decrypt(long slot, byte[] data, int keyIndex) throws StatusException {
		try {
			return library.decrypt(slot, data, keyIndex);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 decrypt failed: " + e, e);
		}
	}


	/**
	 * Create a sequence of random bytes.
	 * 
	 * @throws StatusException
	 */
	public void generateRandom(long slot, byte[] random) throws StatusException {
		try {
			library.genRandom(slot, random);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 genRandom failed: " + e, e);
		}
	}

	/**
	 * @return true, if the reader has a protected authentication path (secure PIN entry by keypad).
	 * @throws StatusException
	 */
	public boolean isSecurePinEntry() throws StatusException {
		if (0 > signatureSlot) {
			throw new StatusException("PKCS#11 signature slot not found. Cannot check for secure PIN entry.");
		}
		
		boolean isSecurePin = false;
		try {
			isSecurePin = library.isSecurePin(signatureSlot);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 isSecPin failed: " + e, e);
		}
		return isSecurePin;
	}
	
	
	/**
	 * Return the PKCS#11 library info as a human readable string.
	 */
	@Override
	public String getFirmwareVersion() {
		try {
			return  library.cGetInfo();
		} catch(Exception e) {
			Logger.logException(e, "PKCS#11 getFirmwareVersion failed");
		}
		return null;
	}


	/**
	 * @return the reader info of the signature slot or null.
	 */
	public String getReaderInfo() {
		try {
			// signatureSlot may be -1 here. Any failure is logged and null is returned.
			return library.getReaderInfo(signatureSlot);
		} catch(Exception e) {
			Logger.logException(e, "PKCS#11 getReaderInfo failed");
		}
		return null;
	}


	// used by getSmartcardGuid only
	private final PaceAuthRef[] getContainerInfos() {
		try {
			return library.getMsCryptProvContainerInfo();
		} catch(Exception e) {
			Logger.logException(e, "PKCS#11 getMsCryptProvContainerInfo failed");
		}
		return null;
	}

	
	/**
	 * @return the smartcard GUID for the given card reader or null, if this is not available.
	 */
	public byte[] getSmartcardGuid(String cardReaderName) {
		// Matches the reader name case-insensitively against getProtocolOid and returns the key
		// data of the first match. Null entries are skipped.
		Objects.requireNonNull(cardReaderName, "cardReaderName is null in getSmartcardGuid()");
		
		PaceAuthRef[] paceAuthRefs = getContainerInfos();
		if (null != paceAuthRefs) {
			for (PaceAuthRef paceAuthRef: paceAuthRefs) {
				if (null == paceAuthRef) {
					continue;
				}
				Logger.logInfo("The Microsoft smartcard cryptographic provider reports the container '" + paceAuthRef.getParameterId() + "' having the smartcard GUID " + 
						HexUtil.toHex(paceAuthRef.getKeyData()) + 
						" at the reader '" + paceAuthRef.getProtocolOid() + "'.");
				if (cardReaderName.equalsIgnoreCase(paceAuthRef.getProtocolOid())) {
					return paceAuthRef.getKeyData();
				}
			}
		}
		Logger.logInfo("The Windows smartcard cryptographic provider does not know a key container for the card reader '" + cardReaderName + "'.");

		return null;
	}


	public Pkcs11KeyInfo generateKeyPair(long slot, byte[] publicAttributes, int keyIndex, 
			byte[] privateAttributes, byte[] mechanismSequence)	throws StatusException 
	{
		try {
			return library.cGenerateKeyPair(slot, publicAttributes, keyIndex, privateAttributes, mechanismSequence);
		} catch (Exception e) {
			throw new StatusException("PKCS#11 generateKeyPair failed: " + e, e);
		}
	}

	/**
	 * @return the slot ID to be used for signature purposes, or -1 if the slot ID is unknown.
	 */
	public long getSignatureSlot() {
		return signatureSlot;
	}
	
	
	/**
	 * @return the slot ID to be used for authentication purposes, or -1 if the slot ID is unknown.
	 */
	public long getAuthSlot() {
		return authSlot;
	}
	
	
	private static String readNexusCspPath(WinTools winTools) throws StatusException {
		String ck="SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\Personal CSP";  //Nexus
		if (null == winTools) {
			throw new StatusException("no winTools, can't look for Nexus personal.dll path");
		}
		long hk=0;
		String imagePath;
		try {
			// HKEY_LOCAL_MACHINE
			hk = winTools.regOpenKeyEx(-2147483646L, ck, 1L); //KEY_QUERY_VALUE 
			imagePath = winTools.regQueryValueEx(hk,"Image Path");
		} catch(Exception e) {
			throw new StatusException("Cannot read Nexus CSP DLL name from registry key " + ck + ": " + e);
		} finally {
			// The key is closed only if it was opened, even when the value query throws. A failure
			// to close is logged, not thrown.
			if (0 != hk) {
				try {
					winTools.regCloseKey(hk);
				} catch(Exception e) {
					Logger.logError("Cannot close Nexus registry key " + ck + ": " + e);
				}
			}
		}
		// A missing value is reported as an error instead of returning null, so the Nexus branch
		// falls back to SmartP11.
		if (null == imagePath) {
			throw new StatusException("Missing value \"ImplImagePath\" in Nexus registry key " + ck);
		}
		return imagePath;
	}

}
