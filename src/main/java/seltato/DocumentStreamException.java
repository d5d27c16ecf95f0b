/*
 * Exception for document stream failures, built like its ErrorCodeException parent from a message
 * plus either an error code or a cause.
 */
package seltato;

public class DocumentStreamException extends ErrorCodeException
{
    private static final long serialVersionUID = 8979323332606269481L;

    public DocumentStreamException(String errorMessage)
    {
        super(errorMessage);
    }


    public DocumentStreamException(String errorMessage, int errorCode)
    {
        super(errorMessage, errorCode);
    }


    public DocumentStreamException(String errorMessage, Throwable parentError)
    {
        super(errorMessage, parentError);
    }
}
