package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The status of a signer at sign-me, as its GetSignerStatusResponse gives it: whether the signer
 * exists, is identified, has a signing token and a signing PIN.
 */
public class SignerStatus extends MappableBean
{
    /**
     * The status of a signer who has just registered: the signer exists and still needs the
     * identification and the creation of a token.
     */
    public static final SignerStatus REGISTERED = new SignerStatus(null, null, true, false, false, true);

    private final String signerIdentityId;
    private final String remoteSigPin;
    private final boolean signerExisting;
    private final boolean signerIdentified;
    private final boolean signerTokenCreated;
    private final boolean signerNeedsIdentificationAndTokenCreation;
    private String activationUrl;
    private IdentityVerificationState verificationState;
    private String pendingProcessId;
    private String verificationProcessId;
    private Date verifiedTimestamp;

    /**
     * Only used for REGISTERED: existing, not identified, no token, and needing both steps.
     */
    private SignerStatus(String signerIdentityId, String remoteSigPin, boolean signerExisting, boolean signerIdentified,
            boolean signerTokenCreated, boolean signerNeedsIdentificationAndTokenCreation)
    {
        this.signerIdentityId = signerIdentityId;
        this.remoteSigPin = remoteSigPin;
        this.signerExisting = signerExisting;
        this.signerIdentified = signerIdentified;
        this.signerTokenCreated = signerTokenCreated;
        this.signerNeedsIdentificationAndTokenCreation = signerNeedsIdentificationAndTokenCreation;
    }

    /**
     * Reads the signerStatus node of a GetSignerStatusResponse.
     * @throws ParseException if a flag is neither true nor false.
     * @throws SignMeWrappedException if the node is malformed or the signerExisting flag is missing.
     */
    public SignerStatus(@NotNull final XmlElement signerStatusNode) throws ParseException, SignMeWrappedException
    {
        Objects.requireNonNull(signerStatusNode, "Cannot parse sign-me signer status. The signerStatus node is null.");
        SignMeResponse response = new SignMeResponse("GetSignerStatusResponse", signerStatusNode);
        // Only signerExisting is required. Absent or blank optional flags read as false.
        signerExisting = parseFlag("signerExisting", response.getRequiredNodeValue("signerExisting"));
        signerIdentified = parseFlag("signerIdentified", response.getOptionalNodeValue("signerIdentified"));
        signerTokenCreated = parseFlag("signerTokenCreated", response.getOptionalNodeValue("signerTokenCreated"));
        // For example, with signerIdentified true, signerTokenCreated false and no flag given, the
        // signer is taken to need both steps.
        String needs = response.getOptionalNodeValue("signerNeedsIdentificationAndTokenCreation");
        // Without the flag, a signer needs both steps unless already identified with a token.
        signerNeedsIdentificationAndTokenCreation = null == needs
            ? !(signerIdentified && signerTokenCreated)
            : parseFlag("signerNeedsIdentificationAndTokenCreation", needs);
        signerIdentityId = response.getOptionalNodeValue("signerIdentityId");
        remoteSigPin = response.getOptionalNodeValue("remoteSignaturePin");
        activationUrl = response.getOptionalNodeValue("activationURL");
        String state = response.getOptionalNodeValue("identityVerificationState");
        verificationState = null == state ? null : IdentityVerificationState.parse(state);
        pendingProcessId = response.getOptionalNodeValue("pendingIdentityVerificationProcessId");
        verificationProcessId = response.getOptionalNodeValue("identityVerificationProcessId");
        String verified = response.getOptionalNodeValue("identityVerifiedTimestamp");
        // A blank timestamp is read as absent rather than passed to the parser.
        verifiedTimestamp = null == verified || verified.trim().isEmpty() ? null : DateUtils.parseXmlDateTime(verified.trim());
    }

    /**
     * Accepts true and false in any case, and 1 and 0; surrounding spaces are ignored, and null or
     * blank means false. Any other value, such as "yes", throws with offset 0.
     */
    private static boolean parseFlag(String name, String value) throws ParseException
    {
        if (null == value || value.trim().isEmpty())
            return false;
        String v = value.trim();
        if ("true".equalsIgnoreCase(v) || "1".equals(v))
            return true;
        if ("false".equalsIgnoreCase(v) || "0".equals(v))
            return false;
        throw new ParseException("The sign-me signer status flag " + name + " has the invalid value '" + value + "'.", 0);
    }

    public String getSignerIdentityId()
    {
        return signerIdentityId;
    }

    /**
     * Gets the signing PIN set for the signer, or {@code null} if none is set.
     */
    public String getRemoteSigPin()
    {
        return remoteSigPin;
    }

    public boolean isSignerExisting()
    {
        return signerExisting;
    }

    public boolean isSignerIdentified()
    {
        return signerIdentified;
    }

    public boolean isSignerTokenCreated()
    {
        return signerTokenCreated;
    }

    public boolean isSignerNeedsIdentificationAndTokenCreation()
    {
        return signerNeedsIdentificationAndTokenCreation;
    }

    /**
     * The status values as a map, e.g. for logging.
     */
    public Map<String, Object> getStatusData()
    {
        return toMap();
    }

    /**
     * The link where the signer activates the account, or {@code null} when none is given.
     */
    public String getActivationUrl()
    {
        return activationUrl;
    }

    public IdentityVerificationState getVerificationState()
    {
        return verificationState;
    }

    /**
     * The id of an identity verification process still running, or {@code null}.
     */
    public String getPendingProcessId()
    {
        return pendingProcessId;
    }

    public String getVerificationProcessId()
    {
        return verificationProcessId;
    }

    public Date getVerifiedTimestamp()
    {
        return verifiedTimestamp;
    }

    /**
     * The signer can sign: identified and holding a signing token.
     */
    public boolean isValid()
    {
        // isValid and isComplete read different flags. When the response gives
        // signerNeedsIdentificationAndTokenCreation itself, a status can be complete without being
        // valid, or the reverse.
        return signerIdentified && signerTokenCreated;
    }

    /**
     * Nothing is left to do: neither an identification nor a token creation is pending.
     */
    public boolean isComplete()
    {
        // REGISTERED is neither complete nor valid.
        return signerExisting && !signerNeedsIdentificationAndTokenCreation;
    }
}
