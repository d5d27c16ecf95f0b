package seltato;

import java.text.ParseException;

/**
 * A reference to an object of a PDF file, such as a resource of a page.
 */
public interface PdfReference {

    /** The object referred to, read from the file. */
    PdfObject resolve(PdfDocument2 document) throws ParseException;
}
