/*
 * Stand-in for the Java binding of the native "PurviewConnector" library, which decrypts PDF files
 * protected with Microsoft Purview sensitivity labels. The library is not part of this code; the
 * binding is declared here so that the callers compile. Without the native library on
 * java.library.path, GraphApiClient fails to load it before any call is made.
 */
package welroren.secsignid;

public final class PurviewConnector {

    private PurviewConnector() {
    }

    /**
     * Decrypts a protected PDF document on behalf of a user.
     *
     * @param aadrmScope   the access token for the rights management service
     * @param purviewScope the access token for the Purview policy service
     * @param userId       the user on whose behalf the document is decrypted
     * @param pdf          the protected document
     * @param clientId     the client ID of the application
     * @return the decrypted document
     */
    public static native byte[] decrypt(String aadrmScope, String purviewScope, String userId, byte[] pdf, String clientId);
}
