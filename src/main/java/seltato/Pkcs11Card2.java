/*
 * Wraps a PKCS#11 token behind the smart-card and signing-session interfaces. The static open
 * method picks the class from the token label, and the constructor reads PIN length limits, logs
 * the token information and opens a read-write session on the signature slot and, when the token
 * reports one, another on the authentication slot. Those two session handles are shared state,
 * with -1 meaning closed: signing, PIN logins, random numbers, certificate reads and decryption
 * all run on them. Token initialization, SO PIN change, key generation and certificate writing
 * each open a short-lived session, log in, do their work and always close it. Key generation also
 * builds a PKCS#10 request and signs it on the token with the new private key.
 */
package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.smartcard.pkcs11.P11KeyGenRes;
import welroren.smartcard.pkcs11.Pkcs11KeyInfo;
import welroren.smartcard.pkcs11.Pkcs11TokenInfo;
import welroren.user.bo.IdProfile;

public class Pkcs11Card2 extends SmartCard implements SigningSession {

    /**
     * Reads the signature slot's token information before any instance exists; a label equal,
     * ignoring case, to one fixed value yields the multi-signature subclass, and any other label
     * yields this class.
     */
    public static Pkcs11Card2 open(Pkcs11Card card, CardContext context) throws StatusException {
        long slotId = card.getSignatureSlot();
        
        Pkcs11TokenInfo ti = card.getTokenInfo(slotId);
        if ("Bayern PKI".equalsIgnoreCase(ti.getLabel())) {
            return new Pkcs11MultiCard(card, context);
        }
        return new Pkcs11Card2(card, context);
    }

    private Pkcs11Card tokenApi;
    /**
     * Static, so each new instance overwrites the limits read by earlier ones, for all instances.
     */
    private static int sigMinPinLength;
    private static int sigMaxPinLength;
    /**
     * Set only when the token has an authentication slot; otherwise these keep whatever an earlier
     * instance stored, or 0.
     */
    private static int authMinPinLength;
    private static int authMaxPinLength;
    public static final String TYPE_NAME = "PKCS#11 card";
    /**
     * Static and replaced by the signature token's label in every constructor, so all instances
     * report the label of the token opened last.
     */
    public static String cardName = TYPE_NAME;
    /**
     * Session handles use -1 for "not open", and each method that needs one checks for a negative
     * value before calling the token.
     */
    private long sigSession = -1;
    /**
     * Stays -1 when the token has no authentication slot; the authentication methods then fall
     * back to sigSession.
     */
    private long authSesion = -1;
    /**
     * Key index chosen by getAuthCertificate; it is 0 until that method runs, and signWithAuthKey
     * and decrypt pass it to the token.
     */
    private int authCertIdx;
    /**
     * Set by checkAgainst and addData once a login returns; isReady reports it.
     */
    private boolean authenticated;

    protected Pkcs11Card2(Pkcs11Card card, CardContext context) throws StatusException {
        super(context);
        tokenApi = card;
        long sigSlotId = card.getSignatureSlot();
        long authSlotId = card.getAuthSlot();

        sigMinPinLength = card.getMinPinLength(sigSlotId);
        sigMaxPinLength = card.getMaxPinLength(sigSlotId);

        // A negative slot ID means the token has no separate authentication slot.
        if (0 <= authSlotId) {
            authMinPinLength = card.getMinPinLength(authSlotId);
            authMaxPinLength = card.getMaxPinLength(authSlotId);
        }

        Pkcs11TokenInfo ti = card.getTokenInfo(sigSlotId);

        Logger.logInfo("Opening a session to the PKCS#11 token label='" + ti.getLabel() + "', manufacturerID='" + ti.getManufacturerID() + "', model ='"
                + ti.getModel() + "', serialNumber=" + HexUtil.toHexString(ti.getSerialNumber()) + ", flags=" + Long.toHexString(ti.getFlags())
                + ", ulMaxSessionCount=" + ti.getUlMaxSessionCount() + ", ulSessionCount=" + ti.getUlSessionCount() + ", ulMaxRwSessionCount="
                + ti.getUlMaxRwSessionCount() + ", ulRwSessionCount=" + ti.getUlRwSessionCount() + ", ulMaxPinLen=" + ti.getUlMaxPinLen() + ", ulMinPinLen="
                + ti.getUlMinPinLen() + ", ulTotalPublicMemory=" + ti.getUlTotalPublicMemory() + ", ulFreePublicMemory=" + ti.getUlFreePublicMemory()
                + ", ulTotalPrivateMemory=" + ti.getUlTotalPrivateMemory() + ", ulFreePrivateMemory=" + ti.getUlFreePrivateMemory() + ", hardwareVersion="
                + ti.getHardwareVersionMajor() + "." + ti.getHardwareVersionMinor() + ", firmwareVersionMajor=" + ti.getFirmwareVersionMajor() + "."
                + ti.getFirmwareVersionMinor() + "', utcTime='" + ti.getUtcTime() + "'.");

        cardName = ti.getLabel();

        // Sessions are opened last; failures there are only logged, so construction still succeeds
        // with the handles left at -1.
        openSessions();
    }

    /**
     * Both at the beginning and after PIN change, open the sessions to the PKCS#11 token.
     */
    private final void openSessions() {
        long sigSlotId = tokenApi.getSignatureSlot();
        long authSlotId = tokenApi.getAuthSlot();
        boolean rw = true;
        try {
            // A failed open keeps the previous handle value; the exception is logged and not
            // rethrown, so callers only see it through later negative-handle checks.
            sigSession = tokenApi.openSession(sigSlotId, rw);
        } catch (Exception e) {
            Logger.logException(e, "Could not open a session for the PKCS#11 signature slot ID " + sigSlotId);
        }
        // The authentication session is opened only for a non-negative slot ID.
        if (0 <= authSlotId) {
            try {
                authSesion = tokenApi.openSession(authSlotId, rw);
            } catch (Exception e) {
                Logger.logException(e, "Could not open a session for the PKCS#11 authentication slot ID " + authSlotId);
            }
        }
    }

    /**
     * @return the provided token information
     * @throws StatusException
     */
    public Pkcs11TokenInfo getTokenInfo() throws StatusException {
        // Token information always comes from the signature slot, even when a separate
        // authentication slot exists.
        long sigSlotId = tokenApi.getSignatureSlot();
        return tokenApi.getTokenInfo(sigSlotId);
    }

    /**
     * Shortest PIN the token takes, from its token information.
     */
    @Override
    public int getCount() {
        try {
            // The PKCS#11 value is a long narrowed to int; on a StatusException the inherited
            // minimum is returned instead.
            return (int) getTokenInfo().getUlMinPinLen();
        } catch (StatusException e) {
            Logger.logWarning("No token information: " + e.getMessage());
            return getPinMinLength();
        }
    }

    /**
     * Longest PIN the token takes, from its token information.
     */
    @Override
    public int getSize() {
        // Same fallback pattern as getCount, using the inherited maximum.
        try {
            return (int) getTokenInfo().getUlMaxPinLen();
        } catch (StatusException e) {
            Logger.logWarning("No token information: " + e.getMessage());
            return getPinMaxLength();
        }
    }

    /**
     * @return information on the card reader
     */
    @Override
    public String getReaderDescription() {
        return tokenApi.getReaderInfo();
    }

    /**
     * Encodes the given string with the token API.
     * 
     * @param str a string to encode
     * @return the encoded bytes
     */
    public byte[] encodePin(String str) {
        // The result comes straight from the token API's getSmartcardGuid call, with the string
        // passed through unchanged.
        return tokenApi.getSmartcardGuid(str);
    }

    /**
     * Initializes the token claiming a new label
     * 
     * @param soPin the SO PIN
     * @param userPin the normal user's PIN
     * @param newLabel the new label for the token
     * @throws StatusException
     */
    public void initializeToken(String soPin, String userPin, String newLabel) throws StatusException {
        // The long-lived signature session is closed and reset to -1 first, since PKCS#11 token
        // initialization is not allowed while the slot has open sessions.
        if (sigSession >= 0) {
            Logger.logInfo("Closing the session for the PKCS#11 signature slot.");
            tokenApi.closeSession(sigSession);
            sigSession = -1;
        }
        long sigSlotId = tokenApi.getSignatureSlot();
        // A negative slot ID means no signature slot was found, so the method stops before
        // touching the token.
        if (0 > sigSlotId) {
            throw new StatusException("PKCS#11 signature slot not found. Cannot open a session to initialize the token.");
        }
        // get the PINs in byte array format
        byte[] soPinBytes = soPin.getBytes(StandardCharsets.UTF_8);
        byte[] userPinBytes = userPin.getBytes(StandardCharsets.UTF_8);

        // format the label, i.e. truncate or pad with white spaces to 32
        // bytes
        byte[] labelBytes = newLabel.getBytes(StandardCharsets.UTF_8);
        // PKCS#11 labels are 32 bytes, space-padded. Example: a 5-byte label fills bytes 0 to 4
        // and leaves 27 spaces; a 40-byte label keeps only its first 32 bytes.
        byte[] labelBytes32 = new byte[32];
        Arrays.fill(labelBytes32, (byte) 0x20); // ASCII white space
        System.arraycopy(labelBytes, 0, labelBytes32, 0, Math.min(labelBytes.length, labelBytes32.length));

        // initialize the token
        Logger.logInfo("Initializing the token in PKCS#11 slot " + sigSlotId + " with the new label '" + newLabel + "'.");
        // Initialization takes the SO PIN; the user PIN is set afterwards in a session logged in
        // as security officer.
        tokenApi.initToken(sigSlotId, soPinBytes, labelBytes32);

        // open R/W session
        Logger.logInfo("Open R/W session.");
        boolean rwSession = false;
        // This session is separate from the long-lived ones and is closed in the finally block
        // whether the steps below succeed or fail.
        long sessionHandle = tokenApi.openSession(sigSlotId, rwSession);

        try {
            // login as security officer
            Logger.logInfo("Login as security officer.");
            boolean securityOfficer = true;
            tokenApi.login(sessionHandle, securityOfficer, soPinBytes);

            // initialize the normal user's PIN
            Logger.logInfo("Init normal user's PIN");
            tokenApi.initPin(sessionHandle, userPinBytes);

            // logout and close the session
            Logger.logInfo("Logout of the token initialization session.");
            tokenApi.logout(sessionHandle);
        } catch (Exception e) {
            // Any failure from login, initPin or logout is rethrown as a StatusException carrying
            // the original cause.
            throw new StatusException("PKCS#11 token initialization failed: " + e.getMessage(), e);
        } finally {
            Logger.logInfo("Close the token initialization session.");
            tokenApi.closeSession(sessionHandle);
        }

        // open normal user sessions
        openSessions();
    }

    /**
     * Changes the security officer's PIN
     * 
     * @param oldSoPin the current security officer's PIN
     * @param newSoPin the new security officer's PIN
     * @throws StatusException
     */
    public void changeSoPin(String oldSoPin, String newSoPin) throws StatusException {
        // Mirrors initializeToken: the signature session is closed and its handle reset to -1, and
        // openSessions reopens it at the end.
        if (sigSession >= 0) {
            Logger.logInfo("Closing the session for the PKCS#11 signature slot.");
            tokenApi.closeSession(sigSession);
            sigSession = -1;
        }
        long sigSlotId = tokenApi.getSignatureSlot();
        if (0 > sigSlotId) {
            throw new StatusException("PKCS#11 signature slot not found. Cannot open a session to change the " + "security officer's PIN.");
        }
        // get the PINs in byte array format
        byte[] oldSoPinBytes = oldSoPin.getBytes(StandardCharsets.UTF_8);
        byte[] newSoPinBytes = newSoPin.getBytes(StandardCharsets.UTF_8);

        // open R/W session
        boolean rwSession = false;
        Logger.logInfo("Open R/W session to change the security officer's PIN.");
        long sessionHandle = tokenApi.openSession(sigSlotId, rwSession);

        try {
            // login as security officer
            Logger.logInfo("Login as security officer.");
            boolean securityOfficer = true;
            // In PKCS#11, setPin changes the PIN of the user logged in to the session, so the SO
            // login here makes it change the SO PIN.
            tokenApi.login(sessionHandle, securityOfficer, oldSoPinBytes);

            // change the PIN
            Logger.logInfo("Change the security officer's PIN");
            tokenApi.setPin(sessionHandle, oldSoPinBytes, newSoPinBytes);

            // logout and close the session
            Logger.logInfo("Logout of the PIN changing session.");
            tokenApi.logout(sessionHandle);
        } catch (Exception e) {
            throw new StatusException("PKCS#11 security officer's PIN change failed: " + e.getMessage(), e);
        } finally {
            Logger.logInfo("Close the PIN changing session.");
            tokenApi.closeSession(sessionHandle);
        }

        // open normal user sessions
        openSessions();
    }

    /**
     * Generates a key pair on the token and returns its ID together with a certificate signing request.
     *
     * @param pin the card's PIN
     * @param label object label
     * @param idProfile certificate owner's profile
     * @param certProfile certificate profile
     * 
     * @return the key ID and a PKCS#10 certificate signing request
     * @throws StatusException when key generation fails
     */
    public P11KeyGenRes generateKeyPair(String pin, String label, IdProfile idProfile, CertProfile certProfile) throws StatusException {
        // check input
        Long rsaKeyLength = certProfile.getRsaKeyLength();
        String eccCurveOid = certProfile.getEccCurveOid();
        // Exactly one of the two must be set: an RSA length selects RSA and a curve OID selects
        // EC. Both missing or both present are rejected before the token is touched.
        if (null == rsaKeyLength && StringUtils.isEmpty(eccCurveOid)) {
            throw new StatusException("ECC curve OID and RSA key length are both null. Hence, cannot generate a key pair "
                    + "at the token.");
        }
        if (null != rsaKeyLength && !StringUtils.isEmpty(eccCurveOid)) {
            throw new StatusException("ECC curve OID and RSA key length are both set at the same time. Hence, cannot generate a key pair "
                    + "at the token.");
        }

        // initialize the elliptic curve
        byte[] ecOidDer = null;
        EcKeyParams ecKeyParams = null;
        // For EC, the OID string is parsed, turned into curve parameters for the CSR, and
        // DER-encoded for the token's key generation.
        if (!StringUtils.isEmpty(eccCurveOid)) {
            Asn1ObjectId curveOid;
            try {
                curveOid = Asn1ObjectId.fromString(eccCurveOid);
                ecKeyParams = EcKeyParams.create(curveOid);
            } catch (ParseException e) {
                throw new StatusException("Could not initialize the elliptic curve to generate a key for it with the "
                        + "PKCS#11 card: " + e.getMessage(), e);
            }
            ecOidDer = curveOid.getEncoded();
        }

        // create a random object ID for the generated key pair
        Random r = new Random();
        // These 8 random bytes become the key's object ID; they are returned to the caller, who
        // passes them to writeCertificate to tie the certificate to this key.
        byte[] keyId = new byte[8];
        r.nextBytes(keyId);

        // the signature slot ID
        long sigSlotId = tokenApi.getSignatureSlot();
        if (0 > sigSlotId) {
            throw new StatusException("PKCS#11 signature slot not found. Cannot open a session to generate a key.");
        }
        // open R/W session
        Logger.logInfo("Open R/W session for key generation.");
        boolean rwSession = false;
        // Key generation uses its own session, which the finally block below closes on every path.
        long sessionHandle = tokenApi.openSession(sigSlotId, rwSession);

        /* login as normal user */
        Logger.logInfo("Login as normal user.");
        byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
        String csrPem;

        try {
            boolean securityOfficer = false;
            // The user login covers both creating the key pair and the signing that createCsr
            // later does in this same session.
            tokenApi.login(sessionHandle, securityOfficer, pinBytes);

            // eventually generate a key pair on the card
            byte[] pub;
            byte[] keyLabel = label.getBytes(StandardCharsets.UTF_8);

            Logger.logInfo("Generate a key pair with ID " + HexUtil.toHexString(keyId) + ", EC curve OID=" + eccCurveOid + ", RSA key length=" + rsaKeyLength);
            Pkcs11KeyInfo pubPriv;
            // An RSA length of -1 is passed for EC keys, and ecOidDer is null for RSA.
            pubPriv = tokenApi.generateKeyPair(sessionHandle, ecOidDer, null == rsaKeyLength ? -1 : rsaKeyLength.intValue(), keyId, keyLabel);
            // PKCS#11 returns an EC public point DER-wrapped as an OCTET STRING; the octets inside
            // are the raw point the CSR needs. For RSA, the returned bytes are used as the
            // modulus.
            if (rsaKeyLength == null) {
                // elliptic curve case
                try {
                    // discard DER wrapping
                    AsnObject ecPubElem = Asn1Parser.parse(pubPriv.getPubKey());
                    pub = ((AsnOctetString) ecPubElem).getOctets();
                } catch (Exception e) {
                    throw new StatusException("Could not DER decode the generated public key: " + e.getMessage(), e);
                }
            } else {
                pub = pubPriv.getPubKey();
            }
            try {
                // The CSR must be built before logout, because createCsr signs with the new
                // private key handle in this logged-in session.
                csrPem = createCsr(ecKeyParams, pub, idProfile, certProfile, sessionHandle, pubPriv.getPrivKeyHandle());
            } catch (Exception e) {
                throw new StatusException("Could not create a certificate signing request for the generated key pair: " + e.getMessage(), e);
            }

            Logger.logInfo("Logout of the key generation PKCS#11 session.");
            tokenApi.logout(sessionHandle);
        } catch (Exception e) {
            // The outer catch also wraps the StatusExceptions thrown inside, so their messages
            // reach callers prefixed with this text.
            throw new StatusException("PKCS#11 key generation failed: " + e.getMessage(), e);
        } finally {
            Logger.logInfo("Close the key generation PKCS#11 session.");
            tokenApi.closeSession(sessionHandle);
        }

        Logger.logInfo("Key pair and CSR generated.");

        return new P11KeyGenRes(keyId, csrPem);
    }

    /**
     * Writes the certificate to the smartcard
     * 
     * @param pin the normal user's PIN
     * @param certBytes a DER-encoded X.509v3 certificate
     * @param keyId the ID of the corresponding key on the card
     * @param label object label
     * @throws StatusException
     */
    public void writeCertificate(String pin, byte[] certBytes, byte[] keyId, String label) throws StatusException {
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);

        // extract subject, issuer and serial number from the certificate
        byte[] encSubject;
        byte[] encIssuer;
        byte[] encSerial;
        try {
            // The certificate is parsed before any session is opened, so an unreadable certificate
            // fails without touching the token.
            X509CertImpl theCert = new X509CertImpl(certBytes);
            encSubject = theCert.getSubject().getEncoded();
            encIssuer = theCert.getIssuer().getEncoded();
            // toByteArray gives the two's-complement form, with a leading zero byte when the
            // serial's top bit is set.
            encSerial = theCert.getSerialNumber().toByteArray();
        } catch (Exception e) {
            throw new StatusException("Could not read the certificate file for the " + "generated key pair: " + e.getMessage(), e);
        }

        Logger.logInfo("Writing the certificate with the label '" + label + "' to the USB-token " + "and assigning it to the key with ID " + HexUtil.toHexString(keyId));

        // the signature slot ID
        long sigSlotId = tokenApi.getSignatureSlot();
        if (0 > sigSlotId) {
            throw new StatusException("PKCS#11 signature slot not found. Cannot open a session to write a "
                    + "certificate to the USB token.");
        }
        // open R/W session
        Logger.logInfo("Open R/W session to write a certificate to the USB token.");
        boolean rwSession = false;
        long sessionHandle = tokenApi.openSession(sigSlotId, rwSession);

        /* login */
        try {
            Logger.logInfo("Login as normal user.");
            byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
            boolean securityOfficer = false;
            tokenApi.login(sessionHandle, securityOfficer, pinBytes);

            // keyId, from generateKeyPair, links the certificate object to its key pair; subject,
            // issuer and serial fill the certificate object's attributes.
            tokenApi.createCertObject(sessionHandle, certBytes, encSubject, encIssuer, labelBytes, keyId, encSerial);

            Logger.logInfo("Logout of the certificate writing PKCS#11 session.");
            tokenApi.logout(sessionHandle);
        } catch (Exception e) {
            throw new StatusException("Could not write the generated certificate to the smartcard: " + e.getMessage(), e);
        } finally {
            Logger.logInfo("Close the certificate writing PKCS#11 session.");
            tokenApi.closeSession(sessionHandle);
        }
    }

    /**
     * @param ecKeyParams the associated parameters for elliptic curve cryptography (for RSA, this is null)
     * @param keyValue the public key bytes (RSA modulus or elliptic-curve public point)
     * @param idProfile the identity used as content of the certificate request
     * @param certProfile the certificate profile object
     * @param session a PKCS#11 session
     * @param privKeyHandle the private key object handle for a key stored on the card
     * @return the encoded certificate signing request
     * @throws ParseException when anything goes wrong
     */
    private final String createCsr(EcKeyParams ecKeyParams, byte[] keyValue, IdProfile idProfile, CertProfile certProfile, long session, long privKeyHandle)
            throws ParseException {
        Logger.logInfo("Generating a certificate signing request.");

        // create a keypair containing only the public key that needs to be certified
        EcContentSigner myEcSigner;
        byte[] rsaExponent;
        byte[] rsaModulus;
        // A non-null ecKeyParams selects EC, so keyValue is the public point and both RSA fields
        // stay null; otherwise keyValue is the RSA modulus.
        if (null != ecKeyParams) {
            myEcSigner = new EcContentSigner(ecKeyParams, keyValue);
            rsaModulus = null;
            rsaExponent = null;
        } else {
            myEcSigner = null;
            // The exponent is fixed: bytes 01 00 01 read big-endian give 65536 + 1 = 65537.
            rsaExponent = new byte[] { 0x01, 0x00, 0x01 }; // create 65537
            rsaModulus = keyValue;
        }

        // create a certificate signing request with the subject DN built from the profiles
        CertSubject certSubject = new CertSubject(certProfile, idProfile);
        DistinguishedName dn = certSubject.buildSubjectDn(certProfile);
        // When the profiles give no common name, it is built as first name, a space, then last
        // name, e.g. "First" and "Last" give "First Last"; a null part aborts the request.
        if (dn.getCommonName() == null) {
            if (null == idProfile.getFirstName() || null == idProfile.getLastName()) {
                throw new ParseException("Cannot create a certificate signing request since " + "first name or last name are null.", 0);
            }
            dn.setCommonName(idProfile.getFirstName() + " " + idProfile.getLastName());

        }
        Digest csrDigest = new Sha256Digest(); // use SHA-256 for the CSR
        CertificationRequest csr = new CertificationRequest(dn, csrDigest, rsaModulus, rsaExponent, myEcSigner);

        // compile non-standard extensions
        String assertionText = certSubject.getOrganizationalUnit();
        String emailAddress = certSubject.getEmail();
        ArrayList<String> declaredProperties = new ArrayList<>(0);
        CertificateExtension authNumber = null;
        CertificateExtension lRD = null;
        String regNumber = null;

        if (null != assertionText || emailAddress != null || (null != declaredProperties && !declaredProperties.isEmpty())) {
            csr.addExtension(new StatementSet(declaredProperties.toArray(new String[0]), null, assertionText, emailAddress));
        }
        if (null != authNumber) {
            csr.addExtension(authNumber);
        }
        if (null != lRD) {
            csr.addExtension(lRD);
        }
        if (null != regNumber) {
            csr.addExtension(new RegistrationNumber(regNumber));
        }

        // now use the smartcard to sign the CSR TBS
        byte[] tbsDigest = null;
        byte[] csrDer;
        try {
            // The digest covers the to-be-signed part, so all extensions must be added before this
            // call.
            tbsDigest = csr.computeTbsDigest();
            long mechanism;
            byte[] digestInfo;
            // The EC mechanism takes the bare digest; the RSA mechanism gets the digest wrapped in
            // a DigestInfo naming SHA-256, as PKCS#1 v1.5 signatures require.
            if (null != ecKeyParams) {
                mechanism = Pkcs11Card.ECDSA_MECHANISM;
                digestInfo = tbsDigest;
            } else {
                mechanism = Pkcs11Card.RSA_MECHANISM;
                digestInfo = RsaPadding.encodeDigestInfo(tbsDigest, csrDigest); // wrap the digest in a DigestInfo for RSA
            }

            // Signs with the private key handle from the key generation session that is passed in
            // as session.
            byte[] sig = tokenApi.sign(session, mechanism, digestInfo, privKeyHandle);

            boolean sigCheck = false;
            if (null != ecKeyParams) {
                /* The card returns r and s concatenated; wrap them as a DER sequence of two integers for the CSR */
                int sigLength = sig.length;
                // PKCS#11 ECDSA returns r and s at equal length, so the length must be even; for a
                // 256-bit curve, 64 bytes split into r = bytes 0 to 31 and s = bytes 32 to 63.
                if (0 == sigLength % 2) {
                    Asn1Sequence ecdsaSigSeq = new Asn1Sequence(true);
                    byte[] sigR = new byte[sigLength / 2];
                    System.arraycopy(sig, 0, sigR, 0, sigLength / 2);
                    // Sign 1 reads the bytes as unsigned, so a half with its top bit set still
                    // gives a positive INTEGER.
                    AsnInteger asnR = new AsnInteger(new BigInteger(1, sigR));
                    ecdsaSigSeq.addElement(asnR);

                    byte[] sigS = new byte[sigLength / 2];
                    System.arraycopy(sig, sigLength / 2, sigS, 0, sigLength / 2);
                    AsnInteger asnS = new AsnInteger(new BigInteger(1, sigS));
                    ecdsaSigSeq.addElement(asnS);

                    EcSignatureVerifier ecVerifier = new EcSignatureVerifier(ecKeyParams);
                    // Checks the token's signature against the public key held by myEcSigner; the
                    // outcome is logged.
                    sigCheck = ecVerifier.verify(ecdsaSigSeq, tbsDigest, myEcSigner);
                    Logger.logInfo("Smartcard's CSR ECC signature verified " + sigCheck);
                    // add the signature to the certificate request
                    csr.setSignature(ecdsaSigSeq.getEncoded());
                } else {
                    throw new ParseException("The certificate request signature from the PKCS#11 card has returned an odd "
                            + "length: " + sigLength, 0);
                }
            } else {
                // add the signature to the certificate request
                csr.setSignature(sig);
            }
            csrDer = csr.getEncoded(); // a PKCS#10 certificate request signed with the user's new key
        } catch (Exception e) {
            Logger.logException(e);
            // Every failure in signing or encoding comes out as a ParseException with offset 0,
            // which generateKeyPair wraps in a StatusException.
            throw new ParseException("Could not sign the certificate request with subject " + dn.toDisplayString() + " for another CA: " + e.getMessage(), 0);
        }

        // The DER request is returned as PEM text with the certificate-request header.
        return CertificateHashUtil.encodeBase64(csrDer, CertificateHashUtil.PEM_CERTIFICATE_REQUEST);
    }

    @Override
    public byte[] signWithSalt(byte[] challenge, byte[] hash, Digest digest, boolean pss, byte[] pincode) throws StatusException {
        // The PIN is first checked by a user login on the signature session, so the signing call
        // skips the callback login.
        verifySignaturePin(pincode);
        return signWithHashCallback(challenge, hash, digest, pss, false, null);
    }

    @Override
    public byte[] signWithPinCallback(byte[] challenge, byte[] hash, Digest digest, boolean pss, PinProvider pp) throws StatusException {
        return signWithHashCallback(challenge, hash, digest, pss, true, pp);
    }

    /**
     * Signs hash on the signature session after an optional login, then finds the right key by
     * trial, checking each candidate signature against the signature certificate's RSA public key.
     */
    public byte[] signWithHashCallback(byte[] challenge, byte[] hash, Digest digest, boolean pss, boolean verifyPinCb, PinProvider pp) throws StatusException {
        if (sigSession < 0) {
            throw new StatusException("Cannot sign since no session for the PKCS#11 signature slot is open.");
        }
        if (verifyPinCb) {
            verifyPin(pp);
        }
        X509CertImpl cert2;

        try {
            // The signature certificate supplies the modulus and exponent used to check each trial
            // signature.
            cert2 = new X509CertImpl(getSignatureCertificateBytes());
        } catch (Exception se) {
            throw new StatusException("Cannot parse the signature certificate to check the PKCS#11 signature: " + se.getMessage(), se);
        }

        BigInteger certModulus = new BigInteger(1, cert2.getRsaModulus());
        BigInteger certExponent = new BigInteger(1, cert2.getPublicExponent());

        byte[] sig = null;
        // check each key index
        for (int idx = 0; idx < 10; ++idx) {
            Logger.logInfo("PKCS#11 signing with key index " + idx);
            sig = tokenApi.signWithKey(sigSession, hash, idx);

            // Raw RSA verification: s^e mod n recovers the padded block. Toy example with n = 33
            // and e = 3: s = 2 gives 8.
            byte[] rawSignature = new BigInteger(1, sig).modPow(certExponent, certModulus).toByteArray();

            boolean ok = false;
            try {
                // unpadPkcs1Hash throws ParseException when the block is not valid PKCS#1 padding,
                // which marks this index as the wrong key.
                RsaPadding.unpadPkcs1Hash(rawSignature, false, null);
                ok = true;
            } catch (ParseException pe) {
                Logger.logError("Padding check of signed challenge failed: " + pe.getMessage() + ". Decrypted signature = " + HexUtil.toHexString(rawSignature)
                        + ". Hash that should have been signed = " + HexUtil.toHexString(hash));
            }

            if (ok) {
                break;
            }
        }

        return sig;
    }

    public byte[] signWithAuthKey(byte[] challenge) throws StatusException {
        // Falls back to the signature session when there is no authentication session. authCertIdx
        // should be set by getAuthCertificate first; otherwise key index 0 is used.
        long authSession0 = 0 <= authSesion ? authSesion : sigSession;
        if (authSession0 < 0) {
            throw new StatusException("Cannot sign with the authentication key since no session for the "
                    + "PKCS#11 slot is open.");
        }
        return tokenApi.signWithKey(authSession0, challenge, authCertIdx);
    }

    @Override
    public void verifySignaturePin(byte[] pincode) throws StatusException {
        if (sigSession < 0) {
            throw new StatusException("Cannot verify signature PIN since no session for the PKCS#11 signature " + "slot is open.");
        }
        // false selects the normal user rather than the security officer.
        tokenApi.login(sigSession, false, pincode);
    }

    public void verifyPin(PinProvider pp) throws StatusException {
        // In PKCS#11, a null PIN asks the token to use its protected authentication path, such as
        // a reader PIN pad.
        tokenApi.login(sigSession, false, null);
    }

    @Override
    public byte[] generateRandom(int noBytes) throws StatusException {
        if (sigSession < 0) {
            throw new StatusException("Cannot get random numbers since no session for the PKCS#11 signature " + "slot is open.");
        }
        // A negative noBytes throws NegativeArraySizeException before the token is called; the
        // token fills the array in place.
        byte[] rnd = new byte[noBytes];
        tokenApi.generateRandom(sigSession, rnd);
        return rnd;
    }

    @Override
    public void changePin(byte[] oldPin, byte[] newPin) throws StatusException {
        throw new StatusException("PIN change1 not supported yet");
    }

    @Override
    public void addSignature(byte[] oldPin, byte[] newPin) throws StatusException {
        throw new StatusException("PIN change2 not supported yet");
    }

    @Override
    public void changePin() throws StatusException {
        throw new StatusException("PIN change3 not supported yet");
    }

    @Override
    public boolean isPinBlocked() {
        return false;
    }

    @Override
    public void addChain(byte[] oldSoPin, byte[] defaultSoPin) throws StatusException {
        throw new StatusException(MessageCatalog.getMessage(13000063));
    }

    public void resetPin() throws StatusException {

        // Closes and reopens the read-write signature session, and the new handle replaces the old
        // one.
        if (sigSession >= 0) {
            tokenApi.closeSession(sigSession);
        }
        boolean rw = true;
        sigSession = tokenApi.openSession(tokenApi.getSignatureSlot(), rw);
    }

    @Override
    public byte[] getSignatureCertificateBytes() throws StatusException {
        if (sigSession < 0) {
            throw new StatusException("Cannot read the signature certificate since no session for the PKCS#11 " + "signature slot is open.");
        }
        // Reads every certificate object visible in the session, and findCertIndex picks the
        // signature one; an empty array makes the index-0 access throw.
        byte[][] certs = tokenApi.getCertificates(sigSession, Pkcs11Card.CERTIFICATE_CLASS);
        return certs[findCertIndex(certs, true, false, false)];
    }

    @Override
    public void unblockPin() throws StatusException {
        throw new StatusException(MessageCatalog.getMessage(13000063));
    }

    @Override
    public boolean checkAgainst(PinProvider pp) throws StatusException {
        // Without an authentication session, the login runs on the signature session through
        // verifyPin; otherwise it runs on the authentication session with a null PIN.
        if (0 > authSesion) {
            verifyPin(pp);
        } else if (authSesion < 0) {
            throw new StatusException("Cannot verify the authentication PIN since no session for the PKCS#11 " + "authentication slot is open.");
        } else {
            tokenApi.login(authSesion, false, null);
        }
        // Reached only after a login returns without exception, so a failing login leaves
        // authenticated unchanged.
        authenticated = true;
        return authenticated;
    }

    @Override
    public void addData(byte[] authPin) throws StatusException {
        // Routed the same way as checkAgainst, but with the given PIN bytes; without an
        // authentication session they go through verifySignaturePin.
        if (0 > authSesion) {
            verifySignaturePin(authPin);
        } else if (authSesion < 0) {
            throw new StatusException("Cannot verify the authentication PIN since no session for the PKCS#11 " + "authentication slot is open.");
        } else {
            tokenApi.login(authSesion, false, authPin);
        }
        authenticated = true;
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
    public boolean isReady() {
        return authenticated;
    }

    /**
     * Returns the first non-CA certificate that matches a requested flag: sigFlag matches the key
     * agreement bit, authFlag the digital signature bit and encFlag the non-repudiation bit.
     * Failing that, when sigFlag is set it returns the first non-CA certificate with digital
     * signature, and otherwise 0.
     */
    private static int findCertIndex(byte[][] certs, boolean sigFlag, boolean authFlag, boolean encFlag) {
        int caIdx = -1;
        for (int ii = 0; ii < certs.length; ++ii) {
            boolean isCa = false;
            boolean sig2 = false;
            boolean auth2 = false;
            boolean enc2 = false;

            // A certificate that fails to parse is logged; flags read before the failure are kept
            // and the rest stay false.
            try {
                X509CertImpl c2 = new X509CertImpl(certs[ii]);
                CertificateExtension[] basicConstraints = c2.getExtensions(Asn1ObjectId.toExtensionOid(Asn1ObjectId.BASIC_CONSTRAINTS_OID));

                if (null != basicConstraints) {
                    // Only the first extension of each type is examined.
                    isCa = ((BasicConstraints) basicConstraints[0]).getCa();
                }
                CertificateExtension[] ekus = c2.getExtensions(Asn1ObjectId.toExtensionOid(Asn1ObjectId.KEY_USAGE_OID));
                if (null != ekus) {
                    KeyUsageExtension eku = (KeyUsageExtension) ekus[0];
                    sig2 = eku.getDigitalSignature();
                    auth2 = eku.getKeyAgreement();
                    enc2 = eku.getNonRepudiation();
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.logInfo("PKCS#11 cert invalid " + ii);
            }
            if (!isCa) {
                if ((sigFlag && auth2) || (authFlag && sig2) || (encFlag && enc2)) {
                    return ii;
                }
                // first EE cert with a digital signature key gets returned if no EE cert matches the requested flags
                if (0 > caIdx && sig2) {
                    caIdx = ii;
                }
            }
        }
        // Example: for [CA, end-entity with digital signature only] and sigFlag, nothing matches
        // key agreement, caIdx ends at 1, and 1 is returned.
        if (sigFlag && 0 <= caIdx) {
            return caIdx;
        }
        Logger.logWarning("No EEcert with matching key usage flags in list of " + certs.length);
        // 0 is also returned for an empty array, so callers that index with the result then throw.
        return 0;
    }

    @Override
    public byte[] getAuthCertificate() throws StatusException {
        long authSession0 = 0 <= authSesion ? authSesion : sigSession;
        if (authSession0 < 0) {
            throw new StatusException("Cannot read the authentication certificate since no session for the " + "PKCS#11 signature slot is open.");
        }
        byte[][] certs = tokenApi.getCertificates(authSession0, Pkcs11Card.CERTIFICATE_CLASS);
        // Stored for signWithAuthKey and decrypt, which reuse it as the key index, so this method
        // must run before them.
        authCertIdx = findCertIndex(certs, false, true, false);
        return certs[authCertIdx];
    }

    @Override
    public byte[] decrypt(byte[] ciphers) throws StatusException {
        long authSession0 = 0 <= authSesion ? authSesion : sigSession;
        if (authSession0 < 0) {
            throw new StatusException("Cannot decrypt since no session for the PKCS#11 signature slot is " + "open.");
        }
        // Decrypts with the key at authCertIdx, on the authentication session or, when there is
        // none, on the signature session.
        return tokenApi.decrypt(authSession0, ciphers, authCertIdx);
    }

    @Override
    public String getStatusMessage() {
        return "Verschlüsselungs-PIN";
    }

    public int getSigMinPinLength() {
        return sigMinPinLength;
    }

    public int getSigMaxPinLength() {
        return sigMaxPinLength;
    }

    public int getAuthMinPinLength() {
        return authMinPinLength;
    }

    public int getAuthMaxPinLength() {
        return authMaxPinLength;
    }

    public void refreshSignatureCertificate() throws StatusException {
        // Re-reads the certificate and discards it; the caller only sees the session check and any
        // lookup error.
        getSignatureCertificateBytes();
    }

    @Override
    public void open() throws StatusException {
        // Always fails, with status code 603.
        throw new StatusException(603, "PIN change4 not supported yet");
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public String getCardName() {
        return cardName;
    }

    @Override
    public void close() throws StatusException {
        // Each handle is reset to -1 after closing, so a second close skips the token calls; the
        // superclass close runs last.
        if (sigSession >= 0) {
            Logger.logInfo("Closing the session for the PKCS#11 signature slot (close).");
            tokenApi.closeSession(sigSession);
            sigSession = -1;
        }
        if (authSesion >= 0) {
            Logger.logInfo("Closing the session for the PKCS#11 authentication slot.");
            tokenApi.closeSession(authSesion);
            authSesion = -1;
        }
        super.close();
    }

}
