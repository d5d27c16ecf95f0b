package seltato;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

/**
 * A card reader with its connection to the card in it: a PC/SC reader or a PKCS#11 token. The
 * search for a reader, and its cancellation for all searches of the program, sit here too.
 */
public abstract class CardReader2 {

    /** Wait mode: searches run. */
    public static final int WAIT_RUN = 0;
    /** Wait mode: the program shuts down. */
    public static final int WAIT_SHUTDOWN = 1;
    /** Wait mode: the searches are canceled. */
    public static final int WAIT_CANCEL = 2;

    /**
     * Shared by every search in the program. After cancel or shutdown, each findReader throws
     * until the mode is set back to WAIT_RUN.
     */
    private static volatile int waitMode = WAIT_RUN;

    public static void setWaitMode(int mode) {
        waitMode = mode;
    }

    /** Whether the searches were canceled or the program shuts down. */
    protected static boolean isCancelled() {
        return waitMode != WAIT_RUN;
    }

    /**
     * Looks for a reader: first a PC/SC reader whose name contains the filter (any reader for an
     * empty filter), then, where the options allow it, a PKCS#11 token. Null when none is found.
     */
    public static CardReader2 findReader(SmartCardManager owner, String nameFilter, CardConfig config,
            TokenListener callback, ReaderConfig readerConfig, WinTools winTools, GeneralOptions options)
            throws StatusException {
        // Checked before any reader is opened, so a cancelled program touches no hardware.
        if (isCancelled()) {
            throw new StatusException(602, "Card reader search canceled");
        }
        String filter = null == nameFilter ? "" : nameFilter;
        // PC/SC always comes first, so a PC/SC reader hides a PKCS#11 token with the same filter.
        CardReader2 reader = PcscSmartCard.open(filter);
        if (null != reader) {
            return reader;
        }
        // Null options, or PKCS#11 support switched off, means PC/SC only. An exhausted config
        // skips PKCS#11 without loading a library.
        if (null != options && options.isSupportReaderPkcs11() && !config.isPkcs11Exhausted()) {
            String library = null == readerConfig ? null : readerConfig.getPkcs11Library();
            // Without a reader config, no library is named and all others may be tried.
            boolean tryOthers = null == readerConfig || readerConfig.isTryOtherLibraries();
            return Pkcs11Card.openToken(filter, tryOthers, config, callback, library, winTools);
        }
        return null;
    }

    /** Name and kind of the reader, for logs and dialogs. */
    public abstract String getDescription();

    public abstract boolean isTokenPresent() throws StatusException;

    /** Answer to reset of the card; null when the reader has none (PKCS#11). */
    public abstract byte[] getAtr();

    /** Sends a command APDU and returns the response with its status word. */
    public abstract byte[] transmitApdu(byte[] apdu) throws StatusException;

    public abstract void disconnect();

    public abstract String getFirmwareVersion();

    /** Resets the card; the next command reconnects it. */
    public void reset() {
        // Subclasses with a cheaper card reset override this. By default the card is disconnected.
        disconnect();
    }

    /** Whether PINs are entered on the reader's own keypad. */
    public boolean hasPinPad() {
        return false;
    }

    /**
     * Sends a VERIFY command whose PIN the user types on the reader, at the given offset of the
     * command and in the given format (1 ASCII, 2 ISO 9564 format 2).
     */
    public byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength)
            throws StatusException {
        // Readers that return true from hasPinPad must override both PIN pad methods. Otherwise
        // these throw status 603.
        throw new StatusException(603, "The reader " + getDescription() + " has no PIN pad.");
    }

    /** Sends a CHANGE REFERENCE DATA command whose old and new PIN the user types on the reader. */
    public byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, byte pinFormat, int minLength,
            int maxLength) throws StatusException {
        throw new StatusException(603, "The reader " + getDescription() + " has no PIN pad.");
    }
}
