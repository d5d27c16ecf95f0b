package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * The merged cross-reference table of a PDF file, indexed by object number. Entries of later
 * updates replace earlier ones. The sections are kept newest first, each with its trailer.
 */
public class XrefTable
{
    private final List<XrefEntry> entries = new ArrayList<> ();

    private final List<PdfXrefSection> sections = new ArrayList<> ();

    public int size ()
    {
        return entries.size ();
    }

    public XrefEntry get ( int objectNumber )
    {
        // A negative or too large number gives null, the same as a slot that was never set.
        if ( objectNumber < 0 || objectNumber >= entries.size () )
        {
            return null;
        }
        return entries.get ( objectNumber );
    }

    /**
     * Sets the entry unless a later section has already set it.
     */
    public void putIfAbsent ( int objectNumber, XrefEntry entry )
    {
        // Grows the list with null slots so the set below is in range; gaps stay null and read as
        // absent.
        while ( entries.size () <= objectNumber )
        {
            entries.add ( null );
        }
        // Sections are read newest first, so the first entry written for a number wins.
        if ( entries.get ( objectNumber ) == null )
        {
            entries.set ( objectNumber, entry );
        }
    }

    public void put ( int objectNumber, XrefEntry entry )
    {
        while ( entries.size () <= objectNumber )
        {
            entries.add ( null );
        }
        // Replaces any entry already there.
        entries.set ( objectNumber, entry );
    }

    public void addSection ( PdfXrefSection section )
    {
        // Appends, so sections must be added newest first for getXref to return the newest.
        sections.add ( section );
    }

    public List<PdfXrefSection> getSections ()
    {
        return sections;
    }

    /**
     * The newest section, whose trailer is the trailer of the document.
     */
    public PdfXrefSection getXref ()
    {
        // Null until a section has been added.
        return sections.isEmpty () ? null : sections.get ( 0 );
    }

    public void clear ()
    {
        entries.clear ();
        sections.clear ();
    }
}
