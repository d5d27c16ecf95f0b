/*
 * Base of the integer and real number types, whose isDirect reports true here. parseNumber picks
 * the subtype from the text.
 */
package seltato;

public abstract class PdfNumber extends PdfObject
{

    /**
     * Parses an integer or real number; returns null if the text is not a
     * valid number.
     */
    public static PdfNumber parseNumber ( String number )
    {
        if ( number.isEmpty () )
        {
            return null;
        }
        // Checks that at most one dot appears, that the first character is a digit, sign or dot,
        // and that every other non-dot character is a digit. "-3.5" becomes a PdfReal and "12" a
        // PdfInteger, while "1.2.3" or "1e5" gives null.
        boolean isRealNumber = false;
        final int firstIndexOfDot = number.indexOf ( '.' );
        if ( firstIndexOfDot >= 0 )
        {
            isRealNumber = true;

            if ( number.length () > firstIndexOfDot + 1
                    && number.indexOf ( '.', firstIndexOfDot + 1 ) > 0 )
            {
                return null;
            }
        }
        char c = number.charAt ( 0 );
        if ( !Character.isDigit ( c ) && c != '+' && c != '-' && c != '.' )
        {
            return null;
        }
        for ( int i = 1; i < number.length (); i++ )
        {
            c = number.charAt ( i );
            // Only the first dot's position is skipped, which suffices because a second dot was
            // rejected above.
            if ( isRealNumber && i == firstIndexOfDot )
            {
                continue;
            }
            if ( !Character.isDigit ( c ) )
            {
                return null;
            }
        }
        if ( isRealNumber )
        {
            return new PdfReal ( Float.parseFloat ( number ) );
        }
        else
        {
            return new PdfInteger ( Long.parseLong ( number ) );
        }
    }

    public abstract int intValue ();

    public abstract double doubleValue ();

    @Override
    public boolean isDirect ()
    {
        return true;
    }
}
