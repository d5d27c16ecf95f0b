/*
 * Enumerates identity verification states; parse and getName convert by exact constant name, so an
 * unknown or differently cased name makes parse throw IllegalArgumentException.
 */
package seltato;

public enum IdentityVerificationState
{
    UNVERIFIED,
    COMMUNICATION_VERIFIED,
    LAWFUL_VERIFICATION_REQUESTED,
    LAWFUL_VERIFICATION_STARTED,
    LAWFULLY_VERIFIED,
    LAWFULLY_VERIFIED_HIGH,
    CANCELLED,
    ERROR,
    TIMEOUT;
    
    public String getName()
    {
        return name();
    }
    
    public static IdentityVerificationState parse(String name)
    {
        return valueOf(name);
    }
}
