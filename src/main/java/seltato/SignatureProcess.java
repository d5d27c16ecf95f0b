package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A signature creation process at sign-me, as its CreateSignatureProcessResponse or
 * GetSignatureProcessResponse gives it: the process ID, its state and URL, and the items to sign
 * with their processing results.
 */
public class SignatureProcess
{
    private final String processId;
    private final String state;
    private final String processUrl;
    private final String usableEndTimestamp;
    private final String signer;
    private final List<ItemProcessingResult> itemResults;

    /**
     * Reads the signatureProcess node of a sign-me response.
     * @param signatureProcessNode the node
     * @param signer the signer user name or identity ID the process was created for, or null
     * @throws ParseException if the process ID is missing or an item cannot be read
     */
    public SignatureProcess(@NotNull final XmlElement signatureProcessNode, final String signer) throws ParseException
    {
        Objects.requireNonNull(signatureProcessNode, "Cannot parse sign-me signature process. The signatureProcess node is null.");
        this.processId = childText(signatureProcessNode, "signatureProcessId");
        // The process ID is the only required child; state, URL and end timestamp stay null when
        // missing.
        if (null == this.processId)
            throw new ParseException("signatureProcessId node not found in the sign-me's signatureProcess '" + signatureProcessNode + "'.", 0);
        this.state = childText(signatureProcessNode, "state");
        this.processUrl = childText(signatureProcessNode, "signatureProcessURL");
        this.usableEndTimestamp = childText(signatureProcessNode, "signatureProcessUsableEndTimestamp");
        this.signer = signer;
        List<ItemProcessingResult> items = new ArrayList<>();
        // Each itemsAndTheirProcessingResults child is one item; a process without any gives an
        // empty list.
        for (XmlElement item : signatureProcessNode.getChildren("itemsAndTheirProcessingResults"))
            items.add(new ItemProcessingResult(item));
        // Read-only, so the items cannot change after parsing.
        this.itemResults = Collections.unmodifiableList(items);
    }

    private static String childText(XmlElement node, String name) throws ParseException
    {
        XmlElement child = node.getChild(name);
        // A missing child gives null, not an exception.
        return null == child ? null : child.getText();
    }

    public String getProcessId()
    {
        return processId;
    }

    /**
     * Gets the state of the process as sign-me names it, or null if the response has none.
     */
    public String getState()
    {
        return state;
    }

    public String getProcessUrl()
    {
        return processUrl;
    }

    public String getUsableEndTimestamp()
    {
        return usableEndTimestamp;
    }

    /**
     * Gets the signer the process was created for, or null for a fetched process.
     */
    public String getSigner()
    {
        return signer;
    }

    /**
     * Gets the items of the process with their processing results, in the order of the response.
     */
    public List<ItemProcessingResult> getItemResults()
    {
        return itemResults;
    }

    @Override
    public String toString()
    {
        // The state prints as "null" when the response had none.
        return "SignatureProcess " + processId + " (" + state + ", " + itemResults.size() + " items)";
    }
}
