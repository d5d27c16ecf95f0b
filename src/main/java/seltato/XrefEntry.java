package seltato;

/**
 * One entry of a PDF cross-reference table: where an object is stored, either at a file offset or
 * inside an object stream.
 */
public class XrefEntry
{
    public static final int FREE = 0;

    public static final int IN_USE = 1;

    public static final int COMPRESSED = 2;

    private final int type;

    /** File offset for an in-use entry; number of the object stream for a compressed one. */
    private final long offset;

    /** Generation for an in-use entry; index within the object stream for a compressed one. */
    private final int generation;

    public XrefEntry ( int type, long offset, int generation )
    {
        this.type = type;
        this.offset = offset;
        this.generation = generation;
    }

    public int getType ()
    {
        return type;
    }

    public boolean isInUse ()
    {
        // Compressed entries count as in use as well; only FREE does not.
        return type != FREE;
    }

    public boolean isCompressed ()
    {
        return type == COMPRESSED;
    }

    public long getOffset ()
    {
        return offset;
    }

    public int getGeneration ()
    {
        // Objects inside an object stream always have generation 0; for them the field holds the
        // index instead.
        return type == COMPRESSED ? 0 : generation;
    }

    public int getStreamNumber ()
    {
        // For a compressed entry the offset field holds the stream number; the cast keeps its low
        // 32 bits.
        return ( int ) offset;
    }

    public int getStreamIndex ()
    {
        return generation;
    }

    @Override
    public String toString ()
    {
        // For offset 1234, generation 0 and in use, this gives "0000001234 00000 n".
        return type == COMPRESSED ? "in stream " + offset + " #" + generation
                : String.format ( "%010d %05d %s", offset, generation, type == FREE ? "f" : "n" );
    }
}
