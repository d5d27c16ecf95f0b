/*
 * Parses one entry of the itemsAndTheirProcessingResults XML into a name, a signature state and
 * optional decoded content. The constructor reads the three child nodes in order, and name and
 * signatureState are mandatory. A missing mandatory node, or a ParseException from getChild,
 * becomes a ParseException with offset 0 that quotes the node.
 */
package seltato;

import java.text.ParseException;

public class ItemProcessingResult
{
    private final String name;
    private final ProcessResult signatureState;
    private final byte[] content;

    public ItemProcessingResult(final XmlElement node)
        throws ParseException
    {
        super();
        XmlElement child = null;

        try
        {
            child = node.getChild("name");
        }
        catch (ParseException parseException)
        {
            Logger.logException(parseException);
            throw new ParseException(
                "Could not parse the name node in sign-me's itemsAndTheirProcessingResults '" + node + "': " +
                    parseException.getMessage(), 0);
        }

        if (null == child)
        {
            throw new ParseException("name node not found in the sign-me's itemsAndTheirProcessingResults '" +
                node +
                "'.", 0);
        }

        this.name = child.getText();

        try
        {
            child = node.getChild("signatureState");
        }
        catch (ParseException parseException)
        {
            Logger.logException(parseException);
            throw new ParseException(
                "Could not parse the signatureState node in sign-me's itemsAndTheirProcessingResults '" +
                    node + "': " + parseException.getMessage(), 0);
        }

        if (null == child)
        {
            throw new ParseException(
                "signatureState node not found in the sign-me's itemsAndTheirProcessingResults '" + node +
                    "'.", 0);
        }

        // The text is passed unchanged to ProcessResult.valueOf, without trimming or case
        // conversion.
        this.signatureState = ProcessResult.valueOf(child.getText());

        try
        {
            child = node.getChild("contentOrSignedContent");
        }
        catch (ParseException parseException)
        {
            Logger.logException(parseException);
            throw new ParseException(
                "Could not parse the contentOrSignedContent node in sign-me's itemsAndTheirProcessingResults '" +
                    node + "': " + parseException.getMessage(), 0);
        }

        // Content is optional: a missing contentOrSignedContent node leaves it null, while a
        // present one is Base64-decoded from its text.
        if (null == child)
        {
            this.content = null;
        }
        else
        {
            this.content = Base64Codec.decode(child.getText());
        }

    }

    /**
     * Gets the value of the signatureState property.
     * 
     * @return possible object is {@link ProcessResult }
     */
    public synchronized ProcessResult getSignatureState()
    {
        // The fields are final and assigned in the constructor, so the synchronized getters return
        // the same values on every call; getContent hands out the decoded array itself.
        return this.signatureState;
    }

    public synchronized byte[] getContent()
    {
        return this.content;
    }

}
