package seltato;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Listener of an application that supplies the random numbers of its session:
 * a {@link SecureRandom}, seeded by the platform.
 */
public class RandomSource implements ApplicationListener {

    private final SecureRandom random = new SecureRandom();

    /**
     * @return the random number generator of this source, never null
     */
    public Random getRandom() {
        // Every call returns the same SecureRandom, created together with this source.
        return random;
    }
}
