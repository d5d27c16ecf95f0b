/*
 * Pairs an object with the object number and generation it is written under, by default those the
 * object carries itself. toReference builds an indirect reference with the same pair, and toString
 * gives the header, such as 5 0 obj, followed by the object.
 */
package seltato;

/**
 * An object registered for writing, with the object number and generation it is written under.
 */
public class PdfReferenceSource
{
    private final PdfObject object;

    /**
     * Package-private, so code of the package can change it after construction.
     */
    int objectNumber;

    int generation;

    public PdfReferenceSource ( PdfObject object )
    {
        this ( object, object.getObjectNumber (), object.getGeneration () );
    }

    public PdfReferenceSource ( PdfObject object, int objectNumber, int generation )
    {
        this.object = object;
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    public PdfObject getObject ()
    {
        return object;
    }

    public int getObjectNumber ()
    {
        return objectNumber;
    }

    public int getGeneration ()
    {
        return generation;
    }

    public PdfIndirectReference toReference ()
    {
        return new PdfIndirectReference ( objectNumber, generation );
    }

    @Override
    public String toString ()
    {
        return objectNumber + " " + generation + " obj " + object;
    }
}
