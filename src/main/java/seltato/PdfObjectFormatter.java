/*
 * Builds a one-line description of a PDF object for messages: its class name, object and
 * generation numbers when the object number is positive, then its text, cut to 200 characters plus
 * "...".
 */
package seltato;

/**
 * Short readable form of a PDF object for messages.
 */
public final class PdfObjectFormatter
{
    private static final int MAX_LENGTH = 200;

    private PdfObjectFormatter ()
    {
    }

    public static String format ( PdfBaseObject obj )
    {
        if ( obj == null )
        {
            return "null";
        }
        String text = obj.getClass ().getSimpleName () + ( obj.getObjectNumber () > 0
                ? " " + obj.getObjectNumber () + " " + obj.getGeneration () : "" ) + ": " + obj;
        if ( text.length () > MAX_LENGTH )
        {
            text = text.substring ( 0, MAX_LENGTH ) + "...";
        }
        return text;
    }
}
