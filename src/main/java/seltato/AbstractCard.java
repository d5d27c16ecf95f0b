package seltato;

import java.io.ByteArrayOutputStream;

/**
 * A card with an ISO 7816 / CWA 14890 signature application: the signature certificate in
 * EF.C.CH.DS (C000), the signature PIN under a local reference, MSE:SET for the key and PSO:
 * COMPUTE DIGITAL SIGNATURE. Card types with this layout override the steps that differ (the
 * selection of their application, the security environment, the PIN handling).
 */
public abstract class AbstractCard extends SmartCard {

    /** How a command longer than a short APDU reaches the card. */
    public enum CommandMode {
        /** Short APDUs only. */
        SHORT,
        /** One extended-length APDU. */
        EXTENDED,
        /** Short APDUs with command chaining (CLA 0x10). */
        CHAINED
    }

    /** A PIN of the card: its reference (P2 of VERIFY) and its name. */
    public static class PinRef {
        private final byte reference;
        private final String name;

        public PinRef(byte reference, String name) {
            this.reference = reference;
            this.name = name;
        }

        public byte getReference() {
            return reference;
        }

        public String getName() {
            return name;
        }
    }

    /** File identifier of the signature certificate, EF.C.CH.DS. */
    private static final int EF_C_CH_DS = 0xC000;

    /** Local reference of the signature PIN (PIN.QES). */
    private static final byte PIN_QES = (byte) 0x81;

    private final byte selectP1;
    private final byte selectP2;
    private final boolean extendedLength;

    /** The signature PIN; known once the card data is loaded. */
    protected PinRef signaturePin;

    private byte[] signatureCertificate;

    /**
     * @param selectP1 P1 of SELECT for the files of the application
     * @param selectP2 P2 of SELECT (0x04 returns the FCP with the file size)
     * @param extendedLength whether the card takes extended-length APDUs
     */
    protected AbstractCard(CardContext context, byte selectP1, byte selectP2, boolean extendedLength) {
        super(context);
        this.selectP1 = selectP1;
        this.selectP2 = selectP2;
        this.extendedLength = extendedLength;
    }

    /** Selects the application of the card when it is not selected; most cards need nothing. */
    protected void ensureSelected() throws StatusException, CardStatusException {
    }

    /** Selects the master file, leaving any application. */
    protected void unselectApplet() throws CardStatusException, StatusException {
        // SELECT MF: P2 0x0C asks for no response data, Lc 2, file id 3F00.
        byte[] response = sendApdu(new byte[] { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 });
        int sw = statusWord(response);
        if (sw != 0x9000) {
            throw new CardStatusException(sw, "SELECT MF failed");
        }
    }

    protected void resetCard() throws CardStatusException, StatusException {
        resetSession();
    }

    /** Reads the signature certificate and sets the signature PIN. */
    protected void loadCardData() throws CardStatusException, StatusException {
        ensureSelected();
        // The PIN is set before the certificate is read, so it stays known even when the read
        // throws.
        signaturePin = new PinRef(PIN_QES, "PIN.QES");
        signatureCertificate = extractFileContent(readFile(EF_C_CH_DS, selectP1, selectP2, extendedLength));
    }

    /** Reports transport errors only; the card's status word stays in the response. */
    @Override
    public byte[] transmit(byte[] cmd) throws StatusException {
        return sendApdu(cmd);
    }

    @Override
    public byte[] getSignatureCertificateBytes() throws CardStatusException, StatusException {
        // A failed load leaves the certificate null, so the next call reads the card again.
        if (null == signatureCertificate) {
            loadCardData();
        }
        return signatureCertificate;
    }

    @Override
    public byte[] getAuthCertificate() throws CardStatusException, StatusException {
        // This layout has no authentication certificate; callers get null.
        return null;
    }

    private byte pinReference() {
        // Before the card data is loaded, PIN.QES is used all the same.
        return null == signaturePin ? PIN_QES : signaturePin.getReference();
    }

    private static void checkPinResponse(int sw) throws CardStatusException, StatusException {
        if (sw == 0x9000) {
            return;
        }
        // 63Cx carries the tries left in its low nibble, e.g. 63C2 gives 2.
        if ((sw & 0xfff0) == 0x63c0) {
            int retries = sw & 0x0f;
            throw new StatusException(603, MessageCatalog.format(13000017, "" + retries), retries);
        }
        // 6983 is the ISO 7816-4 status for a blocked reference.
        if (sw == 0x6983) {
            throw new StatusException(603, MessageCatalog.getText(12000006));
        }
        // Any other non-9000 status is passed on as a card status.
        throw new CardStatusException(sw, MessageCatalog.getText(13000012));
    }

    @Override
    public void verifySignaturePin(byte[] pin) throws CardStatusException, StatusException {
        ensureSelected();
        // The length is checked on the host, so a PIN of wrong length never reaches the card and
        // costs no try.
        if (pin.length < getPinMinLength()) {
            throw new StatusException(1034, MessageCatalog.getText(13000015) + ": " + getPinMinLength());
        }
        if (pin.length > getPinMaxLength()) {
            throw new StatusException(1035, MessageCatalog.getText(13000016) + ": " + getPinMaxLength());
        }
        // VERIFY: CLA and P1 stay 0x00 from the array's zero fill; Lc is the PIN length, e.g. 6
        // digits give an 11-byte command.
        byte[] verify = new byte[5 + pin.length];
        verify[1] = 0x20;
        verify[3] = pinReference();
        verify[4] = (byte) pin.length;
        System.arraycopy(pin, 0, verify, 5, pin.length);
        checkPinResponse(statusWord(sendApdu(verify)));
    }

    /** Verifies the signature PIN on the PIN pad or with the PIN from the provider. */
    protected void verifySignaturePin(PinProvider pinProvider) throws CardStatusException, StatusException {
        ensureSelected();
        // Only the header is built; sendSecurePinCommand adds the PIN from the pad or the
        // provider.
        byte[] verify = { 0x00, 0x20, 0x00, pinReference() };
        checkPinResponse(statusWord(sendSecurePinCommand(verify, 5, (byte) 0x01, getPinMinLength(),
                getPinMaxLength(), pinProvider)));
    }

    @Override
    public void changePin() throws CardStatusException, StatusException {
        ensureSelected();
        // CHANGE REFERENCE DATA header only; old and new PIN come from the PIN pad.
        byte[] change = { 0x00, 0x24, 0x00, pinReference() };
        checkPinResponse(statusWord(transmitPinPadChange(change, 5, 5 + getPinMaxLength(), null, (byte) 0x01,
                getPinMinLength(), getPinMaxLength())));
    }

    @Override
    public byte[] signWithSalt(byte[] data, byte[] digestInfo, Digest digest, boolean pss, byte[] pin)
            throws CardStatusException, StatusException {
        // isPinCached() is false in this class, so every signature verifies the PIN unless a
        // subclass keeps it.
        if (!isPinCached()) {
            verifySignaturePin(pin);
        }
        // With a DigestInfo the card gets it and oiv is true; otherwise the bare data. The first
        // attempt is 0.
        return signWithKey(null == digestInfo ? data : digestInfo, data, pss, CommandMode.SHORT, 0, null != digestInfo);
    }

    @Override
    public byte[] signWithPinCallback(byte[] data, byte[] digestInfo, Digest digest, boolean pss,
            PinProvider pinProvider) throws CardStatusException, StatusException {
        if (!isPinCached()) {
            verifySignaturePin(pinProvider);
        }
        return signWithKey(null == digestInfo ? data : digestInfo, data, pss, CommandMode.SHORT, 0, null != digestInfo);
    }

    /**
     * Signs with the signature key.
     *
     * @param dtbs the data to be signed as sent to the card
     * @param hash the bare hash value
     * @param rsaPss whether PSS padding is asked for
     * @param mode how a long command is sent
     * @param iteration the number of the attempt, starting at 0
     * @param oiv whether dtbs carries the digest's OID with the value (a DigestInfo)
     */
    protected byte[] signWithKey(byte[] dtbs, byte[] hash, boolean rsaPss, CommandMode mode, int iteration,
            boolean oiv) throws CardStatusException, StatusException {
        // -1 signs with the card's default key and sends no MSE:SET.
        return computeSignature(dtbs, -1, rsaPss, mode, iteration, oiv);
    }

    /**
     * PSO: COMPUTE DIGITAL SIGNATURE. A key reference of 0 or more first sets it in the
     * security environment for digital signatures (CRT B6); -1 keeps the card's default key.
     */
    protected byte[] computeSignature(byte[] dtbs, int keyReference, boolean rsaPss, CommandMode mode,
            int iteration, boolean oiv) throws CardStatusException, StatusException {
        ensureSelected();
        if (keyReference >= 0) {
            setSecurityEnvironment(0xB6, 0, oiv, mode, keyReference);
        }
        Logger.logVerbose("Compute signature, attempt " + (iteration + 1) + ", " + dtbs.length + " bytes");
        // PSO: COMPUTE DIGITAL SIGNATURE is INS 2A, P1 9E, P2 9A.
        byte[] response = sendLong(0x2a, 0x9e, 0x9a, dtbs, mode);
        int sw = statusWord(response);
        if (sw != 0x9000) {
            throw new CardStatusException(sw, MessageCatalog.getText(13000022));
        }
        // The signature is the response minus its two status bytes; a bare 9000 gives an empty
        // array.
        byte[] signature = new byte[response.length - 2];
        System.arraycopy(response, 0, signature, 0, signature.length);
        return signature;
    }

    /** Sends a command with data and Le 00 in the given mode; returns the last response. */
    private byte[] sendLong(int ins, int p1, int p2, byte[] data, CommandMode mode) throws StatusException {
        // Up to 255 bytes fit one short APDU with Le 00. A 51-byte SHA-256 DigestInfo gives a
        // 57-byte command.
        if (data.length <= 255) {
            byte[] cmd = new byte[6 + data.length];
            cmd[1] = (byte) ins;
            cmd[2] = (byte) p1;
            cmd[3] = (byte) p2;
            cmd[4] = (byte) data.length;
            System.arraycopy(data, 0, cmd, 5, data.length);
            return sendApdu(cmd);
        }
        if (mode == CommandMode.CHAINED) {
            byte[] response = null;
            // Chunks of 255 bytes; all but the last have CLA 0x10 and only the last carries Le.
            // 600 bytes go as 255, 255 and 90. A failing chunk ends the chain with its response.
            for (int offset = 0; offset < data.length; offset += 255) {
                int len = Math.min(255, data.length - offset);
                boolean last = offset + len >= data.length;
                byte[] cmd = new byte[5 + len + (last ? 1 : 0)];
                cmd[0] = (byte) (last ? 0x00 : 0x10);
                cmd[1] = (byte) ins;
                cmd[2] = (byte) p1;
                cmd[3] = (byte) p2;
                cmd[4] = (byte) len;
                System.arraycopy(data, offset, cmd, 5, len);
                response = sendApdu(cmd);
                if (!last && statusWord(response) != 0x9000) {
                    return response;
                }
            }
            return response;
        }
        // Every mode but CHAINED takes this path, SHORT included. Lc is 00 plus two bytes and Le
        // is 00 00, so 300 bytes give 00 01 2C and a 309-byte command.
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x00);
        cmd.write(ins);
        cmd.write(p1);
        cmd.write(p2);
        cmd.write(0x00);
        cmd.write((data.length >> 8) & 0xff);
        cmd.write(data.length & 0xff);
        cmd.write(data, 0, data.length);
        cmd.write(0x00);
        cmd.write(0x00);
        return sendApdu(cmd.toByteArray());
    }

    /**
     * MSE:SET for computation (P1 41) with the control reference template as P2: an algorithm
     * identifier (tag 80) when given and the key reference (tag 84).
     */
    protected void setSecurityEnvironment(int crtTag, int algorithm, boolean encode, CommandMode mode,
            int keyReference) throws CardStatusException, StatusException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // An algorithm of 0 or less leaves tag 80 out, a negative key reference leaves tag 84 out.
        // Algorithm 0 with key 2 gives the body 84 01 02 and Lc 3.
        if (algorithm > 0) {
            data.write(0x80);
            data.write(0x01);
            data.write(algorithm);
        }
        if (keyReference >= 0) {
            data.write(0x84);
            data.write(0x01);
            data.write(keyReference);
        }
        byte[] body = data.toByteArray();
        byte[] cmd = new byte[5 + body.length];
        cmd[1] = 0x22;
        cmd[2] = 0x41;
        cmd[3] = (byte) crtTag;
        cmd[4] = (byte) body.length;
        System.arraycopy(body, 0, cmd, 5, body.length);
        int sw = statusWord(sendApdu(cmd));
        if (sw != 0x9000) {
            // The message names the CRT tag in hex, e.g. "b6".
            throw new CardStatusException(sw, MessageCatalog.format(13000025, Integer.toHexString(crtTag)));
        }
    }

    /** Sets a first secret on a card delivered without one. */
    public void setSecret(byte[] secret) throws StatusException {
        // Always throws; the same holds for changeSecret, encryptData, writeFile and
        // setRetryCounter.
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    public void changeSecret(byte[] secret) throws StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    public byte[] encryptData(byte[] data) throws StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    public void writeFile(byte[] fileId, byte[] content) throws StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    /** Sets a new PIN, proving the current one. */
    public void setNewPin(byte[] currentPin, byte[] newPin) throws StatusException {
        try {
            changePin(currentPin, newPin);
        } catch (CardStatusException e) {
            // A card status failure is passed on as a StatusException with the same message,
            // keeping the cause.
            throw new StatusException(e.getMessage(), e);
        }
    }

    @Override
    public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException {
        ensureSelected();
        // Old and new PIN go in one data field with no separator, so Lc is their sum; 6 and 6
        // digits give Lc 12. No length check is made here.
        byte[] change = new byte[5 + oldPin.length + newPin.length];
        change[1] = 0x24;
        change[3] = pinReference();
        change[4] = (byte) (oldPin.length + newPin.length);
        System.arraycopy(oldPin, 0, change, 5, oldPin.length);
        System.arraycopy(newPin, 0, change, 5 + oldPin.length, newPin.length);
        checkPinResponse(statusWord(sendApdu(change)));
    }

    /** Sets a new PIN entered on the PIN pad. */
    public void resetPin() throws StatusException {
        try {
            changePin();
        } catch (CardStatusException e) {
            throw new StatusException(e.getMessage(), e);
        }
    }

    public void setRetryCounter() throws StatusException {
        throw new StatusException(MessageCatalog.getString(13000074));
    }

    /** Whether the card must get a first PIN before it signs. */
    public boolean requiresPinSetup() {
        return false;
    }

    public boolean isChangeable() {
        return true;
    }

    public String getSecretName() {
        // "PIN" is used until the card data has set the signature PIN.
        return null == signaturePin ? "PIN" : signaturePin.getName();
    }

    public int getSecretMinLength() {
        return getPinMinLength();
    }

    public int getSecretMaxLength() {
        return getPinMaxLength();
    }

    /** Whether the card takes PINs from the host (not only on a PIN pad). */
    protected boolean supportsPinInput() {
        return true;
    }

    protected boolean supportsSecureMessaging() {
        return false;
    }

    /** Whether the card keeps a verified PIN, so a signature needs no new PIN. */
    public boolean isPinCached() {
        // With false here, both sign methods verify the PIN before each signature.
        return false;
    }
}
