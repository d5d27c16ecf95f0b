/*
 * Parses a TPM certInfo byte array field by field with a running offset. It keeps only extraData,
 * the attested name, and the hash algorithm read from that name's first two bytes. TpmAttestation
 * compares extraData with the hash of authData plus clientDataHash, and checks the name against
 * the pubArea hash.
 */
package seltato;

public class TpmCertInfo {
    private static long TPM_GENERATED_VALUE = ByteUtils.toLong(new byte[] {(byte)0xff, 0x54, 0x43, 0x47 });

    private byte[] extraData;
    private byte[] attestedName;
    private TpmAlgorithm attestedNameAlg;

    public TpmCertInfo(byte[] data) {
        int offset = 0;

        // magic
        long magic = ByteUtils.readUint32(data, offset); offset += 4;
        if (magic!=TPM_GENERATED_VALUE)
            throw new IllegalArgumentException("Can't verify attStmt because certInfo doesn't start with TPM_GENERATED_VALUE magic value");
        // type
        int type = ByteUtils.readUint16(data, offset); offset += 2;
        if (type!=TpmStructureType.TPM_ST_ATTEST_CERTIFY.getValue())
            throw new IllegalArgumentException("Can't verify attStmt because certInfo type is not TPM_ST_ATTEST_CERTIFY but "+TpmStructureType.fromValue(type)+"("+type+")");
        // qualifiedSigner
        int qualifiedSignerLen = ByteUtils.readUint16(data, offset); offset += 2;
        // qualifiedSigner is skipped using its two-byte length prefix and is not kept.
        offset += qualifiedSignerLen;
        // extraData
        int extraDataLen = ByteUtils.readUint16(data, offset); offset += 2;
        extraData = new byte[extraDataLen];
        System.arraycopy(data, offset, extraData, 0, extraData.length); offset += extraDataLen;
        // ClockInfo
        offset += (34-17); // skip ClockInfo (8+4+4+1)
        // FirmwareVersion
        offset += 8; // skip FirmwareVersion (8)
        // attestedLen
        int attestedLen = ByteUtils.readUint16(data, offset); offset += 2;
        // attestedName
        attestedName = new byte[attestedLen];
        // The stored name still begins with its two-byte algorithm id, which is why TpmAttestation
        // compares the hash starting at index 2.
        System.arraycopy(data, offset, attestedName, 0, attestedName.length);
        attestedNameAlg = TpmAlgorithm.fromValue(ByteUtils.readUint16(attestedName, 0));
        offset += attestedLen;

        // attested qualifiedName
        int qualifiedNameLen = ByteUtils.readUint16(data, offset); offset += 2;
        offset += qualifiedNameLen;

        // Any trailing bytes make the parse fail. For example, an empty qualifiedSigner, 32-byte
        // extraData, a 34-byte name and a 34-byte qualifiedName require exactly
        // 4+2+2+0+2+32+17+8+2+34+2+34 = 139 bytes.
        if (data.length!=offset)
            throw new IllegalArgumentException("Can't verify attStmt because certInfo length ("+data.length+") doesn't match expected length ("+offset+")");
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public byte[] getAttestedName() {
        return attestedName;
    }

    public TpmAlgorithm getAttestedNameAlg() {
        return attestedNameAlg;
    }

}
