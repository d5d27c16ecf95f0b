package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class HttpHeaderField {
    
    /**
     * The only instance with an empty name and a null value; the public constructors reject a null
     * name.
     */
    public static final HttpHeaderField EMPTY = new HttpHeaderField();

    public static HttpHeaderField create (String name, String value) {
        return new HttpHeaderField(name, value);
        
    }
    
    private final String name;
    private final String value;


    private HttpHeaderField() {
        name = "";
        value = null;
    }

    /**
     * Initializes a header field that can be sent out via a Http response.
     * 
     * @param name  the name of the header. Must not be null.
     * @param value the value assigned to the header.
     * @throws NullPointerException if the name is null.
     */
    public HttpHeaderField(@NotNull String name, String value)  {
        this.name = Objects.requireNonNull(name, "Cannot create HTTP response header field. Name is null.");
        this.value = value;
    }
    
    
    public String getName() {
        return name;
    }
    
    public String getValue() {
        return value;
    }
    
    
    @Override
    public int hashCode() {
        // Hashes the name only, so fields with the same name but different values hash alike.
        return name.hashCode();
    }
    
    
    @Override
    public String toString () {
        // A null value is passed through StringUtils.nullSafe before it is printed.
        return name + ": " + StringUtils.nullSafe(value);
    }
    
}
