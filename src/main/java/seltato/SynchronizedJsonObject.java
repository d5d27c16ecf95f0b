/*
 * Creates a JSON object over a parsed document. After the superclass constructor has filled them,
 * both entry maps are swapped for synchronized views. Single map calls then lock on the view, but
 * iterating still needs the caller to hold that lock.
 */
package seltato;

import java.text.ParseException;
import java.util.Collections;

public class SynchronizedJsonObject extends AbstractJsonObject {

    public SynchronizedJsonObject(PdfDocument pdfDocument) {
        super(pdfDocument);
        super.entries = Collections.synchronizedMap(super.entries);
        super.extraEntries = Collections.synchronizedMap(super.extraEntries);
    }
    public SynchronizedJsonObject(PdfDocument2 document) {
        super(document);
        super.entries = Collections.synchronizedMap(super.entries);
        super.extraEntries = Collections.synchronizedMap(super.extraEntries);
    }
    public SynchronizedJsonObject(byte[] fData) throws ParseException, PdfException {
        this(new PdfDocument(fData));
    }

}
