/*
 * Defines the ECDHE-RSA AES-128 CBC suite with SHA-1 HMAC, a 16-byte key and ID 0xC013.
 */
package seltato;

public class EcdheRsaAes128CbcSha extends Sha1CbcTlsCipher {

    @Override
    public int getKeySize() {
        return 16;
    }

    @Override
    public String toString() {
        return "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
    }

    @Override
    public int getId() {
        return 0xC013;
    }

}
