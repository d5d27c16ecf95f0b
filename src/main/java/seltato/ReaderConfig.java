package seltato;

/**
 * How a card reader is looked for: the PKCS#11 library tried first for a token, and whether the
 * other supported libraries are tried when that one finds nothing.
 */
public class ReaderConfig {

    private String pkcs11Library;
    /**
     * Other libraries are tried unless this is explicitly set to false.
     */
    private boolean tryOtherLibraries = true;

    public String getPkcs11Library() {
        return pkcs11Library;
    }

    /**
     * Names the library tried first; the others follow only if tryOtherLibraries is true.
     */
    public void setPkcs11Library(String pkcs11Library) {
        this.pkcs11Library = pkcs11Library;
    }

    public boolean isTryOtherLibraries() {
        return tryOtherLibraries;
    }

    public void setTryOtherLibraries(boolean tryOtherLibraries) {
        this.tryOtherLibraries = tryOtherLibraries;
    }
}
