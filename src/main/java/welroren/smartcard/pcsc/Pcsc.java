/*
 * Java binding to a native PC/SC library, with the standard PC/SC constant values for share modes,
 * protocols, card dispositions and two attribute identifiers. The constructor runs LibraryCheck
 * and then initLib with the given library name or path. Every native method is synchronized, so
 * calls on one Pcsc instance run one at a time, while separate instances do not block each other.
 */
package welroren.smartcard.pcsc;

import java.text.ParseException;

import seltato.LibraryCheck;

public class Pcsc {
    
    /**
     * Values for the lShareMode argument of SCardConnect and SCardReconnect.
     */
    public static final long SCARD_SHARE_EXCLUSIVE  = 1;
    public static final long SCARD_SHARE_SHARED     = 2;
    public static final long SCARD_SHARE_DIRECT     = 3;
    
    /**
     * Protocol values for lPreferredProtocols and lIoProtocol.
     */
    public static final long SCARD_PROTOCOL_T0      = 1;
    public static final long SCARD_PROTOCOL_T1      = 2;
    public static final long SCARD_PROTOCOL_UNDEFINED = 0;
    
    /**
     * Card dispositions for SCardDisconnect's lReset, SCardReconnect's lInitialization and
     * SCardEndTransaction's lDisposition.
     */
    public static final long SCARD_LEAVE_CARD       = 0;
    public static final long SCARD_RESET_CARD       = 1;
    public static final long SCARD_UNPOWER_CARD     = 2;
    public static final long SCARD_EJECT_CARD       = 3;

    /**
     * Identifiers for the lAttrId argument of SCardGetAttrib.
     */
    public static final long SCARD_ATTR_ICC_PRESENCE    = 0x00090300;
    public static final long SCARD_ATTR_ATR_STRING      = 0x00090303;
            
    public synchronized native long SCardEstablishContext() throws ParseException;
    public synchronized native void SCardReleaseContext(long lContext) throws ParseException;
    
    public synchronized native long SCardConnect(long lContext, String szReader, long lShareMode, 
                                                 long lPreferredProtocols, long[] lActiveProtocols) throws ParseException;
    public synchronized native void SCardReconnect(long lCard, long lShareMode, long lPreferredProtocols,
                                                   long lInitialization, long[] lActiveProtocols) throws ParseException;    
    public synchronized native void SCardDisconnect(long lCard, long lReset) throws ParseException;
    
    
    public synchronized native String SCardListReaders(long lContext) throws ParseException;
    public synchronized native byte[] SCardTransmit(long lCard, long lIoProtocol, byte[] baSend) throws ParseException;
    public synchronized native byte[] SCardControl(long lCard, long lControlCode, byte[] baSend) throws ParseException;
    public synchronized native byte[] SCardGetAttrib(long lCard, long lAttrId) throws ParseException;
    public synchronized native byte[] SCardStatus(long lCard, long[] lReaderLength, long[] lCardState) throws ParseException;
    public synchronized native void SCardBeginTransaction(long lCard) throws ParseException;
    public synchronized native void SCardEndTransaction(long lCard, long lDisposition) throws ParseException;    

    /**
     * Initialize the PCSC adapter, specify library (DLL) to use
     *
     * @param szLibrary Name of PCSC library, specify absolute path or name within library-path
     */
    private native void initLib(String szLibrary);
    
    /**
     * Unlike CtApi, nothing is cached here: each new Pcsc calls initLib again for its library.
     */
    public Pcsc(String szLibrary)
    {
        new LibraryCheck(); // instantiated for its side effect
        initLib(szLibrary);
    }
}
