/*
 * Drives a smart card through two card applications, each chosen by a SELECT by AID, to verify and
 * change PINs, read certificates and send data for signing. The state field records which
 * application is selected (0 none, 1 first, 2 second). Each public operation first calls the
 * matching select method, which does nothing when that application is already active and otherwise
 * resets the session and sends a fresh SELECT. Within this class, PIN reference 0x81 is paired
 * with the first application and 0x01 with the second. The generation read from the ATR in the
 * constructor decides how transmitPsoData and setSecurityEnvironment build their commands.
 */
package seltato;

import java.io.ByteArrayOutputStream;

public class EcardPinCard extends SmartCard implements SigningSession {
    /**
     * Holds 0 after resetSession, 1 once the first application was selected successfully and 2 for
     * the second; sendPinData also reads it to choose its PIN length limits.
     */
    protected int state = 0;
    /**
     * Card generation taken from the ATR, either 3 or 4 because parseGeneration returns no other
     * value; with 3, signing sends two security environment commands and a separate hash command
     * first.
     */
    private int generation;
    /**
     * Set true only by addData and checkAgainst, and cleared only when the first application is
     * selected anew; isReady reports it. Selecting the second application leaves it unchanged.
     */
    private boolean authenticated;

    public EcardPinCard(CardContext cardContext, byte[] ATR) throws CardStatusException, StatusException {
        super(cardContext);
        // The SELECT goes out before the ATR is parsed, so an unsupported ATR raises its exception
        // only after the card has been addressed. generation is still 0 here, and the selection
        // does not read it.
        selectFirstApplication();
        generation = parseGeneration(ATR);
        Logger.logInfo("e-card generation " + generation);
    }

    @Override
    public void resetSession() throws CardStatusException, StatusException {
        // Clearing state before the base reset makes the next select call send a real SELECT
        // instead of relying on an earlier selection.
        state = 0;
        super.resetSession();
    }

    /**
     * Sends the SELECT only when state is not 1. resetSession runs first and sets state to 0, so
     * if the card answers with anything other than 90 00, the exception leaves state at 0 and the
     * next call tries the SELECT again.
     */
    private final void selectFirstApplication() throws CardStatusException, StatusException {
        if (state != 1) {
            resetSession();

            // SELECT application by AID
            byte[] selectApp6C0013 = new byte[13];
            selectApp6C0013[0] = 0x00;              // CLA
            selectApp6C0013[1] = (byte)0xa4;        // INS
            selectApp6C0013[2] = (byte)0x04;        // P1
            selectApp6C0013[3] = (byte)0x0C;        // P2
            selectApp6C0013[4] = (byte)0x08;        // Lc
            selectApp6C0013[5] = (byte)0xD0;        // Data
            selectApp6C0013[6] = (byte)0x40;        // Data
            selectApp6C0013[7] = (byte)0x00;        // Data
            selectApp6C0013[8] = (byte)0x00;        // Data
            selectApp6C0013[9] = (byte)0x17;        // Data
            selectApp6C0013[10] = (byte)0x00;       // Data
            selectApp6C0013[11] = (byte)0x12;       // Data
            selectApp6C0013[12] = (byte)0x01;       // Le

            byte[] response = sendApdu(selectApp6C0013);

            if ((response[response.length-2] != (byte)0x90) || (response[response.length-1] != (byte)0x00)) {
                throw new CardStatusException(response[response.length-2],
                        response[response.length-1], MessageCatalog.getText(13000013));
            }

            // state and authenticated change only after success, so isReady reports false until
            // addData or checkAgainst succeed again.
            state = 1;
            authenticated = false;
        }
    }
    
    /**
     * Same sequence as selectFirstApplication, with a different last AID byte and error text. It
     * records state 2 and leaves authenticated untouched.
     */
    private final void selectSecondApplication() throws CardStatusException, StatusException {
        if (state != 2) {
            resetSession();

            // SELECT application by AID
            byte[] selectApp6C0013 = new byte[13];
            selectApp6C0013[0] = 0x00;              // CLA
            selectApp6C0013[1] = (byte)0xa4;        // INS
            selectApp6C0013[2] = (byte)0x04;        // P1
            selectApp6C0013[3] = (byte)0x0C;        // P2
            selectApp6C0013[4] = (byte)0x08;        // Lc
            selectApp6C0013[5] = (byte)0xD0;        // Data
            selectApp6C0013[6] = (byte)0x40;        // Data
            selectApp6C0013[7] = (byte)0x00;        // Data
            selectApp6C0013[8] = (byte)0x00;        // Data
            selectApp6C0013[9] = (byte)0x17;        // Data
            selectApp6C0013[10] = (byte)0x00;       // Data
            selectApp6C0013[11] = (byte)0x13;       // Data
            selectApp6C0013[12] = (byte)0x01;       // Le

            byte[] response = sendApdu(selectApp6C0013);

            if ((response[response.length-2] != (byte)0x90) || (response[response.length-1] != (byte)0x00)) {
                throw new CardStatusException(response[response.length-2],
                        response[response.length-1], MessageCatalog.getText(13000014));
            }

            state = 2;
        }
    }

    /**
     * Verifies the given PIN bytes under reference 0x81, which also selects the first application,
     * then sends the data with no further PIN step. keySalt, digest and isPinPending are not read.
     */
    @Override
    public byte[] signWithSalt(byte[] data, byte[] keySalt,
                       Digest digest, boolean isPinPending, byte[] pin) throws CardStatusException, StatusException {
        verifySignaturePin(pin);
        return transmitData(data, false, null);
    }

    /**
     * When isPinPending is false no SELECT is sent, so the data goes to whichever application is
     * active. Callers passing false must already have selected the first application, as
     * signWithSalt does through verifySignaturePin.
     */
    private final byte[] transmitData(byte[] data, boolean isPinPending, PinProvider pinHandler) throws CardStatusException, StatusException {
        if (isPinPending)
            verifyPinWithHandler(pinHandler);

        // send data to card
        return transmitPsoData(data);
    }

    /**
     * Always asks pinHandler for the PIN through transmitData, whatever isPinPending holds;
     * keySalt and digest are not read.
     */
    @Override
    public byte[] signWithPinCallback(byte[] data, byte[] keySalt,
                       Digest digest, boolean isPinPending, PinProvider pinHandler) throws CardStatusException, StatusException {
        return transmitData(data, true, pinHandler);
    }

    /**
     * Works in the second application. The optional PIN check through checkAgainst already selects
     * it and sets authenticated, so the following selectSecondApplication does nothing in that
     * case because state is already 2.
     */
    public byte[] transmitSecured(byte[] data, boolean isPinPending, PinProvider pinHandler) throws CardStatusException, StatusException {
        if (isPinPending)
            checkAgainst(pinHandler);

        // select second application
        selectSecondApplication();

        // send data to card
        return transmitPsoData(data);
    }

    @Override
    public byte[] transmit(byte[] data) throws CardStatusException, StatusException {
        return transmitSecured(data, false, null);
    }

    /**
     * Selecting the first application sets state to 1, so sendPinData checks the PIN against the
     * getMinPinLength and getMaxPinLength limits (4 to 12) before verifying under reference 0x81.
     */
    @Override
    public void verifySignaturePin(byte[] pin) throws CardStatusException, StatusException {
        // first select application
        selectFirstApplication();

        // then send pin code
        sendPinData(pin, (byte) 0x81);
    }

    private final void verifyPinWithHandler(PinProvider handler) throws CardStatusException, StatusException {
        // first select application
        selectFirstApplication();
        // Unlike checkAgainst, this path leaves authenticated unchanged.
        verifyPinReference((byte) 0x81, handler);
    }

    /**
     * State 2 makes sendPinData bound the bytes by getCount and getSize. authenticated becomes
     * true only if sendPinData returns, because every non-success status throws.
     */
    @Override
    public void addData(byte[] data) throws CardStatusException, StatusException {
        // first select application
        selectSecondApplication();

        // then send pin code
        sendPinData(data, (byte) 0x01);
        authenticated = true;
    }
    
    /**
     * Returns true or throws. A wrong PIN surfaces as a StatusException from verifyPinReference,
     * never as false.
     */
    @Override
    public boolean checkAgainst(PinProvider handler) throws CardStatusException, StatusException {
        // first select application
        selectSecondApplication();

        verifyPinReference((byte) 0x01, handler);
        authenticated = true;
        return true;
    }

    @Override
    public boolean isReady() {
        return authenticated;
    }

    @Override
    public byte[] getSignatureCertificateBytes() throws CardStatusException, StatusException {
        // first select application
        selectFirstApplication();

        return extractFileContent(readFile(0xC000, (byte) 2, (byte) 4, false));
    }

    @Override
    public byte[] getAuthCertificate() throws CardStatusException, StatusException {
        // first select application
        selectSecondApplication();

        return extractFileContent(readFile(0x2F01, (byte) 2, (byte) 4, false));
    }

    @Override
    public byte[] computeSharedSecret(byte[] xy) throws CardStatusException, StatusException {
        // -- select second application
        selectSecondApplication();

        return deriveSharedSecret(xy, 0x88);
    }

    public boolean isLegacy() {
        return false;
    }

    /**
     * Only newPin is length-checked here. oldPin goes to the card unchecked, and a wrong one comes
     * back as status 63 xx. Example: a 13-digit new PIN throws 1035 before any command is sent,
     * although the first application has already been selected.
     */
    @Override
    public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException {
        // -- select first application
        selectFirstApplication();

        if (newPin.length < getMinPinLength())
            throw new StatusException(1034,
                    MessageCatalog.getText(13000015) + ": " + getMinPinLength());

        if (newPin.length > getMaxPinLength())
            throw new StatusException(1035,
                    MessageCatalog.getText(13000016) + ": " + getMaxPinLength());
        
        setKeyReferences(oldPin, newPin, 0x81);
    }
    
    /**
     * Same steps as changePin, but in the second application with reference 0x01 and bounds from
     * getCount and getSize, which also give 4 and 12.
     */
    @Override
    public void addSignature(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException {
        // -- select second application
        selectSecondApplication();

        if (newPin.length < getCount())
            throw new StatusException(1034,
                    MessageCatalog.getText(13000015) + ": " + getCount());

        if (newPin.length > getSize())
            throw new StatusException(1035,
                    MessageCatalog.getText(13000016) + ": " + getSize());
        
        setKeyReferences(oldPin, newPin, 0x01);
    }
    
    @Override
    public String getStatusMessage() {
        return "Karten-PIN";
    }

    /**
     * The length bounds follow the current state, not pnoId: state 1 uses the PIN limits and any
     * other state the getCount and getSize pair. Example: with state 2 and a 3-byte PIN, 3 < 4
     * throws 1034 and nothing is sent.
     */
    protected void sendPinData(byte[] data, byte pnoId) throws CardStatusException, StatusException {
        int minPinLength, maxPinLength;

        if (state == 1) {
            minPinLength = getMinPinLength();
            maxPinLength = getMaxPinLength();
        }
        else {
            minPinLength = getCount();
            maxPinLength = getSize();
        }

        if (data.length < minPinLength)
            throw new StatusException(1034,
                    MessageCatalog.getText(13000015) + ": " + minPinLength);

        if (data.length > maxPinLength)
            throw new StatusException(1035,
                    MessageCatalog.getText(13000016) + ": " + maxPinLength);

        // The command is 5 bytes longer than the block from formatPinBlock, and exactly 8 bytes of
        // the block are copied, matching Lc 0x08.
        byte[] scr = formatPinBlock(data);

        byte[] verify = new byte[5 + scr.length];
        verify[0] = (byte) 0x00;
        verify[1] = (byte) 0x20;
        verify[2] = (byte) 0x00;
        verify[3] = pnoId;
        verify[4] = (byte) 0x08;

        System.arraycopy(scr, 0, verify, 5, 8);

        byte[] response = sendApdu(verify);
        // Masking with 0xFF turns the signed status bytes into 0 to 255, so the int comparisons
        // with 0x90, 0x63 and the other values hold.
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;

        if ((sw1 == 0x90) && (sw2 == 0x00))
            return;
        else if ((0x63 == sw1)) {
            // The low nibble of SW2 is the number of retries left. For example, 63 C2 gives 2,
            // which is also passed in the exception.
            int retries = sw2 & 0x0F;
            throw new StatusException(603,
                    MessageCatalog.format(13000017, "" + retries), retries);
        }
        else if ((sw1 == 0x69) && (sw2 == 0x83))
            throw new StatusException(603,
                    MessageCatalog.getText(12000006));
        else if ((sw1 == 0x64) && (sw2 == 0x84))
            throw new StatusException(611,
                    MessageCatalog.getText(92000100));
        else throw new CardStatusException(sw1, sw2, MessageCatalog.getText(13000012));
    }

    /**
     * Sends a template instead of PIN bytes, with the same header as sendPinData. The data's first
     * byte is 0x20 and the other seven are 0xFF, and index 6 given to sendSecurePinCommand is the
     * byte right after the 0x20. Reply statuses map to the same exceptions as in sendPinData.
     */
    protected void verifyPinReference(byte pnoId, PinProvider handler) throws CardStatusException, StatusException {
        byte[] verify = new byte[13];
        verify[0] = (byte) 0x00;
        verify[1] = (byte) 0x20;
        verify[2] = (byte) 0x00;
        verify[3] = pnoId;
        verify[4] = (byte) 0x08;
        verify[5] = (byte) 0x20;
        for (int i = 6; i < verify.length; i++)
            verify[i] = (byte) 0xFF;

        byte[] response = sendSecurePinCommand(verify, 6, (byte) 2, 0, 12, handler);
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;

        if ((sw1 == 0x90) && (sw2 == 0x00))
            return;
        else if ((0x63 == sw1)) {
            int retries = sw2 & 0x0F;
            throw new StatusException(603,
                    MessageCatalog.format(13000017, "" + retries), retries);
        }
        else if ((sw1 == 0x69) && (sw2 == 0x83))
            throw new StatusException(603,
                    MessageCatalog.getText(12000006));
        else if ((sw1 == 0x64) && (sw2 == 0x84))
            throw new StatusException(611,
                    MessageCatalog.getText(92000100));
        else throw new CardStatusException(sw1, sw2, MessageCatalog.getText(13000012));
    }

    /**
     * One command carries both blocks. Lc 0x10 = 16 covers 8 bytes of the old block at offset 5
     * and 8 of the new block at offset 13, for 21 bytes in all. Only 90 00 and 63 xx get their own
     * handling; 69 83 and 64 84 end in a plain CardStatusException here.
     */
    private final void setKeyReferences(byte[] oldPin, byte[] newPin, int pno) throws CardStatusException, StatusException {
        byte[] scr_pin = formatPinBlock(oldPin);
        byte[] scr_puk = formatPinBlock(newPin);

        byte[] verify = new byte[5 + 8 + 8];
        verify[0] = (byte) 0x00;
        verify[1] = (byte) 0x24;
        verify[2] = (byte) 0x00;
        verify[3] = (byte) pno;
        verify[4] = (byte) 0x10;

        System.arraycopy(scr_pin, 0, verify, 5, 8);
        System.arraycopy(scr_puk, 0, verify, 5+8, 8);

        byte[] response = sendApdu(verify);

        if ((response[response.length-2] == (byte)0x90) && (response[response.length-1] == (byte)0x00))
            return;
        else if ((0x63 == response[response.length-2])) {
            int retries = response[response.length-1] & 0x0F;
            throw new StatusException(603,
                    MessageCatalog.format(13000017, "" + retries), retries);
        }
        else throw new CardStatusException(response[response.length-2],
                response[response.length-1], MessageCatalog.getText(13000012));
    }

    /**
     * Returns the card's response without its two trailing status bytes, and any status other than
     * 90 00 throws. The 249 cap keeps the one-byte length fields in range: on the generation 3
     * path Lc is data.length + 2, at most 251.
     */
    private final byte[] transmitPsoData(byte[] data) throws CardStatusException, StatusException {
        if (data.length > 249)
            throw new StatusException(MessageCatalog.format(13000019, "" + data.length)
                    + MessageCatalog.format(13000020, "249"));

        // Both environments, 0xB6 then 0xAA, are set before any data goes out. If either fails it
        // throws, and nothing further is sent.
        if (generation == 3) {
            setSecurityEnvironment(0xB6);
            setSecurityEnvironment(0xAA);
        }

        byte[] command;
        if (generation == 3) {
            // hash is transferred first, the signature is computed without data
            byte[] putHash = new byte[7 + data.length];
            putHash[0] = (byte) 0x00;
            putHash[1] = (byte) 0x2A;
            putHash[2] = (byte) 0x90;
            putHash[3] = (byte) 0xA0;
            // Example: 32 bytes of data give a 39-byte command with Lc 34, which covers the two
            // bytes 0x90 and 32 plus the data.
            putHash[4] = (byte) (data.length + 2);
            putHash[5] = (byte) 0x90;
            putHash[6] = (byte) data.length;
            System.arraycopy(data, 0, putHash, 7, data.length);

            byte[] putHashResponse = sendApdu(putHash);
            if ((putHashResponse[putHashResponse.length-2] != (byte)0x90) || (putHashResponse[putHashResponse.length-1] != (byte)0x00))
                throw new CardStatusException(putHashResponse[putHashResponse.length-2],
                        putHashResponse[putHashResponse.length-1], MessageCatalog.format(13000021, "" + data.length));

            // This command carries no data, only Le 0x00, so the card works on the hash sent by
            // the previous command.
            command = new byte[5];
            command[0] = (byte) 0x00;
            command[1] = (byte) 0x2A;
            command[2] = (byte) 0x9E;
            command[3] = (byte) 0x9A;
            command[4] = (byte) 0x00;
        }
        else {
            // Other generations send the data and Le in one command. For example, 32 bytes of data
            // give 5 + 32 + 1 = 38 bytes.
            command = new byte[6 + data.length];
            command[0] = (byte) 0x00;
            command[1] = (byte) 0x2A;
            command[2] = (byte) 0x9E;
            command[3] = (byte) 0x9A;
            command[4] = (byte) data.length;
            System.arraycopy(data, 0, command, 5, data.length);
            command[5 + data.length] = (byte) 0x00;
        }

        byte[] response = sendApdu(command);
        if ((response[response.length-2] == (byte)0x90) && (response[response.length-1] == (byte)0x00)) {
            byte[] result = new byte[response.length - 2];
            System.arraycopy(response, 0, result, 0, response.length - 2);
            return result;
        }
        throw new CardStatusException(response[response.length-2],
                response[response.length-1], MessageCatalog.getText(13000022));
    }

    protected byte[] deriveSharedSecret(byte[] xy, int keyReference) throws CardStatusException, StatusException {
        throw new StatusException("ECDH not implemented yet for Austria e-card.");
    }

    /**
     * tag becomes P2. Lc is 3 for 0xAA, matching its three data bytes, and 8 otherwise. For 0xB6
     * that equals the five fixed bytes plus the three added for generation 3, and transmitPsoData
     * calls this only when generation is 3.
     */
    private final void setSecurityEnvironment(int tag) throws CardStatusException, StatusException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x00);
        stream.write(0x22);
        stream.write(0x41);
        stream.write(tag);
        stream.write(tag == 0xB6 ? 8 : 3);
        if (tag == 0xAA) {
            stream.write(0x80);
            stream.write(0x01);
            stream.write(0x40);
        }
        else {
            stream.write(0x84);
            stream.write(0x03);
            stream.write(0x80);
            stream.write(0x02);
            stream.write(0x00);
            if (generation == 3) {
                stream.write(0x80);
                stream.write(0x01);
                stream.write(0x04);
            }
        }

        byte[] response = sendApdu(stream.toByteArray());
        if ((response[response.length-2] == (byte)0x90) && (response[response.length-1] == (byte)0x00))
            return;
        throw new CardStatusException(response[response.length-2],
                response[response.length-1], MessageCatalog.format(13000025, "2"));
    }

    @Override
    public String getCardName() {
        return "e-card B\u00fcrgerkarte";
    }

    @Override
    public int getMinPinLength() {
        return 4;
    }

    @Override
    public int getMaxPinLength() {
        return 12;
    }

    /**
     * getCount and getSize act as the minimum and maximum PIN lengths for the second application
     * in sendPinData and addSignature.
     */
    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getSize() {
        return 12;
    }

    /**
     * No PIN bytes come from the caller. verifyPin sends only a template under reference 0x81
     * after the first application is selected.
     */
    @Override
    public void changePin() throws CardStatusException, StatusException {
        // first select application
        selectFirstApplication();
        verifyPin((byte) 0x81);
    }

    /**
     * Sends the same 0x24 header as setKeyReferences, but with templates: two 8-byte blocks at
     * offsets 5 and 13, each a 0x20 byte followed by seven 0xFF. The 6 and 14 passed to
     * transmitPinPadChange are the indices right after those two 0x20 bytes. 63 xx maps to
     * retries, and any other non-success status throws CardStatusException.
     */
    public void verifyPin(byte pnoId) throws CardStatusException, StatusException {
        byte[] verify = new byte[5 + 16];
        verify[0] = (byte) 0x00;
        verify[1] = (byte) 0x24;
        verify[2] = (byte) 0x00;
        verify[3] = pnoId;
        verify[4] = (byte) 0x10;
        verify[5] = (byte) 0x20;
        for (int i = 6; i < verify.length; i++)
            verify[i] = (byte) 0xFF;
        verify[13] = (byte) 0x20;

        byte[] response = transmitPinPadChange(verify, 6,
                14, null, (byte) 2, 0, 12);

        if ((response[response.length-2] == (byte)0x90) && (response[response.length-1] == (byte)0x00))
            return;
        else if ((0x63 == response[response.length-2])) {
            int retries = response[response.length-1] & 0x0F;
            throw new StatusException(603,
                    MessageCatalog.format(13000017, "" + retries), retries);
        }
        else throw new CardStatusException(response[response.length-2],
                response[response.length-1], MessageCatalog.getText(13000018));
    }

    /**
     * Uses the second application and reference 0x01, through the same template command as the
     * no-argument changePin.
     */
    @Override
    public void open() throws CardStatusException, StatusException {
        selectSecondApplication();
        verifyPin((byte) 0x01);
    }

    @Override
    public void addChain(byte[] certificate, byte[] format) throws StatusException {
        throw new StatusException(MessageCatalog.getText(13000063));
    }

    @Override
    public void close() throws StatusException {
        throw new StatusException(MessageCatalog.getText(13000063));
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isSigned() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    /**
     * The low nibble of ATR[1] gives the number of historical bytes, which are taken from the end
     * of the ATR without its last byte. The loop skips historical byte 0 and walks entries whose
     * high nibble is a category and low nibble a length, stepping over length + 1 bytes. Example:
     * bytes h0 31 xx 52 yy 03 — at i = 1, category 3 with length 1 moves i to 3, where category 5
     * with length 2 reads historicalBytes[5] = 3 and returns 3. With fewer than two historical
     * bytes the loop never runs, and the last exception is thrown.
     */
    private static int parseGeneration(byte[] ATR) throws StatusException {
        int historicalByteCnt = ATR[1] & 0x0F;
        byte[] historicalBytes = new byte[historicalByteCnt];
        System.arraycopy(ATR, ATR.length - historicalByteCnt - 1,
                historicalBytes, 0, historicalByteCnt);
        String historicalByteString = HexUtil.toHex(historicalBytes);

        int i = 1;
        while (i < historicalByteCnt) {
            int category = (historicalBytes[i] & 0xF0) >> 4;
            int length = (historicalBytes[i] & 0x0F);
            if (category == 5) { // card issuer's data
                if (length == 1) {
                    throw new StatusException("Austrian e-card generation 2 not supported any more.");
                }
                else if (length == 2) {
                    int value = (historicalBytes[i + 2] & 0xFF);
                    if (value == 3) {
                        return 3;
                    }
                    else if (value == 4) {
                        return 4;
                    }
                    else {
                        throw new StatusException("Unsupported generation byte in " +
                                "historical bytes: " + historicalByteString);
                    }
                }
                else {
                    throw new StatusException("Unsupported generation in " +
                            "historical bytes: " + historicalByteString);
                }
            }

            i += (length + 1);
        }
        throw new StatusException("Card issuer's data not found in " +
                "historical bytes: " + historicalByteString);
    }
}
