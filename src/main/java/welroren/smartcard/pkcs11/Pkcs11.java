package welroren.smartcard.pkcs11;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import seltato.PaceAuthRef;
import seltato.LibraryCheck;
import seltato.Logger;

/**
 * Java side of a native PKCS#11 library. There is one instance per library path, and each public
 * method passes the index returned by cInitialize to its native counterpart.
 */
public class Pkcs11 {

    /**
     * Keyed by the exact path string, so two different spellings of the same library give two
     * entries.
     */
    private static Map<String, Pkcs11> pkcs11Map = Collections.synchronizedMap(new HashMap<String, Pkcs11>());
    private int libParamIndex;

    /**
     * Returns the cached instance for szLibrary, or creates one. If the constructor throws,
     * nothing is stored, so a later call tries again.
     */
    public static Pkcs11 createPkcs11(String szLibrary) throws Pkcs11Exception
    {
        Pkcs11 pkcs11 = pkcs11Map.get(szLibrary);

        if(null == pkcs11) {
            // Logged only when a path is seen for the first time.
            Logger.logInfo("PKCS#11 cInitialize at " + szLibrary);
            pkcs11 = new Pkcs11(szLibrary);
            pkcs11Map.put(szLibrary, pkcs11);
        }

        return pkcs11;
    }
    
    private Pkcs11(String szLibrary) throws Pkcs11Exception {
        new LibraryCheck(); // instantiated for its side effect

        try {
            // If cInitialize fails with the code below, libParamIndex keeps its default 0, and the
            // object is still returned and cached.
            libParamIndex = cInitialize(szLibrary);
        } catch (Pkcs11Exception e) {
            // 401 = CKR_CRYPTOKI_ALREADY_INITIALIZED
            if (e.getPkcs11ReturnCode() != 401) {
                // Any other return code aborts construction.
                throw e;
            }
            // ignore this error
            System.out.println("PKCS#11 ignored: " + e);
        }
    
    }

    /**
     * Initialize the PKCS#11 adapter and its client
     *
     * @param szLibrary Name of PKCS#11 library, specify absolute path or name within library-path
     * @throws Pkcs11Exception
     */
    private native int cInitialize(String szLibrary) throws Pkcs11Exception;

    /**
     * Finalize the PKCS#11 interface
     * 
     * @throws Pkcs11Exception
     */
    public void cFinalize() throws Pkcs11Exception {
        // The instance stays in pkcs11Map after finalizing, so createPkcs11 returns it again for
        // the same path without calling cInitialize.
        cFinalize(libParamIndex);
    }
    private native void cFinalize(int libParamIndex) throws Pkcs11Exception;

    public String cGetInfo() throws Pkcs11Exception {
        return cGetInfo(libParamIndex);
    }
    private native String cGetInfo(int libParamIndex) throws Pkcs11Exception;

    public String getReaderInfo(long slot) throws Pkcs11Exception {
        return getReaderInfo(libParamIndex, slot);
    }
    private native String getReaderInfo(int libParamIndex, long slotNo) throws Pkcs11Exception;

    /**
     * Initialize the PKCS#11 token
     * 
     * @param slot Index of the slot to be used
     * @param adminPin PIN for administrative rights
     * @param tokenLabel Label of the PKCS#11 token
     * @throws Pkcs11Exception
     */
    public void cInitToken(long slot, byte[] adminPin, byte[] tokenLabel) throws Pkcs11Exception {
        cInitToken(libParamIndex, slot, adminPin, tokenLabel);
    }
    private native void cInitToken(int libParamIndex, long slot, byte[] adminPin, byte[] tokenLabel) throws Pkcs11Exception;

    /**
     * Sets the initial user PIN
     * @param session Session ID
     * @param pin PIN to be set
     * @throws Pkcs11Exception
     */
    public void cInitPIN(long session, byte[] pin) throws Pkcs11Exception {
        cInitPIN(libParamIndex, session, pin);
    }
    private native void cInitPIN(int libParamIndex, long session, byte[] pin) throws Pkcs11Exception;

    /**
     * Change pin code
     * @param session Session ID
     * @param pinOld Current PIN value
     * @param pinNew New PIN value
     * @throws Pkcs11Exception
     */
    public void cSetPIN(long session, byte[] pinOld, byte[] pinNew) throws Pkcs11Exception {
        cSetPIN(libParamIndex, session, pinOld, pinNew);
    }
    private native void cSetPIN(int libParamIndex, long session, byte[] pinOld, byte[] pinNew) throws Pkcs11Exception;

    /**
     * Returns a list of slot indices, optionally only such with token present
     * @param tokenPresent Whether to return slots with token present only
     * @throws Pkcs11Exception
     */
    public long[] cGetSlotList(boolean tokenPresent) throws Pkcs11Exception {
        // With tokenPresent false, slots without a token are listed as well.
        return cGetSlotList(libParamIndex, tokenPresent);
    }
    private native long[] cGetSlotList(int libParamIndex, boolean tokenPresent) throws Pkcs11Exception;

    /**
     * Returns token-related information such as the label or the PIN information
     * @param slot Slot index
     * @throws Pkcs11Exception
     */
    public Pkcs11TokenInfo getTokenInfo(long slot) throws Pkcs11Exception {
        return getTokenInfo(libParamIndex, slot);
    }
    private native Pkcs11TokenInfo getTokenInfo(int libParamIndex, long slot) throws Pkcs11Exception;

    public int cGetTokenMinPinLength(long slot) throws Pkcs11Exception {
        return cGetTokenMinPinLength(libParamIndex, slot);
    }
    private native int cGetTokenMinPinLength(int libParamIndex, long slot) throws Pkcs11Exception;

    public int cGetTokenMaxPinLength(long slot) throws Pkcs11Exception {
        return cGetTokenMaxPinLength(libParamIndex, slot);
    }
    private native int cGetTokenMaxPinLength(int libParamIndex, long slot) throws Pkcs11Exception;

    public boolean tokenPresent(long slot) throws Pkcs11Exception {
        // Checks a single slot. cGetSlotList(true) lists every slot that has a token.
        return tokenPresent(libParamIndex, slot);
    }
    private native boolean tokenPresent(int libParamIndex, long slot) throws Pkcs11Exception;

    /**
     * Opens and returns a session
     * @param slot Slot index
     * @param session_flags Session flags
     * @throws Pkcs11Exception
     */
    public long cOpenSession(long slot, long session_flags) throws Pkcs11Exception {
        return cOpenSession(libParamIndex, slot, session_flags);
    }
    private native long cOpenSession(int libParamIndex, long slot, long session_flags) throws Pkcs11Exception;

    /**
     * Closes a session
     * @param session Session ID
     * @throws Pkcs11Exception
     */
    public void cCloseSession(long session) throws Pkcs11Exception {
        cCloseSession(libParamIndex, session);
    }
    private native void cCloseSession(int libParamIndex, long session) throws Pkcs11Exception;

    /**
     * Logins onto a session
     * @param session   Session ID
     * @param user_type User type of the login
     * @param pin       PIN to be used
     * @throws Pkcs11Exception
     */
    public void cLogin(long session, long user_type, byte[] pin) throws Pkcs11Exception {
        cLogin(libParamIndex, session, user_type, pin);
    }
    private native void cLogin(int libParamIndex, long session, long user_type, byte[] pin) throws Pkcs11Exception;

    /**
     * Logs off from a session
     * @param session Session ID
     * @throws Pkcs11Exception
     */
    public void cLogout(long session) throws Pkcs11Exception {
        cLogout(libParamIndex, session);
    }
    private native void cLogout(int libParamIndex, long session) throws Pkcs11Exception;

    /**
     * Creates a certificate object
     * @param session   Session ID
     * @param value     Actual certificate as DER encoded data
     * @param label     Label of the certificate
     * @param subject   DER encoded subject of the certificate
     * @param issuer    DER encoded issuer of the certificate
     * @param serial    DER encoded serial of the certificate
     * @throws Pkcs11Exception
     */
    public void createCertObject(long session, byte[] value, byte[] label, byte[] objId, byte[] subject, byte[] issuer, byte[] serial) throws Pkcs11Exception {
        createCertObject(libParamIndex, session, value, label, objId, subject, issuer, serial);
    }
    private native void createCertObject(int libParamIndex, long session, byte[] value, byte[] label, byte[] objId, byte[] subject, byte[] issuer, byte[] serial) throws Pkcs11Exception;

    /**
     * Searches the token for objects
     * @param session Session ID
     * @throws Pkcs11Exception
     */
    public byte[][] findObjects(long session, long obj_class) throws Pkcs11Exception {
        return findObjects(libParamIndex, session, obj_class);
    }
    private native byte[][] findObjects(int libParamIndex, long session, long obj_class) throws Pkcs11Exception;

    /**
     * Sign a payload with a key specified by the key index and return the signature
     * @param session    Session ID
     * @param data       Payload to be signed
     * @param keyIdx     Index of the key to use for signing
     * @throws Pkcs11Exception
     */
    public byte[] signWithKeyIndex(long session, byte[] data, int keyIdx) throws Pkcs11Exception {
        // Selects the key by index. sign takes a key handle and an explicit mechanism instead.
        return signWithKeyIndex(libParamIndex, session, data, keyIdx);
    }
    private native byte[] signWithKeyIndex(int libParamIndex, long session, byte[] data, int keyIdx) throws Pkcs11Exception;

    /**
     * Sign a payload with a key specified by the key object and return the signature
     * @param session    Session ID
     * @param key        Key object to use for signing
     * @param data       Payload to be signed
     * @param mechanism  Signature mechanism, e.g. CKM_RSA_PKCS
     * @throws Pkcs11Exception
     */
    public byte[] sign(long session, long key, byte[] data, long mechanism) throws Pkcs11Exception {
        return sign(libParamIndex, session, key, data, mechanism);
    }
    private native byte[] sign(int libParamIndex, long session, long key, byte[] payload, long mechanism) throws Pkcs11Exception;

    /**
     * Decrypts a payload
     * @param session    Session ID
     * @param payload    Payload to be decrypted
     * @param keyIdx     Index of the key to use for decryption
     * @throws Pkcs11Exception
     */
    public byte[] decrypt(long session, byte[] payload, int keyIdx) throws Pkcs11Exception {
        return decrypt(libParamIndex, session, payload, keyIdx);
    }
    private native byte[] decrypt(int libParamIndex, long session, byte[] payload, int keyIdx) throws Pkcs11Exception;

    /**
     * Generates a byte-array of size buffer.length and writes the output to buffer
     * @param session Session ID
     * @param buffer  Buffer of size N to retrieve the generated random data
     * @throws Pkcs11Exception
     */
    public void genRandom(long session, byte[] buffer) throws Pkcs11Exception {
        // The result is written into buffer in place, and the buffer's length sets how many bytes
        // are requested.
        genRandom(libParamIndex, session, buffer);
    }
    private native void genRandom(int libParamIndex, long session, byte[] buffer) throws Pkcs11Exception;

    /**
     * @param slot Slot index
     * @throws Pkcs11Exception
     */
    public boolean isSecurePin(long slot) throws Pkcs11Exception {
        return isSecurePin(libParamIndex, slot);
    }
    private native boolean isSecurePin(int libParamIndex, long slot) throws Pkcs11Exception;

    /**
     * Generates a key pair (private and a public key) and saves it on the token.
     * 
     * @param session           Session ID.
     * @param label             Label which will be used for the generated keys.
     * @param keySize           Key size in bits.
     * @param publicKeyAttr     DER encoded attributes for the public key.
     * @param privateKeyAttr    DER encoded attributes for the private key.
     * @return Returns a key info with both public and private keys.
     * @throws Pkcs11Exception
     */
    public Pkcs11KeyInfo cGenerateKeyPair(long session, byte[] label, int keySize, byte[] publicKeyAttr, byte[] privateKeyAttr) throws Pkcs11Exception {
        return cGenerateKeyPair(libParamIndex, session, label, keySize, publicKeyAttr, privateKeyAttr);
    }
    private native Pkcs11KeyInfo cGenerateKeyPair(int libParamIndex, long session, byte[] label, int keySize, byte[] publicKeyAttr, byte[] privateKeyAttr) throws Pkcs11Exception;

    /**
     * Performs an IOCTL on the device
     * 
     * @param session           Session ID.
     * @param ioctlCode         Code of the IOCTL command.
     * @param ioctlInData       Input buffer
     * @return Returns the result of the IOCTL operation.
     * @throws Pkcs11Exception
     */
    public byte[] etcDeviceIoctl(long session, long ioctlCode, byte[] ioctlInData) throws Pkcs11Exception {
        return etcDeviceIoctl(libParamIndex, session, ioctlCode, ioctlInData);
    }
    private native byte[] etcDeviceIoctl(int libParamIndex, long session, long ioctlCode, byte[] ioctlInData) throws Pkcs11Exception;

    /**
     * get the list of Microsoft Smart Card Framework provider. Of each there is
     * the name and the std container for the letter of this provider.
     * @see seltato.PaceAuthRef
     */
    public native PaceAuthRef[] getMsCryptProvContainerInfo() throws Pkcs11Exception;

    /**
     * Every native method except getMsCryptProvContainerInfo takes the library index as its first
     * argument.
     */
    private native void unloadLib(int libParamIndex);

    private void unloadLib() {
        unloadLib(libParamIndex);
    }

    public static void unloadAllLibs() {
        // Unloads each cached library. The entries are then removed from pkcs11Map, so a later
        // createPkcs11 for the same path creates a new instance.
        pkcs11Map.values().forEach(Pkcs11::unloadLib);
        pkcs11Map.clear();
    }
}
