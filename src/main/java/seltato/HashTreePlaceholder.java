/*
 * An ArchiveTimeStampValidator that cannot be encoded or printed: encodeTo and toIndentedString
 * always throw, and both lengths report zero. No code here assigns id, so getId returns null.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

// Placeholder for a hash tree held by SecPKI; it cannot be encoded or printed.
public class HashTreePlaceholder extends ArchiveTimeStampValidator {

    private Integer id;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void encodeTo(OutputStream encOut) throws IOException {
        // Nothing is written to encOut, so callers that encode this object must handle the
        // IOException.
        throw new IOException("HashTreeFromSecPKI.getEncoded() not " +
                "implemented.");
    }

    @Override
    public long getEncodedLength() {
        return 0;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Override
    public String toIndentedString(String indent, boolean inner) throws ParseException {
        throw new ParseException("HashTreeFromSecPKI.toString() not " +
                "implemented.", 0);
    }
}
