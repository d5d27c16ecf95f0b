/*
 * Represents an identity verification process parsed from a
 * CreateIdentityVerificationProcessResponse node. The parsing constructor reads the process
 * fields, and findExternalProcessKey handles the external process key. The no-argument constructor
 * gives a placeholder whose strings are empty and whose state is null. Only result and usable are
 * mutable, and only result has a setter.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IdentityVerificationProcess extends MappableBean
{
    private final String processId;
    private final String processUrl;
    private final String identityId;
    private final String externalProcessKey;
    private final String externalProcessLink;
    private final String usableEndTimestamp;
    private final String verificationType;
    private final IdentityVerificationState state;
     
    /**
     * Null until setResult is called; neither constructor assigns it.
     */
    private SignerStatus result;
    /**
     * True only for the no-argument constructor; the parsing constructor leaves it at the Java
     * default, false.
     */
    private boolean usable;
    
    public IdentityVerificationProcess()
    {
        super();
        processId = "";
        processUrl = "";
        identityId = "";
        externalProcessKey = "";
        externalProcessLink = "";
        usableEndTimestamp = "";
        verificationType = "";
        state = null;
        usable = true;
    }
    
    /**
     * referenceId matters only when the externalProcessKey node is absent; a null node throws
     * NullPointerException with the given message before any parsing.
     */
    public IdentityVerificationProcess(@NotNull final XmlElement identityVerificationProcessNode, final String referenceId) 
        throws SignMeWrappedException
    {
        Objects.requireNonNull(identityVerificationProcessNode, "Cannot parse sign-me response for identity verification process request. " +
            "IdentityVerificationProcessNode is null.");
        SignMeResponse signmeResponse = new SignMeResponse("CreateIdentityVerificationProcessResponse", identityVerificationProcessNode); 
        processId = signmeResponse.getRequiredNodeValue("identityVerificationProcessId");
        processUrl = signmeResponse.getRequiredNodeValue("identityVerificationProcessURL");
        identityId = signmeResponse.getRequiredNodeValue("identityId");
        // Unlike the other fields, a missing key here can yield null instead of an error,
        // depending on referenceId.
        externalProcessKey = findExternalProcessKey(signmeResponse, "externalProcessKey", referenceId);
        externalProcessLink = signmeResponse.getRequiredNodeValue("externalProcessLink");
        usableEndTimestamp = signmeResponse.getRequiredNodeValue("identityVerificationProcessUsableEndTimestamp");
        verificationType = signmeResponse.getRequiredNodeValue("identityVerificationType");
        // The state text must match an IdentityVerificationState constant name exactly, or
        // Enum.valueOf throws IllegalArgumentException.
        state = IdentityVerificationState.parse(signmeResponse.getRequiredNodeValue("state"));
    }
    
    /**
     * Returns the key node's text when the node is present. Without it, a referenceId containing
     * AW_ID anywhere, for example REF-AW_ID-7, yields null; a null or any other referenceId throws
     * SignMeWrappedException naming the response.
     */
    private final String findExternalProcessKey(@NotNull final SignMeResponse signmeResponse,
            @NotNull final String externalProcessKeyNodeName, final String referenceId)
        throws SignMeWrappedException
    {
        XmlElement uidNode = signmeResponse.findNode(externalProcessKeyNodeName);
        if (null != uidNode)
        {
            return uidNode.getText();
        }
        else
        {
            if (referenceId != null && referenceId.contains("AW_ID"))
            {
                return null;
            }
            else
            {
                throw new SignMeWrappedException(
                    "externalProcessKey node not found in the sign-me's CreateIdentityVerificationProcessResponse '" +
                                              signmeResponse + "'.");
            }
        }
    }

    /**
     * Gets the value of the identityVerificationProcessId property.
     */
    public String getProcessId()
    {
        return processId;
    }

    /**
     * Gets the value of the identityId property.
     */
    public String getIdentityId()
    {
        return identityId;
    }

    public IdentityVerificationState getState()
    {
        return state;
    }

    /**
     * Gets the value of the identityVerificationProcessURL property.
     */
    public String getProcessUrl()
    {
        return processUrl;
    }

    /**
     * Gets the value of the externalProcessKey property.
     */
    public String getExternalProcessKey()
    {
        return externalProcessKey;
    }

    /**
     * Gets the value of the externalProcessLink property.
     */
    public String getExternalProcessLink()
    {
        return externalProcessLink;
    }

    /**
     * Gets the value of the identityVerificationProcessUsableEndTimestamp
     * property.
     */
    public String getUsableEndTimestamp()
    {
        return usableEndTimestamp;
    }

    public SignerStatus getResult()
    {
        return result;
    }

    public void setResult(SignerStatus result)
    {
        this.result = result;
    }

    public boolean isUsable()
    {
        return usable;
    }

}
