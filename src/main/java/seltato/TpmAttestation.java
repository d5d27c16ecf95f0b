package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TpmAttestation extends AttestationFormat {

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash, boolean allowInsecureHashAlgs) throws IOException, CertException, ParseException {
        Logger.logVerbose("Verifying Attestation Statement with TPM format");

        RegistrationOptions options = new RegistrationOptions();

        // set default values
        options.setAttestationType(AttestationConveyance2.ATTCA);

        // only version 2.0 is supported
        if (attStmt.getVer()==null || !attStmt.getVer().equals("2.0"))
            throw new IllegalArgumentException("Can't verify attStmt because ver is not 2.0 but "+attStmt.getVer());
        TpmCertInfo certInfo = new TpmCertInfo(attStmt.getCertInfo().getBytes());
        TpmPublicArea pubArea = new TpmPublicArea(attStmt.getPubArea().getBytes());
        // 1. The public key specified by the parameters and unique fields of pubArea is identical to the credentialPublicKey in the attestedCredentialData in authenticatorData.
        if (pubArea.getType()==TpmAlgorithm.TPM_ALG_RSA) {
            byte[] unqiue = pubArea.getUnique();
            byte[] authDataMod = (byte[])authData.getPublicKey().get(CborDecoder.RSA_MODULUS_KEY);
            if (!Arrays.equals(authDataMod, unqiue))
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the RSA modulus from the AuthenticatorData. Unique:" + HexUtil.toHex(unqiue) + " Modulus:" + HexUtil.toHex(authDataMod));
        } else if (pubArea.getType()==TpmAlgorithm.TPM_ALG_ECC) {
            byte[] unqiue = pubArea.getUnique();
            byte[] authDataPublicKeyX = (byte[])authData.getPublicKey().get(CborDecoder.X_COORDINATE_KEY);
            byte[] authDataPublicKeyY = (byte[])authData.getPublicKey().get(CborDecoder.Y_COORDINATE_KEY);
            if (unqiue.length!=(authDataPublicKeyX.length+authDataPublicKeyY.length))
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:" + HexUtil.toHex(unqiue) + " Xpos:" + HexUtil.toHex(authDataPublicKeyX) + " Ypos:" + HexUtil.toHex(authDataPublicKeyY));
            if (!ByteUtils.startsWith(unqiue, authDataPublicKeyX))
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:" + HexUtil.toHex(unqiue) + " Xpos:" + HexUtil.toHex(authDataPublicKeyX) + " Ypos:" + HexUtil.toHex(authDataPublicKeyY));
            if (!ByteUtils.matchesAt(unqiue, authDataPublicKeyX.length, authDataPublicKeyY))
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:" + HexUtil.toHex(unqiue) + " Xpos:" + HexUtil.toHex(authDataPublicKeyX) + " Ypos:" + HexUtil.toHex(authDataPublicKeyY));

        }
        // Verify that attested.name of certInfo is nameAlg followed by the hash of pubArea.
        Digest nameAlgId = certInfo.getAttestedNameAlg().createDigest();
        nameAlgId.update(attStmt.getPubArea().getBytes());
        byte[] pubAreaHash = nameAlgId.digest();
        if ((certInfo.getAttestedName().length-2)!=pubAreaHash.length)
            throw new IllegalArgumentException("Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:" + HexUtil.toHex(certInfo.getAttestedName()) + " pubAreaHash:" + HexUtil.toHex(pubAreaHash));
        if (!ByteUtils.matchesAt(certInfo.getAttestedName(), 2, pubAreaHash))
            throw new IllegalArgumentException("Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:" + HexUtil.toHex(certInfo.getAttestedName()) + " pubAreaHash:" + HexUtil.toHex(pubAreaHash));

        // 2. Concatenate authenticatorData and clientDataHash to form attToBeSigned.
        // 3. Compute the hash of attToBeSigned using the hash algorithm indicated in the alg field. Verify that the result matches the extraData field of certInfo.
        byte[] authDataBytes = authData.getRawData().getBytes();
        byte[] clientHash = clientDataHash.getBytes();
        byte[] attToBeSigned = new byte[authDataBytes.length+clientHash.length];
        System.arraycopy(authDataBytes, 0, attToBeSigned, 0, authDataBytes.length);
        System.arraycopy(clientHash, 0, attToBeSigned, authDataBytes.length, clientHash.length);
        CoseAlgorithm attestAlg = CoseAlgorithm.fromValue((int) attStmt.getAlg());
        refuseInsecureHash(attStmt, allowInsecureHashAlgs);
        Digest digestFunction = CborDecoder.digestFor(attestAlg);
        digestFunction.update(attToBeSigned);
        byte[] digestMatch = digestFunction.digest();
        if (!Arrays.equals(digestMatch, certInfo.getExtraData()))
            throw new IllegalArgumentException("Can't verify attStmt because Hash of authData with clientDataHash is not equal to certInfo.ExtraData. Hash:" + HexUtil.toHex(digestMatch) + " certInfo.ExtraData:" + HexUtil.toHex(certInfo.getExtraData()));

        // collect attestnCert and the optional CA certs from x5c
        options.setExcludeCredentials(new LinkedList<>());
        X509CertImpl attestnCert = new X509CertImpl(attStmt.getX5c().get(0).getBytes());
        options.getExcludeCredentials().add(attStmt.getX5c().get(0).getBytes());
        X509CertImpl[] attestnCas = null;
        if (attStmt.getX5c().size()>1) {
            attestnCas = new X509CertImpl[attStmt.getX5c().size()-1];
            for (int i=1; i<attStmt.getX5c().size(); i++) {
                attestnCas[i-1] = new X509CertImpl(attStmt.getX5c().get(i).getBytes());
                options.getExcludeCredentials().add(attStmt.getX5c().get(i).getBytes());
            }
        }

        // 5. Verify that the attestnCert is valid as follows:
        // 5.1 Version MUST be set to 3 which is represented by the integer value 2 since version numbers are zero-based.
        if (attestnCert.getVersion()!=2)
            throw new IllegalArgumentException("Can't verify attStmt because the version of the attestnCert is not 2 (v3) but " + attestnCert.getVersion());
        // 5.2 Subject field MUST be set to empty.
        if (attestnCert.getSubject().getOrganization()!=null)
            throw new IllegalArgumentException("Can't verify attStmt because the Subject seq of the attestnCert is not empty but " + attestnCert.getSubject());
        // 5.4 The Extended Key Usage extension MUST contain the "tcg-kp-AIKCertificate" OID.
        // .... will be done later (5.b)
        // 5.5 The Basic Constraints extension MUST have the CA component set to false.
        BasicConstraints extBasicConstraints = (BasicConstraints)attestnCert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS_OID))[0];
        if (extBasicConstraints.getCa())
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension basic constraint sets CA to true");
        // get the TPM manufacturer from the Subject Alternative Name extension
        StatementSet subjectAltName = (StatementSet)attestnCert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME_OID))[0];
        List<GeneralName> sans = subjectAltName.getEntries();
        String manufacturerStrid = null;
        for (GeneralName san : sans) {
            String s = san.getDirectoryName().toDisplayString();
            // the attributes may be separated by '+', ',' or ';'
            String[] names = s.split("\\+");
            if (names.length!=3)
                names = s.split(",");
            if (names.length!=3)
                names = s.split(";");
            for (String name : names) {
                String[] nameparts = name.split("=");
                if (nameparts[0].equals("2.23.133.2.1")) {
                    TpmManufacturer tpmId = TpmManufacturer.fromCode(nameparts[1]);
                    if (tpmId==null) {
                        Logger.logWarning("The TPM Manufacturer ID from the SubjectAltName extentsion is not known: "+nameparts[1]);
                    } else {
                        manufacturerStrid = tpmId.name();
                    }
                    break;
                }
            }
        }
        if (manufacturerStrid==null)
            throw new IllegalArgumentException("Can't verify attStmt because the TPM Manufacturer ID from the SubjectAltName extentsion is not known or not set: " + subjectAltName);
        options.setDeviceName(manufacturerStrid);
        if (attestnCas!=null && attestnCas.length>0) {
            options.setOrganization(attestnCas[attestnCas.length-1].getIssuer().getOrganization());
            options.setDeviceName(manufacturerStrid + " / " + attestnCas[attestnCas.length-1].getIssuer().getCountry());
        }
        // 5.b The Extended Key Usage extension MUST contain the "joint-iso-itu-t(2) internationalorganizations(23) 133 tcg-kp(8) tcg-kp-AIKCertificate(3)" OID.
        ExtendedKeyUsageExtension2 extExtendedKeyUsage = (ExtendedKeyUsageExtension2)attestnCert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.EXT_KEY_USAGE_OID))[0];
        if (!extExtendedKeyUsage.getUnrecognizedPurposes().contains(Asn1ObjectId.fromString("2.23.133.8.3")))
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension extKeyUsage(2.5.29.37) does not contain tcg-kp-AIKCertificate (2.23.133.8.3)");
        // If the related attestnCert contains an extension with OID 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) verify that the value of this extension matches the aaguid in authenticatorData.
        CertificateExtension[] exts = attestnCert.getExtensions(Asn1ObjectId.fromString("1.3.6.1.4.1.45724.1.1.4"));
        if (exts!=null && exts.length==1) {
            // the cert extension id-fido-gen-ce-aaguid MUST NOT be marked critical
            if (exts[0].isCritical())
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");

            // get aaguid from cert extension
            byte[] certAaguid = new byte[authData.getAaguid().length()];
            System.arraycopy(exts[0].getExtensionValue(), exts[0].getExtensionValue().length-certAaguid.length, certAaguid, 0, certAaguid.length);
            if (!new BinaryData(certAaguid).equals(authData.getAaguid()))
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value equal to the AAGUID. AAGUID:"+HexUtil.toHexString(authData.getAaguid().getBytes())+" ExtAAGUID:"+HexUtil.toHexString(certAaguid));
        }
        // 4. Verify the sig of certInfo using the algorithm specified in the alg field with the AIK in attestnCert.
        byte[] sig = attStmt.getSig().getBytes();
        if (!CborDecoder.verifySignature(CoseAlgorithm.fromValue((int) attStmt.getAlg()), attestnCert.getEcPublicKey(), attestnCert.getRsaModulus(), attestnCert.getPublicExponent(), attStmt.getCertInfo().getBytes(), sig))
            throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");

        // fine, now return the good results
        options.setRequireResidentKey(true);

        if (new Date().after(attestnCert.getNotAfter()))
            throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotAfter date of "+attestnCert.getNotAfter());
        if (new Date().before(attestnCert.getNotBefore()))
            throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotBefore date of "+attestnCert.getNotBefore());

        // last (optional) step: check if the given cert chain is valid
        if (options.getExcludeCredentials().size()>1) {
            X509CertImpl[] certs = new X509CertImpl[options.getExcludeCredentials().size()];
            for (int i=0; i<options.getExcludeCredentials().size(); i++) {
                certs[i] = new X509CertImpl(options.getExcludeCredentials().get(i));
                if (new Date().after(certs[i].getNotAfter()))
                    throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: certs["+i+"] has a validNotAfter date of "+certs[i].getNotAfter());
            }
            for (int i=0; i<(certs.length-1); i++)
                if (!certs[i].verify(certs[i+1])) {
                    Logger.logError("FIDO TPM Attestation cert chain is not valid. Cert="+certs[i]+" Issuer="+certs[i+1]);
                    throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: "+i+" is not signed by "+(i+1));
                }
        }

        return options;
    }

}
