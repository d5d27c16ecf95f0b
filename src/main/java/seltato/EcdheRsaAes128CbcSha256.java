/*
 * Defines the ECDHE-RSA AES-128 CBC suite with SHA-256 HMAC, a 16-byte key and ID 0xC027.
 */
package seltato;

public class EcdheRsaAes128CbcSha256 extends Sha256CbcTlsCipher {

    @Override
    public int getKeySize() {
        return 16;
    }

    @Override
    public String toString() {
        return "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
    }

    @Override
    public int getId() {
        return 0xC027;
    }

}
