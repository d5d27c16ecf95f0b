package seltato;

public class NamedByteContent extends HttpResponse implements EmptyMarker2
{
    private String name;
    private long size;
    private byte[] bytes;
    private Digest attributes;
    /** The content is a temporary upload that may be removed once it is stored (the flag given). */
    private final boolean temporary;

    public NamedByteContent(String name, long size, boolean flag, String uri, String mimeType, byte[] bytes, Digest attributes)
    {
        super(null, uri, mimeType);
        this.name = name;
        this.size = size;
        this.bytes = bytes;
        this.attributes = attributes;
        // The flag is set after the parent constructor has run.
        super.setFlag(flag);
        this.temporary = flag;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public long getLength()
    {
        // Reports the size given to the constructor, which may differ from bytes.length.
        return size;
    }
}
