/*
 * Drives one PC/SC card reader through javax.smartcardio: open picks the reader by name, and the
 * card connection is made lazily on first use and shared by APDU transmission and reader control
 * commands. The reader's part 10 feature list is read once and cached, and so is its PACE
 * capability byte. disconnect drops the connection and both caches, so the next call queries them
 * again. Keypad PIN entry and reader-side PACE are packed into little-endian control structures.
 * When the reader lacks the feature, PIN entry falls back to the superclass and PACE fails.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * A PC/SC card reader. Besides plain APDUs it uses the reader features of PC/SC part 10: PIN
 * entry on the reader's keypad (verify and modify PIN direct), the reader's firmware string and
 * PACE done by the reader itself (comfort readers for the German ID card).
 */
public class PcscSmartCard extends CardReader2 {

    /**
     * Part 10 feature tags; each one indexes the table that feature() fills from the reader's
     * feature list.
     */
    private static final int FEATURE_VERIFY_PIN_DIRECT = 0x06;
    private static final int FEATURE_MODIFY_PIN_DIRECT = 0x07;
    private static final int FEATURE_GET_TLV_PROPERTIES = 0x12;
    private static final int FEATURE_EXECUTE_PACE = 0x20;

    /** TLV property holding the firmware identification string. */
    private static final int PROPERTY_FIRMWARE_ID = 0x08;

    /** Bits of the PACE capabilities the reader reports. */
    private static final int PACE_ESIGN = 0x10;
    private static final int PACE_EID = 0x20;
    private static final int PACE_GENERIC = 0x40;

    private final CardTerminal terminal;
    /**
     * The connection opened by connect(); null before first use and after disconnect.
     */
    private Card card;
    /**
     * Control codes indexed by feature tag, with 0 for an absent feature; null until the first
     * feature() call.
     */
    private int[] features;
    /**
     * -1 means not queried yet; otherwise this is the cached capability byte, which is 0 when PACE
     * is unavailable.
     */
    private int paceCapabilities = -1;

    protected PcscSmartCard(CardTerminal terminal) {
        this.terminal = terminal;
    }

    /** The first PC/SC reader whose name contains the filter (ignoring case); null when none. */
    public static PcscSmartCard open(String nameFilter) {
        try {
            // Readers are matched in the order the default terminal factory lists them, so the
            // first hit wins; a failure to list them is logged and yields null.
            List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            String filter = nameFilter.toLowerCase();
            for (CardTerminal terminal : terminals) {
                if (terminal.getName().toLowerCase().contains(filter)) {
                    Logger.logInfo("PC/SC reader found: " + terminal.getName());
                    return new PcscSmartCard(terminal);
                }
            }
        } catch (CardException e) {
            Logger.logVerbose("No PC/SC readers: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the control code for a function number in the form the platform's PC/SC layer
     * expects: on Windows 3400 gives 0x310000 | 13600 = 0x313520, elsewhere 0x42000000 + 3400 =
     * 0x42000D48.
     */
    private static int controlCode(int function) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("windows");
        return windows ? (0x31 << 16 | function << 2) : 0x42000000 + function;
    }

    /**
     * Opens the connection with any protocol on the first call and reuses it afterwards;
     * synchronized so concurrent callers share one Card.
     */
    private synchronized Card connect() throws StatusException {
        if (null == card) {
            try {
                card = terminal.connect("*");
            } catch (CardException e) {
                throw new StatusException(606, "Cannot connect to the card in " + terminal.getName() + ": " + e.getMessage(), e);
            }
        }
        return card;
    }

    /**
     * Connects first if needed; reader errors surface as StatusException.
     */
    private byte[] control(int code, byte[] input) throws StatusException {
        try {
            return connect().transmitControlCommand(code, input);
        } catch (CardException e) {
            throw new StatusException("Reader command failed at " + terminal.getName() + ": " + e.getMessage(), e);
        }
    }

    /** The control code of a part 10 feature of the reader, 0 when the reader lacks it. */
    private int feature(int tag) {
        // The list is fetched once; on failure the all-zero table is still cached, so every
        // feature reads as absent until disconnect clears it.
        if (null == features) {
            int[] found = new int[256];
            try {
                // 3400 is the part 10 feature request; the answer is a run of 6-byte entries: tag,
                // length, then a 4-byte big-endian control code.
                byte[] tlv = control(controlCode(3400), new byte[0]);
                for (int i = 0; i + 6 <= tlv.length; i += 6) {
                    // A trailing entry shorter than 6 bytes is ignored. Example: the entry 06 04
                    // 42 33 00 06 stores 0x42330006 at found[6].
                    found[tlv[i] & 0xff] = ((tlv[i + 2] & 0xff) << 24) | ((tlv[i + 3] & 0xff) << 16)
                            | ((tlv[i + 4] & 0xff) << 8) | (tlv[i + 5] & 0xff);
                }
            } catch (StatusException e) {
                Logger.logVerbose("Reader " + terminal.getName() + " reports no features: " + e.getMessage());
            }
            features = found;
        }
        return features[tag];
    }

    @Override
    public String getDescription() {
        return terminal.getName();
    }

    @Override
    public boolean isTokenPresent() throws StatusException {
        try {
            return terminal.isCardPresent();
        } catch (CardException e) {
            throw new StatusException(605, "Card reader " + terminal.getName() + " not available: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getAtr() {
        try {
            // Returns null instead of throwing when the card cannot be reached; the warning is
            // logged.
            return connect().getATR().getBytes();
        } catch (StatusException e) {
            Logger.logWarning(e.getMessage());
            return null;
        }
    }

    @Override
    public byte[] transmitApdu(byte[] apdu) throws StatusException {
        try {
            // Uses the basic logical channel; an APDU that CommandAPDU rejects is reported like a
            // transmission failure.
            return connect().getBasicChannel().transmit(new CommandAPDU(apdu)).getBytes();
        } catch (CardException | IllegalArgumentException e) {
            throw new StatusException("Transmission to the card in " + terminal.getName() + " failed: " + e.getMessage(), e);
        }
    }

    /** Sends a command through the reader's secure channel with the given class byte. */
    public byte[] transmitMctDirect(byte[] data, byte cla) throws StatusException {
        // Works on a copy, so the caller's command keeps its own class byte; data must hold at
        // least one byte.
        byte[] apdu = data.clone();
        apdu[0] = cla;
        return transmitApdu(apdu);
    }

    @Override
    public synchronized void disconnect() {
        if (null != card) {
            try {
                // Resets the card. Clearing the caches below makes the next call reconnect and
                // re-read the features and PACE capabilities.
                card.disconnect(true);
            } catch (CardException e) {
                Logger.logVerbose("Disconnect from " + terminal.getName() + ": " + e.getMessage());
            }
            card = null;
            features = null;
            paceCapabilities = -1;
        }
    }

    @Override
    public String getFirmwareVersion() {
        // Properties are entries of a 1-byte tag and a 1-byte length. For 01 01 xx 08 04 '1' '.'
        // '2' ' ' the loop steps from 0 to 3 and returns "1.2". Without the feature or a matching
        // entry the result is "unknown".
        int code = feature(FEATURE_GET_TLV_PROPERTIES);
        if (0 != code) {
            try {
                byte[] tlv = control(code, new byte[0]);
                for (int i = 0; i + 2 <= tlv.length; i += 2 + (tlv[i + 1] & 0xff)) {
                    int len = tlv[i + 1] & 0xff;
                    // An entry whose length runs past the buffer is skipped, not read.
                    if ((tlv[i] & 0xff) == PROPERTY_FIRMWARE_ID && i + 2 + len <= tlv.length) {
                        return new String(tlv, i + 2, len, StandardCharsets.US_ASCII).trim();
                    }
                }
            } catch (StatusException e) {
                Logger.logVerbose("No reader properties: " + e.getMessage());
            }
        }
        return "unknown";
    }

    @Override
    public boolean hasPinPad() {
        // A keypad is assumed exactly when the reader offers the verify-PIN-direct feature.
        return 0 != feature(FEATURE_VERIFY_PIN_DIRECT);
    }

    /** bmFormatString, bmPINBlockString and bmPINLengthFormat for a PIN at the APDU offset. */
    private static byte[] pinFormat(int pinOffset, byte pinFormat) {
        // The offset counts from the start of the APDU. Subtracting the 5 header bytes gives the
        // position within the command data, which goes into bmFormatString from bit 3 up. Offsets
        // inside the header clamp to 0.
        if (pinFormat == 2) {
            // ISO 9564 format 2: BCD digits after the control byte, the length in its low nibble.
            int position = Math.max(0, pinOffset - 5);
            // Example: pinOffset 6 gives position 1 and first byte 0x80 | 0x08 | 0x01 = 0x89. In
            // the ASCII case below, pinOffset 5 gives 0x82.
            return new byte[] { (byte) (0x80 | (position << 3) | 0x01), 0x47, 0x04 };
        }
        // ASCII digits; the reader appends them and sets Lc.
        return new byte[] { (byte) (0x82 | (Math.max(0, pinOffset - 5) << 3)), 0x00, 0x00 };
    }

    @Override
    public byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength)
            throws StatusException {
        // Without the feature the superclass handles the PIN; otherwise the command is wrapped in
        // a PIN_VERIFY_STRUCTURE for the reader's keypad.
        int code = feature(FEATURE_VERIFY_PIN_DIRECT);
        if (0 == code) {
            return super.verifyPinOnPad(command, pinOffset, pinFormat, minLength, maxLength);
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(0x00); // bTimerOut: reader default
        s.write(0x00); // bTimerOut2
        s.writeBytes(pinFormat(pinOffset, pinFormat));
        s.write(maxLength); // wPINMaxExtraDigit: max, then min
        s.write(minLength);
        s.write(0x02); // bEntryValidationCondition: OK key
        s.write(0x01); // bNumberMessage
        s.write(0x07); // wLangId 0x0407, little endian
        s.write(0x04);
        s.write(0x00); // bMsgIndex
        s.write(0x00); // bTeoPrologue
        s.write(0x00);
        s.write(0x00);
        // ulDataLength, followed by the APDU that the reader completes with the entered PIN before
        // sending it to the card.
        writeLength(s, command.length);
        s.writeBytes(command);
        return control(code, s.toByteArray());
    }

    @Override
    public byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, byte pinFormat, int minLength,
            int maxLength) throws StatusException {
        // Same fallback as verifyPinOnPad. The shared format bytes come from the old PIN's offset,
        // while both insertion offsets are written separately below.
        int code = feature(FEATURE_MODIFY_PIN_DIRECT);
        if (0 == code) {
            return super.modifyPinOnPad(command, oldPinOffset, newPinOffset, pinFormat, minLength, maxLength);
        }
        byte[] format = pinFormat(oldPinOffset, pinFormat);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(0x00); // bTimerOut
        s.write(0x00); // bTimerOut2
        s.writeBytes(format);
        s.write(Math.max(0, oldPinOffset - 5)); // bInsertionOffsetOld
        s.write(Math.max(0, newPinOffset - 5)); // bInsertionOffsetNew
        s.write(maxLength); // wPINMaxExtraDigit
        s.write(minLength);
        s.write(0x03); // bConfirmPIN: confirm the new PIN, ask for the old one
        s.write(0x02); // bEntryValidationCondition
        s.write(0x03); // bNumberMessage
        s.write(0x07); // wLangId
        s.write(0x04);
        // Three message indexes, matching bNumberMessage 3.
        s.write(0x00); // bMsgIndex1..3
        s.write(0x01);
        s.write(0x02);
        s.write(0x00); // bTeoPrologue
        s.write(0x00);
        s.write(0x00);
        writeLength(s, command.length);
        s.writeBytes(command);
        return control(code, s.toByteArray());
    }

    /**
     * Four bytes, least significant first: 13 is written as 0D 00 00 00.
     */
    private static void writeLength(ByteArrayOutputStream s, int length) {
        s.write(length & 0xff);
        s.write((length >> 8) & 0xff);
        s.write((length >> 16) & 0xff);
        s.write((length >> 24) & 0xff);
    }

    /** The PACE functions the reader offers itself (0 without PACE support). */
    private int paceCapabilities() {
        // Queried once per connection; a failed answer or a non-zero result leaves 0 cached, so
        // PACE then reads as absent.
        if (paceCapabilities < 0) {
            int caps = 0;
            int code = feature(FEATURE_EXECUTE_PACE);
            if (0 != code) {
                try {
                    // GetReaderPACECapabilities: function 1 without input data.
                    byte[] out = control(code, new byte[] { 0x01, 0x00, 0x00 });
                    // The first four bytes are the result code and must be zero; the capability
                    // byte comes after the 2-byte output length, at index 6.
                    if (out.length >= 7 && out[0] == 0 && out[1] == 0 && out[2] == 0 && out[3] == 0) {
                        caps = out[6] & 0xff;
                    }
                } catch (StatusException e) {
                    Logger.logVerbose("No PACE capabilities: " + e.getMessage());
                }
            }
            paceCapabilities = caps;
        }
        return paceCapabilities;
    }

    /**
     * Each of these tests one bit of the cached capability byte: 0x40 here, then 0x20 and 0x10
     * below.
     */
    public boolean hasPaceGenericMapping() {
        return (paceCapabilities() & PACE_GENERIC) != 0;
    }

    public boolean hasPaceIntegratedMapping() {
        return (paceCapabilities() & PACE_EID) != 0;
    }

    public boolean hasPaceChipAuth() {
        return (paceCapabilities() & PACE_ESIGN) != 0;
    }

    /**
     * Runs PACE in the reader (EstablishPACEChannel). Without a password value the user enters it
     * on the reader. The result carries the card's ID, EF.CardAccess and the certificate
     * references; the session keys stay in the reader.
     */
    public PaceResult establishPaceChannel(AuthenticationTerminalData terminalData, PaceCredential credential,
            byte[] certificateDescription) throws StatusException {
        // Fails at once when the reader has no PACE feature; this method has no software fallback.
        int code = feature(FEATURE_EXECUTE_PACE);
        if (0 == code) {
            throw new StatusException("The reader " + terminal.getName() + " cannot do PACE.");
        }
        byte[] chat = null == terminalData ? new byte[0] : terminalData.getEncoded();
        Object value = credential.getValue();
        // A credential value that is not a byte array is sent as an empty password, which leaves
        // PIN entry to the reader.
        byte[] pin = value instanceof byte[] ? (byte[]) value : new byte[0];
        byte[] description = null == certificateDescription ? new byte[0] : certificateDescription;

        // Input data: the password reference, a 1-byte CHAT length and the CHAT, a 1-byte PIN
        // length and the PIN, then a 2-byte little-endian length and the certificate description.
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(credential.getPasswordRef());
        in.write(chat.length);
        in.writeBytes(chat);
        in.write(pin.length);
        in.writeBytes(pin);
        in.write(description.length & 0xff);
        in.write((description.length >> 8) & 0xff);
        in.writeBytes(description);
        byte[] data = in.toByteArray();

        // The control command is the function byte 2, a 2-byte little-endian data length and the
        // data.
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x02); // EstablishPACEChannel
        cmd.write(data.length & 0xff);
        cmd.write((data.length >> 8) & 0xff);
        cmd.writeBytes(data);
        byte[] out = control(code, cmd.toByteArray());
        if (out.length < 6) {
            throw new StatusException("PACE in the reader gave a short answer.");
        }
        // The 4-byte little-endian result code must be 0; any other value is reported in hex.
        int result = (out[0] & 0xff) | (out[1] & 0xff) << 8 | (out[2] & 0xff) << 16 | (out[3] & 0xff) << 24;
        if (result != 0) {
            throw new StatusException("PACE in the reader failed: " + Integer.toHexString(result));
        }
        int i = 6 + 2; // output length, then the status of MSE:Set AT
        // Example: if out[8..9] are 2C 00, EF.CardAccess is out[10..53] and the CAR length byte is
        // out[54].
        int cardAccessLength = (out[i] & 0xff) | (out[i + 1] & 0xff) << 8;
        i += 2;
        byte[] cardAccess = copy(out, i, cardAccessLength);
        i += cardAccessLength;
        int carLength = out[i++] & 0xff;
        byte[] car = copy(out, i, carLength);
        i += carLength;
        int previousCarLength = out[i++] & 0xff;
        byte[] previousCar = copy(out, i, previousCarLength);
        i += previousCarLength;
        int idLength = (out[i] & 0xff) | (out[i + 1] & 0xff) << 8;
        byte[] idIcc = copy(out, i + 2, idLength);
        // Empty CAR fields are passed as null.
        return new PaceResult(idIcc, cardAccess, null, null, car.length == 0 ? null : car,
                previousCar.length == 0 ? null : previousCar);
    }

    /**
     * Bounds-checked copy, so a length field that points past the answer is reported as a
     * truncated answer instead of as an array error.
     */
    private static byte[] copy(byte[] source, int offset, int length) throws StatusException {
        if (offset + length > source.length) {
            throw new StatusException("PACE in the reader gave a truncated answer.");
        }
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }
}
