/*
 * Defines the plain-RSA AES-128 CBC suite with SHA-1 HMAC, a 16-byte key and ID 0x2F.
 */
package seltato;

public class RsaAes128CbcSha extends Sha1CbcTlsCipher {

    @Override
    public int getKeySize() {
        return 16;
    }

    @Override
    public String toString() {
        return "TLS_RSA_WITH_AES_128_CBC_SHA";
    }

    @Override
    public int getId() {
        return 0x2F;
    }

}
