package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A smart card in a reader, spoken to with ISO 7816-4 command APDUs. The card types below it add
 * their applications, PIN references and signature commands; this class holds what all of them
 * share: the channel to the reader (with optional secure messaging), file selection and reading,
 * PIN blocks and PIN pad commands, and the operations the sign units call on any card.
 * Operations a card type does not support end in a StatusException.
 */
public abstract class SmartCard {

    /** Largest READ BINARY chunk with a short Le. */
    private static final int MAX_SHORT_READ = 0xDF;

    private final CardContext context;
    /**
     * Null means commands go out unwrapped.
     */
    private SecureMessagingApdu secureMessaging;

    protected SmartCard(CardContext context) {
        this.context = context;
    }

    /** A token without a reader, such as a key in a file. */
    protected SmartCard() {
        this(null);
    }

    public CardContext getContext() {
        return context;
    }

    /** The reader the card sits in; null once the reader is gone. */
    public CardReader2 getReader() {
        // A token without a reader has no context and so reports null.
        return null == context ? null : context.getReader();
    }

    public String getReaderName() {
        return null == context ? null : context.getReaderName();
    }

    public String getReaderDescription() {
        CardReader2 reader = getReader();
        return null == reader ? getReaderName() : reader.getDescription();
    }

    public String getReaderFirmware() {
        CardReader2 reader = getReader();
        return null == reader ? null : reader.getFirmwareVersion();
    }

    /** Throws unless the reader is there and still holds a card. */
    public void checkConnection() throws StatusException {
        CardReader2 reader = getReader();
        if (null == reader) {
            // 605 means the reader is missing; 606 means there is no card.
            throw new StatusException(605, "The card reader is not available.");
        }
        if (!reader.isTokenPresent()) {
            throw new StatusException(606, "No card in reader " + reader.getDescription());
        }
    }

    /** Wraps every later command with these session keys; null ends secure messaging. */
    public void setSecureMessaging(SecureMessagingApdu secureMessaging) {
        this.secureMessaging = secureMessaging;
    }

    public boolean isSecureMessagingEnabled() {
        return null != secureMessaging;
    }

    /**
     * Sends one command and returns the response with its status word. Under secure messaging
     * the command is wrapped and the response unwrapped.
     */
    protected byte[] sendApdu(byte[] command) throws StatusException {
        CardReader2 reader = getReader();
        if (null == reader) {
            throw new StatusException(605, "The card reader is not available.");
        }
        // Read once, so the null check and the wrap use the same object even if it is replaced
        // meanwhile.
        SecureMessagingApdu sm = secureMessaging;
        if (null == sm) {
            return reader.transmitApdu(command);
        }
        // The response is unwrapped before callers read its status word.
        byte[] response = reader.transmitApdu(sm.wrapCommandApdu(command, true));
        return sm.unwrapResponseApdu(response);
    }

    public byte[] transmit(byte[] command) throws CardStatusException, StatusException {
        return sendApdu(command);
    }

    /** Status word of a response, e.g. 0x9000. */
    protected static int statusWord(byte[] response) throws StatusException {
        if (null == response || response.length < 2) {
            throw new StatusException("The card answered without a status word.");
        }
        // The last two bytes, big-endian: a response ending in 90 00 gives 0x9000.
        return ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
    }

    /** Drops the session state and resets the card, so the next command starts afresh. */
    public void resetSession() throws CardStatusException, StatusException {
        // The keys are cleared even when no reader is there to reset.
        secureMessaging = null;
        CardReader2 reader = getReader();
        if (null != reader) {
            reader.reset();
        }
    }

    /** Brings the card back to its start state, after a new search found it again. */
    public void select() throws CardStatusException, StatusException {
        // The connection is checked first, so a missing reader or card throws before the session
        // state is dropped.
        checkConnection();
        resetSession();
    }

    /** Ends the work with the card; it stays in the reader. */
    public void release() throws StatusException {
        secureMessaging = null;
    }

    public void close() throws StatusException {
        release();
    }

    /**
     * Selects an elementary file. The low 16 bits are the file identifier; any higher bit asks
     * for the master file to be selected first. P2 0x04 asks for the FCP, whose size (tag 80 or
     * 81) is returned; -1 when the card gives none.
     */
    public int selectFile(int fileId, byte p1, byte p2, boolean extendedLength) throws CardStatusException, StatusException {
        // Any bit above 16 selects the master file 3F00 first, e.g. 0x12f02 selects 3F00 and then
        // 2F02. The MF select uses P2 0x0C, so no response data is returned.
        if ((fileId >>> 16) != 0) {
            byte[] selectMf = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            int sw = statusWord(sendApdu(selectMf));
            if (sw != 0x9000) {
                throw new CardStatusException(sw, "SELECT MF failed");
            }
        }
        boolean fcp = (p2 & 0x0c) == 0x04;
        // 7 bytes is header, Lc and two id bytes. 8 adds a short Le 00. 11 uses a three-byte
        // extended Lc 00 00 02 and a two-byte Le 00 00, so the id starts at 7.
        byte[] cmd = new byte[fcp ? (extendedLength ? 11 : 8) : 7];
        int at = fcp && extendedLength ? 7 : 5;
        cmd[0] = 0x00;
        cmd[1] = (byte) 0xa4;
        cmd[2] = p1;
        cmd[3] = p2;
        cmd[at - 1] = 0x02;
        cmd[at] = (byte) (fileId >> 8);
        cmd[at + 1] = (byte) fileId;
        byte[] response = sendApdu(cmd);
        int sw = statusWord(response);
        // 61xx means more response bytes are waiting; the bytes received so far are still parsed.
        if (sw != 0x9000 && (sw & 0xff00) != 0x6100) {
            throw new CardStatusException(sw, "SELECT of file " + Integer.toHexString(fileId & 0xffff) + " failed");
        }
        // The status word is excluded from the FCP length.
        return fcp ? parseFileSize(response, response.length - 2) : -1;
    }

    private static int parseFileSize(byte[] fcp, int length) {
        int i = 0;
        // Skips tag 62 and its one-byte length. Inner TLVs are read with one-byte lengths only.
        if (length >= 2 && (fcp[0] & 0xff) == 0x62) {
            i = 2;
        }
        while (i + 1 < length) {
            int tag = fcp[i] & 0xff;
            int len = fcp[i + 1] & 0xff;
            // The size is big-endian, e.g. 80 02 01 00 gives 256. A TLV cut short by the end stops
            // the scan with -1.
            if ((tag == 0x80 || tag == 0x81) && i + 2 + len <= length) {
                int size = 0;
                for (int k = 0; k < len; k++) {
                    size = (size << 8) | (fcp[i + 2 + k] & 0xff);
                }
                return size;
            }
            i += 2 + len;
        }
        return -1;
    }

    /**
     * Reads the selected file with READ BINARY up to the given size, or up to its end when the
     * size is not known (negative).
     */
    public byte[] readFile(int size) throws CardStatusException, StatusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        while (size < 0 || offset < size) {
            // Chunks are at most 223 bytes; a size of 500 reads 223, 223 and 54.
            int chunk = size < 0 ? MAX_SHORT_READ : Math.min(MAX_SHORT_READ, size - offset);
            byte[] cmd = { 0x00, (byte) 0xb0, (byte) (offset >> 8), (byte) offset, (byte) chunk };
            byte[] response = sendApdu(cmd);
            int sw = statusWord(response);
            // 6B00 means the offset is past the end. With an unknown size, 6A82 after some data
            // has been read also ends the file; at offset 0 it stays an error.
            if (sw == 0x6b00 || (size < 0 && sw == 0x6a82 && offset > 0)) {
                break; // offset past the end of the file
            }
            if (sw != 0x9000 && sw != 0x6282) {
                throw new CardStatusException(sw, "READ BINARY failed at offset " + offset);
            }
            int got = response.length - 2;
            out.write(response, 0, got);
            offset += got;
            // A short chunk or 6282 ends the read. With an unknown size, a file of an exact
            // multiple of 223 bytes ends on the next read's error status instead.
            if (got < chunk || sw == 0x6282) {
                break; // end of file reached
            }
        }
        return out.toByteArray();
    }

    public byte[] readFile(int fileId, byte p1, byte p2, boolean extendedLength) throws CardStatusException, StatusException {
        // The size comes from the FCP, or is -1 so that the file is read up to its end.
        return readFile(selectFile(fileId, p1, p2, extendedLength));
    }

    /**
     * Cuts a file read from the card to its BER-TLV content, without the padding after it. A
     * file that holds no TLV keeps its bytes up to the trailing 00 or FF padding.
     */
    public byte[] extractFileContent(byte[] data) {
        if (null == data || data.length < 2) {
            return data;
        }
        int i = 1;
        // High tag number form: the tag continues while bit 8 is set, and i ends on the length
        // byte.
        if ((data[0] & 0x1f) == 0x1f) {
            while (i < data.length && (data[i] & 0x80) != 0) {
                i++;
            }
            i++;
        }
        // A first byte of 00 or FF is padding, not a tag, so only trimming applies.
        if (i < data.length && (data[0] & 0xff) != 0x00 && (data[0] & 0xff) != 0xff) {
            int first = data[i] & 0xff;
            long len;
            int header;
            if (first < 0x80) {
                len = first;
                header = i + 1;
            } else {
                int n = first & 0x7f;
                len = 0;
                for (int k = 1; k <= n && i + k < data.length; k++) {
                    len = (len << 8) | (data[i + k] & 0xff);
                }
                header = i + 1 + n;
            }
            // The indefinite form 0x80, lengths of more than four bytes, and a TLV longer than the
            // data are not taken. Those inputs fall through to trimming. Example: 30 03 01 02 03
            // FF FF gives five bytes.
            if (first != 0x80 && (first < 0x80 || (first & 0x7f) <= 4) && header + len <= data.length) {
                byte[] result = new byte[(int) (header + len)];
                System.arraycopy(data, 0, result, 0, result.length);
                return result;
            }
        }
        int end = data.length;
        // Trimming also removes trailing 00 or FF bytes that belong to the data.
        while (end > 0 && (data[end - 1] == 0x00 || data[end - 1] == (byte) 0xff)) {
            end--;
        }
        byte[] result = new byte[end];
        System.arraycopy(data, 0, result, 0, end);
        return result;
    }

    /**
     * ISO 9564 format 2 PIN block: 0x2N with N the PIN length, the digits as BCD, filled with F
     * to 8 bytes.
     */
    protected byte[] formatPinBlock(byte[] pin) throws StatusException {
        // Fourteen digits fill the seven bytes after the control byte, and 14 still fits the
        // length nibble.
        if (pin.length > 14) {
            throw new StatusException(1035, "PIN longer than 14 digits");
        }
        byte[] block = new byte[8];
        java.util.Arrays.fill(block, (byte) 0xff);
        // PIN "1234" gives 24 12 34 FF FF FF FF FF.
        block[0] = (byte) (0x20 | pin.length);
        for (int i = 0; i < pin.length; i++) {
            int digit = pin[i] - '0';
            if (digit < 0 || digit > 9) {
                throw new StatusException(1036, "A PIN consists of digits only.");
            }
            int pos = 1 + i / 2;
            if ((i & 1) == 0) {
                // An even index sets the high nibble with F below it; an odd index replaces that
                // low F.
                block[pos] = (byte) ((digit << 4) | 0x0f);
            } else {
                block[pos] = (byte) ((block[pos] & 0xf0) | digit);
            }
        }
        return block;
    }

    /**
     * Sends a VERIFY-like command whose PIN is entered on the reader's PIN pad. Without a PIN pad
     * the PIN comes from the provider and is put into the command at the given offset, in the
     * given format (1 ASCII, 2 ISO 9564 format 2).
     */
    protected byte[] sendSecurePinCommand(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength,
            PinProvider pinProvider) throws CardStatusException, StatusException {
        CardReader2 reader = getReader();
        // The PIN pad is used only without secure messaging. The pad command goes to the reader
        // directly, not through sendApdu, so it would not be wrapped.
        if (null != reader && reader.hasPinPad() && null == secureMessaging) {
            return reader.verifyPinOnPad(command, pinOffset, pinFormat, minLength, maxLength);
        }
        return sendApdu(insertPin(command, pinOffset, pinFormat, askPin(pinProvider, minLength, maxLength)));
    }

    /** As {@link #sendSecurePinCommand}, for a command that carries the old and the new PIN. */
    protected byte[] transmitPinPadChange(byte[] command, int oldPinOffset, int newPinOffset, PinProvider pinProvider,
            byte pinFormat, int minLength, int maxLength) throws CardStatusException, StatusException {
        CardReader2 reader = getReader();
        if (null != reader && reader.hasPinPad() && null == secureMessaging) {
            return reader.modifyPinOnPad(command, oldPinOffset, newPinOffset, pinFormat, minLength, maxLength);
        }
        if (null == pinProvider) {
            throw new StatusException(603, "The reader has no PIN pad to change the PIN.");
        }
        // The old PIN is asked for first, then the new one, from the same provider.
        byte[] oldPin = askPin(pinProvider, minLength, maxLength);
        byte[] newPin = askPin(pinProvider, minLength, maxLength);
        // With a bare header, Lc covers both blocks. In format 2 that is 4 + 1 + 8 + 8 = 21 bytes
        // with Lc 0x10.
        if (command.length == 4) {
            // Header only: old and new PIN follow each other as the data of the command.
            byte[] oldBlock = pinFormat == 2 ? formatPinBlock(oldPin) : oldPin;
            byte[] newBlock = pinFormat == 2 ? formatPinBlock(newPin) : newPin;
            byte[] cmd = new byte[5 + oldBlock.length + newBlock.length];
            System.arraycopy(command, 0, cmd, 0, 4);
            cmd[4] = (byte) (oldBlock.length + newBlock.length);
            System.arraycopy(oldBlock, 0, cmd, 5, oldBlock.length);
            System.arraycopy(newBlock, 0, cmd, 5 + oldBlock.length, newBlock.length);
            return sendApdu(cmd);
        }
        return sendApdu(insertPin(insertPin(command, oldPinOffset, pinFormat, oldPin), newPinOffset, pinFormat, newPin));
    }

    private static byte[] askPin(PinProvider pinProvider, int minLength, int maxLength) throws StatusException {
        if (null == pinProvider) {
            throw new StatusException(603, "The reader has no PIN pad and no PIN was given.");
        }
        String pin;
        try {
            // Dispose runs in finally, so the dialog is closed even when getPin throws.
            pinProvider.show();
            pin = pinProvider.getPin();
        } finally {
            pinProvider.dispose();
        }
        if (null == pin) {
            throw new StatusException(602, "PIN entry canceled");
        }
        if (pin.length() < minLength) {
            throw new StatusException(1034, MessageCatalog.getText(13000015) + ": " + minLength);
        }
        // A maxLength of 0 or less means there is no upper limit.
        if (maxLength > 0 && pin.length() > maxLength) {
            throw new StatusException(1035, MessageCatalog.getText(13000016) + ": " + maxLength);
        }
        // ISO-8859-1 gives one byte per character, so the byte count equals the PIN length.
        return pin.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Puts the PIN into the command: after a bare header as its data, else at the offset of the
     * template (for format 2 the block starts with its control byte one position before).
     */
    private byte[] insertPin(byte[] command, int pinOffset, byte pinFormat, byte[] pin) throws StatusException {
        byte[] block = pinFormat == 2 ? formatPinBlock(pin) : pin;
        if (command.length == 4) {
            byte[] withLc = new byte[5 + block.length];
            System.arraycopy(command, 0, withLc, 0, 4);
            withLc[4] = (byte) block.length;
            System.arraycopy(block, 0, withLc, 5, block.length);
            return withLc;
        }
        // The start is at least 5 so the PIN never overwrites the header or Lc. For format 2 it
        // starts one byte earlier to fit the control byte. Lc is then set to the grown data
        // length: a 13-byte command with offset 6, format 2, stays 13 bytes with Lc 8.
        int at = Math.max(5, pinFormat == 2 ? pinOffset - 1 : pinOffset);
        byte[] cmd = new byte[Math.max(command.length, at + block.length)];
        System.arraycopy(command, 0, cmd, 0, command.length);
        System.arraycopy(block, 0, cmd, at, block.length);
        cmd[4] = (byte) (cmd.length - 5);
        return cmd;
    }

    public boolean usesSecurePinEntry() {
        CardReader2 reader = getReader();
        return null != reader && reader.hasPinPad();
    }

    /** Random bytes from the card (GET CHALLENGE). */
    public byte[] generateRandom(int noBytes) throws StatusException {
        // Le is the low byte of noBytes; in the short form 0 stands for 256.
        byte[] response = sendApdu(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, (byte) noBytes });
        int sw = statusWord(response);
        if (sw != 0x9000) {
            throw new StatusException("GET CHALLENGE failed: " + Integer.toHexString(sw));
        }
        byte[] random = new byte[response.length - 2];
        System.arraycopy(response, 0, random, 0, random.length);
        return random;
    }

    /**
     * The card serial number (ICCSN, tag 5A) from EF.GDO of the master file; null when the card
     * has no such file.
     */
    public String getCardSerial() {
        try {
            // P2 0x0C asks for no FCP, so the size is unknown and the file is read to its end.
            byte[] gdo = readFile(0x12f02, (byte) 0x02, (byte) 0x0c, false);
            // Tags and lengths are read as one byte each.
            for (int i = 0; i + 1 < gdo.length; ) {
                int tag = gdo[i] & 0xff;
                int len = gdo[i + 1] & 0xff;
                if (tag == 0x5a && i + 2 + len <= gdo.length) {
                    byte[] sn = new byte[len];
                    System.arraycopy(gdo, i + 2, sn, 0, len);
                    return HexUtil.toHex(sn);
                }
                i += 2 + len;
            }
        } catch (Exception e) {
            Logger.logVerbose("No card serial number in EF.GDO: " + e.getMessage());
        }
        return null;
    }

    public abstract String getCardName();

    /** The signature certificate (DER) or null. */
    public abstract byte[] getSignatureCertificateBytes() throws CardStatusException, StatusException;

    /** The authentication or decryption certificate (DER) or null. */
    public abstract byte[] getAuthCertificate() throws CardStatusException, StatusException;

    /** Attribute certificates the card holds; most cards hold none. */
    public byte[][] getAttributeCertificateBytes() throws CardStatusException, StatusException {
        // Returns an empty array, never null.
        return new byte[0][];
    }

    /** Signs the hash (with its digest info) after verifying the given PIN. */
    public abstract byte[] signWithSalt(byte[] data, byte[] digestInfo, Digest digest, boolean pss, byte[] pin)
            throws CardStatusException, StatusException;

    /** Signs the hash; the PIN is entered on the PIN pad or asked from the provider. */
    public abstract byte[] signWithPinCallback(byte[] data, byte[] digestInfo, Digest digest, boolean pss,
            PinProvider pinProvider) throws CardStatusException, StatusException;

    public abstract void verifySignaturePin(byte[] pin) throws CardStatusException, StatusException;

    /** Changes the PIN on the PIN pad. */
    public abstract void changePin() throws CardStatusException, StatusException;

    public abstract void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException;

    public void changePinWithPuk(byte[] puk, byte[] newPin) throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    public void unblockPin() throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    /** Switches the PIN protection on; cards with a fixed protection refuse. */
    public void enable() throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    public void disable() throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    /** Decrypts with the decryption key of the card. */
    public byte[] decrypt(byte[] data) throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    /** ECDH with the decryption key of the card and the other party's point. */
    public byte[] computeSharedSecret(byte[] xy) throws CardStatusException, StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    /** Whether the card reports its PIN as blocked; cards that cannot tell report false. */
    public boolean isPinBlocked() {
        return false;
    }

    public boolean isPinProtected() {
        return true;
    }

    /** Whether the card (or its driver) shows its own PIN dialog. */
    public boolean isExternalPinDialog() {
        return false;
    }

    public int getPinMinLength() {
        return 4;
    }

    public int getPinMaxLength() {
        return 12;
    }

    public int getMinPinLength() {
        return getPinMinLength();
    }

    public int getMaxPinLength() {
        return getPinMaxLength();
    }

    public String getDefaultHashAlgorithm() {
        return "SHA-256";
    }

    public boolean supportsRsaPss() {
        return false;
    }
}
