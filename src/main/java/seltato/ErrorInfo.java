/*
 * Holds one numbered diagnostic, an error or a warning, with a message and an optional value. It
 * turns into text for users through the message catalog, or for logs through toString. Two
 * instances are equal whenever their codes match, whatever their message, value or kind.
 */
package seltato;

public class ErrorInfo
{
    private int code;
    private String message;
    private String value;
    /**
     * Set only by the four-argument constructor, to 2 or 1; isError and typeName read it.
     */
    private int type;

    public ErrorInfo ( int code, String message )
    {
        this ( code, message, null, true );
    }

    public ErrorInfo ( int code, String message, String value )
    {
        this ( code, message, value, true );
    }

    public ErrorInfo ( int code, String message, boolean error )
    {
        this ( code, message, null, error );
    }

    public ErrorInfo ( int code, String message, String value, boolean error )
    {
        this.code = code;
        this.message = message;
        this.value = value;
        // 2 marks an error, 1 a warning
        this.type = error ? 2 : 1;
    }

    public String getValue()
    {
        return value;
    }

    public boolean hasValue()
    {
        return value != null;
    }

    public boolean isError()
    {
        return type == 2;
    }

    private final String typeName()
    {
        if ( type == 2 )
        {
            return "error";
        }
        else if ( type == 1 )
        {
            return "warning";
        }
        else
        {
            return "info";
        }
    }

    /**
     * Equality and hashCode both use the code alone, so a hash set keeps one entry per code even
     * when the messages differ.
     */
    @Override
    public boolean equals ( Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( obj instanceof ErrorInfo )
        {
            return ( ( ErrorInfo ) obj ).code == this.code;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return code;
    }

    public String getDescription()
    {
        // Catalog keys are the code offset by 20000000, so code 17 looks up 20000017. The catalog
        // text replaces the message and gets ": value" appended when a value is set. The fallback
        // shows the message and kind, such as "Disk full (warning)", without the value.
        if ( MessageCatalog.hasText ( 20000000 + code ) )
        {
            return MessageCatalog.getText ( 20000000 + code )
                    + ( hasValue () ? ": " + value : "" );
        }
        else
        {
            return message + " (" + typeName () + ")";
        }
    }

    @Override
    public String toString()
    {
        if ( value != null )
        {
            return "code=" + code + " msg=" + message + " value=" + value + " type=" + type + " (" + typeName () + ")";
        }
        else
        {
            return "code=" + code + " msg=" + message + " type=" + type + " (" + typeName () + ")";
        }
    }

}
