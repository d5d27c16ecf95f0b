/*
 * Defines the ECDHE-RSA AES-256 CBC suite with SHA-1 HMAC, a 32-byte key and ID 0xC014.
 */
package seltato;

public class EcdheRsaAes256CbcSha extends Sha1CbcTlsCipher {

    @Override
    public int getKeySize() {
        return 32;
    }

    @Override
    public String toString() {
        return "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
    }

    @Override
    public int getId() {
        return 0xC014;
    }

}
