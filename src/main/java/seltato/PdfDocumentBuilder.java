/*
 * Collects pages in order and, on build, has each render in turn before the one shared PdfDocument
 * writes out the file.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocumentBuilder
{
    private PdfDocument pdfWriter;
    private List<PdfPage> pages;

    public PdfDocumentBuilder()
    {
        pdfWriter = new PdfDocument();
        this.pages = new ArrayList<>();
    }

    public PdfPage addPage()
    {
        return addPage(595, 842); // A4
    }

    public PdfPage addPage(int width, int height)
    {
        // Each page gets its zero-based position as index and is bound to the shared document at
        // creation.
        PdfPage page = new PdfPage(width, height, pages.size());
        page.attachDocument(pdfWriter);
        pages.add(page);
        return page;
    }

    public PdfDocument2 build() throws ParseException, PdfException, IOException
    {
        for (PdfPage page : pages)
        {
            page.render(this);
        }
        return pdfWriter.buildFile();
    }
}
