package seltato;

import java.util.Random;

/**
 * Generates random tokens.
 */
public class RandomTokenGenerator
{ 

    /**
     * Generates a random token of 64 bytes, encoded as a string.
     */
    public static String generateToken()
    {
        // 64 random bytes give 512 bits per token. generateNonce below produces values the same
        // way.
        Random entropySource = AppContext.getRandom();
        byte[] randomBytes = new byte[64];
        entropySource.nextBytes(randomBytes);
        return Base64Codec.encode(randomBytes);
    }

    /**
     * Generates a random nonce of 64 bytes, encoded as a string.
     */
    public static String generateNonce()
    {
        Random entropySource = AppContext.getRandom();
        byte[] randomBytes = new byte[64];
        entropySource.nextBytes(randomBytes);
        return Base64Codec.encode(randomBytes);
    }
    
}
